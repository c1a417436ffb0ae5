/*
 * Drives the app's ordering screens end to end under Robolectric against a local backend run by
 * AppHost, checking the prices, taxes, loyalty points and stored orders that come out. Each test
 * seeds or edits the backend's JSON data files first, then starts the backend and app, picks the
 * first outlet and taps through tiles, list rows, dialogs and buttons with the private helpers
 * below. After nearly every tap the helpers call host.settle() before looking at the next dialog
 * or screen. Results are read back from the screen text, from toasts and from the last entry of
 * orders.json.
 */
package pkg.gappdroid9017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Ordering: the cart from the post list, a post with sizes, make-it-your-way, the cart screen,
 * placing an order, past orders, loyalty points and the owner's order steps. Outlet 1 (Central):
 * minimum order Rs. 200; taxes GST 5% and a packing charge of Rs. 20 (the 10% service charge is
 * optional, so never charged); loyalty rate 0.10 points per rupee.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	/**
	 * One host per test instance; JUnit makes a new instance for each test, so no app or backend
	 * state is shared between tests through this field.
	 */
	AppHost host = new AppHost();

	@After
	public void tearDown() {
		// Runs after every test, including those that stopped and restarted the backend partway.
		host.stop();
	}

	@Test
	public void postListCartButtonAddsAQuantityAndDeleteTakesItOut() throws Exception {
		// The data file is edited and written back before startAtCentral, so the app reads the
		// changed price when it loads the posts.
		JSONArray posts = host.readArray("posts.json");
		posts.getJSONObject(4).put("price", "110.25"); // Garlic Bread: a delete counts down by 2.205 a step
		Files.write(new File(host.data, "posts.json").toPath(), posts.toString().getBytes("UTF-8"));
		// Chicken Wings costs 220 here, as the total after the Garlic Bread delete shows.
		startAtCentral();
		tile("post-listing");

		listRow("Chicken Wings").findViewById(R.id.cart).performClick();
		host.settle();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		listRow("Garlic Bread").findViewById(R.id.cart).performClick();
		host.settle();
		assertTrue(host.screen(), host.screen().contains("Adding to cart..."));
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Added to your cart", ShadowToast.getTextOfLatestToast());
		idle();
		// 220 for the wings plus the edited 110.25 for the bread gives 330.25; idle() lets the
		// counting total reach that end value first.
		assertEquals("Rs. 330.25", text(R.id.tvOrderTotal2));
		assertTrue(host.current().findViewById(R.id.btnProceed).isShown());

		listRow("Garlic Bread").findViewById(R.id.cart).performClick();
		host.settle();
		assertTrue(host.screen(), host.screen().contains("Updating cart item..."));
		// The negative button takes one Garlic Bread out: 330.25 - 110.25 = 220.00.
		dialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Removed from your cart", ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals("the count down ends at the cart's total", "Rs. 220.00", text(R.id.tvOrderTotal2));

		listRow("Chicken Wings").findViewById(R.id.cart).performClick();
		host.settle();
		dialogButton(AlertDialog.BUTTON_NEGATIVE);
		// Deleting the last cart line hides both the order bar total and the Proceed button.
		assertFalse(host.current().findViewById(R.id.tvOrderTotal2).isShown());
		assertFalse(host.current().findViewById(R.id.btnProceed).isShown());
	}

	@Test
	public void sizeToppingAndExtraMakeACartLinePricedFromThem() {
		startAtCentral();
		tile("post-listing");
		listRow("Margherita").performClick();
		host.settle();

		// btnVPP2 opens the topping choice for the Large size, whose toppings the next line
		// checks.
		host.click(R.id.btnVPP2);
		assertTrue("the Large toppings", host.screen().contains("Extra cheese - Rs. 60.00\nOlives - Rs. 45.00"));
		pick(0);
		dialogButton(AlertDialog.BUTTON_NEGATIVE); // More
		assertTrue(host.screen(), host.screen().contains("Add a dip\nGarlic dip - Rs. 30.00"));
		pick(0);
		// The first positive press keeps the Garlic dip; the quantity dialog then follows, where
		// index 1 means a quantity of 2.
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		pick(1);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		host.click(R.id.btnOrder);

		assertEquals(NewOrderActivity.class, host.current().getClass());
		String s = host.screen();
		// 400 for the Large plus 60 for the cheese plus 30 for the dip is 490 a piece; 490 x 2 =
		// 980.
		assertTrue(s, s.contains("Margherita - Large - Rs. 400.00\nExtra Toppings: Extra cheese - Rs. 60.00\n"
				+ "Garlic dip - Rs. 30.00\nQuantity: 2\nPrice: Rs. 980.00"));
		// 5% of 980 is 49, so 980 + 49 + 20 = 1049.00.
		assertTrue("980 + 5% + 20", s.contains("Rs. 1049.00"));
	}

	@Test
	public void makeItYourWayOnThePageTheDataNamesAddsACartLine() {
		// The mywPg setting decides which page the Make It Your Way row opens; here "about" leads
		// to AboutUsActivity.
		host.set("settings.json", "mywPg", "about");
		startAtCentral();
		tile("post-listing");
		listRow("Make It Your Way!").performClick();
		host.settle();
		assertEquals(AboutUsActivity.class, host.current().getClass());

		mywSection(0);
		// The crust section closes on its one pick, so no dialog button follows it, unlike the
		// sections after it.
		pick(0); // Thin crust
		mywSection(1);
		pick(0, 1);
		dialogButton(AlertDialog.BUTTON_NEGATIVE);
		mywSection(2);
		// The toast shows that the limit is 3 toppings; the 4th click is refused.
		pick(0, 1, 2, 3); // the 4th is refused
		assertEquals("Click on Add Extra to add more than 3 Toppings", ShadowToast.getTextOfLatestToast());
		dialogButton(AlertDialog.BUTTON_POSITIVE); // Add Extra
		pick(4); // Chicken, as an extra: the cheapest pick beyond 3 is charged
		dialogButton(AlertDialog.BUTTON_NEGATIVE);
		mywSection(3);
		pick(0, 1, 2);
		// Three sauces are tried, and the toast shows that the third is refused at a limit of 2.
		assertEquals("Cannot add more than 2 Sauce", ShadowToast.getTextOfLatestToast());
		dialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(host.screen(), host.screen().contains("Onion, Capsicum, Mushroom, Chicken\nExtra Toppings: Rs. 20.00"));
		mywInstructions("Well done, please");
		button("Quantity (1)");
		pick(1);
		dialogButton(AlertDialog.BUTTON_POSITIVE);

		button("Preview");
		String s = host.screen();
		// 310.00 is the pizza before the 20.00 extra; 310 + 20 = 330 each, and 330 x 2 = 660.
		assertTrue(s, s.contains("Your Non-Veg Pizza (Rs. 310.00)"));
		assertTrue(s, s.contains("Sauce: Tomato, Pesto"));
		assertTrue(s, s.contains("Additional Instructions: Well done, please"));
		assertTrue(s, s.contains("Price: Rs. 330.00\nQuantity: 2\nTotal Price: Rs. 660.00"));

		button("Add to Cart");
		assertEquals(NewOrderActivity.class, host.current().getClass());
		s = host.screen();
		assertTrue(s, s.contains("Your Non-Veg Pizza (Make It Your Way):\nCrust - Thin crust\nCheese - Mozzarella, Cheddar\n"
				+ "Toppings - Onion, Capsicum, Mushroom, Chicken (Extra Toppings: Rs. 20.00)\nSauce - Tomato, Pesto\n"
				+ "Additional Instructions: Well done, please\nQuantity: 2\nPrice: Rs. 660.00"));

		cartLine(0).performClick();
		host.settle();
		// In the Manage Item dialog the positive button is Edit Quantity; index 0 in the quantity
		// list sets the quantity to 1, so the line drops to 330.00.
		dialogButton(AlertDialog.BUTTON_POSITIVE); // Edit Quantity
		pick(0);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		// Menu index 0 is Garlic Bread and quantity index 1 means 2, so 120 x 2 = 240.00 on a
		// separate line.
		addItem(0, 1); // Garlic Bread x 2 after that edit: a line of its own
		s = host.screen();
		assertTrue(s, s.contains("Additional Instructions: Well done, please\nQuantity: 1\nPrice: Rs. 330.00"));
		assertTrue(s, s.contains("Starters: Garlic Bread\nQuantity: 2\nPrice: Rs. 240.00"));
	}

	@Test
	public void makeItYourWayOnContactKeepsTheInstructionsIntoTheOrder() throws Exception {
		// With mywPg "contact", Make It Your Way opens on ContactUsActivity instead.
		host.set("settings.json", "mywPg", "contact");
		startAtCentral();
		tile("post-listing");
		listRow("Make It Your Way!").performClick();
		host.settle();
		assertEquals(ContactUsActivity.class, host.current().getClass());

		simpleMyw("Cut in 8, please");
		assertTrue(host.screen(), host.screen().contains("Additional Instructions: Cut in 8, please\nQuantity: 1"));
		host.click(R.id.btnPlaceOrder);
		host.click(R.id.btnConfirmOrder);
		// The customer form's three fields must be filled before OK submits the order.
		type(R.id.et_alias, "Asha");
		type(R.id.et_mob, "9876543210");
		type(R.id.et_address, "5 Market Street");
		host.click(R.id.btn_ci_ok);

		// The first stored line must keep its make-it-your-way type and the typed instructions
		// through submitOrder.
		JSONObject line = lastOrder().getJSONArray("lines").getJSONObject(0);
		assertEquals("myw", line.getString("type"));
		assertEquals("Cut in 8, please", line.getString("instructions"));
	}

	@Test
	public void makeItYourWayOnHomeWithoutDashboardKeepsTheInstructions() {
		// Without a dashboard the app lands on HomeActivity, and the make-it-your-way form is used
		// right there with no tile tap.
		host.set("settings.json", "appHasDashboard", "0");
		startAtCentral();
		assertEquals(HomeActivity.class, host.current().getClass());

		simpleMyw("No onion");
		assertTrue(host.screen(), host.screen().contains("Additional Instructions: No onion\nQuantity: 1"));
	}

	@Test
	public void cartAddsEditsDeletesClearsAndComputesEachTaxType() {
		startAtCentral();
		tile("cart");
		host.click(R.id.btnPlaceOrder);
		// An empty cart refuses to place an order and shows the nothing_to_order text.
		assertTrue(host.screen(), host.screen().contains(string(R.string.nothing_to_order)));
		dialogButton(AlertDialog.BUTTON_NEGATIVE);

		addItem(0, 0); // Garlic Bread x 1
		assertTrue(host.screen(), host.screen().contains("Starters: Garlic Bread\nQuantity: 1\nPrice: Rs. 120.00"));
		// 5% of 120 is 6.00, so 120 + 6 + 20 = 146.00.
		assertEquals("120 + 5% + 20", "Rs. 146.00", text(R.id.tvOrderTotal));
		host.click(R.id.btnPlaceOrder);
		// 120 is below the Rs. 200 minimum, so the order is refused for delivery.
		assertTrue(host.screen(), host.screen().contains("For delivery, pls add order worth more than Rs. 200!"));
		dialogButton(AlertDialog.BUTTON_NEGATIVE);

		addItem(3, 0); // Fresh Lemonade x 1
		cartLine(0).performClick();
		host.settle();
		assertTrue(host.screen(), host.screen().contains("Manage Item"));
		dialogButton(AlertDialog.BUTTON_POSITIVE); // Edit Quantity
		// Index 2 in the quantity list sets 3, so 120 x 3 = 360.00.
		pick(2);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.screen(), host.screen().contains("Starters: Garlic Bread\nQuantity: 3\nPrice: Rs. 360.00"));
		cartLine(1).performClick();
		host.settle();
		dialogButton(AlertDialog.BUTTON_NEGATIVE); // Delete Item
		assertTrue(host.screen(), host.screen().contains("Are you sure you want to remove \"Beverages: Fresh Lemonade\" from the cart?"));
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(host.screen().contains("Fresh Lemonade"));
		// 5% of 360 is 18.00; the lemonade line is gone, so only the bread counts.
		assertEquals("360 + 18.00 + 20.00", "Rs. 398.00", text(R.id.tvOrderTotal));

		host.click(R.id.btnPlaceOrder);
		String s = host.screen();
		assertTrue(s, s.contains("Total:\n360.00\nGST\n18.00\nPacking charge\n20.00\nGrand Total (Rs.)\n398.00"));
		assertFalse("an optional tax is not charged", s.contains("Service charge"));

		// Cancel closes the confirm section; Clear then empties the cart, which hides the total
		// and resets the header.
		host.click(R.id.btnCancelOrder);
		host.click(R.id.btnClearOrder);
		assertFalse(host.screen().contains("Garlic Bread"));
		assertFalse(host.current().findViewById(R.id.tvOrderTotal).isShown());
		assertEquals("Your Order", text(R.id.tv_newheader));
	}

	@Test
	public void closedOutletShowsItsTextAndBlocksTheOrder() throws Exception {
		JSONArray outlets = host.readArray("outlets.json");
		// isOpen is a string in outlets.json; "0" marks the first outlet closed before the app
		// loads it.
		outlets.getJSONObject(0).put("isOpen", "0");
		Files.write(new File(host.data, "outlets.json").toPath(), outlets.toString().getBytes("UTF-8"));
		startAtCentral();
		tile("cart");
		assertTrue(host.screen(), host.screen().contains("Sorry, we are closed. We open again at 11 am."));

		addItem(1, 0);
		host.click(R.id.btnPlaceOrder);
		assertTrue(host.screen(), host.screen().contains(string(R.string.closed)));
		// While the outlet is closed the confirm section stays hidden, so no order can go on.
		assertFalse(host.current().findViewById(R.id.confirm_order_section).isShown());
	}

	@Test
	public void placeOrderRedeemingPointsThroughTheSubmitOrderForm() throws Exception {
		startAtCentral();
		// 440 + 22.00 GST + 20 = 482.00; at 0.10 points a rupee that gives 48.2, kept as 48 whole
		// points.
		orderedBefore("11,2,440.00", "0"); // 482.00 paid: 48 points
		tile("cart");
		addItem(1, 1); // Chicken Wings x 2
		host.click(R.id.btnPlaceOrder);
		String s = host.screen();
		assertTrue(s, s.contains("Starters: Chicken Wings (2)\n440.00\nTotal:\n440.00\nGST\n22.00\nPacking charge\n20.00\n"
				+ "Grand Total (Rs.)\n482.00"));
		assertTrue(s, s.contains("You have 48 loyalty points to redeem."));

		// A redeem value of 0 opens the error panel, which must be dismissed before the next try.
		type(R.id.et_redeem, "0");
		host.click(R.id.btnRedeem);
		assertTrue(host.current().findViewById(R.id.ll_error).isShown());
		assertEquals("You must enter a value greater than 0!", text(R.id.tv_error_details));
		host.click(R.id.btn_error_ok);
		type(R.id.et_redeem, "500");
		host.click(R.id.btnRedeem);
		// 500 asked, 48 held, so 48 is taken off: 482 - 48 = 434.00.
		assertTrue("capped at the 48 points", host.screen().contains("Loyalty points redeemed\n-48.00\nGrand Total (Rs.)\n434.00"));

		host.click(R.id.btnConfirmOrder);
		assertEquals(FormPageActivity2.class, host.current().getClass());
		assertEquals("You have selected 'Delivery'", text(R.id.tv_ttb));
		type(R.id.et_alias, "Asha");
		type(R.id.et_mob, "9876543210");
		type(R.id.et_address, "12 Nowhere Lane");
		assertTrue(host.current().findViewById(R.id.tick_alias).isShown());
		assertTrue(host.current().findViewById(R.id.tick_mob).isShown());
		// The address has no landmark, so its tick stays hidden and OK opens the no-landmark
		// panel.
		assertFalse("no landmark in the address", host.current().findViewById(R.id.tick_addr).isShown());
		// The toggle cycles Delivery, Take Away, Dine In and back, so three taps end on Delivery,
		// stored as orderType "0".
		host.click(R.id.triToggleButton);
		assertEquals("You have selected 'Take Away'", text(R.id.tv_ttb));
		host.click(R.id.triToggleButton);
		assertEquals("You have selected 'Dine In'", text(R.id.tv_ttb));
		host.click(R.id.triToggleButton);
		assertEquals("You have selected 'Delivery'", text(R.id.tv_ttb));
		host.click(R.id.btn_ci_ok);
		assertTrue(host.current().findViewById(R.id.llNoLandmark).isShown());
		// Cancelling the no-landmark panel goes back to the cart screen, and the form must be
		// opened again.
		host.click(R.id.btn_nl_cancel);

		assertEquals(NewOrderActivity.class, host.current().getClass());
		host.click(R.id.btnConfirmOrder);
		type(R.id.et_address, "5 Market Street");
		assertTrue(host.current().findViewById(R.id.tick_addr).isShown());
		// The backend is stopped between filling the form and submitting it; it is started again
		// before the retry.
		host.stop(); // the backend out of reach: the form comes back with the error
		host.click(R.id.btn_ci_ok);
		assertTrue(host.screen(), host.screen().contains("Error occured. Please try again in a while."));
		dialogButton(AlertDialog.BUTTON_NEGATIVE);
		// After the error the form stays open with its OK button, so a second press can resend the
		// same order.
		assertTrue(host.current().findViewById(R.id.btn_ci_ok).isShown());
		host.startBackend();
		host.click(R.id.btn_ci_ok);

		assertEquals(AlertsActivity.class, host.current().getClass());
		assertEquals(string(R.string.order_submitted), ShadowToast.getTextOfLatestToast());
		assertTrue(host.screen(), host.screen().contains("2 x Chicken Wings: Rs. 440.00"));
		// Once the order is submitted the app clears its cart.
		assertTrue("the cart empties", Utility.cartEmpty((GlobalVars) RuntimeEnvironment.getApplication()));
		JSONObject order = lastOrder();
		assertEquals("5 Market Street", order.getString("address"));
		assertEquals("0", order.getString("orderType"));
		assertEquals("48", order.getString("pointsRedeemed"));
		assertEquals("434.00", order.getString("grandTotal"));

		// 48 earned, then 48 spent, then 43 from 434 x 0.10, plus 695 from this order makes 738.
		orderedBefore("11,30,6600.00", "0"); // 6950.00 paid: 695 points, 738 in all
		host.back(); // to the cart
		addItem(1, 1);
		// 440 + 90 = 530 before taxes, and 530 + 26.50 + 20 = 576.50.
		addItem(3, 0); // Fresh Lemonade x 1: 530 + 26.50 + 20
		host.click(R.id.btnPlaceOrder);
		type(R.id.et_redeem, "1000");
		host.click(R.id.btnRedeem);
		// 1000 asked and 738 held, but only 576 whole points fit the 576.50 total.
		assertTrue("capped at the total", host.screen().contains("Loyalty points redeemed\n-576.00\nGrand Total (Rs.)\n0.00"));
		host.click(R.id.btnConfirmOrder);
		host.click(R.id.btn_ci_ok);
		order = lastOrder();
		assertEquals("576", order.getString("pointsRedeemed"));
		// 576.50 - 576 leaves 0.50, and the stored grand total is 0.00.
		assertEquals("the fraction under a point is not charged", "0.00", order.getString("grandTotal"));
	}

	@Test
	public void pastOrdersListTheOrdersAndAddTheirLinesToTheCart() throws Exception {
		startAtCentral();
		orderedBefore("11,2,440.00", "0");
		// Pipes split an order into lines; the third line carries its size and choices, and the
		// braced line is a make-it-your-way pizza whose "No onion" comes back as its instructions.
		orderedBefore("30,1,150.00|40,2,180.00|20,202,2012^2022,1,490.00"
				+ "|{1,1,0,No onion,330.00,1^101^0~2^201-202^0~3^301-302-303-305^20.00~4^401-402^0}", "0");
		// Post 20 has sizes, so the backend refuses a line for it that gives no size; this order
		// is not stored.
		JSONObject sizeless = host.post("submitOrder", "oid", "1", "gcm_registration_id", "customer-device", "key", "",
				"selectedItems", "20,1,250.00", "taxes", "", "dispName", "Ravi", "mobile", "9123456780", "address", "7 Central Park",
				"customField1", "", "msg", "", "orderType", "0", "rTblId", "-1", "from", "", "pointsRedeemed", "0", "zeroValueOrder", "0");
		assertEquals("a post with sizes needs its size", "error", sizeless.getString("status"));
		tile("past-orders");

		assertEquals(PastOrdersActivity.class, host.current().getClass());
		String s = host.screen();
		int second = s.indexOf("Order #2");
		int first = s.indexOf("Order #1");
		// Newest first: Order #2 must appear before Order #1 in the screen text.
		assertTrue(s, second >= 0 && first > second);
		assertTrue(s, s.contains("1 x Chocolate Brownie: Rs. 150.00\n2 x Fresh Lemonade: Rs. 180.00"));
		assertTrue(s, s.contains("2 x Chicken Wings: Rs. 440.00"));

		// button() takes the first matching touchable it finds, which is the newest order's Add to
		// Cart.
		button(string(R.string.add_to_cart)); // the newest order's
		assertEquals("Added 4 items to Cart", ShadowToast.getTextOfLatestToast());
		host.click(R.id.btnOrder);
		s = host.screen();
		assertTrue(s, s.contains("Chocolate Brownie\nQuantity: 1\nPrice: Rs. 150.00"));
		assertTrue(s, s.contains("Fresh Lemonade\nQuantity: 2\nPrice: Rs. 180.00"));
		assertTrue(s, s.contains("Margherita - Large - Rs. 400.00\nExtra Toppings: Extra cheese - Rs. 60.00\n"
				+ "Garlic dip - Rs. 30.00\nQuantity: 1\nPrice: Rs. 490.00"));
		assertTrue(s, s.contains("Your Non-Veg Pizza (Make It Your Way):\nCrust - Thin crust\nCheese - Mozzarella, Cheddar\n"
				+ "Toppings - Onion, Capsicum, Mushroom, Chicken (Extra Toppings: Rs. 20.00)\nSauce - Tomato, Pesto\n"
				+ "Additional Instructions: No onion\nQuantity: 1\nPrice: Rs. 330.00"));
		// 150 + 180 + 490 + 330 = 1150; 5% is 57.50, plus the 20.00 packing charge.
		assertEquals("1150 + 57.50 + 20.00", "Rs. 1227.50", text(R.id.tvOrderTotal));

		host.click(R.id.btnPlaceOrder);
		host.click(R.id.btnConfirmOrder);
		host.click(R.id.btn_ci_ok);
		JSONArray lines = lastOrder().getJSONArray("lines");
		assertEquals("490.00", lines.getJSONObject(2).getString("totalPrice"));
		assertEquals("No onion", lines.getJSONObject(3).getString("instructions"));
		assertEquals("1227.50", lastOrder().getString("grandTotal"));
	}

	@Test
	public void loyaltyShowsThePointsAndTheEarnAndBurnLog() throws Exception {
		startAtCentral();
		orderedBefore("11,2,440.00", "0"); // 482.00: earns 48
		// 300 + 15 + 20 = 335, less the 40 points redeemed, is 295, so 29 points are earned.
		orderedBefore("30,2,300.00", "40"); // 335.00 - 40 = 295.00: earns 29
		tile("loyalty");

		assertEquals(LoyaltyActivity.class, host.current().getClass());
		// 48 + 29 - 40 = 37.
		assertEquals("Your loyalty points: 37", text(R.id.tvPointsTotal));
		String s = host.screen();
		int earned = s.indexOf("Earned\n29");
		int redeemed = s.indexOf("Redeemed\n40");
		int earlier = s.indexOf("Earned\n48");
		assertTrue(s, s.contains("Date\nAction\nPoints"));
		// The log must list the newest entries first: the second order's earn, then its redeem,
		// then the first order's earn.
		assertTrue("newest first: " + s, earned >= 0 && redeemed > earned && earlier > redeemed);
	}

	@Test
	public void ownerAcceptsDispatchesAndDeliversACustomersOrder() throws Exception {
		host.startBackend();
		// The order is posted straight to the backend under another device's registration id, so
		// it belongs to a customer other than this device.
		JSONObject placed = host.post("submitOrder", "oid", "1",
				"gcm_registration_id", "customer-device", "key", "", "selectedItems", "11,2,440.00", "taxes", "",
				"dispName", "Ravi", "mobile", "9123456780", "address", "7 Central Park", "customField1", "", "msg", "",
				"orderType", "0", "rTblId", "-1", "from", "", "pointsRedeemed", "0", "zeroValueOrder", "0");
		assertEquals("success", placed.getString("status"));
		// The account is added before host.start(), so the app already sees it when it starts.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("owner@samplekitchen.example", "com.google"));
		host.start();
		host.chooseOutlet(0);
		tile("alerts");
		assertTrue(host.screen(), host.screen().contains("Order #1"));

		// Accept, dispatch and deliver must go in this order; each one opens its own response
		// dialog.
		orderStep(R.id.btnAcceptOrder, "Accept Order");
		orderStep(R.id.btnDispatchOrder, "Dispatch Order");
		orderStep(R.id.btnDeliverOrder, "Order Delivered");
		// visible() is used because findViewById could also return a hidden view with the same id.
		assertTrue(visible(host.current().getWindow().getDecorView(), R.id.txtDelivered) != null);
		assertTrue(host.screen(), host.screen().contains("Status: order processed"));
		assertFalse(host.screen(), host.screen().contains("Status: order placed"));
		assertEquals("order-processed", lastOrder().getString("status"));

		// The customer's registration id gets that order's notification thread, with one entry for
		// each owner step, in order.
		JSONObject thread = host.post("getAllNots", "oid", "1",
				"gcm_registration_id", "customer-device", "key", "").getJSONArray("nots").getJSONObject(0);
		assertEquals("Order #1", thread.getString("title"));
		assertEquals("order-processed", thread.getString("orderStatus"));
		JSONArray steps = thread.getJSONArray("fun");
		assertEquals(3, steps.length());
		assertEquals("Order accepted (Order #1)", steps.getJSONObject(0).getString("title"));
		assertEquals("Your order has been accepted and is being prepared.", steps.getJSONObject(0).getString("message"));
		assertEquals("Order dispatched (Order #1)", steps.getJSONObject(1).getString("title"));
		assertEquals("Order delivered (Order #1)", steps.getJSONObject(2).getString("title"));
	}

	// ---------------------------------------------------------------- what the user does

	private void startAtCentral() {
		// The backend goes first, so the app can reach it from its first screen.
		host.startBackend();
		host.start();
		host.chooseOutlet(0);
	}

	/** Taps the Home dashboard tile that points to this page. */
	private void tile(String pointsTo) {
		GridView grid = host.current().findViewById(R.id.lstDashboardItems);
		for (int i = 0; i < grid.getCount(); i++) {
			if (((DashboardItem) grid.getItemAtPosition(i)).pointsTo.equals(pointsTo)) {
				// Scrolling first makes sure the tile has a child view; the grid only holds
				// children for visible positions, so the position is taken relative to
				// getFirstVisiblePosition().
				grid.setSelection(i);
				host.settle();
				grid.getChildAt(i - grid.getFirstVisiblePosition()).findViewById(R.id.list_image).performClick();
				host.settle();
				return;
			}
		}
		throw new AssertionError("no tile " + pointsTo);
	}

	/** The post list's row that shows this title, scrolled into view. */
	private View listRow(String title) {
		ListView list = host.current().findViewById(R.id.lstPosts);
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			host.settle();
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (((TextView) row.findViewById(R.id.txtPostTitle)).getText().toString().equals(title)) {
				return row;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Clicks each index in the shown dialog's list in the given order, with one settle at the end;
	 * a list that allows several picks gets them all.
	 */
	private void pick(int... items) {
		for (int i : items) {
			shadowOf((AlertDialog) host.dialog()).clickOnItem(i);
		}
		host.settle();
	}

	/**
	 * which is one of the AlertDialog.BUTTON_* constants; the dialog is whichever one
	 * host.dialog() returns.
	 */
	private void dialogButton(int which) {
		((AlertDialog) host.dialog()).getButton(which).performClick();
		host.settle();
	}

	/**
	 * Matches the exact label among the current window's touchable Buttons, and the first match
	 * wins.
	 */
	private void button(String label) {
		for (View v : host.current().getWindow().getDecorView().getTouchables()) {
			if (v instanceof Button && ((Button) v).getText().toString().equals(label)) {
				v.performClick();
				host.settle();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/**
	 * Sets the text directly with no focus or key events.
	 */
	private void type(int id, String text) {
		((EditText) host.current().findViewById(id)).setText(text);
	}

	/** Cart: Add Item, the item at this index of the menu, the quantity at this index. */
	private void addItem(int item, int qty) {
		// Two dialogs in a row: the menu item with its positive button, then the quantity with its
		// positive button.
		host.click(R.id.btnAddAnother);
		pick(item);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		pick(qty);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	private View cartLine(int index) {
		// index counts the cart lines as laid out in llNewOrderItems, starting at 0.
		return ((ViewGroup) host.current().findViewById(R.id.llNewOrderItems)).getChildAt(index);
	}

	private void mywSection(int index) {
		// The sections sit in the view tagged "order" inside ll_myw; each section's tag is its
		// Integer index, which is what findViewWithTag(index) matches after boxing.
		ViewGroup order = (ViewGroup) host.current().findViewById(R.id.ll_myw).findViewWithTag("order");
		order.findViewWithTag(index).performClick();
		host.settle();
	}

	/**
	 * Sets the text of every EditText that is a direct child of the order view.
	 */
	private void mywInstructions(String text) {
		ViewGroup order = (ViewGroup) host.current().findViewById(R.id.ll_myw).findViewWithTag("order");
		for (int i = 0; i < order.getChildCount(); i++) {
			if (order.getChildAt(i) instanceof EditText) {
				((EditText) order.getChildAt(i)).setText(text);
			}
		}
	}

	/** One pick in each section, the instructions, Preview and Add to Cart. */
	private void simpleMyw(String instructions) {
		for (int section = 0; section < 4; section++) {
			mywSection(section);
			pick(0);
			// Section 0 closes on its pick; sections 1 to 3 need the negative button to close.
			if (section > 0) {
				dialogButton(AlertDialog.BUTTON_NEGATIVE);
			}
		}
		mywInstructions(instructions);
		button("Preview");
		button("Add to Cart");
		assertEquals(NewOrderActivity.class, host.current().getClass());
	}

	/** The owner's order button, then Send in its response dialog (the message as the app fills it). */
	private void orderStep(int buttonId, String dialogTitle) {
		visible(host.current().getWindow().getDecorView(), buttonId).performClick();
		host.settle();
		assertTrue(host.screen(), host.screen().contains(dialogTitle));
		View d = host.dialog().getWindow().getDecorView();
		((EditText) d.findViewById(R.id.et_alias)).setText("Sample Kitchen");
		d.findViewById(R.id.btn_respond_ok).performClick();
		host.settle();
	}

	/**
	 * Depth-first search that skips any subtree whose root is not VISIBLE; returns the first
	 * visible view with the id, or null.
	 */
	private static View visible(View v, int id) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.getId() == id) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = visible(((ViewGroup) v).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lets the order bar's count animation run to its end. */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		host.settle();
	}

	private String text(int id) {
		return ((TextView) host.current().findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		// Reads a string resource from the app under test.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	// ---------------------------------------------------------------- the backend

	/** An order this device placed at Central before (as the app sends it). */
	private void orderedBefore(String items, String pointsRedeemed) throws Exception {
		String regId = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
		JSONObject r = host.post("submitOrder", "oid", "1", "gcm_registration_id", regId,
				"key", "", "selectedItems", items, "taxes", "", "dispName", "Asha", "mobile", "9876543210",
				"address", "5 Market Street", "customField1", "", "msg", "", "orderType", "0", "rTblId", "-1",
				"from", "", "pointsRedeemed", pointsRedeemed, "zeroValueOrder", "0");
		assertEquals(r.toString(), "success", r.getString("status"));
	}

	/**
	 * Takes the last entry of orders.json; getJSONObject throws if the file holds no orders.
	 */
	private JSONObject lastOrder() throws Exception {
		JSONArray orders = host.readArray("orders.json");
		return orders.getJSONObject(orders.length() - 1);
	}
}
