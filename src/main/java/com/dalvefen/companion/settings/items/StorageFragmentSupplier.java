/*
 * Wraps an already built StringListFragment in a Guava Supplier for
 * FragmentUtils.addFragmentAnimated; get returns that same instance on every call.
 */
package com.dalvefen.companion.settings.items;

import com.google.common.base.Supplier;
import com.dalvefen.companion.fragments.StringListFragment;

public final class StorageFragmentSupplier implements Supplier {
		public final StringListFragment fragment;

		public StorageFragmentSupplier(StringListFragment stringListFragment) {
			this.fragment = stringListFragment;
		}

		@Override
		public final Object get() {
			return this.fragment;
		}
	}
