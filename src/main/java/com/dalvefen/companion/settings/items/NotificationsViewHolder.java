/*
 * Fixed Notifications row: a click adds a NotificationsFragment to the container under the tag
 * "notifications". Its label is set once in the constructor, the value column is hidden, and bind
 * ignores the item, so the row looks the same whatever it is bound to.
 */
package com.dalvefen.companion.settings.items;

import android.view.View;
import android.view.ViewGroup;

import com.dalvefen.companion.R;
import com.dalvefen.companion.fragments.NotificationsFragment;
import com.dalvefen.companion.connection.FragmentUtils;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;

public class NotificationsViewHolder extends ValueItem
{
   public NotificationsViewHolder(ViewGroup parent, SettingsAdapter adapter)
   {
      super(parent);

      nameView.setText(R.string.notifications);
      valueView.setVisibility(View.GONE);

      itemView.setOnClickListener(v -> showNotificationsFragment(adapter));
   }

   private void showNotificationsFragment(SettingsAdapter adapter)
   {
      FragmentUtils.addFragmentAnimated(R.id.container, "notifications", adapter.getFragment().getFragmentManager(), NotificationsFragment::new);
   }

   @Override
   public void bind(Item item)
   {
      // Do nothing
   }
}
