/*
 * Drives the main screen's home tab through a Glasses instance and checks the text each view
 * shows. Each test calls start, which prepares the phone, starts the glasses, optionally sets
 * their model, switches them on, pairs them, opens MainActivity and then runs the phone for three
 * seconds. The tests then change the glasses' state, send a heartbeat or stop the glasses, advance
 * the phone's clock and read views through text. The glasses field is shared by the test and
 * tearDown, which stops the glasses after each test.
 */
package com.dalvefen.companion.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.connection.Glasses;
import standin.Phone;
import standin.StartApp;

/**
 * The home tab shows the glasses' name, battery, storage, Wi-Fi and link from the link's live data.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Glasses glasses;
    private Phone phone;
    private MainActivity main;

    @After
    public void tearDown() {
        glasses.stop();
    }

    /**
     * Returns an empty string for any view that is not VISIBLE, so an assertion on a hidden view
     * compares against "" rather than against stale text.
     */
    private String text(int id) {
        TextView view = main.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private void start(String model) throws Exception {
        StartApp.preparePhone(app);
        glasses = Glasses.start(app);
        // The model is written into the glasses' state before they are switched on and paired;
        // null leaves the state's own model as it is.
        if (model != null) {
            glasses.state().put("model", model);
        }
        StartApp.switchOn(app, glasses);
        StartApp.pair(app, glasses);
        phone = new Phone(app);
        main = (MainActivity) phone.start(new Intent(app, MainActivity.class));
        // Three seconds of phone time pass before any assertion, so pairing and the first screen
        // have had time to settle.
        phone.run(3000);
    }

    @Test
    public void homeShowsTheGlassesValuesAndFollowsThem() throws Exception {
        start(null);
        assertEquals(glasses.state().getString("name"), text(R.id.tv_blade_name));
        // A level of 0.5 should read 50%, internal 900 of 1000 should read 90%, and external 500
        // of 2000 should read 25%. None of these reach the phone until the heartbeat below carries
        // them.
        glasses.state().put("battery_level", 0.5).put("battery_charging", true)
                .put("internal_total", 1000).put("internal_used", 900)
                .put("external_total", 2000).put("external_used", 500)
                .put("wifi_ssid", "Lab");
        glasses.sendHeartbeat();
        phone.run(500);

        assertEquals("50%", text(R.id.tv_battery_percent));
        assertEquals("Battery (charging)", text(R.id.tv_battery_label));
        assertEquals("90%", text(R.id.tv_internal_memory_percent));
        assertEquals("25%", text(R.id.tv_micros_sd_percent));
        assertEquals("Lab", text(R.id.tv_wifi_name));
        assertEquals("Blade connected", text(R.id.tv_bluetooth_status));

        // An empty SSID with Wi-Fi disabled should give the Wi-Fi off status, and a level of 0.04
        // gives 4%, which is under the blinking threshold.
        glasses.state().put("wifi_ssid", "").put("wifi_enabled", false).put("battery_level", 0.04).put("battery_charging", false);
        glasses.sendHeartbeat();
        phone.run(200);
        assertEquals("Wi-Fi off", text(R.id.tv_wifi_status));
        assertEquals("4%", text(R.id.tv_battery_percent));
        // at 5 % or less the battery bar blinks: empty, then the level again, a second each
        ProgressBar battery = main.findViewById(R.id.battery_progress);
        phone.run(1000);
        assertEquals(0, battery.getProgress());
        phone.run(1000);
        assertEquals(4, battery.getProgress());

        // Stopping the glasses mid-test moves the status to the second status view, not the one
        // read while connected.
        glasses.stop();
        phone.run(500);
        assertEquals("Blade not connected", text(R.id.tv_bluetooth_status_2));
    }

    @Test
    public void glassesSwitchedOffAndOnAgainReconnectByThemselves() throws Exception {
        start(null);
        glasses.stop();
        phone.run(500);
        assertEquals("Blade not connected", text(R.id.tv_bluetooth_status_2));

        // The new level is set while the glasses are off, so 70% can only appear through a
        // heartbeat sent after the reconnect.
        glasses.state().put("battery_level", 0.7);
        glasses.switchOn();
        // waitFor polls the condition instead of running a fixed time, because the reconnect is
        // left to the app.
        Phone.waitFor("the link back", () -> "Blade connected".equals(text(R.id.tv_bluetooth_status)));
        Phone.waitFor("a heartbeat", () -> "70%".equals(text(R.id.tv_battery_percent)));
    }

    @Test
    public void anM400HasNoMicroSdRow() throws Exception {
        start("Dalvefen M400");
        // The model set in start removes the microSD row entirely (GONE, not just hidden text) and
        // changes the connected label.
        assertEquals(View.GONE, main.findViewById(R.id.row_microsd).getVisibility());
        assertEquals("M400 connected", text(R.id.tv_bluetooth_status));
    }
}
