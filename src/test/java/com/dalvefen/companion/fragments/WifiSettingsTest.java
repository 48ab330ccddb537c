/*
 * Checks the glasses' Wi-Fi screen: the scan list, joining a network with a password, forgetting
 * it, the refresh control, and the add-network form's refusals. Before each test, openWifiSettings
 * leaves the glasses paired with exactly three networks in range and none current, with
 * MainActivity showing the Wi-Fi fragment. The tests click views and advance the main looper with
 * idle. They then check the requests the glasses received and the state held by the glasses and by
 * DeviceStatus. list and row lay the RecyclerView out before reading it, while confirm and refusal
 * each close the latest dialog of a different dialog class.
 */
package com.dalvefen.companion.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.connection.Glasses;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.DeviceStatus;
import com.dalvefen.companion.R;
import com.dalvefen.companion.activities.MainActivity;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Phone;
import standin.StartApp;
import standin.WifiService;

@RunWith(RobolectricTestRunner.class)
public class WifiSettingsTest {

    private final CompanionApp app = (CompanionApp) RuntimeEnvironment.getApplication();
    private Glasses glasses;
    private WifiService wifi;
    private MainActivity activity;

    /**
     * Advances the paused main looper by the given milliseconds, running each task that falls due
     * in that time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds one scan entry; a null password leaves the key out, since JSONObject.put removes the
     * key for a null value.
     */
    private static JSONObject network(String ssid, String security, int rssi, String password) throws Exception {
        return new JSONObject().put("ssid", ssid).put("security", security).put("rssi", rssi).put("password", password);
    }

    /** Glasses with three networks of their own in range, none current; the Wi-Fi screen open. */
    @Before
    public void openWifiSettings() throws Exception {
        Phone phone = new Phone(app);
        glasses = Glasses.start(app);
        wifi = WifiService.install(glasses);
        JSONArray networks = wifi.networks();
        // JSONArray offers no clear, so entries are removed from the front until it is empty,
        // leaving only the three added below.
        while (networks.length() > 0) {
            networks.remove(0);
        }
        // Signal strengths of -50, -65 and -80 set the expected order, strongest first: Maple,
        // Birch, Cedar.
        networks.put(network("Maple", "psk", -50, "maple-123"));
        networks.put(network("Birch", "wep", -65, "0123456789"));
        networks.put(network("Cedar", "none", -80, null));
        // Without wifi_ssid no network is current, so all three stay in the scan list.
        glasses.state().remove("wifi_ssid");
        StartApp.pair(app, glasses);
        // Three seconds let pairing finish before MainActivity opens; the later idles let the main
        // screen, and then the Wi-Fi fragment and its scan, settle.
        idle(3000);

        activity = (MainActivity) phone.start(new Intent(app, MainActivity.class));
        idle(1000);
        activity.showWifiFragment();
        idle(2000);
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.lv_wifi_options);
        // A RecyclerView adds child views only when it is laid out, so it is measured and laid out
        // at exactly 1080 by 1920 before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Returns null when no laid-out row has that name; the join test relies on this to show that
     * the current network has left the list.
     */
    private View row(String ssid) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (ssid.equals(((TextView) row.findViewById(R.id.tv_wifi_item_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * The confirmation is an androidx AlertDialog, unlike the platform dialogs read by refusal;
     * the cast fails if the latest dialog is the other kind.
     */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2000);
    }

    @Test
    public void scanJoinAndForgetANetwork() throws Exception {
        // the scan lists the three networks, strongest first, with their security
        assertEquals(1, glasses.received(WifiService.START_WIFI_SCAN).size());
        assertEquals(3, list().getChildCount());
        // Maple is at index 0 because it has the strongest signal.
        assertEquals("Maple", ((TextView) list().getChildAt(0).findViewById(R.id.tv_wifi_item_name)).getText().toString());
        assertEquals(View.VISIBLE, row("Maple").findViewById(R.id.iv_security).getVisibility());
        // Cedar's security "none" hides the lock icon that Maple's "psk" shows.
        assertEquals(View.GONE, row("Cedar").findViewById(R.id.iv_security).getVisibility());
        assertEquals(View.GONE, row("Maple").findViewById(R.id.iv_favorite).getVisibility());
        // The current-network row stays hidden while no network is current.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_wifi_name).getVisibility());

        // joining with its password makes it the current network, shown in its own row
        row("Maple").performClick();
        idle(1000);
        ((EditText) activity.findViewById(R.id.et_password)).setText("maple-123");
        activity.findViewById(R.id.btn_wifi_add).performClick();
        idle(2000);
        // The connect request carries the security type taken from the scan entry.
        Intent connect = glasses.received(WifiService.CONNECT_WIFI).get(0);
        assertEquals("psk", connect.getStringExtra("security"));
        assertEquals("Maple", glasses.state().optString("wifi_ssid"));
        assertEquals("Maple", DeviceStatus.getWifiSsid(app));
        TextView current = activity.findViewById(R.id.tv_wifi_name);
        assertEquals("Maple", current.getText().toString());
        assertEquals(View.VISIBLE, current.getVisibility());
        // Once Maple is current it is shown only in the current-network row, so row no longer
        // finds it in the list.
        assertNull(row("Maple"));

        // forgetting it, confirmed, leaves and unsaves it
        activity.findViewById(R.id.rl_wifi).performClick();
        idle(1000);
        activity.findViewById(R.id.btn_wifi_forget).performClick();
        idle(500);
        // The forget button only opens a confirmation; the forget request and the state changes
        // checked below follow its positive button.
        confirm();
        assertEquals("Maple", glasses.received(WifiService.FORGET_WIFI).get(0).getStringExtra("ssid"));
        assertFalse(glasses.state().has("wifi_ssid"));
        assertNull(DeviceStatus.getWifiSsid(app));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_wifi_name).getVisibility());
        // Searching for the name inside quotes checks that Maple is gone from the saved list
        // without matching a longer SSID that contains it.
        assertFalse(wifi.saved().toString().contains("\"Maple\""));
    }

