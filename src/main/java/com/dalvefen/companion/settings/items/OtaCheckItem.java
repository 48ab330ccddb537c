/*
 * A fixed "check for OTA" row whose value text is hidden. A tap opens CheckOtaFragment in
 * R.id.container through the parent manager of the adapter's fragment. bind ignores its item.
 */
package com.dalvefen.companion.settings.items;

import android.view.View;
import android.view.ViewGroup;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.FragmentUtils;
import com.dalvefen.companion.ota.CheckOtaFragment;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;

public class OtaCheckItem extends ValueItem {
	public OtaCheckItem(ViewGroup parent, final SettingsAdapter adapter) {
		super(parent);
		nameView.setText(R.string.check_for_ota);
		valueView.setVisibility(View.GONE);

		itemView.setOnClickListener(view -> FragmentUtils.addFragmentAnimated(R.id.container, "check_ota", adapter.getFragment().getParentFragmentManager(), CheckOtaFragment::new));
	}

	@Override
	public void bind(Item item) {
		// empty
	}
}
