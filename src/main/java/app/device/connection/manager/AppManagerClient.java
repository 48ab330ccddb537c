package app.device.connection.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;

import app.device.connection.ConnectivityContract.Devices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's client of the link provider at content://com.dalvefen.connectivity: the linked devices
 * as sessions, intents sent to them, requests with their results, and the link's events.
 */
public class AppManagerClient {

  private static final String EXTRA_DEVICE_ID = "com.dalvefen.connectivity.extra.DEVICE_ID";
  private static final String ACTION_RESULT = "com.dalvefen.connectivity.action.ORDERED_BROADCAST_RESULT";

  /** The link's events; each method has an empty default, so a listener takes only what it needs. */
  public interface ConnectionListener {
    default void onConnected(AppManagerSession session) {}

    default void onDisconnected(AppManagerSession session) {}

    default void onDeviceDisconnected(AppManagerSession session) {}

    default void onSessionOpened(AppManagerSession session) {}

    default void onSessionIdReceived(long sessionId) {}

    default void onSessionUpdated(AppManagerSession session) {}

    default void onSessionChanged(AppManagerSession session) {}

    default void onSessionClosed(AppManagerSession session) {}

    /** Any change of the link, with the time it was seen. */
    default void onStatusChanged(long timestamp) {}
  }

  public static class ConnectionListenerAdapter implements ConnectionListener {
  }

  private static AppManagerClient instance;

  private final Context context;
  private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<String, AppManagerResultCallback> pending = new HashMap<>();

