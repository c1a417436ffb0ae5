/*
 * Runs an about screen that shows fixed HTML contact text and the shared navigation buttons, then
 * asks the server, on a background task, for a customer form config, an optional build-your-own
 * item builder and optional dashboard tiles. The request fills fields (uff, myw, dbItems,
 * hasDashboard, outStatus), and the task's onPostExecute reads outStatus on the UI thread to build
 * the matching views. In the builder, tapping a section block sets currentSection and opens that
 * section's dialog. Picks are kept per section in selectedIngs and selectedExtraIngs, Preview
 * prices them and Add to Cart hands an OrderableItem to GlobalVars. Most navigation methods record
 * "about" as the back page, start the target with NEW_TASK and CLEAR_TOP, and finish this
 * activity.
 */
package pkg.gappdroid9017;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AboutUsActivity extends Activity {
	/**
	 * Kept as a field so the anonymous listeners and dialog builders below can reach the activity
	 * as a Context.
	 */
	final Context appContext = this;
	ImageButton btnMenu,btnPost,btnOrder, btnHomeDb;
	GridView lstDashboardItems;
	DashboardGridAdapter arrayAdapter;
	TextView tvAboutHeader, tvAboutText, tv_newheader;
	Button btnOutlet, btnGm, btnForm;
	ImageView loading_img,gd_overlay;
	FrameLayout fl_main;
	LinearLayout ll_myw,new_header,top_header_db,top_header;
	GmScrollView main_section;
	Uff uff = new Uff();
	String formFor = "about",pid = "0";
	/**
	 * Set in onCreate to the most recently created instance, and never cleared in this class.
	 */
	public static Activity forClose;
	public static AlertDialog customerInquiryDialog = null;
	/**
	 * Stays an empty default unless contactServer finds a builder in the response and setupMyw
	 * replaces it.
	 */
	MakeItYourWay myw = new MakeItYourWay();
	/**
	 * Set to true only after setupMyw has run; uffLoadSuccessful also needs ordering support
	 * before it builds the builder views.
	 */
	Boolean hasMakeItYourWay = false;
	/**
	 * Both maps are keyed by the section's position as a string ("0", "1", ...), the same value
	 * placed in currentSection. The extra map gets entries only for soft-cutoff sections.
	 */
	HashMap<String, AlertDialog> secAlertDialogs = new HashMap<String, AlertDialog>(), 
			secExtraAlertDialogs = new HashMap<String, AlertDialog>();
	/**
	 * Per-section lists of picked ingredients, keyed like the dialog maps. The first map holds
	 * picks from the section dialog and the second holds picks from the Add Extra dialog.
	 */
	HashMap<String, ArrayList<Ingredient>> selectedIngs = new HashMap<String, ArrayList<Ingredient>>(),
			selectedExtraIngs = new HashMap<String, ArrayList<Ingredient>>();
	/**
	 * The hidden summary ("ings") and price ("price") TextViews of the section block tapped last.
	 * The section click listener finds them by tag, and updateSelectedValues writes into them.
	 */
	TextView currentTV, currentPriceTV;
	/**
	 * "-1" until a section is tapped, and several methods parse it to index myw.sections. A dialog
	 * item callback therefore relies on a section tap having set it first.
	 */
	String currentSection = "-1";
	String additionalInstructions = "";
	/**
	 * Starts at -1 and is set to 1 only once contactServer has parsed a success response.
	 * onPostExecute treats any other value as a failed load.
	 */
	int outStatus = -1;
	AlertDialog outletDialog;
	String outMsg = "";
	/**
	 * Index into the outlet list for the selection dialog, resynced to the stored outlet each time
	 * the dialog opens.
	 */
	int selectedItemIndex = 0;
	Button btnQty;
	boolean hasDashboard = false;
	ArrayList<DashboardItem> dbItems = new ArrayList<DashboardItem>();
	/**
	 * Zero-based index into the quantity list, so the quantity used is index + 1. The temp index
	 * holds a pending choice until Done copies it over.
	 */
	int mywQtyIdx = 0,mywTempQtyIdx = 0;
	String qtyStr = "Quantity";
	/**
	 * When true, the end of the slide-in animation scrolls the page up once and clears the flag.
	 */
	boolean scrollAfterAnimation = false;
	/**
	 * Blocks a second header animation from starting while one is still running. Both animation
	 * end handlers clear it.
	 */
	boolean swipeInProgress = false;
	
	Animation sit,sot;
	/**
	 * Separator views that are shown only together with the form button.
	 */
	View ls1, ls2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Recorded before the network check, so the reference is set even when the activity goes
		// straight to the no-network screen.
		forClose = this;

		setContentView(R.layout.about_us);
		// Without a network the views are never bound and no request is made. noNetwork starts the
		// no-network screen and finishes this one.
		if(Utility.networkUp(appContext)){
			// Views must be bound before the task runs, since onPostExecute and updateCartIcon
			// work on those fields.
			getUIandInitialize();
			callAsyncTask();
			updateCartIcon();
		} else {
			noNetwork();
		}

	}
	
	/**
	 * Binds every view field, then picks one of two headers. The dashboard header has only a home
	 * button, while the regular header has the menu, post, order, form and outlet buttons and the
	 * about text.
	 */
	public void getUIandInitialize()
	{
		btnHomeDb = (ImageButton) findViewById(R.id.btnHomeDb);
		btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		btnPost = (ImageButton) findViewById(R.id.btnPost);
		btnOrder = (ImageButton) findViewById(R.id.btnOrder);
		lstDashboardItems = (GridView) findViewById(R.id.lstDashboardItems);
		main_section = (GmScrollView) findViewById(R.id.main_section);
		tvAboutHeader = (TextView) findViewById(R.id.tvAboutHeader);
		tvAboutText = (TextView) findViewById(R.id.tvAboutText);
		tv_newheader = (TextView) findViewById(R.id.tv_newheader);
		btnGm = (Button) findViewById(R.id.btnGm);
		btnForm = (Button) findViewById(R.id.btnForm);
		btnOutlet = (Button) findViewById(R.id.btnOutlet);
		ls1 = findViewById(R.id.ls1);
		ls2 = findViewById(R.id.ls2);
		loading_img = (ImageView) findViewById(R.id.loading_img);
		ll_myw = (LinearLayout) findViewById(R.id.ll_myw);
		fl_main = (FrameLayout) findViewById(R.id.fl_main);
		top_header_db = (LinearLayout) findViewById(R.id.top_header_db);
		new_header = (LinearLayout) findViewById(R.id.new_header);
		top_header = (LinearLayout) findViewById(R.id.top_header);
		
		// True only when the app has a dashboard and "about" is the page that hosts it.
		boolean aboutHasDashboard = false; 
		if(((GlobalVars)this.getApplication()).appHasDb()){
			if(((GlobalVars)this.getApplication()).getDbPage().equals("about")){
				aboutHasDashboard = true;
			}
		}
		fl_main.setBackgroundColor(getResources().getColor(R.color.app_bg));
		// In dashboard mode the about text and header are not filled and only the home button gets
		// a listener. The regular header's buttons are left without listeners.
		if(aboutHasDashboard){
			((LinearLayout) findViewById(R.id.new_header)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.top_header_db)).setVisibility(View.VISIBLE);
			btnHomeDb.setOnClickListener(new OnClickListener() {
	    		public void onClick(View v) {
	    			loadHome(false);
	    		}
	    	});
		} else {
			((LinearLayout) findViewById(R.id.top_header_db)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.new_header)).setVisibility(View.VISIBLE);
			btnMenu.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					btnMenuClicked();
				}
			});
			btnPost.setOnClickListener(new OnClickListener() {
	    		public void onClick(View v) {
	    			loadPost(false);
	    		}
	    	});
			btnOrder.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					loadOrder(false);
				}
			});
			btnForm.setOnClickListener(new OnClickListener() {
	    		public void onClick(View v) {
	    			loadCustForm();
	    		}
	    	});
			String secTxt = getResources().getString(R.string.sp1_section_txt);
			((TextView) findViewById(R.id.tv_newheader)).setText(secTxt);
			// When several outlets are in use and one is chosen, its name is shown on the outlet
			// button. Otherwise the button keeps its layout visibility.
			boolean smo = ((GlobalVars)this.getApplication()).getSMO();
			if(smo){
				Outlet o = ((GlobalVars)this.getApplication()).getSelectedOutlet();
				if(o != null){
					btnOutlet.setText(o.name);
					btnOutlet.setVisibility(View.VISIBLE);
				}
			}
			btnOutlet.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					displayOutletSelectDialog();
				}
			});
			// updateCartIcon, which onCreate calls after this method, sets btnOrder's visibility
			// again from the cart contents.
			if(! ((GlobalVars)this.getApplication()).getSupportsOrdering()){
				btnOrder.setVisibility(View.GONE);
			}
			boolean noGappDroidLogo = GlobalVars.noGappDroidLogo;
			// The header markup is empty, so the rendered text has length 0 and the check below
			// hides the header.
			String aboutUsHdr = "";
			tvAboutHeader.setText(Html.fromHtml(Utility.unescapeSpecialChars(aboutUsHdr)));
			tvAboutHeader.setMovementMethod(LinkMovementMethod.getInstance());
			if(tvAboutHeader.getText().length() < 1){
				tvAboutHeader.setVisibility(View.GONE);
			}
			
			// Html.fromHtml renders the bold titles, line breaks and anchors. The https and tel:
			// anchors become tappable through LinkMovementMethod below, which hands them to
			// matching apps.
			String aboutUsText = "<b>Sample Kitchen - Central (<a href=\"https://maps.example/central\">Navigate</a>)</b><br/> Unit 1, Main Court,<br/> Ground Floor, Sample Mall,<br/> Market Street, Central,<br/> Sample City 100001<br/> <a href=\"tel:+910000000001\">+910000000001</a><br/> <a href=\"tel: +910000000002\">+910000000002</a><br/><br/><b>Sample Kitchen - West (<a href=\"https://maps.example/west\">Navigate</a>)</b><br/> Shop No. 2, Ground Floor,<br/> Sample Society, Off Main Road, <br/> Park Road, West End,<br/> Sample City 100002<br/> <a href=\"tel: +910000000003\">+910000000003</a><br/><a href=\"tel: +910000000004\">+910000000004</a><br/><br/><a href=\"https://www.facebook.com/SampleKitchen\">Visit us on Facebook</a><br/>";
			tvAboutText.setText(Html.fromHtml(Utility.unescapeSpecialChars(aboutUsText)));
			tvAboutText.setMovementMethod(LinkMovementMethod.getInstance());
			if(tvAboutText.getText().length() < 1){
				tvAboutText.setVisibility(View.GONE);
			}
		}
		// Opens the web address in whatever app handles ACTION_VIEW for an http URI.
		btnGm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.appbuilder.example");
			 	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			 	startActivity(intent);
			}
    	});
		
		// The slide-in makes the header visible and ends the swipe. It does the one-time page-up
		// scroll only when submitMyw or backToMyw asked for it.
		sit =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_top);
		sit.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				top_header.setVisibility(LinearLayout.VISIBLE);
				swipeInProgress = false;
				if(scrollAfterAnimation){
					scrollAfterAnimation = false;
					// The flag is cleared first, so a later slide-in started by the user's
					// scrolling does not jump the page.
					main_section.pageScroll(ScrollView.FOCUS_UP);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		
		// The slide-out hides the header only once the animation ends, so the header stays drawn
		// while it slides away.
		sot = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_top);
		sot.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				top_header.setVisibility(LinearLayout.GONE);
				swipeInProgress = false;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		
		// The header reacts only when Utility.hideHeader returns true for the scroll content's
		// height. Each event needs a move of more than 5 pixels: for example, t=120 and oldt=110
		// gives +10 and hides the header, while t=100 and oldt=110 gives -10 and shows it.
		main_section.setOnScrollViewListener(new GmScrollView.OnScrollViewListener() {			
			@Override
			public void onScrollChanged(GmScrollView v, int l, int t, int oldl, int oldt) {
				int svHeight = main_section.getChildAt(0).getHeight();
				if(Utility.hideHeader(appContext, svHeight)){
					if(t - oldt > 5){
						swipeUp();
					} else if(oldt - t > 5){
						// A scroll by the user cancels any pending programmatic page-up, so the
						// reveal does not also jump the page.
						scrollAfterAnimation = false;
						swipeDown();
					}
				}
			}
		});
		
	}
	
	/**
	 * Each load* method follows this pattern. backInduced is true when backClicked is the caller,
	 * so no new "about" entry is pushed. Otherwise one is pushed so Back returns here. After
	 * starting the target the activity finishes, and any exception goes to showAlert, which also
	 * finishes.
	 */
	public void loadAlerts(boolean backInduced){
		try {
			if(!backInduced){
				pushBackPage();
			}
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
		try {
			if(!backInduced){
				pushBackPage();
			}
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
	public void loadHome(boolean backInduced) {
		try {
			if(!backInduced){
				pushBackPage();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", HomeActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} catch (Exception e) {
			showAlert("Exception occurred on Post click - " + e.getMessage());
		}
	}
	
	public void loadOrder(boolean backInduced) {
		try {
			if(!backInduced){
				pushBackPage();
			}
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
	 * Shows the generic g_err_msg resource text rather than msg. The dialog cannot be cancelled by
	 * Back, and Ok closes it and finishes the activity.
	 */
	public void showAlert(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		String msg2 = getResources().getString(R.string.g_err_msg);
		builder.setMessage(msg2)
		       .setCancelable(false)
		       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		                finish();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows msg itself, and Ok only closes the dialog, leaving the activity as it is.
	 */
	public void showAlert2(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setMessage(msg)
		       .setCancelable(false)
		       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The menu is inflated only when the app has no dashboard. Returning true still lets the menu
	 * open, with no items when a dashboard exists.
	 */
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		if(!((GlobalVars)this.getApplication()).appHasDb()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.layout.menu, menu);
		}
		return true;
	}

	/**
	 * Runs before each display of the menu and removes items that feature flags turn off. The
	 * dynamic pages fill up to three slots in order: for example, two pages set titles on slots 1
	 * and 2 and remove slot 3. With no outlet selected under multiple outlets the list stays
	 * empty, so all three slots are removed.
	 */
	public boolean onPrepareOptionsMenu (Menu menu) {
		if(!((GlobalVars)this.getApplication()).appHasDb()) {
			if(GlobalVars.noSecurity == true){
				menu.removeItem(R.id.menuItemLogout);
			}
			
			if(GlobalVars.noAbout == true){
				menu.removeItem(R.id.menuItemAboutUs);
			}
			
			if(GlobalVars.noContact == true){
				menu.removeItem(R.id.menuItemContactUs);
			}
			
			if(GlobalVars.noPolicy == true){
				menu.removeItem(R.id.menuItemPolicy);
			}
			
			boolean supsOrdering = ((GlobalVars)this.getApplication()).getSupportsOrdering();
			if(!supsOrdering){
				menu.removeItem(R.id.menuItemReorder);
			}
			
			boolean smo = ((GlobalVars)this.getApplication()).getSMO();
			if(!smo){
				menu.removeItem(R.id.menuItemChangeOutlet);
			}
			ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
			if(smo){
	    		Outlet o = ((GlobalVars)this.getApplication()).getSelectedOutlet();
	    		if(o != null){
	    			dps = ((GlobalVars)this.getApplication()).getDpages(o.id);
	    		}
			} else {
	    		dps = ((GlobalVars)this.getApplication()).getDpages();
			}
			
			if(dps.size() > 0)
	    	{
	    		menu.findItem(R.id.menuItemUpdates1).setTitle(dps.get(0).title);
	    		if(dps.size() > 1)
	    		{
	    			menu.findItem(R.id.menuItemUpdates2).setTitle(dps.get(1).title);
	    			if(dps.size() > 2)
		    		{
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
	
	/**
	 * Rebuilds the dynamic page list the same way onPrepareOptionsMenu does, so slot n maps to the
	 * page whose title it showed. Every branch returns true, including unknown items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean smo = ((GlobalVars)this.getApplication()).getSMO();
		ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
		if(smo){
    		Outlet o = ((GlobalVars)this.getApplication()).getSelectedOutlet();
    		if(o != null){
    			dps = ((GlobalVars)this.getApplication()).getDpages(o.id);
    		}
		} else {
    		dps = ((GlobalVars)this.getApplication()).getDpages();
		}
		
	    switch (item.getItemId()) {
	        case R.id.menuItemReorder:
	        	loadPastOrders(false);
	        	return true;
	        case R.id.menuItemContactUs:
	        	loadContact(false);
	            return true;
	        case R.id.menuItemPolicy:
	            loadPolicy(false);
	            return true;
	    	case R.id.menuItemChangeOutlet:
				displayOutletSelectDialog();
				return true;
	        case R.id.menuItemUpdates1:
	        	if(dps.size() > 0){
	            	loadUpdates(dps.get(0).id, false);
	            }
	        	return true;
	        case R.id.menuItemUpdates2:
	        	if(dps.size() > 1){
	            	loadUpdates(dps.get(1).id, false);
	            }
	        	return true;
	        case R.id.menuItemUpdates3:
	        	if(dps.size() > 2){
	            	loadUpdates(dps.get(2).id, false);
	            }
	        	return true;
	        case R.id.menuItemExit:
	        	finish();
	        	return true;
	        case R.id.menuItemLogout:
	        	// Deletes the stored user before finishing, so the next launch has no saved user.
	        	clearUserData();
	        	finish();
	        	return true;
	        default:
	            return true;
	    }
	}
	
	public void loadContact(boolean backInduced){
		try {
			if(!backInduced){
				pushBackPage();
			}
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
	
	public void loadPolicy(boolean backInduced){
		try {
			if(!backInduced){
				pushBackPage();
			}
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
	 * Removes the user rows for this app id, closes the shared database and clears the in-memory
	 * user. The delete must run before closeGdDB, since it uses the handle fetched first.
	 */
	public void clearUserData(){
		SQLiteDatabase gdDB = ((GlobalVars)this.getApplication()).getGdDB();
		String usrTable = ((GlobalVars)this.getApplication()).getUsrTableName();
		int aid = ((GlobalVars)this.getApplication()).APP_ID;
		gdDB.execSQL("DELETE FROM  " + usrTable + " WHERE appId = " + aid + ";");
		((GlobalVars)this.getApplication()).closeGdDB();
		User usr = null;
		((GlobalVars)this.getApplication()).setUser(usr);
	}
	
	/**
	 * With no recorded back page, asks whether to leave: yes finishes the activity and no just
	 * closes the dialog. Otherwise it dispatches on the trimmed, lower-cased page name, passing
	 * true so the trip back records no new page. Names not listed do nothing.
	 */
	public void backClicked(){
		PrevPage pg = ((GlobalVars)this.getApplication()).getBackPage();
		if(pg == null){
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.bk_title)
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
			if(pg.pageName.trim().toLowerCase().equals("home")){
				loadHome(true);
			} else if(pg.pageName.trim().toLowerCase().equals("about")){
				// loadAbout takes no backInduced flag and never pushes a page, so returning to
				// this screen adds nothing.
				loadAbout();
			} else if(pg.pageName.trim().toLowerCase().equals("contact")){
				loadContact(true);
			} else if(pg.pageName.trim().toLowerCase().equals("policy")){
				loadPolicy(true);
			} else if(pg.pageName.trim().toLowerCase().equals("alerts")){
				loadAlerts(true);
			} else if(pg.pageName.trim().toLowerCase().equals("posts")){
				loadPost(true);
			} else if(pg.pageName.trim().toLowerCase().equals("specific-post")){
				loadUpdates(pg.postId, true);
			} else if(pg.pageName.trim().toLowerCase().equals("cart")){
				loadOrder(true);
			} else if(pg.pageName.trim().toLowerCase().equals("past-orders")){
				loadPastOrders(true);
			} else if(pg.pageName.trim().toLowerCase().equals("image-switcher")){
				loadImageSwitcher(true);
			} else if(pg.pageName.trim().toLowerCase().equals("checkin")){
				loadCheckin(true);
			} else if(pg.pageName.trim().toLowerCase().equals("loyalty")){
				loadLoyalty(true);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is consumed and routed through backClicked. Other keys return false without calling
	    // the superclass.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	        backClicked();
	        return true;
	    }
	    return false;
	}
	
	/**
	 * doInBackground ignores the single empty-string argument.
	 */
	public void callAsyncTask(){
		LoadingUffAsyncTask task = new LoadingUffAsyncTask();
		task.execute(new String[] {""});
	}
	
	/**
	 * Called on the UI thread when outStatus is not 1. It has no body, so the loading image and
	 * the hidden form button stay as they were.
	 */
	public void loadFailed(){
		
	}
	
	/**
	 * Runs on the task's background thread. The user comes from GlobalVars, or from the database
	 * if none is held. With no user, no request is sent and outStatus stays at its prior value.
	 */
	public void getUff(){
		User usr = ((GlobalVars)this.getApplication()).getUser_2();
		if(usr == null)
		{
			GlobalVars gv = (GlobalVars)this.getApplication();
			usr = Utility.getUserFromDb(gv);
		}
		if(usr != null)
		{
			 String aid = Integer.toString(usr.appId);
			 String key = "";
			 // The key is sent empty when the stored key is null, blank or the literal text "null"
			 // in any case.
			 if(usr.key != null && usr.key.length() > 0 && ! usr.key.toLowerCase().equals("null")){
				 key = usr.key;
			 }
			 boolean smo = ((GlobalVars)this.getApplication()).getSMO();			 
			 String requestUrl = "";
			 requestUrl = "http://" + ((GlobalVars)this.getApplication()).getServerUrl() + "/index.php?r=appJSON/getUff"; 
			 HttpPost pst = new HttpPost(requestUrl);
			 try
			 {
				 // The list capacities are only sizing hints. With multiple outlets and a selected
				 // outlet, "oid" is the first field, followed by appid, formFor, pid and key.
				 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				 if(smo){
					 Outlet o = ((GlobalVars)this.getApplication()).getSelectedOutlet();
					 if(o != null){
						 String oidStr = Integer.toString(o.id);					 
						 nameValuePairs = new ArrayList<NameValuePair>(5);
						 nameValuePairs.add(new BasicNameValuePair("oid",oidStr));
					 }
				 } 
				 nameValuePairs.add(new BasicNameValuePair("appid",aid));
				 nameValuePairs.add(new BasicNameValuePair("formFor",formFor));
				 nameValuePairs.add(new BasicNameValuePair("pid",pid));
				 nameValuePairs.add(new BasicNameValuePair("key",key));
				 pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				 contactServer(pst);
			 }             
		     catch(Exception e)
		    {
				 // A failure while building the request sets outStatus to -1, so onPostExecute
				 // takes the failed path.
				 outStatus = -1;
		    }
			
		}
	}
	
	/**
	 * Sends the POST with Apache HttpClient and joins the response lines without newlines. It then
	 * parses the text as one JSON object and compares the lower-cased status with the app's
	 * success and error strings. Results go into fields; the method returns false on every path,
	 * and getUff reads outStatus instead.
	 */
	public boolean contactServer(HttpPost pst){
		boolean retVal = false;
		String resp = "", s = "";
	    DefaultHttpClient client = new DefaultHttpClient();		
	    try{
	    	HttpResponse execute = client.execute(pst);
	    	InputStream content = execute.getEntity().getContent();
	    	BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
	    	while ((s = buffer.readLine()) != null) {
	    		resp += s;
	    	}
	    	buffer.close();
	    	JSONObject wholeJson = new JSONObject(resp);
	    	String status = wholeJson.getString("status");
	    	// On success, the form config is built from 18 string fields when supportsForm is "1".
	    	// Otherwise Uff gets supportsForm false and the server message.
	    	if(status.toLowerCase().equals(((GlobalVars)this.getApplication()).getJsonSuccessStatus())){
	    		String msg = wholeJson.getString("message");
	    		String sf = wholeJson.getString("supportsForm");
	    		if(sf.trim().equals("1")){
	    			String bt = wholeJson.getString("btnText");
	    			String ff = wholeJson.getString("formFor");
	    			String hn = wholeJson.getString("formHasName");
	    			String nr = wholeJson.getString("nameRequired");
	    			String hm = wholeJson.getString("formHasMobile");
	    			String mr = wholeJson.getString("mobileRequired");
	    			String ha = wholeJson.getString("formHasAddress");
	    			String ar = wholeJson.getString("addressRequired");
	    			String hc = wholeJson.getString("formHasCustomField1");
	    			String cr = wholeJson.getString("customField1Required");
	    			String cl = wholeJson.getString("customField1Identifier");
	    			String ch = wholeJson.getString("customField1IdentifierHint");
	    			String hu = wholeJson.getString("formHasUserInputField");
	    			String ur = wholeJson.getString("userInputFieldRequired");
	    			String ul = wholeJson.getString("userInputFieldIdentifier");
	    			String uh = wholeJson.getString("userInputFieldIdentifierHint");
	    			uff = new Uff(msg,sf,bt,ff,hn,nr,hm,mr,ha,ar,hc,cr,cl,ch,hu,ur,ul,uh);
	    		} else {
	    			uff = new Uff(false, "Does not support Form - " + msg);
	    		}
	    		// The builder is read with getString and parsed again as JSON. hasMakeItYourWay is
	    		// set only after setupMyw returns.
	    		if(wholeJson.has("hasMyw") && wholeJson.getString("hasMyw").trim().equals("1")){
	    			JSONObject mywJson = new JSONObject(wholeJson.getString("myw"));
	    			setupMyw(mywJson);
	    			hasMakeItYourWay = true;
	    		}
	    		// The dashboard is turned on only when dbJson has an "items" array with at least
	    		// one entry. An empty array leaves hasDashboard false.
	    		if(wholeJson.has("hasDashboard") && wholeJson.getString("hasDashboard").equals("1")){
	    			if(wholeJson.has("dbJson")){
	    				JSONObject dbJson = new JSONObject(wholeJson.getString("dbJson"));
		    			if(dbJson.has("items")){
		    				JSONArray dbArr = new JSONArray(dbJson.getString("items"));
		    				if(dbArr.length() > 0){
		    					hasDashboard = true;
		    					dbItems = Utility.getDbItems(dbArr);
		    				}
		    			}
	    			}
	    		}
	    		((GlobalVars)this.getApplication()).setUff(uff);
	    		// outStatus becomes 1 only after every step above succeeds. An exception partway
	    		// leaves it unchanged, and the message is added to outMsg.
	    		outStatus = 1;
			} else if(status.toLowerCase().equals(((GlobalVars)this.getApplication()).getJsonErrorStatus())){
				String errMsg = wholeJson.getString("message");
				outMsg += errMsg;
				outStatus = -1;
				retVal = false;
			}
	    } catch (Exception e) {
    		Writer writer = new StringWriter();
    		PrintWriter printWriter = new PrintWriter( writer );
    		e.printStackTrace( printWriter );
    		String stackTrace = writer.toString();
    		outMsg += "Unhandled Exception occurred while loading UFF in PolicyActivity.contactServer() - " +
	    					e.getMessage() + "\n\n StackTrace - " + stackTrace + "\n\n";
    		Log.e("AboutUsActivity", "Failed to load UFF", e);
    	} finally {
    		// The connection manager is shut down on every path, since each call makes a new
    		// client.
    		client.getConnectionManager().shutdown();
    	}
	    return retVal;
	}

	/**
	 * Runs on the UI thread after a successful load. The form button shows the server's button
	 * text. The builder views are added only if the response had one and ordering is supported.
	 * handleDashboard then picks the grid or the scroll section.
	 */
	public void uffLoadSuccessful(){
		loading_img.setVisibility(View.GONE);
		if(uff.supportsForm == true){
			btnForm.setText(uff.btnText);
			btnForm.setVisibility(View.VISIBLE);
			ls1.setVisibility(View.VISIBLE);
    		ls2.setVisibility(View.VISIBLE);
		}
		if(hasMakeItYourWay && ((GlobalVars)this.getApplication()).getSupportsOrdering()){
			loadMyw();
		}
		handleDashboard();
	}
	
	/**
	 * Exactly one of the order and post buttons is visible: post when the cart is empty, order
	 * otherwise.
	 */
	public void updateCartIcon(){
		GlobalVars gv = (GlobalVars)this.getApplication();
		if(Utility.cartEmpty(gv)){
			btnOrder.setVisibility(View.GONE);
			btnPost.setVisibility(View.VISIBLE);
		} else {
			btnOrder.setVisibility(View.VISIBLE);
			btnPost.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The positive button (button1) exists only once the dialog is shown, so it is styled after
	 * show(). outletDialog is assigned first, because outletSelected dismisses it through that
	 * field.
	 */
	public void displayOutletSelectDialog(){
		updatedSelectedItemIndex();
		outletDialog= getOutletDialog();
		outletDialog.show();
		((Button) outletDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
		((Button) outletDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
		((Button) outletDialog.findViewById(android.R.id.button1)).setTextSize(18);
	}
	
	/**
	 * List positions follow GlobalVars.getOutlets(), and the row at selectedItemIndex is checked
	 * at first. Tapping a row only records its index; Done calls outletSelected.
	 */
	public AlertDialog getOutletDialog(){
		ArrayList<Outlet> oItems = ((GlobalVars)this.getApplication()).getOutlets();		
		List<String> list = new ArrayList<String>();
		for (Outlet oi : oItems) { 
	        list.add(oi.name);
	    }
	    final CharSequence[] items=list.toArray(new CharSequence[list.size()]);
	    final AlertDialog alert;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	String ttl = getResources().getString(R.string.select_outlet);
        builder.setTitle(ttl);
        builder.setSingleChoiceItems(items, selectedItemIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	selectedItemIndex = which;
            }
        });
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int whichButton) {
            	outletSelected();
            }
        });
        alert = builder.create();
        return alert;
	}
	
	/**
	 * Nothing changes when the chosen outlet equals the stored one, apart from the dialog closing.
	 * On a change, the user's outlet is saved with checkedIn reset. The cart and outlet-specific
	 * back pages are cleared, the icon refreshed, and the screen restarted to load that outlet's
	 * data.
	 */
	public void outletSelected(){
		if(selectedItemIndex >= 0){
			outletDialog.dismiss();
    		int oId = ((GlobalVars)this.getApplication()).getOutlets().get(selectedItemIndex).id;
    		User usr = ((GlobalVars)this.getApplication()).getUser_2();
    		if(usr.selectedOutlet != oId){
    			usr.selectedOutlet = oId;
    			usr.checkedIn = false;
    			((GlobalVars)this.getApplication()).setUser(usr);
    			GlobalVars gv = (GlobalVars)this.getApplication();
    			Utility.updateDB(gv, appContext);
    			((GlobalVars)this.getApplication()).clearSelectedItems();
    			((GlobalVars)this.getApplication()).removeSpecificBackPages();
    			updateCartIcon();
        		loadAbout();
        	}
    	} else {
    		Toast.makeText(getApplicationContext(), "You must select a Outlet", Toast.LENGTH_SHORT).show();
    	}
	}
	
	/**
	 * Searches for the stored outlet's id and stops at the first match. When the outlet is missing
	 * or unmatched, the previous index stays.
	 */
	public void updatedSelectedItemIndex(){
		Outlet selectedO = ((GlobalVars)this.getApplication()).getSelectedOutlet();
		if(selectedO != null){
			int soId = selectedO.id;
			ArrayList<Outlet> otlts = ((GlobalVars)this.getApplication()).getOutlets();
			if(otlts != null){
				for(int i = 0; i < otlts.size(); i++){
					if(otlts.get(i).id == soId){
						selectedItemIndex = i;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The pid parameter hides the field of the same name. Operation 1 together with the post id
	 * tells LoadingPostsActivity to open that one post.
	 */
	public void loadUpdates(int pid, boolean backInduced){
    	try {
    		
    		if(!backInduced){
				pushBackPage();
			}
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
	 * With dashboard items the grid replaces the scrolling section, fed with dbItems and the page
	 * name "about". Otherwise the grid is hidden and the section shown.
	 */
	public void handleDashboard(){
		if(hasDashboard){
			lstDashboardItems.setVisibility(View.VISIBLE);
			main_section.setVisibility(View.GONE);
			arrayAdapter =  new DashboardGridAdapter(this.appContext,R.layout.dashboard_griditems,dbItems,"about");
			lstDashboardItems.setAdapter(arrayAdapter);
		} else {
			lstDashboardItems.setVisibility(View.GONE);
			main_section.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * dbiId must match an item in dbItems, since getDbItem returns null when none matches. Unknown
	 * pointsTo values do nothing.
	 */
	public void loadPointsTo(int dbiId){
		DashboardItem di = getDbItem(dbiId);
		if(di.pointsTo.toLowerCase().equals("home")){
			loadHome(false);
		} else if(di.pointsTo.toLowerCase().equals("alerts")){
			loadAlerts(false);
		} else if(di.pointsTo.toLowerCase().equals("cart")){
			loadOrder(false);
		} else if(di.pointsTo.toLowerCase().equals("contact")){
            loadContact(false);
        } else if(di.pointsTo.toLowerCase().equals("policy")){
            loadPolicy(false);
        } else if(di.pointsTo.toLowerCase().equals("change-outlet")){
			displayOutletSelectDialog();
		} else if(di.pointsTo.toLowerCase().equals("exit")){
        	finish();
        } else if(di.pointsTo.toLowerCase().equals("post-listing")){
        	loadPost(false);
        } else if(di.pointsTo.toLowerCase().equals("specific-post")){
        	loadUpdates(di.postId, false);
        } else if(di.pointsTo.toLowerCase().equals("hardware-menu")){
        	openOptionsMenu();
        } else if(di.pointsTo.toLowerCase().equals("past-orders")){
        	loadPastOrders(false);
        } else if(di.pointsTo.toLowerCase().equals("loyalty")){
        	loadLoyalty(false);
        } 
	}

	/**
	 * Linear search that returns the first item with the id, or null.
	 */
	public DashboardItem getDbItem(int dbiId){
		DashboardItem retVal = null;
		for(DashboardItem di : this.dbItems){
			if(di.id == dbiId){
				retVal = di;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * Restarts this same activity, which runs onCreate again and a fresh request. No back page is
	 * pushed.
	 */
	public void loadAbout(){
		try {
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
	
	public void loadPastOrders(boolean backInduced) {
		try {
			if(!backInduced){
				pushBackPage();
			}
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
	 * Back pages from this screen always carry the name "about" and post id -1.
	 */
	public void pushBackPage(){
		PrevPage pg = new PrevPage("about",-1);
		((GlobalVars)this.getApplication()).pushBackPage(pg);
	}
	
	/**
	 * With a dashboard the menu button goes to the dashboard page, otherwise it opens the options
	 * menu.
	 */
	public void btnMenuClicked(){
		if(((GlobalVars)this.getApplication()).appHasDb())
		{
			loadDashboard();
		} else {
			openOptionsMenu();
		}
	}
	
	/**
	 * Only these four page names are handled; any other value leaves the user on this screen.
	 */
	public void loadDashboard(){
		String dbPage = ((GlobalVars)this.getApplication()).getDbPage();
		if(dbPage.equals("home")){
			loadHome(false);
		} else if(dbPage.equals("about")){
			loadAbout();
		} else if(dbPage.equals("contact")){
			loadContact(false);
		} else if(dbPage.equals("policy")){
			loadPolicy(false);
		}
	}
	
	public void loadImageSwitcher(boolean backInduced){
		try {
			if(!backInduced){
				pushBackPage();
			}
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
	
	/**
	 * Reads the builder's header, footer, titles, prices and currency as strings, then adds
	 * sections in array order. An exception here is added to outMsg and leaves myw with the
	 * sections added before it.
	 */
	public void setupMyw(JSONObject mywJson){
		try
		{
			String id = mywJson.getString("id");
			String hdr = mywJson.getString("header");
			String ftr = mywJson.getString("footer");
			String vbt = mywJson.getString("vegBillTitle");
			String nbt = mywJson.getString("nonVegBillTitle");
			String vp = mywJson.getString("vegPrice");
			String np = mywJson.getString("nonVegPrice");
			String c = mywJson.getString("currency");
			myw = new MakeItYourWay(id,hdr,ftr,vbt,nbt,vp,np,c);
			JSONArray mywSections = new JSONArray(mywJson.getString("mywSections"));
			if(mywSections.length() > 0){
				for(int i = 0; i < mywSections.length();i++){
					JSONObject secJ = mywSections.getJSONObject(i);
					MakeItYourWaySection sec = getMywSection(secJ);
					myw.addSection(sec);
				}
			}
		}
		catch(Exception e)
		{
			outMsg += "Exception occurred in HomeActivity.setupMyw() - " + e.getMessage() + "\n";
		}	
	}
	
	/**
	 * A section whose own fields fail to parse comes back as the default empty section. If an
	 * ingredient entry fails, the section keeps the ingredients added before it; errors go to
	 * outMsg.
	 */
	public MakeItYourWaySection getMywSection(JSONObject secJ){
		MakeItYourWaySection sec = new MakeItYourWaySection();
		try
		{
			String id = secJ.getString("id");
			String hdr = secJ.getString("header");
			String ftr = secJ.getString("footer");
			String bt = secJ.getString("billTitle");
			String st = secJ.getString("sectionType");
			String c = secJ.getString("cutoff");
			String so = secJ.getString("sortOrder");
			sec = new MakeItYourWaySection(id,hdr,ftr,bt,st,c,so);
			JSONArray ings = new JSONArray(secJ.getString("ingredients"));
			if(ings.length() > 0){
				for(int i = 0; i < ings.length();i++){
					JSONObject ingJ = ings.getJSONObject(i);
					Ingredient ing = getIngredient(ingJ);
					sec.addIngredient(ing);
				}
			}
		}
		catch(Exception e)
		{
			outMsg += "Exception occurred in HomeActivity.getMywSection() - " + e.getMessage() + "\n";
		}
		return sec;
	}
	
	/**
	 * On a parse error the default Ingredient is returned and the message is added to outMsg.
	 */
	public Ingredient getIngredient(JSONObject ingJ){
		Ingredient ing = new Ingredient();
		try
		{
			String id = ingJ.getString("id");
			String ttl = ingJ.getString("title");
			String pr = ingJ.getString("extraPrice");
			String veg = ingJ.getString("isVeg");
			String so = ingJ.getString("sortOrder");
			ing = new Ingredient(id, ttl, pr, veg, so);
		}
		catch(Exception e)
		{
			outMsg += "Exception occurred in HomeActivity.getIngredient() - " + e.getMessage() + "\n";
		}
		return ing;
	}
    
	
	
	/**
	 * Builds the builder form as one vertical layout tagged "order" and appends it to ll_myw. It
	 * holds an optional header, then one tappable block per section, an instructions label and
	 * field, an optional footer, and a row with the quantity and Preview buttons. Margins and
	 * padding are in raw pixels.
	 */
	public void loadMyw(){
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
    	    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
    	    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
		);
		lparams.setMargins(10, 10, 10, 0);
    	LinearLayout.LayoutParams footerLparams = new LinearLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT
    	);
    	footerLparams.setMargins(20, 20, 20, 20);
    	LinearLayout llOrder = new LinearLayout(this);
        LinearLayout.LayoutParams llOrderParams = new LinearLayout.LayoutParams(
        	LayoutParams.MATCH_PARENT,
        	LayoutParams.WRAP_CONTENT
        );
        llOrderParams.setMargins(0, 0, 0, 0);
        llOrder.setLayoutParams(llOrderParams);
        llOrder.setOrientation(LinearLayout.VERTICAL);
        llOrder.setTag("order");
        if(myw.header != null && myw.header.trim().length() > 0){
    		LinearLayout.LayoutParams tvlparams = new LinearLayout.LayoutParams(
    			android.view.ViewGroup.LayoutParams.MATCH_PARENT,
    			android.view.ViewGroup.LayoutParams.WRAP_CONTENT
       		);
       		tvlparams.setMargins(0,0,0,10);
    		TextView tv =  new TextView(this);
    		tv.setLayoutParams(tvlparams);
    		tv.setText(Html.fromHtml(Utility.unescapeSpecialChars((myw.header))));
    		tv.setTextColor(getResources().getColor(R.color.regular_txt));
    		tv.setTextSize(15);
    		llOrder.addView(tv);
       	}
		// curSec follows the position in myw.sections. It is used as the block tag and the dialog
		// key, which lets currentSection index the sections list.
		int curSec = 0;
		for(MakeItYourWaySection sec : myw.sections){
			LinearLayout ll = new LinearLayout(this);
		    LinearLayout.LayoutParams	llparams = new LinearLayout.LayoutParams(
		        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
		        android.view.ViewGroup.LayoutParams.WRAP_CONTENT
		    );
		    llparams.setMargins(0, 10, 0, 10);
		    ll.setLayoutParams(llparams);
		    // Blocks alternate backgrounds: even positions use myw_bg_alt and odd positions use
		    // myw_bg.
		    ll.setBackgroundResource(curSec % 2 == 1 ? R.drawable.myw_bg : R.drawable.myw_bg_alt);
		    ll.setOrientation(LinearLayout.VERTICAL);
		    ll.setTag(curSec);
		    if(sec.header != null && sec.header.trim().length() > 0){
			    // Only the first five sections get their own icon; a sixth or later section falls
			    // back to myw_0.
			    int secImgId = R.drawable.myw_0;
			    switch(curSec){
		    		case 0: secImgId = R.drawable.myw_0; break;
		    		case 1: secImgId = R.drawable.myw_1; break;
		    		case 2: secImgId = R.drawable.myw_2; break;
		    		case 3: secImgId = R.drawable.myw_3; break;
		    		case 4: secImgId = R.drawable.myw_4; break;
		    	}
			    TextView tv =  new TextView(this);
			    tv.setLayoutParams(footerLparams);
			    tv.setText(Html.fromHtml(Utility.unescapeSpecialChars((sec.header))));
			    tv.setTextColor(getResources().getColor(R.color.app_bg));
			    tv.setTextSize(15);
			    tv.setCompoundDrawablesWithIntrinsicBounds(0,0,secImgId,0);
			    ll.addView(tv);
		    }
		    // The dialog is built now and stored under this position, to be shown on tap.
		    addSectionAlertDialog(curSec,sec);
		    // Hidden until a pick exists. The "ings" tag is how the click listener finds this view
		    // later.
		    TextView tvIngs =  new TextView(this);
		    LinearLayout.LayoutParams llSecIngsParams = new LinearLayout.LayoutParams(
		    	android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
		    	android.view.ViewGroup.LayoutParams.WRAP_CONTENT
		    );
		    llSecIngsParams.setMargins(20, 5, 20, 15);
		    tvIngs.setLayoutParams(llSecIngsParams);
		    tvIngs.setTextColor(getResources().getColor(R.color.app_bg));
		    tvIngs.setTextSize(15);
		    tvIngs.setPadding(15, 15, 15, 15);
		    tvIngs.setBackgroundResource(R.drawable.myw_ing_bg);
		    tvIngs.setVisibility(View.GONE);
		    tvIngs.setTag("ings");
		    ll.addView(tvIngs);
		    
		    // Shown only when the section has a positive extra charge, and found through the
		    // "price" tag.
		    TextView tvExtraPr = new TextView(this);
		    LinearLayout.LayoutParams llExtPrParams = new LinearLayout.LayoutParams(
		    	android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
		    	android.view.ViewGroup.LayoutParams.WRAP_CONTENT
		    );
		    llExtPrParams.setMargins(20, 5, 20, 15);
		    tvExtraPr.setLayoutParams(llExtPrParams);
		    tvExtraPr.setTextColor(getResources().getColor(R.color.app_bg));
		    tvExtraPr.setTextSize(15);
		    tvExtraPr.setPadding(15, 15, 15, 15);
		    tvExtraPr.setBackgroundResource(R.drawable.myw_price_bg);
		    tvExtraPr.setVisibility(View.GONE);
		    tvExtraPr.setTag("price");
		    ll.addView(tvExtraPr);
		    
		    if(sec.footer != null && sec.footer.trim().length() > 0){
			    TextView tv =  new TextView(this);
			    tv.setLayoutParams(footerLparams);
			    tv.setText(Html.fromHtml(Utility.unescapeSpecialChars((sec.footer))));
			    tv.setTextColor(getResources().getColor(R.color.app_bg));
			    tv.setTextSize(15);
			    ll.addView(tv);
		    }
		    // The block's tag is its Integer position, so toString gives the same "0", "1" key
		    // used in secAlertDialogs. currentSection is set before the dialog opens, so the item
		    // callbacks work on this section.
		    ll.setOnClickListener(new OnClickListener() {
	        @Override
	        	public void onClick(View view) {
	            	Object tg = view.getTag();
	            	if(tg != null){
	            		currentSection = tg.toString();
	            		AlertDialog alert = secAlertDialogs.get(tg.toString());
	            		alert.show();
	            		try
	            		{
		            		((Button) alert.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
		            		((Button) alert.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.app_bg));
		            		((Button) alert.findViewById(android.R.id.button1)).setTextSize(18);
		            		((Button) alert.findViewById(android.R.id.button2)).setBackgroundResource(R.drawable.btn_dialog_selector);
		            		((Button) alert.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.app_bg));
		            		((Button) alert.findViewById(android.R.id.button2)).setTextSize(18);
	            		}
	            		catch(Exception ex){}
	            		String msg = "";
		            	msg += "ll has " + ((ViewGroup)view).getChildCount() + " children.\n";
		            	// Remember this section's ingredient and price views for later updates
		            	int itemPos = 0;
	        			// Scans the block's children for the tagged summary and price views. The
	        			// exact class check means only plain TextView children match.
	        			while(itemPos < ((ViewGroup) view).getChildCount()){
	        				View vw = ((ViewGroup)view).getChildAt(itemPos);
		        			if(vw.getClass() == TextView.class){
		        				Object childTg = vw.getTag(); 
		        				if(childTg != null){
			        				if(childTg.toString().equals("ings")){
					        			currentTV = (TextView) vw;
					        		} else if(childTg.toString().equals("price")) {
					        			currentPriceTV = (TextView) vw;
					        		}
		        				}
		        			}
		        			itemPos ++;
		        		}
	            	}
	        	}
		    });
		    llOrder.addView(ll);
		    curSec ++;
		}
		
		TextView tvExtra =  new TextView(this);
	    tvExtra.setLayoutParams(lparams);
	    tvExtra.setText(Html.fromHtml(Utility.unescapeSpecialChars(("<b>Additional Instructions:</b>"))));
	    tvExtra.setTextColor(getResources().getColor(R.color.regular_txt));
	    tvExtra.setTextSize(15);
	    llOrder.addView(tvExtra);
	    
	    EditText etExtra =  new EditText(this);
	    etExtra.setLayoutParams(lparams);
	    etExtra.setTextSize(15);
	    etExtra.setHint("Specify additional instructions here");
	    etExtra.setSingleLine(false);
	    // The instructions field allows three lines and shows no enter action key.
	    etExtra.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
	    etExtra.setLines(3);
	    etExtra.setMinLines(3);
	    etExtra.setMaxLines(3);
	    llOrder.addView(etExtra);
		
		if(myw.footer != null && myw.footer.trim().length() > 0){
			LinearLayout.LayoutParams tvlparams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
			);
			tvlparams.setMargins(0,10,0,10);
			TextView tv =  new TextView(this);
			tv.setLayoutParams(tvlparams);
			tv.setText(Html.fromHtml(Utility.unescapeSpecialChars((myw.footer))));
			tv.setTextColor(getResources().getColor(R.color.regular_txt));
			tv.setTextSize(15);
			llOrder.addView(tv);
		}
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT
		);
		btnParams.setMargins(0, 10, 0, 10);
		btnParams.gravity = Gravity.CENTER;
    	LinearLayout llBtns = new LinearLayout(this);
    	llBtns.setLayoutParams(btnParams);
	    llBtns.setOrientation(LinearLayout.HORIZONTAL);
	    
	    // For example, index 0 shows "Quantity (1)".
	    int mywQty = mywQtyIdx + 1;
	    
	    LinearLayout.LayoutParams qtylparams = new LinearLayout.LayoutParams(
	    	android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
	    	android.view.ViewGroup.LayoutParams.WRAP_CONTENT
	    );
	    qtylparams.setMargins(0, 0, 20, 0);
	    btnQty =  new Button(this);
	    btnQty.setLayoutParams(qtylparams);
	    btnQty.setText(qtyStr + " (" + mywQty + ")");
	    btnQty.setTextColor(getResources().getColor(R.color.app_bg));
	    btnQty.setBackgroundResource(R.drawable.btn_theme_color_selector);
	    btnQty.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
            	AlertDialog qd = getQtyDialog();
            	qd.show();
            	try
        		{
            		((Button) qd.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
            		((Button) qd.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.app_bg));
            		((Button) qd.findViewById(android.R.id.button1)).setTextSize(18);
        		}
        		catch(Exception ex){}
        	}
		});
	    llBtns.addView(btnQty);
	    
	    LinearLayout.LayoutParams sublparams = new LinearLayout.LayoutParams(
	    	android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
	    	android.view.ViewGroup.LayoutParams.WRAP_CONTENT
	    );
	    Button btnSub =  new Button(this);
	    btnSub.setLayoutParams(sublparams);
	    btnSub.setText("Preview");
	    btnSub.setTextColor(getResources().getColor(R.color.app_bg));
	    btnSub.setBackgroundResource(R.drawable.btn_theme_color_selector);
	    btnSub.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
        	// The button's parent is the button row and its parent is the "order" layout. The
        	// first EditText found there holds the instructions, which are stored on myw before
        	// submitMyw runs.
        	ViewGroup  par = (ViewGroup) view.getParent().getParent();
	    	int itemPos = 0;
			while(itemPos < par.getChildCount()){
				View vw = par.getChildAt(itemPos);
		    	if(vw.getClass() == EditText.class){
		    		EditText et = (EditText) vw;
		    		additionalInstructions = et.getText().toString();
        			myw.setAI(additionalInstructions);
        			break;
		    	}
	    		itemPos++;
	    	}
        	submitMyw();
        }
		});
	    llBtns.addView(btnSub);
	    llOrder.addView(llBtns);
		
		ll_myw.addView(llOrder);
		ll_myw.setVisibility(LinearLayout.VISIBLE);
	}
				
	/**
	 * Opens with the current index checked and records taps only in mywTempQtyIdx. Done commits
	 * the choice and updates the button text; closing the dialog any other way discards it.
	 */
	public AlertDialog getQtyDialog(){
		mywTempQtyIdx = mywQtyIdx;
		List<String> qtyList = Utility.getQtyArray();
	    final CharSequence[] qtyItems = qtyList.toArray(new CharSequence[qtyList.size()]);
	    final AlertDialog qtyAlert;
	    AlertDialog.Builder qtyBuilder = new AlertDialog.Builder(this);
	    qtyBuilder.setTitle("Select quantity");
	    qtyBuilder.setSingleChoiceItems(qtyItems, mywQtyIdx, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	mywTempQtyIdx = which;
	        }
	    });
	    qtyBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	mywQtyIdx = mywTempQtyIdx;
	        	int mywQty = mywQtyIdx + 1;
	    	    btnQty.setText(qtyStr + " (" + mywQty + ")");
	    	    dialog.dismiss();
	        }
	    });
	    qtyAlert = qtyBuilder.create();
		return qtyAlert;
	}
	
	/**
	 * Sections of the three "select-..." types get a multi-choice dialog titled with the cutoff,
	 * such as "Pick 3 Toppings". Other types get a single-choice dialog. Soft-cutoff sections also
	 * get an Add Extra button and a second dialog for extra picks.
	 */
	public void addSectionAlertDialog(int currSec,MakeItYourWaySection sec){
		    List<String> list = new ArrayList<String>();
		    for (Ingredient ing : sec.ings) { 
		        list.add(ing.title);
		    }
		    Boolean multiSelect = sec.sectionType.equals("select-any-number") 
		    		|| sec.sectionType.equals("select-specific-number-soft-cutoff") 
		    		|| sec.sectionType.equals("select-specific-number-hard-cutoff");
		    Boolean softCutoff = sec.sectionType.equals("select-specific-number-soft-cutoff");
		    final CharSequence[] items=list.toArray(new CharSequence[list.size()]);
		    final boolean[] selected = new boolean[list.size()];
		   
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	String ttl = "";
	    	if(multiSelect){
	    		ttl = "Pick " + sec.cutoff + " " + sec.billTitle;
	    	} else {
	    		ttl = "Pick a " + sec.billTitle;
	    	}
	        builder.setTitle(ttl);
	        if(multiSelect){
	        	//Multiple items can be selected
	        	builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// A check that would pass the cutoff is undone both in the backing array
						// and in the list view, so the screen and the data agree. The limit counts
						// only base picks, not extras.
						if(isChecked && limitForSectionReached()) {
				            selected[which] = false;
				            ((AlertDialog)dialog).getListView().setItemChecked(which, false);
				        } else {
				        	updateSelectedValues(items[which].toString(), isChecked, false);
				        }
					}
				});
	        	// A null listener just closes the dialog; the picks were already saved as each box
	        	// changed.
	        	builder.setNegativeButton("Done", null);
	        	if(softCutoff){
	        		builder.setPositiveButton("Add Extra", new DialogInterface.OnClickListener() { 
        	            public void onClick(DialogInterface dialog, int whichButton) {
        	            	addExtraClicked();
        	            }
        	        });
	        	}
        	} else {
	        	//Only one can be selected
	        	builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	updateSelectedValuesOnlyOne(items[which].toString());
		            	dialog.dismiss();
					}
		        });
        	}
	        AlertDialog alert = builder.create();
	        secAlertDialogs.put(Integer.toString(currSec),alert);
			
	        // The extra dialog lists the same ingredients with its own checked array. Its picks go
	        // to selectedExtraIngs and have no cutoff.
	        if(softCutoff){
		        final CharSequence[] itemsE=list.toArray(new CharSequence[list.size()]);
		        final boolean[] selectedE = new boolean[list.size()];
		        AlertDialog.Builder builderE = new AlertDialog.Builder(this);
		    	String ttlE = "Add Extra " + sec.billTitle;
		        builderE.setTitle(ttlE);
		        builderE.setMultiChoiceItems(itemsE, selectedE, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isCheckedE) {
						updateSelectedValues(itemsE[which].toString(), isCheckedE, true);
					}
				});
		        builderE.setNegativeButton("Done", null);
		        AlertDialog alertE = builderE.create();
		        secExtraAlertDialogs.put(Integer.toString(currSec),alertE);
	        }
	       
        }
	
	/**
	 * Updates the base or extra list for currentSection, then rebuilds the summary through
	 * getSelectedIngs, which also refreshes the section's selected list and veg flag. An empty
	 * summary hides the summary view.
	 */
	public void updateSelectedValues(String val, Boolean addStr, Boolean extra){
		if(extra)
			updateSelectedExtraIngs(val, addStr);
		else
			updateSelectedIngs(val, addStr);
    	String sIngs = getSelectedIngs();
		if(currentTV != null){
		    if(sIngs.trim().length() > 0){
				currentTV.setText(sIngs);
				currentTV.setVisibility(View.VISIBLE);
		    } else {
		    	currentTV.setText("");
		    	currentTV.setVisibility(View.GONE);
		    }
		}
    	if(currentPriceTV != null){
	    	// getSectionExtraPrice returns -1 when there is nothing to charge, so only a positive
	    	// amount shows the price line. The value, -1 included, is still stored on the section,
	    	// and later totals add it only when positive.
	    	BigDecimal exPrice = getSectionExtraPrice();
			MakeItYourWaySection sec = myw.sections.get(Integer.parseInt(currentSection)); 
		    if(exPrice.compareTo(new BigDecimal(0)) > 0){
				if(sec != null){
					String msg = "Extra " + sec.billTitle + ": " + myw.currency + " " + exPrice.toString();	
					currentPriceTV.setText(msg);
					currentPriceTV.setVisibility(View.VISIBLE);
				}
			}
		    else {
		    	currentPriceTV.setText("");
		    	currentPriceTV.setVisibility(View.GONE);
		    }
	    	if(sec != null){
				sec.setExtraPrice(exPrice);
			}
    	}
	}
	
	/**
	 * The return value of getSelectedIngs is not used. The call is there to refresh the section's
	 * selected ingredients and veg flag.
	 */
	public void updateSelectedValuesOnlyOne(String val){
    	updateSelectedIng(val);
    	getSelectedIngs();
		if(currentTV != null){
			currentTV.setText(val);
			currentTV.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * After validation the item counts as veg only if every section is veg. The price is the
	 * positive section extras plus the veg or non-veg base. For example, base 200 plus one extra
	 * of 30 gives 230, and quantity 2 makes the total 460. The order form is hidden and a
	 * "confirm" panel is added in its place.
	 */
	public void submitMyw(){
		if(mywValid()){
			BigDecimal totPrice = new BigDecimal(0);
			myw.setIsVeg(true);
			for(MakeItYourWaySection sec : myw.sections){
				if(myw.isVeg && ! sec.isVeg){
					myw.setIsVeg(false);
				}
				if(sec.extraPrice.compareTo(new BigDecimal(0)) > 0){
					totPrice = totPrice.add(sec.extraPrice);
				}
			}
			if(myw.isVeg){
				totPrice = totPrice.add(myw.vegPrice);
			} else {
				totPrice = totPrice.add(myw.nonVegPrice);
			}
			myw.setPrice(totPrice);
			LinearLayout.LayoutParams lparamsTop = new LinearLayout.LayoutParams(
	        	LayoutParams.MATCH_PARENT,
	        	LayoutParams.WRAP_CONTENT
	        );
			lparamsTop.setMargins(0, 0, 0, 0);
			LinearLayout ll = new LinearLayout(this);
	        ll.setLayoutParams(lparamsTop);
			ll.setBackgroundResource(R.drawable.grey_border_box);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setTag("confirm");
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
	        	android.view.ViewGroup.LayoutParams.MATCH_PARENT,
	        	android.view.ViewGroup.LayoutParams.WRAP_CONTENT
	        );
			lparams.setMargins(10, 10, 10, 10);
			String postTxt = "<b>";
			postTxt += (myw.isVeg) 
					? myw.vegBillTitle + " (" + myw.currency + " " + myw.vegPrice.toString() + ")" 
					: myw.nonVegBillTitle + " (" + myw.currency + " " + myw.nonVegPrice.toString() + ")";
			postTxt += "</b>";
			TextView tvThanks =  new TextView(this);
			tvThanks.setLayoutParams(lparams);
			tvThanks.setText(Html.fromHtml(Utility.unescapeSpecialChars(postTxt)));
			tvThanks.setTextColor(getResources().getColor(R.color.app_bg));
			tvThanks.setPadding(15,15,15,15);
			tvThanks.setBackgroundResource(R.drawable.myw_thanks_bg);
			tvThanks.setTextSize(18);
			tvThanks.setGravity(Gravity.CENTER);
			ll.addView(tvThanks);
			
			String mywDetails = getAllSelectedIngs();
			
			mywDetails += "<b>Price: " + myw.currency + " " + totPrice.toString() + "</b><br />";
			
			int mywQty = mywQtyIdx + 1;
			mywDetails += "Quantity: " + mywQty + "<br />";
			
			BigDecimal tp = totPrice.multiply(new BigDecimal(mywQty)); 
			mywDetails += "<b>Total Price: " + myw.currency + " " + tp.toString() + "</b><br />";
			
			TextView tvOrdDets =  new TextView(this);
			tvOrdDets.setLayoutParams(lparams);
			tvOrdDets.setText(Html.fromHtml(Utility.unescapeSpecialChars(mywDetails)));
			tvOrdDets.setTextColor(getResources().getColor(R.color.regular_txt));
			tvOrdDets.setTextSize(17);
			ll.addView(tvOrdDets);
			
			LinearLayout llBtns = new LinearLayout(this);
			llBtns.setLayoutParams(lparams);
			llBtns.setOrientation(LinearLayout.HORIZONTAL);
		    llBtns.setGravity(Gravity.CENTER);
			
			LinearLayout.LayoutParams lBtnParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
		    	android.view.ViewGroup.LayoutParams.WRAP_CONTENT
		    );
			lBtnParams.setMargins(10, 10, 10, 10);
			
			Button btnBack =  new Button(this);
			btnBack.setLayoutParams(lBtnParams);
			btnBack.setText("Back");
			btnBack.setPadding(10,10,10,10);
			btnBack.setTextColor(getResources().getColor(R.color.app_bg));
			btnBack.setBackgroundResource(R.drawable.btn_theme_color_selector);
			btnBack.setGravity(Gravity.CENTER);
			btnBack.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View view) {
		            backToMyw();
		        }
			});
			llBtns.addView(btnBack);
			
			Button btnA2C =  new Button(this);
			btnA2C.setLayoutParams(lBtnParams);
			btnA2C.setText("Add to Cart");
			btnA2C.setPadding(10,10,10,10);
			btnA2C.setTextColor(getResources().getColor(R.color.app_bg));
			btnA2C.setBackgroundResource(R.drawable.btn_orange);
			btnA2C.setGravity(Gravity.CENTER);
			btnA2C.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View view) {
					addMywToCart();
		        }
			});
			llBtns.addView(btnA2C);
			
			ll.addView(llBtns);
			
			String msg = "";
        	msg += "ll_myw has " + ll_myw.getChildCount() + " children.\n";
	    	int itemPos = 0;
			// Hides the tagged "order" layout instead of removing it, so backToMyw can show it
			// again with its picks kept.
			while(itemPos < ll_myw.getChildCount()){
				View vw = ll_myw.getChildAt(itemPos);
				if(vw.getClass() == LinearLayout.class){
					Object childTg = vw.getTag();
					if(childTg != null && childTg.toString().equals("order")){
						((LinearLayout)vw).setVisibility(View.GONE);
					}
				}
        		itemPos++;
	    	}
			ll_myw.addView(ll);
			// The page-up scroll runs when the slide-in ends. If the header is already visible no
			// animation starts, and the flag stays set until a later slide-in or a user scroll
			// clears it.
			scrollAfterAnimation = true;
			swipeDown();
		}
	}
	
	/**
	 * Shows the "order" layout again and removes other tagged LinearLayouts from ll_myw, which is
	 * where the "confirm" panel lives. Then it asks for the header to slide in and the page to
	 * scroll up.
	 */
	public void backToMyw(){
		int itemPos = 0;
		while(itemPos < ll_myw.getChildCount()){
			View vw = ll_myw.getChildAt(itemPos);
			if(vw.getClass() == LinearLayout.class){
				Object childTg = vw.getTag();
				if(childTg != null){
					if(childTg.toString().equals("order")){
						((LinearLayout)vw).setVisibility(View.VISIBLE);
					} else {
						ll_myw.removeView(vw);
					}
				}
			} 
    		itemPos++;
    	}
		scrollAfterAnimation = true;
		swipeDown();
	}
	
	/**
	 * Keeps the list free of id duplicates: adding a present ingredient or removing an absent one
	 * changes nothing. The first call for a section creates its list, and that list is empty when
	 * the call was a removal.
	 */
	public void updateSelectedIngs(String val, Boolean addStr){
		Ingredient ing = getSelectedIng(val);
		ArrayList<Ingredient> ingredients = selectedIngs.get(currentSection);
		if(ingredients != null){
			Boolean present = ingPresentInArr(ing,ingredients);
			if(addStr){
				if(! present){
					ingredients.add(ing);
				}
			} else {
				if(present){
					ingredients = removeIngFromInArr(ing,ingredients);
				}
			}
		} else {
			ArrayList<Ingredient> newIngredients = new ArrayList<Ingredient>();
			if(addStr){
				newIngredients.add(ing);
			}
			selectedIngs.put(currentSection,newIngredients);
		}
	}
	
	/**
	 * Same rules as updateSelectedIngs, applied to the extra picks map.
	 */
	public void updateSelectedExtraIngs(String val, Boolean addStr){
		Ingredient ing = getSelectedIng(val);
		ArrayList<Ingredient> ingredients = selectedExtraIngs.get(currentSection);
		if(ingredients != null){
			Boolean present = ingPresentInArr(ing,ingredients);
			if(addStr){
				if(! present){
					ingredients.add(ing);
				}
			} else {
				if(present){
					ingredients = removeIngFromInArr(ing,ingredients);
				}
			}
		} else {
			ArrayList<Ingredient> newIngredients = new ArrayList<Ingredient>();
			if(addStr){
				newIngredients.add(ing);
			}
			selectedExtraIngs.put(currentSection,newIngredients);
		}
	}
	
	/**
	 * Single-choice sections always hold a one-item list, replaced on each pick.
	 */
	public void updateSelectedIng(String val){
		Ingredient ing = getSelectedIng(val);
		ArrayList<Ingredient> ingredients = new ArrayList<Ingredient>();
		ingredients.add(ing);
		selectedIngs.put(currentSection,ingredients);
	}
	
	/**
	 * Matches on ingredient id rather than on title.
	 */
	public Boolean ingPresentInArr(Ingredient ing,ArrayList<Ingredient> ings){
		Boolean retVal = false;
		for(Ingredient i : ings){
			if(i.id == ing.id){
				retVal = true;
				break;
			}
		}
		return retVal;
	}
		
	/**
	 * Removes the first entry with a matching id from the given list in place and returns that
	 * same list.
	 */
	public ArrayList<Ingredient> removeIngFromInArr(Ingredient ing,ArrayList<Ingredient> ings){
		int idx = -1;
		for(int i = 0; i < ings.size(); i++){
			if(ings.get(i).id == ing.id){
				idx = i;
				break;
			}
		}
		if(idx > -1){
			ings.remove(idx);
		}
		return ings;
	}
	
	/**
	 * Looks up the tapped title in the current section and returns the first match. When no title
	 * matches, a default Ingredient is returned.
	 */
	public Ingredient getSelectedIng(String val){
		Ingredient ing = new Ingredient();
    	MakeItYourWaySection sec = myw.sections.get(Integer.parseInt(currentSection));
    	for(Ingredient i : sec.ings){
    		if(i.title.equals(val)){
    			ing = i;
    			break;
    		}
    	}
    	return ing;
	}
	
	/**
	 * Joins base picks and then extra picks for the current section into a comma list, for example
	 * "Onion, Corn". It also rebuilds the section's selected list and sets its veg flag to true
	 * only when every pick is veg; with no picks the flag is true. An ingredient picked both ways
	 * appears twice.
	 */
	public String getSelectedIngs(){
    	String retval = "";
    	ArrayList<Ingredient> dispI = new ArrayList<Ingredient>();
		ArrayList<Ingredient> ingredients = selectedIngs.get(currentSection); 
    	if(ingredients != null){
    		for(Ingredient i : ingredients){
    			dispI.add(i);
    		}
    	}
		ArrayList<Ingredient> eIngredients = selectedExtraIngs.get(currentSection);
		if(eIngredients != null && eIngredients.size() > 0){
			for(Ingredient ei : eIngredients){
				dispI.add(ei);
			}
		}
		MakeItYourWaySection sec = myw.sections.get(Integer.parseInt(currentSection));
		if(sec != null){
			sec.clearSelectedIngredients();
			sec.setIsVeg(true);
		}
		for(Ingredient i : dispI){
			retval += i.title + ", ";
			if(sec != null){
				sec.addSelectedIngredient(i);
				sec.setIsVeg(sec.getIsVeg() && i.isVeg);
			}
    	}
		// Drops the trailing ", ", so the last title has no separator.
		if(retval.endsWith(", ")){
			retval = retval.substring(0,retval.length() - 2);
		}
		return retval;
	}
	
	/**
	 * Counts only base picks. For example, with a cutoff of 3 and 3 base picks, a fourth check is
	 * refused and a toast appears. The toast points to Add Extra for soft cutoffs and states a
	 * hard limit otherwise. Before the section's first pick the list is null, so nothing is
	 * blocked.
	 */
	public boolean limitForSectionReached(){
    	boolean retval = false;
    	ArrayList<Ingredient> ingredients = selectedIngs.get(currentSection);
    	if(ingredients != null){
			MakeItYourWaySection sec = myw.sections.get(Integer.parseInt(currentSection));
			if(sec != null){
				int c = sec.cutoff;
				if(ingredients.size() >= c){
					retval = true;
					String msg = "Click on Add Extra to add more than " + c + " " + sec.billTitle;
					if(sec.sectionType.equals("select-specific-number-hard-cutoff")){
						msg = "Cannot add more than " + c + " " + sec.billTitle;
					}
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				}
			}
    	}
		return retval;
    }
	
	/**
	 * Builds the HTML for the preview: each section's colored title, its picks and any positive
	 * extra charge, then the instructions when not empty. Sections with no picks still show their
	 * title.
	 */
	public String getAllSelectedIngs(){
    	String retval = "";
		MakeItYourWaySection sec;
		for(int i =0; i < myw.sections.size(); i++){
			sec = myw.sections.get(i);
			retval += "<b><font color = '#fe3219'>" + sec.billTitle + "</font></b>: ";
			ArrayList<Ingredient> ingredients = sec.getSelectedIngredients();
			if(ingredients != null){
				for(Ingredient ing : ingredients){
					retval += ing.title + ", ";
				}
				if(retval.endsWith(", ")){
					retval = retval.substring(0,retval.length() - 2);
				}
			}
			if(sec.extraPrice.compareTo(new BigDecimal(0)) > 0){
				retval += " (Extra " + sec.billTitle + ": " + myw.currency + " " + sec.extraPrice.toString() + ")";
			}
			retval += "<br /><br />";
		}
		if(myw.getAI().length() > 0){
			retval += "<font color = '#fe3219'>Additional Instructions</font>: ";
			retval += myw.getAI() + "<br /><br />";
		}
		return retval;
	}
	
	/**
	 * Closes the section dialog and opens the extra dialog for the same section. Its Done button
	 * is button2, styled once the dialog is shown.
	 */
	public void addExtraClicked(){
		AlertDialog alert = secAlertDialogs.get(currentSection);
		if(alert != null) {
			alert.dismiss();
		}
		AlertDialog alertE = secExtraAlertDialogs.get(currentSection);
		if(alertE != null){
			alertE.show();
    		try
    		{
	    		((Button) alertE.findViewById(android.R.id.button2)).setBackgroundResource(R.drawable.btn_dialog_selector);
	    		((Button) alertE.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.app_bg));
	    		((Button) alertE.findViewById(android.R.id.button2)).setTextSize(18);
    		}
    		catch(Exception ex){}
		}
	}

	public BigDecimal getSectionExtraPrice(){
		// -1 marks "no extra charge": either the section is not soft-cutoff or the picks do not
		// exceed the cutoff.
		BigDecimal retval = new BigDecimal(-1);
		MakeItYourWaySection sec = myw.sections.get(Integer.parseInt(currentSection));
		if(sec != null && sec.sectionType.equals("select-specific-number-soft-cutoff")){
			int c = sec.cutoff;
	    	ArrayList<Ingredient> ingredients = selectedIngs.get(currentSection);
	    	ArrayList<Ingredient> eIngredients = selectedExtraIngs.get(currentSection);
	    	ArrayList<Ingredient> combined = new ArrayList<Ingredient>();
	    	if(ingredients != null){
	    		for(Ingredient i : ingredients){
	    			combined = addSortedByPrice(combined,i);
	    		}
	    	}
	    	if(eIngredients != null){
	    		for(Ingredient i : eIngredients){
	    			combined = addSortedByPrice(combined,i);
	    		}
	    	}
	    	// Charge for the cheapest ingredients beyond the cutoff
	    	if(combined.size() > c){
	    		BigDecimal exPrice = new BigDecimal(0);
	    		for(int j = 0; j < combined.size() - c; j++){
	    			exPrice = exPrice.add(combined.get(j).extraPrice);
	    		}
				retval = exPrice;
	    	}
		}
		return retval;
	}
	
	/**
	 * Inserts the new item before the first existing item whose price is equal or higher, so
	 * prices stay ascending. A new item with the same price as an existing one goes ahead of it.
	 * The given list is changed in place, and a null list is replaced by a new one.
	 */
	public ArrayList<Ingredient> addSortedByPrice(ArrayList<Ingredient> existingI, Ingredient newI){
		ArrayList<Ingredient> retval = existingI;
		if(retval != null){
			if(retval.size() > 0){
				boolean inserted = false;
				for(int i = 0; i < retval.size(); i++){
					if(retval.get(i).extraPrice.compareTo(newI.extraPrice) >= 0){
						retval.add(i, newI);
						inserted = true;
						break;
					}
				}
				if(! inserted){
					retval.add(newI);
				}
			} else {
				retval.add(newI);
			}
		} else {
			retval = new ArrayList<Ingredient>();
			retval.add(newI);
		}
		return retval;
	}
	
	/**
	 * Every section must have at least one item in its selected list, which getSelectedIngs fills.
	 * All missing sections are listed in a single dialog.
	 */
	public boolean mywValid(){
		boolean retval = true;
		String errMsg = "";
		for(MakeItYourWaySection sec : myw.sections){
			if(sec.selectedIngs.size() < 1){
				errMsg += "You did not pick a " + sec.billTitle + ".\n";
				retval = false;
			}
		}
		if(! retval){
			showAlert2(errMsg);
		}
		return retval;
	}
	
	/**
	 * Relies on myw.price having been set by submitMyw, which is the only path to this button. The
	 * line total is price times quantity. After the item is added to the cart, the order screen
	 * opens and "about" is pushed as its back page.
	 */
	public void addMywToCart(){
		int mywQty = mywQtyIdx + 1;
		BigDecimal tp = myw.price.multiply(new BigDecimal(mywQty));
		OrderableItem oi = new OrderableItem();
		oi.setMyw(myw);
		oi.isMyw = true;
		oi.title = myw.isVeg ? myw.vegBillTitle :  myw.nonVegBillTitle;
		oi.price = myw.price;
		oi.totalPrice = tp;
		oi.quantity = mywQty;
		oi.currency = myw.currency;
    	((GlobalVars)this.getApplication()).addSelectedItem(oi);
    	loadOrder(false);
	}
	
	/**
	 * Clears to the no-network screen and finishes, without recording a back page.
	 */
	public void noNetwork(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("pkg.gappdroid9017", NoNetworkActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Starts the slide-out only when no animation is running and the header is visible. The header
	 * is hidden when the animation ends.
	 */
	public void swipeUp(){
		if(! swipeInProgress && top_header.getVisibility() == LinearLayout.VISIBLE){
			swipeInProgress = true;
			top_header.startAnimation(sot);
		}
	}
	
	public void swipeDown(){
		if(! swipeInProgress && top_header.getVisibility() == LinearLayout.GONE){
			swipeInProgress = true;
			// The header is made visible before the slide-in so it is drawn while it moves into
			// place.
			top_header.setVisibility(LinearLayout.VISIBLE);
			top_header.startAnimation(sit);
		}
	}
	
    /**
     * Runs getUff off the UI thread, because contactServer makes a blocking network call.
     * onPostExecute then dispatches on outStatus on the UI thread. The returned string is always
     * empty.
     */
    private class LoadingUffAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... nothing) {
			String response = "";
			try {
				getUff();
			}
			catch(Exception e){
				Writer writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter( writer );
				e.printStackTrace( printWriter );
				String stackTrace = writer.toString();
				outMsg += "Exception occurred in PolicyActivity.LoadingAlertsAsyncTask.doInBackground() - " + 
						e.getMessage() + 
						"\n\n StackTrace - " + 
						stackTrace + "\n\n";
			}
            return response;
			
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				switch(outStatus){
		    		case -1: loadFailed(); break;
		    		case 1: uffLoadSuccessful(); break;
		    		default: loadFailed(); break;
				}
		    } catch (Exception ex) {
		    	outMsg += "Exception occurred in PolicyActivity.LoadingUffAsyncTask.onPostExecute() - " + 
		    					ex.getMessage() + ".\n\n"; 
		    }
		}
	}
	
	/**
	 * Sets the form mode to 2 and opens the form screen without pushing a back page or finishing,
	 * so this screen stays beneath it.
	 */
	public void loadCustForm() {
		try {
			((GlobalVars)this.getApplication()).setUffFor(2);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", FormPageActivity2.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (Exception e) {
			showAlert("Exception occurred on loadCustForm() - " + e.getMessage());
		}
	}
	
	/**
	 * Opens the check-in screen; backClicked calls it for the "checkin" page name.
	 */
	public void loadCheckin(boolean backInduced){
		try {
			if(!backInduced){
				pushBackPage();
			}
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
	 * Opens the loyalty screen. It is reached from the "loyalty" dashboard tile or back page, and
	 * pushes "about" unless Back is the caller.
	 */
	public void loadLoyalty(boolean backInduced) {
		try {
			if(!backInduced){
				pushBackPage();
			}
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
