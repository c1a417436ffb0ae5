/*
 * Tests the posts screens under Robolectric: the list and grid layouts, search, a single post with
 * its content blocks, comments, ratings, and the cart's order button. Each test starts through
 * toPosts, which turns the dashboard off, starts the backend and the app, picks the first outlet
 * and opens the posts list from Home. The helpers find a row by its adapter item, scroll it into
 * view and read its text or the centre pixel of its icon. The class runs in native graphics mode
 * so that bitmaps hold real pixels for that read. Stored comments and ratings are checked in the
 * host's JSON arrays.
 */
package pkg.gappdroid9017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Posts: the list, the grid, search, a post with its content, comments and ratings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostsTest {
	/**
	 * Every test method gets a new host, and tearDown stops it.
	 */
	AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void listShowsRowsWithPricesTagsBandsAndIconsAndARowOpensItsPost() {
		toPosts();
		assertEquals(PostListingListActivity.class, host.current().getClass());

		View garlic = row("Garlic Bread");
		// txtPostDate holds the price for menu items and the date for plain posts, as the welcome
		// post shows further down.
		assertEquals("Rs. 120.00", text(garlic, R.id.txtPostDate));
		assertEquals("Starters", text(garlic, R.id.tvMenuSectionBand));
		assertEquals(View.VISIBLE, garlic.findViewById(R.id.tag_veg).getVisibility());
		assertEquals(0xFFF1C40F, centre(garlic, R.id.list_image));

		View wings = row("Chicken Wings");
		assertEquals("Rs. 220.00", text(wings, R.id.txtPostDate));
		// The text helper asserts that the view is visible, so a hidden band is checked through
		// getVisibility instead.
		assertEquals(View.GONE, wings.findViewById(R.id.tvMenuSectionBand).getVisibility());
		assertEquals(View.VISIBLE, wings.findViewById(R.id.tag_non_veg).getVisibility());
		assertEquals(View.VISIBLE, wings.findViewById(R.id.tag_spicy2).getVisibility());
		assertEquals(View.GONE, wings.findViewById(R.id.tag_veg).getVisibility());
		assertEquals(0xFFC0392B, centre(wings, R.id.list_image));

		View margherita = row("Margherita");
		assertEquals("Pizzas", text(margherita, R.id.tvMenuSectionBand));
		// Margherita's price carries an "Onwards" suffix after the amount.
		assertEquals("Rs. 250.00 Onwards", text(margherita, R.id.txtPostDate));

		assertEquals("05-Mar-2024", text(row("Welcome to Sample Kitchen"), R.id.txtPostDate));

		row("Chicken Wings").performClick();
		host.settle();
		assertEquals(PostActivity.class, host.current().getClass());
		assertEquals("Chicken Wings", text(host.current(), R.id.tvPostHeader));
		assertTrue(host.screen().contains("Six wings baked in our house chilli glaze."));
	}

	@Test
	public void gridShowsCellsWithIconsAndACellOpensItsPost() {
		// With usesGridLayout set to "1", the posts open in PostListingActivity; row still works
		// there because it reads lstPosts as an AbsListView.
		host.set("settings.json", "usesGridLayout", "1");
		toPosts();
		assertEquals(PostListingActivity.class, host.current().getClass());

		View offer = row("Weekend Offer");
		assertEquals(0xFFE0312B, centre(offer, R.id.list_image));
		assertEquals(0xFFC0392B, centre(row("Chicken Wings"), R.id.list_image));

		offer.performClick();
		host.settle();
		assertEquals(PostActivity.class, host.current().getClass());
		assertEquals("Weekend Offer", text(host.current(), R.id.tvPostHeader));
	}

	@Test
	public void searchListsMatchesAndGoesBackToTheSearchAndCancelReturnsToAllPosts() {
		toPosts();
		host.click(R.id.btnSearch);
		assertEquals(View.VISIBLE, host.current().findViewById(R.id.searchPanel).getVisibility());

		// Find with an empty keyword shows a message instead of searching; okDialog closes it.
		host.click(R.id.btnFind);
		assertTrue(host.screen(), host.screen().contains("Search keyword cannot be blank"));
		okDialog();

		search("nothing-like-this");
		assertTrue(host.screen(), host.screen().contains(string(R.string.no_posts)));

		search("pizza");
		assertEquals(PostListingListActivity.class, host.current().getClass());
		assertEquals("\"pizza\"", text(host.current(), R.id.tv_newheader));
		// rowTitles lists only the rows laid out on screen, in list order, without the "Make It
		// Your Way!" rows.
		assertEquals(List.of("Weekend Offer", "Margherita", "Pepperoni Pizza"), rowTitles());

		row("Margherita").performClick();
		host.settle();
		assertEquals("Margherita", text(host.current(), R.id.tvPostHeader));
		// A post opened from the results keeps the quoted search term as its header, and back
		// returns to the same results.
		assertEquals("\"pizza\"", text(host.current(), R.id.tv_newheader));

		host.back();
		assertEquals(PostListingListActivity.class, host.current().getClass());
		assertEquals(List.of("Weekend Offer", "Margherita", "Pepperoni Pizza"), rowTitles());

		// Cancel brings back the posts header and the full list.
		host.click(R.id.btnCancelSearch);
		assertEquals(string(R.string.posts_icon_txt), text(host.current(), R.id.tv_newheader));
		assertTrue(rowTitles().contains("Garlic Bread"));
	}

	@Test
	public void postShowsTitleDateBlocksImagePrevNextAndVideo() {
		toPosts();
		row("Welcome to Sample Kitchen").performClick();
		host.settle();
		PostActivity post = (PostActivity) host.current();
		assertEquals("Welcome to Sample Kitchen", text(post, R.id.tvPostHeader));
		assertEquals("05-Mar-2024", text(post, R.id.tvPostUpdateDate));

		ViewGroup blocks = (ViewGroup) post.findViewById(R.id.llPostContent);
		// Five blocks in order: two paragraphs, an image, a video link and a playlist link.
		assertEquals(5, blocks.getChildCount());
		assertEquals("Welcome! We cook everything fresh, every day.", ((TextView) blocks.getChildAt(0)).getText().toString());
		assertEquals("Two outlets, one kitchen philosophy: simple food done well.", ((TextView) blocks.getChildAt(1)).getText().toString());
		assertEquals(0xFF8B5A2B, centre((ImageView) blocks.getChildAt(2)));
		TextView video = (TextView) blocks.getChildAt(3);
		TextView playlist = (TextView) blocks.getChildAt(4);
		assertEquals("Watch our kitchen tour", video.getText().toString());
		assertEquals("Our recipe videos", playlist.getText().toString());

		video.performClick();
		host.settle();
		// Without an app that handles YouTube, the click starts nothing.
		assertTrue("no YouTube app: no player", host.external.isEmpty());

		installYouTube();
		video.performClick();
		host.settle();
		playlist.performClick();
		host.settle();
		// Once installed, the video and playlist clicks each send one intent, with video_id and
		// playlist_id extras.
		assertEquals(2, host.external.size());
		assertEquals("kT0urV1d3o1", host.external.get(0).getStringExtra("video_id"));
		assertEquals("PLsampleKitchen01", host.external.get(1).getStringExtra("playlist_id"));

		// The first post has no previous button; next then previous comes back to it.
		assertEquals(View.GONE, post.findViewById(R.id.btnPrevPost).getVisibility());
		host.click(R.id.btnNextPost);
		assertEquals("Weekend Offer", text(host.current(), R.id.tvPostHeader));
		host.click(R.id.btnPrevPost);
		assertEquals("Welcome to Sample Kitchen", text(host.current(), R.id.tvPostHeader));
	}

	@Test
	public void commentNeedsAliasAndCommentIsStoredAndShown() throws Exception {
		toPosts();
		row("Garlic Bread").performClick();
		host.settle();
		assertTrue(host.screen(), host.screen().contains(string(R.string.no_comments)));

		host.click(R.id.btn_add_comment1);
		Dialog comment = host.dialog();
		EditText alias = (EditText) comment.findViewById(R.id.et_alias);
		EditText remark = (EditText) comment.findViewById(R.id.et_comment);
		// The same dialog object is reused across attempts, so it stays open after each rejected
		// OK. The attempts are: both fields empty, alias only, then comment only.
		alias.setText("");
		commentOk(comment, "Both Alias and Comment are required");
		alias.setText("Ravi");
		commentOk(comment, "Comment is required");
		alias.setText("");
		remark.setText("Crisp and buttery.");
		commentOk(comment, "Alias is required");
		alias.setText("Ravi");
		// With both fields filled, OK stores the comment and the post lists it in place of the
		// no-comments text.
		comment.findViewById(R.id.btn_comment_ok).performClick();
		host.settle();

		assertEquals(PostActivity.class, host.current().getClass());
		String screen = host.screen();
		assertTrue(screen, screen.contains("Ravi") && screen.contains("Crisp and buttery."));
		assertFalse(screen, screen.contains(string(R.string.no_comments)));
		JSONObject stored = last(host.readArray("comments.json"));
		// The comment is stored against Garlic Bread's post id, 10.
		assertEquals("10", stored.getString("postId"));
		assertEquals("Ravi", stored.getString("alias"));
		assertEquals("Crisp and buttery.", stored.getString("comment"));
	}

	@Test
	public void ratingsThumbsAndRedGreenAreStoredAndCounted() throws Exception {
		toPosts();
		row("Garlic Bread").performClick();
		host.settle();
		// The count reads "<n> Likes" and goes from 0 to 1 after one rating.
		assertEquals("0 Likes", text(host.current(), R.id.btnThumbsUpRatingsCount));
		rate(R.id.btnRatingThumbsUp, "Are you sure you want to give this a \"Likes\"?", "Ravi");
		assertEquals("1 Likes", text(host.current(), R.id.btnThumbsUpRatingsCount));
		assertEquals("0 Dislikes", text(host.current(), R.id.btnThumbsDownRatingsCount));
		// The count button opens a list of who rated, with the count on its first line; btn_ok
		// closes it.
		host.click(R.id.btnThumbsUpRatingsCount);
		assertTrue(host.screen(), host.screen().contains("1 Likes\n") && host.screen().contains("Ravi"));
		host.dialog().findViewById(R.id.btn_ok).performClick();

		host.click(R.id.btnPrevPost);
		assertEquals("Weekend Offer", text(host.current(), R.id.tvPostHeader));
		// Weekend Offer hides the thumbs panel and uses the red and green ratings instead.
		assertEquals(View.GONE, host.current().findViewById(R.id.llRatingThumbs).getVisibility());
		rate(R.id.btnRatingRed, "Are you sure you want to give this a \"Not for me\"?", "Meera");
		assertEquals("1 Not for me", text(host.current(), R.id.btnRedRatingsCount));
		assertEquals("0 Loved it", text(host.current(), R.id.btnGreenRatingsCount));
		host.click(R.id.btnRedRatingsCount);
		assertTrue(host.screen(), host.screen().contains("Meera"));

		// Both ratings are stored in the order given: thumbs up on post 10 as 1, and red on post 2
		// as -1.
		JSONArray stored = host.readArray("ratings.json");
		assertEquals(2, stored.length());
		assertEquals("10", stored.getJSONObject(0).getString("postId"));
		assertEquals("1", stored.getJSONObject(0).getString("rating"));
		assertEquals("2", stored.getJSONObject(1).getString("postId"));
		assertEquals("-1", stored.getJSONObject(1).getString("rating"));
	}

	/** After a search that matches nothing, a post opened from the menu is shown, not "no posts". */
	@Test
	public void postOpenedAfterAnEmptySearchIsShown() {
		toPosts();
		host.click(R.id.btnSearch);
		search("nothing-like-this");
		assertTrue(host.screen(), host.screen().contains(string(R.string.no_posts)));

		// This menu item opens a post directly from the empty search results, and the no-posts
		// panel must be hidden there.
		host.menu(R.id.menuItemUpdates1);
		assertEquals(PostActivity.class, host.current().getClass());
		assertEquals(View.GONE, host.current().findViewById(R.id.llNoPosts).getVisibility());
		assertTrue(host.screen(), host.screen().contains("Central: 11 am to 11 pm, every day."));
	}

	/** With items in the cart, a search that matches nothing shows the no-posts text and the cart. */
	@Test
	public void emptySearchWithItemsInTheCart() {
		toPosts();
		// The row's cart button asks for confirmation, and the positive button adds the item,
		// after which the order button shows.
		row("Garlic Bread").findViewById(R.id.cart).performClick();
		host.settle();
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(View.VISIBLE, host.current().findViewById(R.id.btnOrder).getVisibility());

		host.click(R.id.btnSearch);
		search("nothing-like-this");
		assertEquals(PostListingListActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains(string(R.string.no_posts)));
		assertEquals(View.VISIBLE, host.current().findViewById(R.id.btnOrder).getVisibility());
	}

	// ---------------------------------------------------------------- the user's steps

	/** From the app's start: pick the first outlet, then Home's posts button. */
	private void toPosts() {
		// appHasDashboard "0" makes Home show its own posts button, which the last step clicks.
		host.set("settings.json", "appHasDashboard", "0");
		host.startBackend();
		host.start();
		host.chooseOutlet(0);
		assertEquals(HomeActivity.class, host.current().getClass());
		host.click(R.id.btnPost);
	}

	private void search(String keyword) {
		((EditText) host.current().findViewById(R.id.etSearch)).setText(keyword);
		host.click(R.id.btnFind);
	}

	private void okDialog() {
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
	}

	private void commentOk(Dialog comment, String message) {
		// Clicks OK in the comment dialog, expects this validation message on screen, then closes
		// the message.
		comment.findViewById(R.id.btn_comment_ok).performClick();
		host.settle();
		assertTrue(host.screen(), host.screen().contains(message));
		okDialog();
	}

	private void rate(int button, String question, String alias) {
		// Opens the rating dialog, checks its question, enters an alias and confirms; the post
		// must still be current afterwards.
		host.click(button);
		Dialog rating = host.dialog();
		assertTrue(host.screen(), host.screen().contains(question));
		((EditText) rating.findViewById(R.id.et_alias)).setText(alias);
		rating.findViewById(R.id.btn_rating_ok).performClick();
		host.settle();
		assertEquals(PostActivity.class, host.current().getClass());
	}

	private void installYouTube() {
		// Registers an activity in the YouTube package whose filter takes ACTION_VIEW in the
		// default category, so view intents aimed at that package resolve.
		Intent player = new Intent(Intent.ACTION_VIEW).setPackage("com.google.android.youtube");
		ComponentName c = new ComponentName("com.google.android.youtube", "com.google.android.youtube.PlayerActivity");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
		// Checks that the registration took effect before the test relies on it.
		assertNotNull(player.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
	}

	// ---------------------------------------------------------------- what the screen shows

	/** The list row that shows this title, scrolled into view. */
	private View row(String title) {
		// The adapter is searched by item rather than by child, so rows not yet on screen are
		// found too. Items flagged isMyw are skipped.
		AbsListView list = (AbsListView) host.current().findViewById(R.id.lstPosts);
		for (int i = 0; i < list.getCount(); i++) {
			Post p = (Post) list.getItemAtPosition(i);
			if (!p.isMyw && p.title.equals(title)) {
				// Selecting the position and then measuring and laying out again at the list's own
				// size creates the child view for that row, which is then matched by its title.
				list.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
				list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
				for (int c = 0; c < list.getChildCount(); c++) {
					View v = list.getChildAt(c);
					TextView t = (TextView) v.findViewById(R.id.txtPostTitle);
					if (t != null && t.getText().toString().equals(title)) return v;
				}
			}
		}
		// No row was found: the message lists the titles that are on screen.
		throw new AssertionError("no row " + title + " in " + rowTitles());
	}

	private List<String> rowTitles() {
		List<String> out = new ArrayList<>();
		AbsListView list = (AbsListView) host.current().findViewById(R.id.lstPosts);
		// A hidden list counts as no rows at all.
		if (list.getVisibility() != View.VISIBLE) return out;
		for (int c = 0; c < list.getChildCount(); c++) {
			TextView t = (TextView) list.getChildAt(c).findViewById(R.id.txtPostTitle);
			if (t != null && !t.getText().toString().equals("Make It Your Way!")) out.add(t.getText().toString());
		}
		return out;
	}

	private static String text(View root, int id) {
		View v = root.findViewById(id);
		// Asserts that the view is visible before reading it, so a hidden field fails the test
		// rather than returning stale text.
		assertEquals(View.VISIBLE, v.getVisibility());
		return ((TextView) v).getText().toString();
	}

	private static String text(android.app.Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static int centre(View root, int id) {
		return centre((ImageView) root.findViewById(id));
	}

	private static int centre(ImageView iv) {
		// Reads the ARGB value of the middle pixel; integer halves of a 48 by 48 bitmap give (24,
		// 24). The drawable must be a BitmapDrawable.
		Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private String string(int id) {
		// Strings are read from the app's resources, so the checks follow the app's own wording.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static JSONObject last(JSONArray a) throws Exception {
		// Returns the newest record; an empty array throws.
		return a.getJSONObject(a.length() - 1);
	}
}
