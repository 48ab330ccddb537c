/*
 * Helpers for a FragmentManager back stack in which the entries added here are named with the tag
 * of their fragment. addFragment keeps that pairing, getTopFragment relies on it to find the
 * newest fragment, and popBackStack clears the whole stack.
 */
package com.dalvefen.companion.connection;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.base.Supplier;
import com.dalvefen.companion.R;

public class FragmentUtils {

  public static boolean popBackStack(FragmentManager fm) {
    if (fm.getBackStackEntryCount() > 0) {
      try {
        // A null name with the inclusive flag pops every entry; an IllegalStateException, raised
        // for instance after state is saved, is reported as false.
        return fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      } catch (IllegalStateException ignore) {
        return false;
      }
    }
    return false;
  }

  public static BaseFragment getTopFragment(FragmentManager fm) {
    // The cast requires the newest entry's fragment to be a BaseFragment; a tag with no fragment
    // yields null.
    return fm.getBackStackEntryCount() > 0
        ? (BaseFragment)
            fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName())
        : null;
  }

  public static void addFragment(
      int containerId,
      String frgmntTag,
      FragmentManager fm,
      boolean animated,
      Supplier<Fragment> frgmntProvider) {
    // Returns early when a fragment with this tag already is added, so repeated taps do not
    // stack duplicates.
    Fragment dups = fm.findFragmentByTag(frgmntTag);
    if (dups != null && dups.isAdded()) {
      // an identical fragment is present. ignore!
      return;
    }

    FragmentTransaction ft = fm.beginTransaction();
    if (animated) {
      ft.setCustomAnimations(
          R.anim.slide_in_from_right,
          R.anim.slide_out_to_left,
          R.anim.slide_in_from_left,
          R.anim.slide_out_to_right);
    }
    // The supplier is called only after the duplicate check, so no fragment is built for an
    // ignored call.
    ft.replace(containerId, frgmntProvider.get(), frgmntTag);
    ft.addToBackStack(frgmntTag);
    ft.commit();
  }

  public static void addFragmentAnimated(
      int containerId,
      String frgmntTag,
      FragmentManager fm,
      Supplier<Fragment> frgmntProvider) {
    addFragment(containerId, frgmntTag, fm, true, frgmntProvider);
  }

  public static void addFragment(
      int containerId,
      String frgmntTag,
      FragmentManager fm,
      Supplier<Fragment> frgmntProvider) {
    addFragment(containerId, frgmntTag, fm, false, frgmntProvider);
  }
}
