/*
 * A settings row shown as a button. A tap sends a PUT_SETTING intent carrying only the item's id
 * to the adapter's package. When the bound ConfirmItem has confirmation text, a confirm dialog
 * must be accepted first.
 */
package com.dalvefen.companion.settings.items;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.device.connection.manager.AppManagerClient;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.DialogUtils;
import com.dalvefen.companion.settings.ConfirmItem;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;

public class ButtonItem extends SettingsAdapter.ViewHolder {
	private Button button;
	/**
	 * Set in bind. It stays null until the first bind, and taps before then are ignored.
	 */
	private ConfirmItem setting;

	public ButtonItem(ViewGroup parent, final SettingsAdapter adapter) {
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_button, parent, false));
		button = itemView.findViewById(R.id.button);

		button.setOnClickListener(view -> onButtonClick(adapter, view));
	}

	private void onButtonClick(SettingsAdapter adapter, View view) {
		if (setting == null) return;

		if (setting.getConfirmation() != null) {
			// The dialog has no title, and cancelling does nothing, so nothing is sent.
			DialogUtils.showConfirmDialog(adapter.getFragment().requireActivity(),
					null,
					setting.getConfirmation(),
					(dialog, which) -> onConfirmed(adapter, dialog, which),
					null);
		} else {
			sendSetting(adapter);
		}
	}

	private void onConfirmed(SettingsAdapter adapter, DialogInterface dialog, int which) {
		sendSetting(adapter);
	}

	private void sendSetting(SettingsAdapter adapter) {
		Intent intent = new Intent("com.dalvefen.action.PUT_SETTING");
		intent.setPackage(adapter.getPackageName());
		// No value extra is added; the id alone is the command.
		intent.putExtra("id", setting.getItemId());
		AppManagerClient.getInstance(button.getContext()).sendIntent(intent);
	}

	@Override
	public void bind(Item item) {
		setting = (ConfirmItem) item;
		button.setText(setting.getDisplayName());
	}
}
