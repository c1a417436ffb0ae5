/*
 * Persists a flat geofence's fields in a private SharedPreferences file named "SimpleGeofences".
 * Each field goes under its own key, built from the common prefix, the geofence id and the field's
 * key constant. The store is created with a Context, and setGeofence is its write path.
 */
package pkg.gappdroid9017;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the flat geofences in SharedPreferences, one key per field and geofence id.
 */
public class SimpleGeofenceStore {
	private static final String SHARED_PREFERENCES = "SimpleGeofences";
	private static final String KEY_PREFIX = "pkg.gappdroid9017.KEY";
	private static final String KEY_LATITUDE = KEY_PREFIX + "_LATITUDE";
	private static final String KEY_LONGITUDE = KEY_PREFIX + "_LONGITUDE";
	private static final String KEY_RADIUS = KEY_PREFIX + "_RADIUS";
	private static final String KEY_EXPIRATION_DURATION = KEY_PREFIX + "_EXPIRATION_DURATION";
	private static final String KEY_TRANSITION_TYPE = KEY_PREFIX + "_TRANSITION_TYPE";
	private static final String KEY_ACTIVE = KEY_PREFIX + "_ACTIVE";

	/**
	 * The file is opened once, in the constructor, in private mode.
	 */
	private final SharedPreferences mPrefs;

	public SimpleGeofenceStore(Context context) {
		mPrefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	// Stores the geofence's fields under its id, replacing what was stored for it
	public void setGeofence(String id, SimpleGeofence geofence) {
		SharedPreferences.Editor editor = mPrefs.edit();
		// SharedPreferences has no double type, so latitude and longitude are narrowed to float
		// and lose precision past about seven significant digits.
		editor.putFloat(getGeofenceFieldKey(id, KEY_LATITUDE), (float) geofence.getLatitude());
		editor.putFloat(getGeofenceFieldKey(id, KEY_LONGITUDE), (float) geofence.getLongitude());
		editor.putFloat(getGeofenceFieldKey(id, KEY_RADIUS), geofence.getRadius());
		editor.putLong(getGeofenceFieldKey(id, KEY_EXPIRATION_DURATION), geofence.getExpirationDuration());
		editor.putInt(getGeofenceFieldKey(id, KEY_TRANSITION_TYPE), geofence.getTransitionType());
		editor.putBoolean(getGeofenceFieldKey(id, KEY_ACTIVE), geofence.isActive());
		// commit writes synchronously, so the values are stored by the time setGeofence returns.
		editor.commit();
	}

	private String getGeofenceFieldKey(String id, String fieldName) {
		// For example, id "g1" with KEY_RADIUS gives
		// "pkg.gappdroid9017.KEY_g1_pkg.gappdroid9017.KEY_RADIUS", because the field constant
		// already carries the prefix.
		return KEY_PREFIX + "_" + id + "_" + fieldName;
	}
}
