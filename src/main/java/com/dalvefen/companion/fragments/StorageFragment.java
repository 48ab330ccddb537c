/*
 * Shows storage totals and free space for internal storage and, when present, external storage,
 * and links to file management while the file-transfer capability is held. onCreateView fills the
 * size views once from DeviceStatus, converting bytes to megabytes and switching to gigabytes
 * above 1024 MB. The manage-storage row is kept in step by a capabilities observer tied to the
 * view lifecycle. onResume pops this fragment off the back stack whenever the link state is not
 * CONNECTED.
 */
package com.dalvefen.companion.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.DeviceStatus;
import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.FragmentUtils;
import com.dalvefen.companion.files.FileManagementFragment;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class StorageFragment extends BaseFragment {
    private void openFileManagement( View view) {
        // Adds FileManagementFragment to R.id.container under the tag "file_management" through
        // the parent fragment manager, so going back returns to this screen.
        FragmentUtils.addFragmentAnimated(R.id.container, "file_management", getParentFragmentManager(), FileManagementFragment::newInstance);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Go back if the device disconnected
        if (CompanionApp.getLinkStateLiveData(getContext()).getValue() != CompanionApp.LinkState.CONNECTED) {
            // A null link value is also unequal to CONNECTED, so an unknown state pops the
            // fragment too.
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_storage, container, false);
        // The wrapped view is the new root, so findToolbar and every findViewById below search it
        // and not the bare inflated layout.
        view = wrapWithToolbar(view, container);

        findToolbar(view).setTitle(R.string.storage);

        TextView tv_Available = view.findViewById(R.id.tv_available);
        TextView tv_remaining = view.findViewById(R.id.tv_remaining);
        TextView tv_microSDAvailable = view.findViewById(R.id.tv_micro_sd_available);
        TextView tv_microSDRemaining = view.findViewById(R.id.tv_microsd_remaining);
        View viewMicroSDCard = view.findViewById(R.id.view_sdcard_info);
        View layoutManageStorage = view.findViewById(R.id.rl_manage_storage);

        // Show file management only if file transfer capability is granted
        CompanionApp companionApp = (CompanionApp)getActivity().getApplication();
        // The lambda ignores the emitted value and asks hasCapability instead, so the row is shown
        // or hidden again on every emission while the view exists.
        companionApp.getCapabilities().observe(getViewLifecycleOwner(), cap -> {
            if (companionApp.hasCapability("com.dalvefen.connectivity.FILE_TRANSFER")) {
                layoutManageStorage.setVisibility(View.VISIBLE);
            } else {
                layoutManageStorage.setVisibility(View.GONE);
            }
        });

        View btnManageStorage = view.findViewById(R.id.btn_manage_storage);
        btnManageStorage.setOnClickListener((v) -> openFileManagement(v));

        // Display available space
        DecimalFormat df = new DecimalFormat("#.#");
        // CEILING rounds up at the one kept decimal, so 2.794 GB shows as 2.8 and free space is
        // never understated; "#.#" drops a zero fraction, so 2.0 shows as 2.
        df.setRoundingMode(RoundingMode.CEILING);

        // INTERNAL
        double remainingMb = DeviceStatus.getInternalFreeBytes(getContext()) / 1024.0 / 1024.0;
        // The test is strictly greater, so exactly 1024 MB still uses the megabytes pattern and
        // shows "1024".
        if (remainingMb > 1024.0) {
            tv_remaining.setText(getString(R.string.gigabytes_pattern, df.format(remainingMb / 1024.0)));
        } else {
            tv_remaining.setText(getString(R.string.megabytes_pattern, df.format(remainingMb)));
        }

        double availableMb = DeviceStatus.getInternalTotalBytes(getContext()) / 1024.0 / 1024.0;
        if (availableMb > 1024.0) {
            tv_Available.setText(getString(R.string.gigabytes_pattern, df.format(availableMb / 1024.0)));
        } else {
            tv_Available.setText(getString(R.string.megabytes_pattern, df.format(availableMb)));
        }

        // EXTERNAL
        if (!DeviceStatus.hasExternalStorage(getContext())) {
            // INVISIBLE keeps the card's layout space, unlike the GONE used for the manage row, so
            // the other views do not move when no card is present.
            viewMicroSDCard.setVisibility(View.INVISIBLE);
        } else {
            viewMicroSDCard.setVisibility(View.VISIBLE);
            double availableMicroMbytes = DeviceStatus.getExternalTotalBytes(getContext()) / 1024.0 / 1024.0;
            // The figures switch at 1024 and divide by 1024, so 1536 shows as 1.5.
            if (availableMicroMbytes > 1024) {
                tv_microSDAvailable.setText(getString(R.string.gigabytes_pattern, df.format(availableMicroMbytes / 1024.0)));
            } else {
                tv_microSDAvailable.setText(getString(R.string.megabytes_pattern, df.format(availableMicroMbytes)));
            }

            double remainingMicroSDMBytes = DeviceStatus.getExternalFreeBytes(getContext()) / 1024.0 / 1024.0;
            if (remainingMicroSDMBytes > 1024) {
                tv_microSDRemaining.setText(getString(R.string.gigabytes_pattern, df.format(remainingMicroSDMBytes / 1024.0)));
            } else {
                tv_microSDRemaining.setText(getString(R.string.megabytes_pattern, df.format(remainingMicroSDMBytes)));
            }
        }

        return view;
    }
}
