/*
 * Shows a button for each two-factor method named in the arguments and, on a tap, opens the code
 * entry screen with that method's label plus the email and password. The labels are passed as
 * given, so they must match the strings the entry fragment switches on.
 */
package com.dalvefen.companion.apps.store.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.fragment.NavHostFragment;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;

import java.util.Arrays;
import java.util.List;

public class TwoFactorProvidersFragment extends BaseFragment {

    private String email;
    private String password;
    /**
     * Built in onCreate from the required providers string array; only membership is checked, so
     * order and duplicates have no effect.
     */
    private List<String> providers;

    private void onGoogleAuthenticatorClicked(View view) {
        selectProvider("Google Authenticator");
    }

    private void onEmailCodeClicked(View view) {
        selectProvider("Email Code");
    }

    private void onPhoneCodeClicked(View view) {
        selectProvider("Phone Code");
    }

    /**
     * Forwards the credentials unchanged along with the chosen label; the navigation action
     * decides the destination.
     */
    private void selectProvider(String provider) {
        Bundle args = new Bundle();
        args.putString("provider", provider);
        args.putString("email", email);
        args.putString("password", password);
        NavHostFragment.findNavController(this).navigate(R.id.two_factor_entry_action, args);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        findToolbar(view).setTitle(R.string.two_factor_authorize);

        final Button btnSendPhone = view.findViewById(R.id.btn_send_phone);
        final Button btnSendEmail = view.findViewById(R.id.btn_send_email);
        final Button btnGoogleAuthenticator = view.findViewById(R.id.btn_google_authenticator);

        // A button appears only when its exact label is present; for example, providers holding
        // only "Email Code" hide the phone and authenticator buttons.
        btnSendPhone.setVisibility(providers.contains("Phone Code") ? View.VISIBLE : View.GONE);
        btnSendEmail.setVisibility(providers.contains("Email Code") ? View.VISIBLE : View.GONE);
        btnGoogleAuthenticator.setVisibility(providers.contains("Google Authenticator") ? View.VISIBLE : View.GONE);

        btnSendPhone.setOnClickListener(v -> {
            onPhoneCodeClicked(v);
        });

        btnSendEmail.setOnClickListener(v -> {
            onEmailCodeClicked(v);
        });

        btnGoogleAuthenticator.setOnClickListener(v -> {
            onGoogleAuthenticatorClicked(v);
        });
    }

    /**
     * Back finishes the activity rather than popping to the previous login screen.
     */
    @Override
    public boolean popBackStack() {
        requireActivity().finish();
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails at creation when no arguments were supplied.
        if (getArguments() == null) {
            throw new IllegalStateException("no args");
        }
        providers = Arrays.asList(getArguments().getStringArray("providers"));
        email = getArguments().getString("email");
        password = getArguments().getString("password");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_two_factor_providers, container, false);
        return wrapWithToolbar(view, container);
    }
}
