/*
 * Row for a StringListItem that opens a StringListFragment for it. bind keeps the item and shows
 * its name, and the value column is hidden. A click builds the fragment with the adapter's package
 * name and the item's id as arguments, then adds it to the container with no tag.
 */
package com.dalvefen.companion.settings.items;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dalvefen.companion.R;
import com.dalvefen.companion.fragments.StringListFragment;
import com.dalvefen.companion.connection.FragmentUtils;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;
import com.dalvefen.companion.settings.StringListItem;

public class StorageLinkViewHolder extends ValueItem
{
   private StringListItem item;
   public StorageLinkViewHolder(ViewGroup parent, SettingsAdapter adapter)
   {
      super(parent);
      valueView.setVisibility(View.GONE);

      itemView.setOnClickListener(v -> openItemDetail(adapter, v));
   }

   private void openItemDetail(SettingsAdapter adapter, View v)
   {
      StringListFragment fragment = new StringListFragment();
      Bundle args = new Bundle();
      args.putString("package", adapter.getPackageName());
      // The item field is set only by bind, so this works only on a row that has been bound.
      args.putString("id", item.getItemId());
      fragment.setArguments(args);
      // Unlike the other rows, this passes getParentFragmentManager() rather than getFragmentManager().
      FragmentUtils.addFragmentAnimated(R.id.container, null, adapter.getFragment().getParentFragmentManager(), new StorageFragmentSupplier(fragment));
   }

   @Override
   public void bind(Item item)
   {
      this.item = (StringListItem)item;
      nameView.setText(this.item.getDisplayName());
   }
}
