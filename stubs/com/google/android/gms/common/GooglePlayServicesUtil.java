// Stand-in for the old Google Play services client library (LocationClient era),
// com.google.android.gms.common.GooglePlayServicesUtil, which no registry serves.
// The stand-in services are always there.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
