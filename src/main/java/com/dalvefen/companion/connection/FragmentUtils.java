package com.dalvefen.companion.connection;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.base.g;
import com.dalvefen.companion.R;

public class FragmentUtils {

  public static boolean popBackStack(FragmentManager fm) {
    // Returns false when there are no back stack entries or when the pop throws
    // IllegalStateException.
    if (fm.c0() > 0) {
      try {
        return fm.J0(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      } catch (IllegalStateException ignore) {
        return false;
      }
    }
    return false;
  }

  public static BaseFragment getTopFragment(FragmentManager fm) {
    // Returns null when the back stack is empty. The cast throws if the top fragment is not a
    // BaseFragment.
    return fm.c0() > 0
        ? (BaseFragment)
            fm.X(fm.b0(fm.c0() - 1).a())
        : null;
  }

  public static void addFragment(
      int containerId,
      String frgmntTag,
      FragmentManager fm,
      boolean animated,
      g<Fragment> frgmntProvider) {
    // Returns early when a fragment with this tag already satisfies h0(), so repeated taps do not
    // stack duplicates.
    Fragment dups = fm.X(frgmntTag);
    if (dups != null && dups.h0()) {
      // an identical fragment is present. ignore!
      return;
    }

    FragmentTransaction ft = fm.i();
    if (animated) {
      ft.u(
          R.anim.slide_in_from_right,
          R.anim.slide_out_to_left,
          R.anim.slide_in_from_left,
          R.anim.slide_out_to_right);
    }
    // The provider is only invoked after the duplicate check passes.
    ft.t(containerId, frgmntProvider.get(), frgmntTag);
    ft.i(frgmntTag);
    ft.k();
  }

  public static void addFragmentAnimated(
      int containerId,
      String frgmntTag,
      FragmentManager fm,
      g<Fragment> frgmntProvider) {
    addFragment(containerId, frgmntTag, fm, true, frgmntProvider);
  }
}