  public static synchronized AppManagerClient getInstance(Context context) {
    // one per application (a test run makes a new one per test)
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new AppManagerClient(context.getApplicationContext());
    }
    return instance;
  }

  private AppManagerClient(Context context) {
    this.context = context;

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.dalvefen.connectivity.action.DEVICE_ADDED");
    filter.addAction("com.dalvefen.connectivity.action.DEVICE_REMOVED");
    filter.addAction("com.dalvefen.connectivity.action.DEVICE_CHANGED");
    filter.addAction("com.dalvefen.connectivity.action.DEVICE_CONNECTED");
    filter.addAction("com.dalvefen.connectivity.action.DEVICE_DISCONNECTED");
    context.registerReceiver(deviceReceiver, filter);
    context.registerReceiver(resultReceiver, new IntentFilter(ACTION_RESULT));
  }

  private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      long id = intent.getLongExtra(EXTRA_DEVICE_ID, -1);
      AppManagerSession session = findSession(id);
      String action = intent.getAction();
      for (ConnectionListener listener : listeners) {
        switch (action) {
          case "com.dalvefen.connectivity.action.DEVICE_ADDED":
            listener.onSessionIdReceived(id);
            listener.onSessionOpened(session);
            break;
          case "com.dalvefen.connectivity.action.DEVICE_REMOVED":
            listener.onSessionClosed(session);
            break;
          case "com.dalvefen.connectivity.action.DEVICE_CHANGED":
            listener.onSessionUpdated(session);
            listener.onSessionChanged(session);
            break;
          case "com.dalvefen.connectivity.action.DEVICE_CONNECTED":
            listener.onConnected(session);
            break;
          case "com.dalvefen.connectivity.action.DEVICE_DISCONNECTED":
            listener.onDisconnected(session);
            listener.onDeviceDisconnected(session);
            break;
        }
        listener.onStatusChanged(System.currentTimeMillis());
      }
    }
  };

  private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      AppManagerResultCallback callback;
      synchronized (pending) {
        callback = pending.remove(intent.getStringExtra("com.dalvefen.connectivity.extra.BROADCAST_ID"));
      }
      if (callback != null) {
        callback.deliver(context, intent,
            intent.getIntExtra("com.dalvefen.connectivity.extra.BROADCAST_RESULT_CODE", 0),
            intent.getStringExtra("com.dalvefen.connectivity.extra.BROADCAST_RESULT_DATA"),
            intent.getBundleExtra("com.dalvefen.connectivity.extra.BROADCAST_RESULT_EXTRAS"));
      }
    }
  };

  private AppManagerSession findSession(long id) {
    for (AppManagerSession session : getSessions()) {
      if (session.getId() == id) {
        return session;
      }
    }
    return id == -1 ? null : new AppManagerSession(id, null, null);
  }

  private Bundle call(String method, String arg, Bundle extras) {
    try {
      return context.getContentResolver().call(Devices.devicesUri, method, arg, extras);
    } catch (IllegalArgumentException e) {
      // no provider
      return null;
    }
  }

  /** The linked devices. */
  public List<AppManagerSession> getSessions() {
    Bundle result = call("getDevices", null, null);
    if (result == null) {
      return Collections.emptyList();
    }
    Parcelable[] devices = result.getParcelableArray("devices");
    List<AppManagerSession> sessions = new ArrayList<>();
    if (devices != null) {
      for (Parcelable p : devices) {
        Bundle b = (Bundle) p;
        sessions.add(new AppManagerSession(b.getLong("id"), b.getString("name"), b.getString("type")));
      }
    }
    return sessions;
  }

  /** The linked device, or null when none is linked. */
  public AppManagerSession getSession() {
    List<AppManagerSession> sessions = getSessions();
    return sessions.isEmpty() ? null : sessions.get(0);
  }

  /** The device that an intent received from the link came from, or null. */
  public AppManagerSession getSession(Intent intent) {
    long id = intent.getLongExtra(EXTRA_DEVICE_ID, -1);
    return id == -1 ? null : findSession(id);
  }

  public boolean isLinked() {
    return !getSessions().isEmpty();
  }

  public boolean isConnected() {
    Bundle result = call("isConnected", null, null);
    return result != null && result.getBoolean("connected");
  }

  /** Sends an intent to every linked device; true when one took it. */
  public boolean sendIntent(Intent intent) {
    return send(null, intent);
  }

  /** Sends an intent to one device; true when it took it. */
  public boolean sendIntent(AppManagerSession session, Intent intent) {
    return session != null && send(String.valueOf(session.getId()), intent);
  }

  private boolean send(String deviceId, Intent intent) {
    Bundle extras = new Bundle();
    extras.putParcelable("intent", intent);
    Bundle result = call("sendBroadcast", deviceId, extras);
    return result != null && result.getBoolean("success");
  }

  /** The result of a request: the result code and extras that the device's receivers set. */
  public static class Result {
    public final int resultCode;
    public final Bundle extras;

    Result(int resultCode, Bundle extras) {
      this.resultCode = resultCode;
      this.extras = extras;
    }
  }

  /**
   * Sends an intent to one device as an ordered broadcast there; the callback gets the result that
   * its receivers set. False when the request could not be sent; the callback is then not called.
   */
  public boolean sendRequest(AppManagerSession session, Intent intent, AppManagerResultCallback callback) {
    if (session == null) {
      return false;
    }
    String id = UUID.randomUUID().toString();
    synchronized (pending) {
      pending.put(id, callback);
    }
    Bundle extras = new Bundle();
    extras.putParcelable("intent", intent);
    extras.putString("id", id);
    Bundle result = call("sendOrderedBroadcast", String.valueOf(session.getId()), extras);
    if (result == null || !result.getBoolean("success")) {
      synchronized (pending) {
        pending.remove(id);
      }
      return false;
    }
    return true;
  }

  /**
   * Sends a request and waits up to ten seconds for its result; not to be called on the main
   * thread, which delivers the result.
   */
  public Result sendRequest(AppManagerSession session, Intent intent) throws IOException, InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    Result[] result = new Result[1];
    boolean sent = sendRequest(session, intent, new AppManagerResultCallback() {
      @Override
      public void onResult(Context context, Intent intent) {
        result[0] = new Result(getResultCode(), getResultExtras(true));
        done.countDown();
      }
    });
    if (!sent) {
      throw new IOException("request not sent");
    }
    if (!done.await(10, TimeUnit.SECONDS)) {
      throw new IOException("no result from the device");
    }
    return result[0];
  }

  /** Whether an intent really came from a linked device (its signature checks out). */
  public boolean verify(Intent intent) {
    Bundle extras = new Bundle();
    extras.putParcelable("intent", intent);
    Bundle result = call("verify", null, extras);
    return result != null && result.getBoolean("verified");
  }

  public void addListener(ConnectionListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(ConnectionListener listener) {
    listeners.remove(listener);
  }

  /** The package on the device that sent an intent received from the link. */
  public static String getPackageName(Intent intent) {
    return intent.getStringExtra("com.dalvefen.connectivity.extra.SENDING_PACKAGE");
  }
}
