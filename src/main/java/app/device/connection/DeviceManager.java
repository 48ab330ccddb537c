/*
 * Keeps one DeviceConnection per Device and syncs the list with the provider's devices URI. A
 * change to a single-device URI re-reads that row from DeviceStore. If the row is gone, the
 * matching connection is removed. If it is known by equals, the name is copied over and
 * DEVICE_CHANGED is broadcast. Otherwise a new connection is made through the subclass's
 * createConnection. Adding and removing broadcast DEVICE_ADDED and DEVICE_REMOVED, and every
 * access to the list locks on the manager.
 */
package app.device.connection;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DeviceManager {
  private Context context;

  private List<DeviceConnection> devices = new ArrayList<>();

  protected DeviceManager(Context context) {
    this.context = context;

    // notifyForDescendants is true, so changes to child URIs such as devices/<id> reach the
    // observer.
    context.getContentResolver().registerContentObserver(
      ConnectivityContract.Devices.devicesUri,
      true,
      new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
          // Only two-segment paths, a collection plus an id, are handled; changes to the whole
          // collection are ignored.
          if (uri.getPathSegments().size() == 2) {
            long deviceId = Long.parseLong(uri.getLastPathSegment(), 10);
            Device newDevice = new DeviceStore(getContext()).findById(deviceId);
            if (newDevice == null) {
              // Iterates the snapshot from getDevices, so removing a device here does not disturb
              // the loop.
              for (Device device : getDevices()) {
                if (device.getId() == deviceId) {
                  removeDevice(device);
                  break;
                }
              }
            } else {
              for (Device device : getDevices()) {
                // Matching is by equals, and the name is the only field copied; the return skips
                // addDevice.
                if (device.equals(newDevice)) {
                  device.setName(newDevice.getName());

                  Intent intent = new Intent("com.dalvefen.connectivity.action.DEVICE_CHANGED");
                  intent.putExtra("com.dalvefen.connectivity.extra.DEVICE_ID", device.getId().longValue());
                  getContext().sendBroadcast(intent);

                  return;
                }
              }
              addDevice(newDevice);
            }
          }
        }
      }
    );
  }

  private synchronized void removeDevice(Device device) {
    DeviceConnection connection = findDevice(device);
    // Receivers are unregistered before the connection is dropped; the broadcast is sent only if a
    // connection was found.
    if (connection != null) {
      connection.unregisterReceivers();
      devices.remove(connection);

      Intent intent = new Intent("com.dalvefen.connectivity.action.DEVICE_REMOVED");
      intent.putExtra("com.dalvefen.connectivity.extra.DEVICE_ID", device.getId().longValue());
      getContext().sendBroadcast(intent);
    }
  }

  protected synchronized void addDevice(Device device) {
    // Null and duplicate devices, judged by equals through findDevice, are ignored.
    if (device != null && !containsDevice(device)) {
      devices.add(createConnection(device));

      Intent intent = new Intent("com.dalvefen.connectivity.action.DEVICE_ADDED");
      intent.putExtra("com.dalvefen.connectivity.extra.DEVICE_ID", device.getId().longValue());
      getContext().sendBroadcast(intent);
    }
  }

  protected abstract DeviceConnection createConnection(Device device);

  synchronized DeviceConnection findById(long deviceId) {
    for (DeviceConnection connection : devices) {
      if (connection.getDevice().getId() == deviceId) {
        return connection;
      }
    }
    return null;
  }

  synchronized DeviceConnection findDevice(Device device) {
    for (DeviceConnection connection : devices) {
      if (connection.getDevice().equals(device)) {
        return connection;
      }
    }
    return null;
  }

  protected Context getContext() {
    return context;
  }

  public synchronized List<Device> getDevices() {
    // Returns a read-only snapshot, skipping connections whose device is null.
    List<Device> result = new ArrayList<>();
    for (DeviceConnection connection : devices) {
      Device device = connection.getDevice();
      if (device != null) {
        result.add(device);
      }
    }
    return Collections.unmodifiableList(result);
  }

  protected boolean containsDevice(Device device) {
    return findDevice(device) != null;
  }

  void addDevices(List<Device> devices) {
    // Each add takes the lock separately, so the batch as a whole is not atomic.
    for (Device device : devices) {
      addDevice(device);
    }
  }
}
