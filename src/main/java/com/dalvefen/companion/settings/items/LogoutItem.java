/*
 * A static row whose button sends a PUT_SETTING intent with id AMNZ_LOGOUT and no value to the
 * adapter's package. bind has nothing to update.
 */
package com.dalvefen.companion.settings.items;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.device.connection.manager.AppManagerClient;

import com.dalvefen.companion.R;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;

public class LogoutItem extends SettingsAdapter.ViewHolder {
	public LogoutItem(ViewGroup parent, final SettingsAdapter adapter) {
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_logout, parent, false));

		View logoutButton = itemView.findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(view -> {
			Intent intent = new Intent("com.dalvefen.action.PUT_SETTING");
			intent.setPackage(adapter.getPackageName());
			intent.putExtra("id", "AMNZ_LOGOUT");
			// The context for sending comes from the adapter's fragment, which must still be
			// attached when the button is tapped.
			AppManagerClient.getInstance(adapter.getFragment().requireContext()).sendIntent(intent);
		});
	}

	@Override
	public void bind(Item item) {
		// empty
	}
}
