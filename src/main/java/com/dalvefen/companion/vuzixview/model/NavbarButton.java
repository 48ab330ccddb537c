/*
 * An image button that hands each raw touch event to an optional listener, then lets the standard
 * button handling run unchanged.
 */
package com.dalvefen.companion.vuzixview.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

public class NavbarButton extends AppCompatImageButton {


    public interface OnPressListener {
        void onPress(MotionEvent event);
    }

    private OnPressListener pressListener;

    public NavbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pressListener != null) {
            pressListener.onPress(event);
        }
        // Delegating afterward keeps click and pressed-state behavior; the listener cannot consume
        // the event, since super's result is returned.
        return super.onTouchEvent(event);
    }
    public void setOnPressListener(OnPressListener listener) {
        this.pressListener = listener;
    }
}
