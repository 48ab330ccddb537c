/*
 * Shows the details screen for one installed app: icon, label, version, install status, the app's
 * settings list, and launch and uninstall buttons. The AppInfo comes from the "app" argument in
 * onCreate, and it is replaced when the activity-wide AppsViewModel reports another version of the
 * same package; the screen closes itself when the package disappears. Install status is set from
 * the store catalog entry when one exists, otherwise from the system catalog entry, and it is
 * refreshed whenever either list changes. Launch and uninstall are sent to the app manager as
 * intents, and a confirmed uninstall also reports the removal to the store API on a background
 * thread.
 */
package com.dalvefen.companion.appmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerResultCallback;

import com.dalvefen.companion.R;
import com.dalvefen.companion.apps.store.ApiClient;
import com.dalvefen.companion.apps.store.AppCatalogViewModel;
import com.dalvefen.companion.apps.store.AppInstallStatusView;
import com.dalvefen.companion.apps.store.SystemAppsViewModel;
import com.dalvefen.companion.apps.store.api.AppInfo;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.settings.SettingsAdapter;
import com.dalvefen.companion.settings.SettingsViewModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppSettingsFragment extends BaseFragment
{
    private AppsViewModel.AppInfo appInfo;
    private SystemAppsViewModel catalogViewModel;
    private AppCatalogViewModel storeViewModel;
    private AppInstallStatusView installStatusView;
    private AppIconLoader iconLoader;


    private void onInstalledPackageChanged(String packageName)
    {
        // A null package means the whole install list was reloaded, so the status refreshes for
        // every screen; otherwise only a change for this package counts.
        if (packageName == null ||
            packageName.equals(appInfo.packageName)) {
            installStatusView.refreshInstallStatus();
        }
    }


    private void onAppsChanged(AppsViewModel viewModel,
                               TextView tvName,
                               TextView tvVersion,
                               List<AppsViewModel.AppInfo> apps)
    {
        // The lookup is by package name and not by AppInfo equality, so a newer version of the
        // same package is still found.
        AppsViewModel.AppInfo latestApp =
                viewModel.findInstalledApp(appInfo.packageName);

        // Also reached when the list itself is null, as after a disconnect, so the screen closes
        // in that case too.
        if (latestApp == null) {
            popBackStack();
            return;
        }

        if (latestApp.versionCode == appInfo.versionCode) {
            // The change does not concern us
            return;
        }

        // Runs before appInfo is replaced, whenever the installed version code differs from the
        // one shown.
        installStatusView.refreshInstallStatus();

        // From here on, uninstall reports and catalog lookups use the new entry and its version
        // code.
        appInfo = latestApp;

        tvName.setText(appInfo.label);
        tvVersion.setText(appInfo.versionName);
    }


    private void onStoreAppsChanged(List<AppInfo> apps)
    {
        refreshAppDetails();
    }


    private void onCatalogAppsChanged(List<AppInfo> apps)
    {
        refreshAppDetails();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_app_settings, container, false);
        return wrapWithToolbar(view, container);
    }


    private void launchApp(View view)
    {
        Intent intent = new Intent("com.dalvefen.apps.action.LAUNCH_APP");
        intent.setPackage("com.dalvefen.hud.appmanager");
        intent.putExtra("package", appInfo.packageName);

        // Unlike uninstall, no result callback is passed, so nothing on this screen changes after
        // a launch.
        AppManagerClient.getInstance(requireContext()).sendIntent(intent);
    }


    private void uninstallApp(View view, AppsViewModel viewModel,
                              DialogInterface dialog, int which)
    {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Disabled while the request is pending so the uninstall cannot be sent twice. It is
        // enabled again when the request fails or is not sent.
        view.setEnabled(false);

        AppManagerClient manager =
                AppManagerClient.getInstance(activity);

        Intent intent = new Intent("com.dalvefen.apps.action.UNINSTALL_APP");
        intent.setPackage("com.dalvefen.hud.appmanager");
        intent.putExtra("package", appInfo.packageName);

        boolean success = manager.sendRequest(
                manager.getSession(), intent, new AppManagerResultCallback() {
                    @Override
                    public void onResult(Context context, Intent intent) {
                        // Only result code 1 is handled as success; any other code just enables
                        // the button again.
                        if (getResultCode() == 1) {
                            // Remove the app from app view model
                            viewModel.removeApp(appInfo);

                            // Close the fragment
                            if (canPopBackStack()) {
                                popBackStack();
                            }

                            final Context applicationContext =
                                    context.getApplicationContext();

                            // setUninstallStatus can throw IOException and runs on its own thread.
                            // A failure is only printed and is never retried.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        ApiClient.getInstance(applicationContext)
                                                .setUninstallStatus(
                                                        appInfo.packageName,
                                                        appInfo.versionCode);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();

                        } else {
                            view.setEnabled(true);
                        }
                    }
                });

        // When the request is not sent, no result arrives, so the button is enabled again here.
        if (!success) view.setEnabled(true);
    }


    private void confirmUninstall(View view, AppsViewModel viewModel,
                                  View ignored)
    {
        // The uninstall button and the view model are carried through to the positive button's
        // handler. The clicked view passed in as the third argument is not used.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                requireActivity(), R.style.DalvefenDialogTheme);

        builder.setTitle(getString(R.string.uninstall_title, appInfo.label));
        builder.setMessage(getString(R.string.uninstall_prompt, appInfo.label));
        builder.setPositiveButton(R.string.uninstall,
                (dialog, which) -> uninstallApp(view, viewModel, dialog, which));
        // A null listener lets the negative button simply dismiss the dialog.
        builder.setNegativeButton(R.string.cancel, null);

        builder.create().show();
    }


    private void refreshAppDetails()
    {
        // Prefer the store catalog entry, fall back to the system catalog
        AppInfo storeApp = storeViewModel.findAppById(appInfo.packageName);
        AppInfo catalogApp = storeApp != null ? storeApp :
                catalogViewModel.findAppById(appInfo.packageName);

        // catalogApp is null when neither catalog lists the package, and it is passed on to the
        // status view as is.
        installStatusView.setApp(catalogApp);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        findToolbar(view).setTitle(R.string.app_settings);

        final ImageView ivIcon = view.findViewById(R.id.iv_app_icon);
        // forApp returns a loader that is already running for the same package and version, so
        // opening the screen again while a load is pending does not request the icon twice.
        AppIconLoader.forApp(requireContext(), appInfo).attach(new AppIconLoader.Callback() {
            @Override
            public void onLoaderChanged(AppIconLoader iconLoader) {
                // Kept so onDestroyView can detach from a load still under way.
                AppSettingsFragment.this.iconLoader = iconLoader;
            }


            @Override
            public void onIconLoaded(Drawable icon, boolean tint) {
                ivIcon.setImageDrawable(icon);
                if (appInfo.tintIcon) {
                    ivIcon.setColorFilter(
                            ContextCompat.getColor(
                                    requireContext(), R.color.dalvefen_green));
                }
            }
        });

        final TextView tvName = view.findViewById(R.id.tv_app_name);
        tvName.setText(appInfo.label);

        final TextView tvVersion = view.findViewById(R.id.tv_version);
        tvVersion.setText(appInfo.versionName);

        // Init the install status view
        installStatusView = view.findViewById(R.id.app_install_status);
        installStatusView.setShowInstalledStatus(false);
        // Scoped to the activity, so this screen shares the installed app list and install states
        // with other screens of the same activity.
        final AppsViewModel viewModel = new ViewModelProvider(
                requireActivity()).get(AppsViewModel.class);
        installStatusView.setInstalledAppsViewModel(viewModel);

        // Observe install status changes for the app
        viewModel.getInstallChanges().observe(
                getViewLifecycleOwner(), this::onInstalledPackageChanged);

        // Observe app list changes
        viewModel.getApps().observe(
                getViewLifecycleOwner(),
                apps -> onAppsChanged(viewModel, tvName, tvVersion, apps));

        // Observe the store app model and update the install status view
        storeViewModel = new ViewModelProvider(requireActivity())
                .get(AppCatalogViewModel.class);
        // Both catalog observers call refreshAppDetails. LiveData delivers its current value on
        // observe, so the status view is set as soon as either list already holds data.
        storeViewModel.getApps().observe(
                getViewLifecycleOwner(), this::onStoreAppsChanged);

        // Observe the system app catalog
        catalogViewModel =
                new ViewModelProvider(requireActivity()).get(SystemAppsViewModel.class);
        catalogViewModel.getApps().observe(
                getViewLifecycleOwner(), this::onCatalogAppsChanged);

        final ProgressBar progress = view.findViewById(R.id.progress);

        // Set up the settings adapter
        final SettingsAdapter adapter = new SettingsAdapter() {
            @Override
            public Fragment getFragment() {
                return AppSettingsFragment.this;
            }

            @Override
            public String getPackageName() {
                return appInfo.packageName;
            }

            @Override
            public ArrayList<Integer> getIndexPath() {
                return new ArrayList<>();
            }
        };

        RecyclerView rvAppSettings = view.findViewById(R.id.rv_app_settings);
        rvAppSettings.setAdapter(adapter);

        // Settings are keyed by package name alone, so the settings list stays valid when appInfo
        // later moves to a newer version of the same package.
        SettingsViewModel settingsViewModel = SettingsViewModel.create(requireActivity(), appInfo.packageName);
        settingsViewModel.getSettingsData().observe(
                getViewLifecycleOwner(), adapter::loadItems);
        settingsViewModel.getLoading().observe(
                getViewLifecycleOwner(),
                loading -> progress.setVisibility(
                        loading ? View.VISIBLE : View.GONE));

        View btnLaunch = view.findViewById(R.id.btn_launch);
        // Visibility is set once from the AppInfo the screen opened with; a version update in
        // onAppsChanged does not change it.
        btnLaunch.setVisibility(appInfo.launchable ?
                                        View.VISIBLE : View.GONE);
        btnLaunch.setOnClickListener(this::launchApp);

        View btnUninstall = view.findViewById(R.id.btn_uninstall);
        // System apps get no uninstall button.
        btnUninstall.setVisibility(appInfo.system ?
                                           View.GONE : View.VISIBLE);
        btnUninstall.setOnClickListener(
                v -> confirmUninstall(btnUninstall, viewModel, v));
    }


    @Override
    public void onDestroyView()
    {
        // Detaching stops a pending icon load from writing into this view's ImageView. The request
        // itself is not cancelled and still fills the disk cache.
        if (iconLoader != null) iconLoader.detach();
        super.onDestroyView();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Bundle args = requireArguments();
        // requireArguments throws when no arguments were set. The other methods dereference
        // appInfo without a null check, so the "app" parcelable must be present.
        appInfo = args.getParcelable("app");
    }
}
