package standin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for Play services' availability check: the stand-in fused location service
 * ({@link ShadowFusedLocationProviderClient}) is there, so it answers SUCCESS, unless a run says
 * Play services are missing.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    private static int status = ConnectionResult.SUCCESS;

    /** For a run without Play services, e.g. ConnectionResult.SERVICE_MISSING. */
    public static void setStatus(int newStatus) {
        status = newStatus;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    @Resetter
    public static void reset() {
        status = ConnectionResult.SUCCESS;
    }
}
