/*
 * A container screen whose content fragment is a new AppStoreHomeFragment.
 */
package com.dalvefen.companion.apps.store;

import androidx.fragment.app.Fragment;

import com.dalvefen.companion.connection.ContainerFragment;

public class StoreHostFragment extends ContainerFragment {
    @Override
    protected Fragment createContentFragment() {
        return new AppStoreHomeFragment();
    }
}
