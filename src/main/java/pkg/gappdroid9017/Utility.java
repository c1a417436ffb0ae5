package pkg.gappdroid9017;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens, receivers and services.
 */
public class Utility {

	// Date format of the server's dates and of the dates kept in the GeoNot table
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// The message the server sends (with status "error") when the app key is wrong or revoked.
	// incorrectKey recognises exactly this text, ignoring case and surrounding blanks.
	static final String INCORRECT_KEY_MSG = "Incorrect key";

	// The message the server sends (with status "error") when the user has not accepted the
	// terms and conditions.
	static final String TNC_NOT_ACCEPTED_MSG = "Terms and conditions not accepted";

	// Number of entries in the quantity lists: "1" .. "20"
	static final int MAX_QTY = 20;

	// Expiration (ms) given to a geofence whose geo notification has no expiry date: ten years
	static final long NO_EXPIRY_MS = 10L * 365L * 24L * 60L * 60L * 1000L;

	// Characters that separate the fields of the order string (see FormPageActivity2.getOItems),
	// escaped in free text by escapeSpecialChars. '&' comes first as it starts the escapes.
	static final String SPECIAL_CHARS = "&,|{}~^-";

	//***************************************************************************
	// Network
	//***************************************************************************
	public static boolean networkUp(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null && ni.isConnected());
	}

	//***************************************************************************
	// Server error messages
	//***************************************************************************

	/**
	 * True when the server's error message says the app key is wrong. The server sends exactly
	 * "Incorrect key" as the message of a status "error" answer for a wrong or revoked key
	 * (compared ignoring case and surrounding blanks). "" (no server error) gives false.
	 */
	public static boolean incorrectKey(String errMsg) {
		return (errMsg != null && errMsg.trim().equalsIgnoreCase(INCORRECT_KEY_MSG));
	}

	/**
	 * Turns the server's error message into the text for the user: "Incorrect key" becomes
	 * R.string.err_invalid_key, "Terms and conditions not accepted" R.string.err_tnc_not_accepted;
	 * any other message is returned as it is.
	 */
	public static String getJsonError(Context ctx, String errMsg) {
		if (incorrectKey(errMsg)) {
			return ctx.getResources().getString(R.string.err_invalid_key);
		} else if (errMsg != null && errMsg.trim().equalsIgnoreCase(TNC_NOT_ACCEPTED_MSG)) {
			return ctx.getResources().getString(R.string.err_tnc_not_accepted);
		}
		return errMsg;
	}

	//***************************************************************************
	// Page names
	//***************************************************************************

	/**
	 * Simple class name of the screen for a page name (the caller prefixes "pkg.gappdroid9017.").
	 * home, about, contact, policy, alerts, posts / post-listing / specific-post,
	 * cart / orders / past-orders, image-switcher, checkin / check-in, loyalty; anything else
	 * gives HomeActivity.
	 */
	public static String getActivityName(String page) {
		String pg = (page == null ? "" : page.trim().toLowerCase());
		if (pg.equals("about")) {
			return "AboutUsActivity";
		} else if (pg.equals("contact")) {
			return "ContactUsActivity";
		} else if (pg.equals("policy")) {
			return "PolicyActivity";
		} else if (pg.equals("alerts")) {
			return "LoadingAlertsActivity";
		} else if (pg.equals("posts") || pg.equals("post-listing") || pg.equals("specific-post")) {
			return "LoadingPostsActivity";
		} else if (pg.equals("cart") || pg.equals("orders") || pg.equals("past-orders")) {
			return "LoadingOrdersActivity";
		} else if (pg.equals("image-switcher")) {
			return "ImageSwitcherActivity";
		} else if (pg.equals("checkin") || pg.equals("check-in")) {
			return "CheckinActivity";
		} else if (pg.equals("loyalty")) {
			return "LoadingLoyaltyActivity";
		}
		return "HomeActivity";
	}

	/**
	 * Simple class name of the screen that holds the make-it-your-way builder of the page named
	 * by mywPg: home, about, contact or policy (default HomeActivity).
	 */
	public static String getMywActivity(String mywPg) {
		String pg = (mywPg == null ? "" : mywPg.trim().toLowerCase());
		if (pg.equals("about")) {
			return "AboutUsActivity";
		} else if (pg.equals("contact")) {
			return "ContactUsActivity";
		} else if (pg.equals("policy")) {
			return "PolicyActivity";
		}
		return "HomeActivity";
	}

	//***************************************************************************
	// User table
	//***************************************************************************

	/**
	 * Reads the User row of this app (as InitializingActivity.usrEntryPresentInDb does), puts it
	 * in GlobalVars and returns it; null when there is no row or no table.
	 */
	public static User getUserFromDb(GlobalVars gv) {
		User usr = null;
		try {
			SQLiteDatabase gdDB = gv.getGdDB();
			String usrTable = gv.getUsrTableName();
			Cursor c = gdDB.rawQuery("SELECT * FROM " + usrTable + " WHERE appId = ? LIMIT 1;",
					new String[] { Integer.toString(gv.APP_ID) });
			if (c.moveToFirst()) {
				int existingId = c.getInt(c.getColumnIndex("_id"));
				int existingAppId = c.getInt(c.getColumnIndex("appId"));
				String existingMno = c.getString(c.getColumnIndex("mobileNumber"));
				String existingKey = c.getString(c.getColumnIndex("key"));
				String existingAlias = c.getString(c.getColumnIndex("alias"));
				String existingAddr = c.getString(c.getColumnIndex("address"));
				String existingCF1 = c.getString(c.getColumnIndex("customField1"));
				boolean existingSmo = (c.getInt(c.getColumnIndex("supportsMultipleOutlets")) == 1);
				int existingSelectedOtlt = c.getInt(c.getColumnIndex("selectedOutlet"));
				boolean cIn = (c.getInt(c.getColumnIndex("checkedIn")) == 1);
				long lastCInTime = c.getLong(c.getColumnIndex("lastCheckedInTime"));
				String tabName = c.getString(c.getColumnIndex("tableName"));
				String existingGcmRegId = c.getString(c.getColumnIndex("gcmRegId"));
				if (existingGcmRegId == null) {
					existingGcmRegId = "";
				}
				boolean gcmRegIdSent = (c.getInt(c.getColumnIndex("gcmRegIdSentToServer")) == 1);
				usr = new User(existingId, existingAppId, existingMno, existingKey,
						existingAlias, existingAddr, existingCF1, existingGcmRegId,
						gcmRegIdSent, existingSmo, existingSelectedOtlt, cIn, lastCInTime, tabName);
				gv.setUser(usr);
			}
			c.close();
		} catch (Exception e) {
			Log.w("GD", "Exception in Utility.getUserFromDb() - " + e.getMessage());
			usr = null;
		}
		gv.closeGdDB();
		return usr;
	}

	/**
	 * Writes gv.getUser_2() as the User row of its app (the job of InitializingActivity.updateDB),
	 * keeping every field of the user, alias, address and customField1 included.
	 */
	public static void updateDB(GlobalVars gv, Context ctx) {
		User usr = gv.getUser_2();
		String usrTable = gv.getUsrTableName();
		SQLiteDatabase gdDB = gv.getGdDB();

		boolean tblPresent = false;
		Cursor cur = gdDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?;",
				new String[] { usrTable });
		if (cur.moveToFirst()) {
			tblPresent = true;
		}
		cur.close();
		if (tblPresent) {
			Cursor dbCursor = gdDB.query(usrTable, null, null, null, null, null, null);
			String[] columnNames = dbCursor.getColumnNames();
			dbCursor.close();
			if (columnNames == null || columnNames.length < 14) {
				Log.w("GD", "Dropping table " + usrTable);
				gdDB.execSQL("DROP TABLE IF EXISTS " + usrTable + ";");
			}
		}
		gdDB.execSQL("CREATE TABLE IF NOT EXISTS " + usrTable
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "appId INTEGER,"
				+ "mobileNumber VARCHAR(25),"
				+ "key VARCHAR(25),"
				+ "alias VARCHAR(25),"
				+ "address VARCHAR(500),"
				+ "customField1 VARCHAR(500),"
				+ "supportsMultipleOutlets boolean not null default 0,"
				+ "selectedOutlet INTEGER not null default 0,"
				+ "checkedIn boolean not null default 0,"
				+ "lastCheckedInTime INTEGER,"
				+ "tableName VARCHAR(100),"
				+ "gcmRegId VARCHAR(300),"
				+ "gcmRegIdSentToServer boolean not null default 0"
				+ ");");

		gdDB.delete(usrTable, "appId = ?", new String[] { Integer.toString(usr.appId) });

		ContentValues cv = new ContentValues();
		cv.put("appId", usr.appId);
		cv.put("mobileNumber", usr.mobileNumber);
		cv.put("key", usr.key);
		cv.put("alias", usr.alias);
		cv.put("address", usr.address);
		cv.put("customField1", usr.customField1);
		cv.put("supportsMultipleOutlets", usr.supportsMultipleOutlets ? 1 : 0);
		cv.put("selectedOutlet", usr.selectedOutlet);
		cv.put("checkedIn", usr.checkedIn ? 1 : 0);
		cv.put("lastCheckedInTime", usr.lastCheckedInTime);
		cv.put("tableName", usr.tableName);
		cv.put("gcmRegId", usr.gcmRegId);
		cv.put("gcmRegIdSentToServer", usr.gcmRegIdSentToServer ? 1 : 0);
		gdDB.insert(usrTable, null, cv);

		gv.closeGdDB();
	}

	//***************************************************************************
	// Time
	//***************************************************************************

	// Now, in seconds
	public static long getNow(GlobalVars gv) {
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * True when newDate is later than existingDate (both server dates, yyyy-MM-dd HH:mm:ss).
	 */
	public static boolean newDateGreater(String newDate, String existingDate) {
		try {
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
			return df.parse(newDate).after(df.parse(existingDate));
		} catch (Exception e) {
			return false;
		}
	}

	// "Today, 07:30 PM", "Yesterday, 07:30 PM" or "21-Mar-2014, 07:30 PM"
	public static String formatToYesterdayOrToday(Date dt) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		Calendar today = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		String time = new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(dt);
		if (sameDay(cal, today)) {
			return "Today, " + time;
		} else if (sameDay(cal, yesterday)) {
			return "Yesterday, " + time;
		}
		return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(dt) + ", " + time;
	}

	// Same for a server date (yyyy-MM-dd HH:mm:ss)
	public static String formatToYesterdayOrToday(String dt) throws ParseException {
		return formatToYesterdayOrToday(new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(dt));
	}

	private static boolean sameDay(Calendar c1, Calendar c2) {
		return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR));
	}

	// "Morning" before noon, "Afternoon" before 5 pm, else "Evening"
	public static String GetPeriodOfDay() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hour < 12) {
			return "Morning";
		} else if (hour < 17) {
			return "Afternoon";
		}
		return "Evening";
	}

	//***************************************************************************
	// Text
	//***************************************************************************

	/**
	 * Escapes free text put inside the order string, whose fields are separated by
	 * , | { } ~ ^ and -. Each of & , | { } ~ ^ - becomes its decimal character reference
	 * (&#38; &#44; &#124; &#123; &#125; &#126; &#94; &#45;); the server undoes it by decoding
	 * these references (e.g. html_entity_decode). unescapeSpecialChars undoes it too.
	 */
	public static String escapeSpecialChars(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (SPECIAL_CHARS.indexOf(ch) >= 0) {
				sb.append("&#").append((int) ch).append(';');
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Undoes the escaping of text: the character references made by escapeSpecialChars become
	 * their characters again, and backslash-escaped quotes (\' and \") lose the backslash.
	 * Anything else, HTML tags and other entities included, is left as it is. null gives "".
	 */
	public static String unescapeSpecialChars(String s) {
		if (s == null) {
			return "";
		}
		String str = s.replace("\\'", "'").replace("\\\"", "\"");
		Matcher m = Pattern.compile("&#(\\d{2,3});").matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			char ch = (char) Integer.parseInt(m.group(1));
			String rep = (SPECIAL_CHARS.indexOf(ch) >= 0 ? String.valueOf(ch) : m.group(0));
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// Removes <br>, <br/> and <br /> so that the text is one line
	public static String removeBr(String s) {
		return s.replaceAll("(?i)\\s*<br\\s*/?>\\s*", " ").trim();
	}

	// Plain text of HTML (<br /> becomes a line break, tags go)
	public static String htmlToAndroid(String s) {
		return Html.fromHtml(s).toString().trim();
	}

	// The text after the first ':' ("Pizzas: Margherita" -> "Margherita"), or the text itself
	public static String trimPreColon(String s) {
		int idx = s.indexOf(':');
		if (idx < 0) {
			return s;
		}
		return s.substring(idx + 1).trim();
	}

	// "a, b ,c" -> [a, b, c]
	public static ArrayList<String> convertCommaSeparatedToAL(String s) {
		ArrayList<String> retVal = new ArrayList<String>();
		for (String part : s.split(",")) {
			if (part.trim().length() > 0) {
				retVal.add(part.trim());
			}
		}
		return retVal;
	}

	// Whether str is in the list (trimmed, ignoring case)
	public static boolean stringPresentInArrayList(ArrayList<String> list, String str) {
		if (list == null || str == null) {
			return false;
		}
		for (String s : list) {
			if (s != null && s.trim().equalsIgnoreCase(str.trim())) {
				return true;
			}
		}
		return false;
	}

	// Digits only, at most 9 of them, so that Integer.parseInt succeeds
	public static boolean isNumeric(String s) {
		return s.matches("\\d{1,9}");
	}

	// Money text with 2 decimals, e.g. "105.00"
	public static String bdToStr(BigDecimal bd) {
		return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	// "1" .. "20": entry i stands for quantity i+1
	public static List<String> getQtyArray() {
		List<String> retVal = new ArrayList<String>();
		for (int i = 1; i <= MAX_QTY; i++) {
			retVal.add(Integer.toString(i));
		}
		return retVal;
	}

	/**
	 * True when some landmark's name occurs in the address (ignoring case). With no landmarks
	 * set up there is no delivery area to check, so any address passes.
	 */
	public static boolean addressContainsLandmark(ArrayList<Landmark> lms, String addr) {
		if (lms == null || lms.size() == 0) {
			return true;
		}
		String a = addr.toLowerCase();
		for (Landmark lm : lms) {
			if (lm.name != null && lm.name.trim().length() > 0 && a.contains(lm.name.trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	//***************************************************************************
	// Resources and screen
	//***************************************************************************

	// Drawable resource id by name (0 if there is none)
	public static int getDrawable(Context ctx, String name) {
		return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
	}

	// True when the scrolled content is taller than the screen
	public static boolean hideHeader(Context ctx, int contentHeight) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return contentHeight > dm.heightPixels;
	}

	//***************************************************************************
	// Cart, orders, dashboard
	//***************************************************************************

	public static boolean cartEmpty(GlobalVars gv) {
		return (gv.getSelectedItems() == null || gv.getSelectedItems().size() == 0);
	}

	/**
	 * The items of a past order as cart lines. Keys of each item: id (post id, or the
	 * make-it-your-way id; int), title, price (decimal), qty (int), totalPrice (decimal). A sized
	 * line (vppId other than -1) has toppings and extras; a make-it-your-way line (isMyw "1") has
	 * isVeg, instructions and sections, each with its id, billTitle, sortOrder, extraPrice and picks.
	 * Parsing stops at a bad item.
	 */
	public static ArrayList<OrderableItem> getOItems(JSONArray arr, String currency) {
		ArrayList<OrderableItem> retVal = new ArrayList<OrderableItem>();
		try {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject itemJ = arr.getJSONObject(i);
				int vppId = Integer.parseInt(itemJ.optString("vppId", "-1"));
				JSONArray tops = itemJ.optJSONArray("toppings");
				JSONArray exts = itemJ.optJSONArray("extras");
				OrderableItem oi = new OrderableItem(Integer.parseInt(itemJ.getString("id")),
						itemJ.getString("title"),
						itemJ.getString("price"),
						currency,
						-1,
						Integer.parseInt(itemJ.getString("qty")),
						itemJ.getString("totalPrice"),
						vppId != -1, vppId, tops != null && tops.length() > 0, exts != null && exts.length() > 0);
				if (oi.hasToppings) {
					ArrayList<Topping> toppings = new ArrayList<Topping>();
					for (int j = 0; j < tops.length(); j++) {
						JSONObject t = tops.getJSONObject(j);
						toppings.add(new Topping(Integer.parseInt(t.getString("id")), t.getString("name"),
								t.optString("pricingType"), t.optString("hasPriceImplication", "1"), t.getString("price"), j + 1));
					}
					oi.setToppings(toppings);
				}
				if (oi.hasExtras) {
					ArrayList<Extra> extras = new ArrayList<Extra>();
					for (int j = 0; j < exts.length(); j++) {
						JSONObject e = exts.getJSONObject(j);
						extras.add(new Extra(Integer.parseInt(e.getString("id")), e.getString("name"),
								e.optString("pricingType"), e.optString("hasPriceImplication", "1"), e.getString("price"), j + 1));
					}
					oi.setExtras(extras);
				}
				if (itemJ.optString("isMyw").equals("1")) {
					MakeItYourWay myw = new MakeItYourWay();
					myw.id = oi.postId;
					myw.vegBillTitle = oi.title;
					myw.nonVegBillTitle = oi.title;
					myw.currency = currency;
					myw.setIsVeg(itemJ.getString("isVeg").equals("1"));
					myw.setAI(itemJ.getString("instructions"));
					myw.setPrice(oi.price);
					JSONArray secs = itemJ.getJSONArray("sections");
					for (int j = 0; j < secs.length(); j++) {
						JSONObject secJ = secs.getJSONObject(j);
						MakeItYourWaySection sec = new MakeItYourWaySection(secJ.getString("id"), "", "",
								secJ.getString("billTitle"), "", "", secJ.getString("sortOrder"));
						sec.setExtraPrice(new BigDecimal(secJ.getString("extraPrice")));
						JSONArray picks = secJ.getJSONArray("picks");
						for (int k = 0; k < picks.length(); k++) {
							JSONObject ingJ = picks.getJSONObject(k);
							sec.addSelectedIngredient(new Ingredient(ingJ.getString("id"), ingJ.getString("title"),
									ingJ.getString("extraPrice"), ingJ.getString("isVeg"), ingJ.getString("sortOrder")));
						}
						myw.addSection(sec);
					}
					oi.setMyw(myw);
					oi.isMyw = true;
				}
				retVal.add(oi);
			}
		} catch (Exception e) {
			Log.w("GD", "Exception in Utility.getOItems() - " + e.getMessage());
		}
		return retVal;
	}

	/**
	 * Dashboard items, ordered by sortOrder. Keys of each item: id (int), title, iconImageName
	 * (drawable name), imgEmbeddedInApk ("1" = yes), pointsTo, postId (int, "" = none),
	 * sortOrder (int). Parsing stops at a bad item.
	 */
	public static ArrayList<DashboardItem> getDbItems(JSONArray arr) {
		ArrayList<DashboardItem> retVal = new ArrayList<DashboardItem>();
		try {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject dbiJ = arr.getJSONObject(i);
				String pid = (dbiJ.has("postId") ? dbiJ.getString("postId").trim() : "");
				String so = (dbiJ.has("sortOrder") ? dbiJ.getString("sortOrder").trim() : "");
				DashboardItem dbi = new DashboardItem(Integer.parseInt(dbiJ.getString("id")),
						(dbiJ.has("title") ? dbiJ.getString("title") : ""),
						(dbiJ.has("iconImageName") ? dbiJ.getString("iconImageName") : ""),
						(dbiJ.has("imgEmbeddedInApk") ? dbiJ.getString("imgEmbeddedInApk").equals("1") : false),
						(dbiJ.has("pointsTo") ? dbiJ.getString("pointsTo") : ""),
						(pid.length() > 0 ? Integer.parseInt(pid) : -1),
						(so.length() > 0 ? Integer.parseInt(so) : -1));
				retVal.add(dbi);
			}
		} catch (Exception e) {
			Log.w("GD", "Exception in Utility.getDbItems() - " + e.getMessage());
		}
		Collections.sort(retVal, new Comparator<DashboardItem>() {
			@Override
			public int compare(DashboardItem a, DashboardItem b) {
				return (a.sortOrder < b.sortOrder ? -1 : (a.sortOrder == b.sortOrder ? 0 : 1));
			}
		});
		return retVal;
	}

	//***************************************************************************
	// Distances (metres)
	//***************************************************************************

	private static float distanceInMetres(Double lat1, Double lng1, Double lat2, Double lng2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}

	// Whether the two points are at most radius metres apart (a negative radius: never)
	public static boolean withinRange(Double lat1, Double lng1, Double lat2, Double lng2, int radius) {
		if (radius < 0) {
			return false;
		}
		return distanceInMetres(lat1, lng1, lat2, lng2) <= radius;
	}

	// Whether the point lies within the outlet's radius
	public static boolean nearToOutlet(Outlet o, Double lat, Double lng) {
		return withinRange(o.lat, o.lng, lat, lng, o.radius);
	}

	public static boolean withinReachOfSomeOutlet(ArrayList<Outlet> outlets, Double lat, Double lng) {
		for (Outlet o : outlets) {
			if (nearToOutlet(o, lat, lng)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The outlets whose radius reaches the point, nearest first, each with distance (metres) and
	 * nearbyDistance ("(350 m)" or "(1.2 km)") set. Never null.
	 */
	public static ArrayList<Outlet> getNearbyOutlets(ArrayList<Outlet> outlets, Double lat, Double lng) {
		ArrayList<Outlet> retVal = new ArrayList<Outlet>();
		for (Outlet o : outlets) {
			if (nearToOutlet(o, lat, lng)) {
				int dist = Math.round(distanceInMetres(o.lat, o.lng, lat, lng));
				o.distance = dist;
				if (dist < 1000) {
					o.nearbyDistance = "(" + dist + " m)";
				} else {
					o.nearbyDistance = "(" + String.format(Locale.ENGLISH, "%.1f", dist / 1000.0) + " km)";
				}
				retVal.add(o);
			}
		}
		Collections.sort(retVal, new Comparator<Outlet>() {
			@Override
			public int compare(Outlet a, Outlet b) {
				return (a.distance < b.distance ? -1 : (a.distance == b.distance ? 0 : 1));
			}
		});
		return retVal;
	}

	//***************************************************************************
	// Geo notifications
	//***************************************************************************

	private static String dateToStr(Date dt) {
		return (dt == null ? "" : new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(dt));
	}

	/**
	 * The geoNots array of isAppActive. Keys of each object (values as strings or numbers):
	 * geoNotId (int), radius (int, metres), expiryDate ("yyyy-MM-dd HH:mm:ss"; "" = never),
	 * frequency (int, minutes between two firings), active ("1" = yes), locId (int),
	 * locName, lat, lng (decimal), notId (int), title, msg, dest (int 1-8), destPid (int,
	 * "" = none), notIsResponsive ("1" = yes). An object that cannot be read is left out;
	 * errors never leave this method.
	 */
	public static ArrayList<GeoNot> getGeoNotsFromJson(JSONArray gnArray) {
		ArrayList<GeoNot> retVal = new ArrayList<GeoNot>();
		try {
			for (int i = 0; i < gnArray.length(); i++) {
				try {
					JSONObject gnJ = gnArray.getJSONObject(i);
					String dPid = (gnJ.has("destPid") ? gnJ.getString("destPid").trim() : "");
					GeoNot gn = new GeoNot(Integer.parseInt(gnJ.getString("geoNotId")),
							Integer.parseInt(gnJ.getString("radius")),
							(gnJ.has("expiryDate") ? gnJ.getString("expiryDate") : ""),
							Integer.parseInt(gnJ.getString("frequency")),
							gnJ.getString("active").equals("1"),
							(gnJ.has("locId") ? Integer.parseInt(gnJ.getString("locId")) : -1),
							(gnJ.has("locName") ? gnJ.getString("locName") : ""),
							gnJ.getString("lat"),
							gnJ.getString("lng"),
							(gnJ.has("notId") ? Integer.parseInt(gnJ.getString("notId")) : -1),
							gnJ.getString("title"),
							gnJ.getString("msg"),
							Integer.parseInt(gnJ.getString("dest")),
							(dPid.length() > 0 ? Integer.parseInt(dPid) : -1),
							(gnJ.has("notIsResponsive") ? gnJ.getString("notIsResponsive").equals("1") : false));
					retVal.add(gn);
				} catch (Exception e) {
					Log.w("GD", "Skipping a geo notification in Utility.getGeoNotsFromJson() - " + e.getMessage());
				}
			}
		} catch (Exception e) {
			Log.w("GD", "Exception in Utility.getGeoNotsFromJson() - " + e.getMessage());
		}
		return retVal;
	}

	public static void createGeoNotTable(GlobalVars gv) {
		SQLiteDatabase gdDB = gv.getGdDB();
		gdDB.execSQL("CREATE TABLE IF NOT EXISTS " + gv.getGeoNotTableName()
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "geoNotId INTEGER,"
				+ "radius INTEGER,"
				+ "expiryDate VARCHAR(25),"
				+ "frequency INTEGER,"
				+ "active boolean not null default 0,"
				+ "locId INTEGER,"
				+ "locName VARCHAR(200),"
				+ "lat VARCHAR(30),"
				+ "lng VARCHAR(30),"
				+ "notId INTEGER,"
				+ "title VARCHAR(500),"
				+ "msg VARCHAR(1000),"
				+ "dest INTEGER,"
				+ "destPid INTEGER,"
				+ "notIsResponsive boolean not null default 0,"
				+ "lastFiredOn VARCHAR(25)"
				+ ");");
		gv.closeGdDB();
	}

	/**
	 * Replaces the stored geo notifications with gns. A notification already stored keeps its
	 * lastFiredOn, so that its frequency still holds across launches.
	 */
	public static void writeGeoNotsToDb(GlobalVars gv, ArrayList<GeoNot> gns) {
		String tbl = gv.getGeoNotTableName();
		SQLiteDatabase gdDB = gv.getGdDB();
		gdDB.beginTransaction();
		try {
			ArrayList<Integer> ids = new ArrayList<Integer>();
			ArrayList<String> lfos = new ArrayList<String>();
			Cursor c = gdDB.query(tbl, new String[] { "geoNotId", "lastFiredOn" }, null, null, null, null, null);
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
				lfos.add(c.getString(1));
			}
			c.close();

			gdDB.delete(tbl, null, null);
			for (GeoNot gn : gns) {
				int idx = ids.indexOf(gn.geoNotId);
				String lfo = (idx >= 0 && lfos.get(idx) != null ? lfos.get(idx) : dateToStr(gn.lastFiredOn));
				ContentValues cv = new ContentValues();
				cv.put("geoNotId", gn.geoNotId);
				cv.put("radius", gn.radius);
				cv.put("expiryDate", dateToStr(gn.expiryDate));
				cv.put("frequency", gn.frequency);
				cv.put("active", gn.active ? 1 : 0);
				cv.put("locId", gn.locId);
				cv.put("locName", gn.locName);
				cv.put("lat", String.valueOf(gn.lat));
				cv.put("lng", String.valueOf(gn.lng));
				cv.put("notId", gn.notId);
				cv.put("title", gn.title);
				cv.put("msg", gn.msg);
				cv.put("dest", gn.dest);
				cv.put("destPid", gn.destPid);
				cv.put("notIsResponsive", gn.notIsResponsive ? 1 : 0);
				cv.put("lastFiredOn", lfo);
				gdDB.insert(tbl, null, cv);
			}
			gdDB.setTransactionSuccessful();
		} finally {
			gdDB.endTransaction();
		}
		gv.closeGdDB();
	}

	private static GeoNot geoNotFromCursor(Cursor c) {
		String expDt = c.getString(c.getColumnIndex("expiryDate"));
		String lfo = c.getString(c.getColumnIndex("lastFiredOn"));
		return new GeoNot(c.getInt(c.getColumnIndex("geoNotId")),
				c.getInt(c.getColumnIndex("radius")),
				(expDt == null ? "" : expDt),
				c.getInt(c.getColumnIndex("frequency")),
				(c.getInt(c.getColumnIndex("active")) == 1),
				c.getInt(c.getColumnIndex("locId")),
				c.getString(c.getColumnIndex("locName")),
				c.getString(c.getColumnIndex("lat")),
				c.getString(c.getColumnIndex("lng")),
				c.getInt(c.getColumnIndex("notId")),
				c.getString(c.getColumnIndex("title")),
				c.getString(c.getColumnIndex("msg")),
				c.getInt(c.getColumnIndex("dest")),
				c.getInt(c.getColumnIndex("destPid")),
				(c.getInt(c.getColumnIndex("notIsResponsive")) == 1),
				(lfo == null ? "" : lfo));
	}

	// All stored geo notifications (empty when there is no table yet)
	public static ArrayList<GeoNot> getGeoNotsFromDb(GlobalVars gv) {
		ArrayList<GeoNot> retVal = new ArrayList<GeoNot>();
		try {
			SQLiteDatabase gdDB = gv.getGdDB();
			Cursor c = gdDB.query(gv.getGeoNotTableName(), null, null, null, null, null, "geoNotId");
			while (c.moveToNext()) {
				retVal.add(geoNotFromCursor(c));
			}
			c.close();
		} catch (Exception e) {
			Log.w("GD", "Exception in Utility.getGeoNotsFromDb() - " + e.getMessage());
		}
		gv.closeGdDB();
		return retVal;
	}

	// The stored geo notification with that id, or null
	public static GeoNot getGeoNotFromDb(GlobalVars gv, int geoNotId) {
		GeoNot gn = null;
		try {
			SQLiteDatabase gdDB = gv.getGdDB();
			Cursor c = gdDB.query(gv.getGeoNotTableName(), null, "geoNotId = ?",
					new String[] { Integer.toString(geoNotId) }, null, null, null, "1");
			if (c.moveToFirst()) {
				gn = geoNotFromCursor(c);
			}
			c.close();
		} catch (Exception e) {
			Log.w("GD", "Exception in Utility.getGeoNotFromDb() - " + e.getMessage());
		}
		gv.closeGdDB();
		return gn;
	}

	/**
	 * Milliseconds from now until expiryDate (negative once it has passed). No expiry date:
	 * NO_EXPIRY_MS, so that the notification never counts as expired.
	 */
	public static long getGeoFenceExpirationInMilliSeconds(Date expiryDate) {
		if (expiryDate == null) {
			return NO_EXPIRY_MS;
		}
		return expiryDate.getTime() - System.currentTimeMillis();
	}

	// Whether a geo notification last fired on lastFiredOn may fire again now
	public static boolean fireGeo(int frequency, Date lastFiredOn) {
		if (lastFiredOn == null) {
			return true;
		}
		Calendar next = Calendar.getInstance();
		next.setTime(lastFiredOn);
		next.add(Calendar.MINUTE, frequency);
		return !Calendar.getInstance().before(next);
	}

	// Stores now as the time the geo notification last fired
	public static void updateLfo(GlobalVars gv, GeoNot gn) {
		Date now = new Date();
		SQLiteDatabase gdDB = gv.getGdDB();
		ContentValues cv = new ContentValues();
		cv.put("lastFiredOn", dateToStr(now));
		gdDB.update(gv.getGeoNotTableName(), cv, "geoNotId = ?", new String[] { Integer.toString(gn.geoNotId) });
		gv.closeGdDB();
		gn.lastFiredOn = now;
	}
}
