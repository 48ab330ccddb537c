/*
 * Help screen for input. onCreateView inflates the help layout and wraps it with the BaseFragment
 * toolbar, and onViewCreated then finds that toolbar and sets its title.
 */
package com.dalvefen.companion.input;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;

/**
 * Shows help for the input screen.
 */
public class InputHelpFragment extends BaseFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_input_help, container, false);
    // Returns the wrapper, so onViewCreated receives the wrapped view in which findToolbar looks.
    return wrapWithToolbar(rootView, container);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    findToolbar(view).setTitle(R.string.help);
  }
}
