/*
 * Holds typed references to the views of activity_vuzix_view_launch; inflate builds the layout
 * unattached and hands its root to bind, which finds each view by id once.
 */
package com.dalvefen.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvefen.companion.R;

/**
 * View binding of layout activity_vuzix_view_launch, in the form view binding generates.
 */
public final class ActivityVuzixViewLaunchBinding {

    private final LinearLayout rootView;
    public final Button closeButton;
    public final Button permissionButton;
    public final TextView statusText;

    private ActivityVuzixViewLaunchBinding(LinearLayout rootView, Button closeButton,
            Button permissionButton, TextView statusText) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.permissionButton = permissionButton;
        this.statusText = statusText;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityVuzixViewLaunchBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the caller must attach getRoot() itself.
        return bind(inflater.inflate(R.layout.activity_vuzix_view_launch, null, false));
    }

    public static ActivityVuzixViewLaunchBinding bind(View rootView) {
        // A root that is not a LinearLayout makes the cast throw; an id missing from the layout
        // leaves its field null.
        return new ActivityVuzixViewLaunchBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.close_button), rootView.findViewById(R.id.permission_button),
                rootView.findViewById(R.id.status_text));
    }
}
