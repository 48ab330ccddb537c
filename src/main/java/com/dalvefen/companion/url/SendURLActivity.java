/*
 * Shows the link from the launching intent and sends it to the connected device. The warnings for
 * a missing connection or a missing SEND_URL capability, and the send button's state, are
 * refreshed on create, on each connect or disconnect, and whenever the capability list changes.
 */
package com.dalvefen.companion.url;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerSession;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.R;

public class SendURLActivity extends AppCompatActivity {
	/**
	 * Added in onCreate and removed in onDestroy, so connection changes only update this activity
	 * while it exists.
	 */
	private AppManagerClient.ConnectionListener connectionListener = new AppManagerClient.ConnectionListenerAdapter() {
		@Override
		public void onConnected(AppManagerSession appSession) {
			updateWarnings();
		}

		@Override
		public void onDisconnected(AppManagerSession appSession) {
			updateWarnings();
		}
	};

	private boolean isSendSupported() {
		return ((CompanionApp) getApplication()).hasCapability("com.dalvefen.connectivity.action.SEND_URL");
	}

	private void onNavigateUp(View v) {
		finish();
	}

	private void onCapabilitiesChanged(String[] capabilities) {
		updateWarnings();
	}

	/**
	 * Send is enabled only when connected and supported; each warning shows only when its own
	 * condition fails.
	 */
	private void updateWarnings() {
		boolean isConnected = AppManagerClient.getInstance(this).isConnected();
		boolean isSupported = isSendSupported();

		findViewById(R.id.not_connected_warning).setVisibility(
				isConnected ? View.GONE : View.VISIBLE);

		findViewById(R.id.not_supported_warning).setVisibility(
				isSupported ? View.GONE : View.VISIBLE);

		findViewById(R.id.send_button).setEnabled(
				isConnected && isSupported);
	}

	public void cancel(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_url);

		// Set up the toolbar
		Toolbar tb = findViewById(R.id.toolbar_default);
		tb.setTitle(R.string.send_link);
		tb.setNavigationOnClickListener(v -> onNavigateUp(v));

		// Without a data URI there is nothing to send, so the activity closes before any listener
		// or observer is set up.
		if (getIntent().getData() == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.url)).setText(getIntent().getDataString());

		updateWarnings();

		AppManagerClient.getInstance(this).addListener(connectionListener);

		//noinspection unchecked
		((CompanionApp) getApplication()).getCapabilities().observe(this,
				list -> onCapabilitiesChanged(list));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManagerClient.getInstance(this).removeListener(connectionListener);
	}

	/**
	 * Passes the link as the url extra to the connectivity package and closes the activity right
	 * after.
	 */
	public void send(View v) {
		Intent intent = new Intent("com.dalvefen.connectivity.action.SEND_URL");
		intent.setPackage("com.dalvefen.hud.connectivity");
		intent.putExtra("url", getIntent().getDataString());
		AppManagerClient.getInstance(this).sendIntent(intent);
		finish();
	}
}
