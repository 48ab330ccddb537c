/*
 * Base for store screens that require a login: it pops itself off the parent back stack when
 * ApiClient holds no token. The check runs on every resume and each time the activity-scoped
 * AppCatalogViewModel's loading flag turns false.
 */
package com.dalvefen.companion.apps.store;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.FragmentUtils;

public abstract class LoggedInFragment extends BaseFragment {
    private void onLoginStateChanged(Boolean loading) {
        // The token is checked only when loading has finished, not while a load is still running.
        if (!loading)
            redirectIfLoggedOut();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also checked on every resume, covering a logout that happened while this screen was not
        // observing.
        redirectIfLoggedOut();
    }

    protected void redirectIfLoggedOut() {
        if (!ApiClient.getInstance(requireContext()).hasToken())
            FragmentUtils.popBackStack(getParentFragmentManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is the lifecycle owner here, so LiveData removes this observer when the
        // fragment is destroyed.
        new ViewModelProvider(requireActivity())
            .get(AppCatalogViewModel.class)
            .getLoading()
            .observe(this, (Boolean loading) -> onLoginStateChanged(loading));
    }
}
