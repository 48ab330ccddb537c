/*
 * Robolectric tests of the link between the phone and the in-process Glasses simulation. The
 * glasses pair from a QR payload and the phone stores a Device record, each side with its own key.
 * Matching keys must connect, allow signed broadcasts split over many chunks, and allow requests
 * and answers. Differing keys must leave both sides disconnected.
 */
package app.device.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerResultCallback;
import app.device.connection.manager.AppManagerSession;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private Glasses glasses;
  private AppManagerClient client;

  @Before
  public void setUp() {
    glasses = Glasses.start(context);
    client = AppManagerClient.getInstance(context);
  }

  private static String newKey() {
    // A fresh 32-byte random key, Base64-encoded without line breaks, for each pairing.
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    return Base64.encodeToString(key, Base64.NO_WRAP);
  }

  /** The glasses pair from the QR text; the phone stores the record with phoneKey. */
  private void pairAndStore(String glassesKey, String phoneKey) {
    UUID uid = UUID.randomUUID();
    glasses.pairFromPayload(Device.buildPayload(uid, glassesKey));
    assertTrue(new DeviceStore(context).add(new Device(uid, phoneKey)));
    // Advances the main looper by 3 seconds and runs the tasks that come due, so the handshake
    // started by pairing ends before any assertion.
    ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
  }

  private static AppManagerResultCallback collect(List<Object[]> results) {
    return new AppManagerResultCallback() {
      @Override
      public void onResult(Context context, Intent intent) {
        // getResultExtras(true) gives an empty bundle when there are no extras, so the bundle read
        // later is never null.
        results.add(new Object[] {getResultCode(), getResultExtras(true)});
      }
    };
  }

  @Test
  public void pairedGlassesAnswerRequestsAndSignTheirBroadcasts() {
    String key = newKey();
    // The same key on both sides is what lets the link come up.
    pairAndStore(key, key);
    assertTrue(client.isConnected());
    assertTrue(glasses.isConnected());
    AppManagerSession session = client.getSession();
    assertEquals("Blade", session.getModelName());

    // a broadcast from the glasses arrives signed with the pairing key, whole across many chunks
    byte[] big = new byte[3000];
    new SecureRandom().nextBytes(big);
    List<Intent> got = new ArrayList<>();
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        got.add(intent);
      }
    }, new IntentFilter("com.dalvefen.action.TEST"));
    assertTrue(glasses.broadcast(new Intent("com.dalvefen.action.TEST").putExtra("data", big)));
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    assertEquals(1, got.size());
    assertArrayEquals(big, got.get(0).getByteArrayExtra("data"));
    // The broadcast is credited to the glasses' connectivity package and to the current session.
    assertEquals("com.dalvefen.hud.connectivity", AppManagerClient.getPackageName(got.get(0)));
    assertEquals(session, client.getSession(got.get(0)));
    assertTrue(client.verify(got.get(0)));
    // Replacing the verification extra makes verify() fail.
    got.get(0).putExtra("com.dalvefen.connectivity.extra.VERIFY_DATA", new byte[16]);
    assertFalse(client.verify(got.get(0)));

    // requests: a known action answers with its result, an unknown one with 0 (gzipped both ways)
    new DeviceStore(context).setCompressionEnabled(true);
    List<Object[]> results = new ArrayList<>();
    Intent caps = new Intent("com.dalvefen.connectivity.action.GET_CAPABILITIES").setPackage("com.dalvefen.hud.connectivity");
    assertTrue(client.sendRequest(session, caps, collect(results)));
    assertTrue(client.sendRequest(session, new Intent("com.dalvefen.action.NOTHING").putExtra("data", big), collect(results)));
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    assertEquals(2, results.size());
    // Answers arrive in the order the requests were sent: code 1 for the capabilities request and
    // 0 for the unknown action.
    assertEquals(1, results.get(0)[0]);
    assertArrayEquals(new String[] {"com.dalvefen.connectivity.P2P", "com.dalvefen.connectivity.action.SEND_URL",
        "com.dalvefen.connectivity.FILE_TRANSFER", "com.dalvefen.apps.action.CANCEL_INSTALL"},
        ((android.os.Bundle) results.get(0)[1]).getStringArray("CAPABILITIES"));
    assertEquals(0, results.get(1)[0]);
    // The glasses recorded the unknown request with its payload intact after the compressed
    // transfer.
    assertArrayEquals(big, glasses.received("com.dalvefen.action.NOTHING").get(0).getByteArrayExtra("data"));
  }

  @Test
  public void wrongKeyIsRefused() {
    List<Intent> connected = new ArrayList<>();
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        connected.add(intent);
      }
    }, new IntentFilter("com.dalvefen.connectivity.action.DEVICE_CONNECTED"));
    // Two independent random keys, so the two sides cannot agree.
    pairAndStore(newKey(), newKey());
    assertFalse(client.isConnected());
    assertFalse(glasses.isConnected());
    // Neither side broadcast a connection.
    assertTrue(connected.isEmpty());
  }
}
