/*
 * Fixed Storage row that adds a StorageFragment to the container under the tag "storage" when
 * clicked. Its label is set once in the constructor, the value column is hidden, and bind ignores
 * the item.
 */
package com.dalvefen.companion.settings.items;

import android.view.View;
import android.view.ViewGroup;

import com.dalvefen.companion.R;
import com.dalvefen.companion.fragments.StorageFragment;
import com.dalvefen.companion.connection.FragmentUtils;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;

public class StorageViewHolder extends ValueItem
{
   public StorageViewHolder(ViewGroup parent, SettingsAdapter adapter)
   {
      super(parent);

      nameView.setText(R.string.storage);
      valueView.setVisibility(View.GONE);

      itemView.setOnClickListener(v -> showStorageFragment(adapter));
   }

   private void showStorageFragment(SettingsAdapter adapter)
   {
      FragmentUtils.addFragmentAnimated(R.id.container, "storage", adapter.getFragment().getFragmentManager(), StorageFragment::new);
   }

   @Override
   public void bind(Item item)
   {
      // Do nothing
   }
}
