/*
 * Placeholder row that names an item's type. A CustomItem shows its item id, and any other item
 * shows the simple name of its Java class.
 */
package com.dalvefen.companion.settings.items;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.settings.CustomItem;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;

public class UnknownViewHolder extends SettingsAdapter.ViewHolder
{
   private TextView unknownTypeView;

   public UnknownViewHolder(ViewGroup parent)
   {
      super(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_unknown, parent, false));
      unknownTypeView = itemView.findViewById(R.id.settings_item_unknown_type);
   }

   @Override
   public void bind(Item item)
   {
      if(item instanceof CustomItem)
         unknownTypeView.setText(item.getItemId());
      else
         unknownTypeView.setText(item.getClass().getSimpleName());
   }
}
