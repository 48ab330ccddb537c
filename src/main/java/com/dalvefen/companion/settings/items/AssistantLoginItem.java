/*
 * A settings row that signs in to Google with the AppAuth library and hands the tokens to the
 * device package. A tap adds a viewless AssistantLoginFragment. That fragment uses the
 * activity-scoped AssistantLoginViewModel to build the authorization intent, starts it for a
 * result, exchanges the returned code for tokens, and sends a LOGIN intent. The view model's
 * authState doubles as the "login in progress" flag that bind reads. buildAuthIntent sets it, and
 * the fragment's onDestroy clears it and refreshes the owning adapter.
 */
package com.dalvefen.companion.settings.items;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.dalvefen.companion.R;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

import app.device.connection.manager.AppManagerClient;

public class AssistantLoginItem extends SettingsAdapter.ViewHolder {
	/**
	 * The same activity-scoped instance the login fragment obtains, so both see one authState and
	 * owner.
	 */
	private AssistantLoginViewModel viewModel;
	private View signInButton;
	private View progressView;

	public AssistantLoginItem(ViewGroup parent, final SettingsAdapter adapter) {
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_assistant_login, parent, false));

		// Scoped to the activity rather than the fragment, so the login state outlives row
		// rebinding and fragment recreation.
		viewModel = ViewModelProviders.of(adapter.getFragment().requireActivity()).get(AssistantLoginViewModel.class);

		signInButton = itemView.findViewById(R.id.google_sign_in);
		signInButton.setOnClickListener(view -> onSignInClick(adapter, view));

		progressView = itemView.findViewById(R.id.progress);
	}

	private void onSignInClick(SettingsAdapter adapter, View view) {
		// The row is disabled at once. Later binds derive the same state from authState.
		signInButton.setEnabled(false);
		progressView.setVisibility(View.VISIBLE);
		// Lets the fragment notify this adapter when login ends. It is cleared in onDestroy.
		viewModel.owner = adapter;

		AssistantLoginFragment fragment = new AssistantLoginFragment();
		Bundle args = new Bundle();
		args.putString("package", adapter.getPackageName());
		fragment.setArguments(args);

		FragmentTransaction txn = adapter.getFragment().getChildFragmentManager().beginTransaction();
		txn.add(fragment, "assistant_login");
		txn.commit();
	}

	@Override
	public void bind(Item item) {
		// A non-null authState means a login is running: the button is disabled and the spinner
		// shown. Once it is null, the button is enabled and the spinner is INVISIBLE.
		signInButton.setEnabled(viewModel.authState == null);
		progressView.setVisibility(viewModel.authState != null ? View.VISIBLE : View.INVISIBLE);
	}

	public static class AssistantLoginFragment extends Fragment {
		private AssistantLoginViewModel viewModel;
		private String packageName;

		private void finishLogin() {
			// Same removal as in the Amazon login. It does nothing once detached, and it tolerates
			// running after state was saved.
			FragmentManager fm = getFragmentManager();
			if (fm != null) {
				FragmentTransaction txn = fm.beginTransaction();
				txn.remove(this);
				txn.commitAllowingStateLoss();
			}
		}

		private void onAuthorizationComplete(TokenResponse tokens, AuthorizationException exception) {
			// If onDestroy has already cleared authState, nothing is sent.
			if (viewModel.authState != null) {
				// Folds the token response or error into the AuthState. isAuthorized then tells
				// whether an access token was obtained.
				viewModel.authState.update(tokens, exception);
				if (viewModel.authState.isAuthorized()) {
					Intent intent = new Intent("com.dalvefen.hud.assistant.LOGIN");
					intent.setPackage(packageName);
					intent.putExtra("client_id", AssistantLoginViewModel.CLIENT_ID);
					intent.putExtra("access", viewModel.authState.getAccessToken());
					// expires is optional: it is added only when the expiration time is non-null, and is then
					// unboxed to a long.
					if (viewModel.authState.getAccessTokenExpirationTime() != null) {
						intent.putExtra("expires", viewModel.authState.getAccessTokenExpirationTime().longValue());
					}
					intent.putExtra("refresh", viewModel.authState.getRefreshToken());
					// Uses the application context from the view model, so sending does not depend
					// on the fragment still being attached.
					AppManagerClient.getInstance(viewModel.getApplication()).sendIntent(intent);
				}
			}

			finishLogin();
		}

		private void startAuthorization() {
			// Request code 0 is the one onActivityResult handles. buildAuthIntent also creates a
			// fresh authState as a side effect.
			startActivityForResult(viewModel.buildAuthIntent(), 0);
		}

		private void exchangeToken(AuthorizationResponse response) {
			// The token request runs asynchronously. The fragment stays attached until its
			// callback calls onAuthorizationComplete.
			viewModel.authService.performTokenRequest(response.createTokenExchangeRequest(), (tokens, exception) -> onAuthorizationComplete(tokens, exception));
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			packageName = getArguments().getString("package");

			viewModel = ViewModelProviders.of(requireActivity()).get(AssistantLoginViewModel.class);
			// authState is still set when the fragment is recreated during a running login. The
			// flow is then not restarted, and the pending result arrives through onActivityResult.
			if (viewModel.authState == null) {
				startAuthorization();
			}
		}

		@Override
		public void onActivityResult(int request, int result, Intent data) {
			// Result of the authorization request started in startAuthorization()
			if (request == 0) {
				// With no data there is nothing to parse, and the fragment just removes itself.
				if (data != null) {
					AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
					AuthorizationException exception = AuthorizationException.fromIntent(data);

					if (viewModel.authState != null) {
						// When an authorization response is present, the token exchange begins and
						// the fragment stays. On an error, or without a response, it falls through
						// to finishLogin.
						viewModel.authState.update(response, exception);
						if (response != null) {
							exchangeToken(response);
							return;
						}
					}
				}

				finishLogin();
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// Clearing authState re-enables the row on its next bind. The owner is notified with
			// notifyDataSetChanged() and then dropped, so the view model no longer references the adapter.
			viewModel.authState = null;
			if (viewModel.owner != null) {
				// Rebinding the rows lets bind see the cleared authState and re-enable the sign-in
				// button.
				viewModel.owner.notifyDataSetChanged();
			}
			viewModel.owner = null;
		}
	}

	public static class AssistantLoginViewModel extends AndroidViewModel {
		private static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
		/**
		 * Default endpoints, used when the "assistant_login" preferences hold no override.
		 */
		private static final Uri AUTH_URI = Uri.parse("https://accounts.google.com/o/oauth2/auth");
		private static final Uri TOKEN_URI = Uri.parse("https://www.googleapis.com/oauth2/v3/token");
		private static final Uri REDIRECT_URI = Uri.parse("com.dalvefen.hud.assistant:/oauth2redirect");

		/**
		 * Created once per view model and disposed in onCleared.
		 */
		private AuthorizationService authService;
		private AuthState authState;
		/**
		 * The adapter to refresh when login ends. It is set on each sign-in tap.
		 */
		private SettingsAdapter owner;

		public AssistantLoginViewModel(Application application) {
			super(application);

			authService = new AuthorizationService(application);
		}

		@Override
		protected void onCleared() {
			// Unbinds the browser's custom tabs service that authService holds.
			authService.dispose();
		}

		private Intent buildAuthIntent() {
			// The "assistant_login" preferences may point sign-in at another authorization server.
			SharedPreferences prefs = getApplication().getSharedPreferences("assistant_login", Context.MODE_PRIVATE);
			AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
					Uri.parse(prefs.getString("auth_uri", AUTH_URI.toString())), Uri.parse(prefs.getString("token_uri", TOKEN_URI.toString())));
			// A new AuthState replaces any earlier one on each call, and its presence marks a
			// login as running for bind.
			authState = new AuthState(config);

			// Response type "code" asks for an authorization code, which exchangeToken later
			// trades for tokens.
			AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(config, CLIENT_ID, "code", REDIRECT_URI);
			builder.setScope("https://www.googleapis.com/auth/assistant-sdk-prototype");
			AuthorizationRequest request = builder.build();

			return authService.getAuthorizationRequestIntent(request);
		}
	}
}
