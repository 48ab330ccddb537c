/*
 * Base for two-column settings rows. It inflates the shared name/value layout and gives subclasses
 * such as ChoiceItem and OtaCheckItem the two text views to fill.
 */
package com.dalvefen.companion.settings.items;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.settings.SettingsAdapter;

public abstract class ValueItem extends SettingsAdapter.ViewHolder {
	protected TextView nameView;
	protected TextView valueView;

	/**
	 * Package-private, so only classes in this package can extend it.
	 */
	ValueItem(ViewGroup parent) {
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_name_value, parent, false));

		nameView = itemView.findViewById(R.id.settings_item_name);
		valueView = itemView.findViewById(R.id.settings_item_value);
	}
}
