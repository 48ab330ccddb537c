/*
 * Finishing step that inflates the M400 congratulations layout and fills its message with the
 * detected model's display name.
 */
package com.dalvefen.companion.ftue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.DeviceModel;

public class M400CongratsFragment extends FinishFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ftue_congrats_m400, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView)view.findViewById(R.id.ftue_congrats_message)).setText(
                getString(R.string.ftue_final_m400, DeviceModel.getDisplayName(requireContext())));
    }
}
