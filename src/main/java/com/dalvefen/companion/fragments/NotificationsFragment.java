/*
 * Runs the notification-forwarding screen: a per-app list driven by AppListAdapter with an
 * enable-all switch, plus rows that lead the user to grant notification-listener access and, on
 * Android 10+, display-over-other-apps permission. The static applyPermissionState recomputes
 * which rows are shown from the current permissions. It runs on every onResume, such as after
 * returning from Settings, and again when the user confirms the continue-without-overlay warning.
 * A static flag shared by all instances keeps the permission rows up for one more pass after the
 * user is sent to Settings.
 */
package com.dalvefen.companion.fragments;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.adapters.AppListAdapter;
import com.dalvefen.companion.connection.BaseFragment;

public class NotificationsFragment extends BaseFragment {
    /**
     * Set when the user is sent to overlay settings, or to listener settings on Q+ while the
     * overlay is not granted. It is cleared at the end of every applyPermissionState and in
     * onCreateView, so it affects exactly one pass. For example, after listener access is granted
     * without overlay, the next resume still shows the permission rows with the continue-without
     * option instead of jumping to the enable-all view.
     */
    private static boolean awaitingOverlayPermission;

    private AppListAdapter appListController;

    public static void applyPermissionState(Activity activity, View root) {
        // The annotation only silences a lint warning and has no runtime effect.
        @SuppressLint("ObsoleteSdkInt") int apiLevel = Build.VERSION.SDK_INT;
        boolean notifAccess = hasNotificationAccess(activity);

        // If the overlay was granted while away, the wait is over and the enable-all view can show
        // on this pass.
        if (awaitingOverlayPermission && Settings.canDrawOverlays(activity)) {
            awaitingOverlayPermission = false;
        }

        // The enable-all view needs listener access and no pending overlay wait. Any other case
        // falls to the permission rows.
        if (!awaitingOverlayPermission && notifAccess) {
            // All done. Show option to enable all.
            ViewGroup group = root.findViewById(R.id.app_list_enable_all);
            LayoutTransition parentTransition = group.getLayoutTransition();
            // Enabling CHANGING makes the group animate size changes as children appear or
            // disappear.
            parentTransition.enableTransitionType(LayoutTransition.CHANGING);
            root.findViewById(R.id.app_list_enable_all).setVisibility(View.VISIBLE);
            root.findViewById(R.id.enable_notif_access).setVisibility(View.GONE);
            // Android 10+: offer display over other apps permission
            if (apiLevel >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(activity)) {
                root.findViewById(R.id.btn_persist_enable_display_over).setVisibility(View.VISIBLE);
                Button btnEnable = root.findViewById(R.id.btn_enable);
                btnEnable.setText(R.string.fix_notification_actions);
                btnEnable.setOnClickListener(v -> {
                    Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                    Intent i = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", packageUri);
                    // NEW_TASK with CLEAR_TASK opens Settings in its own, freshly cleared task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(i);
                });
                TextView desc = root.findViewById(R.id.tv_help_desc);
                desc.setText(R.string.display_over_other_apps);
                root.findViewById(R.id.iv_help).setOnClickListener(v -> {
                    if (desc.getVisibility() == View.GONE) {
                        desc.setVisibility(View.VISIBLE);
                    } else {
                        desc.setVisibility(View.GONE);
                    }
                });
            } else {
                root.findViewById(R.id.btn_persist_enable_display_over).setVisibility(View.GONE);
            }
        } else {
            // Hide enable all option and show missing permissions
            root.findViewById(R.id.app_list_enable_all).setVisibility(View.GONE);
            root.findViewById(R.id.btn_persist_enable_display_over).setVisibility(View.GONE);
            root.findViewById(R.id.enable_notif_access).setVisibility(View.VISIBLE);
            LayoutTransition parentTransition = ((ViewGroup) root.findViewById(R.id.ll_enable_notif_access)).getLayoutTransition();
            parentTransition.enableTransitionType(LayoutTransition.CHANGING);
            parentTransition = ((ViewGroup) root.findViewById(R.id.ll_display_over_apps)).getLayoutTransition();
            parentTransition.enableTransitionType(LayoutTransition.CHANGING);
            // Each permission row has two states. A missing permission shows an enabled button and
            // a help icon. A granted permission shows a disabled button and a visible check box.
            if (!notifAccess) {
                // Show enable notification access option
                root.findViewById(R.id.btn_enable_notif_access).setEnabled(true);
                root.findViewById(R.id.cb_enable_notif_access).setVisibility(View.GONE);
                root.findViewById(R.id.iv_help_notif_access).setVisibility(View.VISIBLE);
                root.findViewById(R.id.btn_enable_notif_access).setOnClickListener(v -> {
                    Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(i);
                    @SuppressLint("ObsoleteSdkInt") int osLevel = Build.VERSION.SDK_INT;
                    // Going to listener settings on Q+ without overlay also sets the wait flag, so
                    // the return keeps the overlay row in view.
                    if (osLevel >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(activity)) {
                        awaitingOverlayPermission = true;
                    }
                });
                TextView desc = root.findViewById(R.id.tv_enable_notif_access_desc);
                root.findViewById(R.id.iv_help_notif_access).setOnClickListener(v -> {
                    if (desc.getVisibility() == View.GONE) {
                        desc.setVisibility(View.VISIBLE);
                    } else {
                        desc.setVisibility(View.GONE);
                    }
                });
            } else {
                // Hide notification access row
                root.findViewById(R.id.btn_enable_notif_access).setEnabled(false);
                root.findViewById(R.id.cb_enable_notif_access).setVisibility(View.VISIBLE);
                root.findViewById(R.id.iv_help_notif_access).setVisibility(View.GONE);
                root.findViewById(R.id.tv_enable_notif_access_desc).setVisibility(View.GONE);
            }
            // Run checks for Display Over Apps
            if (apiLevel < Build.VERSION_CODES.Q) {
                root.findViewById(R.id.ll_display_over_apps).setVisibility(View.GONE);
                root.findViewById(R.id.tv_continue_without_display_over_apps).setVisibility(View.GONE);
            } else {
                if (!Settings.canDrawOverlays(activity)) {
                    // Show display over apps row
                    root.findViewById(R.id.btn_enable_display_over).setEnabled(true);
                    root.findViewById(R.id.cb_enable_display_over).setVisibility(View.GONE);
                    root.findViewById(R.id.iv_help_display_over).setVisibility(View.VISIBLE);
                    // Skipping the overlay is offered only once listener access is granted.
                    // Confirming reruns this method with the flag already cleared, which reaches
                    // the enable-all view with the persistent overlay button.
                    if (notifAccess) {
                        root.findViewById(R.id.tv_continue_without_display_over_apps).setVisibility(View.VISIBLE);
                        root.findViewById(R.id.tv_continue_without_display_over_apps).setOnClickListener(v ->
                                showContinueWarning(v.getContext(), (dialog, which) -> {
                                    applyPermissionState(activity, root);
                                })
                        );
                    } else {
                        root.findViewById(R.id.tv_continue_without_display_over_apps).setVisibility(View.GONE);
                    }
                    root.findViewById(R.id.btn_enable_display_over).setOnClickListener(v -> {
                        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                        Intent i = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", packageUri);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(i);
                        awaitingOverlayPermission = true;
                    });
                    TextView desc = root.findViewById(R.id.tv_enable_display_over_desc);
                    root.findViewById(R.id.iv_help_display_over).setOnClickListener(v -> {
                        if (desc.getVisibility() == View.GONE) {
                            desc.setVisibility(View.VISIBLE);
                        } else {
                            desc.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // Hide display over apps row
                    root.findViewById(R.id.btn_enable_display_over).setEnabled(false);
                    root.findViewById(R.id.cb_enable_display_over).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.iv_help_display_over).setVisibility(View.GONE);
                    root.findViewById(R.id.tv_continue_without_display_over_apps).setVisibility(View.GONE);
                    root.findViewById(R.id.tv_enable_display_over_desc).setVisibility(View.GONE);
                }
            }
        }
        // Clears the flag after every pass, so a later resume without a new trip to Settings
        // evaluates permissions alone.
        awaitingOverlayPermission = false;
    }

    /**
     * Access is granted when this package is among the enabled notification-listener packages.
     */
    private static boolean hasNotificationAccess(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /**
     * By the time a click listener runs, SwitchCompat has already toggled, so isChecked is the new
     * state.
     */
    private void onEnableAllToggled(View view) {
        SwitchCompat sw = (SwitchCompat) view;
        appListController.setEnableAll(sw.isChecked());
    }

    /**
     * The negative button only dismisses the dialog, and the positive button runs the given
     * callback.
     */
    private static void showContinueWarning(Context context, DialogInterface.OnClickListener click) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.warning)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(R.string.warning_continue_without_display_over_apps)
                .setNegativeButton(R.string.go_back, null)
                .setPositiveButton(R.string.continue_str, click)
                .show();
    }

    /**
     * Re-reads permissions each time the screen returns, typically from Settings. It is skipped
     * when no view exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        View v = getView();
        if (v != null) {
            applyPermissionState(getActivity(), v);
        }
    }

    /**
     * The switch starts from the stored enable-all setting. A click listener is used instead of a
     * checked-change listener, so the programmatic setChecked does not push the value back. The
     * first applyPermissionState runs in the following onResume.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = wrapWithToolbar(inflater.inflate(R.layout.fragment_notifications, container, false), container);
        findToolbar(root).setTitle(R.string.notifications);

        RecyclerView rvApps = root.findViewById(R.id.rv_apps);
        ProgressBar progress = root.findViewById(R.id.pb_apps);
        appListController = AppListAdapter.create(getActivity(), rvApps, progress);
        ((SwitchCompat) root.findViewById(R.id.sw_enable_all)).setChecked(AppListAdapter.isEnableAll(requireContext()));
        root.findViewById(R.id.sw_enable_all).setOnClickListener(v -> onEnableAllToggled(v));
        // A new view starts with no pending overlay wait, even if an earlier instance set the
        // flag.
        awaitingOverlayPermission = false;
        return root;
    }
}
