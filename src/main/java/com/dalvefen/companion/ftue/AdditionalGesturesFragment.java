/*
 * Three-page image slider that teaches two-finger gestures: hold, tap, and swipe up or down. A
 * page-change listener sets the description and action captions for whichever page is selected.
 */
package com.dalvefen.companion.ftue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.dalvefen.companion.R;

public class AdditionalGesturesFragment extends SliderFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ftue_additional_gestures, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is attached before the slides are added. Positions 0, 1 and 2 match the
        // order of the addSlider calls below, so reordering those calls means changing these
        // branches to match. Any other position leaves the captions unchanged.
        slider.addOnPageChangeListener(new ViewPagerEx.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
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

        ImageSlide twoFingerHold = new ImageSlide(requireContext());
        twoFingerHold.withImage(R.drawable.two_finger_hold);
        ImageSlide twoFingerTap = new ImageSlide(requireContext());
        twoFingerTap.withImage(R.drawable.two_finger_tap);
        ImageSlide swipeUpDown = new ImageSlide(requireContext());
        swipeUpDown.withImage(R.drawable.two_finger_swipe_up_down);

        // The order of these calls fixes the page positions: hold is 0, tap is 1 and swipe is 2.
        slider.addSlider(twoFingerHold);
        slider.addSlider(twoFingerTap);
        slider.addSlider(swipeUpDown);
    }
}
