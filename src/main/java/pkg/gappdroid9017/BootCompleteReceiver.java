package pkg.gappdroid9017;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Receiver that rebuilds geofences from the stored geo notifications and registers them with
 * Location Services, each time it receives an intent.
 */
public class BootCompleteReceiver extends WakefulBroadcastReceiver implements
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener {
	
	private Context ctxt;

    // Store the current location client
    private LocationClient mLocationClient;

    // Internal List of Geofence objects built from the stored geo notifications.
    List<Geofence> mCurrentGeofences;

    // The geofence currently being built.
    private SimpleGeofence mUIGeofence1;

    // Persistent storage for geofences.
    private SimpleGeofenceStore mGeofenceStorage;

    // Store the current request
    private boolean mInProgress;

    private PendingIntent mTransitionPendingIntent;

    // Keeps the broadcast alive until the connection has answered.
    private PendingResult mPendingResult;

    ArrayList<GeoNot> geoNots;


	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept so the connection callbacks, which receive no context, can build the client and the
		// pending intent. The receiver's own context may not bind services.
		ctxt = context.getApplicationContext();
		// Persistent storage for geofences
		mGeofenceStorage = new SimpleGeofenceStore(context);
		// Create internal "flattened" objects containing the geofence data.
		mCurrentGeofences = new ArrayList<Geofence>();
		// Start with the request flag set to false
		mInProgress = false;
		// Geofences must be built before connecting, because onConnected submits whatever
		// mCurrentGeofences holds at that moment.
		createGeofences();
		addGeofences();
	}



	/**
	 * Start a request for geofence monitoring by calling
	 * LocationClient.connect().
	 */
	public void addGeofences() {
		// Start a request to add geofences
		if(servicesConnected()){
			// A new client is created on every call, even when a request is in progress and
			// connect is skipped.
			mLocationClient = new LocationClient(ctxt, this, this);
			// Guards against a second connect while one is pending; the flag is cleared by the
			// result, failure and disconnect callbacks.
			if (!mInProgress) {
				mInProgress = true;
				mPendingResult = goAsync();
				mLocationClient.connect();
			}
		}        
	}
	
	
	/*
    * Create a list of geofences to be added.
    */
    public void createGeofences() {
    	// Both the store and the list are recreated here, so calling this again replaces earlier
    	// geofences instead of appending to them.
    	mGeofenceStorage = new SimpleGeofenceStore(ctxt);
		// Create internal "flattened" objects containing the geofence data.
		mCurrentGeofences = new ArrayList<Geofence>();
    	GlobalVars gv = (GlobalVars) ctxt.getApplicationContext();
    	geoNots = Utility.getGeoNotsFromDb(gv);
    	// A null result from the database leaves the list empty, and an empty list is not
    	// submitted on connect.
    	if(geoNots != null){
   		 for(int i=0;i<geoNots.size();i++) {
   			// Construct an internal object and store it in memory for use in the UI.
 			mUIGeofence1 = new SimpleGeofence(
 	                String.valueOf(geoNots.get(i).geoNotId),
 	                geoNots.get(i).lat,
 	                geoNots.get(i).lng,
 	                Float.valueOf(geoNots.get(i).radius),
 	                Utility.getGeoFenceExpirationInMilliSeconds(geoNots.get(i).expiryDate),
 	                Geofence.GEOFENCE_TRANSITION_ENTER,
 	               	geoNots.get(i).active
 	        );
 			
 			// Store this flat version in SharedPreferences
 	        mGeofenceStorage.setGeofence(String.valueOf(geoNots.get(i).geoNotId), mUIGeofence1);
 	        
 	       // Every geofence is added to the in-memory list whether or not its active flag is set.
 	       mCurrentGeofences.add(mUIGeofence1.toGeofence());        
   		 }
    	}       
    }

    /**
     * Check if Google Play services is available
     *
     * @return boolean - indicating if Google Play services is available
     */
    private boolean servicesConnected() {

        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.
                        isGooglePlayServicesAvailable(ctxt);

        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        // Google Play services was not available for some reason.
        // resultCode holds the error code.
        } else {
            return false;
        }
    }

    /**
     * Create a PendingIntent that sends a broadcast when a geofence
     * transition occurs.
     */
    private PendingIntent createRequestPendingIntent() {

        // Create an Intent for the geofence broadcast action
        Intent intent = new Intent(
                "com.aol.android.geofence.ACTION_RECEIVE_GEOFENCE");
        
        // May return an existing PendingIntent.
        return PendingIntent.getBroadcast(ctxt, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Implementation of OnAddGeofencesResultListener.
     *
     * Handle the result of adding the geofences
     *
     */
    @Override
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
        // Indicate that a request is no longer in progress
        mInProgress = false;
        // Disconnect the location client
        mLocationClient.disconnect();
        mPendingResult.finish();
    }
    
    /**
     * Implementation of GooglePlayServicesClient.OnConnectionFailedListener.
     *
     * Called by Location Services if the attempt to connect to the location services fails.
     *
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Turn off the request flag
        mInProgress = false;
        mPendingResult.finish();
    }

    /**
     * Implementation of GooglePlayServicesClient.ConnectionCallbacks.
     *
     * Once the connection is available, send a request to add the Geofences.
     */
    @Override
    public void onConnected(Bundle dataBundle) {

        /*
         * Request monitoring of the geofences.
         * Pass a specific Geofence list
         * and the PendingIntent that Location Services uses
         * to send Intents.
         */
        mTransitionPendingIntent = createRequestPendingIntent();
        // An empty list cannot be added, so release the client instead
        if (mCurrentGeofences == null || mCurrentGeofences.isEmpty()) {
            mInProgress = false;
            mLocationClient.disconnect();
            mPendingResult.finish();
            return;
        }

        // Submit the request to the location client
        mLocationClient.addGeofences(
                // The list of geofences to add
                mCurrentGeofences,
                // A pending intent that that Location Services sends when a geofence
                // transition occurs for the current list of geofences.
                mTransitionPendingIntent,
                // A callback that receives the status code and the request ID strings
                // of the geofences that were added.
                this);
    }

    /**
     * Implementation of GooglePlayServicesClient.OnConnectionCallbacks.
     *
     * Called by Location Services once the location client is disconnected.
     */
    @Override
    public void onDisconnected() {

        // Turn off the client request flag
        mInProgress = false;

        // Destroy the current location client
        mLocationClient = null;
        mPendingResult.finish();
    }

	

}
