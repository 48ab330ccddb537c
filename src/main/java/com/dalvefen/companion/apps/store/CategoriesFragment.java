/*
 * Shows the full category list under a Categories toolbar, opened from the dashboard's see-all
 * link. It observes the activity-scoped AppCatalogViewModel, so it shows the same sorted
 * categories that the catalog last collected and fetches nothing itself.
 */
package com.dalvefen.companion.apps.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.R;

public class CategoriesFragment extends LoggedInFragment {
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        findToolbar(v).setTitle(R.string.categories);

        AppCatalogViewModel catalog = new ViewModelProvider(requireActivity()).get(AppCatalogViewModel.class);

        RecyclerView allCategoriesRecyclerView = v.findViewById(R.id.categories_recycler);
        allCategoriesRecyclerView.setItemAnimator(null);
        CategoryAdapter allCategoriesAdapter = new CategoryAdapter(getParentFragmentManager());
        allCategoriesRecyclerView.setAdapter(allCategoriesAdapter);

        catalog.getCategories().observe(getViewLifecycleOwner(), allCategoriesAdapter::setCategories);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_categories, container, false);
        // findToolbar in onViewCreated relies on this wrapping having added a toolbar.
        return wrapWithToolbar(view, container);
    }
}
