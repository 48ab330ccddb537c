/*
 * Wizard step for naming the connected device. It shows the detected model's display name and
 * picture, prefills the text field from the app's init data, and on Next stores a non-empty name
 * in the app and sends it to the device as a NAME setting. After that, the three known models go
 * to the next_m400 destination, while any other model uses the inherited routing.
 */
package com.dalvefen.companion.ftue;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.connection.manager.AppManagerClient;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.InitData;
import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.DeviceModel;

public class ChangeNameFragment extends WizardFragment {
    private EditText nameEditText;

    private CompanionApp getCompanionApp() {
        return (CompanionApp) requireActivity().getApplication();
    }

    /**
     * Fills the field only while it is empty. If the init data emits again after the user has
     * typed, their text is not overwritten.
     */
    private void prefillName(InitData initData) {
        if(nameEditText.getText().length() == 0) {
            nameEditText.setText(initData.getName());
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ftue_change_name, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String deviceName = DeviceModel.getDisplayName(requireContext());

        ((TextView)view.findViewById(R.id.device_name)).setText(deviceName);
        ((TextView)view.findViewById(R.id.change_name_message)).setText(getString(R.string.ftue_give_name, deviceName));

        ImageView deviceImage = view.findViewById(R.id.device_image);
        // A model outside the three known cases falls to the empty default and keeps whatever
        // image the layout declares.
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

                default:
        }

        nameEditText = view.findViewById(R.id.blade_name);
        nameEditText.setHint(getString(R.string.ftue_et_hint, deviceName));

        // Observing with the view lifecycle owner stops updates when the view is destroyed, so
        // prefillName never touches a stale nameEditText.
        getCompanionApp().getInitData().observe(getViewLifecycleOwner(), this::prefillName);
    }

    @Override
    protected boolean hasSpecialStep() {
        // For the three known models this hides the center (special step) button. For others the
        // base class decides.
        switch (DeviceModel.detect(requireContext())) {
            case M400:
            case M4000:
            case M300:
                return false;

            default:
                return super.hasSpecialStep();
        }
    }

    @Override
    protected void goNext() {
        // An empty name skips saving and sending but still navigates on, so the step can be passed
        // without renaming.
        String deviceName = nameEditText.getText().toString();
        if(!TextUtils.isEmpty(deviceName)) {
            CompanionApp app = getCompanionApp();
            app.setDeviceName(deviceName);

            // The intent is delivered through AppManagerClient rather than broadcast locally. It
            // targets the model's settings package and carries the setting id "NAME" and the new
            // name as "value".
            Intent intent = new Intent("com.dalvefen.action.PUT_SETTING");
            intent.setPackage(DeviceModel.getSettingsPackage(requireContext()));
            intent.putExtra("id", "NAME");
            intent.putExtra("value", deviceName);

            AppManagerClient.getInstance(requireContext()).sendIntent(intent);
        }

        // This routing must match hasSpecialStep above: the same three models take the next_m400
        // destination instead of the default next step.
        switch (DeviceModel.detect(requireContext())) {
            case M400:
            case M4000:
            case M300:
                navigateTo(findDestination(R.id.next_m400));
                break;

            default:
                super.goNext();
                break;
        }
    }
}
