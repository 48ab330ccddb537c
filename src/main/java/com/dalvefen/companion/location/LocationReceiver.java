/*
 * Handles two broadcast actions. A position request is checked in turn for permission, an enabled
 * provider and Google Play services, and each failed check reports a localized error through
 * LocationHelper and returns; otherwise the interval and displacement extras go to
 * LocationHelper.start. The disable action calls stop.
 */
package com.dalvefen.companion.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dalvefen.companion.R;

public class LocationReceiver extends BroadcastReceiver {

  public static String TAG = "LocationReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action == null) {
      return;
    }

    switch (action) {
    case "com.dalvefen.connectivity.GPS_GET_POSITION":
      LocationHelper helper = LocationHelper.getInstance(context.getApplicationContext());
      // Checks only the permission getLocationPermission names as the next step, e.g. background
      // location when fine location is already granted on API 30+ targets.
      if (context.checkSelfPermission(LocationHelper.getLocationPermission(context)) != PackageManager.PERMISSION_GRANTED) {
        Log.e(TAG, "no location permission");
        helper.onError(context.getString(R.string.location_error_no_permissions));
        return;
      }

      if (!LocationHelper.isLocationEnabled(context)) {
        Log.e(TAG, "location is not enabled");
        helper.onError(context.getString(R.string.location_error_no_service));
        return;
      }

      // 0 means Google Play services are available
      if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.getApplicationContext()) != ConnectionResult.SUCCESS) {
        Log.e(TAG, "google play services are not available");
        helper.onError(context.getString(R.string.location_error_no_play_services));
        return;
      }

      long intervalMillis = 0L;
      float displacementMeters = 0.0f;
      Bundle extras = intent.getExtras();
      if (extras != null) {
        // Missing extras default to 0, so a bare request reports a single last-known fix.
        intervalMillis = extras.getLong("interval", 0L);
        displacementMeters = extras.getFloat("displacement", 0.0f);
      }

      helper.start(intervalMillis, displacementMeters);
      break;
    case "com.dalvefen.connectivity.GPS_DISABLE":
      Log.d(TAG, "Stopping location service");
      LocationHelper.getInstance(context.getApplicationContext()).stop();
      break;
    }
  }
}
