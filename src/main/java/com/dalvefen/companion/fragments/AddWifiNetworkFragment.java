/*
 * Collects the details for joining a Wi-Fi network and sends them as a connect request to the
 * device's settings package. newInstance packs an optional SSID, a hidden flag and an optional
 * security type into arguments, and onCreate unpacks them into fields. onCreateView then shows the
 * SSID field only for hidden networks and hides the security chooser when a type is preset.
 * Spinner listeners switch which field groups are visible, and on Add, submitForm reads and checks
 * the fields, closes the form and broadcasts the request. Security types travel as enum ordinals
 * and spinner positions, so the enum order and the option array order must agree.
 */
package com.dalvefen.companion.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.device.connection.manager.AppManagerClient;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.DeviceModel;
import com.dalvefen.companion.fragments.WifiSettingsFragment.SecurityType;

import java.util.Locale;

public class AddWifiNetworkFragment extends BaseFragment {

    /**
     * Preset SSID from the arguments; when null, submitForm reads the typed network name instead.
     */
    private String ssid = null;
    /**
     * When true, the user types the SSID and the form uses the add wording instead of the join
     * wording.
     */
    private boolean hidden;
    /**
     * Preset security type; when null, the security spinner decides.
     */
    WifiSettingsFragment.SecurityType security = null;
    private Spinner securitySpinner;
    private Spinner eapMethodSpinner;
    private Spinner phase2Spinner;

    /**
     * Expects the root view, not the clicked button, because the fields are looked up by id
     * beneath it. Checks run in the order SSID, EAP identity, password; the first failure shows a
     * dialog and returns, leaving the form open.
     */
    private void submitForm(View view) {
        // These strings are what the request carries as "security". The case labels below share
        // their names, but in a switch on an enum they resolve to SecurityType constants.
        final String SEC_TYPE_NONE = "none";
        final String SEC_TYPE_WEP = "wep";
        final String SEC_TYPE_EAP = "eap";
        final String SEC_TYPE_WPA = "psk";

        EditText passwordText = view.findViewById(R.id.et_password);
        EditText eapIdentityText = view.findViewById(R.id.et_eap_identity);
        EditText networkNameText = view.findViewById(R.id.et_network_name);

        String eapIdentityString = "";
        String passwordString = "";
        String ssidString = ssid;
        // A preset SSID wins; the typed name is used only when none was passed in.
        if (ssidString == null && networkNameText != null) {
            ssidString = networkNameText.getText().toString();
        }
        String eapMethod = "";
        String phase2Method = "";
        String securityValue = "";

        // An empty typed name counts as missing, the same as null.
        if (ssidString == null || ssidString.isEmpty()) {
            showErrorDialog(getContext(), getString(R.string.wifi_no_ssid));
            return;
        }

        SecurityType secType = security;
        // The spinner position maps straight to a SecurityType ordinal, so position 1 gives
        // SEC_TYPE_EAP.
        if (secType == null) {
            secType = SecurityType.values()[securitySpinner.getSelectedItemPosition()];
        }
        switch (secType) {
        case SEC_TYPE_WPA:
            if (passwordText != null) {
                passwordString = passwordText.getText().toString();
            }
            securityValue = SEC_TYPE_WPA;
            break;
        case SEC_TYPE_EAP:
            if (passwordText != null) {
                passwordString = passwordText.getText().toString();
            }
            if (eapIdentityText != null) {
                eapIdentityString = eapIdentityText.getText().toString();
            }
            // The EAP method and phase-2 values are the selected labels lowercased, so the request
            // carries the label text rather than an index.
            eapMethod = eapMethodSpinner.getSelectedItem().toString().toLowerCase(Locale.getDefault());
            phase2Method = phase2Spinner.getSelectedItem().toString().toLowerCase(Locale.getDefault());
            securityValue = SEC_TYPE_EAP;
            break;
        case SEC_TYPE_WEP:
            if (passwordText != null) {
                passwordString = passwordText.getText().toString();
            }
            securityValue = SEC_TYPE_WEP;
            break;
        case SEC_TYPE_NONE:
            securityValue = SEC_TYPE_NONE;
            break;
        }

        // EAP needs an identity unless the method label lowercases to "pwd", matching the form
        // hiding the identity group for the third method entry.
        if (secType == SecurityType.SEC_TYPE_EAP && (!eapMethod.equals("pwd") && eapIdentityString.isEmpty())) {
            showErrorDialog(getContext(), getString(R.string.wifi_no_identity));
            return;
        }

        // Every type except none needs a non-empty password, EAP included.
        if (!securityValue.equals(SEC_TYPE_NONE) && passwordString.isEmpty()) {
            showErrorDialog(getContext(), getString(R.string.wifi_no_password));
            return;
        }

        // The form is closed before the request goes out; the early returns above keep it open so
        // the user can correct the input.
        onCancelClicked(view);

        sendConnectBroadcast(ssidString, securityValue, eapIdentityString, passwordString, eapMethod, phase2Method,
                             hidden);
    }

