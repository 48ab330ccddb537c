/*
 * Runs as a foreground service, bound by LocationHelper, that requests high-accuracy fused
 * location updates and forwards each fix to the helper. startLocationUpdates shows the ongoing
 * notification the first time and then replaces any current request; stopLocationUpdates removes
 * both the request and the notification. The fused client is made in onCreate, which runs before
 * onBind sets helper, so both exist before the binder is returned.
 */
package com.dalvefen.companion.location;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.NotificationChannelHelper;

public class LocationService extends Service {
  private final IBinder binder = new LocationBinder();

  private LocationHelper helper;

  private FusedLocationProviderClient fusedClient;
  /**
   * Tracks whether the notification is up, so repeated start calls do not post it again;
   * stopLocationUpdates resets it.
   */
  private boolean foregroundStarted;

  private void startForegroundNotification() {
      final String channelId = NotificationChannelHelper.createDefaultChannel(getApplicationContext());

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
      builder.setOngoing(true);
      builder.setSmallIcon(R.drawable.ic_blade_linked);
      builder.setContentTitle(getString(R.string.location_notification_msg));
      builder.setPriority(NotificationCompat.PRIORITY_MIN);
      builder.setCategory(NotificationCompat.CATEGORY_SERVICE);

      // 2 is the notification id; the notification stays until stopForeground removes it.
      startForeground(2, builder.build());
      foregroundStarted = true;
  }

  public void stopLocationUpdates() {
    fusedClient.removeLocationUpdates(locationCallback);
    // Passing true also removes the notification.
    stopForeground(true);
    foregroundStarted = false;
  }

  public void startLocationUpdates(long intervalMillis, float displacementMeters) {
    if (!foregroundStarted) {
      startForegroundNotification();
    }

    // Removing the callback first makes a second call replace the old request instead of adding
    // another.
    fusedClient.removeLocationUpdates(locationCallback);

    LocationRequest locationRequest = new LocationRequest();
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    // Non-positive values leave the LocationRequest defaults in place.
    if (intervalMillis > 0) {
      locationRequest.setInterval(intervalMillis);
    }
    if (displacementMeters > 0.0f) {
      locationRequest.setSmallestDisplacement(displacementMeters);
    }

    // Without the permission LocationHelper names as the next step, the method returns with no
    // request registered.
    if (checkSelfPermission(LocationHelper.getLocationPermission(this)) != PackageManager.PERMISSION_GRANTED) {
      Log.e("LocationService", "no location permission");
      return;
    }

    fusedClient.requestLocationUpdates(locationRequest, locationCallback, getMainLooper());
  }

  class LocationBinder extends Binder {
    LocationService getService() {
      return LocationService.this;
    }
  }

  private final LocationCallback locationCallback = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult locationResult) {
      super.onLocationResult(locationResult);
      Location location = locationResult.getLastLocation();
      // helper is set in onBind; a fix that arrives while it is null is dropped.
      if (helper != null) {
        helper.onLocation(location);
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    helper = LocationHelper.getInstance(getApplicationContext());
    return binder;
  }

  @SuppressLint("VisibleForTests")
  @Override
  public void onCreate() {
    super.onCreate();

    fusedClient = new FusedLocationProviderClient(getApplicationContext());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
