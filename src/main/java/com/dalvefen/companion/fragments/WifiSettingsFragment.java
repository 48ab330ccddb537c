/*
 * Shows the device's Wi-Fi state, lets the user switch it on or off, and lists the networks a scan
 * finds. Enabling, disabling and scanning are done through intents sent to the settings package by
 * AppManagerClient. The current state is read back from DeviceStatus each time the status LiveData
 * fires. WIFI_FOUND broadcasts are merged into the networks list behind the adapter, and a timer
 * ends each scan. The wifiEnabled field holds the last state seen so updateState can detect
 * transitions, and disablePending blocks the saved-network screen while a disable request is in
 * flight.
 */
package com.dalvefen.companion.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.device.connection.manager.AppManagerClient;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.DeviceStatus;
import com.dalvefen.companion.R;
import com.dalvefen.companion.adapters.WifiListAdapter;
import com.dalvefen.companion.apps.AppEntry;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.DeviceModel;
import com.dalvefen.companion.connection.FragmentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class WifiSettingsFragment extends BaseFragment {

    /**
     * Actions exchanged with the settings package; ACTION_CONNECT_WIFI is also sent by
     * AddWifiNetworkFragment.
     */
    public static final String ACTION_START_WIFI_SCAN = "com.dalvefen.settings.action.START_WIFI_SCAN";
    public static final String ACTION_STOP_WIFI_SCAN = "com.dalvefen.settings.action.STOP_WIFI_SCAN";
    public static final String ACTION_WIFI_FOUND = "com.dalvefen.settings.action.WIFI_FOUND";
    public static final String ACTION_CONNECT_WIFI = "com.dalvefen.settings.action.CONNECT_WIFI";
    private static final String TAG = "WIFI_FRAGMENT";
    /**
     * Ten seconds from the start of a scan to its automatic stop.
     */
    private static final long SCAN_TIMEOUT_MS = 10000;

    /**
     * Carries a setting id and value; here it only sets WIFI_ENABLED to true or false.
     */
    public static final String ACTION_PUT_SETTING = "com.dalvefen.action.PUT_SETTING";
    private TextView wifiNameText;
    private ImageView signalIcon;
    private ImageView securityIcon;
    private View separatorTop;
    private TextView chooseNetworkText;
    private View separatorBottom;
    private RecyclerView optionsList;
    private Button addNetworkButton;
    private WifiListAdapter networkAdapter;
    /**
     * Scan results shown by the adapter, saved across recreation under "wifi_list".
     */
    private ArrayList<AppEntry> networks = new ArrayList<>();
    private SwitchCompat wifiSwitch;
    private ProgressBar scanProgress;
    private ProgressBar toggleProgress;
    private CompoundButton.OnCheckedChangeListener switchListener;
    private ImageView refreshIcon;
    private Timer scanTimer;
    /**
     * Set when the user turns Wi-Fi off, and cleared by updateState once the device reports it
     * off.
     */
    private boolean disablePending = false;
    private BroadcastReceiver wifiFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_WIFI_FOUND.equals(intent.getAction())) {
                Log.i(TAG, "wifi - received available wifi");

                // Missing extras default to an RSSI of 0 and to not saved.
                AppEntry e = new AppEntry(intent.getStringExtra("ssid"),
                        intent.getStringExtra("security"), intent.getIntExtra("rssi", 0),
                        intent.getBooleanExtra("saved", false));
                // The lookup uses AppEntry equality. A match is replaced so its signal and saved
                // flag are refreshed, which keeps one entry per match.
                int idx = networks.indexOf(e);
                if (-1 == idx) {
                    // A new entry for the connected SSID is skipped, because the connected network
                    // is shown above the list.
                    String wifiSsid = DeviceStatus.getWifiSsid(getContext());
                    if (!e.getName().equals(wifiSsid)) {
                        networks.add(e);
                    }
                } else {
                    networks.set(idx, e);

                }
                // The list is re-sorted by AppEntry's natural order after every result, then
                // redrawn in full.
                Collections.sort(networks);
                networkAdapter.notifyDataSetChanged();
            }
        }

    };
    /**
     * The last Wi-Fi state seen by updateState, first seeded in onCreateView.
     */
    private boolean wifiEnabled;

    /**
     * Maps an RSSI to one of five bar drawables. calculateSignalLevel with 5 levels returns 0 to
     * 4, and each level picks the matching drawable; level 0 falls through to the default wifi_0.
     */
    public static int getSignalIcon(int rssi) {
        int level = WifiManager.calculateSignalLevel(rssi, 5);
        int id = R.drawable.wifi_0;
        switch (level) {
        case 4:
            id = R.drawable.wifi_4;
            break;
        case 3:
            id = R.drawable.wifi_3;
            break;
        case 2:
            id = R.drawable.wifi_2;
            break;
        case 1:
            id = R.drawable.wifi_1;
            break;
        default:
            break;
        }
        return id;
    }

    private Fragment createSavedNetworkFragment() {
        return WifiSavedNetworkFragment.newInstance(DeviceStatus.getWifiSsid(getContext()), true);
    }

    /**
     * The switch stays disabled, with a spinner, until updateState sees the enabled state change.
     * Turning Wi-Fi off hides the content and empties the list at once instead of waiting for the
     * device.
     */
    private void onWifiSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        wifiSwitch.setEnabled(false);
        if (isChecked) {
            enableWifi(getContext());
            toggleProgress.setVisibility(View.VISIBLE);
        } else {
            disablePending = true;
            disableWifi();
            setContentVisible(false);
            networks.clear();
            networkAdapter.notifyDataSetChanged();
            toggleProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The status argument is not used; updateState rereads everything from DeviceStatus.
     */
    private void onSettingsChanged(DeviceStatus ds) {
        updateState();
    }

    private void onAddNetworkClicked(View v) {
        // A null SSID and null security with hidden set to true open the form in add mode, with a
        // typed SSID and the security chooser.
        showJoinNetwork(null, true, null);
    }

    private void onRefreshClicked(View v) {
        startScan();
    }

    private void onSavedNetworkClicked(View view) {
        // Opens only while a network is connected and no disable request is pending.
        if (DeviceStatus.hasWifiSsid(getContext()) && !disablePending) {
            FragmentUtils.addFragmentAnimated(R.id.container, "wifi_saved_network", requireFragmentManager(),
                    () -> createSavedNetworkFragment());
        }
    }

    /**
     * Unlike setContentVisible(false), this leaves both separators visible.
     */
    private void showWifiOffState() {
        wifiNameText.setVisibility(View.GONE);
        signalIcon.setVisibility(View.GONE);
        securityIcon.setVisibility(View.GONE);
        separatorTop.setVisibility(View.VISIBLE);
        chooseNetworkText.setVisibility(View.GONE);
        separatorBottom.setVisibility(View.VISIBLE);
        optionsList.setVisibility(View.GONE);
        addNetworkButton.setVisibility(View.GONE);
        refreshIcon.setVisibility(View.GONE);
    }

    /**
     * Hiding also hides the refresh icon and the scan progress. Showing leaves both to startScan
     * and stopScan.
     */
    private void setContentVisible(boolean visible) {
        if (visible) {
            wifiNameText.setVisibility(View.VISIBLE);
            signalIcon.setVisibility(View.VISIBLE);
            securityIcon.setVisibility(View.VISIBLE);
            separatorTop.setVisibility(View.VISIBLE);
            chooseNetworkText.setVisibility(View.VISIBLE);
            separatorBottom.setVisibility(View.VISIBLE);
            optionsList.setVisibility(View.VISIBLE);
            addNetworkButton.setVisibility(View.VISIBLE);
        } else {
            wifiNameText.setVisibility(View.GONE);
            signalIcon.setVisibility(View.GONE);
            securityIcon.setVisibility(View.GONE);
            separatorTop.setVisibility(View.GONE);
            chooseNetworkText.setVisibility(View.GONE);
            separatorBottom.setVisibility(View.GONE);
            optionsList.setVisibility(View.GONE);
            addNetworkButton.setVisibility(View.GONE);
            refreshIcon.setVisibility(View.GONE);
            scanProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Registers the result receiver and requests a scan only while Wi-Fi is on, but shows the scan
     * progress either way. stopScan later swaps back to the refresh icon.
     */
    private void startScan() {
        requireActivity().registerReceiver(wifiFoundReceiver, new IntentFilter(ACTION_WIFI_FOUND));
        if (DeviceStatus.isWifiEnabled(getContext())) {
            Intent i = new Intent(ACTION_START_WIFI_SCAN);
            i.setPackage(DeviceModel.getSettingsPackage(requireContext()));
            if (!AppManagerClient.getInstance(getActivity()).sendIntent(i))
                Log.e(TAG, "Failed to send wifi scan start broadcast");
        }
        refreshIcon.setVisibility(View.GONE);
        scanProgress.setVisibility(View.VISIBLE);
        // The scan is stopped on the UI thread once the timeout has passed. A pending timeout of
        // an earlier scan is cancelled, so it cannot stop this one early.
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {

            private void onScanTimeout() {
                stopScan();
            }

            @Override
            public void run() {
                // The timer fires on a background thread. When getActivity() returns null, the
                // timeout is dropped and the scan is not stopped from here.
                Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(() -> onScanTimeout());
                }
            }
        }, SCAN_TIMEOUT_MS);
    }

    /**
     * With no context, no stop intent is sent, but the icons are still swapped and the timer is
     * cancelled.
     */
    private void stopScan() {
        Context context = getContext();
        if (context != null) {
            Intent i = new Intent(ACTION_STOP_WIFI_SCAN);
            i.setPackage(DeviceModel.getSettingsPackage(context));
            if (!AppManagerClient.getInstance(context).sendIntent(i))
                Log.e(TAG, "Failed to send wifi scan stop broadcast");
        }
        scanProgress.setVisibility(View.GONE);
        refreshIcon.setVisibility(View.VISIBLE);
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    /**
     * The signal icon comes from the reported RSSI through getSignalIcon.
     */
    private void updateCurrentNetwork() {
        if (DeviceStatus.hasWifiSsid(getContext())) {
            wifiNameText.setText(DeviceStatus.getWifiSsid(getContext()));
            wifiNameText.setVisibility(View.VISIBLE);
            signalIcon.setImageResource(getSignalIcon(DeviceStatus.getWifiRssi(getContext())));
            signalIcon.setVisibility(View.VISIBLE);
            securityIcon.setVisibility(View.VISIBLE);
        } else {
            wifiNameText.setVisibility(View.GONE);
            signalIcon.setVisibility(View.GONE);
            securityIcon.setVisibility(View.GONE);
        }
    }

    private void disableWifi() {
        Intent i = new Intent(ACTION_PUT_SETTING);
        i.setPackage(DeviceModel.getSettingsPackage(requireContext()));
        i.putExtra("id", "WIFI_ENABLED");
        i.putExtra("value", false);
        if (!AppManagerClient.getInstance(getActivity()).sendIntent(i))
            Log.e(TAG, "Failed to send wifi disable broadcast");
    }

    /**
     * Static, so other screens can turn Wi-Fi on with only a context.
     */
    public static void enableWifi(Context context) {
        Intent i = new Intent(ACTION_PUT_SETTING);
        i.setPackage(DeviceModel.getSettingsPackage(context));
        i.putExtra("id", "WIFI_ENABLED");
        i.putExtra("value", true);
        if (!AppManagerClient.getInstance(context).sendIntent(i))
            Log.e(TAG, "Failed to send wifi enable broadcast");
    }

    private void updateState() {
        // Compared against the field below. The field is updated only at the end, so every check
        // here sees the previous state.
        boolean wifiEnabled = DeviceStatus.isWifiEnabled(getContext());
        final String ssid = DeviceStatus.getWifiSsid(getContext());
        // A change in either direction ends the toggle wait that onWifiSwitchChanged began.
        if (wifiEnabled != this.wifiEnabled) {
            wifiSwitch.setEnabled(true);
            toggleProgress.setVisibility(View.GONE);
        }

        if (disablePending && !wifiEnabled) {
            disablePending = false;
        }

        if (wifiEnabled && ssid != null) {
            // The connected network is shown on its own, not in the list.
            AppEntry entry = new AppEntry(ssid, DeviceStatus.getWifiSecurity(getContext()), 0, true);
            if (networks.contains(entry)) {
                networks.remove(entry);
                networkAdapter.notifyDataSetChanged();
            }
        } else if (!wifiEnabled) {
            showWifiOffState();
        }
        // The listener is removed while the switch is set, so reflecting the device state does not
        // call onWifiSwitchChanged and send a new setting.
        wifiSwitch.setOnCheckedChangeListener(null);
        wifiSwitch.setChecked(wifiEnabled);
        wifiSwitch.setOnCheckedChangeListener(switchListener);
        setContentVisible(wifiEnabled);
        updateCurrentNetwork();
        // A scan starts only on an off-to-on transition. The first scan is started from
        // onCreateView instead, because the field is seeded there.
        if (wifiEnabled && !this.wifiEnabled) {
            startScan();
        }
        this.wifiEnabled = wifiEnabled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is stored as parcelables and appended back in onViewCreated.
        outState.putParcelableArrayList("wifi_list", networks);
    }

    @Override
    public void onStart() {
        super.onStart();
        requireActivity().registerReceiver(wifiFoundReceiver, new IntentFilter(ACTION_WIFI_FOUND));
    }

    @Override
    public void onStop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is only printed.
        super.onStop();
        try {
            requireActivity().unregisterReceiver(wifiFoundReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restored entries are appended to whatever the list already holds.
        if (savedInstanceState != null && savedInstanceState.containsKey("wifi_list"))
            networks.addAll(savedInstanceState.getParcelableArrayList("wifi_list"));
    }

    /**
     * The form is created through a factory and added under the "wifi_join_network" tag.
     */
    public void showJoinNetwork(String ssid, boolean hidden, SecurityType sec) {
        FragmentUtils.addFragmentAnimated(R.id.container, "wifi_join_network", requireFragmentManager(),
                () -> AddWifiNetworkFragment.newInstance(ssid, hidden, sec));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Passes false where createSavedNetworkFragment passes true for the connected network.
     */
    public void showSavedNetwork(String ssid) {
        FragmentUtils.addFragmentAnimated(R.id.container, "wifi_saved_network", requireFragmentManager(),
                () -> WifiSavedNetworkFragment.newInstance(ssid, false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = wrapWithToolbar(inflater.inflate(R.layout.fragment_wifi, container, false),
                container);
        findToolbar(v).setTitle(R.string.wifi);
        TextView titleText = v.findViewById(R.id.tv_wifi_title);
        titleText.setText(getString(R.string.wifi_device_wifi, DeviceModel.getDisplayName(requireContext())));
        wifiNameText = v.findViewById(R.id.tv_wifi_name);
        signalIcon = v.findViewById(R.id.iv_signal);
        securityIcon = v.findViewById(R.id.iv_security);
        separatorTop = v.findViewById(R.id.separator_1);
        chooseNetworkText = v.findViewById(R.id.tv_choose_network);
        separatorBottom = v.findViewById(R.id.separator_2);
        optionsList = v.findViewById(R.id.lv_wifi_options);
        addNetworkButton = v.findViewById(R.id.btn_add_network);
        wifiSwitch = v.findViewById(R.id.switch_wifi);
        scanProgress = v.findViewById(R.id.scanProgressBar);
        toggleProgress = v.findViewById(R.id.enableDisableProgressBar);
        refreshIcon = v.findViewById(R.id.iv_refresh);

        // Must be set before updateState runs. The switch listener is attached first so that
        // updateState can detach it and attach it again.
        wifiEnabled = DeviceStatus.isWifiEnabled(getContext());
        switchListener = (CompoundButton buttonView, boolean isChecked) -> {
            onWifiSwitchChanged(buttonView, isChecked);
        };
        wifiSwitch.setOnCheckedChangeListener(switchListener);
        updateState();

        // Redraws on every status update while the view exists.
        CompanionApp.getStatusLiveData(getContext()).observe(getViewLifecycleOwner(), ds -> onSettingsChanged(ds));

        addNetworkButton.setOnClickListener((View view) -> {
            onAddNetworkClicked(view);
        });

        refreshIcon.setOnClickListener((View view) -> {
            onRefreshClicked(view);
        });

        RelativeLayout currentNetwork = v.findViewById(R.id.rl_wifi);
        currentNetwork.setOnClickListener((View view) -> {
            onSavedNetworkClicked(view);
        });

        StaggeredGridLayoutManager layoutManager =
                new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        optionsList.setLayoutManager(layoutManager);

        networkAdapter = new WifiListAdapter(networks, this);
        optionsList.setAdapter(networkAdapter);
        // Started only after the adapter exists, because the receiver calls notifyDataSetChanged
        // on it.
        if (DeviceStatus.isWifiEnabled(getContext())) {
            startScan();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        // Cancels any pending scan timeout and tells the device to stop when the view goes away.
        stopScan();
    }

    /**
     * Ordinals double as spinner positions and bundle values, so this order must match the
     * security options array and stay fixed.
     */
    public enum SecurityType {
        SEC_TYPE_WPA, SEC_TYPE_EAP, SEC_TYPE_WEP, SEC_TYPE_NONE,
    }
}
