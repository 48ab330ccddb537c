/*
 * Header row for a settings section. It extends the adapter's base holder directly and inflates
 * its own section layout, and bind shows the item's display name as the title.
 */
package com.dalvefen.companion.settings.items;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;

public class SectionViewHolder extends SettingsAdapter.ViewHolder
{
   private TextView sectionTitle;

   public SectionViewHolder(ViewGroup parent)
   {
      super(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_section, parent, false));
      sectionTitle = itemView.findViewById(R.id.settings_item_section_title);
   }

   @Override
   public void bind(Item item)
   {
      sectionTitle.setText(item.getDisplayName());
   }
}
