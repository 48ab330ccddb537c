/*
 * Holds typed references to the views of activity_vuzix_view: inflate builds the layout and hands
 * its root to bind, which looks each view up by id once and also binds the nested button bar.
 */
package com.dalvefen.companion.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dalvefen.companion.R;

/**
 * View binding of layout activity_vuzix_view, in the form view binding generates.
 */
public final class ActivityVuzixViewBinding {

    private final FrameLayout rootView;
    public final VuzixViewButtonBarBinding buttonBar;
    public final ProgressBar progressBar;
    public final SurfaceView surfaceView;
    public final FrameLayout videoFrame;

    private ActivityVuzixViewBinding(FrameLayout rootView, VuzixViewButtonBarBinding buttonBar,
            ProgressBar progressBar, SurfaceView surfaceView, FrameLayout videoFrame) {
        this.rootView = rootView;
        this.buttonBar = buttonBar;
        this.progressBar = progressBar;
        this.surfaceView = surfaceView;
        this.videoFrame = videoFrame;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityVuzixViewBinding inflate(LayoutInflater inflater) {
        // With a null parent the root's layout attributes are not turned into LayoutParams, and
        // the caller must attach getRoot() itself.
        return bind(inflater.inflate(R.layout.activity_vuzix_view, null, false));
    }

    public static ActivityVuzixViewBinding bind(View rootView) {
        // The root must be a FrameLayout or the cast throws; a missing button_bar gives the nested
        // bind a null view, which it cannot search.
        return new ActivityVuzixViewBinding((FrameLayout) rootView,
                VuzixViewButtonBarBinding.bind(rootView.findViewById(R.id.button_bar)),
                rootView.findViewById(R.id.progress_bar), rootView.findViewById(R.id.surface_view),
                rootView.findViewById(R.id.video_frame));
    }
}
