/*
 * Wizard step that fills a RecyclerView through AppListAdapter.create, passing it the progress
 * bar, and binds an enable-all switch to the adapter. Each onStart reapplies permission state to
 * the view using the static helper of the same-named fragment in the fragments package.
 */
package com.dalvefen.companion.ftue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.adapters.AppListAdapter;

public class NotificationsFragment extends WizardFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ftue_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView rvApps = view.findViewById(R.id.rv_apps);
        ProgressBar pbApps = view.findViewById(R.id.pb_apps);

        AppListAdapter adapter = AppListAdapter.create(getActivity(), rvApps, pbApps);

        ((SwitchCompat)view.findViewById(R.id.sw_enable_all)).setChecked(AppListAdapter.isEnableAll(requireActivity()));
        // A click listener rather than a checked-change listener means only user taps reach the
        // adapter. The setChecked call above does not trigger it.
        view.findViewById(R.id.sw_enable_all).setOnClickListener(
                (v) ->  adapter.setEnableAll(((SwitchCompat)v).isChecked()));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the view is updated after the user returns from granting a
        // permission elsewhere.
        com.dalvefen.companion.fragments.NotificationsFragment.applyPermissionState(getActivity(), getView());
    }
}
