/*
 * Wraps an already built SettingsPageFragment in a Guava Supplier so it can be passed to
 * FragmentUtils.addFragmentAnimated; get returns that same instance on every call.
 */
package com.dalvefen.companion.settings.items;

import com.google.common.base.Supplier;
import com.dalvefen.companion.settings.SettingsPageFragment;

public final class FragmentSupplier implements Supplier {
		public final SettingsPageFragment fragment;

		public FragmentSupplier(SettingsPageFragment settingsPageFragment) {
			this.fragment = settingsPageFragment;
		}

		@Override
		public final Object get() {
			return this.fragment;
		}
	}
