/*
 * Walks the first-time setup activity through its screens with a Glasses instance and checks the
 * text each screen shows. start prepares the phone, starts the glasses with an optional model and
 * opens FTUEActivity. link then goes from the welcome screen past the terms to the QR code, lets
 * the glasses pair from it, and runs the phone three seconds. Each tap asserts that its button is
 * visible, clicks it, runs 300 ms and returns the screen text for the next check. The tests cover
 * the default model, a model with a shorter path and no skip button, and glasses of a newer
 * protocol, which end up forgotten.
 */
package com.dalvefen.companion.ftue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.device.connection.DeviceStore;
import app.device.connection.Glasses;
import standin.Phone;
import standin.StartApp;

/**
 * First-time setup with the stand-in glasses: each step in the order of the graph's actions, the
 * pairing from the QR code on screen, the new name sent to the glasses, then the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FtueTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Glasses glasses;
    private Phone phone;

    @After
    public void tearDown() {
        glasses.stop();
    }

    private Activity start(String model) throws Exception {
        StartApp.preparePhone(app);
        glasses = Glasses.start(app);
        if (model != null) {
            glasses.state().put("model", model);
        }
        phone = new Phone(app);
        phone.start(new Intent(app, FTUEActivity.class));
        // The activity returned by run is used as the setup screen by every later call.
        return phone.run(100);
    }

    private String tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Asserting visibility before clicking makes a step reached in the wrong order fail here
        // instead of clicking a hidden button.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        phone.run(300);
        return phone.screenText();
    }

    /** Welcome to the QR code; the glasses pair from it and the link is verified. */
    private Activity link(Activity ftue) {
        tap(ftue, R.id.link_button);
        // Waits up to three seconds for the terms screen rather than running a fixed time.
        assertTrue(phone.runUntilShown("Terms of use", 3000).contains("Terms of use"));
        tap(ftue, R.id.nav_button_right);

        ImageView qr = ftue.findViewById(R.id.qr_code);
        // Polls in 50 ms steps, at most 40 times (two seconds), until the QR image has been drawn;
        // the assertion after the loop fails if it never is.
        for (int i = 0; i < 40 && qr.getDrawable() == null; i++) {
            phone.run(50);
        }
        assertNotNull(qr.getDrawable());
        // Pairing starts from the glasses' side, by reading the QR image shown on the phone.
        glasses.pairFrom(qr);
        phone.run(3000);
        return ftue;
    }

    @Test
    public void setupPairsFromTheQrCodeRenamesTheGlassesAndOpensMain() throws Exception {
        Activity ftue = link(start(null));

        assertEquals("Your Blade is linked", ((TextView) ftue.findViewById(R.id.linked_message)).getText().toString());
        // Linking stores exactly one device.
        assertEquals(1, new DeviceStore(app).findAll().size());
        tap(ftue, R.id.nav_button_right);

        EditText name = ftue.findViewById(R.id.blade_name);
        assertEquals(glasses.state().getString("name"), name.getText().toString());
        name.setText("Lab glasses");
        tap(ftue, R.id.nav_button_right);
        // Only the last PUT_SETTING is checked, since the name step is the latest one to send a
        // setting; its id extra names the setting.
        List<Intent> put = glasses.received("com.dalvefen.action.PUT_SETTING");
        assertEquals("NAME", put.get(put.size() - 1).getStringExtra("id"));
        assertEquals("Lab glasses", glasses.state().getString("name"));

        // notifications, the gestures slider, voice
        assertNotNull(ftue.findViewById(R.id.rv_apps));
        assertTrue(tap(ftue, R.id.nav_button_right).contains("Goes to the first app"));
        tap(ftue, R.id.nav_button_right);
        // The third tap after the name screen should reach the final screen.
        assertTrue(tap(ftue, R.id.nav_button_right).contains("All set"));

        // The center button on the final screen leaves setup, and after a second the phone's
        // current activity is MainActivity.
        tap(ftue, R.id.nav_button_center);
        assertEquals(MainActivity.class, phone.run(1000).getClass());
    }

    @Test
    public void anM400GoesFromItsNameToItsOwnCongratulations() throws Exception {
        Activity ftue = link(start("Dalvefen M400"));
        assertEquals("Your M400 is linked", ((TextView) ftue.findViewById(R.id.linked_message)).getText().toString());
        tap(ftue, R.id.nav_button_right);
        // no skip on the M models
        assertEquals(View.GONE, ftue.findViewById(R.id.nav_button_center).getVisibility());
        assertTrue(tap(ftue, R.id.nav_button_right).contains("All set. Your M400 is ready."));
    }

    @Test
    public void glassesOfANewerProtocolAskForAnUpdateAndAreForgotten() throws Exception {
        Activity ftue = start(null);
        // The protocol is raised after setup opens but before the glasses pair from the QR code.
        glasses.state().put("protocol", 3);
        link(ftue);

        String text = phone.screenText();
        assertTrue(text, text.contains("Update needed"));
        assertTrue(text, text.contains("Link glasses"));
        // The glasses that were refused leave no stored device behind.
        assertEquals(0, new DeviceStore(app).findAll().size());
    }
}
