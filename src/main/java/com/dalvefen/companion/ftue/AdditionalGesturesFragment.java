package com.dalvefen.companion.ftue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.slider.library.Tricks.c_2;
import com.dalvefen.companion.R;

/**
 * Three-page gesture tutorial. Each page pairs an image with a description and an action label.
 */
public class AdditionalGesturesFragment extends SliderFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ftue_additional_gestures, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Maps page position to its texts. Positions 0, 1 and 2 must match the order the slides
        // are added below. Any other position leaves the previous text showing.
        slider.c(new c_2.l() {
            @Override
            public void c(int position) {
                if(position == 0){
                    descriptionText.setText(R.string.navigates_to_first_app);
                    actionText.setText(R.string.home);
                }
                if(position == 1){
                    descriptionText.setText(R.string.notifications_with_double_tap);
                    actionText.setText(R.string.open);
                }
                if(position == 2){
                    descriptionText.setText(R.string.display_next);
                    actionText.setText(R.string.clear);
                }
            }
        });

        ImageSlide twoFingerHold = new ImageSlide(q1());
        twoFingerHold.withPosition(R.drawable.two_finger_hold);
        ImageSlide twoFingerTap = new ImageSlide(q1());
        twoFingerTap.withPosition(R.drawable.two_finger_tap);
        ImageSlide SwipeUpDown = new ImageSlide(q1());
        SwipeUpDown.withPosition(R.drawable.two_finger_swipe_up_down);

        // Add order sets page positions: hold is 0, tap is 1, swipe is 2.
        slider.d(twoFingerHold);
        slider.d(twoFingerTap);
        slider.d(SwipeUpDown);
    }
}
