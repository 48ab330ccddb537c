/*
 * Runs the store sign-in screen: it checks the typed email and password to enable the button,
 * sends the sign-in through a view model on a background thread, and reacts to the outcome. The
 * view model exposes three LiveData values (loading, result and error) that the fragment observes
 * with its view lifecycle. The result and error handlers ignore null and clear both values after
 * handling, so each outcome is acted on once. A successful sign-in with a verified email closes
 * the activity, a two-factor demand moves on with the credentials, and failures show a dialog or
 * toast.
 */
package com.dalvefen.companion.apps.store.login;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.dalvefen.companion.R;
import com.dalvefen.companion.apps.store.ApiClient;
import com.dalvefen.companion.apps.store.api.LoginResult;
import com.dalvefen.companion.apps.store.api.OperationResult;
import com.dalvefen.companion.apps.store.create.CreateAccountActivity;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.DialogUtils;
import com.dalvefen.companion.connection.SimpleTextWatcher;

public class LoginFragment extends BaseFragment {
    private TextView emailField;
    private TextView passwordField;
    private Button loginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app_store_login, container, false);
        return wrapWithToolbar(v, container);
    }

    /**
     * Closes the hosting activity whenever this screen is asked to go back, and reports true.
     */
    @Override
    public boolean popBackStack() {
        requireActivity().finish();
        return true;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        findToolbar(view).setTitle(R.string.app_store_account);

        // Scoped to this fragment, so a sign-in in progress and its pending result outlive a
        // recreated view.
        final LoginViewModel loginViewModel = new ViewModelProvider(this).get(LoginViewModel.class);

        emailField = view.findViewById(R.id.email);
        // Each text change re-checks both fields, so the button follows the latest input.
        emailField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
            }
        });

        passwordField = view.findViewById(R.id.password);
        passwordField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
            }
        });

        loginButton = view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(btn -> performLogin(loginViewModel, btn));

        view.findViewById(R.id.forgot_password).setOnClickListener(btn -> openForgotPassword(btn));

        view.findViewById(R.id.register).setOnClickListener(btn -> openRegistration(btn));

        // Sets the starting button state before any typing, since the watchers fire only on
        // changes.
        updateLoginButtonState();

        // Observers are bound to the view lifecycle, so they stop with the view and are added
        // again on the next onViewCreated.
        loginViewModel.loading.observe(getViewLifecycleOwner(), isLoading -> setLoadingState(view, isLoading));
        loginViewModel.loginResult.observe(getViewLifecycleOwner(), loginResult -> handleLoginResult(loginViewModel, loginResult));
        loginViewModel.loginError.observe(getViewLifecycleOwner(), e -> handleLoginError(loginViewModel, e));
    }

    private void performLogin(LoginViewModel loginViewModel, View btn) {
        // Hands the raw field text to the view model; the checks ran earlier, when the button was
        // enabled.
        loginViewModel.login(emailField.getText().toString(), passwordField.getText().toString());
    }

    private void openForgotPassword(View btn) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.vendor.example/Account/ForgotPassword"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Falls back to a toast when no app can open a web link.
            Toast.makeText(getActivity(), R.string.unable_to_open_browser, Toast.LENGTH_LONG).show();
        }
    }

    private void openRegistration(View btn) {
        startActivity(new Intent(requireContext(), CreateAccountActivity.class));
    }

    /**
     * Disables input and shows the spinner while loading; loading is only ever set to true or
     * false, so isLoading is never null here.
     */
    private void setLoadingState(View view, Boolean isLoading) {
        emailField.setEnabled(!isLoading);
        passwordField.setEnabled(!isLoading);
        loginButton.setEnabled(!isLoading);
        view.findViewById(R.id.loading).setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void handleLoginResult(LoginViewModel loginViewModel, LoginResult loginResult) {
        // clearResults sets null, which the observer also receives, so null is skipped.
        if(loginResult == null){
            return;
        }
        if (loginResult.getOperationResult().isSuccess()) {
            // A successful sign-in with an unverified email shows a notice and keeps the screen
            // open; only a verified account closes the activity.
            if(!loginResult.isEmailVerified()) {
                String title = getString(R.string.account_success_title);
                String message = getString(R.string.account_success_message);
                DialogUtils.showAlertDialog(requireActivity(), title, message, null);
            }else{
                requireActivity().finish();
            }
        } else if (loginResult.isTwoFactorRequired()) {
            // Both two-factor branches pass the typed email and password along; exactly one
            // provider goes straight to code entry, while zero or several go to the provider
            // choice.
            String[] providers = loginResult.getTwoFactorProviders();
            if (providers.length == 1) {
                Bundle args = new Bundle();
                args.putString("provider", providers[0]);
                args.putString("email", emailField.getText().toString());
                args.putString("password", passwordField.getText().toString());
                NavHostFragment.findNavController(this).navigate(R.id.two_factor_entry_action, args);
            } else {
                Bundle args = new Bundle();
                args.putStringArray("providers", providers);
                args.putString("email", emailField.getText().toString());
                args.putString("password", passwordField.getText().toString());
                NavHostFragment.findNavController(this).navigate(R.id.two_factor_providers_action, args);
            }
        } else {
            // invalid_grant and device_linked_to_different_account have their own dialog; any
            // other error gets the plain sign-in failed one.
            if (!showLoginErrorDialog(LoginFragment.this, loginResult.getOperationResult())) {
                DialogUtils.showAlertDialog(requireActivity(), getString(R.string.title_login_error), null, null);
            }
        }
        // Clearing after handling stops LiveData from replaying the same result to a new observer,
        // for instance after the view is recreated, which would otherwise reopen a dialog or
        // navigate again.
        loginViewModel.clearResults();
    }

    private void handleLoginError(LoginViewModel loginViewModel, Exception ex) {
        if(ex == null){
            return;
        }
        // Any exception thrown by the sign-in call lands here; the stack trace is printed and the
        // user sees a short toast.
        ex.printStackTrace();
        Toast.makeText(requireContext(), R.string.msg_login_api_failure, Toast.LENGTH_SHORT).show();
        loginViewModel.clearResults();
    }

    private static boolean isValidEmail(CharSequence email) {
        // Needs a non-empty value that matches Android's email pattern.
        return !TextUtils.isEmpty(email) &&
                Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private static boolean isValidPassword(CharSequence password) {
        // Requires at least 6 characters: "abc12" keeps the button disabled, while "abc123"
        // enables it if the email is also valid.
        return password.length() > 5;
    }

    private void updateLoginButtonState() {
        loginButton.setEnabled(isValidEmail(emailField.getText()) && isValidPassword(passwordField.getText()));
    }

    /**
     * Static, so it needs only the fragment passed in. It walks the error codes in order, shows a
     * dialog for the first known code and returns true; it returns false when no code matches,
     * including for an empty list, and the caller then shows its own dialog.
     */
    static boolean showLoginErrorDialog(Fragment f, OperationResult error) {
        for (OperationResult.OperationError e : error.getErrors()) {
            if ("invalid_grant".equals(e.getCode())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(f.requireContext(), R.style.DalvefenDialogTheme);
                builder.setTitle(R.string.title_login_error);
                builder.setMessage(R.string.msg_login_error);
                builder.setPositiveButton(f.getText(R.string.ok), null);
                builder.create().show();
                return true;
            } else if("device_linked_to_different_account".equals(e.getCode())){
                AlertDialog.Builder builder = new AlertDialog.Builder(f.requireContext(), R.style.DalvefenDialogTheme);
                builder.setTitle(R.string.unauthorized);
                builder.setMessage(R.string.msg_already_linked);
                builder.setPositiveButton(f.getText(R.string.ok), null);
                builder.create().show();
                return true;
            }
        }
        return false;
    }

    /**
     * Public and static so ViewModelProvider can construct it with the Application argument.
     */
    public static class LoginViewModel extends AndroidViewModel {
        private MutableLiveData<Boolean> loading = new MutableLiveData<>();
        private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
        private MutableLiveData<Exception> loginError = new MutableLiveData<>();

        public LoginViewModel(Application application){
            super(application);
        }

        private void login(String username, String password) {
            // Called on the main thread: setValue marks loading at once, then the blocking API
            // call runs on a new thread and reports back with postValue, which delivers on the
            // main thread.
            loading.setValue(true);
            new Thread(){
                @Override
                public void run() {
                    try {
                        loginResult.postValue(ApiClient.getInstance(getApplication()).login(username, password));
                    } catch (Exception ex) {
                        loginError.postValue(ex);
                    }
                    // Reached after either outcome, so the form is re-enabled whether the call
                    // returned or threw.
                    loading.postValue(false);
                }
            }.start();
        }

        private void clearResults(){
            // Uses setValue, so it must run on the main thread; the fragment calls it from its
            // observers, which run there.
            loginResult.setValue(null);
            loginError.setValue(null);
        }
    }
}
