/*
 * Shows the loyalty screen: it lists the customer's point total and an earn/burn history table,
 * and it acts as a hub that jumps to the app's other screens. onCreate checks the network first.
 * If the network is up it binds views, wires listeners, sets the background, picks the cart or
 * post button and fills the loyalty data; otherwise it hands off to the no-network screen. Every
 * jump starts the target with NEW_TASK and CLEAR_TOP and then finishes this activity. Forward
 * jumps first push a "loyalty" entry onto the back-page stack kept in GlobalVars. The back key
 * pops that stack and dispatches on the page name, passing true so the page is not pushed again.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class LoyaltyActivity extends Activity{

	FrameLayout flMainParent;
	ImageButton btnPost, btnOrder, btnMenu;
	Button btnGm;
	TextView tv_newheader;
	Button btnOutlet;
	TextView tvPointsTotal;
	/**
	 * Slide-in and slide-out header animations loaded in getUIandInitialize; their end listeners
	 * set the header's final visibility and clear swipeInProgress.
	 */
	Animation sit,sot;
	LinearLayout new_header;
	GmScrollView main_section;
	TableLayout tblPointsLog;
	/**
	 * This activity kept as a named Context, so anonymous listeners and dialog builders can use it
	 * where `this` would mean the listener.
	 */
	final Context appContext = this;
	/**
	 * Dialog last built by displayOutletSelectDialog; outletSelected dismisses it, so it is null
	 * until the dialog has been shown once.
	 */
	AlertDialog outletDialog;
	/**
	 * Index into the GlobalVars outlet list. Radio taps update it, and it is resynced from the
	 * selected outlet before each dialog; starting at 0 means the first outlet is preselected when
	 * nothing matches.
	 */
	int selectedOutletIndex = 0;
	/**
	 * True while a header animation runs, so a scroll event cannot start a second animation before
	 * the first one's end listener fires.
	 */
	boolean swipeInProgress = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Fades this screen in and the previous one out instead of using the default transition.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.loyalty);
		// All view binding sits behind this check. When offline no view fields are set, so nothing
		// that touches them may run.
		if(Utility.networkUp(appContext)) {
			getUIandInitialize();
			setActivityBG();
			// Must follow getUIandInitialize, because it changes the visibility of btnOrder and
			// btnPost.
			updateCartIcon();
			setupLoyalty();
		} else noNetwork();
	}

	@Override
	protected void onDestroy() {
		// Any exception from the framework teardown is caught and discarded, so destruction never
		// propagates an error.
		try {
			super.onDestroy();
		} catch(Exception e) {
			
		}   	
	}

	/**
	 * Binds every view field and attaches all listeners; onCreate runs it before any other method
	 * that uses these fields.
	 */
	public void getUIandInitialize(){
		flMainParent = (FrameLayout)findViewById(R.id.flMainParent);
		btnPost = (ImageButton)findViewById(R.id.btnPost);
		btnOrder = (ImageButton)findViewById(R.id.btnOrder);
		btnMenu = (ImageButton)findViewById(R.id.btnMenu);
		btnGm = (Button)findViewById(R.id.btnGm);
		tv_newheader = (TextView)findViewById(R.id.tv_newheader);
		btnOutlet = (Button)findViewById(R.id.btnOutlet);
		tvPointsTotal =  (TextView)findViewById(R.id.tvPointsTotal);
		new_header = (LinearLayout)findViewById(R.id.new_header);
		main_section = (GmScrollView)findViewById(R.id.main_section);
		tblPointsLog =  (TableLayout)findViewById(R.id.tblPointsLog);

		btnMenu.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				btnMenuClicked();
			}});

		btnPost.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				loadPost(false);
			}});

		btnOrder.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				loadOrder(false);
			}});

		btnGm.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.appmaker.example");
				// ACTION_VIEW with a web Uri lets the system pick a browser for the fixed address.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);				}});
		
		String secTxt = getResources().getString(R.string.loyalty_pg_header);
		boolean smo = ((GlobalVars)getApplication()).getSMO();
		// With the SMO flag set and an outlet chosen, the outlet button shows that outlet's name
		// and is made visible; otherwise it keeps whatever visibility the layout gives it.
		if(smo) { 
			Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
			if(o!=null) {
				btnOutlet.setText(o.name);
				btnOutlet.setVisibility(View.VISIBLE);
			}
		}
		
		btnOutlet.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				displayOutletSelectDialog();
			}
		});

		tv_newheader.setText(secTxt);
		sit = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_top);
		sit.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// The header stays visible after sliding in, and clearing the flag re-enables
				// scroll-driven toggling.
				new_header.setVisibility(View.VISIBLE);
				swipeInProgress = false;
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
			}
		});
		
		sot = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_top);
		sot.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// After sliding out the header becomes GONE, which is the state swipeDown checks
				// before showing it again.
				new_header.setVisibility(View.GONE);
				swipeInProgress = false;
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
			}
		});

		// Compares the new top offset t with the old offset oldt. For example, t=120 and oldt=110
		// give 10 > 5, which calls swipeUp to hide the header; t=100 and oldt=110 call swipeDown.
		// Moves of 5 pixels or less are ignored.
		main_section.setOnScrollViewListener(new GmScrollView.OnScrollViewListener() {
			public void onScrollChanged(GmScrollView v,  
					int l, int t, int oldl, int oldt) {
				// Height of the scroll content, which Utility.hideHeader uses to decide whether
				// header hiding applies at all.
				int svHeight = main_section.getChildAt(0).getHeight();
				if(Utility.hideHeader(appContext,svHeight)) {
					if((t-oldt)>5) {
						swipeUp();
					} else if((oldt-t)>5) {
						swipeDown();
					}
				}
			}
		});
	}

	/**
	 * Each load method follows the same pattern. It records this page unless the call came from
	 * the back key, starts the target and finishes this activity; any failure opens the error
	 * dialog.
	 */
	public void loadHome(boolean backInduced) {
		try{
			// Back-key navigation passes true, so leaving via back does not record this page
			// again.
			if(!backInduced) pushBackPage();
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", HomeActivity.class.getName());
			// NEW_TASK plus CLEAR_TOP, followed by finish(), keeps this screen from staying under
			// the target.
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		} catch(Exception e) {
			showAlert("Exception occurred on Post click - "+e.getMessage());
		}
	}

	public void loadAlerts(boolean backInduced) {
		try{
			if(!backInduced) pushBackPage();
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", LoadingAlertsActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		} catch(Exception e) {
			showAlert("Exception occurred on Alerts click - "+e.getMessage());
		}
	}

	public void loadPost(boolean backInduced) {
		try{
			if(!backInduced) pushBackPage();
			((GlobalVars)getApplication()).setPostOperation(2);
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		} catch(Exception e) {
			showAlert("Exception occurred on Post click - "+e.getMessage());
		}
	}

	/**
	 * Shows the generic g_err_msg resource text in a dialog that cannot be cancelled; pressing Ok
	 * closes it and finishes the activity.
	 */
	public void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		String msg2 = getResources().getString(R.string.g_err_msg);
		builder.setMessage(msg2)
		.setCancelable(false)
		.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}});
		AlertDialog alert = builder.create();
		alert.show();		
	}

	/**
	 * Shows the given text; pressing Ok only closes the dialog and leaves the activity running.
	 */
	public void showAlert2(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setMessage(msg)
		.setCancelable(false)
		.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();			
			}});
		AlertDialog alert = builder.create();
		alert.show();		
	}

	/**
	 * Pops the previous page from GlobalVars. With none left, it asks for confirmation before
	 * finishing. Otherwise it trims and lowercases the name and calls the matching loader, so "
	 * Posts " becomes "posts" and leads to loadPost(true). A name that matches no branch does
	 * nothing.
	 */
	public void backClicked() {
		PrevPage pg = ((GlobalVars)getApplication()).getBackPage();
		if(pg==null) {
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
			}).show();
		} else {
			if(pg.pageName.trim().toLowerCase().equals("home")) {
				loadHome(true);
			} else if(pg.pageName.trim().toLowerCase().equals("about")) {
				loadAbout(true);
			} else if(pg.pageName.trim().toLowerCase().equals("contact")) {
				loadContact(true);
			} else if(pg.pageName.trim().toLowerCase().equals("policy")) {
				loadPolicy(true);
			} else if(pg.pageName.trim().toLowerCase().equals("alerts")) {	
				loadAlerts(true);
			} else if(pg.pageName.trim().toLowerCase().equals("posts")) {	
				loadPost(true);
			} else if(pg.pageName.trim().toLowerCase().equals("specific-post")) {	
				// For a specific post the stored postId selects which post to reopen.
				loadUpdates(pg.postId,true);
			} else if(pg.pageName.trim().toLowerCase().equals("cart")) {	
				loadOrder(true);
			} else if(pg.pageName.trim().toLowerCase().equals("past-orders")) {
				loadPastOrders();
			} else if(pg.pageName.trim().toLowerCase().equals("image-switcher")) {	
				loadImageSwitcher(true);
			} else if(pg.pageName.trim().toLowerCase().equals("checkin")) {	
				loadCheckin(true);
			}  else if(pg.pageName.trim().toLowerCase().equals("loyalty")) {	
				loadLoyalty();
			}
		}
	}

	/**
	 * The back key is consumed and routed to backClicked. Other keys return false, so the system
	 * handles them.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backClicked();
			handled = true;
		}
		return handled;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu exists only when the app has no dashboard; with a dashboard, the menu
		// button goes to loadDashboard instead.
		if(!((GlobalVars)getApplication()).appHasDb()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.layout.menu, menu);
		}
		return true;
	}

	/**
	 * Removes items hidden by global flags, ordering support or the SMO setting, then titles up to
	 * three dynamic-page items from the first three DynamicPage entries. For example, two pages
	 * title items 1 and 2 and remove item 3.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(!((GlobalVars)getApplication()).appHasDb()) {
			if(GlobalVars.noSecurity) menu.removeItem(R.id.menuItemLogout);
			if(GlobalVars.noAbout) menu.removeItem(R.id.menuItemAboutUs);
			if(GlobalVars.noContact) menu.removeItem(R.id.menuItemContactUs);
			if(GlobalVars.noPolicy) menu.removeItem(R.id.menuItemPolicy);
			boolean supsOrdering = ((GlobalVars)getApplication()).getSupportsOrdering();
			if(!supsOrdering) menu.removeItem(R.id.menuItemReorder);
			boolean smo = ((GlobalVars)getApplication()).getSMO();
			if(!smo) menu.removeItem(R.id.menuItemChangeOutlet);
			// Starts empty, so with SMO on but no outlet selected all three dynamic-page items are
			// removed.
			ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
			if(smo) {
				Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
				if(o!=null) dps = ((GlobalVars)getApplication()).getDpages(o.id);
			} else dps = ((GlobalVars)getApplication()).getDpages();
			if(dps.size()>0) {
				menu.findItem(R.id.menuItemUpdates1).setTitle(dps.get(0).title);
				if(dps.size()>1) {
					menu.findItem(R.id.menuItemUpdates2).setTitle(dps.get(1).title);
					if(dps.size()>2) {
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

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean smo = ((GlobalVars)getApplication()).getSMO();
		// Rebuilt here the same way as in onPrepareOptionsMenu, so item N maps to the same page
		// that supplied its title.
		ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
		if(smo) {
			Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
			if(o!=null) dps = ((GlobalVars)getApplication()).getDpages(o.id);
		} else dps = ((GlobalVars)getApplication()).getDpages();
		switch (item.getItemId()) {
		case R.id.menuItemReorder:
			loadPastOrders();
			break;
		case R.id.menuItemAboutUs:
			loadAbout(false);
			break;
		case R.id.menuItemContactUs:
			loadContact(false);
			break;
		case R.id.menuItemPolicy:
			loadPolicy(false);
			break;
		case R.id.menuItemChangeOutlet:
			displayOutletSelectDialog();
			break;
		case R.id.menuItemUpdates1:
			// The size checks keep the index within the list when fewer pages exist than items.
			if(dps.size()>0) loadUpdates(dps.get(0).id,false);
			break;
		case R.id.menuItemUpdates2:
			if(dps.size()>1) loadUpdates(dps.get(1).id,false);
			break;
		case R.id.menuItemUpdates3:
			if(dps.size()>2) loadUpdates(dps.get(2).id,false);
			break;
		case R.id.menuItemExit:
			finish();
			break;
		case R.id.menuItemLogout:
			// Logout clears the stored user before closing the screen.
			clearUserData();
			finish();					
			break;
		}
		return true;
	}

	public void loadAbout(boolean backInduced) {
		try{
			if(!backInduced) pushBackPage();
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", AboutUsActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		} catch(Exception e) {
			showAlert("Exception occurred on About Us click - "+e.getMessage());
		}
	}

	public void loadContact(boolean backInduced) {
		try{
			if(!backInduced) pushBackPage();
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", ContactUsActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		} catch(Exception e) {
			showAlert("Exception occurred on Contact Us click - "+e.getMessage());
		}
	}

	public void loadPolicy(boolean backInduced) {
		try{
			if(!backInduced) pushBackPage();
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", PolicyActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		} catch(Exception e) {
			showAlert("Exception occurred on Policy click - "+e.getMessage());
		}
	}

	/**
	 * Deletes this app's rows from the user table, then closes the database and clears the
	 * in-memory user; the delete must run before the close.
	 */
	public void clearUserData() {
		SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB();
		String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
		int aid = ((GlobalVars)getApplication()).APP_ID;
		gdDB.execSQL("DELETE FROM  "+usrTable+" WHERE appId = "+aid+";");
		((GlobalVars)getApplication()).closeGdDB();
		User usr = null;
		((GlobalVars)getApplication()).setUser(usr);
	}

	/**
	 * Copies each item of the past order at idx into the cart and reports the count. An idx that
	 * is not below the list size adds nothing, but the cart icon is still refreshed.
	 */
	public void addToCart(int idx) {
		ArrayList<PastOrder> pos = ((GlobalVars)getApplication()).getOrders();
		if(pos.size()>idx) {
			PastOrder po = pos.get(idx);
			for(OrderableItem oi: po.getOItems()) {
				((GlobalVars)getApplication()).addSelectedItemFromPastOrder(oi);
			}
			Toast.makeText(getApplicationContext(), 
					"Added " +po.getOItems().size()+ " items to Cart", Toast.LENGTH_SHORT).show();
		}
		updateCartIcon();
	}

	/**
	 * Exactly one of the two buttons is visible: post when the cart is empty, order otherwise.
	 */
	public void updateCartIcon() {
		GlobalVars gv = (GlobalVars)getApplication();
		if(Utility.cartEmpty(gv)) {
			btnOrder.setVisibility(View.GONE);
			btnPost.setVisibility(View.VISIBLE);
		} else {
			btnOrder.setVisibility(View.VISIBLE);
			btnPost.setVisibility(View.GONE);
		}
	}

	/**
	 * Syncs the preselected index, builds and shows the dialog, then styles its positive button.
	 * The button view is looked up only after show(), because that is when the dialog creates it.
	 */
	public void displayOutletSelectDialog() {
		updatedSelectedOutletIndex();
		outletDialog = getOutletDialog();
		outletDialog.show();
		((Button)outletDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
		((Button)outletDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
		((Button)outletDialog.findViewById(android.R.id.button1)).setTextSize(18);
	}

	/**
	 * Builds a single-choice list from outlet names in list order, so each row index equals the
	 * index in getOutlets. Tapping a row only records the index; Done calls outletSelected.
	 */
	public AlertDialog getOutletDialog() {
		ArrayList<Outlet> oItems = ((GlobalVars)getApplication()).getOutlets();
		List<String> list = new ArrayList<String>();
		for(Outlet oi: oItems) list.add(oi.name);
		final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String ttl = getResources().getString(R.string.select_outlet);
		builder.setTitle(ttl);
		builder.setSingleChoiceItems(items, selectedOutletIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectedOutletIndex = which;
			}});
		builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				outletSelected();
			}});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Always dismisses the dialog. Only when the chosen outlet id differs from the user's does it
	 * store the new outlet, reset the check-in, persist the user, clear the selected items and
	 * specific back pages, and reload this screen. Picking the same outlet changes nothing.
	 */
	public void outletSelected() {
		if(selectedOutletIndex>=0) {
			outletDialog.dismiss();
			int oId = ((GlobalVars)getApplication()).getOutlets().get(selectedOutletIndex).id;
			User usr = ((GlobalVars)getApplication()).getUser_2();
			if(usr.selectedOutlet!=oId) {
				usr.selectedOutlet = oId;
				usr.checkedIn = false;
				((GlobalVars)getApplication()).setUser(usr);
				GlobalVars gv = ((GlobalVars)getApplication());
				Utility.updateDB(gv,appContext);
				((GlobalVars)getApplication()).clearSelectedItems();
				((GlobalVars)getApplication()).removeSpecificBackPages();
				loadLoyalty();
			}
		} else Toast.makeText(getApplicationContext(), "You must select a Outlet", Toast.LENGTH_SHORT).show();  
	}

	/**
	 * Linear search of the outlet list for the selected outlet's id. If there is no match, or no
	 * outlet is selected, the previous index is kept.
	 */
	public void updatedSelectedOutletIndex() {
		Outlet selectedO = ((GlobalVars)getApplication()).getSelectedOutlet();
		if(selectedO!=null) {
			int soId = selectedO.id;
			ArrayList<Outlet> otlts = ((GlobalVars)getApplication()).getOutlets();
			if(otlts!=null) {
				for(int i=0;i<otlts.size();i++) {
					if(otlts.get(i).id==soId) {
						selectedOutletIndex = i;
						break;
					}
				}
			}
		}
	}

	public void loadOrder(boolean backInduced) {
		try{
			if(!backInduced) pushBackPage();
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			((GlobalVars)getApplication()).setOrderOperation(0);
			intent2.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		} catch(Exception e) {
			showAlert("Exception occurred on Order click - "+e.getMessage());
		}
	}

	/**
	 * Unlike most loaders it takes no back-induced flag and records no back entry.
	 */
	public void loadPastOrders() {
		try{
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			((GlobalVars)getApplication()).setOrderOperation(2);
			intent2.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		}catch(Exception e) {
			showAlert("Exception occurred on Past Orders click - "+e.getMessage());
		}			
	}


	public void loadUpdates(int id, boolean backInduced) {
		try{
			if(!backInduced) pushBackPage();
			((GlobalVars)getApplication()).setPostOperation(1);
			((GlobalVars)getApplication()).setSpecificPostId(id);
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		} catch(Exception e) {
			showAlert("Exception occurred in loadUpdates() - "+e.getMessage());
		}
	}


	/**
	 * Records this screen as "loyalty" with -1 in the id slot; backClicked reads that id only for
	 * specific-post entries.
	 */
	public void pushBackPage() {
		PrevPage pg = new PrevPage("loyalty",-1);
		((GlobalVars)getApplication()).pushBackPage(pg);
	}

	/**
	 * Routes the menu button to the dashboard page when one is configured, or opens the options
	 * menu otherwise.
	 */
	public void btnMenuClicked() {
		if(((GlobalVars)getApplication()).appHasDb()) loadDashboard();
		else openOptionsMenu();
	}

	/**
	 * Matches the dashboard page name exactly, with no trimming or case folding; an unknown name
	 * does nothing.
	 */
	public void loadDashboard() {
		String dbPage = ((GlobalVars)getApplication()).getDbPage();
		if(dbPage.equals("home"))loadHome(false);
		else if(dbPage.equals("about"))loadAbout(false);
		else if(dbPage.equals("contact"))loadContact(false);
		else if(dbPage.equals("policy"))loadPolicy(false);
	}

	public void loadImageSwitcher(boolean backInduced) {
		try{
			if(!backInduced) pushBackPage();
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", ImageSwitcherActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		} catch(Exception e) {
			showAlert("Exception occurred on Post click - "+e.getMessage());
		}
	}

	public void setActivityBG() {
		flMainParent.setBackgroundColor(getResources().getColor(R.color.app_bg));

	}

	/**
	 * Replaces this screen with the no-network screen; onCreate calls it instead of building the
	 * UI.
	 */
	public void noNetwork() {
		Intent intent2 = new Intent(Intent.ACTION_VIEW);
		intent2.setClassName("pkg.gappdroid9017", NoNetworkActivity.class.getName());
		intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent2);
		finish();
	}

	/**
	 * Starts the slide-out only when the header is visible and no animation is running; the sot
	 * listener sets GONE when it ends.
	 */
	public void swipeUp() {
		if(!swipeInProgress) {
			if(new_header.getVisibility()==View.VISIBLE) {
				swipeInProgress = true;
				new_header.startAnimation(sot);
			}
		}
	}
	
	/**
	 * Makes the header visible before sliding it in, so it is drawn during the animation; the flag
	 * blocks overlapping starts.
	 */
	public void swipeDown() {
		if(!swipeInProgress) {
			if(new_header.getVisibility()==View.GONE) {
				swipeInProgress = true;
				new_header.setVisibility(View.VISIBLE);
				new_header.startAnimation(sit);
			}
		}
	}
	
	public void loadCheckin(boolean backInduced) {
		try{
			if(!backInduced) pushBackPage();
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", CheckinActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		} catch(Exception e) {
			showAlert("Exception occurred on Checkin - "+e.getMessage());
		}
	}

	/**
	 * Fills the "[x]" placeholder in the layout's total text, replacing every occurrence; for
	 * example "You have [x] points" with 120 becomes "You have 120 points". A non-empty log gets a
	 * header row plus data rows, and an empty log hides the table.
	 */
	public void setupLoyalty() {
		// fill totals
		int points = ((GlobalVars)getApplication()).getLoyaltyPoints();
		String loyaltyDetails = tvPointsTotal.getText().toString();
		loyaltyDetails = loyaltyDetails.replace("[x]", String.valueOf(points));
		tvPointsTotal.setText(loyaltyDetails);
		
		// fill earn/burn points log
		ArrayList<EarnBurnLog> ebLog = ((GlobalVars)getApplication()).getEarnBurnLog();
		if(ebLog.size() > 0) {
			addHeaderRow();
			addEarnBurnLog(ebLog);
			tblPointsLog.setVisibility(View.VISIBLE);
		} else tblPointsLog.setVisibility(View.GONE);
	}
	
	public void addHeaderRow() {
		LayoutInflater inflater = getLayoutInflater();
		// Inflating against the table with attachToRoot false gives the row table layout
		// parameters but leaves adding it to addView below.
		TableRow tr = (TableRow)inflater.inflate(R.layout.table_row, tblPointsLog, false);
		// The background drawable is looked up by resource name.
		tr.setBackgroundResource(Utility.getDrawable(appContext,"loyalty_log_first_row"));
		
		TextView tvDate = (TextView) tr.findViewById(R.id.tvDate);
		tvDate.setTextAppearance(appContext, R.style.earnBurnLogHeader);
		tvDate.setText("Date");
		
		TextView tvAction = (TextView) tr.findViewById(R.id.tvAction);
		tvAction.setTextAppearance(appContext, R.style.earnBurnLogHeader);
		tvAction.setText("Action");
		
		TextView tvPoints = (TextView) tr.findViewById(R.id.tvPoints);
		tvPoints.setTextAppearance(appContext, R.style.earnBurnLogHeader);
		tvPoints.setText("Points");
		
		tblPointsLog.addView(tr);
	}
	
	/**
	 * Adds one row per log entry in list order. Even indices use the main style and odd indices
	 * the alt style; the final row uses the last-row variant. Three entries give middle-main,
	 * middle-alt, last-main; a single entry gives last-main.
	 */
	public void addEarnBurnLog(ArrayList<EarnBurnLog> ebLog) {
		for(int i = 0; i < ebLog.size(); i++) {
			EarnBurnLog ebl = ebLog.get(i);
			LayoutInflater inflater = getLayoutInflater();
			TableRow tr = (TableRow)inflater.inflate(R.layout.table_row, tblPointsLog, false);
			// row background alternates by index; the last row gets its own style
			boolean main = i%2==0?true:false;
			boolean middleRow = i < (ebLog.size()-1)?true:false;
			String s;
			if(main && middleRow) s = "loyalty_log_middle_row_main";
			else if(!main && middleRow) s = "loyalty_log_middle_row_alt";
			else if(main && !middleRow) s = "loyalty_log_last_row_main";
			else s = "loyalty_log_last_row_alt";
			tr.setBackgroundResource(Utility.getDrawable(appContext,s));
			
			TextView tvDate = (TextView) tr.findViewById(R.id.tvDate);
			tvDate.setText(ebl.dt);
			
			TextView tvAction = (TextView) tr.findViewById(R.id.tvAction);
			tvAction.setText(ebl.earnBurn);
			
			TextView tvPoints = (TextView) tr.findViewById(R.id.tvPoints);
			tvPoints.setText(String.valueOf(ebl.points));
			
			tblPointsLog.addView(tr);
		}
	}
	
	/**
	 * Reloads the loyalty data through its loading screen without recording a back entry;
	 * outletSelected and back navigation use it.
	 */
	public void loadLoyalty() {
		try{
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", LoadingLoyaltyActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		}catch(Exception e) {
			showAlert("Exception occurred on Loyalty click - "+e.getMessage());
		}
	}
}
