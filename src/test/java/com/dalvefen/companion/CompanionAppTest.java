/*
 * Pairs and connects a Glasses instance with the CompanionApp before each test, then checks what
 * the app learns on connecting and what an unlink from the glasses clears. Data flows both ways:
 * the phone's INIT_DATA goes to the glasses, and the glasses' state comes back. That state covers
 * name, serial, build, capabilities, battery and Wi-Fi, and is read through InitData, DeviceStatus
 * and the app's LiveData.
 */
package com.dalvefen.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.device.connection.DeviceStore;
import app.device.connection.Glasses;
import standin.StartApp;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CompanionAppTest {

  private final CompanionApp app = (CompanionApp) RuntimeEnvironment.getApplication();
  private Glasses glasses;

  @Before
  public void pairAndConnect() {
    glasses = Glasses.start(app);
    StartApp.pair(app, glasses);
    // Three seconds of main-looper time lets pairing, connection and the INIT_DATA exchange finish
    // before any test body runs.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
  }

  @Test
  public void connectedGlassesFillTheAppState() throws Exception {
    assertEquals(CompanionApp.LinkState.CONNECTED, app.getLinkState().getValue());
    // the phone's INIT_DATA went out on connect, and the glasses' own came back
    Intent sent = glasses.received("com.dalvefen.connectivity.action.INIT_DATA").get(0);
    assertEquals("Android", sent.getStringExtra("os"));
    assertEquals(glasses.state().getString("name"), app.getInitData().getValue().getName());
    assertEquals(glasses.state().getString("serial"), InitData.getSerial(app));
    assertEquals(Long.parseLong(glasses.state().getString("build")), InitData.getBuild(app));
    assertTrue(app.hasCapability("com.dalvefen.connectivity.P2P"));
    assertFalse(app.hasCapability("com.dalvefen.connectivity.NOTHING"));
    assertEquals(82, DeviceStatus.getBatteryPercent(app));
    assertEquals("HomeNet", DeviceStatus.getWifiSsid(app));

    // The glasses store the battery level as a fraction and the app reports a whole percentage, so
    // 0.4 becomes 40.
    glasses.state().put("battery_level", 0.4);
    glasses.sendHeartbeat();
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(40, DeviceStatus.getBatteryPercent(app));
    // a heartbeat older than the last one is dropped
    glasses.broadcast(new Intent("com.dalvefen.settings.action.HEARTBEAT_INFO").putExtra("TIME", 1L)
        .putExtra("BATTERY_LEVEL", 0.1f));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    // Had the stale heartbeat with its earlier TIME been applied, its 0.1 level would read as 10
    // here.
    assertEquals(40, DeviceStatus.getBatteryPercent(app));
  }

  @Test
  public void unlinkFromTheGlassesClearsTheStoredDevice() {
    glasses.unlink();
    // Three seconds lets the unlink reach the app; afterwards the stored device, link state,
    // capabilities and status LiveData must all be reset.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    assertTrue(new DeviceStore(app).findAll().isEmpty());
    assertEquals(CompanionApp.LinkState.NOT_LINKED, app.getLinkState().getValue());
    assertNull(app.getCapabilities().getValue());
    assertNull(CompanionApp.getStatusLiveData(app).getValue());
  }
}
