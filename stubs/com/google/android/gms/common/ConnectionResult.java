// Stand-in for the old Google Play services client library (LocationClient era),
// com.google.android.gms.common.ConnectionResult, which no registry serves.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    /** The stand-in has no resolution (no Play services app) to offer for a failure. */
    public boolean hasResolution() {
        return false;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
