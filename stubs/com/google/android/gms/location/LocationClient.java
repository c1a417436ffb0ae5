// Stand-in for the old Google Play services location API (LocationClient era),
// com.google.android.gms.location.LocationClient, which no registry serves.
// Locations come from Android's own LocationManager (the host's fixes); geofences are kept
// here, and their PendingIntent is sent (ENTER) for each one the current fix lies inside at
// registration, and for each one a later fix newly enters.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocationClient implements GooglePlayServicesClient {

    private static final String TAG = "LocationClient";

    private static final String EXTRA_TRANSITION = "com.google.android.gms.location.extra.TRANSITION";
    private static final String EXTRA_GEOFENCE_IDS = "com.google.android.gms.location.extra.GEOFENCE_IDS";
    private static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.extra.ERROR_CODE";

    private static final String[] PROVIDERS = {
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER
    };

    /** The geofences added so far, by any client, the PendingIntent of each, and those the device is inside. */
    private static final List<CircularGeofence> sGeofences = new ArrayList<CircularGeofence>();
    private static final Map<String, PendingIntent> sIntents = new HashMap<String, PendingIntent>();
    private static final Set<String> sInside = new HashSet<String>();
    private static LocationManager sWatched;
    private static Context sWatchContext;

    /** Hands each fix of the device to the kept geofences. */
    private static final android.location.LocationListener sWatcher = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            List<CircularGeofence> kept;
            synchronized (sGeofences) {
                kept = new ArrayList<CircularGeofence>(sGeofences);
            }
            transitions(kept, location, false);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> mForwarders =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean mConnecting;
    private boolean mConnected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
        mCallbacks = connectionCallbacks;
        // The stand-in never fails to connect, so the failure listener is never called.
    }

    @Override
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        // The local services connect before any answer from the network that is already queued.
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return; // disconnected meanwhile
                }
                mConnecting = false;
                mConnected = true;
                mCallbacks.onConnected(null);
            }
        });
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public void disconnect() {
        mConnecting = false;
        mConnected = false;
        LocationManager lm = locationManager();
        for (android.location.LocationListener forwarder : mForwarders.values()) {
            lm.removeUpdates(forwarder);
        }
        mForwarders.clear();
    }

    /** The newest last known fix of the device's providers, or null. */
    public Location getLastLocation() {
        LocationManager lm = locationManager();
        Location best = null;
        for (String provider : PROVIDERS) {
            Location location;
            try {
                location = lm.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue;
            } catch (IllegalArgumentException e) {
                continue; // no such provider
            }
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /** Forwards the device's location updates to the listener, on the main thread. */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        LocationManager lm = locationManager();
        android.location.LocationListener old = mForwarders.remove(listener);
        if (old != null) {
            lm.removeUpdates(old);
        }
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String provider : updateProviders(lm)) {
            try {
                lm.requestLocationUpdates(provider, request.mFastestInterval, 0f, forwarder,
                        Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.w(TAG, "No permission for location updates from " + provider);
            }
        }
        mForwarders.put(listener, forwarder);
    }

    /**
     * Keeps the geofences (replacing those with the same request ids) with their PendingIntent,
     * answers the listener, and sends the PendingIntent with an ENTER transition for those the
     * current fix lies inside. Later fixes of the device are watched for the kept geofences.
     */
    public void addGeofences(List<Geofence> geofences, final PendingIntent pendingIntent,
            final OnAddGeofencesResultListener listener) {
        final String[] ids = new String[geofences.size()];
        final List<CircularGeofence> added = new ArrayList<CircularGeofence>();
        synchronized (sGeofences) {
            for (int i = 0; i < geofences.size(); i++) {
                Geofence geofence = geofences.get(i);
                ids[i] = geofence.getRequestId();
                for (Iterator<CircularGeofence> it = sGeofences.iterator(); it.hasNext();) {
                    if (it.next().getRequestId().equals(ids[i])) {
                        it.remove();
                    }
                }
                if (geofence instanceof CircularGeofence) {
                    sGeofences.add((CircularGeofence) geofence);
                    sIntents.put(ids[i], pendingIntent);
                    added.add((CircularGeofence) geofence);
                }
            }
        }
        watch();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAddGeofencesResult(ConnectionResult.SUCCESS, ids);
                transitions(added, getLastLocation(), true);
            }
        });
    }

    /** Listens to the device's fixes, on the main thread, while geofences are kept. */
    private void watch() {
        LocationManager lm = locationManager();
        if (lm == sWatched) {
            return;
        }
        if (sWatched != null) {
            sWatched.removeUpdates(sWatcher);
        }
        sWatched = lm;
        sWatchContext = mContext;
        for (String provider : updateProviders(lm)) {
            try {
                lm.requestLocationUpdates(provider, 0L, 0f, sWatcher, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.w(TAG, "No permission for location updates from " + provider);
            }
        }
    }

    /**
     * Sends each geofence's PendingIntent with ENTER for those the fix lies inside: at registration
     * all of them, on a later fix only those the device was not inside before.
     */
    private static void transitions(List<CircularGeofence> geofences, Location here,
            boolean registering) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<PendingIntent, ArrayList<String>>();
        synchronized (sGeofences) {
            for (CircularGeofence geofence : geofences) {
                String id = geofence.getRequestId();
                if (here == null || !geofence.entersAt(here)) {
                    sInside.remove(id);
                } else if (sInside.add(id) || registering) {
                    PendingIntent intent = sIntents.get(id);
                    if (!entered.containsKey(intent)) {
                        entered.put(intent, new ArrayList<String>());
                    }
                    entered.get(intent).add(id);
                }
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> e : entered.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER);
            fillIn.putStringArrayListExtra(EXTRA_GEOFENCE_IDS, e.getValue());
            try {
                e.getKey().send(sWatchContext, 0, fillIn);
            } catch (PendingIntent.CanceledException ex) {
                Log.w(TAG, "Geofence PendingIntent was cancelled");
            }
        }
    }

    public static boolean hasError(Intent intent) {
        return intent.hasExtra(EXTRA_ERROR_CODE);
    }

    public static int getErrorCode(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /** The geofences named in the intent, as kept by addGeofences; null if it names none. */
    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        if (ids == null) {
            return null;
        }
        List<Geofence> result = new ArrayList<Geofence>();
        for (String id : ids) {
            Geofence found = null;
            synchronized (sGeofences) {
                for (CircularGeofence geofence : sGeofences) {
                    if (geofence.getRequestId().equals(id)) {
                        found = geofence;
                    }
                }
            }
            result.add(found != null ? found : new Geofence.Builder().setRequestId(id).build());
        }
        return result;
    }

    /** GPS and network where the device has them, else the passive provider. */
    private static List<String> updateProviders(LocationManager lm) {
        List<String> existing = lm.getAllProviders();
        List<String> providers = new ArrayList<String>();
        if (existing.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (existing.contains(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (providers.isEmpty() && existing.contains(LocationManager.PASSIVE_PROVIDER)) {
            providers.add(LocationManager.PASSIVE_PROVIDER);
        }
        return providers;
    }

    private LocationManager locationManager() {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }
}