    @Test
    public void refreshStaysOfferedWhenTheGlassesReportNoCurrentNetwork() {
        View refresh = activity.findViewById(R.id.iv_refresh);
        // the scan ends after its 10 s timeout, on the timer's own clock
        Phone.waitFor("the scan to end", () -> refresh.getVisibility() == View.VISIBLE);
        // A heartbeat that still has no wifi_ssid must not hide the refresh or add-network
        // controls.
        glasses.sendHeartbeat();
        idle(1000);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_add_network).getVisibility());
    }

    /**
     * Reads the message of the latest platform AlertDialog, then closes it with its positive
     * button so the form can be used again.
     */
    private String refusal() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        return message;
    }

    @Test
    public void addFormRefusesMissingNameIdentityAndPassword() {
        activity.findViewById(R.id.btn_add_network).performClick();
        idle(1000);
        View add = activity.findViewById(R.id.btn_wifi_add);
        // An empty form is refused first for its missing network name.
        add.performClick();
        assertEquals(app.getString(R.string.wifi_no_ssid), refusal());

        ((EditText) activity.findViewById(R.id.et_network_name)).setText("Attic");
        add.performClick();
        // Once a name is set, the form's default security selection still asks for a password.
        assertEquals(app.getString(R.string.wifi_no_password), refusal());

        ((Spinner) activity.findViewById(R.id.spinner_security)).setSelection(1);
        idle(200);
        ((EditText) activity.findViewById(R.id.et_password)).setText("secret");
        add.performClick();
        assertEquals(app.getString(R.string.wifi_no_identity), refusal());
        // None of the three refusals sent a connect request.
        assertTrue(glasses.received(WifiService.CONNECT_WIFI).isEmpty());

        // EAP-PWD asks no identity: the request goes out with the form's extras
        ((Spinner) activity.findViewById(R.id.spinner_eap_method)).setSelection(2);
        idle(200);
        add.performClick();
        idle(1000);
        List<Intent> sent = glasses.received(WifiService.CONNECT_WIFI);
        assertEquals(1, sent.size());
        assertEquals("Attic", sent.get(0).getStringExtra("ssid"));
        // The network was typed into the form rather than picked from the scan, and the request
        // marks it hidden.
        assertTrue(sent.get(0).getBooleanExtra("hidden", false));
        assertEquals("eap", sent.get(0).getStringExtra("security"));
        assertEquals("pwd", sent.get(0).getStringExtra("eap_method"));
        assertEquals("secret", sent.get(0).getStringExtra("password"));
    }
}
