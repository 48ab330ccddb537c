/*
 * Final step: shows the collected name, email and phone for review, opens the terms page in a
 * browser, and enables Create only while the agree switch is on. Create calls createAccount on the
 * activity-scoped view model, and the activity shows the result. On every resume, if any required
 * value is missing, the user is sent back to the name step.
 */
package com.dalvefen.companion.apps.store.create;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.dalvefen.companion.R;

public class TermsFragment
    extends AccountStepFragment {

    private SwitchCompat agreeSwitch;
    private View createButton;

    private void onTermsClicked(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Any app that handles a view intent for web links can open the page. If none is
        // installed, startActivity throws and a toast is shown instead.
        intent.setData(Uri.parse("https://www.company.example/Terms"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            Toast.makeText(requireContext(), R.string.unable_to_open_browser, Toast.LENGTH_LONG).show();
        }
    }

    private void updateCreateButton() {
        createButton.setEnabled(agreeSwitch.isChecked());
    }

    private void onAgreeChanged(CompoundButton buttonView, boolean isChecked) {
        updateCreateButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        CreateAccountViewModel viewModel = new ViewModelProvider(requireActivity()).get(CreateAccountViewModel.class);
        // Go back to the first step if any required field is missing
        if (viewModel.hasMissingFields()) {
            // With inclusive set to false, this pops every destination above the name step and
            // leaves the name step on top.
            NavHostFragment.findNavController(this).popBackStack(R.id.create_account_name, false);
        }

        // Syncs Create with the switch, which may already be checked when this screen resumes.
        updateCreateButton();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CreateAccountViewModel viewModel = new ViewModelProvider(requireActivity()).get(CreateAccountViewModel.class);

        view.findViewById(R.id.terms).setOnClickListener(this::onTermsClicked);
        agreeSwitch = view.findViewById(R.id.agree);
        agreeSwitch.setOnCheckedChangeListener(this::onAgreeChanged);
        ((TextView)view.findViewById(R.id.name)).setText(getString(R.string.name_colon_pattern, viewModel.getFullName()));
        ((TextView)view.findViewById(R.id.email)).setText(getString(R.string.email_colon_pattern, viewModel.getEmail()));
        ((TextView)view.findViewById(R.id.phone)).setText(getString(R.string.phone_colon_pattern, viewModel.getPhone()));
        createButton = view.findViewById(R.id.create);
        // This is the same view model instance the activity observes, so the result dialog appears
        // in the activity.
        createButton.setOnClickListener(v -> viewModel.createAccount());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_account_terms, container, false);
    }
}
