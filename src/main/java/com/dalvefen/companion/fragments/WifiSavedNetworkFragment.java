/*
 * Shows one saved Wi-Fi network and lets the user connect to it, disconnect from it or forget it,
 * each after a yes/no dialog. newInstance stores the network name and whether it is the current
 * network as arguments. onCreate copies them into fields, and onCreateView uses them to show
 * either the disconnect button or the connect button. A confirmed choice sends an action intent
 * carrying the name to the model's settings package through AppManagerClient, and then leaves this
 * screen by popping the back stack.
 */
package com.dalvefen.companion.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.device.connection.manager.AppManagerClient;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.DeviceModel;

public class WifiSavedNetworkFragment extends BaseFragment {

    /**
     * Set in onCreate from the arguments, and null if the bundle holds no name.
     */
    private String ssid;
    private boolean currentNetwork;

    public WifiSavedNetworkFragment() {
    }

    /**
     * Passing the values as arguments rather than constructor parameters keeps them when the
     * system recreates the fragment through its empty constructor.
     */
    public static WifiSavedNetworkFragment newInstance(String ssid, boolean currentNetwork) {
        Bundle args = new Bundle();
        args.putString("ssid", ssid);
        args.putBoolean("current", currentNetwork);
        WifiSavedNetworkFragment fragment = new WifiSavedNetworkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if no argument bundle was set, and getBoolean gives false when
        // the current flag is absent.
        ssid = requireArguments().getString("ssid");
        currentNetwork = requireArguments().getBoolean("current");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.wifi_saved_network, container, false);

        TextView tvNetworkName = layout.findViewById(R.id.tv_network_name);
        tvNetworkName.setText(ssid);

        layout.findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);

        Button disconnect = layout.findViewById(R.id.btn_wifi_disconnect);
        Button connect = layout.findViewById(R.id.btn_wifi_connect);

        TextView title = layout.findViewById(R.id.tv_saved_network_title);
        // Only one of connect or disconnect is shown and wired, while forget is wired in both
        // cases.
        if (currentNetwork) {
            title.setText(R.string.current_network);
            connect.setVisibility(View.GONE);
            disconnect.setVisibility(View.VISIBLE);
            disconnect.setOnClickListener(this::onDisconnectClick);
        } else {
            title.setText(R.string.saved_network);
            disconnect.setVisibility(View.GONE);
            connect.setVisibility(View.VISIBLE);
            connect.setOnClickListener(this::onConnectClick);
        }

        View forget = layout.findViewById(R.id.btn_wifi_forget);
        forget.setOnClickListener(this::onForgetClick);

        return layout;
    }

    private void onBackClick(View v) {
        popBackStack();
    }

    private void onDisconnectClick(View v) {
        showDisconnectDialog(false);
    }

    /**
     * Shared by disconnect and forget, with the flag picking the title, the message and later the
     * intent action. The message format takes the network name and then the device display name.
     */
    private void showDisconnectDialog(boolean forget) {
        String deviceName = DeviceModel.getDisplayName(requireContext());

        // requireContext throws if the fragment is detached, whereas showConnectDialog returns
        // quietly in that case.
        AlertDialog.Builder b = new AlertDialog.Builder(requireContext(), R.style.DalvefenDialogTheme);
        // The no button does nothing beyond the dialog's own dismissal.
        b.setTitle(forget ? R.string.forget_network : R.string.disconnect_network)
                .setMessage(getString(forget
                                ? R.string.forget_network_confirm
                                : R.string.disconnect_network_confirm,
                        ssid,
                        deviceName))
                .setPositiveButton(R.string.yes, (dialog, which) -> forgetOrDisconnectNetwork(forget, dialog, which))
                .setNegativeButton(R.string.no, (dialog, which) -> { });
        b.create().show();
    }

    private void onConnectClick(View v) {
        showConnectDialog();
    }

    private void onForgetClick(View v) {
        showDisconnectDialog(true);
    }

    private void showConnectDialog() {
        // The yes handler also captures ctx, so the settings package is looked up with the context
        // from when the dialog was shown.
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(ctx, R.style.DalvefenDialogTheme);
        b.setTitle(R.string.connect_to_saved_network)
         .setMessage(getString(R.string.connect_saved_network_confirm, ssid))
         .setPositiveButton(R.string.yes, (dialog, which) -> connectToSavedNetwork(ctx, dialog, which))
         .setNegativeButton(R.string.no, (dialog, which) -> { });
        b.create().show();
    }

    private void connectToSavedNetwork(Context ctx, DialogInterface dialog, int which) {
        // Only the name and saved set to true go into the intent, and no password is included.
        Intent i = new Intent("com.dalvefen.settings.action.CONNECT_WIFI");
        i.putExtra("ssid", ssid);
        i.putExtra("saved", true);
        // Restricting the intent to the model's settings package keeps it from resolving to any
        // other app.
        i.setPackage(DeviceModel.getSettingsPackage(ctx));
        AppManagerClient.getInstance(getActivity()).sendIntent(i);

        // The screen closes right after sending, without waiting for any result.
        popBackStack();
    }

    private void forgetOrDisconnectNetwork(boolean forget, DialogInterface dialog, int which) {
        // One method serves both dialogs, and the flag picks the forget or disconnect action.
        // Neither action carries the saved extra.
        Intent i = new Intent(forget ? "com.dalvefen.settings.action.FORGET_WIFI" : "com.dalvefen.settings.action.DISCONNECT_WIFI");
        i.putExtra("ssid", ssid);
        i.setPackage(DeviceModel.getSettingsPackage(requireContext()));
        AppManagerClient.getInstance(getActivity()).sendIntent(i);

        popBackStack();
    }
}
