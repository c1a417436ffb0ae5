/*
 * Drives the app under Robolectric to check the About, Contact and Policy pages, a dashboard
 * hosted on a page, table check-in and check-out, and the timed slideshow. Most tests set a value
 * in settings.json, then start the backend and the app and pick an outlet. After that they act on
 * the current activity through host calls or by clicking views directly. Device state, such as the
 * account or the last known location, is set through Robolectric shadows before the screen that
 * reads it opens. The helpers find views by id and dashboard tiles by their tag, and read the last
 * record of checkins.json in the host's data folder.
 */
package pkg.gappdroid9017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About, Contact and Policy with their dashboards; check-in and check-out; the slideshow. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	/**
	 * JUnit builds a new instance for each test method, so every test gets its own host; tearDown
	 * stops it again.
	 */
	AppHost host = new AppHost();
	Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void aboutContactAndPolicyShowTheirTextLinksFormsMenuAndBackKey() {
		host.set("settings.json", "appHasDashboard", "0"); // the options menu is there only without a dashboard
		startOnOutlet(0);

		host.menu(R.id.menuItemAboutUs);
		assertEquals(AboutUsActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("Sample Kitchen - West (Navigate)"));
		List<String> links = links(R.id.tvAboutText);
		assertTrue(links.toString(), links.contains("tel:+910000000001"));
		assertTrue(links.toString(), links.contains("https://maps.example/west"));
		// tapLink runs the matching URLSpan's own onClick, so the view intent comes from the app;
		// the newest entry of host.external is then that intent, and the page must still be About.
		tapLink(R.id.tvAboutText, "https://www.facebook.com/SampleKitchen");
		assertEquals("https://www.facebook.com/SampleKitchen", host.external.get(host.external.size() - 1).getDataString());
		assertEquals(AboutUsActivity.class, host.current().getClass());

		// The form button's label changes with the page: "Ask about us" here, "Contact us" and
		// "Ask about our policy" on the other two.
		assertEquals("Ask about us", text(R.id.btnForm));
		host.click(R.id.btnForm);
		assertEquals(FormPageActivity2.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("Question"));
		host.back();
		assertEquals(AboutUsActivity.class, host.current().getClass());

		host.menu(R.id.menuItemContactUs);
		assertEquals(ContactUsActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("Quick Fun Clean Place to eat some Yummy Asian Food."));
		assertEquals("Contact us", text(R.id.btnForm));

		host.menu(R.id.menuItemPolicy);
		assertEquals(PolicyActivity.class, host.current().getClass());
		assertEquals("Policy", text(R.id.tv_newheader));
		assertEquals("Ask about our policy", text(R.id.btnForm));

		// Each back press returns the activity that is current after it, so the stack unwinds in
		// reverse of the menu path: Contact, About, then Home.
		assertEquals(ContactUsActivity.class, host.back().getClass());
		assertEquals(AboutUsActivity.class, host.back().getClass());
		assertEquals(HomeActivity.class, host.back().getClass());
		host.back();
		assertTrue("nothing left to go back to: the exit question", host.screen().contains("Do you want to leave the app?"));
	}

	@Test
	public void aPagesDashboardShowsItsTilesAndATapOpensTheTarget() {
		host.set("settings.json", "dashboardPage", "policy");
		startOnOutlet(0);
		assertEquals(HomeActivity.class, host.current().getClass());

		host.click(R.id.btnMenu); // with the dashboard elsewhere, the menu button opens it
		assertEquals(PolicyActivity.class, host.current().getClass());
		GridView grid = (GridView) host.current().findViewById(R.id.lstDashboardItems);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, host.current().findViewById(R.id.main_section).getVisibility());
		// The grid holds ten tiles once the page's own Policy tile, item 8, is left out; tile 7
		// carries the contact icon.
		assertEquals("all tiles but the page's own", 10, grid.getChildCount());
		assertNull("no Policy tile", tile(8));
		assertEquals(R.drawable.db_70_contact_selector, icon(7));

		// A direct performClick does not go through host.click, so every test here calls settle
		// before it reads the current activity.
		tile(5).performClick(); // About
		host.settle();
		assertEquals(AboutUsActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("Visit us on Facebook"));
	}

	@Test
	public void checkInOnATabletStoresItAndWelcomesAtTheTable() throws Exception {
		// The tablet account is added before the app starts; with it, item 1 on Home's dashboard
		// is the check-in tile.
		asTablet();
		startOnOutlet(0);
		assertEquals(R.drawable.db_05_checkin_selector, icon(1));

		tile(1).performClick();
		host.settle();
		assertTrue(host.screen(), host.screen().contains("Check in at your table"));
		type(R.id.et_alias, "Asha Rao");
		type(R.id.et_mob, "9876543210");
		type(R.id.et_ppl, "3");
		type(R.id.et_table, "7");
		// A tick shows once its field passes a check: three people passes, while table 7 is not
		// found at this outlet, and OK then leaves the panel open on Home.
		assertEquals(View.VISIBLE, host.current().findViewById(R.id.tick_ppl).getVisibility());
		assertEquals("no table 7 at this outlet", View.GONE, host.current().findViewById(R.id.tick_table).getVisibility());
		host.click(R.id.btn_checkin_ok);
		assertEquals(HomeActivity.class, host.current().getClass());
		assertTrue("the panel stays open", host.screen().contains("Check in at your table"));

		// Patio is a table of this outlet, so its tick shows and OK goes on to the check-in
		// screen.
		type(R.id.et_table, "Patio");
		assertEquals(View.VISIBLE, host.current().findViewById(R.id.tick_table).getVisibility());
		host.click(R.id.btn_checkin_ok);
		assertEquals(CheckinActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("You are checked in at table Patio"));
		String welcome = text(R.id.tv_welcome_txt);
		assertTrue(welcome, welcome.matches("Good (Morning|Afternoon|Evening), Asha Rao! Welcome to Restaurant, Sample Kitchen - Central\\."));
		// "Good " is five characters long, so for "Good Evening, ..." the substring from 5 up to
		// the first comma is "Evening", which picks the matching background.
		String pod = welcome.substring(5, welcome.indexOf(','));
		int background = pod.equals("Morning") ? R.drawable.morning : pod.equals("Afternoon") ? R.drawable.afternoon : R.drawable.evening;
		assertEquals(background, shadowOf(host.current().findViewById(R.id.main_section).getBackground()).getCreatedFromResId());

		// The stored tableId is the data's id for the typed table, not its name: Patio is stored
		// as 13.
		JSONObject c = lastCheckin();
		assertEquals("checked-in", c.getString("status"));
		assertEquals("1", c.getString("outletId"));
		assertEquals("13", c.getString("tableId"));
		assertEquals("3", c.getString("ppl"));
		assertEquals("Asha Rao", c.getString("name"));
		assertEquals("9876543210", c.getString("mobile"));
	}

	@Test
	public void checkOutFromTheCheckinScreenAndFromHomesTile() throws Exception {
		asTablet();
		startOnOutlet(0);
		checkIn("2");
		host.stop(); // out of reach, the checkout says so and stays checked in
		host.click(R.id.btn_checkout);
		assertEquals(CheckinActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains(host.current().getString(R.string.g_err_msg)));
		// The error dialog is closed and the backend is started again; the same checkout button
		// then succeeds and returns to Home.
		host.dialog().dismiss();
		host.startBackend();
		host.click(R.id.btn_checkout);
		assertEquals(HomeActivity.class, host.current().getClass());
		assertEquals("checked-out", lastCheckin().getString("status"));
		// Table "2" is stored as id 12 and, later on, table "1" as 11.
		assertEquals("12", lastCheckin().getString("tableId"));
		assertEquals(R.drawable.db_05_checkin_selector, icon(1));

		checkIn("1");
		// From the check-in screen the menu button returns to Home, which shows the checked-in
		// banner and turns tile 1 into the check-out tile.
		host.click(R.id.btnMenu);
		assertEquals(HomeActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("You are checked in at table 1"));
		assertEquals(R.drawable.db_05_checkout_selector, icon(1));
		// On Home, tile 1 checks out in place: the activity stays Home and the banner goes.
		tile(1).performClick();
		host.settle();
		assertEquals(HomeActivity.class, host.current().getClass());
		assertFalse(host.screen(), host.screen().contains("You are checked in"));
		assertEquals(R.drawable.db_05_checkin_selector, icon(1));
		assertEquals("checked-out", lastCheckin().getString("status"));
		assertEquals("11", lastCheckin().getString("tableId"));
	}

	@Test
	public void aCheckInSixHoursOldIsCheckedOutWhenHomeOpens() {
		asTablet();
		startOnOutlet(0);
		checkIn("Patio");
		// The application object is GlobalVars, which holds the user whose check-in time the test
		// moves back.
		GlobalVars gv = (GlobalVars) app;
		long checkedInAt = gv.getUser_2().lastCheckedInTime;

		// 6 * 60 * 60 - 10 * 60 = 21600 - 600 = 21000 seconds, so the check-in looks five hours
		// fifty minutes old, which is still under the limit.
		gv.getUser_2().lastCheckedInTime = checkedInAt - (6 * 60 * 60 - 10 * 60);
		host.click(R.id.btnMenu);
		assertTrue("under six hours: still checked in", host.screen().contains("You are checked in at table Patio"));

		host.click(R.id.btnCheckedInTable);
		assertEquals(CheckinActivity.class, host.current().getClass());
		// Exactly 21600 seconds, six hours, counts as expired: opening Home checks the user out,
		// both on screen and in the stored user.
		gv.getUser_2().lastCheckedInTime = checkedInAt - 6 * 60 * 60;
		host.click(R.id.btnMenu);
		assertEquals(HomeActivity.class, host.current().getClass());
		assertFalse(host.screen(), host.screen().contains("You are checked in"));
		assertEquals(R.drawable.db_05_checkin_selector, icon(1));
		assertFalse("the stored user is checked out too", Utility.getUserFromDb(gv).checkedIn);
	}

	@Test
	public void theCheckInTileShowsInsideTheCheckInRadiusOnly() {
		// This test does not use startOnOutlet, because the location has to be set between the
		// start and the choice of outlet.
		host.startBackend();
		host.start();
		// The device walks in while the outlet dialog is open (at the start itself, the data's geo
		// notification around the same outlet would fire and take the app to its post).
		at(19.0773, 72.8777); // ~145 m from the Central outlet, whose check-in radius is 200 m
		host.chooseOutlet(0);
		assertEquals(HomeActivity.class, host.current().getClass());
		assertNotNull(tile(1));
		assertEquals(R.drawable.db_05_checkin_selector, icon(1));

		at(19.0790, 72.8777); // ~330 m away
		// Reopening Home with the farther fix leaves nine tiles, with no check-in tile.
		host.click(R.id.btnHomeDb);
		assertEquals(HomeActivity.class, host.current().getClass());
		assertEquals(9, ((GridView) host.current().findViewById(R.id.lstDashboardItems)).getChildCount());
		assertNull(tile(1));
	}

	@Test
	public void theSlideshowShowsTheImagesInTurnThenHome() {
		host.set("settings.json", "startActivity", "image-switcher");
		startOnOutlet(0);
		assertEquals(ImageSwitcherActivity.class, host.current().getClass());
		int[] images = {R.drawable.is_10_postlisting, R.drawable.is_20_postlisting, R.drawable.is_30_postlisting,
				R.drawable.is_10_postlisting, R.drawable.is_20_postlisting};
		// Timeline: after 1 ms the first picture shows, and each later one comes 3000 ms after the
		// one before, so the fifth is in place at 12001 ms; the array wraps round the three
		// images.
		pass(1);
		for (int i = 0; i < images.length; i++) {
			assertEquals("image " + i, images[i], picture());
			if (i < images.length - 1) pass(3000);
		}
		// The switcher is still current at 14901 ms and Home is current at 15001 ms, so Home
		// follows 3000 ms after the last picture.
		pass(2900);
		assertEquals(ImageSwitcherActivity.class, host.current().getClass());
		pass(100);
		assertEquals(HomeActivity.class, host.current().getClass());
	}

	@Test
	public void aTapOnTheSlideshowOpensTheImagesTarget() {
		host.set("settings.json", "startActivity", "image-switcher");
		startOnOutlet(0);
		pass(1);
		pass(3000);
		assertEquals(R.drawable.is_20_postlisting, picture()); // the search for "pizza"
		// A tap on the switcher opens the current picture's target, here a post list searched for
		// "pizza".
		host.click(R.id.imageSwitcher1);
		assertEquals(PostListingListActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("\"pizza\""));
		assertTrue(host.screen(), host.screen().contains("Pepperoni Pizza"));
	}

	// --- the device's part ---

	private void startOnOutlet(int index) {
		// Shared start for most tests: backend first, then the app, then the outlet at this index
		// in the outlet dialog. Callers call host.set beforehand.
		host.startBackend();
		host.start();
		host.chooseOutlet(index);
	}

	/** The device's account is one of the Central outlet's in-restaurant tablets. */
	private void asTablet() {
		// An account of type com.google with this name is what the test data treats as one of the
		// Central outlet's tablets.
		shadowOf(AccountManager.get(app)).addAccount(new Account("tablet1@samplekitchen.example", "com.google"));
	}

	private void at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The fix is stamped with the current wall-clock time; the GPS provider's last known
		// location is then replaced.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** From Home's dashboard: the check-in tile, the panel filled in, OK; rests on the check-in screen. */
	private void checkIn(String table) {
		// Item 1 must be the check-in tile here, which needs the tablet account and a Home
		// dashboard.
		tile(1).performClick();
		host.settle();
		type(R.id.et_alias, "Asha Rao");
		type(R.id.et_mob, "9876543210");
		type(R.id.et_ppl, "2");
		type(R.id.et_table, table);
		host.click(R.id.btn_checkin_ok);
		// Each caller is left on the check-in screen, with two people at the given table.
		assertEquals(CheckinActivity.class, host.current().getClass());
	}

	private void type(int id, String s) {
		((EditText) host.current().findViewById(id)).setText(s);
	}

	private void pass(int ms) {
		// Advances the main looper's clock by ms, running every task due within that span, before
		// settling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.settle();
	}

	private void tapLink(int textViewId, String url) {
		TextView tv = (TextView) host.current().findViewById(textViewId);
		Spanned s = (Spanned) tv.getText();
		// Every span with this exact URL is clicked; if no URL matches, nothing happens and no
		// assertion fails here.
		for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
			if (span.getURL().equals(url)) span.onClick(tv);
		}
		host.settle();
	}

	// --- what the screen shows ---

	private String text(int id) {
		// The view must be a TextView; the text is returned as shown, with any spans dropped.
		return ((TextView) host.current().findViewById(id)).getText().toString();
	}

	private List<String> links(int textViewId) {
		// Collects the URL of every URLSpan across the whole text, in the order getSpans returns
		// them.
		Spanned s = (Spanned) ((TextView) host.current().findViewById(textViewId)).getText();
		List<String> urls = new ArrayList<>();
		for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) urls.add(span.getURL());
		return urls;
	}

	/** The dashboard tile of the data's item id, or null. */
	private View tile(int itemId) {
		// The item id is compared as a string with the tag, so a numeric or a string tag both
		// match. The result is the cell's list_image view, not the cell, and null means no tile
		// has that id.
		GridView grid = (GridView) host.current().findViewById(R.id.lstDashboardItems);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View b = grid.getChildAt(i).findViewById(R.id.list_image);
			if (String.valueOf(itemId).equals(String.valueOf(b.getTag()))) return b;
		}
		return null;
	}

	private int icon(int itemId) {
		// The resource id the tile's background was created from; the tile must be present.
		return shadowOf(tile(itemId).getBackground()).getCreatedFromResId();
	}

	/**
	 * The slideshow's picture. The host's ViewAnimator stand-in keeps the switcher's own child
	 * index at 0, so each picture lands in its second child.
	 */
	private int picture() {
		ImageSwitcher sw = (ImageSwitcher) host.current().findViewById(R.id.imageSwitcher1);
		return shadowOf(((ImageView) sw.getChildAt(1)).getDrawable()).getCreatedFromResId();
	}

	private JSONObject lastCheckin() throws Exception {
		// The whole of checkins.json is read as UTF-8 and parsed as a JSON array; the newest
		// record is the last element.
		JSONArray a = new JSONArray(new String(Files.readAllBytes(new File(host.data, "checkins.json").toPath()), "UTF-8"));
		return a.getJSONObject(a.length() - 1);
	}
}
