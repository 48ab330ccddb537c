/*
 * Builds the logged-in app store front page. It holds a rotating set of featured apps, a few
 * picked categories, pull-to-refresh, and a search box that swaps the page for a filtered list of
 * all apps. Data flows from the activity-scoped AppCatalogViewModel into two fragment-scoped
 * picker view models. These keep their random picks for 24 hours and republish them whenever the
 * catalog changes. The activity-scoped AppsViewModel is passed to the app adapters, and its
 * updates only rebind rows. The content stays hidden until the catalog reports that loading has
 * finished.
 */
package com.dalvefen.companion.apps.store;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvefen.companion.R;
import com.dalvefen.companion.appmanager.AppsViewModel;
import com.dalvefen.companion.apps.store.api.AppInfo;
import com.dalvefen.companion.connection.FragmentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppStoreDashboardFragment extends LoggedInFragment {
    /**
     * Holds the package names of up to 4 featured apps. As a ViewModel scoped to the fragment, it
     * keeps the same picks across view recreation instead of reshuffling.
     */
    public static class FeaturedPicksViewModel extends ViewModel {
        private List<String> featuredIds = new ArrayList<>();
        private MutableLiveData<List<AppInfo>> featuredApps = new MutableLiveData<>();
        private long pickedAt = 0;

        /**
         * Shuffles a copy so the caller's list is untouched, then keeps the first 4 apps that are
         * featured. If there are fewer featured apps, it keeps all of them.
         */
        private void pickFeatured(List<AppInfo> allApps) {
            pickedAt = System.currentTimeMillis();
            featuredIds = new ArrayList<>();
            List<AppInfo> candidates = new ArrayList<>(allApps);
            Collections.shuffle(candidates);
            for (int i = 0; i < candidates.size() && featuredIds.size() < 4; i++) {
                AppInfo app = candidates.get(i);
                if (app.isFeatured()) {
                    featuredIds.add(app.getPackageName());
                }
            }
        }

        private void publishFeatured(List<AppInfo> apps) {
            if (apps == null) {
                featuredApps.setValue(null);
                return;
            }
            if (apps.isEmpty()) {
                featuredApps.setValue(null);
                return;
            }
            // pickedAt starts at 0, so the first publish always repicks. After that, picks are
            // kept for 86400000 ms, which is 24 hours.
            if (System.currentTimeMillis() > pickedAt + 86400000) {
                /* Every 24 hours regenerate the featured app list */
                featuredIds = null;
            }
            // A pick with fewer than 4 ids is redone on every publish, so newly featured apps can
            // fill it. For example, with only 3 featured apps in the catalog, all 3 are picked
            // each time.
            if (featuredIds == null || featuredIds.size() < 4) {
                /* Latest featured app list is incomplete, repick the featured apps */
                pickFeatured(apps);
            }
            /* Now iterate over the apps and only publish the ones in featuredIds */
            List<AppInfo> featured = new ArrayList<>();
            // Published apps follow the catalog's order rather than the shuffled order. Ids whose
            // apps have left the catalog are dropped without notice.
            for (AppInfo app : apps) {
                if (featuredIds.contains(app.getPackageName())) {
                    featured.add(app);
                }
            }
            featuredApps.setValue(featured);
        }
    }

    /**
     * Uses the same picking scheme as FeaturedPicksViewModel, but over category names, capped at
     * NUMBER_OF_CATEGORIES_TO_DISPLAY.
     */
    public static class CategoryPicksViewModel extends ViewModel {
        private List<String> pickedIds = new ArrayList<>();
        private MutableLiveData<List<String>> picks = new MutableLiveData<>();
        private long pickedAt = 0;

        private void pickRandomSubset(List<String> categories) {
            pickedAt = System.currentTimeMillis();
            pickedIds = new ArrayList<>(categories);
            Collections.shuffle(pickedIds);
            // subList keeps up to the first 4 shuffled names, and sorting then makes the display
            // alphabetical. For example, 10 categories yield 4 random ones in order, and 2
            // categories yield both.
            pickedIds = pickedIds.subList(0, Math.min(pickedIds.size(), NUMBER_OF_CATEGORIES_TO_DISPLAY));
            Collections.sort(pickedIds);
        }

        private void publishPicks(List<String> categories) {
            if (categories == null) {
                picks.setValue(null);
                return;
            }
            if (categories.isEmpty()) {
                picks.setValue(null);
                return;
            }
            if (System.currentTimeMillis() > (pickedAt + 86400L * 1000L)) {
                /* Every 24 hours unpick the categories */
                pickedIds = null;
            }
            if (pickedIds == null || pickedIds.size() < NUMBER_OF_CATEGORIES_TO_DISPLAY) {
                /* Latest featured category list is incomplete, repick the random categories */
                pickRandomSubset(categories);
            }
            picks.setValue(pickedIds);
        }
    }

    /**
     * Shared with CategoryPicksViewModel, which uses it both as the cap and for the completeness
     * check.
     */
    private final static int NUMBER_OF_CATEGORIES_TO_DISPLAY = 4;

    private void onSeeAllFeatured(View v) {
        FragmentUtils.addFragmentAnimated(R.id.container, "all_featured",
                getParentFragmentManager(), () -> new FeaturedAppListFragment());
    }

    private void onSeeAllCategories(View v) {
        FragmentUtils.addFragmentAnimated(R.id.container, "all_categories",
                getParentFragmentManager(), () -> new CategoriesFragment());
    }

    /**
     * query_size is 1 for a non-empty query and 0 otherwise. A query hides swipe_refresh_layout
     * and shows the all-apps list; 0 reverses this. getView can be null when there is no view, and
     * the call then does nothing.
     */
    private void updateSearchVisibility(int query_size) {
        View v = getView();
        if (v != null) {
            v.findViewById(R.id.swipe_refresh_layout).setVisibility(query_size == 1 ? View.GONE : View.VISIBLE);
            v.findViewById(R.id.all_apps_recycler).setVisibility(query_size == 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Stays hidden until the catalog reports it is no longer loading; see the getLoading
        // observer below.
        v.findViewById(R.id.content).setVisibility(View.INVISIBLE);

        // The app and catalog view models are activity-scoped, so other screens such as
        // CategoriesFragment share their data. The two pickers are scoped to this fragment.
        AppsViewModel apps = new ViewModelProvider(requireActivity()).get(AppsViewModel.class);
        AppCatalogViewModel catalog = new ViewModelProvider(requireActivity()).get(AppCatalogViewModel.class);
        FeaturedPicksViewModel featuredPicks = new ViewModelProvider(this).get(FeaturedPicksViewModel.class);
        CategoryPicksViewModel categoryPicks = new ViewModelProvider(this).get(CategoryPicksViewModel.class);

        SwipeRefreshLayout swipeRefresh = v.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.dalvefen_green);
        swipeRefresh.setProgressBackgroundColorSchemeResource(android.R.color.transparent);
        // Pulling to refresh reloads the catalog, which then feeds the catalog observers below.
        swipeRefresh.setOnRefreshListener(catalog::loadApps);

        RecyclerView featuredAppsRecyclerView = v.findViewById(R.id.featured_apps_recycler);
        featuredAppsRecyclerView.setItemAnimator(null);
        AppListAdapter featuredAppsAdapter = new AppListAdapter(getParentFragmentManager(), apps);
        featuredAppsRecyclerView.setAdapter(featuredAppsAdapter);

        RecyclerView categoriesRecyclerView = v.findViewById(R.id.categories_recycler);
        categoriesRecyclerView.setItemAnimator(null);
        CategoryAdapter categoriesAdapter = new CategoryAdapter(getParentFragmentManager());
        categoriesRecyclerView.setAdapter(categoriesAdapter);

        RecyclerView allAppsRecyclerView = v.findViewById(R.id.all_apps_recycler);
        allAppsRecyclerView.setItemAnimator(null);
        AppListAdapter allAppsAdapter = new AppListAdapter(getParentFragmentManager(), apps);
        allAppsRecyclerView.setAdapter(allAppsAdapter);

        /* When all apps change, update the featured app list and the full apps list */
        catalog.getApps().observe(getViewLifecycleOwner(), applist -> {
            // Feeding the picker here triggers a republish, so the featured list is rebuilt from
            // the current catalog each time it changes.
            featuredPicks.publishFeatured(applist);
            allAppsAdapter.setApps(applist);
        });

        /* When we change the featured app list, publish it to the featured apps list */
        featuredPicks.featuredApps.observe(getViewLifecycleOwner(), featuredList -> {
            featuredAppsAdapter.setApps(featuredList);
            // Checked after setApps, so the placeholder reflects the new item count.
            v.findViewById(R.id.no_apps).setVisibility(featuredAppsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        });

        /* When we change an app install state, reload all the revelant lists. */
        apps.getApps().observe(getViewLifecycleOwner(), applist -> {
            // Install state changes do not change which apps are listed, so rows are only rebound,
            // not reloaded.
            featuredAppsAdapter.notifyDataSetChanged();
            allAppsAdapter.notifyDataSetChanged();
        });

        apps.getInstallChanges().observe(getViewLifecycleOwner(), packageName -> {
            featuredAppsAdapter.selectApp(packageName);
            allAppsAdapter.selectApp(packageName);
        });

        /* When the category list changes, choose up to 4 random categories to feature */
        catalog.getCategories().observe(getViewLifecycleOwner(), categoryList -> categoryPicks.publishPicks(categoryList));

        /* Show the picked categories */
        categoryPicks.picks.observe(getViewLifecycleOwner(), categoriesAdapter::setCategories);

        catalog.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            swipeRefresh.setRefreshing(isLoading);
            // Each completed load hides the initial placeholder and shows the content, including
            // the first one.
            if (!isLoading) {
                v.findViewById(R.id.initial_load).setVisibility(View.GONE);
                v.findViewById(R.id.content).setVisibility(View.VISIBLE);
            }
        });

        v.findViewById(R.id.see_all_featured).setOnClickListener(eview -> onSeeAllFeatured(eview));
        v.findViewById(R.id.see_all_categories).setOnClickListener(eview -> onSeeAllCategories(eview));

        SearchView searchView = v.findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                allAppsAdapter.setQuery(text);
                // Returns true to report the change as handled. Submission is left to the default
                // behaviour by returning false below.
                updateSearchVisibility(TextUtils.isEmpty(text) ? 0 : 1);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        // Sets the starting visibility from whatever query the field already holds, because the
        // listener only fires on changes.
        updateSearchVisibility(TextUtils.isEmpty(searchView.getQuery()) ? 0 : 1);
    }

    @Override
    public boolean popBackStack() {
        ((SearchView) requireView().findViewById(R.id.search_view)).setQuery(null, false);
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_store_dashboard, container, false);
    }
}
