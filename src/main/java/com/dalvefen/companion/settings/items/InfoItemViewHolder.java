/*
 * Read-only settings row: bind shows the item's display name and its value, and the item must be a
 * ReadOnlyItem or the cast throws.
 */
package com.dalvefen.companion.settings.items;

import android.view.ViewGroup;

import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.ReadOnlyItem;

public class InfoItemViewHolder extends ValueItem
{
   public InfoItemViewHolder(ViewGroup parent)
   {
      super(parent);
   }

   @Override
   public void bind(Item item)
   {
      nameView.setText(item.getDisplayName());
      valueView.setText(((ReadOnlyItem)item).getValue());
   }
}
