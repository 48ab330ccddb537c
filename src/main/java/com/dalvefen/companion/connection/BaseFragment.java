package com.dalvefen.companion.connection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dalvefen.companion.R;

/**
 * onHostReset does nothing by default, and subclasses override it to react to a reset.
 */
public abstract class BaseFragment extends Fragment {
    public BaseFragment() {
    }

    public void onHostReset() {

    }

    private void onNavigationClick(View v) {
        popBackStack();
    }

    /**
     * Stacks the toolbar above the content in a vertical layout. The toolbar's navigation button
     * pops the back stack.
     */
    protected LinearLayout wrapWithToolbar(View content, ViewGroup container) {
        LinearLayout base = new LinearLayout(getActivity());
        base.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        base.setOrientation(LinearLayout.VERTICAL);
        // Inflating against container without attaching gives the toolbar layout params from its
        // XML before it is added to base.
        Toolbar toolbar
                = (Toolbar)requireActivity().getLayoutInflater()
                .inflate(R.layout.toolbar_default, container, false);
        base.addView(toolbar);
        base.addView(content);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        return base;
    }

    protected void hideKeyboard() {
        // Hide the keyboard from the currently focused view, if any
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Returns false instead of propagating an IllegalStateException from the pop.
     */
    public boolean popBackStack() {
        try {
            return getParentFragmentManager().popBackStackImmediate();
        } catch(IllegalStateException e) {
            return false;
        }
    }

    /**
     * Whether popBackStack can run now: the fragment is still added and its manager has not saved
     * its state (a reply that arrives after the screen was left finds false).
     */
    public boolean canPopBackStack() {
        return isAdded() && !getParentFragmentManager().isStateSaved();
    }

    /**
     * A back press offered to the fragment; returns true when it handled it.
     */
    public boolean onBackPressed() {
        return false;
    }

    protected Toolbar findToolbar(View v) {
        return v.findViewById(R.id.toolbar_default);
    }


}
