/*
 * Wi-Fi row whose value column follows the app's device status live data for as long as the
 * adapter's fragment lives. It shows the status's Wi-Fi text, or the Off string when the status is
 * null. A click adds a WifiSettingsFragment under the tag "wifi". bind ignores the item because
 * the row's content comes only from the status observer.
 */
package com.dalvefen.companion.settings.items;

import android.content.Context;
import android.view.ViewGroup;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.R;
import com.dalvefen.companion.DeviceStatus;
import com.dalvefen.companion.fragments.WifiSettingsFragment;
import com.dalvefen.companion.connection.FragmentUtils;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;

public class WifiViewHolder extends ValueItem
{
   public WifiViewHolder(ViewGroup parent, SettingsAdapter adapter)
   {
      super(parent);

      nameView.setText(R.string.wifi);

      final Context context = adapter.getFragment().getContext();
      CompanionApp.getStatusLiveData(context).observe(adapter.getFragment(), s -> updateWifiStatus(adapter, context, s));

      itemView.setOnClickListener(v -> showWifiFragment(adapter));
   }

   private void showWifiFragment(SettingsAdapter adapter)
   {
      FragmentUtils.addFragmentAnimated(R.id.container, "wifi", adapter.getFragment().getFragmentManager(), WifiSettingsFragment::new);
   }

   private void updateWifiStatus(SettingsAdapter adapter, Context context, DeviceStatus status)
   {
      // A null status shows as Off instead of leaving the previous text in place.
      if(status == null)
         valueView.setText(adapter.getFragment().getString(R.string.off));
      else
         valueView.setText(status.getWifiStatusText(context));
   }

   @Override
   public void bind(Item item)
   {
      // Do nothing
   }
}
