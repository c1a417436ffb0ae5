/*
 * Robolectric tests of the app's launch up to Home, and of Home's buttons, menu, dashboard and
 * back key, run through AppHost against the backend replacement on a per-test copy of the data.
 * Several tests first change settings.json with host.set. They then start the app and answer
 * dialogs with pick and press, each of which settles the host afterwards. Assertions read the
 * screen text, the settings kept in GlobalVars, the stored User through Utility, and the backend's
 * JSON files. menuOpens and rowOf bundle the repeated steps of opening a page, checking it and
 * going back, and of finding a list row by its text.
 */
package pkg.gappdroid9017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** The app's start through to Home (isAppActive, outlet dialog, key screen), and Home's jobs. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * A new instance per test, so each test has its own temporary data copy.
	 */
	AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * The test application is the app's GlobalVars, so the cast gives the app's shared settings.
	 */
	static GlobalVars gv() {
		return (GlobalVars) RuntimeEnvironment.getApplication();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Picks an item of the open single-choice dialog and presses its positive button. */
	void pick(int index) {
		// Fails with the current activity named if no dialog is showing, rather than with a
		// NullPointerException.
		AlertDialog d = (AlertDialog) host.dialog();
		assertNotNull("no dialog open on " + host.current(), d);
		// Ticks the item through the shadow and does not press anything; press confirms it.
		shadowOf(d).clickOnItem(index);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	void press(int which) {
		((AlertDialog) host.dialog()).getButton(which).performClick();
		// Settles after every press, so the screen the press leads to is already up when the
		// caller checks it.
		host.settle();
	}

	/** Starts the app and picks the first outlet (Central) in the outlet dialog. */
	void startOnHome() {
		// startBackend returns the host, so the chain starts the server before the app.
		host.startBackend().start();
		pick(0);
		assertEquals(HomeActivity.class, host.current().getClass());
	}

	@Test
	public void startAsksTheBackendShowsTheOutletDialogAndOpensHomeOnTheChosenOutlet() throws Exception {
		host.startBackend().start();
		// Before an outlet is chosen, the outlet dialog sits on InitializingActivity.
		assertEquals(InitializingActivity.class, host.current().getClass());
		String screen = host.screen();
		assertTrue(screen, screen.contains("Select an outlet") && screen.contains("Sample Kitchen - Central")
				&& screen.contains("Sample Kitchen - West"));
		// isAppActive's settings are kept in GlobalVars
		assertTrue(gv().getSMO());
		// Two outlets, which the dialog lists as Central and West.
		assertEquals(2, gv().getOutlets().size());
		assertEquals("+910000000001", gv().getPhone());
		assertTrue(gv().appHasDb());
		assertEquals("pkg.gappdroid9017.HomeActivity", gv().getStartActivity());
		// the User row is written before an outlet is chosen
		assertNotNull(Utility.getUserFromDb(gv()));

		// Index 1 picks the second outlet, West, whose number 2 is stored as selectedOutlet.
		pick(1);
		assertEquals(HomeActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("Sample Kitchen - West"));
		User stored = Utility.getUserFromDb(gv());
		assertEquals(2, stored.selectedOutlet);
		// Home registered with GCM and the backend stored the registration id
		assertTrue(stored.gcmRegId.length() > 1);
		// Both the id and the flag must be set, and users.json must hold the same id.
		assertTrue(stored.gcmRegIdSentToServer);
		String users = new String(Files.readAllBytes(new File(host.data, "users.json").toPath()), "UTF-8");
		assertTrue(users, users.contains(stored.gcmRegId));
	}

	@Test
	public void inactiveAppShowsTheAppInactiveScreen() {
		// With the app marked inactive, start ends on the inactive screen instead of the outlet
		// dialog.
		host.set("settings.json", "active", "0").startBackend().start();
		assertEquals(AppInactiveActivity.class, host.current().getClass());
		assertTrue(host.screen().contains(str(R.string.app_inactive_header)));
	}

	@Test
	public void olderVersionGetsTheBlockingDialogAndOkClosesTheApp() throws Exception {
		// the manifest's versionCode is 1
		host.set("settings.json", "deactivateOlderVersions", "1").set("settings.json", "earlierThan", "2");
		// With versionCode 1 below earlierThan 2, the blocking dialog shows the backend's
		// deactivatedText.
		host.startBackend().start();
		assertTrue(host.screen(), host.screen().contains(host.read("settings.json").getString("deactivatedText")));
		press(AlertDialog.BUTTON_NEGATIVE);
		// An empty activity stack means the app closed.
		assertNull(host.current());
	}

	@Test
	public void wrongKeyOnLoadOpensTheKeyScreenWhereAListedKeyLogsIn() {
		// Key check on and dashboard off, so Home shows its header buttons such as btnPost.
		host.set("settings.json", "requiresKey", "1").set("settings.json", "appHasDashboard", "0");
		startOnHome();
		host.click(R.id.btnPost);
		assertEquals(EnterKeyActivity.class, host.current().getClass());
		// The wrong key on load sends the user to the key screen and removes the stored User row.
		assertNull("the stored user is dropped", Utility.getUserFromDb(gv()));

		host.click(R.id.btnSubmit);
		assertTrue(host.screen(), host.screen().contains("Key is required!"));
		// Dismisses the validation error before a key is typed.
		press(AlertDialog.BUTTON_NEGATIVE);

		((EditText) host.current().findViewById(R.id.etKey)).setText("SK-1002");
		host.click(R.id.btnSubmit);
		assertEquals(HomeActivity.class, host.current().getClass());
		// A listed key logs in and is stored on the new User row.
		assertEquals("SK-1002", Utility.getUserFromDb(gv()).key);
		// Home's getUff now passes the key check: the form button shows
		assertTrue(host.screen(), host.screen().contains("Send us a message"));
		// No outlet is chosen after a key login, and the menu still opens its pages
		host.menu(R.id.menuItemContactUs);
		assertEquals(ContactUsActivity.class, host.current().getClass());
	}

	// the key the data does not list
	@Test
	public void unlistedKeyEndsOnTheErrorDialog() {
		host.set("settings.json", "requiresKey", "1").set("settings.json", "appHasDashboard", "0");
		startOnHome();
		host.click(R.id.btnPost);
		((EditText) host.current().findViewById(R.id.etKey)).setText("SK-9999");
		host.click(R.id.btnSubmit);
		// An unlisted key keeps the key screen and shows the generic error; its negative button
		// closes the app.
		assertEquals(EnterKeyActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains(str(R.string.g_err_msg)));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(host.current());
	}

	@Test
	public void homeHeaderOpensPostsAndCartAndANewOutletClearsTheCart() {
		host.set("settings.json", "appHasDashboard", "0");
		startOnHome();
		assertTrue(host.screen(), host.screen().contains("Send us a message"));
		// With nothing in the cart, the order button stays hidden.
		assertEquals(View.GONE, host.current().findViewById(R.id.btnOrder).getVisibility());

		host.click(R.id.btnPost);
		assertEquals(PostListingListActivity.class, host.current().getClass());
		// a user puts Garlic Bread in the cart, then goes back home
		rowOf("Garlic Bread").findViewById(R.id.cart).performClick();
		// The cart click was made directly on a row view, so the host settles before the confirm
		// dialog is pressed.
		host.settle();
		press(AlertDialog.BUTTON_POSITIVE);
		host.back();
		assertEquals(HomeActivity.class, host.current().getClass());

		host.click(R.id.btnOrder);
		assertEquals(NewOrderActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("Garlic Bread"));
		host.back();
		assertEquals(HomeActivity.class, host.current().getClass());

		// Changing the outlet reopens the outlet dialog; picking West must also empty the cart and
		// hide the order button again.
		host.menu(R.id.menuItemChangeOutlet);
		pick(1);
		assertEquals(HomeActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("Sample Kitchen - West"));
		assertEquals(2, Utility.getUserFromDb(gv()).selectedOutlet);
		assertTrue(Utility.cartEmpty(gv()));
		assertEquals(View.GONE, host.current().findViewById(R.id.btnOrder).getVisibility());
	}

	@Test
	public void homeMenuItemsAndFormButtonOpenTheirPagesAndExitClosesTheApp() {
		host.set("settings.json", "appHasDashboard", "0");
		startOnHome();
		// the menu as the device opens it: the Updates items are the outlet's dynamic pages
		assertEquals("[Order History, About Us, Contact Us, Policy, Change Outlet, Opening Hours, Delivery Areas, Exit]",
				menuTitles());
		// Each call opens the page from the menu, checks its text and goes back to Home.
		menuOpens(R.id.menuItemReorder, PastOrdersActivity.class, "Past Orders");
		menuOpens(R.id.menuItemAboutUs, AboutUsActivity.class, "About Us");
		menuOpens(R.id.menuItemContactUs, ContactUsActivity.class, "Contact Us");
		menuOpens(R.id.menuItemPolicy, PolicyActivity.class, "Policy");
		// the Updates items are the data's dynamic pages of the outlet, each opening its post
		menuOpens(R.id.menuItemUpdates1, PostActivity.class, "Central: 11 am to 11 pm");
		menuOpens(R.id.menuItemUpdates2, PostActivity.class, "Central delivers to Market Street");

		// The form button opens the contact form page, and back returns to Home.
		host.click(R.id.btnForm);
		assertEquals(FormPageActivity2.class, host.current().getClass());
		host.back();
		assertEquals(HomeActivity.class, host.current().getClass());

		// Exit closes every activity, leaving the stack empty.
		host.menu(R.id.menuItemExit);
		assertNull(host.current());
	}

	String menuTitles() {
		// Both callbacks run on a fresh menu, as the device does, so items that
		// onPrepareOptionsMenu changes are reflected in the titles.
		Menu menu = new RoboMenu(host.current());
		host.current().onCreateOptionsMenu(menu);
		host.current().onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
		// The list's string form, bracketed and comma-separated, is what the test compares.
		return titles.toString();
	}

	void menuOpens(int item, Class<?> screen, String text) {
		// host.menu clicks the item through the activity's shadow and settles.
		host.menu(item);
		assertEquals(screen, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains(text));
		// Back on every page must return to Home, which is checked before the next item.
		host.back();
		assertEquals(HomeActivity.class, host.current().getClass());
	}

	@Test
	public void dashboardTilesOpenTheirTargets() {
		startOnHome();
		GridView grid = (GridView) host.current().findViewById(R.id.lstDashboardItems);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// the data's tiles but Home's own; Check in needs the device near the outlet
		assertEquals(10, grid.getAdapter().getCount());

		// Child 0 is the first laid-out tile; the click goes to its list_image view.
		grid.getChildAt(0).findViewById(R.id.list_image).performClick();
		host.settle();
		assertEquals(PostListingListActivity.class, host.current().getClass());
		host.back();
		assertEquals(HomeActivity.class, host.current().getClass());

		grid = (GridView) host.current().findViewById(R.id.lstDashboardItems);
		// Child 3 is the fourth laid-out tile, which opens About Us.
		grid.getChildAt(3).findViewById(R.id.list_image).performClick();
		host.settle();
		assertEquals(AboutUsActivity.class, host.current().getClass());
	}

	@Test
	public void backOnHomeAsksToExitAndYesClosesTheApp() {
		startOnHome();
		host.back();
		assertEquals(HomeActivity.class, host.current().getClass());
		// Back on Home asks for confirmation instead of leaving, so Home stays on top until Yes.
		assertTrue(host.screen(), host.screen().contains(str(R.string.bk_txt)));
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(host.current());
	}

	/** The row of the current screen's list that shows this text. */
	View rowOf(String text) {
		// Uses the first ListView in the tree and only its laid-out children, so rows scrolled out
		// of view are not searched.
		ListView list = findList(host.current().getWindow().getDecorView());
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			// texts skips non-visible views, so a row matches only on text it shows.
			AppHost.texts(list.getChildAt(i), sb);
			if (sb.toString().contains(text)) return list.getChildAt(i);
		}
		// Fails with the whole screen text, which shows what the list held.
		throw new AssertionError("no row " + text + " in " + host.screen());
	}

	/**
	 * Depth-first search returning the first ListView found, or null when there is none.
	 */
	static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}
}
