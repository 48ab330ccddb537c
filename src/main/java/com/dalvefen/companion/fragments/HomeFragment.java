/*
 * Shows the home status screen for the connected glasses: battery, internal storage, microSD,
 * Wi-Fi and the Bluetooth/P2P link. onCreateView binds the views, picks the glasses image for the
 * detected model, and builds the blink handler before the first refresh. onHostReset is the single
 * refresh path and runs the five update methods. It is triggered by onResume, by every status
 * LiveData change, and by connection callbacks registered only between onStart and onStop. Most
 * rows read the current value of CompanionApp's status LiveData, and a null value greys the row
 * out. A battery at or below 5% starts a one-second blink loop on the shared handler, which is
 * cancelled on pause, on view destruction and at the start of every battery update.
 */
package com.dalvefen.companion.fragments;

import android.graphics.PorterDuff;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerSession;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.DeviceStatus;
import com.dalvefen.companion.InitData;
import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.DeviceModel;
import com.dalvefen.companion.connection.IpConnection;
import com.dalvefen.companion.connection.P2PStateMachine;
import com.dalvefen.companion.widgets.VerticalTextView;

/**
 * Home page
 */
public class HomeFragment extends BaseFragment {

    /**
     * Created in onCreateView. While the battery reads 5% or less it flips the bar between empty
     * and the real percent every second and reposts itself. Above 5% it sets the bar once and
     * stops reposting.
     */
    private Runnable batteryBlinker;
    private VerticalTextView bladeName;
    /**
     * Blink phase for batteryBlinker: 0 means the next tick empties the bar, 1 means the next tick
     * refills it. It is reset to 0 on each onCreateView.
     */
    private int blinkState;

    private TextView wifiName, bluetoothStatus, bluetoothStatusDisconnected, wifiLabel;
    private TextView batteryPercent, internalMemoryPercent, microSdPercent, wifiStatus;
    private TextView microSdLabel, internalMemoryLabel, batteryLabel;

    private ImageView microSdIcon, internalMemoryIcon, batteryIcon, wifiIcon;
    private ImageView bluetoothIcon, wifiDisabledIcon, bluetoothDisabledIcon, bluetoothCheckIcon, p2pConnectedIcon;

    private ProgressBar wifiProgress, batteryProgress, internalMemoryProgress, microSdProgress;

    /**
     * Created with the no-argument constructor inside onCreateView, so it is tied to the main
     * thread's looper and the blink runnable touches views on that thread.
     */
    private Handler handler;

    /**
     * Added in onStart and removed in onStop. Link changes therefore refresh the screen only while
     * the fragment is started, and onHostReset still checks isAdded.
     */
    private AppManagerClient.ConnectionListenerAdapter deviceListener = new AppManagerClient.ConnectionListenerAdapter() {
        @Override
        public void onConnected(AppManagerSession session) {
            onHostReset();
        }

        @Override
        public void onDisconnected(AppManagerSession session) {
            onHostReset();
        }
    };

    /**
     * Uses the name from init data, falling back to the model's display name when that name is
     * null.
     */
    private void showBladeName(String defaultName, InitData initData) {
        String name = initData.getName();
        if (name == null) {
            name = defaultName;
        }
        bladeName.setText(name);
    }

    /**
     * A P2P link change can only alter the Bluetooth row, so only that row is refreshed. The
     * request argument is not read.
     */
    private void onLinkChanged(IpConnection.Request ipConnection) {
        updateBluetooth();
    }

    /**
     * The passed status is ignored. onHostReset re-reads the LiveData's current value, so every
     * row is rebuilt from the same snapshot.
     */
    private void onGlassesChanged(DeviceStatus ignore) {
        onHostReset();
    }

