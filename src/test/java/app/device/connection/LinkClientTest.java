/*
 * Checks two parts of the connection layer under Robolectric. First, a device added to or removed
 * from a DeviceStore must appear in, and then vanish from, the AppManagerClient's session list.
 * Second, JsonBundles must turn a command Bundle that carries a fully loaded Intent into JSON and
 * back without losing any field or extra. The first test relies on store changes reaching the
 * client through the main looper, so the looper is drained after each change before the client is
 * queried.
 */
package app.device.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;


import app.device.connection.json.JsonBundles;
import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerSession;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LinkClientTest {

  @Test
  public void storedDeviceIsALinkedSessionUntilRemoved() {
    Context context = RuntimeEnvironment.getApplication();
    AppManagerClient client = AppManagerClient.getInstance(context);
    // A one-element array lets the anonymous listener write the id it receives; -1 means no
    // session id has arrived yet, and the later assertion compares it with the device id.
    long[] added = {-1};
    client.addListener(new AppManagerClient.ConnectionListenerAdapter() {
      @Override
      public void onSessionIdReceived(long sessionId) {
        added[0] = sessionId;
      }
    });
    // Precondition: with nothing stored, the client has no linked session, so the assertions that
    // follow can only pass because of the device added below.
    assertFalse(client.isLinked());

    DeviceStore store = new DeviceStore(context);
    // The device gets a random UUID, and the type set two lines down is what the session must
    // report back through getModelName.
    Device device = new Device(UUID.randomUUID(), "a2V5");
    device.setName("Glasses");
    device.setType("Blade");
    assertTrue(store.add(device));
    // The client hears of the new device through work queued on the main looper; without idling it
    // here, the session list would still be empty.
    ShadowLooper.idleMainLooper();

    List<AppManagerSession> sessions = client.getSessions();
    assertEquals(1, sessions.size());
    // The cast makes both sides long, so the long overload of assertEquals compares the session id
    // with the device id.
    assertEquals((long) device.getId(), sessions.get(0).getId());
    assertEquals("Blade", sessions.get(0).getModelName());
    assertEquals((long) device.getId(), added[0]);
    assertTrue(client.isLinked());
    // A stored device counts as linked but not connected: no transport is opened in this test, so
    // isConnected must stay false although a session exists.
    assertFalse(client.isConnected());

    // Removal goes through the store, looking the device up by the session id; the looper must be
    // drained again before both the list and the current session read as empty.
    assertTrue(store.remove(store.findById(sessions.get(0).getId())));
    ShadowLooper.idleMainLooper();
    assertTrue(client.getSessions().isEmpty());
    assertNull(client.getSession());
  }

  @Test
  public void intentWithEveryExtraTypeSurvivesJson() throws Exception {
    // The Intent sets action, package, component, data and a category, plus one extra of each
    // scalar and array type, so every kind of value goes through the JSON encoding.
    Intent intent = new Intent("com.dalvefen.action.TEST");
    intent.setPackage("com.dalvefen.hud.home");
    intent.setComponent(new ComponentName("com.dalvefen.hud.home", "com.dalvefen.hud.home.Receiver"));
    intent.setData(Uri.parse("content://x/y"));
    intent.addCategory("cat");
    intent.putExtra("s", "text").putExtra("i", 7).putExtra("l", 1L << 40).putExtra("b", true)
        .putExtra("d", 0.25).putExtra("f", 1.5f).putExtra("bytes", new byte[] {0, -1, 42})
        .putExtra("sa", new String[] {"a", "b"}).putExtra("ia", new int[] {1, 2})
        .putExtra("la", new long[] {3L}).putExtra("za", new boolean[] {true, false});
    Bundle nested = new Bundle();
    nested.putString("inner", "v");
    intent.putExtra("bundle", nested);
    Bundle element = new Bundle();
    element.putInt("n", 1);
    // A Parcelable array whose element is a Bundle checks that array elements keep their type and
    // come back castable to Bundle.
    intent.putExtra("parcels", new Parcelable[] {element});
    Bundle command = new Bundle();
    command.putString("command", "sendBroadcast");
    // Wrapping the Intent in an outer command Bundle tests a Parcelable nested inside a Bundle,
    // not a top-level Intent.
    command.putParcelable("intent", intent);

    // One full round trip: if toJson lost type information, fromJson could not rebuild an Intent
    // under the "intent" key.
    Bundle back = JsonBundles.fromJson(JsonBundles.toJson(command));
    Intent got = back.getParcelable("intent");
    assertEquals("sendBroadcast", back.getString("command"));
    assertEquals(intent.getAction(), got.getAction());
    assertEquals(intent.getPackage(), got.getPackage());
    assertEquals(intent.getComponent(), got.getComponent());
    assertEquals(intent.getData(), got.getData());
    assertTrue(got.hasCategory("cat"));
    assertEquals("text", got.getStringExtra("s"));
    assertEquals(7, got.getIntExtra("i", 0));
    assertEquals(1L << 40, got.getLongExtra("l", 0));
    assertTrue(got.getBooleanExtra("b", false));
    // A delta of 0 demands exact equality; 0.25 and 1.5 are exactly representable in binary, so
    // any difference means the value was altered, not rounded.
    assertEquals(0.25, got.getDoubleExtra("d", 0), 0);
    assertEquals(1.5f, got.getFloatExtra("f", 0), 0);
    assertArrayEquals(new byte[] {0, -1, 42}, got.getByteArrayExtra("bytes"));
    assertArrayEquals(new String[] {"a", "b"}, got.getStringArrayExtra("sa"));
    assertArrayEquals(new int[] {1, 2}, got.getIntArrayExtra("ia"));
    assertArrayEquals(new long[] {3L}, got.getLongArrayExtra("la"));
    assertTrue(got.getBooleanArrayExtra("za")[0]);
    assertEquals("v", got.getBundleExtra("bundle").getString("inner"));
    assertEquals(1, ((Bundle) got.getParcelableArrayExtra("parcels")[0]).getInt("n"));
  }
}
