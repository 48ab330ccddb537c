package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (crash reporting needs a Firebase project): only the members
 * the app calls. Nothing is collected or sent; the calls are logged.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private String userId;
    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i("FirebaseCrashlytics", "collection " + (enabled ? "enabled" : "disabled") + " for " + userId);
    }

    /** There is no report store here, so nothing is pending. */
    public void sendUnsentReports() {
    }
}
