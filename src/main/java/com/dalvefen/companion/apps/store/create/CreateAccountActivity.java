/*
 * Hosts the account-creation flow and reacts to the shared view model. The loading flag shows or
 * hides a progress view. Each non-null result opens a dialog whose button either finishes the
 * activity on success or clears the result on failure, so the user can retry. The view model is
 * scoped to this activity, so step fragments that request it from their activity receive this same
 * instance.
 */
package com.dalvefen.companion.apps.store.create;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.DialogUtils;

public class CreateAccountActivity
    extends AppCompatActivity {

    private void onDialogButtonClicked(CreateAccountViewModel.AccountResult result, CreateAccountViewModel viewModel, DialogInterface dialog, int which) {
        // On failure, clearResult hides the loading view and sets the result to null. The observer
        // ignores null, so the dialog is not shown again when the LiveData redelivers its value.
        if (result.success) {
            finish();
        } else {
            viewModel.clearResult();
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void showLoading(Boolean loading) {
        findViewById(R.id.loading).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void showResultDialog(CreateAccountViewModel viewModel, CreateAccountViewModel.AccountResult result) {
        // Null is the cleared state written by clearResult and means there is nothing to report.
        if (result == null) {
            return;
        }

        DialogUtils.showAlertDialog(this,
                getString(result.success ? R.string.account_success_title : R.string.account_error_title),
                getString(result.success ? R.string.account_success_message : result.errorMessageRes),
                (dialog, which) -> onDialogButtonClicked(result, viewModel, dialog, which));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        Toolbar toolbar = findViewById(R.id.toolbar_default);
        toolbar.setTitle(R.string.create_dalvefen_account);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        CreateAccountViewModel viewModel = ViewModelProviders.of(this).get(CreateAccountViewModel.class);
        viewModel.getLoading().observe(this, this::showLoading);
        viewModel.getResult().observe(this, result -> showResultDialog(viewModel, result));
    }
}
