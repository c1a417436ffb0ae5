/*
 * Checks push registration, delivered push messages and geofence notifications under Robolectric.
 * The device's account, phone number and location are set through shadows; messages arrive as
 * broadcasts to the GCM receiver; location fixes are either preset as the last known one or handed
 * to listeners. Notifications are counted through the NotificationManager's shadow and opened
 * through their content intent. tearDown stops the host and puts back the GlobalVars static fields
 * that a tapped notification sets.
 */
package pkg.gappdroid9017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration and messages, geofence notifications, and their re-registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	AppHost host = new AppHost();
	/**
	 * The application object is GlobalVars, which the Utility reads and GCMRegistrar need as a
	 * context.
	 */
	GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@After
	public void tearDown() {
		host.stop();
		// A notification's destination waits in static fields for the next start; the process ends here.
		GlobalVars.invokedFromGCMNot = false;
		GlobalVars.gcmNotDest = "alerts";
		GlobalVars.gcmNotDPid = -1;
		GlobalVars.gcmPostOperation = -1;
	}

	@Test
	public void homeRegistersForPushAndTheIdIsStoredAndSent() {
		// The account and phone number are set before the app starts, and both turn up in the user
		// record it stores.
		shadowOf(AccountManager.get(app)).addAccount(new Account("diner@example.com", "com.google"));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");
		host.startBackend().start();
		host.chooseOutlet(0);
		assertEquals(HomeActivity.class, host.current().getClass());

		String regId = GCMRegistrar.getRegistrationId(app);
		// Registration has produced a real id, which must match the stored user and the gcmId sent
		// to the backend.
		assertTrue(regId, regId.length() > 1);
		User usr = Utility.getUserFromDb(app);
		assertEquals(regId, usr.gcmRegId);
		assertTrue("gcmRegIdSentToServer", usr.gcmRegIdSentToServer);
		JSONObject stored = only(host.readArray("users.json"));
		assertEquals(regId, stored.optString("gcmId"));
		assertEquals("diner@example.com", stored.optString("email"));
		assertEquals("+15550100", stored.optString("mobile"));
	}

	@Test
	public void pushForTheOutletShowsANotificationWhoseTapOpensItsPost() throws Exception {
		host.startBackend().start();
		host.chooseOutlet(0); // Sample Kitchen - Central, outlet 1

		// Only a message for the chosen outlet with type "all" makes a notification; outlet 2, or
		// type geo, gives none.
		push("2", "all", "8", "1");
		push("1", "geo", "8", "1");
		assertEquals("another outlet's message and a geo message show nothing", 0, shadowOf(nm).size());

		push("1", "all", "8", "1");
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The ticker comes from the title extra and the content title from msg.
		assertEquals("Sample Kitchen", String.valueOf(n.tickerText));
		assertEquals("Fresh pizza tonight", String.valueOf(shadowOf(n).getContentTitle()));

		// Sending the content intent follows dest "8" and pst "1" to the welcome post.
		n.contentIntent.send();
		host.settle();
		assertEquals(PostActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("Welcome to Sample Kitchen"));
	}

	@Test
	public void enteringTheGeofenceShowsItsNotificationOnceAndItsTapOpensItsPost() throws Exception {
		locate(19.1000, 72.8780); // 2.6 km from Sample Kitchen - Central
		host.startBackend().start();
		assertEquals("outside the geofence at its registration", 0, shadowOf(nm).size());

		arrive(19.0765, 72.8780); // 64 m from it
		// The geofence data is stored with id 1.
		GeoNot gn = Utility.getGeoNotFromDb(app, 1);
		assertEquals("You are near Sample Kitchen", gn.title);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("You are near Sample Kitchen", String.valueOf(n.tickerText));
		assertEquals("Drop in for our Weekend Offer!", String.valueOf(shadowOf(n).getContentTitle()));
		// Firing also sends one stopGeoNot record with this geofence's id and stamps lastFiredOn.
		assertEquals("stopGeoNot was sent", "1", only(host.readArray("nuls.json")).optString("geoNotId"));
		assertNotNull("lastFiredOn", Utility.getGeoNotFromDb(app, 1).lastFiredOn);
		// A second fix inside the geofence adds no second notification.
		arrive(19.0766, 72.8781);
		assertEquals("a second fix inside it", 1, shadowOf(nm).size());

		nm.cancelAll(); // the tap dismisses it
		n.contentIntent.send();
		host.settle();
		assertEquals("the restart adds the geofence again, within its frequency", 0, shadowOf(nm).size());
		// After the tap, the app asks for an outlet again and then opens the geofence's post.
		host.chooseOutlet(0);
		assertEquals(PostActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("Weekend Offer"));
	}

	@Test
	public void bootAndProviderChangesRegisterTheStoredGeofencesAgain() throws Exception {
		JSONArray geoNots = host.readArray("geonots.json");
		// Frequency "0" is written to the data file before the backend starts, so the geofence may
		// fire again on each registration.
		geoNots.getJSONObject(0).put("frequency", "0"); // may fire each time
		Files.write(new File(host.data, "geonots.json").toPath(), geoNots.toString().getBytes("UTF-8"));
		host.startBackend().start(); // no location yet
		host.chooseOutlet(0);
		assertEquals(0, shadowOf(nm).size());

		locate(19.0765, 72.8780);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.settle();
		assertEquals("You are near Sample Kitchen", String.valueOf(shadowOf(nm).getAllNotifications().get(0).tickerText));

		// The first notification is cleared so that the next check counts only what the provider
		// change brings.
		nm.cancelAll();
		app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		host.settle();
		assertEquals("You are near Sample Kitchen", String.valueOf(shadowOf(nm).getAllNotifications().get(0).tickerText));
	}

	/** A message as the GCM service delivers it. */
	private void push(String outletId, String type, String dest, String postId) {
		// The explicit class and the package category route the broadcast to the GCM receiver; the
		// extras carry the message text, title, destination, post id, type and outlet id.
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		i.addCategory("pkg.gappdroid9017");
		i.setClassName(app, "com.google.android.gcm.GCMBroadcastReceiver");
		i.putExtra("msg", "Fresh pizza tonight");
		i.putExtra("title", "Sample Kitchen");
		i.putExtra("dest", dest);
		i.putExtra("pst", postId);
		i.putExtra("type", type);
		i.putExtra("oId", outletId);
		app.sendBroadcast(i);
		host.settle();
	}

	private void locate(double lat, double lng) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lng));
	}

	/** A new fix of the device, handed to those listening for location updates. */
	private void arrive(double lat, double lng) {
		// Unlike locate, this hands the fix to the listeners that are registered, so the geofence
		// check runs at once.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(lat, lng));
		host.settle();
	}

	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static JSONObject only(JSONArray list) {
		// Fails with the whole array in its message unless there is exactly one record.
		assertEquals(list.toString(), 1, list.length());
		return list.optJSONObject(0);
	}
}
