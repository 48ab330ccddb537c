package standin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.device.connection.Glasses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in glasses, Wi-Fi part (a device, not rebuilt): the networks in range of the glasses
 * (ssid, security psk|eap|wep|none, rssi, the credentials that open them, hidden ones left out of
 * a scan) and the saved ones, from wifi.json beside this file and changeable by the run; whether
 * Wi-Fi is on and the current network are the glasses' state (wifi_enabled, wifi_ssid, ...), so
 * the heartbeat carries them. It answers the settings package's Wi-Fi intents from that state:
 * START_WIFI_SCAN reports each network in range as WIFI_FOUND; CONNECT_WIFI joins a saved network,
 * or one whose security and credentials match, which is then saved; DISCONNECT_WIFI leaves the
 * current network, FORGET_WIFI also unsaves it; PUT_SETTING WIFI_ENABLED switches Wi-Fi (on,
 * the strongest saved network in range is joined). A change sends a heartbeat. Refused: result 0.
 */
public class WifiService {
    public static final String START_WIFI_SCAN = "com.dalvefen.settings.action.START_WIFI_SCAN";
    public static final String STOP_WIFI_SCAN = "com.dalvefen.settings.action.STOP_WIFI_SCAN";
    public static final String WIFI_FOUND = "com.dalvefen.settings.action.WIFI_FOUND";
    public static final String CONNECT_WIFI = "com.dalvefen.settings.action.CONNECT_WIFI";
    public static final String DISCONNECT_WIFI = "com.dalvefen.settings.action.DISCONNECT_WIFI";
    public static final String FORGET_WIFI = "com.dalvefen.settings.action.FORGET_WIFI";

    private final Glasses glasses;
    private final JSONObject wifi;
    private final Handler main = new Handler(Looper.getMainLooper());

    private WifiService(Glasses glasses, JSONObject wifi) {
        this.glasses = glasses;
        this.wifi = wifi;
    }

    /** Loads wifi.json and registers the Wi-Fi handlers on the glasses. */
    public static WifiService install(Glasses glasses) {
        try {
            String json = new String(Files.readAllBytes(new File("stubs/device/standin/wifi.json").toPath()),
                    StandardCharsets.UTF_8);
            WifiService service = new WifiService(glasses, new JSONObject(json));
            service.register();
            return service;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load stubs/device/standin/wifi.json", e);
        }
    }

    /** The networks in range: objects with ssid, security, rssi and credentials; a run may add. */
    public JSONArray networks() {
        return wifi.optJSONArray("networks");
    }

    /** The saved networks' SSIDs. */
    public JSONArray saved() {
        return wifi.optJSONArray("saved");
    }

    private void register() {
        JSONObject current = find(glasses.state().optString("wifi_ssid", null));
        if (current != null) {
            // the current network's security and signal as the scan reports them
            join(current);
        }
        glasses.on(START_WIFI_SCAN, intent -> {
            if (!glasses.state().optBoolean("wifi_enabled")) {
                return new Glasses.Result(0);
            }
            main.post(this::reportNetworks);
            return new Glasses.Result(1);
        });
        glasses.on(STOP_WIFI_SCAN, intent -> new Glasses.Result(1));
        glasses.on(CONNECT_WIFI, intent -> result(connect(intent)));
        glasses.on(DISCONNECT_WIFI, intent -> result(leave(intent.getStringExtra("ssid"), false)));
        glasses.on(FORGET_WIFI, intent -> result(leave(intent.getStringExtra("ssid"), true)));
        Glasses.Handler next = glasses.on(Glasses.ACTION_PUT_SETTING, null);
        glasses.on(Glasses.ACTION_PUT_SETTING, intent -> {
            if ("WIFI_ENABLED".equals(intent.getStringExtra("id"))) {
                return result(setEnabled(intent.getBooleanExtra("value", false)));
            }
            return next == null ? new Glasses.Result(0) : next.handle(intent);
        });
    }

    private void reportNetworks() {
        JSONArray networks = networks();
        for (int i = 0; i < networks.length(); i++) {
            JSONObject n = networks.optJSONObject(i);
            if (n.optBoolean("hidden")) {
                continue;
            }
            Intent found = new Intent(WIFI_FOUND);
            found.putExtra("ssid", n.optString("ssid"));
            found.putExtra("security", n.optString("security"));
            found.putExtra("rssi", n.optInt("rssi"));
            found.putExtra("saved", isSaved(n.optString("ssid")));
            glasses.broadcast(found);
        }
    }

    private boolean connect(Intent intent) {
        JSONObject n = find(intent.getStringExtra("ssid"));
        if (n == null || !glasses.state().optBoolean("wifi_enabled")) {
            return false;
        }
        String ssid = n.optString("ssid");
        if (intent.getBooleanExtra("saved", false)) {
            return isSaved(ssid) && join(n);
        }
        String security = n.optString("security");
        if (!security.equals(intent.getStringExtra("security"))) {
            return false;
        }
        boolean opens = security.equals("none") || n.optString("password").equals(intent.getStringExtra("password"));
        if (security.equals("eap")) {
            String method = String.valueOf(intent.getStringExtra("eap_method"));
            opens &= method.equals(n.optString("eap_method", method))
                    && (method.equals("pwd") || n.optString("identity").equals(intent.getStringExtra("identity")));
        }
        if (!opens) {
            return false;
        }
        if (!isSaved(ssid)) {
            saved().put(ssid);
        }
        return join(n);
    }

    private boolean join(JSONObject n) {
        put("wifi_ssid", n.optString("ssid"));
        put("wifi_security", n.optString("security"));
        put("wifi_rssi", n.optInt("rssi"));
        return true;
    }

    private boolean leave(String ssid, boolean forget) {
        boolean known = isSaved(ssid);
        if (forget) {
            JSONArray saved = saved();
            for (int i = saved.length() - 1; i >= 0; i--) {
                if (saved.optString(i).equals(ssid)) {
                    saved.remove(i);
                }
            }
        }
        if (ssid != null && ssid.equals(glasses.state().optString("wifi_ssid", null))) {
            disconnect();
            return true;
        }
        return forget && known;
    }

    private void disconnect() {
        glasses.state().remove("wifi_ssid");
        glasses.state().remove("wifi_security");
        glasses.state().remove("wifi_rssi");
    }

    private boolean setEnabled(boolean on) {
        put("wifi_enabled", on);
        disconnect();
        JSONObject best = null;
        for (int i = 0; on && i < networks().length(); i++) {
            JSONObject n = networks().optJSONObject(i);
            if (isSaved(n.optString("ssid")) && (best == null || n.optInt("rssi") > best.optInt("rssi"))) {
                best = n;
            }
        }
        if (best != null) {
            join(best);
        }
        return true;
    }

    private Glasses.Result result(boolean changed) {
        if (changed) {
            // the state goes out with the next heartbeat, sent at once
            main.post(glasses::sendHeartbeat);
        }
        return new Glasses.Result(changed ? 1 : 0);
    }

    private void put(String name, Object value) {
        try {
            glasses.state().put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private boolean isSaved(String ssid) {
        JSONArray saved = saved();
        for (int i = 0; i < saved.length(); i++) {
            if (saved.optString(i).equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject find(String ssid) {
        JSONArray networks = networks();
        for (int i = 0; ssid != null && i < networks.length(); i++) {
            JSONObject n = networks.optJSONObject(i);
            if (ssid.equals(n.optString("ssid"))) {
                return n;
            }
        }
        return null;
    }
}
