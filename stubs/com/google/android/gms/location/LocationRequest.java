// Stand-in for the old Google Play services location API (LocationClient era),
// com.google.android.gms.location.LocationRequest, which no registry serves.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int mPriority = PRIORITY_HIGH_ACCURACY;
    long mInterval = 60 * 60 * 1000L;
    long mFastestInterval = mInterval;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    /**
     * A negative interval is stored here without any check, whereas Play services throws
     * IllegalArgumentException for it.
     */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }
}
