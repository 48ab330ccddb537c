/*
 * Supplies ContainerFragment with a new InputFragment as its content each time
 * createContentFragment is called.
 */
package com.dalvefen.companion.input;

import androidx.fragment.app.Fragment;

import com.dalvefen.companion.connection.ContainerFragment;

/**
 * Hosts the InputFragment in a container.
 */
public class InputHostFragment extends ContainerFragment {

  @Override
  protected Fragment createContentFragment() {
    return new InputFragment();
  }
}
