package pkg.gappdroid9017;

import com.google.android.gms.location.Geofence;

/**
 * A flat geofence: an id, a circle (latitude, longitude, radius in metres), how long it lasts
 * (ms), its transition type and whether its geo notification is active.
 */
public class SimpleGeofence {
	private final String mId;
	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private long mExpirationDuration;
	private int mTransitionType;
	private boolean mActive;

	public SimpleGeofence(String geofenceId, double latitude, double longitude, float radius,
			long expiration, int transition, boolean active) {
		this.mId = geofenceId;
		this.mLatitude = latitude;
		this.mLongitude = longitude;
		this.mRadius = radius;
		this.mExpirationDuration = expiration;
		this.mTransitionType = transition;
		this.mActive = active;
	}

	public String getId() {
		return mId;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public float getRadius() {
		return mRadius;
	}

	public long getExpirationDuration() {
		return mExpirationDuration;
	}

	public int getTransitionType() {
		return mTransitionType;
	}

	public boolean isActive() {
		return mActive;
	}

	// The Location Services geofence for this one
	public Geofence toGeofence() {
		return new Geofence.Builder()
				.setRequestId(getId())
				.setTransitionTypes(mTransitionType)
				.setCircularRegion(getLatitude(), getLongitude(), getRadius())
				.setExpirationDuration(mExpirationDuration)
				.build();
	}
}
