// Stand-in for the old Google Play services location API (LocationClient era),
// com.google.android.gms.location.Geofence with its Builder, which no registry serves.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    public static final class Builder {

        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationDuration = NEVER_EXPIRE;
        private int mTransitionTypes;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        /** Milliseconds from now after which the geofence lapses, or NEVER_EXPIRE. */
        public Builder setExpirationDuration(long durationMillis) {
            mExpirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        /**
         * Unset fields keep defaults here (no expiry, no transitions, null request id); the Play
         * services builder instead throws IllegalArgumentException when a required parameter is
         * unset.
         */
        public Geofence build() {
            long expiresAt = mExpirationDuration == NEVER_EXPIRE
                    ? Long.MAX_VALUE : System.currentTimeMillis() + mExpirationDuration;
            return new CircularGeofence(mRequestId, mLatitude, mLongitude, mRadius, expiresAt, mTransitionTypes);
        }
    }
}
