/*
 * Second step: collects company, phone and password, and enables Next when the normalized phone
 * number and the password both match their patterns. Next saves the fields and moves to the terms
 * step. The fields are also saved on pause and reloaded on resume through the activity-scoped view
 * model. Company has no validation and no watcher, so it never affects Next.
 */
package com.dalvefen.companion.apps.store.create;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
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

import java.util.regex.Pattern;

public class PasswordFragment
    extends AccountStepFragment {

    /**
     * An optional leading plus, then 10 to 13 digits and nothing else. For example, "+1234567890"
     * (10 digits) passes and "123456789" (9 digits) fails.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^[+]?[0-9]{10,13}$");
    // At least 8 characters with a lowercase letter, an uppercase letter and a digit
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}$");

    private EditText companyField;
    private EditText phoneField;
    private EditText passwordField;
    private View nextButton;

    private void onNextClicked(View v) {
        // Saving before navigating means the view model already holds these values when the terms
        // step reads them to build its summary.
        saveFields();

        NavHostFragment.findNavController(this).navigate(R.id.go_to_terms);
    }

    private void updateNextButton() {
        // normalizeNumber drops formatting characters, so "(555) 123-4567" becomes "5551234567",
        // which has 10 digits and matches.
        String phone = PhoneNumberUtils.normalizeNumber(phoneField.getText().toString());

        nextButton.setEnabled(PHONE_PATTERN.matcher(phone).matches() && PASSWORD_PATTERN.matcher(passwordField.getText()).matches());
    }

    private void saveFields() {
        CreateAccountViewModel viewModel = ViewModelProviders.of(requireActivity()).get(CreateAccountViewModel.class);
        viewModel.setCompany(companyField.getText().toString().trim());
        // The phone is stored as displayed, formatting included. The password is not trimmed, so
        // leading or trailing spaces are kept.
        viewModel.setPhone(phoneField.getText().toString());
        viewModel.setPassword(passwordField.getText().toString());
    }

    @Override
    public void onPause() {
        super.onPause();

        saveFields();
    }

    @Override
    public void onResume() {
        super.onResume();

        CreateAccountViewModel viewModel = ViewModelProviders.of(requireActivity()).get(CreateAccountViewModel.class);
        companyField.setText(viewModel.getCompany());
        phoneField.setText(viewModel.getPhone());
        passwordField.setText(viewModel.getPassword());

        updateNextButton();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        companyField = view.findViewById(R.id.company);
        phoneField = view.findViewById(R.id.phone);
        passwordField = view.findViewById(R.id.password);
        nextButton = view.findViewById(R.id.next);

        // Calling super keeps the formatting watcher's own change tracking working. Validation
        // then runs on every phone edit.
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                updateNextButton();
            }
        });
        // Password edits re-validate Next through the same check as phone edits.
        passwordField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButton();
            }
        });

        nextButton.setOnClickListener(this::onNextClicked);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_account_password, container, false);
    }
}
