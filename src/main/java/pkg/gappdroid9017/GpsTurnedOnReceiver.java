package pkg.gappdroid9017;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcast receiver that re-registers every stored geofence with Location Services when the
 * location providers change. The Google Play services connection runs asynchronously after
 * onReceive returns.
 */
public class GpsTurnedOnReceiver extends WakefulBroadcastReceiver implements LocationListener,
GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
LocationClient.OnAddGeofencesResultListener {
	private static final String TAG = "BootCompleteReceiver";
	private Context ctxt;
	private PendingIntent mTransitionPendingIntent;
	private LocationClient mLocationClient;
	private boolean mInProgress;
	private SimpleGeofence mUIGeofence1;
	private SimpleGeofenceStore mGeofenceStorage;
	private PendingIntent mGeofencePendingIntent = null;
	// Keeps the broadcast alive until the connection has answered.
	private PendingResult mPendingResult;
	List<Geofence> mCurrentGeofences;
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	ArrayList<GeoNot> geoNots;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only provider-change broadcasts rebuild the geofences. Any other action is ignored.
		if (intent.getAction().matches( "android.location.PROVIDERS_CHANGED" )) {
			// The receiver's own context may not bind services.
			ctxt = context.getApplicationContext();

			mGeofenceStorage = new SimpleGeofenceStore(context);
			mCurrentGeofences = new ArrayList<Geofence>();
			// Start with the request flag set to false
			mInProgress = false;

			// The list must be built before connecting, because onConnected sends whatever
			// mCurrentGeofences holds at that moment.
			createGeofences();
			addGeofences();

		}
	}

	public void addGeofences() {
		// Start the request. Fail if there's already a request in progress
		if (servicesConnected()) {

			// Instantiate a Location Client
			mLocationClient = new LocationClient(ctxt, this, this);

			// If a request is not already underway
			if (!mInProgress) {
				// Request a connection from the client to Location Services
				mInProgress = true;
				mPendingResult = goAsync();
				// The connection completes later through onConnected or onConnectionFailed. Both
				// of those paths clear mInProgress.
				mLocationClient.connect();
			}
		}
	}

	public void createGeofences() {

		mGeofenceStorage = new SimpleGeofenceStore(ctxt);
		mCurrentGeofences = new ArrayList<Geofence>();
		GlobalVars gv=(GlobalVars)ctxt.getApplicationContext();
		geoNots=Utility.getGeoNotsFromDb(gv);


		if(geoNots != null){


			// Each row is saved to the store under its id and added to the request list. A null
			// result from the database leaves the list empty.
			for(int i = 0;i < geoNots.size();i++){
				mUIGeofence1 = new SimpleGeofence(
						String.valueOf(geoNots.get(i).geoNotId),
						geoNots.get(i).lat,
						geoNots.get(i).lng,
						Float.valueOf(geoNots.get(i).radius),
						Utility.getGeoFenceExpirationInMilliSeconds(geoNots.get(i).expiryDate),
						Geofence.GEOFENCE_TRANSITION_ENTER ,
						geoNots.get(i).active);
				mGeofenceStorage.setGeofence(String.valueOf(geoNots.get(i).geoNotId), mUIGeofence1);
				mCurrentGeofences.add(mUIGeofence1.toGeofence());
			}
		}
	}

	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode =
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctxt);
		// If Google Play services is available
		return ConnectionResult.SUCCESS == resultCode;

	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call, replacing
	 * its extras rather than creating a new one.
	 */
	private PendingIntent createRequestPendingIntent() {

		// Create an Intent for the geofence transition broadcast
		Intent intent = new Intent("com.aol.android.geofence.ACTION_RECEIVE_GEOFENCE");
		return PendingIntent.getBroadcast(ctxt,
				0, // requestCode
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

	}
	/**
	 * The client is disconnected whatever the status code, so a failed add is not retried here.
	 */
	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		// Turn off the in progress flag and disconnect the client
		mInProgress = false;
		mLocationClient.disconnect();
		mPendingResult.finish();

	}
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Clearing the flag allows a later broadcast to attempt a new connection.
		mInProgress = false;
		mPendingResult.finish();
	}
	@Override
	public void onConnected(Bundle dataBundle) {
		// Get the PendingIntent for the request
		mTransitionPendingIntent = createRequestPendingIntent();
		// An empty list cannot be added, so release the client instead
		if (mCurrentGeofences == null || mCurrentGeofences.isEmpty()) {
			mInProgress = false;
			mLocationClient.disconnect();
			mPendingResult.finish();
			return;
		}
		// Send a request to add the current geofences
		mLocationClient.addGeofences(mCurrentGeofences, mTransitionPendingIntent, this);
	}


	@Override
	public void onDisconnected()	 {
		// Turn off the request flag
		mInProgress = false;
		// Destroy the current location client
		mLocationClient = null;
		mPendingResult.finish();
	}
	@Override
	public void onLocationChanged(Location location) {
	}

}
