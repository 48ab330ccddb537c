/*
 * Serves location requests and reports each fix or error as an intent sent through
 * AppManagerClient. start picks one of three paths from the interval and displacement: a bound
 * LocationService running foreground updates, in-process fused updates, or a single last-known
 * fix. stop undoes the first two and also runs when the device disconnects. The single instance
 * keeps the application context weakly, along with the bound flag, the service reference and the
 * last requested values, which onServiceConnected reads once binding completes. Fixes from either
 * source reach onLocation and errors reach onError, and both end in sendBroadcast.
 */
package com.dalvefen.companion.location;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerSession;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class LocationHelper {
  private static LocationHelper instance;
  private final FusedLocationProviderClient fusedClient;
  private boolean bound = false;

  /**
   * Together with displacementMeters, this holds the values last passed to start; when both are
   * zero, onServiceConnected starts no updates.
   */
  private long intervalMillis = 0L;
  private float displacementMeters = 0.0f;

  private LocationService service;
  private final WeakReference<Context> contextRef;

  @SuppressLint("VisibleForTests")
  private LocationHelper(Context context) {
      // Only the application context is kept, and weakly; once it is cleared, methods that need it
      // return early and getInstance builds a new instance.
      contextRef = new WeakReference<>(context.getApplicationContext());
      fusedClient = new FusedLocationProviderClient(context.getApplicationContext());

      // The listener acts only on disconnect, where it stops both the in-process updates and the
      // service updates.
      AppManagerClient.getInstance(context.getApplicationContext()).addListener(new AppManagerClient.ConnectionListener() {
          @Override
          public void onDeviceDisconnected(AppManagerSession session) {
              Log.d("LocationHelper", "device disconnected, disabling location");

              stop();
          }

          @Override
          public void onSessionIdReceived(long sessionId) { }

          @Override
          public void onSessionOpened(AppManagerSession session) { }

          @Override
          public void onSessionChanged(AppManagerSession session) { }

          @Override
          public void onSessionClosed(AppManagerSession session) { }
      });
  }

  /**
   * Puts either the formatted fix under "data" or the error text under "error", never both; with
   * no live context nothing is sent.
   */
  private void sendBroadcast(Location location, String error) {
      Context context = contextRef.get();
      if (context == null) {
          return;
      }

      Intent intent = new Intent("com.dalvefen.connectivity.GPS_LOCATION_REPORT");
      if (location != null) {
        // Locale.US keeps '.' as the decimal separator, so the comma-separated fields stay
        // parseable; the field order is accuracy, altitude, bearing, latitude, longitude, speed,
        // then time as an integer, and %f gives six decimals, e.g. 51.5 becomes "51.500000".
        String data = String.format(Locale.US, "%f,%f,%f,%f,%f,%f,%d",
                location.getAccuracy(),
                location.getAltitude(),
                location.getBearing(),
                location.getLatitude(),
                location.getLongitude(),
                location.getSpeed(),
                location.getTime()
                );

        intent.putExtra("data", data);
      } else {
        intent.putExtra("error", error);
      }

      AppManagerClient.getInstance(context).sendIntent(intent);
  }

  /**
   * Creates the instance lazily, and drops and rebuilds it from the given context if the held
   * context has been collected; with a null context and no usable instance it returns null.
   */
  public static LocationHelper getInstance(Context context) {
    if (instance == null && context != null) {
        instance = new LocationHelper(context);
    } else if (instance != null && instance.contextRef.get() == null) {
        instance = null;
        if (context != null) {
            instance = new LocationHelper(context);
        }
    }

    return instance;
  }

  // When targeting API 30+, fine location is requested first and background
  // location only once fine location has been granted.
  public static String getLocationPermission(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
      int locationPermission = androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
      return locationPermission == PackageManager.PERMISSION_GRANTED ?
              android.Manifest.permission.ACCESS_BACKGROUND_LOCATION:
              android.Manifest.permission.ACCESS_FINE_LOCATION ;
    }

    // On API 29 background location is returned directly; below 29 only fine location is asked
    // for.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
    }

    return android.Manifest.permission.ACCESS_FINE_LOCATION;
  }

  /**
   * Makes the same choice as getLocationPermission but returns an array to request: on API 29 both
   * permissions go in one request, while for API 30+ targets only the single next step is
   * returned.
   */
  public static String[] getLocationPermissions(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
      int locationPermission = androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
      return locationPermission == PackageManager.PERMISSION_GRANTED ?
              new String[] { android.Manifest.permission.ACCESS_BACKGROUND_LOCATION }:
              new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION } ;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return new String[] {
              android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
              android.Manifest.permission.ACCESS_FINE_LOCATION,
      };
    }

    return new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION };
  }

  /**
   * Either provider being on counts as enabled; a provider whose check throws is logged and
   * counted as off.
   */
  public static boolean isLocationEnabled(Context context) {
    LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    boolean gps_enabled = false;
    boolean network_enabled = false;

    try {
      gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch(Exception ex) {
      ex.printStackTrace();
    }

    try {
      network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch(Exception ex) {
      ex.printStackTrace();
    }

    return gps_enabled || network_enabled;
  }

  /**
   * When no last location is known the result is null and nothing is sent, not even an error.
   */
  private void handleLastLocation(Task<Location> task) {
      if (task.getResult() != null) {
          onLocation(task.getResult());
      }
  }

  /**
   * Used for the in-process path; each batch of results forwards only its newest fix.
   */
  private final LocationCallback locationCallback = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult locationResult) {
      super.onLocationResult(locationResult);
      Location location = locationResult.getLastLocation();
        onLocation(location);
    }
  };

  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      LocationService.LocationBinder binder = (LocationService.LocationBinder) iBinder;
      service =  binder.getService();
      bound = true;

      // Binding completes later on the main thread, after start has stored the values, so they are
      // read here; when both are zero no updates start.
      if (intervalMillis > 0L || displacementMeters > 0.0f) {
        service.startLocationUpdates(intervalMillis, displacementMeters);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Clearing bound lets the next start bind again.
      bound = false;
      service = null;
    }
  };

  void onLocation(Location location) {
      sendBroadcast(location, null);
  }

  void onError(String error) {
      sendBroadcast(null, error);
  }

  /**
   * Always removes the in-process callback; when bound, it also stops the service's updates and
   * notification, unbinds, and clears bound and service so a later start binds afresh.
   */
  void stop() {
      Context context = contextRef.get();
      if (context == null) {
          Log.e("LocationHelper", "no context");
          return;
      }

      fusedClient.removeLocationUpdates(locationCallback);
      if (bound) {
          // Before onServiceConnected there is no service yet; unbinding then also drops the
          // pending connection.
          if (service != null) {
              service.stopLocationUpdates();
          }
          context.unbindService(serviceConnection);
          bound = false;
          service = null;
      }
  }

  /**
   * Traced examples: an interval of 60000 with no displacement uses the service; 1800000 with no
   * displacement uses in-process fused updates; both zero reports one last-known fix.
   */
  void start(long intervalMillis, float displacementMeters) {
    Context context = contextRef.get();
    if (context == null) {
        Log.e("LocationHelper", "no context");
        return;
    }

    // Start foreground service
    boolean shouldUseBackground = (intervalMillis > 0L && intervalMillis < 1200000L ||
                                            displacementMeters > 0.0f);
    // && binds tighter than ||, so any positive displacement alone is enough; otherwise the
    // interval must be above 0 and below 1200000 ms.
    if (shouldUseBackground) {
      // Removes any earlier in-process updates, so only the service reports.
      fusedClient.removeLocationUpdates(locationCallback);
      if (!bound) {
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction("START");
        // bound takes bindService's result at once, before onServiceConnected, which lets stop
        // unbind a pending connection; the values reach the service later through
        // onServiceConnected.
        bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else if (service != null) {
        // When already connected, the service replaces its request with the new values straight
        // away.
        service.startLocationUpdates(intervalMillis, displacementMeters);
      }
    } else {
      // Tears down the service path first, so only one source reports.
      stop();

      // Check if should use full fledged location request.
      if (intervalMillis > 0L || displacementMeters > 0.0f) {

          // Returning here skips storing the values.
          if (context.checkSelfPermission(getLocationPermission(context)) != PackageManager.PERMISSION_GRANTED) {
              Log.e("LocationHelper", "no location permission");
              return;
          }

        // Only built when a value is set; the updates stopped above start again with it.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setFastestInterval(1000L);
        // Any positive displacement went to the service branch, so only intervals of 1200000 ms or
        // more reach here and the smallest displacement set below is 0.
        locationRequest.setInterval(intervalMillis);
        locationRequest.setSmallestDisplacement(displacementMeters);

        fusedClient.requestLocationUpdates(locationRequest, locationCallback, context.getMainLooper());

        // Otherwise, report the last known location.
      } else {
        // One-shot: no updates stay registered, and handleLastLocation sends the fix only if one
        // exists.
        fusedClient.getLastLocation().addOnCompleteListener(task -> handleLastLocation(task));
      }


    }

    // Stored on every path except the no-context and denied-permission returns.
    // onServiceConnected applies these.
    this.intervalMillis = intervalMillis;
    this.displacementMeters = displacementMeters;
  }
}
