/*
 * First wizard step, with no skip or back button and reporting no special step. Its three buttons
 * open the QR generator activity, follow the current destination's special action, and open a
 * browser view intent.
 */
package com.dalvefen.companion.ftue;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalvefen.companion.R;
import com.dalvefen.companion.qr.QRGeneratorActivity;

public class WelcomeFragment extends WizardFragment {

  private void onQrGeneratorClick(View v) {
    startActivity(new Intent(requireContext(), QRGeneratorActivity.class));
  }

  private void onLinkClick(View v) {
    // Uses the base goToSpecialStep rather than the hasSpecialStep override, so the press follows
    // the special action whenever the current destination defines one.
    goToSpecialStep();
  }

  private void onBuyNowClick(View v) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(""));
    // When no app can handle the view intent, startActivity throws ActivityNotFoundException, and
    // a long toast reports it instead.
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(getActivity(), R.string.unable_to_open_browser, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    view.findViewById(R.id.qr_generator_button).setOnClickListener(v -> onQrGeneratorClick(v));
    view.findViewById(R.id.link_button).setOnClickListener(v -> onLinkClick(v));
    view.findViewById(R.id.buy_now).setOnClickListener(v -> onBuyNowClick(v));
  }

  @Override
  protected boolean showsSkipButton() {
    return false;
  }

  @Override
  protected boolean allowsBack() {
    return false;
  }

  @Override
  protected boolean hasSpecialStep() {
    return false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.ftue_welcome, container, false);
  }
}
