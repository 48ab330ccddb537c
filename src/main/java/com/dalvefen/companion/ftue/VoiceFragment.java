/*
 * A wizard step that only inflates the ftue_voice layout; navigation, labels and back handling are
 * WizardFragment's defaults.
 */
package com.dalvefen.companion.ftue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvefen.companion.R;

public class VoiceFragment extends WizardFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.ftue_voice, container, false);
  }
}
