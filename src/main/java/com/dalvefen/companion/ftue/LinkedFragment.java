/*
 * Confirmation step shown after pairing. It names the detected model in the success message, shows
 * the phone's Bluetooth adapter name in two labels and the model's picture, and labels Next as OK.
 * Going back from this step is not allowed.
 */
package com.dalvefen.companion.ftue;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.DeviceModel;

public class LinkedFragment extends WizardFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ftue_linked, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView)view.findViewById(R.id.linked_message)).setText(
                getString(R.string.pair_success, DeviceModel.getDisplayName(requireContext())));

        // The same adapter name is used for both the phone name and the phone icon label.
        String phoneName = BluetoothAdapter.getDefaultAdapter().getName();

        ((TextView)view.findViewById(R.id.phone_name)).setText(phoneName);
        ((TextView)view.findViewById(R.id.phone_icon_label)).setText(phoneName);

        ImageView deviceImage = view.findViewById(R.id.device_image);
        // A model outside these three cases leaves the layout's own image in place.
        switch (DeviceModel.detect(requireContext())) {
            case M400:
                deviceImage.setImageResource(R.drawable.ic_m400);
                break;

            case M4000:
                deviceImage.setImageResource(R.drawable.ic_m4000);
                break;

            case M300:
                deviceImage.setImageResource(R.drawable.ic_m300);
                break;
        }
    }

    @Override
    protected int nextLabelRes() {
        return R.string.ok;
    }

    /**
     * Returning false hides the left button. Because of FTUEActivity.onBackPressed, a system back
     * press is then either swallowed or handled by default, depending on showsSkipButton.
     */
    @Override
    protected boolean allowsBack() {
        return false;
    }
}
