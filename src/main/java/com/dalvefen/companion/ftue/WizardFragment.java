package com.dalvefen.companion.ftue;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.j;

import com.dalvefen.companion.R;

abstract class WizardFragment extends Fragment {

  interface WizardListener {
    void onStepStart(WizardFragment step);
  }

  private WizardListener listener;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof WizardListener) {
      listener = (WizardListener) context;
    }
  }

  @Override
  public void x0() {
    super.x0();
    listener = null;
  }

  @Override
  public void M0() {
    super.M0();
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

  protected androidx.navigation.c_2 findDestination(int id) {
    j graph = NavHostFragment.findNavController(this).g();
    if (graph != null) {
      androidx.navigation.c_2 destination = graph.e(id);
      if (destination != null) {
        return destination;
      }
    }
    return null;
  }

  void navigateTo(androidx.navigation.c_2 destination) {
    if (destination != null) {
      NavHostFragment.findNavController(this).n(destination.b(), destination.a(), destination.c());
    }
  }

  protected void goNext() {
    navigateTo(findDestination(R.id.next));
  }

  void goBack() {
    NavHostFragment.findNavController(this).r();
  }

  protected void goToSpecialStep() {
    navigateTo(findDestination(R.id.special));
  }
}
