/*
 * Maps the numeric status codes that Location Services reports for geofence requests to fixed
 * English messages. A code that is not listed gets a message that includes the number.
 */
package pkg.gappdroid9017;

import android.content.Context;

/**
 * Texts for the error codes Location Services reports for geofence requests.
 */
public class LocationServiceErrorMessages {

	// Location Services' status codes (LocationStatusCodes)
	static final int ERROR = 1;
	static final int GEOFENCE_NOT_AVAILABLE = 1000;
	static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
	static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

	/**
	 * For example, 1001 returns the too-many-geofences text, and 7 returns "An unknown error
	 * occurred: 7".
	 */
	public static String getErrorString(Context context, int errorCode) {
		switch (errorCode) {
		case GEOFENCE_NOT_AVAILABLE:
			return "Geofence service is not available now.";
		case GEOFENCE_TOO_MANY_GEOFENCES:
			return "Your app has registered more than 100 geofences.";
		case GEOFENCE_TOO_MANY_PENDING_INTENTS:
			return "You have provided more than 5 different PendingIntents to the addGeofences() call.";
		case ERROR:
			return "An error occurred with Location Services.";
		default:
			return "An unknown error occurred: " + errorCode;
		}
	}
}
