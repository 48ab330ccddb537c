/*
 * Base for every wizard step. Attaching to a context that implements WizardListener lets each step
 * announce itself in onStart, and the overridable hooks then describe the step's buttons.
 * Navigation runs through actions looked up on the current NavController destination, with next
 * and special as the fixed action ids.
 */
package com.dalvefen.companion.ftue;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.NavAction;
import androidx.navigation.NavDestination;

import com.dalvefen.companion.R;

abstract class WizardFragment extends Fragment {

  interface WizardListener {
    void onStepStart(WizardFragment step);
  }

  /**
   * Set only between onAttach and onDetach; it stays null when the host does not implement
   * WizardListener, and onStart then skips the notice.
   */
  private WizardListener listener;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof WizardListener) {
      listener = (WizardListener) context;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onStart() {
    super.onStart();
    if (listener != null) {
      listener.onStepStart(this);
    }
  }

  boolean hasNextStep() {
    return findDestination(R.id.next) != null;
  }

  protected boolean allowsBack() {
    return true;
  }

  protected boolean hasSpecialStep() {
    return findDestination(R.id.special) != null;
  }

  protected boolean showsSkipButton() {
    return true;
  }

  protected int skipLabelRes() {
    return R.string.skip;
  }

  protected int nextLabelRes() {
    return R.string.next;
  }

  protected int previousLabelRes() {
    return R.string.previous;
  }

  /**
   * Returns the action with that id on the current destination, or null when there is no current
   * destination or it lacks that action.
   */
  protected NavAction findDestination(int id) {
    NavDestination current = NavHostFragment.findNavController(this).getCurrentDestination();
    if (current != null) {
      NavAction destination = current.getAction(id);
      if (destination != null) {
        return destination;
      }
    }
    return null;
  }

  void navigateTo(NavAction destination) {
    // A null action is ignored, so goNext on a step without a next action does nothing.
    if (destination != null) {
      NavHostFragment.findNavController(this).navigate(destination.getDestinationId(), destination.getDefaultArguments(), destination.getNavOptions());
    }
  }

  protected void goNext() {
    navigateTo(findDestination(R.id.next));
  }

  void goBack() {
    NavHostFragment.findNavController(this).popBackStack();
  }

  protected void goToSpecialStep() {
    navigateTo(findDestination(R.id.special));
  }
}
