/*
 * Switch row for a ToggleItem. bind shows the item's name and on state. A click on the row flips
 * the state in the item, asks the adapter to rebind this position so the switch shows the new
 * state, and sends the boolean as a PUT_SETTING intent with the item's id to the adapter's
 * package.
 */
package com.dalvefen.companion.settings.items;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.device.connection.manager.AppManagerClient;

import com.dalvefen.companion.R;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;
import com.dalvefen.companion.settings.ToggleItem;

public class ToggleViewHolder extends SettingsAdapter.ViewHolder
{
   private TextView nameView;
   private SwitchCompat switchView;
   private ToggleItem toggleItem;

   public ToggleViewHolder(ViewGroup parent, SettingsAdapter adapter)
   {
      super(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_toggle, parent, false));
      nameView = itemView.findViewById(R.id.settings_item_toggle_name);
      switchView = itemView.findViewById(R.id.settings_item_toggle_switch);

      itemView.setOnClickListener(v -> onToggleClicked(adapter, v));
   }

   // A click on the whole item flips the setting and sends the new value.
   private void onToggleClicked(SettingsAdapter adapter, View v)
   {
      toggleItem.setOn(!toggleItem.isOn());
      // The switch is not set here; it redraws when the adapter calls bind again for this
      // position.
      adapter.notifyItemChanged(getAdapterPosition());

      final Intent intent = new Intent("com.dalvefen.action.PUT_SETTING");
      intent.setPackage(adapter.getPackageName());
      intent.putExtra("id", toggleItem.getItemId());
      // Read after the flip, so the sent value is the new state.
      intent.putExtra("value", toggleItem.isOn());
      AppManagerClient.getInstance(itemView.getContext()).sendIntent(intent);
   }

   @Override
   public void bind(Item item)
   {
      toggleItem = (ToggleItem)item;
      nameView.setText(toggleItem.getDisplayName());
      switchView.setChecked(toggleItem.isOn());
   }
}