    /**
     * Removing pending callbacks first means repeated refreshes never stack several blink loops;
     * only the <=5 branch below starts a new one. Thresholds: 0–5 red and blinking, 6–15 orange,
     * 16 and up green, e.g. 12% gives an orange bar with no blink.
     */
    private void updateBattery() {
        handler.removeCallbacks(batteryBlinker);
        DeviceStatus deviceStatus = CompanionApp.getStatusLiveData(getContext()).getValue();
        int batteryStringResource = R.string.battery;
        int batteryDrawable = R.drawable.ic_battery_full;
        if (deviceStatus != null) {
            // Battery % visible
            batteryPercent.setVisibility(View.VISIBLE);
            if (deviceStatus.isBatteryCharging()) {
                // Charging indicator
                batteryDrawable = R.drawable.ic_battery_charging;
                batteryStringResource = R.string.battery_charging;
            }
            // Battery icon
            batteryIcon.setImageResource(batteryDrawable);
            // MULTIPLY tinting with white leaves the icon's own colours, while the fallback branch
            // tints it gray.
            batteryIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.white), PorterDuff.Mode.MULTIPLY);
            batteryLabel.setTextColor(getResources().getColor(R.color.white, null));
            // Battery label
            batteryLabel.setText(deviceStatus.isBatteryCharging() ? R.string.battery_charging : batteryStringResource);
            // Battery %
            int batteryPercentValue = deviceStatus.getBatteryPercent();
            batteryProgress.setProgress(batteryPercentValue);
            batteryPercent.setText(getString(R.string.percentage_pattern, batteryPercentValue));
            if (batteryPercentValue <= 5) {
                batteryProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_red, null));
                batteryPercent.setTextColor(getResources().getColor(R.color.red, null));
                // The first blink tick fires after one second. From then on the runnable re-reads
                // the percent through DeviceStatus.getBatteryPercent(context) rather than this
                // snapshot, so charging past 5% ends the loop.
                handler.postDelayed(batteryBlinker, 1000); // blink battery
            } else if (batteryPercentValue <= 15) {
                batteryProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_orange, null));
                batteryPercent.setTextColor(getResources().getColor(R.color.orange, null));
            } else {
                batteryProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_green, null));
                batteryPercent.setTextColor(getResources().getColor(R.color.dalvefen_green, null));
            }
        } else {
            // Unable to get values
            batteryIcon.setImageResource(R.drawable.ic_battery_full);
            // No status yet: the row is greyed out. The percent is set INVISIBLE rather than GONE
            // so the row keeps its layout space.
            batteryIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.disabled_gray), PorterDuff.Mode.MULTIPLY);
            batteryLabel.setTextColor(getResources().getColor(R.color.disabled_gray, null));
            batteryLabel.setText(R.string.battery);
            batteryPercent.setVisibility(View.INVISIBLE);
            batteryProgress.setProgress(0);
        }
    }

    /**
     * Returns early when detached because the client instance and requireContext both need an
     * attached activity. When connected, the check icon is swapped for the P2P icon if the P2P
     * link is also up. When disconnected, only the not-linked icon and the disconnected text
     * remain.
     */
    private void updateBluetooth() {
        if (getActivity() == null) return;
		if(AppManagerClient.getInstance(getActivity()).isConnected()){
			bluetoothStatusDisconnected.setVisibility(View.GONE);
			bluetoothDisabledIcon.setVisibility(View.GONE);
			bluetoothIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_blade_linked));
			bluetoothCheckIcon.setVisibility(View.VISIBLE);
			bluetoothStatus.setVisibility(View.VISIBLE);
			if (P2PStateMachine.createInstance(getActivity().getApplication()).isConnected()) {
				p2pConnectedIcon.setVisibility(View.VISIBLE);
				bluetoothCheckIcon.setVisibility(View.GONE);
			} else {
				p2pConnectedIcon.setVisibility(View.GONE);
			}
		}else{
			bluetoothStatusDisconnected.setVisibility(View.VISIBLE);
            bluetoothIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_blade_not_linked));
            bluetoothDisabledIcon.setVisibility(View.GONE);
            bluetoothCheckIcon.setVisibility(View.GONE);
            bluetoothStatus.setVisibility(View.GONE);
            p2pConnectedIcon.setVisibility(View.GONE);
		}
    }

    /**
     * Values below 1, including negatives, are shown as 0. Thresholds: 96 and up red, 85–95
     * orange, below 85 green, e.g. 90% gives an orange bar.
     */
    private void updateInternalMemory() {
        DeviceStatus deviceStatus = CompanionApp.getStatusLiveData(getContext()).getValue();
        if (deviceStatus != null) {
            int percent = deviceStatus.getInternalUsedPercent();
            internalMemoryLabel.setTextColor(getResources().getColor(R.color.white, null));
            internalMemoryPercent.setVisibility(View.VISIBLE);
            internalMemoryIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.white), PorterDuff.Mode.MULTIPLY);
            percent = percent < 1 ? 0 : percent;
            internalMemoryPercent.setText(getString(R.string.percentage_pattern, percent));
            internalMemoryProgress.setProgress(percent);
            if (percent >= 96) {
                internalMemoryProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_red, null));
                internalMemoryPercent.setTextColor(getResources().getColor(R.color.red, null));
            } else if (percent >= 85) {
                internalMemoryProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_orange, null));
                internalMemoryPercent.setTextColor(getResources().getColor(R.color.orange, null));
            } else {
                internalMemoryProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_green, null));
                internalMemoryPercent.setTextColor(getResources().getColor(R.color.dalvefen_green, null));
            }
        } else {
            // Unable to get values
            internalMemoryIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.disabled_gray), PorterDuff.Mode.MULTIPLY);
            internalMemoryLabel.setTextColor(getResources().getColor(R.color.disabled_gray, null));
            internalMemoryPercent.setVisibility(View.INVISIBLE);
            internalMemoryProgress.setProgress(0);
        }
    }

    /**
     * Uses the same clamping and thresholds as internal memory, but the row is also greyed when
     * the device reports no external storage. The active icon is tinted light gray rather than
     * white.
     */
    private void updateMicroSd() {
        DeviceStatus deviceStatus = CompanionApp.getStatusLiveData(getContext()).getValue();
        if (deviceStatus != null && deviceStatus.hasExternalStorage()) {
            int percent = deviceStatus.getExternalUsedPercent();
            microSdPercent.setVisibility(View.VISIBLE);
            microSdIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.light_gray), PorterDuff.Mode.MULTIPLY);
            microSdLabel.setTextColor(getResources().getColor(R.color.white, null));
            percent = percent < 1 ? 0 : percent;
            microSdProgress.setProgress(percent);
            microSdPercent.setText(getString(R.string.percentage_pattern, percent));
            if (percent >= 96) {
                microSdProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_red, null));
                microSdPercent.setTextColor(getResources().getColor(R.color.red, null));
            } else if (percent >= 85) {
                microSdProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_orange, null));
                microSdPercent.setTextColor(getResources().getColor(R.color.orange, null));
            } else {
                microSdProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_green, null));
                microSdPercent.setTextColor(getResources().getColor(R.color.dalvefen_green, null));
            }
        } else {
            // Unable to get values
            microSdIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.disabled_gray), PorterDuff.Mode.MULTIPLY);
            microSdLabel.setTextColor(getResources().getColor(R.color.disabled_gray, null));
            microSdPercent.setVisibility(View.INVISIBLE);
            microSdProgress.setProgress(0);
        }
    }

    /**
     * Handles three cases. With no status, the row is greyed with the generic icon and the plain
     * Wi-Fi text. With an SSID, the name, label and signal bar are shown. Without an SSID, the
     * text tells "enabled but not connected" apart from "not enabled", and the off icon is shown
     * with the bar zeroed and hidden.
     */
    private void updateWifi() {
        DeviceStatus deviceStatus = CompanionApp.getStatusLiveData(getContext()).getValue();
        if (deviceStatus != null) {
            wifiStatus.setVisibility(View.VISIBLE);
            wifiIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.white), PorterDuff.Mode.MULTIPLY);
            wifiStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
            if (deviceStatus.hasWifiSsid()) {
                wifiDisabledIcon.setVisibility(View.GONE);
                wifiLabel.setVisibility(View.VISIBLE);
                wifiName.setText(deviceStatus.getWifiSsid());
                wifiName.setVisibility(View.VISIBLE);
                wifiStatus.setText(R.string.wifi);
                wifiProgress.setVisibility(View.VISIBLE);
                // Also restores the full Wi-Fi icon, replacing the off icon an earlier refresh may
                // have set.
                updateWifiSignal();
            } else {
                wifiName.setText("");
                wifiStatus.setVisibility(View.VISIBLE);
                if (deviceStatus.isWifiEnabled()) {
                    wifiStatus.setText(R.string.wifi_not_connected);
                } else {
                    wifiStatus.setText(R.string.wifi_not_enabled);
                }
                wifiIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_wifi_off));
                wifiDisabledIcon.setVisibility(View.GONE);
                wifiLabel.setVisibility(View.GONE);
                wifiName.setVisibility(View.GONE);
                wifiProgress.setProgress(0);
                wifiProgress.setVisibility(View.GONE);
            }
        } else {
            wifiName.setText("");
            wifiIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_wifi_full_android));
            wifiIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.disabled_gray), PorterDuff.Mode.MULTIPLY);
            wifiStatus.setVisibility(View.VISIBLE);
            wifiProgress.setProgress(0);
            wifiProgress.setVisibility(View.GONE);
            wifiStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.disabled_gray));
            wifiStatus.setText(R.string.wifi);
        }
    }

    /**
     * calculateSignalLevel with 100 levels maps the RSSI to 0–99, which is used directly as the
     * bar's progress. The RSSI comes from the static DeviceStatus.getWifiRssi(context), not from
     * the status snapshot.
     */
    private void updateWifiSignal() {
        wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi_full_android, null));
        int percent = WifiManager.calculateSignalLevel(DeviceStatus.getWifiRssi(getContext()), 100);
        wifiProgress.setProgress(percent);
    }

    /**
     * Stops blinking while hidden. onResume reruns onHostReset, which restarts the loop if the
     * battery is still low.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(batteryBlinker);
    }

    @Override
    public void onResume() {
        super.onResume();
        onHostReset();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppManagerClient.getInstance(getActivity()).addListener(deviceListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppManagerClient.getInstance(getActivity()).removeListener(deviceListener);
    }

    /**
     * The isAdded guard matters because listener and LiveData callbacks can arrive while detached,
     * and the update methods call requireContext and getResources, which need an attached
     * fragment.
     */
    @Override
    public void onHostReset() {
        if (isAdded()) {
            updateInternalMemory();
            updateBattery();
            updateMicroSd();
            updateWifi();
            updateBluetooth();
        }
    }

    /**
     * Order matters here. Every view and the handler must be assigned before the onHostReset call
     * near the end, because updateBattery calls handler.removeCallbacks on the first refresh.
     * Models not listed in the switch keep the layout's default image and microSD row.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        // Glasses image
        ImageView glassesImage = root.findViewById(R.id.iv_glasses);
        switch (DeviceModel.detect(requireActivity())) {
            case M400:
                glassesImage.setImageResource(R.drawable.ic_m400);
                // Hide microSD row
                root.findViewById(R.id.row_microsd).setVisibility(View.GONE);
                break;
            case M4000: {
                glassesImage.setImageResource(R.drawable.ic_m4000);
                // Hide microSD row
                root.findViewById(R.id.row_microsd).setVisibility(View.GONE);
                break;
            }
            case M300: {
                glassesImage.setImageResource(R.drawable.ic_m300);
                // Hide microSD row
                root.findViewById(R.id.row_microsd).setVisibility(View.GONE);
                break;
            }
        }
        blinkState = 0;
        String defaultName = DeviceModel.getDisplayName(requireActivity());
        bladeName = root.findViewById(R.id.tv_blade_name);
        // Observers use the view lifecycle owner, so they are dropped with the view. The lambda
        // captures the model's display name as the fallback.
        CompanionApp.getInitDataLiveData(getActivity()).observe(getViewLifecycleOwner(), d -> showBladeName(defaultName, d));
        // Wifi disabled icon
        wifiDisabledIcon = root.findViewById(R.id.iv_wifi_disabled);
        // Battery icon
        batteryIcon = root.findViewById(R.id.iv_battery);
        // Battery label
        batteryLabel = root.findViewById(R.id.tv_battery_label);
        // Battery %
        batteryPercent = root.findViewById(R.id.tv_battery_percent);
        batteryProgress = root.findViewById(R.id.battery_progress);
        // Memory icon
        internalMemoryIcon = root.findViewById(R.id.iv_internal_memory);
        // Memory label
        internalMemoryLabel = root.findViewById(R.id.tv_internal_memory_label);
        // Memory %
        internalMemoryPercent = root.findViewById(R.id.tv_internal_memory_percent);
        internalMemoryProgress = root.findViewById(R.id.internal_memory_progress);
        // Micro SD
        microSdLabel = root.findViewById(R.id.tv_microsd_label);
        microSdIcon = root.findViewById(R.id.iv_microsd);
        microSdPercent = root.findViewById(R.id.tv_micros_sd_percent);
        microSdProgress = root.findViewById(R.id.micros_sd_progress);
        // Wifi
        wifiStatus = root.findViewById(R.id.tv_wifi_status);
        wifiIcon = root.findViewById(R.id.iv_wifi);
        wifiProgress = root.findViewById(R.id.wifi_progress);
        // Bluetooth
        bluetoothIcon = root.findViewById(R.id.iv_bluetooth);
        bluetoothCheckIcon = root.findViewById(R.id.iv_bluetooth_check);
        bluetoothStatus = root.findViewById(R.id.tv_bluetooth_status);
        // Both link texts are formatted once with the model display name, not with the name from
        // init data.
        bluetoothStatus.setText(getString(R.string.device_connected, defaultName));
        bluetoothStatusDisconnected = root.findViewById(R.id.tv_bluetooth_status_2);
        bluetoothStatusDisconnected.setText(getString(R.string.device_not_connected, defaultName));
        bluetoothDisabledIcon = root.findViewById(R.id.iv_bluetooth_disabled);
        p2pConnectedIcon = root.findViewById(R.id.iv_p2p_connected);
        // Wifi name
        wifiLabel = root.findViewById(R.id.tv_wifi_label);
        wifiName = root.findViewById(R.id.tv_wifi_name);
        // Blink handler
        handler = new Handler();
        // Blink runnable
        batteryBlinker = new Runnable() {
            @Override
            public void run() {
              // Leaving without reposting ends the loop once the fragment is detached.
              if (getContext() == null) return;
              int percent = DeviceStatus.getBatteryPercent(getContext());
              if (percent <= 5) {
                  if (blinkState == 0) {
                      batteryProgress.setProgress(0);
                      blinkState = 1;
                  } else {
                      batteryProgress.setProgress(percent);
                      blinkState = 0;
                  }
                  handler.postDelayed(this, 1000);
              } else {
                  batteryProgress.setProgress(percent);
              }
          }
        };
        // Observers registered here deliver only once the view lifecycle is started, so the
        // explicit onHostReset below fills the rows immediately.
        P2PStateMachine.getInstance().getConnectionLiveData().observe(getViewLifecycleOwner(), this::onLinkChanged);
        onHostReset();
        CompanionApp.getStatusLiveData(getContext()).observe(getViewLifecycleOwner(), this::onGlassesChanged);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A blink loop started while stopped would otherwise keep running on the old views.
        handler.removeCallbacks(batteryBlinker);
    }
}
