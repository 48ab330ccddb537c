/*
 * Lists the apps of the category named in the "category" argument, or every app when that argument
 * is null; the title follows the same rule.
 */
package com.dalvefen.companion.apps.store;

import com.dalvefen.companion.R;
import com.dalvefen.companion.apps.store.api.AppInfo;

public class CategoryAppListFragment extends AppListFragment {
    private String getCategory() {
        return requireArguments().getString("category");
    }

    @Override
    protected String getTitle() {
        return getCategory() != null
            ? getCategory()
            : getString(R.string.all);
    }

    @Override
    protected boolean includeApp(AppInfo app) {
        if (getCategory() == null)
            return true;

        // The category must equal one of the app's categories exactly, including case.
        for (String category : app.getCategories()) {
            if (getCategory().equals(category))
                return true;
        }

        return false;
    }
}
