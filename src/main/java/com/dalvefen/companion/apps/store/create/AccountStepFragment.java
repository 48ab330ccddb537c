/*
 * Base for the account-creation step screens: once the view exists, it connects a previous button,
 * if the layout has one, to navigating up one destination in the navigation graph.
 */
package com.dalvefen.companion.apps.store.create;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.dalvefen.companion.R;

abstract class AccountStepFragment
    extends Fragment {

    private void onPreviousClicked(View v) {
        NavHostFragment.findNavController(this).navigateUp();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View previousButton = view.findViewById(R.id.previous);
        // A layout without a previous view simply gets no back handling here.
        if (previousButton != null) {
            previousButton.setOnClickListener(this::onPreviousClicked);
        }
    }
}
