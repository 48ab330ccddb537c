/*
 * Settings row that opens a nested settings page. bind stores the PageItem and shows its name. A
 * click finds that page's position among the adapter's PageItems, appends it to the adapter's
 * index path, and opens a SettingsPageFragment with that path and the package name. The value
 * column is hidden because the row only navigates.
 */
package com.dalvefen.companion.settings.items;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.FragmentUtils;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.PageItem;
import com.dalvefen.companion.settings.SettingsAdapter;
import com.dalvefen.companion.settings.SettingsPageFragment;

import java.util.ArrayList;

public class BladeItemViewHolder extends ValueItem
{
   private PageItem page;
   private SettingsAdapter host;

   public BladeItemViewHolder(ViewGroup parent, SettingsAdapter adapter)
   {
      super(parent);
      host = adapter;
      valueView.setVisibility(View.GONE);

      itemView.setOnClickListener(v -> {
         openPage(adapter, v);
      });
   }

   /**
    * Counts only PageItem entries before the target, so the result is the page's ordinal among
    * pages, not its adapter position. For example, items [Section, PageA, Toggle, PageB] give 1
    * for PageB. Items are matched by identity, and the result is -1 when the target is absent.
    */
   private int indexOfPage(PageItem target)
   {
      int pageIndex = 0;

      for(Item item : host.getItems())
      {
         if(item == target)
            return pageIndex;
         else if(item instanceof PageItem)
            ++pageIndex;
      }

      return -1;
   }

   private void openPage(SettingsAdapter adapter, View itemView)
   {
      final int pageIndex = indexOfPage(page);
      // Nothing opens when the bound page is not among the adapter's items.
      if(pageIndex < 0)
         return;

      // The new fragment's path is the parent path plus this page's ordinal, so [2] becomes [2,
      // 1]; building a new list leaves the adapter's own path unchanged.
      final ArrayList<Integer> index = new ArrayList<>(adapter.getIndexPath());
      index.add(pageIndex);

      SettingsPageFragment fragment = new SettingsPageFragment();
      Bundle args = new Bundle();
      args.putString("package", adapter.getPackageName());
      args.putIntegerArrayList("index", index);
      fragment.setArguments(args);
      FragmentUtils.addFragmentAnimated(R.id.container, null, adapter.getFragment().getFragmentManager(), new FragmentSupplier(fragment));
   }

   @Override
   public void bind(Item item)
   {
      page = (PageItem)item;
      nameView.setText(page.getDisplayName());
   }
}
