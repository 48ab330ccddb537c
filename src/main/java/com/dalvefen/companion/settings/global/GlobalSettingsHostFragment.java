/*
 * Hosts GlobalSettingsFragment as the content fragment of a ContainerFragment.
 */
package com.dalvefen.companion.settings.global;

import androidx.fragment.app.Fragment;

import com.dalvefen.companion.connection.ContainerFragment;

public class GlobalSettingsHostFragment extends ContainerFragment {
	@Override
	protected Fragment createContentFragment() {
		return new GlobalSettingsFragment();
	}
}
