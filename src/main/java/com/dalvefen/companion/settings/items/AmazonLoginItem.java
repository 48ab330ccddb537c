/*
 * A settings row whose button starts an Amazon authorization-code login and hands the result to
 * the device's settings package. The click adds a viewless AmazonLoginFragment to the hosting
 * fragment's child manager, passing the package and a PKCE code challenge read from the current
 * settings. The fragment requests the alexa:all scope with the device serial. On success it sends
 * the code, client id and redirect URI as an AMNZ_AUTH_TOKENS setting. On error, cancel or success
 * it removes itself. loginCalled is kept across recreation so the request is made only once.
 */
package com.dalvefen.companion.settings.items;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.device.connection.manager.AppManagerClient;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.dalvefen.companion.R;
import com.dalvefen.companion.InitData;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;
import com.dalvefen.companion.settings.SettingsViewModel;

import org.json.JSONObject;

public class AmazonLoginItem extends SettingsAdapter.ViewHolder {
	public AmazonLoginItem(ViewGroup parent, final SettingsAdapter adapter) {
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_amazon_login, parent, false));

		itemView.findViewById(R.id.login_with_amazon).setOnClickListener(view -> {
			SettingsViewModel model = SettingsViewModel.create(adapter.getFragment().requireActivity(), adapter.getPackageName());
			// The challenge comes from the AMNZ_AUTH bundle in this package's current settings. It
			// travels as a fragment argument, so it survives fragment recreation.
			String codeChallenge = model.getSettings().getBundle("AMNZ_AUTH").getString("CODE_CHALLENGE");

			AmazonLoginFragment fragment = new AmazonLoginFragment();
			Bundle args = new Bundle();
			args.putString("package", adapter.getPackageName());
			args.putString("code_challenge", codeChallenge);
			fragment.setArguments(args);

			FragmentTransaction txn = adapter.getFragment().getChildFragmentManager().beginTransaction();
			// Added with a tag but no container, so the fragment has no view and only its
			// lifecycle is used.
			txn.add(fragment, "amazon_login");
			txn.commit();
		});
	}

	@Override
	public void bind(Item item) {
		// empty
	}

	public static class AmazonLoginFragment extends Fragment {
		/**
		 * Created and given the listener in onCreate, and released in onDestroy.
		 */
		private RequestContext requestContext;
		private String packageName;
		private String codeChallenge;
		/**
		 * True once requestAuthorization has run. It is saved in onSaveInstanceState so a
		 * recreated fragment does not send a second request.
		 */
		private boolean loginCalled;

		private void finishLogin() {
			// getFragmentManager() is null once the fragment is detached, and then there is
			// nothing to remove. commitAllowingStateLoss lets removal happen even if the callback
			// arrives after state was saved.
			FragmentManager fm = getFragmentManager();
			if (fm != null) {
				FragmentTransaction txn = fm.beginTransaction();
				txn.remove(this);
				txn.commitAllowingStateLoss();
			}
		}

		private AuthorizeListener authorizeListener = new AuthorizeListener() {
			@Override
			public void onError(AuthError authError) {
				authError.printStackTrace();
				finishLogin();
			}

			@Override
			public void onSuccess(AuthorizeResult authorizeResult) {
				// A detached fragment has no context. The result is then dropped, but finishLogin
				// still runs.
				Context context = AmazonLoginFragment.this.getContext();
				if (context != null) {
					Intent intent = new Intent("com.dalvefen.action.PUT_SETTING");
					intent.setPackage(packageName);
					intent.putExtra("id", "AMNZ_AUTH_TOKENS");
					// The three result values travel as one string array under AMNZ_AUTH_TOKENS,
					// in the order code, client id, redirect URI.
					intent.putExtra("value", new String[] { authorizeResult.getAuthorizationCode(), authorizeResult.getClientId(), authorizeResult.getRedirectURI() });
					AppManagerClient.getInstance(context).sendIntent(intent);
				}

				finishLogin();
			}

			@Override
			public void onCancel(AuthCancellation cancellation) {
				finishLogin();
			}
		};

		private void requestAuthorization() {
			// Set first, so it is true even if building the request throws below.
			loginCalled = true;

			JSONObject scopeJSON = new JSONObject();
			JSONObject productInstanceAttributesJSON = new JSONObject();

			try {
				// The scope data carries the device serial under productInstanceAttributes, with
				// productID "blade".
				productInstanceAttributesJSON.put("deviceSerialNumber", InitData.getSerial(requireContext()));
				scopeJSON.put(
						"productInstanceAttributes", productInstanceAttributesJSON);

				scopeJSON.put("productID", "blade");

				AuthorizeRequest.Builder builder = new AuthorizeRequest.Builder(requestContext);
				builder.addScope(ScopeFactory.scopeNamed("alexa:all", scopeJSON));

				builder.forGrantType(AuthorizeRequest.GrantType.AUTHORIZATION_CODE);
				// S256 tells the server that the challenge is the SHA-256 of the verifier, as PKCE
				// defines.
				builder.withProofKeyParameters(codeChallenge, "S256");
				AuthorizationManager.authorize(builder.build());
			} catch (Exception e) {
				// JSON and SDK exceptions are only printed; finishLogin is not called on this
				// path.
				e.printStackTrace();
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (savedInstanceState != null) {
				loginCalled = savedInstanceState.getBoolean("loginCalled");
			}

			Bundle args = getArguments();
			packageName = args.getString("package");
			codeChallenge = args.getString("code_challenge");

			// A new RequestContext is made on every onCreate, including after recreation, and the
			// listener is registered on that instance.
			requestContext = RequestContext.create(requireContext());
			requestContext.registerListener(authorizeListener);

			if (!loginCalled) {
				requestAuthorization();
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			requestContext.unregisterListener(authorizeListener);
		}

		@Override
		public void onResume() {
			super.onResume();
			// The SDK's RequestContext needs onResume forwarded to deliver the authorization
			// result after the user returns from the browser.
			requestContext.onResume();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putBoolean("loginCalled", loginCalled);
		}
	}
}
