/*
 * An app list screen titled with the "featured" string that keeps only apps whose isFeatured()
 * returns true.
 */
package com.dalvefen.companion.apps.store;

import com.dalvefen.companion.R;
import com.dalvefen.companion.apps.store.api.AppInfo;

public class FeaturedAppListFragment extends AppListFragment {
    @Override
    protected String getTitle() {
        return getString(R.string.featured);
    }

    @Override
    protected boolean includeApp(AppInfo app) {
        return app.isFeatured();
    }
}
