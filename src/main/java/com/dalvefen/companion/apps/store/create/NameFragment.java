/*
 * First step of the form: collects first name, last name and email. Next is enabled only when both
 * names are non-blank after trimming and the email matches the platform's address pattern. Next
 * navigates to the password step. Values are written to the activity-scoped view model on every
 * pause and restored on every resume, so they survive moving back and forth between steps.
 */
package com.dalvefen.companion.apps.store.create;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.fragment.NavHostFragment;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.SimpleTextWatcher;

public class NameFragment
    extends AccountStepFragment {

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private View nextButton;

    private void onNextClicked(View v) {
        NavHostFragment.findNavController(this).navigate(R.id.go_to_password);
    }

    private void updateNextButton() {
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();

        nextButton.setEnabled(!firstName.isEmpty() && !lastName.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches());
    }

    @Override
    public void onPause() {
        super.onPause();

        CreateAccountViewModel viewModel = ViewModelProviders.of(requireActivity()).get(CreateAccountViewModel.class);
        // Saving in onPause stores the values whether the user moves forward, goes back or leaves
        // the activity. Blank fields are stored as empty strings rather than null.
        viewModel.setFirstName(firstNameField.getText().toString().trim());
        viewModel.setLastName(lastNameField.getText().toString().trim());
        viewModel.setEmail(emailField.getText().toString().trim());
    }

    @Override
    public void onResume() {
        super.onResume();

        CreateAccountViewModel viewModel = ViewModelProviders.of(requireActivity()).get(CreateAccountViewModel.class);
        // Before the first save the getters return null, which leaves a field empty. Each setText
        // also fires the text watcher.
        firstNameField.setText(viewModel.getFirstName());
        lastNameField.setText(viewModel.getLastName());
        emailField.setText(viewModel.getEmail());

        // Re-evaluates Next once all three fields hold their restored text.
        updateNextButton();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        firstNameField = view.findViewById(R.id.first_name);
        lastNameField = view.findViewById(R.id.last_name);
        emailField = view.findViewById(R.id.email);
        nextButton = view.findViewById(R.id.next);

        // A single watcher is shared by all three fields, so any edit re-validates the whole step.
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButton();
            }
        };
        firstNameField.addTextChangedListener(watcher);
        lastNameField.addTextChangedListener(watcher);
        emailField.addTextChangedListener(watcher);

        nextButton.setOnClickListener(this::onNextClicked);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_account_name, container, false);
    }
}
