/*
 * A row that shows a list setting's current choice. A tap opens a single-choice dialog. Picking a
 * different entry updates the local ListItem, rebinds the row and sends the new index to the
 * settings package. Re-picking the current entry changes nothing.
 */
package com.dalvefen.companion.settings.items;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import app.device.connection.manager.AppManagerClient;

import com.dalvefen.companion.R;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.ListItem;
import com.dalvefen.companion.settings.SettingsAdapter;

public class ChoiceItem extends ValueItem {
	private ListItem setting;

	public ChoiceItem(ViewGroup parent, final SettingsAdapter adapter) {
		super(parent);

		itemView.setOnClickListener(view -> onChoiceClick(adapter, view));
	}

	private void onChoiceClick(SettingsAdapter adapter, View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.DalvefenDialogTheme);
		builder.setTitle(setting.getDisplayName());
		// The current index is pre-checked in the dialog.
		builder.setSingleChoiceItems(setting.getChoices(), setting.getSelectedIndex(), (d, w) -> onChoiceSelected(adapter, d, w));
		builder.show();
	}

	private void onChoiceSelected(SettingsAdapter adapter, DialogInterface dialog, int which) {
		dialog.dismiss();

		// Choosing the already selected entry sends nothing.
		if (which == setting.getSelectedIndex()) return;

		setting.setSelectedIndex(which);
		// The local item is updated first, so the rebind shows the new value before the device
		// confirms it.
		adapter.notifyItemChanged(getAdapterPosition());

		Intent intent = new Intent("com.dalvefen.action.PUT_SETTING");
		intent.setPackage(adapter.getPackageName());
		intent.putExtra("id", setting.getItemId());
		// The index is sent, not the text. For example, with choices {"Off", "On"}, picking "On"
		// sends 1.
		intent.putExtra("value", setting.getSelectedIndex());
		AppManagerClient.getInstance(itemView.getContext()).sendIntent(intent);
	}

	@Override
	public void bind(Item item) {
		setting = (ListItem) item;

		nameView.setText(setting.getDisplayName());
		// The shown value is the choice at the selected index.
		valueView.setText(setting.getChoices()[setting.getSelectedIndex()]);
	}
}
