/*
 * Robolectric tests of the alerts screen, run through AppHost against the backend replacement,
 * which serves a fresh temporary copy of the data for each test. Each test starts the backend,
 * launches the app and picks the first outlet through startAtHome, then opens dashboard tile 3, 7
 * or 2 with openTile. It then works the views and dialogs and checks both the text from
 * host.screen() and the JSON files the backend wrote. Some tests rewrite nots.json or call
 * host.post as another device to set up threads first, and tearDown stops the backend after each
 * test.
 */
package pkg.gappdroid9017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The alerts: threads and replies, deleting, the owner's notify-all, and customer inquiries. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
	/**
	 * JUnit builds a new test instance per method, so every test gets its own AppHost and with it
	 * a fresh temporary copy of the backend data; files written here never reach another test.
	 */
	AppHost host = new AppHost();

	@After
	public void tearDown() {
		// stop is null-safe, so this also holds for a test whose backend never started.
		host.stop();
	}

	@Test
	@Config(qualifiers = "h1200dp") // a tall screen, that shows the whole list
	public void alertsShowThreadsNewestFirstAndRefreshLoadsThemAgain() throws Exception {
		host.startBackend();
		startAtHome();
		// The new alert is cloned from the second stored alert through its JSON text, so it keeps
		// all that alert's other fields and the original element is not changed; only id, title,
		// message and date are replaced.
		JSONArray nots = host.readArray("nots.json");
		nots.put(new JSONObject(nots.getJSONObject(1).toString()).put("id", "902").put("title", "Weekend Offer")
				.put("message", "Two pizzas for one.").put("date", "2024-03-05 10:00:00"));
		// The backend is already running here; the rewritten list only has to be on disk before
		// the alerts screen asks for it.
		write("nots.json", nots);
		// This user asks in the thread of the older "Welcome!" alert, and the owner answers.
		String me = ((GlobalVars) RuntimeEnvironment.getApplication()).getUser_2().gcmRegId;
		// Posting with this device's own registration id makes the follow-up count as coming from
		// the app's user, in the thread of alert 901.
		host.post("sendFollowupNots", "gcm_registration_id", me, "oid", "1", "notId", "901", "dispName", "Asha",
				"msg", "Are you open on Sundays?", "notificationResponseType", "1");
		// Registers a second device under the owner's email so its following post is answered as
		// the owner.
		host.post("setGcmRegId", "gcm_registration_id", "owner-device", "email", "owner@samplekitchen.example");
		// The answer targets the creatorAuId of the first stored follow-up, which is the question
		// posted just above, so it lands in the same thread.
		host.post("sendFollowupNots", "gcm_registration_id", "owner-device", "oid", "1", "notId", "901",
				"targetAuId", host.readArray("followups.json").getJSONObject(0).getString("creatorAuId"), "dispName", "Sample Kitchen",
				"msg", "We open at 9 on Sundays.", "notificationResponseType", "1");
		openTile(3);
		assertEquals(AlertsActivity.class, host.current().getClass());
		String s = host.screen();
		// Only the first index is checked for -1; each later text must have a larger index than an
		// existing one, so a missing text (-1) also fails the chain.
		assertTrue(s, s.indexOf("Welcome!") >= 0 && s.indexOf("Welcome!") < s.indexOf("Are you open on Sundays?")
				&& s.indexOf("Are you open on Sundays?") < s.indexOf("We open at 9 on Sundays.")
				&& s.indexOf("We open at 9 on Sundays.") < s.indexOf("Weekend Offer"));

		// Dated 2030, this alert is newer than every other one, so after the refresh it must come
		// before Welcome!.
		nots.put(new JSONObject(nots.getJSONObject(1).toString()).put("id", "903").put("title", "Pizza night")
				.put("date", "2030-01-01 10:00:00"));
		write("nots.json", nots);
		// host.click settles, so the refresh's background load and redraw are done before the
		// screen is read.
		host.click(R.id.btnRefresh);
		s = host.screen();
		assertEquals(AlertsActivity.class, host.current().getClass());
		assertTrue(s, s.indexOf("Pizza night") >= 0 && s.indexOf("Pizza night") < s.indexOf("Welcome!"));

		// An empty list must give the empty-state text and drop the old rows.
		write("nots.json", new JSONArray());
		host.click(R.id.btnRefresh);
		assertTrue(host.screen(), host.screen().contains("You have no alerts yet."));
		assertFalse(host.screen().contains("Welcome!"));
	}

	@Test
	public void replyDialogAsksForTheNotFormsFieldsAndTheReplyShowsInItsThread() throws Exception {
		host.startBackend();
		startAtHome();
		openTile(3);
		host.click(R.id.btnRespond);
		// Kept in a variable because after a failed submit host.dialog() returns the most recent
		// dialog, which is the error alert, not this one.
		AlertDialog reply = (AlertDialog) host.dialog();
		String s = host.screen();
		assertTrue(s, s.contains("Welcome! Response") && s.contains("Display name:") && s.contains("Mobile number:")
				&& s.contains("Message:") && !s.contains("Address:"));
		assertEquals("Your reply", ((EditText) reply.findViewById(R.id.et_uip)).getHint().toString());

		// A click made straight on a dialog view does not settle, so settle is called explicitly
		// here and after each such click below.
		reply.findViewById(R.id.btn_respond_ok).performClick();
		host.settle();
		// Validation lists each missing field on its own line; mobile number is not required in
		// this dialog, unlike the contact form below.
		assertTrue(host.screen(), host.screen().contains("Display Name is required.\nMessage is required.\n"));
		assertFalse(host.screen().contains("Mobile Number is required."));
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		((EditText) reply.findViewById(R.id.et_alias)).setText("Asha");
		((EditText) reply.findViewById(R.id.et_uip)).setText("Are you open on Sundays?");
		reply.findViewById(R.id.btn_respond_ok).performClick();
		host.settle();
		assertEquals(AlertsActivity.class, host.current().getClass());
		s = host.screen();
		assertTrue(s, s.indexOf("Welcome!") >= 0 && s.indexOf("Welcome!") < s.indexOf("Are you open on Sundays?")
				&& s.contains("Sender: Asha"));
		// The reply is the only follow-up in this test's data, so it sits at index 0; originNotId
		// 901 ties it to the Welcome! alert.
		JSONObject stored = host.readArray("followups.json").getJSONObject(0);
		assertEquals("901", stored.getString("originNotId"));
		assertEquals("Are you open on Sundays?", stored.getString("message"));
	}

	@Test
	public void deletedAlertIsGoneFromTheList() throws Exception {
		// This test seeds nots.json before the backend starts, unlike the first test, which
		// rewrites it while the backend runs.
		JSONArray nots = host.readArray("nots.json");
		nots.put(new JSONObject(nots.getJSONObject(1).toString()).put("id", "902").put("title", "Weekend Offer")
				.put("date", "2024-03-05 10:00:00"));
		write("nots.json", nots);
		host.startBackend();
		startAtHome();
		openTile(3);
		// Dated 2024-03-05, Weekend Offer is listed above Welcome!, so its row holds the first
		// btnDelete in the view tree.
		assertTrue(host.screen().indexOf("Weekend Offer") < host.screen().indexOf("Welcome!"));

		// findViewById returns the first match in the tree, which is the top row's delete button.
		host.click(R.id.btnDelete); // the newest alert's
		assertTrue(host.screen(), host.screen().contains("Delete Notification"));
		host.dialog().findViewById(R.id.btn_rn_delete_ok).performClick();
		host.settle();
		assertEquals(AlertsActivity.class, host.current().getClass());
		assertFalse(host.screen(), host.screen().contains("Weekend Offer"));
		assertTrue(host.screen().contains("Welcome!"));
		// A deleted alert is recorded by its notId in hidden.json; the check reads that file
		// rather than nots.json.
		assertEquals("902", host.readArray("hidden.json").getJSONObject(0).getString("notId"));
	}

	@Test
	public void ownerNotifiesAllUsersAndEveryUsersAlertsShowIt() throws Exception {
		// The account must be on the shadow AccountManager before start, so that registration
		// sends the owner's email with the device id.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("owner@samplekitchen.example", "com.google"));
		host.startBackend();
		startAtHome();
		// The app's registration (GCMIntentService) sent the device's account email with its id.
		assertTrue(host.readArray("users.json").toString().contains("\"email\":\"owner@samplekitchen.example\""));
		openTile(3);
		// With the owner's account on the device, the alerts screen offers Notify all.
		assertTrue(host.screen(), host.screen().contains("Notify all"));
		host.click(R.id.btnNotifyAll);
		AlertDialog notify = (AlertDialog) host.dialog();
		assertTrue(host.screen(), host.screen().contains("Send a Notification to all users"));

		notify.findViewById(R.id.btn_notall_ok).performClick();
		host.settle();
		// All three fields are required, and each missing one adds its own line.
		assertTrue(host.screen(), host.screen().contains("Display name is required\nTitle is required\nMessage is required\n"));
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		((EditText) notify.findViewById(R.id.et_alias)).setText("Sample Kitchen");
		((EditText) notify.findViewById(R.id.et_title)).setText("Pizza night");
		((EditText) notify.findViewById(R.id.et_msg)).setText("Half price after 8 pm.");
		notify.findViewById(R.id.btn_notall_ok).performClick();
		host.settle();
		assertEquals(AlertsActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("Pizza night"));

		// Another user's device, at the same outlet
		JSONObject other = host.post("getAllNots", "gcm_registration_id", "other-device", "oid", "1");
		// A device other than this one, at outlet 1, gets the broadcast in its own alerts, read
		// straight from the backend without the app.
		assertTrue(other.toString(), other.getJSONArray("nots").toString().contains("Half price after 8 pm."));
	}

	@Test
	public void inquiryFromTheContactPagesFormOpensTheAlertsWithIt() throws Exception {
		host.startBackend();
		startAtHome();
		openTile(7);
		assertEquals(ContactUsActivity.class, host.current().getClass());
		// click returns the activity on top after settling, here the contact page's form.
		assertEquals(FormPageActivity2.class, host.click(R.id.btnForm).getClass());
		String s = host.screen();
		// The user-input field's label is the form's label ("Message"), not its hint.
		assertTrue(s, s.contains("Contact Us\nMessage\n") && s.contains("Name:") && s.contains("Mobile number:")
				&& !s.contains("Address:") && !s.contains("Your message"));
		FormPageActivity2 form = (FormPageActivity2) host.current();
		assertEquals("Your name", form.et_alias.getHint().toString());
		// The form's custom field is shown.
		assertEquals(View.VISIBLE, form.et_custom.getVisibility());

		host.click(R.id.btn_ci_ok);
		// On this form the mobile number is required too, unlike in the reply dialog.
		assertTrue(host.screen(), host.screen().contains("Name is required.\nMobile Number is required.\nMessage is required.\n"));
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		form.et_alias.setText("Asha");
		form.et_mob.setText("+919800000001");
		form.et_uip.setText("Do you cater for parties?");
		host.click(R.id.btn_ci_ok);
		assertEquals(AlertsActivity.class, host.current().getClass());
		s = host.screen();
		assertTrue(s, s.contains("Message from the Contact page") && s.contains("Do you cater for parties?")
				&& s.contains("Sender: Asha"));
		// Index 2 is the entry after the data's two seeded alerts, that is, the inquiry just sent.
		JSONObject stored = host.readArray("nots.json").getJSONObject(2);
		assertEquals("inquiry", stored.getString("specificNotType"));
		assertEquals("+919800000001", stored.getString("mobile"));
	}

	@Test
	public void inquiryFromAPostsFormButtonWhenTheAppTakesNoOrders() throws Exception {
		// Changed before the backend starts, so the app sees this setting from its first request.
		host.set("settings.json", "so", "0");
		host.startBackend();
		startAtHome();
		openTile(2);
		// clickRow finds the row by its visible text and clicks the nearest clickable ancestor of
		// that text.
		clickRow("Welcome to Sample Kitchen");
		assertEquals(PostActivity.class, host.current().getClass());
		host.click(R.id.btnForm);
		AlertDialog inquiry = (AlertDialog) host.dialog();
		String s = host.screen();
		// The labels must appear in this order with nothing between them, since they are joined by
		// single newlines.
		assertTrue(s, s.contains("Ask about this\nName:\nMobile number:\nQuestion:"));
		EditText question = (EditText) inquiry.findViewById(R.id.et_uip);
		assertEquals("Your question", question.getHint().toString());

		inquiry.findViewById(R.id.btn_ci_ok).performClick();
		host.settle();
		// Only the first error line is checked.
		assertTrue(host.screen(), host.screen().contains("Display Name is required.\n"));
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		((EditText) inquiry.findViewById(R.id.et_alias)).setText("Asha");
		question.setText("Is the kitchen tour on weekends too?");
		inquiry.findViewById(R.id.btn_ci_ok).performClick();
		host.settle();
		assertEquals(AlertsActivity.class, host.current().getClass());
		s = host.screen();
		assertTrue(s, s.contains("Question about Welcome to Sample Kitchen") && s.contains("Is the kitchen tour on weekends too?"));
	}

	/** From the start: the outlet dialog, then Home with its dashboard. */
	private void startAtHome() {
		// start launches InitializingActivity as the launcher would and settles, leaving the
		// outlet dialog open.
		host.start();
		// chooseOutlet ticks list item 0 and presses the positive button, which must lead to Home.
		assertEquals(HomeActivity.class, host.chooseOutlet(0).getClass());
	}

	/** A tile of the dashboard, by its id in dashboard.json. */
	private void openTile(int id) {
		// The id is autoboxed to an Integer, so it matches a tile whose tag is an equal Integer; a
		// tag of another type would not match.
		host.current().findViewById(R.id.lstDashboardItems).findViewWithTag(id).performClick();
		host.settle();
	}

	/** The list row that shows this text. */
	private void clickRow(String text) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches text containing the string, ignoring case, and the first
		// view found is used.
		host.current().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View row = found.get(0);
		// Climbs from the text view to the nearest ancestor with a click listener; if none exists,
		// the cast at the window root fails and ends the test.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		host.settle();
	}

	private void write(String file, JSONArray a) throws Exception {
		// Overwrites the file in this run's data directory with the array pretty-printed at indent
		// 2, in UTF-8.
		Files.write(new File(host.data, file).toPath(), a.toString(2).getBytes("UTF-8"));
	}

}
