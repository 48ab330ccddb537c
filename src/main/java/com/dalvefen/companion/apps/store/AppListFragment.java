/*
 * Shows the catalog's apps that the subclass's includeApp accepts, in a RecyclerView titled by
 * getTitle. Catalog updates rebuild the filtered list; updates from the activity-scoped
 * AppsViewModel only rebind the rows or select an app in the adapter, without filtering again.
 */
package com.dalvefen.companion.apps.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.appmanager.AppsViewModel;
import com.dalvefen.companion.apps.store.api.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of the catalog's apps that a subclass picks with includeApp, under the subclass's title.
 */
public abstract class AppListFragment extends LoggedInFragment {
    protected abstract String getTitle();

    protected abstract boolean includeApp(AppInfo app);

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        findToolbar(v).setTitle(getTitle());

        AppsViewModel apps = new ViewModelProvider(requireActivity()).get(AppsViewModel.class);
        AppCatalogViewModel catalog = new ViewModelProvider(requireActivity()).get(AppCatalogViewModel.class);

        RecyclerView recyclerView = v.findViewById(R.id.app_list_recycler);
        // With no item animator, the full rebinds on every installed-list change redraw rows
        // without change animations.
        recyclerView.setItemAnimator(null);
        AppListAdapter adapter = new AppListAdapter(getParentFragmentManager(), apps);
        recyclerView.setAdapter(adapter);

        catalog.getApps().observe(getViewLifecycleOwner(), appList -> {
            // A null catalog is passed on as null rather than an empty list, so the adapter
            // receives null while no catalog is loaded.
            List<AppInfo> included = null;
            if (appList != null) {
                included = new ArrayList<>();
                for (AppInfo app : appList) {
                    if (includeApp(app)) {
                        included.add(app);
                    }
                }
            }
            adapter.setApps(included);
        });

        apps.getApps().observe(getViewLifecycleOwner(), appList -> adapter.notifyDataSetChanged());

        // The adapter receives each changed package name as it comes, including null.
        apps.getInstallChanges().observe(getViewLifecycleOwner(), adapter::selectApp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_list, container, false);
        return wrapWithToolbar(view, container);
    }
}
