/*
 * Ends the wizard: the skip button reads finish, back is off, and the special step always exists,
 * opening MainActivity and finishing the wizard's hosting activity.
 */
package com.dalvefen.companion.ftue;

import android.content.Intent;

import com.dalvefen.companion.R;
import com.dalvefen.companion.activities.MainActivity;

public abstract class FinishFragment extends WizardFragment {

  @Override
  protected int skipLabelRes() {
    return R.string.finish;
  }

  @Override
  protected boolean allowsBack() {
    return false;
  }

  @Override
  protected boolean hasSpecialStep() {
    return true;
  }

  @Override
  protected void goToSpecialStep() {
    startActivity(new Intent(requireContext(), MainActivity.class));
    requireActivity().finish();
  }

}
