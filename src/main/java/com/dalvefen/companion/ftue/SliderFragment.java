/*
 * Base for wizard steps that show an image carousel with action and description text.
 * onViewCreated binds the three views and sets the indicator, and onStart and onStop then start
 * and stop auto cycling. A subclass that overrides onViewCreated must call super before the
 * fragment starts, or slider is still null in onStart.
 */
package com.dalvefen.companion.ftue;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.dalvefen.companion.R;

public abstract class SliderFragment extends WizardFragment {

  protected SliderLayout slider;

  protected TextView actionText;
  protected TextView descriptionText;

  protected class ImageSlide extends BaseSliderView {

    private int imageRes;

    public ImageSlide(Context context) {
      super(context);
    }

    /**
     * Stores the drawable resource and returns the slide itself for chained setup; getView reads
     * imageRes when the slider asks for the view.
     */
    public BaseSliderView withImage(int imageRes) {
      this.imageRes = imageRes;
      return this;
    }

    @Override
    public View getView() {
      View view = LayoutInflater.from(getContext()).inflate(R.layout.image_slider_view, null);
      ImageView target = view.findViewById(R.id.image);
      target.setImageResource(imageRes);
      return view;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The first change comes after 6000 ms, and later changes every 6000 ms.
    slider.startAutoCycle(6000, 6000, false);
  }

  @Override
  public void onStop() {
    super.onStop();
    slider.stopAutoCycle();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    actionText = view.findViewById(R.id.action);
    descriptionText = view.findViewById(R.id.description);
    slider = view.findViewById(R.id.slider);
    slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
  }
}
