package app.device.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN for the smart glasses (a device, not rebuilt). Under Robolectric's Bluetooth shadows it
 * plays the BLE peripheral that the app's link ({@code CentralConnection}, {@code GattClient})
 * connects to: it advertises the uid it was given by the pairing QR code, accepts only the auth
 * token made with that pairing key (see {@link GlassesLink}), and exchanges the link's JSON
 * bundles both ways. It holds a small state, loaded from {@code stubs/device/glasses.json} and
 * changeable by the run, and answers the intents the app sends from it.
 *
 * <p>API (keep these names; other areas build on them):
 * <ul>
 * <li>{@link #start(Context)} makes the glasses from the JSON file (and switches the phone's
 *     Bluetooth on); {@link #get()} is the running instance; {@link #stop()} switches them off: the
 *     link drops, they no longer advertise, and a connect to them fails after
 *     {@link #CONNECT_TIMEOUT_MS} with GATT status 133, as on a phone; {@link #switchOn()} switches
 *     them on again with their state and pairing, advertising again.</li>
 * <li>{@link #pairFromPayload(String)} pairs from the text of {@code Device.buildPayload};
 *     {@link #pairFrom(ImageView)} decodes the QR code shown in an ImageView with zxing, as the
 *     glasses' camera would. From then on the glasses advertise the uid and use the key.</li>
 * <li>{@link #on(String, Handler)} sets the handler for an action sent to the glasses (plain or as
 *     a request); it returns the previous one, so an area can add to an action and hand the rest
 *     on. An intent without a handler gets result code 0. Each area registers its handlers from its
 *     own file in stubs/device.</li>
 * <li>{@link #received(String)}: the intents with that action the glasses got, oldest first.</li>
 * <li>{@link #broadcast(Intent)} sends an intent from the glasses to the phone (a device broadcast
 *     with SENDING_PACKAGE, default {@code com.dalvefen.hud.connectivity}, addressed to the app's
 *     package unless the intent names one).</li>
 * <li>{@link #state()}: the state as a JSON object (name, model, protocol, build, serial,
 *     battery_level 0..1, battery_charging, internal_/external_total/used, wifi_enabled,
 *     wifi_ssid, wifi_rssi, wifi_security, capabilities, gzip_ble); the answers read it each time.</li>
 * <li>{@link #sendHeartbeat()} sends HEARTBEAT_INFO now; it is also sent when the link comes up
 *     and every {@link #HEARTBEAT_MS} ms while it is up.</li>
 * <li>{@link #unlink()}: unlink from the glasses' own menu (UNLINK to the phone, then forget).</li>
 * <li>{@link #isConnected()}; {@link #input()}: the input bytes the phone wrote; {@link #device()}.</li>
 * </ul>
 * Built in: INIT_DATA (the phone's; the glasses answer with their own name, build, serial and
 * gzip_ble), GET_CAPABILITIES (result 1 and CAPABILITIES), UNLINK (result 1, then the pairing is
 * forgotten), PUT_SETTING with id NAME (renames the glasses).
 */
public class Glasses {

    /** What a handler gives back: the result code, and the result data and extras of a request. */
    public static class Result {
        public final int code;
        public final String data;
        public final Bundle extras;

        public Result(int code) {
            this(code, null, null);
        }

        public Result(int code, Bundle extras) {
            this(code, null, extras);
        }

        public Result(int code, String data, Bundle extras) {
            this.code = code;
            this.data = data;
            this.extras = extras;
        }
    }

    /** Answers an intent sent to the glasses. */
    public interface Handler {
        Result handle(Intent intent);
    }

    public static final String ACTION_INIT_DATA = "com.dalvefen.connectivity.action.INIT_DATA";
    public static final String ACTION_GET_CAPABILITIES = "com.dalvefen.connectivity.action.GET_CAPABILITIES";
    public static final String ACTION_UNLINK = "com.dalvefen.connectivity.action.UNLINK";
    public static final String ACTION_PUT_SETTING = "com.dalvefen.action.PUT_SETTING";
    public static final String ACTION_HEARTBEAT = "com.dalvefen.settings.action.HEARTBEAT_INFO";
    public static final String EXTRA_SENDING_PACKAGE = "com.dalvefen.connectivity.extra.SENDING_PACKAGE";
    public static final String CONNECTIVITY_PACKAGE = "com.dalvefen.hud.connectivity";
    public static final long HEARTBEAT_MS = 30_000;
    public static final long CONNECT_TIMEOUT_MS = 30_000;
    /** The status Android gives a connect that no device answered. */
    public static final int GATT_ERROR = 133;

    private static final String TAG = "Glasses";
    private static Glasses instance;

    private final Context context;
    private final JSONObject state;
    private final BluetoothDevice device;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, List<Intent>> received = new HashMap<>();
    private final List<byte[]> input = new ArrayList<>();
    private final android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
    private final Runnable heartbeat = this::heartbeatTick;
    private UUID uid;
    private String key;
    private boolean phoneGzip;
    private GlassesLink link;
    private ScanResult advertised;
    private boolean switchedOn = true;

    /** Makes the glasses from stubs/device/glasses.json and switches the phone's Bluetooth on. */
    public static synchronized Glasses start(Context context) {
        if (instance != null) {
            instance.stop();
        }
        try {
            String json = new String(Files.readAllBytes(new File("stubs/device/glasses.json").toPath()),
                    StandardCharsets.UTF_8);
            instance = new Glasses(context.getApplicationContext(), new JSONObject(json));
        } catch (Exception e) {
            throw new IllegalStateException("cannot load stubs/device/glasses.json", e);
        }
        return instance;
    }

    public static synchronized Glasses get() {
        return instance;
    }

    private Glasses(Context context, JSONObject state) {
        this.context = context;
        this.state = state;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        device = adapter.getRemoteDevice(state.optString("address", "00:11:22:33:44:55"));
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(state.optString("name"));
        shadowDevice.setGattConnectionInterceptor(this::onGattConnection);

        on(ACTION_INIT_DATA, intent -> {
            phoneGzip = intent.getBooleanExtra("gzip_ble", false);
            Intent reply = new Intent(ACTION_INIT_DATA);
            reply.putExtra("name", state.optString("name"));
            reply.putExtra("build", state.optString("build"));
            reply.putExtra("serial", state.optString("serial"));
            reply.putExtra("gzip_ble", state.optBoolean("gzip_ble"));
            broadcast(reply);
            return new Result(1);
        });
        on(ACTION_GET_CAPABILITIES, intent -> {
            Bundle extras = new Bundle();
            extras.putStringArray("CAPABILITIES", strings(state.optJSONArray("capabilities")));
            return new Result(1, extras);
        });
        on(ACTION_UNLINK, intent -> {
            // the answer goes out first, then the pairing is forgotten
            main.post(this::forget);
            return new Result(1);
        });
        on(ACTION_PUT_SETTING, intent -> {
            if (!"NAME".equals(intent.getStringExtra("id"))) {
                return new Result(0);
            }
            put("name", intent.getStringExtra("value"));
            shadowDevice.setName(state.optString("name"));
            return new Result(1);
        });
    }

    public JSONObject state() {
        return state;
    }

    private void put(String name, Object value) {
        try {
            state.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String[] strings(JSONArray array) {
        String[] result = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optString(i);
        }
        return result;
    }

    /** Sets the handler for an action; returns the one it replaces (or null). */
    public synchronized Handler on(String action, Handler handler) {
        return handler == null ? handlers.remove(action) : handlers.put(action, handler);
    }

    /** The intents with this action that the glasses got, oldest first. */
    public synchronized List<Intent> received(String action) {
        List<Intent> list = received.get(action);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    /** The input bytes the phone wrote (touchpad and keys), oldest first. */
    public synchronized List<byte[]> input() {
        return new ArrayList<>(input);
    }

    /** The glasses as the phone's Bluetooth knows them. */
    public BluetoothDevice device() {
        return device;
    }

    public boolean isConnected() {
        GlassesLink l = link;
        return l != null && l.isOpen();
    }

    /** Pairs from the QR code's text: "VUZIX:U:uid;N:phone name;K:base64 key;;". */
    public void pairFromPayload(String payload) {
        if (payload == null || !payload.startsWith("VUZIX:")) {
            throw new IllegalArgumentException("not a pairing code: " + payload);
        }
        UUID newUid = null;
        String newKey = null;
        for (String field : payload.substring(6).split(";")) {
            if (field.startsWith("U:")) {
                newUid = UUID.fromString(field.substring(2));
            } else if (field.startsWith("K:")) {
                newKey = field.substring(2);
            } else if (field.startsWith("N:")) {
                put("phone_name", URLDecoder.decode(field.substring(2)));
            }
        }
        if (newUid == null || newKey == null) {
            throw new IllegalArgumentException("pairing code without uid or key: " + payload);
        }
        drop();
        uid = newUid;
        key = newKey;
        Log.i(TAG, "paired with " + uid);
        advertise();
    }

    /** Pairs from the QR code shown in an ImageView, decoded with zxing as the camera would. */
    public void pairFrom(ImageView view) {
        Bitmap bitmap;
        Drawable drawable = view.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }
        // a white border, as the code is drawn without a quiet zone
        int border = 16;
        int width = bitmap.getWidth() + 2 * border;
        int height = bitmap.getHeight() + 2 * border;
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, 0xFFFFFFFF);
        int[] row = new int[bitmap.getWidth()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
            System.arraycopy(row, 0, pixels, (y + border) * width + border, row.length);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // the view holds the code itself, drawn straight: read it as such (locating it by its finder
        // patterns misses about one random code in two hundred)
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        try {
            pairFromPayload(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), hints).getText());
        } catch (com.google.zxing.ReaderException e) {
            throw new IllegalStateException("no QR code in the view", e);
        }
    }

    /** Advertises the paired uid: to the scans running now, and to those started later. */
    private void advertise() {
        withdraw();
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uid.getLeastSignificantBits()).putLong(uid.getMostSignificantBits()).array();
        byte[] record = ByteBuffer.allocate(21).put(new byte[] {2, 0x01, 0x06, 17, 0x07}).put(uuid).array();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadow = scanner();
        shadow.addScanResult(result);
        advertised = result;
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            boolean matches = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters() == null ? Collections.<ScanFilter>emptyList() : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (callback != null && matches) {
                main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    private static ShadowBluetoothLeScanner scanner() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        return Shadow.extract(scanner);
    }

    /** No longer advertised: scans started from now on do not find the glasses. */
    private void withdraw() {
        if (advertised != null) {
            // the shadow scanner keeps what was added and has no call to take it out
            Set<ScanResult> results = ReflectionHelpers.getField(scanner(), "scanResults");
            results.remove(advertised);
            advertised = null;
        }
    }

    private void onGattConnection(BluetoothGatt gatt) {
        if (!switchedOn) {
            // nothing answers: the phone's stack gives the connect up
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            BluetoothGattCallback phone = shadow.getGattCallback();
            main.postDelayed(() -> {
                if (!shadow.isClosed()) {
                    phone.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, CONNECT_TIMEOUT_MS);
            return;
        }
        drop();
        // unpaired glasses still take the connection but refuse every token
        link = new GlassesLink(this, gatt, uid == null ? null : key,
                state.optInt("protocol", 2) + "/" + state.optString("model"));
    }

    /** The phone authenticated: the link is up. */
    void onLinkUp() {
        main.removeCallbacks(heartbeat);
        main.postDelayed(heartbeat, 1000);
    }

    private void heartbeatTick() {
        if (isConnected()) {
            sendHeartbeat();
            main.postDelayed(heartbeat, HEARTBEAT_MS);
        }
    }

    /** Sends HEARTBEAT_INFO from the state now; false when the link is down. */
    public boolean sendHeartbeat() {
        Intent intent = new Intent(ACTION_HEARTBEAT);
        intent.putExtra("TIME", System.currentTimeMillis());
        intent.putExtra("INTERNAL_STORAGE_TOTAL", state.optLong("internal_total"));
        intent.putExtra("INTERNAL_STORAGE_USED", state.optLong("internal_used"));
        intent.putExtra("EXTERNAL_STORAGE_TOTAL", state.optLong("external_total"));
        intent.putExtra("EXTERNAL_STORAGE_USED", state.optLong("external_used"));
        intent.putExtra("BATTERY_LEVEL", (float) state.optDouble("battery_level"));
        intent.putExtra("BATTERY_CHARGING", state.optBoolean("battery_charging"));
        intent.putExtra("WIFI_ENABLED", state.optBoolean("wifi_enabled"));
        intent.putExtra("WIFI_SSID", state.optString("wifi_ssid", null));
        intent.putExtra("WIFI_RSSI", state.optInt("wifi_rssi"));
        intent.putExtra("WIFI_SECURITY", state.optString("wifi_security", null));
        intent.putExtra(EXTRA_SENDING_PACKAGE, "com.dalvefen.hud.settings");
        return broadcast(intent);
    }

    /** Sends an intent from the glasses to the phone; false when the link is down. */
    public boolean broadcast(Intent intent) {
        GlassesLink l = link;
        if (l == null) {
            return false;
        }
        Intent sent = new Intent(intent);
        if (!sent.hasExtra(EXTRA_SENDING_PACKAGE)) {
            sent.putExtra(EXTRA_SENDING_PACKAGE, CONNECTIVITY_PACKAGE);
        }
        if (sent.getPackage() == null && sent.getComponent() == null) {
            sent.setPackage(context.getPackageName());
        }
        Bundle command = new Bundle();
        command.putString("command", "sendBroadcast");
        command.putParcelable("intent", sent);
        return l.send(command, phoneGzip && state.optBoolean("gzip_ble"));
    }

    /** Unlink from the glasses' side: UNLINK to the phone, then the pairing is forgotten. */
    public void unlink() {
        broadcast(new Intent(ACTION_UNLINK));
        main.post(this::forget);
    }

    /** A command from the phone, on the main looper. */
    void onCommand(Bundle command) {
        String name = command.getString("command", "");
        Intent intent = command.getParcelable("intent");
        if (intent == null || !(name.equals("sendBroadcast") || name.equals("sendOrderedBroadcast"))) {
            Log.i(TAG, "command " + name);
            return;
        }
        Handler handler;
        synchronized (this) {
            received.computeIfAbsent(String.valueOf(intent.getAction()), a -> new ArrayList<>()).add(intent);
            handler = handlers.get(intent.getAction());
        }
        Result result = handler == null ? new Result(0) : handler.handle(intent);
        String id = command.getString("id");
        if (name.equals("sendOrderedBroadcast") && id != null) {
            Bundle reply = new Bundle();
            reply.putString("command", "broadcastResult");
            reply.putString("id", id);
            reply.putString("package", intent.getStringExtra(EXTRA_SENDING_PACKAGE));
            reply.putInt("code", result == null ? 0 : result.code);
            reply.putString("data", result == null ? null : result.data);
            reply.putBundle("extras", result == null ? null : result.extras);
            GlassesLink l = link;
            if (l != null) {
                l.send(reply, phoneGzip && state.optBoolean("gzip_ble"));
            }
        }
    }

    synchronized void onInput(byte[] data) {
        input.add(data);
    }

    /** Forgets the pairing and drops the connection; the glasses no longer advertise. */
    private void forget() {
        Log.i(TAG, "pairing forgotten");
        uid = null;
        key = null;
        withdraw();
        drop();
    }

    private void drop() {
        main.removeCallbacks(heartbeat);
        if (link != null) {
            link.close();
            link = null;
        }
    }

    /** Switches the glasses off: the link drops and they are no longer advertised. */
    public void stop() {
        switchedOn = false;
        withdraw();
        drop();
        synchronized (Glasses.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** Switches the glasses on again after {@link #stop()}, with their state and pairing. */
    public void switchOn() {
        synchronized (Glasses.class) {
            if (instance != null && instance != this) {
                instance.stop();
            }
            instance = this;
        }
        switchedOn = true;
        if (uid != null) {
            advertise();
        }
    }
}
