/*
 * Tests QRGeneratorActivity by filling its fields, running the main looper and decoding the bitmap
 * in the QR image view with ZXing's QRCodeReader. decodeShown polls until a code different from
 * the previous one appears. This lets the Wi-Fi test chain several forms in one activity, each
 * call passing on the text last decoded. wifiCode opens the Wi-Fi form through the toolbar menu,
 * fills it field by field and presses add.
 */
package com.dalvefen.companion.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.dalvefen.companion.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrToolTest {

    /** Runs the main looper until the QR image shows a code other than the one before; its text. */
    static String decodeShown(android.app.Activity activity, String before) throws Exception {
        // There are up to 200 rounds, each 50 ms of looper time plus a 10 ms real sleep: about 10
        // s simulated and 2 s real before giving up.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ImageView image = activity.findViewById(R.id.qr_code);
            // The view or its drawable may not exist yet, so each step tolerates null and the loop
            // polls again.
            BitmapDrawable d = image == null ? null : (BitmapDrawable) image.getDrawable();
            Bitmap b = d == null ? null : d.getBitmap();
            if (b != null) {
                // The bitmap's ARGB pixels are copied into an array, the form RGBLuminanceSource
                // takes.
                int[] pixels = new int[b.getWidth() * b.getHeight()];
                b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
                BinaryBitmap bin = new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)));
                // A bitmap that holds no readable code makes decode throw, which ends the test
                // instead of polling again.
                String text = new QRCodeReader().decode(bin).getText();
                // With before null, any decoded text counts as new.
                if (!text.equals(before)) {
                    return text;
                }
            }
            // The real sleep gives background threads time to produce the next bitmap.
            Thread.sleep(10);
        }
        throw new AssertionError("no new QR code shown");
    }

    /** Fills the Wi-Fi form (security by the spinner's position) and generates its code. */
    private static String wifiCode(QRGeneratorActivity activity, String before, String ssid, int security, int eapMethod,
                                   int phase2, String identity, String password, boolean hidden) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_default);
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_wifi, 0);
        // Idling lets the form switch take effect before its fields are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.et_network_name)).setText(ssid);
        ((Spinner) activity.findViewById(R.id.spinner_security)).setSelection(security);
        // Idling after the security choice updates the views that depend on it before they are
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        // A negative eapMethod means the form has no EAP fields to fill.
        if (eapMethod >= 0) {
            ((Spinner) activity.findViewById(R.id.spinner_eap_method)).setSelection(eapMethod);
            // Idling after the method choice updates the phase-2 choices before one is selected.
            shadowOf(Looper.getMainLooper()).idle();
            ((Spinner) activity.findViewById(R.id.spinner_eap_phase2)).setSelection(phase2);
            ((EditText) activity.findViewById(R.id.et_eap_identity)).setText(identity);
        }
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((SwitchCompat) activity.findViewById(R.id.hidden)).setChecked(hidden);
        activity.findViewById(R.id.btn_wifi_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The previous code is passed on so only a freshly generated one is returned.
        return decodeShown(activity, before);
    }

    @Test
    public void typedTextBecomesAQrCodeThatDecodesBack() throws Exception {
        QRGeneratorActivity activity = Robolectric.buildActivity(QRGeneratorActivity.class).setup().get();
        // The instructions show while nothing has been typed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.instructions).getVisibility());

        ((EditText) activity.findViewById(R.id.data)).setText("Meet at gate 7, 10:30");
        assertEquals("Meet at gate 7, 10:30", decodeShown(activity, null));
        // The instructions are hidden once a code is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.instructions).getVisibility());
    }

    @Test
    public void wifiCodeForEachSecurityTypeDecodesToTheNetwork() throws Exception {
        // One activity serves all six forms. In the first expected code, the ";" in the network
        // name and the ":" in the password are each escaped with a backslash.
        QRGeneratorActivity activity = Robolectric.buildActivity(QRGeneratorActivity.class).setup().get();
        // spinner positions: security WPA, EAP, WEP, none; EAP method PEAP, TTLS, PWD
        String code = check("WIFI:T:WPA;S:My\\;Net;P:pa\\:ss;;",
                wifiCode(activity, null, "My;Net", 0, -1, 0, null, "pa:ss", false));
        // Phase-2 position 1 gives MSCHAPV2 under PEAP but PAP under TTLS, so the phase-2 list
        // depends on the EAP method.
        code = check("WIFI:T:WPA2-EAP;S:Corp;P:secret;E:PEAP;I:bob;PH2:MSCHAPV2;;",
                wifiCode(activity, code, "Corp", 1, 0, 1, "bob", "secret", false));
        // an identity with a domain keeps its backslash, escaped
        code = check("WIFI:T:WPA2-EAP;S:Corp;P:secret;E:TTLS;I:CORP\\\\bob;PH2:PAP;;",
                wifiCode(activity, code, "Corp", 1, 1, 1, "CORP\\bob", "secret", false));
        code = check("WIFI:T:WPA2-EAP;S:Mesh;P:secret;E:PWD;;",
                wifiCode(activity, code, "Mesh", 1, 2, 0, "", "secret", false));
        // A WEP key of digits goes into the code unchanged.
        code = check("WIFI:T:WEP;S:Old;P:0123456789;;",
                wifiCode(activity, code, "Old", 2, -1, 0, null, "0123456789", false));
        // With no security there are no T or P fields, and the hidden switch adds H:true.
        check("WIFI:S:Cafe;H:true;;", wifiCode(activity, code, "Cafe", 3, -1, 0, null, "", true));
    }

    /**
     * The actual value is returned so it can become the next call's before.
     */
    private static String check(String expected, String actual) {
        assertEquals(expected, actual);
        return actual;
    }
}
