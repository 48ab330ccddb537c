package standin;

import android.content.Intent;

import app.device.connection.Glasses;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in glasses, keyboard, touchpad, location, link and text part: a run sends START_INPUT and
 * END_INPUT (from the glasses' keyboard), GPS_GET_POSITION and GPS_DISABLE, and a text to the
 * phone; what the phone sends back (KEYBOARD_DATA, GPS_LOCATION_REPORT, SEND_URL) is in
 * {@link Glasses#received(String)}, and {@link #events()} decodes the touchpad's input bytes.
 */
public class HudInput {
    public static final String START_INPUT = "com.dalvefen.keyboard.START_INPUT";
    public static final String END_INPUT = "com.dalvefen.keyboard.END_INPUT";
    public static final String KEYBOARD_DATA = "com.dalvefen.keyboard.KEYBOARD_DATA";
    public static final String KEYBOARD_PACKAGE = "com.dalvefen.keyboard.ime";
    public static final String GPS_GET_POSITION = "com.dalvefen.connectivity.GPS_GET_POSITION";
    public static final String GPS_DISABLE = "com.dalvefen.connectivity.GPS_DISABLE";
    public static final String GPS_LOCATION_REPORT = "com.dalvefen.connectivity.GPS_LOCATION_REPORT";
    public static final String SEND_URL = "com.dalvefen.connectivity.action.SEND_URL";
    public static final String SEND_DATA = "com.dalvefen.connectivity.action.SEND_DATA";

    private final Glasses glasses;
    private long timestamp;

    public HudInput(Glasses glasses) {
        this.glasses = glasses;
    }

    /** A text field on the glasses got the focus: the keyboard asks the phone for text. */
    public boolean startInput(String text, int cursor) {
        Intent intent = new Intent(START_INPUT);
        intent.putExtra("type", android.text.InputType.TYPE_CLASS_TEXT);
        intent.putExtra("text", text);
        intent.putExtra("cursor", cursor);
        return keyboard(intent);
    }

    public boolean endInput() {
        return keyboard(new Intent(END_INPUT));
    }

    private boolean keyboard(Intent intent) {
        intent.putExtra("timestamp", ++timestamp);
        intent.putExtra(Glasses.EXTRA_SENDING_PACKAGE, KEYBOARD_PACKAGE);
        return glasses.broadcast(intent);
    }

    /** The glasses want the phone's position: interval in ms and displacement in m, 0 for once. */
    public boolean getPosition(long interval, float displacement) {
        Intent intent = new Intent(GPS_GET_POSITION);
        intent.putExtra("interval", interval);
        intent.putExtra("displacement", displacement);
        return glasses.broadcast(intent);
    }

    public boolean disableGps() {
        return glasses.broadcast(new Intent(GPS_DISABLE));
    }

    /** Text from the glasses, shown on the phone with Copy and Share. */
    public boolean sendText(String text) {
        return glasses.broadcast(new Intent(SEND_DATA).putExtra("text", text));
    }

    /**
     * The input bytes the phone wrote, decoded: "key CODE", "down CODE", "up CODE" (Linux input
     * key codes), "move DX,DY", "scroll X,Y", "scroll-start", "scroll-end".
     */
    public List<String> events() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] write : glasses.input()) {
            all.write(write, 0, write.length);
        }
        byte[] b = all.toByteArray();
        List<String> events = new ArrayList<>();
        for (int i = 0; i < b.length; ) {
            int type = b[i];
            if ((type == 1 || type == 3 || type == 4) && i + 2 < b.length) {
                int code = ((b[i + 1] & 0xff) << 8) | (b[i + 2] & 0xff);
                events.add((type == 1 ? "key " : type == 3 ? "down " : "up ") + code);
                i += 3;
            } else if ((type == 2 || type == 5) && i + 2 < b.length) {
                events.add((type == 2 ? "move " : "scroll ") + b[i + 1] + "," + b[i + 2]);
                i += 3;
            } else if (type == 6 || type == 7) {
                events.add(type == 6 ? "scroll-start" : "scroll-end");
                i += 1;
            } else {
                events.add("unknown " + type);
                i += 1;
            }
        }
        return events;
    }
}
