/*
 * Holds typed references to the four navigation buttons of the button bar. It offers bind only;
 * ActivityVuzixViewBinding calls it with the view it finds under button_bar.
 */
package com.dalvefen.companion.databinding;

import android.view.View;
import android.widget.LinearLayout;

import com.dalvefen.companion.R;
import com.dalvefen.companion.vuzixview.model.NavbarButton;

/**
 * View binding of layout vuzix_view_button_bar (included as button_bar), in the form view binding
 * generates.
 */
public final class VuzixViewButtonBarBinding {

    private final LinearLayout rootView;
    public final NavbarButton backButton;
    public final NavbarButton homeButton;
    public final NavbarButton menuButton;
    public final NavbarButton powerButton;

    private VuzixViewButtonBarBinding(LinearLayout rootView, NavbarButton backButton,
            NavbarButton homeButton, NavbarButton menuButton, NavbarButton powerButton) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.homeButton = homeButton;
        this.menuButton = menuButton;
        this.powerButton = powerButton;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static VuzixViewButtonBarBinding bind(View rootView) {
        // rootView must be the bar's LinearLayout, and the four buttons are looked up inside it,
        // so a null rootView throws and a missing button id leaves that field null.
        return new VuzixViewButtonBarBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.back_button), rootView.findViewById(R.id.home_button),
                rootView.findViewById(R.id.menu_button), rootView.findViewById(R.id.power_button));
    }
}
