/*
 * Shows the user's past orders as a scrolling list of cards, each with a button that copies that
 * order's items into the cart, and sends the user to the app's other screens. onCreate checks the
 * network first. When it is up, it finds the views and wires their listeners, sets the background,
 * builds one card per order from the application object, and then sets the cart icon. Otherwise it
 * hands off to the no-network screen. Orders, outlets, user, cart and a back-page stack all live
 * in the GlobalVars application object; the load methods push this page onto that stack, start
 * another activity and finish this one.
 */
package pkg.gappdroid9017;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PastOrdersActivity extends Activity {
	
	/**
	 * The same object as this, kept as a Context so dialogs and helper calls made from inner
	 * listener classes can use it directly.
	 */
	final Context appContext = this;
	LinearLayout order_section, new_header;
	TextView tvOrderTotal, tvClosedText, tvOpenText, tvNoContent, tv_newheader;
	ImageButton btnPost, btnOrder, btnMenu;
	Button btnGm, btnOutlet;
	LinearLayout llPastOrders;
	/**
	 * Index into the getOutlets() list that the outlet dialog preselects and each tap overwrites.
	 * It starts at 0, so the first outlet is checked when the current outlet cannot be found.
	 */
	int selectedOutletIndex = 0;
	/**
	 * Kept so outletSelected can dismiss the dialog that getOutletDialog built.
	 */
	AlertDialog outletDialog;
	FrameLayout flMainParent;
	GmScrollView main_section;
	/**
	 * Slide-in and slide-out animations for new_header, loaded in getUIandInitialize. Their end
	 * listeners set the header's final visibility and clear swipeInProgress.
	 */
	Animation sit, sot;
	/**
	 * True from the start of a header animation until its onAnimationEnd. While it is set, swipeUp
	 * and swipeDown do nothing, so a fast scroll cannot start a second animation mid-run.
	 */
	boolean swipeInProgress = false;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView so the fade animations replace the default transition into
		// this screen.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.past_orders);
		
		// With no network none of the view fields are assigned, so nothing that touches them may
		// run. noNetwork starts the no-network screen and finishes this one.
		boolean networkUp = Utility.networkUp(appContext);
		if (networkUp) {
			getUIandInitialize();
			setActivityBG();
			setupPastOrders();
			updateCartIcon();
		} else {
			noNetwork();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Any exception from the superclass teardown is caught and dropped, so destroying never
		// throws out of this activity.
		try{
			super.onDestroy();
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Must run before setupPastOrders and updateCartIcon, which use the view fields assigned here,
	 * and before any scrolling, which uses sit and sot.
	 */
	public void getUIandInitialize() {
		flMainParent = (FrameLayout) findViewById(R.id.flMainParent);
		btnPost = (ImageButton) findViewById(R.id.btnPost);
		btnOrder = (ImageButton) findViewById(R.id.btnOrder);
		btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		btnGm = (Button) findViewById(R.id.btnGm);
		tv_newheader = (TextView) findViewById(R.id.tv_newheader);
		btnOutlet = (Button) findViewById(R.id.btnOutlet);
		tvOrderTotal = (TextView) findViewById(R.id.tvOrderTotal);
		tvClosedText = (TextView) findViewById(R.id.tvClosedText);
		tvOpenText = (TextView) findViewById(R.id.tvOpenText);
		tvNoContent = (TextView) findViewById(R.id.tvNoContent);
		llPastOrders = (LinearLayout) findViewById(R.id.llPastOrders);
		order_section = (LinearLayout) findViewById(R.id.order_section);
		new_header = (LinearLayout) findViewById(R.id.new_header);
		main_section = (GmScrollView) findViewById(R.id.main_section);
		
		btnMenu.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				btnMenuClicked();
			}
		});
		
		btnPost.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				loadPost(false);
			}
		});
		
		btnOrder.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				loadOrder(false);
			}
		});
		
		btnGm.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				// Hands the fixed web address to whichever installed app handles ACTION_VIEW.
				Uri uri = Uri.parse("http://www.appmaker.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		String secTxt = getResources().getString(R.string.past_orders);
		// The outlet button is shown only when getSMO() is true and an outlet is already selected;
		// otherwise it keeps the visibility it has in the layout. Its click listener is set in
		// every case.
		boolean smo = ((GlobalVars)this.getApplication()).getSMO();
		if (smo) {
			Outlet o = ((GlobalVars)this.getApplication()).getSelectedOutlet();
			if (o != null) {
				btnOutlet.setText(o.name);
				btnOutlet.setVisibility(View.VISIBLE);
			}
		}
		btnOutlet.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				displayOutletSelectDialog();
			}
		});
		tv_newheader.setText(secTxt);
		// Exactly one of the two status texts is shown, rendered from HTML; the other is emptied
		// and set GONE so it takes no space.
		boolean closed = ((GlobalVars)this.getApplication()).getClosed();
		if (closed) {
			String ct = ((GlobalVars)this.getApplication()).getClosedText();
			tvClosedText.setText(Html.fromHtml(ct));
			tvClosedText.setVisibility(View.VISIBLE);
			tvOpenText.setText("");
			tvOpenText.setVisibility(View.GONE);
		} else {
			String ot = ((GlobalVars)this.getApplication()).getOpenText();
			tvOpenText.setText(Html.fromHtml(ot));
			tvOpenText.setVisibility(View.VISIBLE);
			tvClosedText.setText("");
			tvClosedText.setVisibility(View.GONE);
		}
		sit = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_top);
		// The header is already visible by the time this runs, because swipeDown sets it before
		// starting the animation, so the main effect here is releasing the swipe flag.
		sit.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				new_header.setVisibility(View.VISIBLE);
				swipeInProgress = false;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationStart(Animation animation)
			{
			}
		});
		sot = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_top);
		// A view animation does not change real visibility, so without setting GONE here the
		// header would reappear in place once the slide-out ends.
		sot.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				new_header.setVisibility(View.GONE);
				swipeInProgress = false;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
		});
		
		main_section.setOnScrollViewListener(new GmScrollView.OnScrollViewListener() {

			@Override
			public void onScrollChanged(GmScrollView v, int l, int t, int oldl, int oldt) {
				// Height of the scroll view's single content child; the header is moved only when
				// Utility.hideHeader accepts that height.
				int svHeight = main_section.getChildAt(0).getHeight();
				boolean hideHeader = Utility.hideHeader(appContext, svHeight);
				if (hideHeader) {
					// A move must exceed 5 pixels to count. For example t=120 and oldt=110 gives
					// 10 and hides the header, while oldt-t of 3 is ignored as jitter.
					if (t - oldt > 5)    // Scroll Direction Down
					{
						swipeUp();
					}
					else if (oldt - t > 5)  // Scroll Direction Up
					{
						swipeDown();
					}
				}
			}
		});
	}
	
	/**
	 * Shared pattern of the load methods: with backInduced false, this page is pushed onto the
	 * back stack first so Back can return here. With true (the call comes from backClicked)
	 * nothing is pushed, so going back does not stack another entry. The target starts with
	 * NEW_TASK and CLEAR_TOP, and finish removes this activity.
	 */
	public void loadHome(boolean backInduced) {
        try{
        	if (! backInduced)
        		pushBackPage();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("pkg.gappdroid9017", HomeActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();	
        } catch (Exception e) {
        	// The error dialog from showAlert finishes this activity when dismissed.
        	showAlert("Exception occurred on Post click - " + e.getMessage());
        }
	}
	
	public void loadAlerts(boolean backInduced) {
        try{
        	if (! backInduced)
        		pushBackPage();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("pkg.gappdroid9017", LoadingAlertsActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();	
        } catch (Exception e) {
        	showAlert("Exception occurred on Alerts click - " + e.getMessage());
        }
	}
	
	public void loadPost(boolean backInduced) {
        try{
        	if (! backInduced)
        		pushBackPage();
        	((GlobalVars)this.getApplication()).setPostOperation(2);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();	
        } catch (Exception e) {
        	showAlert("Exception occurred on Post click - " + e.getMessage());
        }
	}
	
	/**
	 * Shows the generic g_err_msg resource text. Pressing Ok closes the dialog and finishes the
	 * activity, leaving the user on whatever screen lies beneath.
	 */
	public void showAlert(final String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		String errMsg = getResources().getString(R.string.g_err_msg);
		builder.setMessage(errMsg)
		       .setCancelable(false)
		       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		                finish();
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows the given message; Ok only closes the dialog and the activity stays open.
	 */
	public void showAlert2(final String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setMessage(msg)
		       .setCancelable(false)
		       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * A null back page means nothing to return to, so the user is asked whether to leave.
	 * Otherwise the stored name is trimmed and lowercased before matching; for example " Posts "
	 * becomes "posts" and calls loadPost(true). A name matching none of the branches does nothing.
	 */
	public void backClicked() {
		PrevPage pg = ((GlobalVars)this.getApplication()).getBackPage();
		
		if (pg == null) {
			new AlertDialog.Builder(this)
	        .setTitle(R.string.bk_title)
	        .setMessage(R.string.bk_txt)
	        .setPositiveButton(R.string.bk_yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	            	finish();
	            }
	         })
	        .setNegativeButton(R.string.bk_no, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	                // do nothing
	            }
	         })
	        .show();
		} else {
			if (pg.pageName.trim().toLowerCase().equals("home")) {
				loadHome(true);
			} else if (pg.pageName.trim().toLowerCase().equals("about")) {
				loadAbout(true);
			} else if (pg.pageName.trim().toLowerCase().equals("contact")) {
				loadContact(true);
			} else if (pg.pageName.trim().toLowerCase().equals("policy")) {
				loadPolicy(true);
			} else if (pg.pageName.trim().toLowerCase().equals("alerts")) {
				loadAlerts(true);
			} else if (pg.pageName.trim().toLowerCase().equals("posts")) {
				loadPost(true);
			} else if (pg.pageName.trim().toLowerCase().equals("specific-post")) {
				// A specific-post entry carries the post id that loadUpdates reopens.
				loadUpdates(pg.postId, true);
			} else if (pg.pageName.trim().toLowerCase().equals("cart")) {
				loadOrder(true);
			} else if (pg.pageName.trim().toLowerCase().equals("past-orders")) {
				// loadPastOrders never pushes a back page, so returning to this screen adds
				// nothing to the stack.
				loadPastOrders();
			} else if (pg.pageName.trim().toLowerCase().equals("image-switcher")) {
				loadImageSwitcher(true);
			} else if (pg.pageName.trim().toLowerCase().equals("checkin")) {
				loadCheckin(true);
			} else if (pg.pageName.trim().toLowerCase().equals("loyalty")) {
				loadLoyalty(true);
			}
		}
	}
	
	/**
	 * Back is consumed and routed through backClicked, so the system's default finish does not
	 * happen. Every other key returns false.
	 */
	public boolean onKeyDown(int keycode, KeyEvent e) {
	    switch(keycode) {
	        case KeyEvent.KEYCODE_BACK:
	        	backClicked();
	        	return true;
	    }
	    return false;
	}
	
	/**
	 * The menu is inflated only when appHasDb() is false; when it is true, the menu button opens
	 * the getDbPage() page instead, through btnMenuClicked.
	 */
	@Override
	   public boolean onCreateOptionsMenu(Menu menu) {
	       // Inflate the menu; this adds items to the action bar if it is present.
		   if (! ((GlobalVars)this.getApplication()).appHasDb()) {
			   MenuInflater inflater = getMenuInflater();
			   inflater.inflate(R.layout.menu, menu);
		   }
	       return(true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Nothing is pruned when appHasDb() is true, since no menu was inflated in that case.
		if (! ((GlobalVars)this.getApplication()).appHasDb()) {
		
			if (GlobalVars.noSecurity)
				menu.removeItem(R.id.menuItemLogout);
			
			if (GlobalVars.noAbout)
				menu.removeItem(R.id.menuItemAboutUs);
			if (GlobalVars.noContact)
				menu.removeItem(R.id.menuItemContactUs);
			if (GlobalVars.noPolicy)
				menu.removeItem(R.id.menuItemPolicy);
			
			// The reorder entry needs ordering support, and the change-outlet entry needs getSMO()
			// to be true.
			boolean supsOrdering = ((GlobalVars)this.getApplication()).getSupportsOrdering();
			if (! supsOrdering)
				menu.removeItem(R.id.menuItemReorder);
			
			boolean smo = ((GlobalVars)this.getApplication()).getSMO();
			if (! smo) {
				menu.removeItem(R.id.menuItemChangeOutlet);
			}
			
			ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
			if (smo) {
				Outlet o = ((GlobalVars)this.getApplication()).getSelectedOutlet();
				// With SMO on and no outlet selected yet, no dynamic pages are listed, as
				// getUIandInitialize also checks it.
				if (o != null)
					dps = ((GlobalVars)this.getApplication()).getDpages(o.id);
			} else {
				dps = ((GlobalVars)this.getApplication()).getDpages();
			}
			
			// Up to three slots take dynamic page titles in list order, and unused slots are
			// removed. For example, two pages title slots 1 and 2 and remove slot 3.
			if (dps.size() > 0) {
				menu.findItem(R.id.menuItemUpdates1).setTitle(dps.get(0).title);
				if (dps.size() > 1) {
					menu.findItem(R.id.menuItemUpdates2).setTitle(dps.get(1).title);
					if (dps.size() > 2) {
						menu.findItem(R.id.menuItemUpdates3).setTitle(dps.get(2).title);
					} else {
						menu.removeItem(R.id.menuItemUpdates3);
					}
				} else {
					menu.removeItem(R.id.menuItemUpdates2);
					menu.removeItem(R.id.menuItemUpdates3);
				}
			} else {
				menu.removeItem(R.id.menuItemUpdates1);
				menu.removeItem(R.id.menuItemUpdates2);
				menu.removeItem(R.id.menuItemUpdates3);
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The page list is rebuilt the same way as in onPrepareOptionsMenu, so slot N opens page
		// N-1. The size checks keep a tap from indexing past the list.
		boolean smo = ((GlobalVars)this.getApplication()).getSMO();
		ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
		if (smo) {
			Outlet o = ((GlobalVars)this.getApplication()).getSelectedOutlet();
			if (o != null)
				dps = ((GlobalVars)this.getApplication()).getDpages(o.id);
		} else {
			dps = ((GlobalVars)this.getApplication()).getDpages();
		}
		
		switch (item.getItemId()) {
			
			case R.id.menuItemReorder:{
				loadPastOrders();
				break;
			}
			case R.id.menuItemAboutUs:{
				loadAbout(false);
				break;
			}
			case R.id.menuItemContactUs:{
				loadContact(false);
				break;
			}
			
			case R.id.menuItemPolicy:{
				loadPolicy(false);
				break;
			}
			
			case R.id.menuItemChangeOutlet:{
				displayOutletSelectDialog();
				break;
			}
			
			case R.id.menuItemUpdates1:{
				if (dps.size() > 0) {
					loadUpdates(dps.get(0).id, false);
				}
				break;
			}

			case R.id.menuItemUpdates2:{
				if (dps.size() > 1) {
					loadUpdates(dps.get(1).id, false);
				}
				break;
			}

			case R.id.menuItemUpdates3:{
				if (dps.size() > 2) {
					loadUpdates(dps.get(2).id, false);
				}
				break;
			}
			
			case R.id.menuItemExit:{
				finish();
				break;
			}
			
			// User data is cleared before finish so the deleted rows and null user are in place
			// before the activity ends.
			case R.id.menuItemLogout:{
				clearUserData();
				finish();
				break;
			}
		}
		// Unmatched item ids also return true.
		return (true);
	}
	
	public void loadAbout(boolean backinduced) {
        try{
        	if (! backinduced)
        		pushBackPage();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("pkg.gappdroid9017", AboutUsActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } catch (Exception e) {
        	showAlert("Exception occurred on About Us click - " + e.getMessage());
        }
	}	
	
	public void loadContact(boolean backinduced) {
        try{
        	if (! backinduced)
        		pushBackPage();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("pkg.gappdroid9017", ContactUsActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();	
        } catch (Exception e) {
        	showAlert("Exception occurred on Contact Us click - " + e.getMessage());
        }
	}
	
	public void loadPolicy(boolean backinduced) {
        try{
        	if (! backinduced)
        		pushBackPage();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("pkg.gappdroid9017", PolicyActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();	
        } catch (Exception e) {
        	showAlert("Exception occurred on Policy click - " + e.getMessage());
        }
	}
	
	/**
	 * Deletes this app id's rows from the user table, then closes the database and sets the
	 * in-memory user to null. The delete must come before closeGdDB, since it uses the open
	 * handle.
	 */
	public void clearUserData() {
		SQLiteDatabase gdDB = ((GlobalVars)PastOrdersActivity.this.getApplication()).getGdDB();
		String usrTable = ((GlobalVars)this.getApplication()).getUsrTableName();
		int aid = ((GlobalVars)PastOrdersActivity.this.getApplication()).APP_ID;
		gdDB.execSQL("DELETE FROM  " + usrTable + " WHERE appId = " + aid + ";");
		((GlobalVars)PastOrdersActivity.this.getApplication()).closeGdDB();
		
		User usr = null;
		((GlobalVars)this.getApplication()).setUser(usr);
	}
	
	/**
	 * A null or empty order list shows the no-content text and hides the scroll view. Cards are
	 * added in list order, which addToCart relies on when it maps a card back to its order.
	 */
	public void setupPastOrders() {
		boolean pastOrdersAbsent = true;
		ArrayList<PastOrder> pos = ((GlobalVars)this.getApplication()).getOrders();
		if ((pos != null) && (pos.size() > 0)) {
			pastOrdersAbsent = false;
			for (PastOrder po : pos) {
				this.addPoLl(po);
			}
		}
		if (pastOrdersAbsent) {
			tvNoContent.setVisibility(View.VISIBLE);
			main_section.setVisibility(View.GONE);
		} else {
			tvNoContent.setVisibility(View.GONE);
			main_section.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds one card: a vertical layout holding the order summary, unescaped and then rendered as
	 * HTML, and an add-to-cart button, appended as the last child of llPastOrders. The margin and
	 * padding values are pixels; the text sizes are in the default scaled unit.
	 */
	public void addPoLl(PastOrder po) {
		String itemTxt = po.orderSummary;
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams.setMargins(10, 10, 10, 10);
		LinearLayout llPo = new LinearLayout(this);
		llPo.setLayoutParams(lparams);
		llPo.setOrientation(LinearLayout.VERTICAL);
		llPo.setBackgroundResource(R.drawable.orderable_item);
		
		LinearLayout.LayoutParams tvLparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView tvOrderSummary = new TextView(this);
		tvOrderSummary.setLayoutParams(tvLparams);
		tvOrderSummary.setText(Html.fromHtml(Utility.unescapeSpecialChars(itemTxt)));
		tvOrderSummary.setTextColor(getResources().getColor(R.color.main_scheme_color));
		tvOrderSummary.setTextSize(15);
		tvOrderSummary.setPadding(10, 10, 10, 10);
		llPo.addView(tvOrderSummary);
		
		LinearLayout.LayoutParams btnLparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnLparams.setMargins(10, 10, 0, 10);
		
		Button btnAddToCart = new Button(this);
		btnAddToCart.setLayoutParams(btnLparams);
		btnAddToCart.setPadding(10, 5, 10, 5);
		btnAddToCart.setTextColor(getResources().getColor(R.color.alt_bg));
		btnAddToCart.setBackgroundResource(R.drawable.btn_blue2_selector);
		btnAddToCart.setTextSize(15);
		btnAddToCart.setText(getResources().getString(R.string.add_to_cart));
		btnAddToCart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				// the row's position in the list matches the order's index
				ViewGroup par = (ViewGroup) view.getParent();
				ViewGroup grandPar = (ViewGroup) par.getParent();
				// The card's position among llPastOrders' children. For example, the third card
				// gives 2, and addToCart reads pos.get(2). This only holds while llPastOrders
				// contains just these cards, in list order.
				int idx = grandPar.indexOfChild(par);
				addToCart(idx);
			}
		 });
		llPo.addView(btnAddToCart);
		
		
		llPastOrders.addView(llPo);
	}
	
	/**
	 * The order list is fetched again. An index past its end adds nothing and shows no toast, but
	 * the cart icon is still refreshed.
	 */
	public void addToCart(int idx) {
		ArrayList<PastOrder> pos = ((GlobalVars)this.getApplication()).getOrders();
		if (pos.size() > idx) {
			PastOrder po = pos.get(idx);
			for (OrderableItem oi: po.getOItems()) {
				((GlobalVars)PastOrdersActivity.this.getApplication()).addSelectedItemFromPastOrder(oi);
			}
			// The count is the number of item entries in that order, for example 3 items giving
			// "Added 3 items to Cart".
			Toast.makeText(getApplicationContext(), "Added " + po.getOItems().size() + " items to Cart", Toast.LENGTH_SHORT).show();
		}
		updateCartIcon();
	}
	
	/**
	 * Exactly one of the two buttons is visible: with an empty cart, the post button; otherwise
	 * the order button.
	 */
	public void updateCartIcon() {
		GlobalVars gv = (GlobalVars) getApplication();
		if (Utility.cartEmpty(gv)) {
			btnOrder.setVisibility(View.GONE);
			btnPost.setVisibility(View.VISIBLE);
		} else {
			btnOrder.setVisibility(View.VISIBLE);
			btnPost.setVisibility(View.GONE);
		}
		
	}
	
	public void displayOutletSelectDialog() {
		
		// Syncs the index first so the dialog preselects the user's current outlet.
		updatedSelectedOutletIndex();
		
		outletDialog = getOutletDialog();
		
		// The dialog's buttons exist only after show(), so the positive button (button1) is styled
		// after this call.
		outletDialog.show();
		((Button)outletDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
		((Button)outletDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
		((Button)outletDialog.findViewById(android.R.id.button1)).setTextSize(18);
	}
	
	/**
	 * Outlet names are listed in getOutlets() order, so the tapped position equals the index into
	 * that list. Tapping only records the choice, and Done applies it.
	 */
	public AlertDialog getOutletDialog() {
		ArrayList<Outlet> oItems = ((GlobalVars)this.getApplication()).getOutlets();
		List<String> list = new ArrayList<String>();
		for (Outlet oi: oItems) 
			list.add(oi.name);
		
	    final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    String ttl = this.getResources().getString(R.string.select_outlet);
	    builder.setTitle(ttl);
	    builder.setSingleChoiceItems(items, selectedOutletIndex, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	selectedOutletIndex = which;
	        }
	    });
	    builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	outletSelected();
	        }
	    });
	   
	    AlertDialog alert = builder.create();
	    
	    return alert;
	}
	
	/**
	 * The chosen outlet's id is compared with the user's: if they are equal, nothing changes.
	 * Otherwise the user is updated with check-in reset, saved to the database, the cart cleared,
	 * outlet-specific back pages removed, and the screen reloaded, which finishes this activity.
	 */
	public void outletSelected() {
		if (selectedOutletIndex >= 0) {
			outletDialog.dismiss();
			
			int oId = ((GlobalVars)this.getApplication()).getOutlets().get(selectedOutletIndex).id;
			User usr = ((GlobalVars)this.getApplication()).getUser_2();
			if (usr.selectedOutlet != oId) {
				usr.selectedOutlet = oId;
				usr.checkedIn = false;
				((GlobalVars)this.getApplication()).setUser(usr);
				
				GlobalVars gv = (GlobalVars) this.getApplication();
				Utility.updateDB(gv, appContext);
				((GlobalVars)this.getApplication()).clearSelectedItems();
				((GlobalVars)this.getApplication()).removeSpecificBackPages();
				loadPastOrders();
				
			}
		} else {
			Toast.makeText(getApplicationContext(), "You must select a Outlet", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Linear search for the current outlet's id. If there is no selected outlet, no list, or no
	 * match, the index keeps its previous value.
	 */
	public void updatedSelectedOutletIndex() {
		Outlet selectedO = ((GlobalVars)this.getApplication()).getSelectedOutlet();
		if (selectedO != null) {
			int soId = selectedO.id;
			ArrayList<Outlet> otlts = ((GlobalVars)this.getApplication()).getOutlets();
			if (otlts != null) {
				for (int i = 0; i < otlts.size(); i++) {
					if (otlts.get(i).id == soId) {
						selectedOutletIndex = i;
						return;
					}
				}
			}
		}
	}

	/**
	 * Order mode 0 opens the cart, while loadPastOrders uses 2; both go through the loading orders
	 * activity.
	 */
	public void loadOrder(boolean backInduced) {
        try{
        	if (! backInduced)
        		pushBackPage();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ((GlobalVars)this.getApplication()).setOrderOperation(0);
            intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();	
        } catch (Exception e) {
        	showAlert("Exception occurred on Order click - " + e.getMessage());
        }
	}
	
	/**
	 * Reloads this screen through the loading activity without pushing a back page, so a reload
	 * leaves the back stack unchanged.
	 */
	public void loadPastOrders() {
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ((GlobalVars)this.getApplication()).setOrderOperation(2);
            intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } catch (Exception e) {
        	showAlert("Exception occurred on Past Orders click - " + e.getMessage());
        }
	}
	
	/**
	 * The post id is stored before the activity starts, alongside mode 1, so the posts screen can
	 * read both.
	 */
	public void loadUpdates(int pid, boolean backinduced) {
        try{
        	if (! backinduced)
        		pushBackPage();
            ((GlobalVars)this.getApplication()).setPostOperation(1);
            ((GlobalVars)this.getApplication()).setSpecificPostId(pid);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } catch (Exception e) {
        	showAlert("Exception occurred in loadUpdates() - " + e.getMessage());
        }
	}
	
	/**
	 * Records this screen under "past-orders", which backClicked maps back to loadPastOrders. The
	 * -1 means no specific post.
	 */
	public void pushBackPage() {
		int pid = -1;
		PrevPage pg = new PrevPage("past-orders", pid);
		((GlobalVars)this.getApplication()).pushBackPage(pg);
	}
	
	/**
	 * When appHasDb() is true the menu button jumps to the configured page; otherwise the options
	 * menu prepared above opens.
	 */
	public void btnMenuClicked() {
		if (((GlobalVars)this.getApplication()).appHasDb()) {
			loadDashboard();
		} else {
			openOptionsMenu();
		}
	}
	
	/**
	 * The page name is matched exactly, without the trim and lowercasing that backClicked applies.
	 * Any other value does nothing. Each branch pushes this page first.
	 */
	public void loadDashboard() {
		String dbPage = ((GlobalVars)this.getApplication()).getDbPage();
		if (dbPage.equals("home")) {
			loadHome(false);
		} else if (dbPage.equals("about")) {
			loadAbout(false);
		} else if (dbPage.equals("contact")) {
			loadContact(false);
		} else if (dbPage.equals("policy")) {
			loadPolicy(false);
		}
	}
	
	public void loadImageSwitcher(boolean backInduced) {
        try{
        	if (! backInduced)
        		pushBackPage();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("pkg.gappdroid9017", ImageSwitcherActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();	
        } catch (Exception e) {
        	showAlert("Exception occurred on Post click - " + e.getMessage());
        }
	}
	
	@SuppressWarnings("deprecation")
	public void setActivityBG() {
		flMainParent.setBackgroundColor(getResources().getColor(R.color.app_bg));
	}
	
	/**
	 * Unlike the load methods, no back page is pushed.
	 */
	public void noNetwork() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName("pkg.gappdroid9017", NoNetworkActivity.class.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();	
	}
	
	/**
	 * Hides the header only when it is visible and no animation is running. The sot end listener
	 * sets it GONE.
	 */
	public void swipeUp() {
		if ((swipeInProgress == false) && (new_header.getVisibility() == View.VISIBLE)) {
			swipeInProgress = true;
			new_header.startAnimation(sot);
		}
	}
	
	/**
	 * The header is made visible before the slide-in starts; an animation on a GONE view would not
	 * be drawn.
	 */
	public void swipeDown() {
		if ((swipeInProgress == false) && (new_header.getVisibility() == View.GONE)) {
			swipeInProgress = true;
			new_header.setVisibility(View.VISIBLE);
			new_header.startAnimation(sit);
		}
	}
	
	/**
	 * Same back-stack and finish pattern as loadHome, targeting the check-in screen.
	 */
	public void loadCheckin(boolean backinduced) {
        try{
        	if (! backinduced)
        		pushBackPage();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("pkg.gappdroid9017", CheckinActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();	
        } catch (Exception e) {
        	showAlert("Exception occurred on Checkin - " + e.getMessage());
        }
	}
	
	/**
	 * Same pattern, targeting the loyalty loading screen.
	 */
	public void loadLoyalty(boolean backInduced) {
        try{
        	if (! backInduced)
        		pushBackPage();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("pkg.gappdroid9017", LoadingLoyaltyActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } catch (Exception e) {
        	showAlert("Exception occurred on Loyalty click - " + e.getMessage());
        }
	}
	
}
