/*
 * Finishing step whose only change to FinishFragment is inflating the blade congratulations
 * layout.
 */
package com.dalvefen.companion.ftue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvefen.companion.R;

public class BladeCongratsFragment extends FinishFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ftue_congrats_blade, container, false);
    }
}
