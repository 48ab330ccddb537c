/*
 * Checks how the phone's location reaches paired glasses, both on request and through
 * LocationHelper's repeating updates. setUp prepares the phone, pairs a Glasses instance and idles
 * until the link is up. at feeds a GPS fix to the shadow LocationManager and idles, and reports
 * returns the location reports the glasses have received. The helper tests count reports after
 * each fix to tell whether updates run in this process, run in the foreground LocationService, or
 * have stopped. Each test makes several start and stop calls in a row on the helper returned by
 * getInstance.
 */
package com.dalvefen.companion.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import app.device.connection.Glasses;

import com.dalvefen.companion.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.HudInput;
import standin.ShadowServiceBinding;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Glasses glasses;
    private LocationManager locationManager;
    /**
     * Epoch milliseconds for the fixes; at adds 600,000 (ten minutes) before each fix, so the
     * first is stamped 1,600,000,600,000 and every later one is newer.
     */
    private long time = 1_600_000_000_000L;

    @Before
    public void setUp() {
        StartApp.preparePhone(app);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        glasses = Glasses.start(app);
        StartApp.pair(app, glasses);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(glasses.isConnected());
    }

    private void at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time += 600_000);
        // simulateLocation hands the fix to the listeners registered with this LocationManager.
        shadowOf(locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private List<Intent> reports() {
        return glasses.received(HudInput.GPS_LOCATION_REPORT);
    }

    @Test
    public void glassesAskingForThePositionGetThePhonesLocationOrTheError() {
        at(52.520008, 13.404954);
        HudInput input = new HudInput(glasses);
        assertTrue(input.getPosition(0, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A report holds seven comma-separated fields, with latitude at index 3 and longitude at
        // index 4.
        String[] fields = reports().get(0).getStringExtra("data").split(",");
        assertEquals(7, fields.length);
        assertEquals(52.520008, Double.parseDouble(fields[3]), 1e-6);
        assertEquals(13.404954, Double.parseDouble(fields[4]), 1e-6);

        // Once background location is denied, the next request is answered by a report with an
        // error extra.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        input.getPosition(0, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.location_error_no_permissions), reports().get(1).getStringExtra("error"));
    }

    @Test
    public void helperReportsOnceInProcessOrThroughTheServiceUntilStopped() {
        LocationHelper helper = LocationHelper.getInstance(app);
        at(1, 1);
        // An interval of zero gives one report from the latest fix and no further updates, as the
        // next fix adds none.
        helper.start(0, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, reports().size());
        at(2, 2);
        assertEquals(1, reports().size());

        // a long interval: updates in this process
        helper.start(1_800_000L, 0);
        at(3, 3);
        // 1,800,000 ms is thirty minutes; this fix gives a second report, and after stop the next
        // one gives none.
        assertEquals(2, reports().size());
        helper.stop();
        at(4, 4);
        assertEquals(2, reports().size());

        // a short interval: the foreground service
        helper.start(60_000L, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The running service is reached through ShadowServiceBinding to check its foreground
        // notification.
        LocationService service = ShadowServiceBinding.running(LocationService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        at(5, 5);
        assertEquals(3, reports().size());
        // Coordinates are written with six decimals, so the fix at 5,5 reads 5.000000,5.000000.
        assertTrue(reports().get(2).getStringExtra("data").contains("5.000000,5.000000"));
        helper.stop();
        at(6, 6);
        assertEquals(3, reports().size());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stopping also takes the service out of the foreground and removes notification 2.
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void helperRunsOneKindOfUpdatesAtATime() {
        LocationHelper helper = LocationHelper.getInstance(app);
        // the link drops before the service is bound: it never starts
        helper.start(60_000L, 0);
        helper.stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        at(1, 1);
        assertEquals(0, reports().size());

        // in this process, then the service: one report a fix
        helper.start(1_800_000L, 0);
        helper.start(60_000L, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        at(2, 2);
        // A single report for this fix shows that the in-process updates ended when the service
        // started.
        assertEquals(1, reports().size());

        // the service with a displacement, then the same interval without: updates in this process
        helper.start(1_800_000L, 5f);
        helper.start(1_800_000L, 0);
        at(3, 3);
        assertEquals(2, reports().size());
        // Report index 1 being the 3,3 fix shows that this fix produced exactly one report.
        assertTrue(reports().get(1).getStringExtra("data").contains("3.000000,3.000000"));
    }
}
