/*
 * Settings row that shows the device name and lets the user rename it. The value text follows the
 * app's InitData live data, observed for the lifetime of the adapter's fragment. A click opens a
 * dialog pre-filled with the shown name. Save trims the entry, stores it in the app, sends a
 * PUT_SETTING intent with id NAME to the adapter's package through AppManagerClient, and updates
 * the row at once.
 */
package com.dalvefen.companion.settings.items;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import app.device.connection.manager.AppManagerClient;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.InitData;
import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.DeviceModel;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;

public class DeviceNameViewHolder extends ValueItem
{
   public DeviceNameViewHolder(ViewGroup parent, SettingsAdapter adapter)
   {
      super(parent);

      final CompanionApp app = (CompanionApp)adapter.getFragment().requireContext().getApplicationContext();
      nameView.setText(R.string.name);

      // The observer is registered in the constructor, not in bind, so the row keeps updating as
      // long as the fragment lives, whatever item it is bound to.
      app.getInitData().observe(adapter.getFragment(), this::showDeviceName);

      itemView.setOnClickListener(v -> {
         showRenameDialog(app, adapter, v);
      });
   }

   @Override
   public void bind(Item item)
   {
      // Do nothing
   }

   private void showDeviceName(InitData data)
   {
      valueView.setText(data.getName());
   }

   private void showRenameDialog(CompanionApp app, SettingsAdapter adapter, View v)
   {
      final View changeNameView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.change_blade_name, (ViewGroup) itemView, false);
      final AppCompatEditText editTextBladeName = changeNameView.findViewById(R.id.et_blade_name);
      // Pre-fills from the row's current text, which holds the latest name received or saved.
      editTextBladeName.setText(valueView.getText());

      final AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext(), R.style.DalvefenDialogTheme);
      builder.setTitle(itemView.getContext().getString(R.string.change_device_name, DeviceModel.getDisplayName(itemView.getContext())));
      builder.setView(changeNameView);
      builder.setPositiveButton(R.string.save, (dialog, which) -> saveName(editTextBladeName, app, adapter, dialog, which));
      builder.setNegativeButton(R.string.cancel, null);
      builder.create().show();
   }

   private void saveName(AppCompatEditText editTextBladeName, CompanionApp app, SettingsAdapter adapter, DialogInterface dialog, int which)
   {
      final Editable name = editTextBladeName.getText();

      // Null, empty or whitespace-only input lets the dialog close without storing or sending
      // anything.
      if ((name == null) || name.toString().trim().isEmpty())
      {
         return;
      }

      // In case the name starts with whitespace
      final String finalName = name.toString().trim();

      app.setDeviceName(finalName);

      final Intent intent = new Intent("com.dalvefen.action.PUT_SETTING");
      intent.setPackage(adapter.getPackageName());
      intent.putExtra("id", "NAME");
      intent.putExtra("value", finalName);
      AppManagerClient.getInstance(itemView.getContext()).sendIntent(intent);

      // Setting the row directly shows the new name without waiting for InitData to change.
      valueView.setText(finalName);
   }
}
