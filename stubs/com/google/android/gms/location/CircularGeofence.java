// Stand-in for the old Google Play services location API (LocationClient era): the Geofence
// that Geofence.Builder builds, a circle that LocationClient tests a fix against.
package com.google.android.gms.location;

import android.location.Location;

final class CircularGeofence implements Geofence {

    private final String mRequestId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final long mExpiresAt;
    private final int mTransitionTypes;

    CircularGeofence(String requestId, double latitude, double longitude, float radius,
            long expiresAt, int transitionTypes) {
        mRequestId = requestId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpiresAt = expiresAt;
        mTransitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    /** Whether an ENTER transition is wanted, the geofence has not lapsed and the fix lies inside. */
    boolean entersAt(Location location) {
        if ((mTransitionTypes & GEOFENCE_TRANSITION_ENTER) == 0
                || System.currentTimeMillis() >= mExpiresAt) {
            return false;
        }
        float[] results = new float[1];
        Location.distanceBetween(mLatitude, mLongitude,
                location.getLatitude(), location.getLongitude(), results);
        return results[0] <= mRadius;
    }
}
