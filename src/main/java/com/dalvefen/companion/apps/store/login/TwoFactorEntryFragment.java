/*
 * Collects a six-digit two-factor code for one chosen provider and signs in with it, finishing the
 * activity on success. The fragment reads provider, email and password from its arguments in
 * onCreate, then serves as its own ViewModelProvider factory so the nested view model is built
 * with them; building that model starts a background request for a code to be sent. Typing enables
 * submit at exactly six characters, and submitting runs the login off the main thread. Three
 * LiveData fields carry loading state, result and error back to observers bound to the view
 * lifecycle, and each handled value is cleared.
 */
package com.dalvefen.companion.apps.store.login;

import android.app.Application;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.dalvefen.companion.R;
import com.dalvefen.companion.apps.store.ApiClient;
import com.dalvefen.companion.apps.store.api.LoginResult;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.SimpleTextWatcher;

import java.io.IOException;

public class TwoFactorEntryFragment extends BaseFragment implements ViewModelProvider.Factory {

    /**
     * Copied from the arguments in onCreate and handed to the view model only through create.
     */
    private String email;
    private String password;
    private String provider;

    /**
     * Observer for loginResult. Null is what clearResults stores, so the early return keeps a
     * cleared value from running this again. Success finishes the host activity. On failure,
     * popBackStack (which finishes the activity here) runs when the login fragment's static helper
     * returns true; otherwise a short toast appears.
     */
    private void handleLoginResult(TwoFactorViewModel viewModel, LoginResult loginResult) {
        if (loginResult == null) {
            return;
        }

        if (loginResult.getOperationResult().isSuccess()) {
            requireActivity().finish();
        } else {
            if (LoginFragment.showLoginErrorDialog(this, loginResult.getOperationResult())) {
                popBackStack();
            } else {
                showFailureToast();
            }
        }

        // Resetting after handling stops a re-attached observer, which receives the latest value,
        // from repeating the finish, dialog or toast.
        viewModel.clearResults();
    }

    /**
     * Observer for loginError; as on the result path, null is the cleared state and is ignored.
     */
    private void handleError(TwoFactorViewModel viewModel, Exception error) {
        if (error == null) {
            return;
        }

        error.printStackTrace();
        showFailureToast();
        viewModel.clearResults();
    }

    private void showFailureToast() {
        Toast.makeText(requireContext(), R.string.msg_two_factor_failure, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        findToolbar(view).setTitle(R.string.two_factor_authorize);

        // Passing this as the factory routes creation to create below. The provider returns the
        // existing model for this owner when there is one, so the code request in the model's
        // constructor does not repeat on each view creation.
        final TwoFactorViewModel viewModel = new ViewModelProvider(this, this).get(TwoFactorViewModel.class);

        final TextView instructions = view.findViewById(R.id.instructions);
        // Picks instructions by the exact labels that TwoFactorProvidersFragment passes; any other
        // label leaves the layout's own text.
        switch (provider) {
            case "Google Authenticator":
                instructions.setText(R.string.two_factor_google_authenticator_instructions);
                break;
            case "Email Code":
                instructions.setText(R.string.two_factor_email_instructions);
                break;
            case "Phone Code":
                instructions.setText(R.string.two_factor_sms_instructions);
                break;
            default:
                break;
        }

        final TextView code = view.findViewById(R.id.code);
        // shows the entered code as typed, without any transformation
        code.setTransformationMethod(new TransformationMethod() {
            @Override
            public CharSequence getTransformation(CharSequence source, View view) {
                return source;
            }

            @Override
            public void onFocusChanged(View view, CharSequence sourceText, boolean focused,
                                       int direction, Rect previouslyFocusedRect) { }
        });

        final Button submit = view.findViewById(R.id.submit_button);
        code.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Only a length of six enables submit; for example, five or seven characters leave
                // it disabled.
                submit.setEnabled(code.getText().length() == 6);
            }
        });
        // The keyboard action submits only when the button is enabled, and returning true consumes
        // the action in either case.
        code.setOnEditorActionListener((v, actionId, event) -> {
                    if (submit.isEnabled()) {
                        submit.callOnClick();
                    }
                    return true;
                });
        submit.setOnClickListener(v -> {
            viewModel.submitCode(code.getText().toString());
        });
        // Starts disabled; the isLoading observer does not run until the model sets a value, so
        // this state holds until the first submit.
        submit.setEnabled(false);

        // While a request runs, input and submit are disabled and the spinner is shown; when it
        // ends, both are enabled again.
        viewModel.isLoading.observe(getViewLifecycleOwner(), isLoading -> {
            code.setEnabled(!isLoading);
            submit.setEnabled(!isLoading);
            view.findViewById(R.id.loading).setVisibility(isLoading ? View.VISIBLE : View.GONE);
        });
        viewModel.loginResult.observe(getViewLifecycleOwner(), result -> handleLoginResult(viewModel, result));
        viewModel.loginError.observe(getViewLifecycleOwner(), error -> handleError(viewModel, error));
    }

    /**
     * Back leaves the whole login flow by finishing the activity instead of returning to the
     * provider list.
     */
    @Override
    public boolean popBackStack() {
        requireActivity().finish();
        return true;
    }

    /**
     * Ignores modelClass and always builds a TwoFactorViewModel, so the unchecked cast holds only
     * for requests of that class, as made in onViewCreated.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T)new TwoFactorViewModel(requireActivity().getApplication(), provider, email, password);
    }

    /**
     * Arguments are required; without them the fragment fails at creation rather than running
     * later with null credentials.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            throw new IllegalStateException("no args");
        }
        provider = getArguments().getString("provider");
        email = getArguments().getString("email");
        password = getArguments().getString("password");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_two_factor_entry, container, false);
        return wrapWithToolbar(view, container);
    }

    /**
     * Holds the sign-in inputs and the three LiveData channels; it outlives view recreation, so
     * pending work and posted results survive it.
     */
    private static class TwoFactorViewModel extends AndroidViewModel {

        private String email;
        private String password;
        private String provider;
        private MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
        private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
        private MutableLiveData<Exception> loginError = new MutableLiveData<>();

        /**
         * Construction at once asks the API client, on a new thread, to send a code for this
         * provider and email; an IOException is only printed, so the user sees no message when
         * that request fails.
         */
        private TwoFactorViewModel(Application application, String provider, String email, String password) {
            super(application);
            this.provider = provider;
            this.email = email;
            this.password = password;
            new Thread() {
                @Override
                public void run() {
                    try {
                        ApiClient.getInstance(getApplication()).requestTwoFactorCode(provider, email);
                    } catch(IOException error) {
                        error.printStackTrace();
                    }
                }
            }.start();
        }

        /**
         * isLoading is set synchronously, so this must be called on the main thread. The worker
         * thread then posts either the result or the exception, and afterwards posts false to
         * isLoading on both paths.
         */
        private void submitCode(String code) {
            isLoading.setValue(true);
            new Thread() {
                @Override
                public void run() {
                    try {
                        loginResult.postValue(
                                ApiClient.getInstance(getApplication())
                                        .loginWithCode(email, password, provider, code));
                    } catch(Exception error) {
                        // Any exception, not only IOException, reaches the error observer.
                        loginError.postValue(error);
                    }
                    isLoading.postValue(false);
                }
            }.start();
        }

        /**
         * Uses setValue, so it must run on the main thread, as the observers that call it do.
         */
        private void clearResults() {
            loginResult.setValue(null);
            loginError.setValue(null);
        }
    }
}
