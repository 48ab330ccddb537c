package com.dalvefen.companion.ftue;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.dalvefen.companion.R;

public abstract class SliderFragment extends WizardFragment {

  protected SliderLayout slider;

  protected TextView actionText;
  protected TextView descriptionText;

  protected class ImageSlide extends com.daimajia.slider.library.g.a_2 {

    private int slideIndex;

    public ImageSlide(Context context) {
      super(context);
    }

    public com.daimajia.slider.library.g.a_2 withPosition(int position) {
      this.slideIndex = position;
      return this;
    }

    @Override
    public View b() {
      View view = LayoutInflater.from(a()).inflate(R.layout.image_slider_view, null);
      ImageView target = view.findViewById(R.id.image);
      target.setImageResource(slideIndex);
      return view;
    }
  }

  @Override
  public void M0() {
    super.M0();
    slider.l(6000, 6000, false);
  }

  @Override
  public void N0() {
    super.N0();
    slider.m();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    actionText = view.findViewById(R.id.action);
    descriptionText = view.findViewById(R.id.description);
    slider = view.findViewById(R.id.slider);
    slider.setPresetIndicator(SliderLayout.f_2.Center_Bottom);
  }
}