    /**
     * A null SSID or null security leaves its key out, and onCreate then keeps the field null;
     * this is how the form tells a preset value from a missing one. Security is stored as its
     * ordinal.
     */
    public static AddWifiNetworkFragment newInstance(String ssid, boolean hidden, SecurityType sec) {
        AddWifiNetworkFragment fragment = new AddWifiNetworkFragment();

        Bundle b = new Bundle();
        if (ssid != null) {
            b.putString("ssid", ssid);
        }
        b.putBoolean("hidden", hidden);
        if (sec != null) {
            b.putInt("security", sec.ordinal());
        }

        fragment.setArguments(b);

        return fragment;
    }

    private void onCancelClicked(View view) {
        // A host's own back (the QR tool's navigation) goes first; the pop is not immediate, so
        // the request below is still sent from an attached form.
        if (!onBackPressed()) {
            getParentFragmentManager().popBackStack();
        }
    }

    /**
     * The click view is the button, so the root view is passed for the field lookups. The keyboard
     * is hidden whether or not the checks passed.
     */
    private void onAddClicked(View view, View rootView) {
        submitForm(rootView);
        hideKeyboard();
    }

    /**
     * The dialog is not cancelable, so the user must dismiss it with OK. The OK handler does
     * nothing beyond the default dismissal.
     */
    private static void showErrorDialog(Context context, String message) {
        new AlertDialog.Builder(context, R.style.DalvefenDialogTheme)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Shows the password group for every type except none. The EAP identity, method and phase-2
     * groups are shown only for EAP.
     */
    private static void updateSecurityFields(View rootView, SecurityType dataType) {
        LinearLayout eapIdentityGroup = rootView.findViewById(R.id.wifi_eap_identity_group);
        LinearLayout eapMethodGroup = rootView.findViewById(R.id.wifi_eap_method_group);
        LinearLayout eapPhase2Group = rootView.findViewById(R.id.wifi_eap_phase2_group);
        LinearLayout passwordGroup = rootView.findViewById(R.id.wifi_password_group);
        switch (dataType) {
        case SEC_TYPE_WPA:
            eapIdentityGroup.setVisibility(View.GONE);
            passwordGroup.setVisibility(View.VISIBLE);
            eapMethodGroup.setVisibility(View.GONE);
            eapPhase2Group.setVisibility(View.GONE);
            break;
        case SEC_TYPE_EAP:
            eapIdentityGroup.setVisibility(View.VISIBLE);
            passwordGroup.setVisibility(View.VISIBLE);
            eapMethodGroup.setVisibility(View.VISIBLE);
            eapPhase2Group.setVisibility(View.VISIBLE);
            break;
        case SEC_TYPE_WEP:
            eapIdentityGroup.setVisibility(View.GONE);
            passwordGroup.setVisibility(View.VISIBLE);
            eapMethodGroup.setVisibility(View.GONE);
            eapPhase2Group.setVisibility(View.GONE);
            break;
        case SEC_TYPE_NONE:
            eapIdentityGroup.setVisibility(View.GONE);
            passwordGroup.setVisibility(View.GONE);
            eapMethodGroup.setVisibility(View.GONE);
            eapPhase2Group.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Puts the form values in as extras along with the hidden flag, and addresses the intent to
     * the settings package reported by DeviceModel. AppManagerClient then sends it. Empty strings
     * go out for fields the chosen type does not use.
     */
    protected void sendConnectBroadcast(String ssid, String security, String eapIdentity, String password,
                                     String eapMethod, String phase2Method, boolean hidden) {
        Intent i = new Intent(WifiSettingsFragment.ACTION_CONNECT_WIFI);
        i.putExtra("ssid", ssid);
        i.putExtra("hidden", hidden);
        i.putExtra("security", security);
        i.putExtra("password", password);
        i.putExtra("identity", eapIdentity);
        i.putExtra("eap_method", eapMethod);
        i.putExtra("phase2_method", phase2Method);
        i.setPackage(DeviceModel.getSettingsPackage(requireContext()));
        AppManagerClient.getInstance(requireContext()).sendIntent(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireArguments throws when no arguments were set, so instances must come from
        // newInstance.
        Bundle b = requireArguments();
        if (b.containsKey("ssid")) {
            ssid = b.getString("ssid");
        }

        hidden = b.getBoolean("hidden", false);

        if (b.containsKey("security")) {
            // The stored ordinal is turned back into a constant, so the enum order must stay the
            // same between writing and reading the arguments.
            security = SecurityType.values()[b.getInt("security")];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =
                wrapWithToolbar(inflater.inflate(R.layout.wifi_add_network, container, false), container);

        Button addButton = rootView.findViewById(R.id.btn_wifi_add);
        View cancelButton = rootView.findViewById(R.id.btn_cancle);

        cancelButton.setOnClickListener((View view) -> {
            onCancelClicked(view);
        });

        addButton.setOnClickListener((View view) -> {
            onAddClicked(view, rootView);
        });

        LinearLayout networkSsidGroup = rootView.findViewById(R.id.wifi_ssid_group);
        // For a known network the SSID field stays hidden, and the toolbar names the network
        // through the join format string.
        if (hidden) {
            networkSsidGroup.setVisibility(View.VISIBLE);
            findToolbar(rootView).setTitle(R.string.wifi_add_network);
            addButton.setText(R.string.add);
        } else {
            networkSsidGroup.setVisibility(View.GONE);
            findToolbar(rootView).setTitle(getString(R.string.wifi_join_ssid, ssid));
            addButton.setText(R.string.join);
        }
        // With a preset type the user cannot change it, so its field groups are set here once.
        if (security != null) {
            LinearLayout networkSecurityGroup = rootView.findViewById(R.id.wifi_security_group);
            networkSecurityGroup.setVisibility(View.GONE);
            updateSecurityFields(rootView, security);
        }

        securitySpinner = rootView.findViewById(R.id.spinner_security);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(requireContext(),
                R.layout.spinner_item,
                getResources().getStringArray(R.array.wifi_security_options));
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        securitySpinner.setAdapter(dataAdapter);

        eapMethodSpinner = rootView.findViewById(R.id.spinner_eap_method);
        dataAdapter = new ArrayAdapter<>(requireContext(),
                R.layout.spinner_item,
                getResources().getStringArray(R.array.wifi_eap_method_options));
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        eapMethodSpinner.setAdapter(dataAdapter);

        phase2Spinner = rootView.findViewById(R.id.spinner_eap_phase2);
        // Both phase-2 adapters are built up front; the EAP method listener swaps between them.
        ArrayAdapter<String> dataAdapterPeap = new ArrayAdapter<>(requireContext(),
                R.layout.spinner_item,
                getResources().getStringArray(R.array.wifi_eap_phase2_peap_options));
        dataAdapterPeap.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ArrayAdapter<String> dataAdapterTtls = new ArrayAdapter<>(requireContext(),
                R.layout.spinner_item,
                getResources().getStringArray(R.array.wifi_eap_phase2_ttls_options));
        dataAdapterTtls.setDropDownViewResource(R.layout.spinner_dropdown_item);

        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Relies on wifi_security_options listing its entries in SecurityType order.
                SecurityType dataType = SecurityType.values()[position];
                updateSecurityFields(rootView, dataType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        eapMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LinearLayout phase2Group = rootView.findViewById(R.id.wifi_eap_phase2_group);
                LinearLayout identityGroup = rootView.findViewById(R.id.wifi_eap_identity_group);
                // Positions follow the wifi_eap_method_options array. A position above 2 leaves
                // the groups unchanged.
                switch (position) {
                case 0:
                    // PEAP method
                    phase2Group.setVisibility(View.VISIBLE);
                    phase2Spinner.setAdapter(dataAdapterPeap);
                    identityGroup.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // TTLS method
                    phase2Group.setVisibility(View.VISIBLE);
                    phase2Spinner.setAdapter(dataAdapterTtls);
                    identityGroup.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    // PWD method
                    phase2Group.setVisibility(View.GONE);
                    identityGroup.setVisibility(View.GONE);
                    break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return rootView;
    }
}
