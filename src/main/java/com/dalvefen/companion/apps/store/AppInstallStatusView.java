/*
 * A compound view that shows one store app's install state: an Install or Update button, an
 * installed mark, or a progress indicator with a status line and an optional stop control. setApp,
 * setInstalledAppsViewModel and setShowInstalledStatus each store their input and then call
 * refreshInstallStatus. That method resets every child to hidden, then rebuilds the display from
 * the AppsViewModel's install state and installed version for the app's package. Nothing appears
 * until both the app and the view model are set and the view model's app list has loaded. Clicks
 * go back to the same view model to install or cancel.
 */
package com.dalvefen.companion.apps.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.DeviceStatus;
import com.dalvefen.companion.R;
import com.dalvefen.companion.activities.MainActivity;
import com.dalvefen.companion.apps.store.api.AppInfo;
import com.dalvefen.companion.appmanager.AppsViewModel;
import com.dalvefen.companion.widgets.DeterminateCircularProgressBar;

public class AppInstallStatusView extends FrameLayout {
    private boolean showInstalledStatus = true;
    private Button installButton;
    private View installedIcon;
    private View installProgressStatus;
    private ProgressBar indeterminateProgress;
    private DeterminateCircularProgressBar determinateProgress;
    private ImageView stopIcon;
    private TextView descriptionText;
    private ImageView warningIcon;

    private AppsViewModel installedApps;
    private AppInfo app;

    public AppInstallStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppInstallStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AppInstallStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_app_install_status, this, true);
        installedIcon = findViewById(R.id.app_installed);
        installButton = findViewById(R.id.app_install_button);
        installProgressStatus = findViewById(R.id.app_install_progress_status);
        indeterminateProgress = findViewById(R.id.app_install_progress_indeterminate);
        determinateProgress = findViewById(R.id.app_install_progress_determinate);
        stopIcon = findViewById(R.id.app_install_progress_stop);
        descriptionText = findViewById(R.id.app_install_progress_description);
        warningIcon = findViewById(R.id.app_install_progress_warning);

        installButton.setOnClickListener(view -> onInstallClicked(view));
        installProgressStatus.setOnClickListener(view -> onStopClicked(view));
        // setOnClickListener makes a view clickable, so this refresh is needed to turn the
        // progress area back to non-clickable until a cancelable state appears.
        refreshInstallStatus();
    }

    /**
     * Cancel support depends on a capability reported by the application object, which must be a
     * CompanionApp or the cast fails.
     */
    private boolean canCancelInstall() {
        CompanionApp app = (CompanionApp) getContext().getApplicationContext();
        return app.hasCapability("com.dalvefen.apps.action.CANCEL_INSTALL");
    }

    /**
     * With no Wi-Fi SSID the install is not started; the dialog's Yes opens the Wi-Fi screen
     * instead, and the user must tap Install again afterwards. This path requires
     * setInstalledAppsViewModel to have been called.
     */
    private void onInstallClicked(View v) {
        if (!DeviceStatus.hasWifiSsid(getContext())) {
            new AlertDialog.Builder(getContext(), R.style.DalvefenDialogTheme)
                    .setTitle(R.string.photos_no_wifi_dialog_title)
                    .setMessage(R.string.app_install_wifi_message)
                    .setPositiveButton(R.string.yes,
                            (dialog, which) -> onWifiDialogConfirmed(dialog, which))
                    .setNegativeButton(R.string.no, null).create().show();
        } else {
            installedApps.installApp(app);
        }
    }

    private void onStopClicked(View v) {
        installedApps.cancelInstall(app);
    }

    /**
     * Casts the view's context to MainActivity, so this view must sit in that activity for the
     * confirmation to work.
     */
    private void onWifiDialogConfirmed(DialogInterface dialog, int which) {
        ((MainActivity) getContext()).showWifiFragment();
    }

    public void refreshInstallStatus() {
        // Skipped in the layout editor preview, where there is no view model and no app.
        if (isInEditMode()) {
            return;
        }
        installedIcon.setVisibility(View.INVISIBLE);
        installButton.setVisibility(View.INVISIBLE);
        installButton.setText(R.string.install);
        installProgressStatus.setClickable(false);
        indeterminateProgress.setVisibility(View.INVISIBLE);
        determinateProgress.setVisibility(View.INVISIBLE);
        stopIcon.setVisibility(View.INVISIBLE);
        descriptionText.setText(null);
        warningIcon.setVisibility(View.GONE);

        // Everything stays hidden until both setters have supplied values. Each setter re-runs
        // this method, so the order in which they are called does not matter.
        if (installedApps == null || app == null) {
            return;
        }
        // A null app list means installed apps have not loaded yet, so the install state cannot be
        // judged and nothing is shown.
        if (installedApps.getApps().getValue() == null) {
            return;
        }
        AppsViewModel.InstallState installState = installedApps.findInstallState(app.getPackageName());
        final AppsViewModel.AppInfo installedApp = installedApps.findInstalledApp(app.getPackageName());
        // An active install state takes precedence over the installed version: while one exists,
        // no Install or Update button is shown.
        if (installState != null && installState.status != null) {
            switch (installState.status) {
                case "DOWNLOADING":
                case "PAUSED":
                    /* Download can only be canceled if PAUSED or DOWNLOADING */
                    if (canCancelInstall()) {
                        installProgressStatus.setClickable(true);
                        stopIcon.setVisibility(View.VISIBLE);
                    }
                    // A progress of 0 is treated as unknown. For example, a DOWNLOADING state at 0
                    // shows the spinner, while at 35 it shows the determinate ring set to 35.
                    if (installState.progress > 0) {
                        determinateProgress.setProgress(installState.progress);
                        determinateProgress.setVisibility(View.VISIBLE);
                    } else {
                        indeterminateProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    /* If we can't show progress bar then show indeterminate */
                    indeterminateProgress.setVisibility(View.VISIBLE);
                    break;
            }
            // Statuses other than the five listed keep the empty description set above, while
            // still showing the spinner from the first switch.
            switch (installState.status) {
                case "DOWNLOADING":
                    descriptionText.setText(R.string.downloading);
                    break;
                case "INSTALLING":
                    descriptionText.setText(R.string.installing);
                    break;
                case "PENDING":
                    descriptionText.setText(R.string.preparing);
                    break;
                case "CANCELING":
                    descriptionText.setText(R.string.canceling);
                    break;
                case "PAUSED":
                    descriptionText.setText(R.string.paused);
                    warningIcon.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            if (installedApp != null) {
                // Compares against the latest version when the store reports one, otherwise
                // against the listing's own version code. For example, installed 3 with latest 5
                // shows Update; installed 5 shows the installed mark, or nothing when
                // showInstalledStatus is false.
                int versionCode = app.getAppVersionCode();
                if (app.getLatestVersion() != null) {
                    versionCode = app.getLatestVersion().getAppVersionCode();
                }
                if (installedApp.versionCode < versionCode) {
                    installButton.setVisibility(View.VISIBLE);
                    installButton.setText(R.string.update);
                } else if (showInstalledStatus) {
                    installedIcon.setVisibility(View.VISIBLE);
                }
            } else {
                // The app is not installed; the button keeps the Install text set during the
                // reset.
                installButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setApp(AppInfo app) {
        this.app = app;
        refreshInstallStatus();
    }

    public void setInstalledAppsViewModel(AppsViewModel installedApps) {
        this.installedApps = installedApps;
        refreshInstallStatus();
    }

    public void setShowInstalledStatus(boolean showInstalledStatus) {
        this.showInstalledStatus = showInstalledStatus;
        refreshInstallStatus();
    }
}
