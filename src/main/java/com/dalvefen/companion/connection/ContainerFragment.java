/*
 * Hosts one child fragment in this fragment's container layout and passes visibility hints and
 * host resets down to its children. The child is built by the subclass's createContentFragment
 * only when the child manager has nothing in the container yet, so a child the manager already
 * holds, such as one restored from saved state, is kept. fragmentManager is set in onCreateView,
 * so visibility hints arriving before the view exists reach only this fragment.
 */
package com.dalvefen.companion.connection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalvefen.companion.R;

public abstract class ContainerFragment extends BaseFragment{

    private androidx.fragment.app.FragmentManager fragmentManager;

    /**
     * Called from onCreateView only when the container is empty; each call should return a new
     * fragment instance.
     */
    protected abstract Fragment createContentFragment();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (fragmentManager != null) {
            for(Fragment fragment : fragmentManager.getFragments()) {
                fragment.setUserVisibleHint(isVisibleToUser);
            }
        }
    }

    @Override
    public void onHostReset() {
        // Only the topmost child of the child back stack is told about the reset, not every child.
        BaseFragment top = FragmentUtils.getTopFragment(fragmentManager);
        top.onHostReset();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_container, container, false);

        fragmentManager = getChildFragmentManager();
        // Checking for an existing child first keeps a second, duplicate child from being added
        // over one the manager already holds.
        if(fragmentManager.findFragmentById(R.id.container) == null) {
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, createContentFragment());
            transaction.commit();
        }
        return v;
    }
}
