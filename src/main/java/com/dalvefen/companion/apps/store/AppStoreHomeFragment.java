/*
 * Shows the app store entry screen when no API token exists: a list of system apps with their
 * install state, and a login button. Once a token exists, onResume swaps in
 * AppStoreDashboardFragment. A return from LoginActivity calls syncInstalledApps, which reloads
 * the catalog and hands the installed apps to AppSyncService to reconcile with the store.
 */
package com.dalvefen.companion.apps.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.apps.store.login.LoginActivity;
import com.dalvefen.companion.appmanager.AppsViewModel;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

public class AppStoreHomeFragment extends BaseFragment {
    /**
     * Does nothing without a token. The installed list is copied into a new ArrayList because
     * startSync takes that type for its parcelable extra. If installed apps have not loaded yet,
     * only the catalog reload happens.
     */
    public static void syncInstalledApps(FragmentActivity activity) {
        ApiClient apiClient = ApiClient.getInstance(activity);
        if (apiClient.hasToken()) {
            AppCatalogViewModel catalog = new ViewModelProvider(activity).get(AppCatalogViewModel.class);
            catalog.loadApps();
            AppsViewModel apps = new ViewModelProvider(activity).get(AppsViewModel.class);
            List<AppsViewModel.AppInfo> appsList = apps.getApps().getValue();
            if (appsList != null) {
                AppSyncService.startSync(activity, new ArrayList<>(appsList));
            }
        }
    }

    private void onLoginClicked(View v) {
        startActivityForResult(new Intent(requireContext(), LoginActivity.class), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        ApiClient apiClient = ApiClient.getInstance(requireContext());
        // Checked on every resume, so coming back with a token moves straight to the dashboard.
        if (apiClient.hasToken()) {
            FragmentUtils.addFragment(R.id.container, "app_store_dashboard",
                    getParentFragmentManager(), false, () -> new AppStoreDashboardFragment());
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        AppsViewModel apps = new ViewModelProvider(requireActivity()).get(AppsViewModel.class);
        SystemAppsViewModel systemApps = new ViewModelProvider(requireActivity()).get(SystemAppsViewModel.class);

        RecyclerView systemAppsRecyclerView = v.findViewById(R.id.system_apps_recycler);
        systemAppsRecyclerView.setItemAnimator(null);
        AppListAdapter systemAppsAdapter = new AppListAdapter(getParentFragmentManager(), apps);
        systemAppsRecyclerView.setAdapter(systemAppsAdapter);

        systemApps.getApps().observe(getViewLifecycleOwner(), apps_list -> {
            systemAppsAdapter.setApps(apps_list);
            v.findViewById(R.id.no_apps).setVisibility(systemAppsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        });

        systemApps.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            v.findViewById(R.id.system_apps_progress).setVisibility(isLoading ? View.VISIBLE : View.GONE);
            // Hides the placeholder while loading, so it does not show over a list that is still
            // being fetched.
            if (isLoading) {
                v.findViewById(R.id.no_apps).setVisibility(View.GONE);
            }
        });

        // Install state changes only rebind the rows of the system app list.
        apps.getApps().observe(getViewLifecycleOwner(), apps_list -> systemAppsAdapter.notifyDataSetChanged());

        apps.getInstallChanges().observe(getViewLifecycleOwner(), systemAppsAdapter::selectApp);

        v.findViewById(R.id.login_button).setOnClickListener(eview -> onLoginClicked(eview));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one used by onLoginClicked. The sync runs whatever the result code
        // is, and does nothing if no token was obtained.
        switch (requestCode) {
            case 0:
                syncInstalledApps(requireActivity());
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_store_home, container, false);
    }
}
