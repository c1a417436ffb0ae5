/*
 * Runs the policy screen. On create it checks the network, then wires the header and navigation
 * buttons and starts a background POST that fetches three things: the form settings, an optional
 * make-it-your-way builder and optional dashboard items. The result comes back through the
 * outStatus field: onPostExecute reads it and, on success, shows the form button, builds the
 * make-it-your-way views and swaps in the dashboard grid. Navigation methods share one pattern:
 * optionally record "policy" as a back page, start the target activity with NEW_TASK and
 * CLEAR_TOP, then finish this one. The make-it-your-way methods share several maps and fields
 * keyed by the clicked section index, so the selection callbacks must run after a section click
 * has set currentSection.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class PolicyActivity extends Activity {
	
	/**
	 * Final reference to the activity itself, so anonymous listeners and dialog builders can use
	 * an Activity context rather than the application context.
	 */
	final Context appContext = this;
	/**
	 * Starts as a default instance and is replaced in contactServer when the server answers with a
	 * success status. uffLoadSuccessful reads it after that.
	 */
	Uff uff = new Uff();
	/**
	 * Sent to the server as the formFor and pid POST parameters in getUff.
	 */
	String formFor = "policy";
	String pid = "0";
	
	ImageButton btnPost, btnHomeDb, btnMenu, btnOrder;
	Button btnForm, btnGm, btnOutlet;
	GridView lstDashboardItems;
	GmScrollView main_section;
	TextView tvPolicyHeader, tvPolicyText, tv_newheader;
	FrameLayout fl_main;
	LinearLayout top_header, new_header, top_header_db, ll_myw;
	Animation sit, sot;
	AlertDialog outletDialog;
	DashboardGridAdapter arrayAdapter;
	View ls1, ls2;
	ImageView gd_overlay, loading_img;
	
	/**
	 * Replaced by setupMyw when the server response contains a myw object. Sections, prices and
	 * the current selection are all stored on this one instance, which is later handed to the
	 * cart.
	 */
	MakeItYourWay myw = new MakeItYourWay();
	/**
	 * Set to true only after setupMyw has run. uffLoadSuccessful also requires ordering support
	 * before it builds the builder views.
	 */
	Boolean hasMakeItYourWay = false;
	/**
	 * Single-section pick dialogs keyed by the section index as a string ("0", "1", ...). They are
	 * built once in addSectionAlertDialog and reused on every section click.
	 */
	HashMap<String, AlertDialog> secAlertDialogs = new HashMap<String, AlertDialog>();
	/**
	 * "Add Extra" dialogs, created only for soft-cutoff sections, keyed the same way as
	 * secAlertDialogs.
	 */
	HashMap<String, AlertDialog> secExtraAlertDialogs = new HashMap<String, AlertDialog>();
	/**
	 * Regular picks per section, keyed by section index string. Entries are added or removed by
	 * ingredient id in updateSelectedIngs, or replaced wholesale for single-choice sections.
	 */
	HashMap<String, ArrayList<Ingredient>> selectedIngs = new HashMap<String, ArrayList<Ingredient>>();
	/**
	 * Extra picks per section beyond the soft cutoff. They are combined with the regular picks
	 * when the display text and extra price are computed.
	 */
	HashMap<String, ArrayList<Ingredient>> selectedExtraIngs = new HashMap<String, ArrayList<Ingredient>>();
	/**
	 * Point at the "ings" and "price" text views inside the most recently clicked section. The
	 * click handler in loadMyw sets them, and updateSelectedValues writes into them.
	 */
	TextView currentTV, currentPriceTV;
	/**
	 * Index of the section whose dialog is open, stored as a string so it can key the maps
	 * directly. Methods that parse it with Integer.parseInt assume a section click has already
	 * replaced the initial "-1".
	 */
	String currentSection = "-1";
	String additionalInstructions = "";
	Button btnQty;
	
	/**
	 * -1 means not loaded or failed, and 1 means the server reported success. Any other value also
	 * routes to loadFailed in onPostExecute.
	 */
	int outStatus = -1; 
	/**
	 * Accumulates error text and stack traces from the background load and the JSON parsers.
	 * Nothing in this class displays it.
	 */
	String outMsg = "";
	
	/**
	 * Static handle set in onCreate so that code outside this class can reach the current
	 * instance.
	 */
	public static Activity forClose;
	public static AlertDialog customerInquiryDialog = null;
	int selectedItemIndex = 0;
	boolean hasDashboard = false;
	ArrayList<DashboardItem> dbItems = new ArrayList<DashboardItem>();
	
	/**
	 * Zero-based index into the quantity list, so the quantity shown and charged is index + 1. The
	 * temp copy holds an uncommitted choice while the quantity dialog is open.
	 */
	int mywQtyIdx = 0, mywTempQtyIdx = 0;
	String qtyStr = "Quantity";
	
	/**
	 * Set when a preview or back-to-builder action wants the page scrolled to the top once the
	 * header slide-in finishes. Scrolling upward clears it.
	 */
	boolean scrollAfterAnimation = false;
	/**
	 * Guards the header animations so only one slide runs at a time. Each animation's end listener
	 * resets it.
	 */
	boolean swipeInProgress = false;

	/**
	 * The views are wired and the load is started only when Utility.networkUp reports a
	 * connection. Otherwise the no-network screen replaces this one and no view fields are looked
	 * up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before layout so that other code can finish this activity even while it is
        // still loading.
        forClose = this;
        
        setContentView(R.layout.policy); 
        
        if(Utility.networkUp(appContext)){
        	getUIandInitialize(); 
            callAsyncTask();
            // Runs after getUIandInitialize, so its choice of which of btnOrder and btnPost is
            // visible wins over the earlier supports-ordering check.
            updateCartIcon();
        } else{
        	noNetwork();
        }
	}
	
	/**
	 * Looks up every view, then chooses one of two header layouts. Pages that host the dashboard
	 * get a single home button; other pages get the full header with menu, post, order, form and
	 * outlet buttons. It also attaches the header slide animations to the scroll view so the top
	 * header hides while scrolling down and returns while scrolling up.
	 */
	public void getUIandInitialize(){
		btnPost = (ImageButton) findViewById(R.id.btnPost);
		btnHomeDb = (ImageButton) findViewById(R.id.btnHomeDb);
        btnMenu = (ImageButton) findViewById(R.id.btnMenu);
        btnOrder = (ImageButton) findViewById(R.id.btnOrder);
        lstDashboardItems = (GridView) findViewById(R.id.lstDashboardItems);
        main_section = (GmScrollView) findViewById(R.id.main_section);
        tv_newheader = (TextView) findViewById(R.id.tv_newheader);
        tvPolicyHeader = (TextView) findViewById(R.id.tvPolicyHeader);
        tvPolicyText = (TextView) findViewById(R.id.tvPolicyText);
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
		boolean policyHasDashboard = false;
		// True only when the app has a dashboard and that dashboard lives on the policy page. This
		// is separate from hasDashboard, which comes from the server response.
		if(((GlobalVars) getApplication()).appHasDb() && ((GlobalVars) getApplication()).getDbPage().equals("policy")){
			policyHasDashboard = true;
        }
		
		fl_main.setBackgroundColor(getResources().getColor(R.color.app_bg));
		if(policyHasDashboard){
			new_header.setVisibility(View.GONE);
			top_header_db.setVisibility(View.VISIBLE);
			
			btnHomeDb.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					loadHome(false);
			    }
			});
		} else{
			top_header_db.setVisibility(View.GONE);
			new_header.setVisibility(View.VISIBLE);
			
			// button clicks
			btnMenu.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					btnMenuClicked();
			    }
			});
			btnPost.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					loadPost(false);
			    }
			});
			btnOrder.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					loadOrder(false);
			    }
			});
			btnForm.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					loadCustForm();
			    }
			});
			
			//set section text
			String secTxt = getResources().getString(R.string.sp3_section_txt);
	        tv_newheader.setText(secTxt);
	        
	        //hide and show select outlet button
	        boolean smo = ((GlobalVars) getApplication()).getSMO();
			// The outlet button is shown only when smo is on and an outlet is already selected.
			// Its label is the outlet name.
			if(smo){		// smo - single-multiple outlets
				Outlet o = ((GlobalVars) getApplication()).getSelectedOutlet();
				if(o != null){
					btnOutlet.setText(o.name);
					btnOutlet.setVisibility(View.VISIBLE);
				}
			}
			btnOutlet.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					displayOutletSelectDialog();
			    }
			});
			
			//hide order button based on orering support
			if(!((GlobalVars) getApplication()).getSupportsOrdering()){
				btnOrder.setVisibility(View.GONE);
			}
			
			// gd_overlay is never looked up in this class, so the null check decides whether this
			// branch runs.
			if(GlobalVars.noGappDroidLogo && gd_overlay != null){
	    		gd_overlay.setVisibility(View.INVISIBLE);
			}
			
			String policy1 = Utility.unescapeSpecialChars("");
	        tvPolicyHeader.setText(Html.fromHtml(policy1));
	        tvPolicyHeader.setMovementMethod(LinkMovementMethod.getInstance());
	        // Each policy view is hidden when the HTML-converted text has no characters, so an
	        // empty block takes no space. LinkMovementMethod keeps any links in the text
	        // clickable.
	        if(tvPolicyHeader.getText().length() < 1){
	        	tvPolicyHeader.setVisibility(View.GONE);
	        }
	        String policy2 = Utility.unescapeSpecialChars("");
	        tvPolicyText.setText(Html.fromHtml(policy2));
	        tvPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
	        if(tvPolicyText.getText().length() < 1){
	        	tvPolicyText.setVisibility(View.GONE);
	        }
		}
        
        btnGm.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.vendor.example");
				
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
		    }
		});
		
        sit = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_top);
        sit.setAnimationListener(new Animation.AnimationListener() {
        	public void onAnimationStart(Animation animation){ }
        	// When the slide-in ends, a scroll requested by submitMyw or backToMyw is performed
        	// once and the flag is cleared so later slide-ins do not scroll.
        	public void onAnimationEnd(Animation animation) { 
        		top_header.setVisibility(View.VISIBLE);
        		swipeInProgress = false;
        		
        		if(scrollAfterAnimation){
					scrollAfterAnimation = false;
					main_section.pageScroll(View.FOCUS_UP);
				}
        	}
            public void onAnimationRepeat(Animation animation){ }
        });
        
        sot = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_top);
        sot.setAnimationListener(new Animation.AnimationListener() {
        	public void onAnimationStart(Animation animation){ }
        	public void onAnimationEnd(Animation animation) { 
        		top_header.setVisibility(View.GONE);
        		swipeInProgress = false;
        	}
            public void onAnimationRepeat(Animation animation){ }
        });
        
        main_section.setOnScrollViewListener(new GmScrollView.OnScrollViewListener() {
			
			// Compares the new and old top offsets. A jump of more than 5 pixels in either
			// direction triggers a header slide. For example, t=120 and oldt=110 is a downward
			// scroll and hides the header, while t=100 and oldt=110 shows it. All of this happens
			// only when Utility.hideHeader accepts the content height.
			public void onScrollChanged(GmScrollView v, int l, int t, int oldl, int oldt) {
				int svHeight = main_section.getChildAt(0).getHeight();
				if(Utility.hideHeader(appContext, svHeight)){
					if((t-oldt) > 5){
						swipeUp();
					}
					else if((oldt-t) > 5){
						// Scrolling back up by hand cancels any pending scroll-to-top, so the
						// slide-in does not jump the page afterwards.
						scrollAfterAnimation = false;
						swipeDown();
					}
				}
			}
		});
	}
	
	public void loadAlerts(boolean backInduced){
		// Navigation to the alerts loader. backInduced is true when backClicked is replaying a
		// stored page, which avoids pushing "policy" again and growing the back stack in a loop.
		try{
			if(!backInduced){
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingAlertsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			this.finish();
		}
		catch(Exception e){
			showAlert("Exception occurred on Alerts click - " + e.getMessage());
		}
	}
	
	// functions for button click starts
	public void loadPost(boolean backInduced){
		// Post operation 2 is set on the shared GlobalVars before the loader starts, and that
		// loader reads it; loadUpdates uses 1 for a single post instead.
		try{
			if(!backInduced){
				pushBackPage();
			}
			
			((GlobalVars) getApplication()).setPostOperation(2);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			this.finish();
		}
		catch(Exception e){
			showAlert("Exception occurred on Post click - " + e.getMessage());
		}
	}
	
	/**
	 * Same push, start and finish pattern as the other loaders, targeting the home screen.
	 */
	public void loadHome(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", HomeActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
			startActivity(intent);
			
			this.finish();
		}
		catch(Exception e){
			showAlert("Exception occurred on Post click - " + e.getMessage());
		}
	}
	
	public void loadOrder(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			
			// Order operation 0 tells the shared orders loader to open the cart; loadPastOrders
			// sets 2 for the history instead.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			((GlobalVars) getApplication()).setOrderOperation(0);
			intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			this.finish();
		}
		catch(Exception e){
			showAlert("Exception occurred on Order click - " + e.getMessage());
		}
	}
	// functions for button click ends
	
	/* Alert Dialog starts for various uses */
	public void showAlert(String msg){
		// Shows the generic error string from resources in a dialog that cannot be dismissed by
		// tapping outside. Pressing Ok closes the dialog and finishes this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		String msg2 = getResources().getString(R.string.g_err_msg);
		builder.setMessage(msg2)
	           .setCancelable(false)
	           .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	                    PolicyActivity.this.finish();
	               }
	           });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void showAlert2(String msg){
		// Shows the given text in a non-cancelable dialog whose Ok button only closes the dialog.
		// mywValid uses it to list the missing picks.
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setMessage(msg)
	           .setCancelable(false)
	           .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
		AlertDialog alert = builder.create();
		alert.show();
	}
	// Alert Dialog ends
	
	/* menu options starts */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The hardware menu is inflated only for apps without a dashboard. With a dashboard the
		// menu stays empty, and the menu button opens the dashboard page instead.
		if(!((GlobalVars) getApplication()).appHasDb()){
			MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.layout.menu,  menu);
		}
        
        return true;
    }
	
    /**
     * Removes the items turned off by the static GlobalVars flags, reorder when ordering is
     * unsupported, and outlet change when smo is off. It then titles up to three "updates" items
     * from the dynamic pages. For example, with two pages, items 1 and 2 take their titles and
     * item 3 is removed; with none, all three are removed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if(!((GlobalVars) getApplication()).appHasDb()){
	    	if(GlobalVars.noSecurity){
	    		menu.removeItem(R.id.menuItemLogout);
	    	}
	    	if(GlobalVars.noAbout){
	    		menu.removeItem(R.id.menuItemAboutUs);
	    	}
	    	if(GlobalVars.noContact){
	    		menu.removeItem(R.id.menuItemContactUs);
	    	}
	    	if(GlobalVars.noPolicy){
	    		menu.removeItem(R.id.menuItemPolicy);
	    	}
	    	
	    	boolean supsOrdering = ((GlobalVars) getApplication()).getSupportsOrdering();
			if(!supsOrdering){
				menu.removeItem(R.id.menuItemReorder);
			}
			
			boolean smo = ((GlobalVars) getApplication()).getSMO();
			if(!smo){
				menu.removeItem(R.id.menuItemChangeOutlet);
			}
			
			// show only the updates for the selected outlet
	    	ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
			// With smo on but no outlet selected, dps stays the empty list, so every updates item
			// is removed.
			if(smo){		// smo - single-multiple outlets
				Outlet o = ((GlobalVars) getApplication()).getSelectedOutlet();
				if(o != null){
					dps = ((GlobalVars) getApplication()).getDpages(o.id);
				}
			} else{
				dps = ((GlobalVars) getApplication()).getDpages();
			}
			if(dps.size() > 0){
				menu.findItem(R.id.menuItemUpdates1).setTitle(dps.get(0).title);
				if (dps.size() > 1){
					menu.findItem(R.id.menuItemUpdates2).setTitle(dps.get(1).title);
					if (dps.size() > 2){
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
    	// Rebuilds the dynamic page list exactly as onPrepareOptionsMenu does, so updates item N
    	// maps to the same page whose title it shows. The size checks guard against the list
    	// having changed in between.
    	boolean smo = ((GlobalVars) getApplication()).getSMO();
    	ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
		if(smo){		// smo - single-multiple outlets
			Outlet o = ((GlobalVars) getApplication()).getSelectedOutlet();
			if(o != null){
				dps = ((GlobalVars) getApplication()).getDpages(o.id);
			}
		} else{
			dps = ((GlobalVars) getApplication()).getDpages();
		}
    	
    	switch (item.getItemId()) {
	    	case R.id.menuItemReorder:
	    		loadPastOrders(false);
	    		break;
	    	case R.id.menuItemAboutUs:
	    		loadAbout(false);
	    		break;
	        case R.id.menuItemContactUs:
	        	loadContact(false);
	            break;
	        case R.id.menuItemChangeOutlet:
	        	displayOutletSelectDialog();
	            break;
	        // dynamic pages
	        case R.id.menuItemUpdates1:
	        	if(dps.size() > 0){
	        		loadUpdates(dps.get(0).id, false);
	        	}
	        	break;
	        case R.id.menuItemUpdates2:
	        	if(dps.size() > 1){
	        		loadUpdates(dps.get(1).id, false);
	        	}
	        	break;
	        case R.id.menuItemUpdates3:
	        	if(dps.size() > 2){
	        		loadUpdates(dps.get(2).id, false);
	        	}
	        	break;
	    	
	    	// Exit just finishes this activity. Logout first deletes the stored user for this app
	    	// and then finishes.
	    	case R.id.menuItemExit:
	    		finish();
	    		break;
	        case R.id.menuItemLogout:
	    		clearUserData();
	    		finish();
	    		break;
    	}    	
        return true;
	}
	
	/**
	 * Opens About Us after optionally recording this page for back navigation.
	 */
	public void loadAbout(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", AboutUsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(intent);
			
			this.finish();
		}
		catch(Exception e){
			showAlert("Exception occurred on About Us click - " + e.getMessage());
		}
	}
	
	/**
	 * Opens Contact Us after optionally recording this page for back navigation.
	 */
	public void loadContact(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", ContactUsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(intent);
			
			this.finish();
		}
		catch(Exception e){
			showAlert("Exception occurred on Contact Us click - " + e.getMessage());
		}
	}
	
	public void clearUserData(){
    	// Deletes this app's rows from the user table, then closes the shared database handle and
    	// clears the in-memory user. The delete must come before the close because it uses the
    	// same handle.
    	SQLiteDatabase gdDB = ((GlobalVars) getApplication()).getGdDB();
    	String usrTable = ((GlobalVars) getApplication()).getUsrTableName();
    	int aid = ((GlobalVars) getApplication()).APP_ID;
    	gdDB.execSQL("DELETE FROM  " + usrTable +" WHERE appId = "+ aid + ";");
    	
    	((GlobalVars) getApplication()).closeGdDB();
    	User usr = null;
    	((GlobalVars) getApplication()).setUser(usr);
    }
	/* menu options ends */
	
	// back button clicked
	public void backClicked(){
		//show a popup before exiting
		PrevPage pg = ((GlobalVars) getApplication()).getBackPage();
		// With no stored back page, asks for confirmation before finishing. Otherwise the stored
		// page name, trimmed and lower-cased, picks the loader, each called with backInduced=true
		// so nothing is pushed again. A name that matches none of the branches does nothing.
		if(pg == null){
			new AlertDialog.Builder(this)
		    .setTitle(R.string.bk_title)
		    .setMessage(R.string.bk_txt)
		    .setPositiveButton(R.string.bk_yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		            // continue exit
		        	PolicyActivity.this.finish();
		        }
		     })
		    .setNegativeButton(R.string.bk_no, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		            // do nothing
		        }
		     })
		    .show();
		} else{
			// here depending on the previous page load the same
			if(pg.pageName.trim().toLowerCase().equals("home")){
				loadHome(true);
			} else if(pg.pageName.trim().toLowerCase().equals("about")){
				loadAbout(true);
			} else if(pg.pageName.trim().toLowerCase().equals("contact")){
				loadContact(true);
			}else if(pg.pageName.trim().toLowerCase().equals("policy")){
				// Reloading the policy page pushes no back page, because loadPolicy never calls
				// pushBackPage.
				loadPolicy();
			}else if(pg.pageName.trim().toLowerCase().equals("alerts")){
				loadAlerts(true);
			}else if(pg.pageName.trim().toLowerCase().equals("posts")){
				loadPost(true);
			}else if(pg.pageName.trim().toLowerCase().equals("specific-post")){
				// A specific post is restored from the postId saved in the PrevPage entry.
				loadUpdates(pg.postId, true);
			}else if(pg.pageName.trim().toLowerCase().equals("cart")){
				loadOrder(true);
			}else if(pg.pageName.trim().toLowerCase().equals("past-orders")){
				loadPastOrders(true);
			}else if(pg.pageName.trim().toLowerCase().equals("image-switcher")){
				loadImageSwitcher(true);
			}else if(pg.pageName.trim().toLowerCase().equals("checkin")){
				loadCheckin(true);
			}else if(pg.pageName.trim().toLowerCase().equals("loyalty")){
				loadLoyalty(true);
			}
		}
	}
	
	/**
	 * Only the back key is consumed and routed to backClicked. Every other key returns false, so
	 * the system still handles it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	backClicked();
            handled = true;
	    }
	    return handled;
	}
	
	/**
	 * The single empty string argument is ignored by doInBackground. The task exists to run getUff
	 * off the main thread.
	 */
	public void callAsyncTask(){
		LoadingUffAsyncTask task = new LoadingUffAsyncTask();
		task.execute(new String[] {""});
	}
	
	/**
	 * Runs getUff on a worker thread, which sets outStatus and outMsg. onPostExecute then runs on
	 * the main thread and branches on outStatus. Any view work must stay in onPostExecute because
	 * views cannot be touched from doInBackground.
	 */
	private class LoadingUffAsyncTask extends AsyncTask<String, Void, String> {
		
    	@Override
        protected String doInBackground(String... nothing) {
    		String response="";
    		try{
    			getUff();
    		}
    		catch(Exception e){
    			// Captures the full stack trace as text so it can be appended to outMsg along with
    			// the exception message.
    			Writer writer = new StringWriter();
    			PrintWriter printWriter = new PrintWriter(writer);
    			e.printStackTrace(printWriter);
    			String s = writer.toString();
    			
    			outMsg += "Exception occurred in PolicyActivity.LoadingAlertsAsyncTask.doInBackground() - " + e.getMessage()+"\n\n StackTrace - "+s+"\n\n";    			
    		}
    		
            return response;
        }
    	
    	@Override
        protected void onPostExecute(String result) {
    		try{
    			// Only status 1 counts as success. The initial -1 and any other value go to
    			// loadFailed.
    			switch (outStatus){
        			case -1:
        				loadFailed();
        				break;
        			case 1:
        				uffLoadSuccessful();
        				break;
        			default:
        				loadFailed();
        				break;
        		}
    		}
    		catch(Exception ex){
    			outMsg += "Exception occurred in PolicyActivity.LoadingUffAsyncTask.onPostExecute() - " + ex.getMessage()+".\n\n";
    		}
        }
	}

	public void loadFailed(){
    	//TODO implement this
    }
	
	/**
	 * Uses the cached user or falls back to the local database. Without any user, no request is
	 * made and outStatus keeps its earlier value. It posts form-encoded appid, formFor, pid and
	 * key, preceded by oid when smo is on and an outlet is selected. The response is handled by
	 * contactServer, which sets outStatus.
	 */
	public void getUff(){ // contact the server and get the UFF
		User usr = ((GlobalVars) getApplication()).getUser_2();
		if(usr==null){	// get the user from the db
				GlobalVars gv = (GlobalVars) getApplication();
				usr = Utility.getUserFromDb(gv);
		}
		
		// now make the call to the server
		if(usr != null){
			String aid = Integer.toString(usr.appId);
			String key = "";
			// A key that is empty or the literal text "null" in any case is sent as an empty
			// string.
			if(usr.key != null && usr.key.length() > 0 && !usr.key.toLowerCase().equals("null")){
				key = usr.key;
			}
			
			boolean smo = ((GlobalVars) getApplication()).getSMO();
			
			String requestUrl = "http://" + ((GlobalVars) getApplication()).getServerUrl() + "/index.php?r=appJSON/getUff";
	    	HttpPost pst = new HttpPost(requestUrl);
	    	try{
	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	    		
	    		if(smo){		// smo - single-multiple outlets - this should be placed before appid
    				Outlet o = ((GlobalVars) getApplication()).getSelectedOutlet();
    				if (o != null){
    					String oidStr = Integer.toString(o.id);
    					// The list is rebuilt here so that oid is its first entry. For outlet id 7
    					// the body becomes oid=7, then appid, formFor=policy, pid=0 and key.
    					nameValuePairs = new ArrayList<NameValuePair>(5);
    					nameValuePairs.add(new BasicNameValuePair("oid", oidStr));
    				}
    			}
	    		
	    		nameValuePairs.add(new BasicNameValuePair("appid",aid));
	    		nameValuePairs.add(new BasicNameValuePair("formFor", formFor));
	    		nameValuePairs.add(new BasicNameValuePair("pid", pid));
	    		nameValuePairs.add(new BasicNameValuePair("key", key));
	    		
				pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				contactServer(pst);
			} catch (Exception e) {
				outStatus = -1;
			}
		}
	}
	
	/**
	 * 	function to make http call to url	
	 */
	public boolean contactServer(HttpPost pst){
		// Reads the whole response body into one string and parses it as JSON. On the configured
		// success status it fills uff, optionally the builder and the dashboard items, stores uff
		// globally and sets outStatus to 1. On the configured error status it appends the server
		// message to outMsg. getUff ignores the return value, so callers rely on outStatus.
		boolean retVal = false;
		String resp = "";
		
		DefaultHttpClient client = new DefaultHttpClient();
		try{
			HttpResponse execute = client.execute(pst);
		    InputStream content = execute.getEntity().getContent();
		    BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
		    String s = ""; 
		    while ((s = buffer.readLine()) != null) {
		    	// readLine drops line breaks, so the lines are joined back without separators
		    	// before parsing. That is harmless for JSON.
		    	resp += s;
		    }
		    buffer.close();
		    
		    JSONObject wholeJson = new JSONObject(resp);
			
			String status = wholeJson.getString("status");
			if(status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonSuccessStatus())){
				String msg = wholeJson.getString("message");
				String sf = wholeJson.getString("supportsForm");
				
				// Only "1" (after trimming) enables the form; the eighteen string fields are
				// passed as read to the Uff constructor. Any other value builds a Uff that reports
				// no form, with the server message appended.
				if(sf.trim().equals("1")){
					// read the form settings sent by the server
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
					uff = new Uff(msg, sf, bt, ff, hn, nr, hm, mr, ha, ar, hc, cr, cl, ch, hu, ur, ul, uh);
				} else{
					uff = new Uff(false, "Does not support Form - " + msg);
				}
				
				// The myw payload is itself a JSON string inside the response, so it is parsed a
				// second time. setupMyw catches its own errors, so hasMakeItYourWay becomes true
				// even if parsing stopped partway.
				if(wholeJson.has("hasMyw") && wholeJson.getString("hasMyw").trim().equals("1")){
					// the make it your way has been setup too
					JSONObject mywJson = new JSONObject(wholeJson.getString("myw"));
	    			
					setupMyw(mywJson);
					hasMakeItYourWay = true;
				}
				
				//check if app has dashboard also
				if(wholeJson.has("hasDashboard") && wholeJson.getString("hasDashboard").equals("1") && wholeJson.has("dbJson")){
					// has dashboard
					JSONObject dbJson = new JSONObject(wholeJson.getString("dbJson"));
					
					if(dbJson.has("items")){
						JSONArray dbArr = new JSONArray(dbJson.getString("items"));
						if(dbArr.length() > 0){
							hasDashboard = true;
							dbItems = Utility.getDbItems(dbArr);
						}
					}
				}
				
				((GlobalVars) getApplication()).setUff(uff);
				
				outStatus = 1;
			} else if(status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonErrorStatus())){
				String errMsg = wholeJson.getString("message");
				
				outMsg += errMsg;
				outStatus = -1;
				retVal = false;
			}
		} catch(Exception e) {
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			String s = writer.toString();
			
			outMsg += "Unhandled Exception occurred while loading UFF in PolicyActivity.contactServer() - " + e.getMessage()+"\n\n StackTrace - "+s+"\n\n";
			retVal = false;
		} finally {
			// The connection manager is shut down on every path, including parse failures, so no
			// connections stay open after the call.
			client.getConnectionManager().shutdown();
		}
		
		return retVal;
	}
	
	/**
	 * Runs on the main thread after a successful load. It hides the spinner, reveals the form
	 * button with the server-supplied label and its two separators when forms are supported,
	 * builds the builder views when myw exists and ordering is enabled, then chooses between the
	 * dashboard grid and the normal page.
	 */
	public void uffLoadSuccessful(){
		loading_img.setVisibility(View.GONE);
		
		if(uff.supportsForm){
			btnForm.setText(uff.btnText);
			btnForm.setVisibility(View.VISIBLE);
			
			ls1.setVisibility(View.VISIBLE);
			ls2.setVisibility(View.VISIBLE);
		}
		
		if(hasMakeItYourWay && ((GlobalVars) getApplication()).getSupportsOrdering()){
			loadMyw();
		}
		
		//dashboard
		handleDashboard();
	}
	
	// update cart icon based on items in cart
	public void updateCartIcon(){
		// if there are no items in the user's cart 
		GlobalVars gv = (GlobalVars) getApplication();
		
		// A non-empty cart shows the order button in place of the post button, so exactly one of
		// the two is visible.
		if(Utility.cartEmpty(gv) == true){
			btnOrder.setVisibility(View.GONE);
			btnPost.setVisibility(View.VISIBLE);
		} else {
			btnOrder.setVisibility(View.VISIBLE);
			btnPost.setVisibility(View.GONE);
		}
		
	}
	
	// dashboard functions starts *******************************************************************************************************
	// display alert to select outlet
	public void displayOutletSelectDialog(){
		// The dialog's buttons are looked up only after show(), because an AlertDialog creates its
		// views when it is first shown. The styling here therefore has to follow show().
		updatedSelectedItemIndex();
		outletDialog = getOutletDialog();
		outletDialog.show();
		
		((Button) outletDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
		((Button) outletDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
		((Button) outletDialog.findViewById(android.R.id.button1)).setTextSize(18);
	}
	
	// get the outlet alert or dialog
	public AlertDialog getOutletDialog(){
		// Lists outlet names in GlobalVars order, so list positions match indexes into
		// getOutlets(). Tapping a row only records the index; the choice takes effect when Done
		// calls outletSelected.
		ArrayList<Outlet> oItems = ((GlobalVars) getApplication()).getOutlets();
		List<String> list = new ArrayList<String>();
		for(Outlet oi : oItems){
			list.add(oi.name);
		}
		final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		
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
		
		AlertDialog alert = builder.create();
		
		return alert;
	}
	
	// action on selecting an outlet
	public void outletSelected(){
		if(selectedItemIndex >= 0){
	    	// load the default categories of the new selected outlet
			outletDialog.dismiss();
			
			// The recorded list position is mapped back to an outlet id through the same outlet
			// list the dialog was built from.
			int oId = ((GlobalVars) getApplication()).getOutlets().get(selectedItemIndex).id;
			
			User usr = ((GlobalVars) getApplication()).getUser_2();
			// Choosing the already-selected outlet only dismisses the dialog. A new outlet resets
			// check-in, saves the user, empties the cart, drops outlet-specific back pages and
			// reloads this page so the content follows the new outlet.
			if(usr.selectedOutlet != oId){
				// outlet has changed
				usr.selectedOutlet = oId;
				usr.checkedIn = false;
				((GlobalVars) getApplication()).setUser(usr);
				
				//update db
				GlobalVars gv = (GlobalVars) getApplication();
				Utility.updateDB(gv,appContext);
				
				//remove selected items in cart
				((GlobalVars) getApplication()).clearSelectedItems();
				// remove the specific back pages
				((GlobalVars) getApplication()).removeSpecificBackPages();
				
				updateCartIcon();
				
				//go to current page again
				loadPolicy();
			}
		} else {
			Toast.makeText(getApplicationContext(), "You must select a Outlet", Toast.LENGTH_SHORT).show();
		}
	}
	
	// update the selected item index based on current selected item
	public void updatedSelectedItemIndex(){
		// Preselects the current outlet in the dialog by finding its id in the outlet list. If
		// there is no selected outlet or no match, the previous index is kept, which starts at 0.
		Outlet selectedO = ((GlobalVars) getApplication()).getSelectedOutlet();
		if(selectedO != null){
			int soId = selectedO.id;
			
			ArrayList<Outlet> otlts = ((GlobalVars) getApplication()).getOutlets();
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
	
	// load dynamic pages
	public void loadUpdates(int pid, boolean backInduced){
		// Post operation 1 together with the stored post id makes the posts loader open one page,
		// for example dynamic page id 12 from the menu.
		try{
			if(!backInduced){
				pushBackPage();
			}
			
			((GlobalVars) getApplication()).setPostOperation(1);
			((GlobalVars) getApplication()).setSpecificPostId(pid);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			this.finish();
		}
		catch(Exception e){
			showAlert("Exception occurred in loadUpdates() - " + e.getMessage());
		}
	}
	
	/**
	 * The dashboard grid and the scrolling policy section share the same space, so exactly one is
	 * visible. The adapter receives "policy" as the page it is shown on.
	 */
	public void handleDashboard(){
		if(hasDashboard){
			lstDashboardItems.setVisibility(View.VISIBLE);
			main_section.setVisibility(View.GONE);
			
			// setup dashboard items
			arrayAdapter = new DashboardGridAdapter(appContext, R.layout.dashboard_griditems, dbItems, "policy");
			lstDashboardItems.setAdapter(arrayAdapter);
		} else{
			lstDashboardItems.setVisibility(View.GONE);
			main_section.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Routes a dashboard tile by its pointsTo value, lower-cased. Values that match none of the
	 * branches do nothing. Tiles that navigate away pass backInduced=false, so this page is
	 * recorded as the back page.
	 */
	public void loadPointsTo(int dbiId){
		DashboardItem di = getDbItem(dbiId);
		
		if(di.pointsTo.toLowerCase().equals("home")){
			loadHome(false);
		} else if(di.pointsTo.toLowerCase().equals("alerts")){
			loadAlerts(false);
		} else if(di.pointsTo.toLowerCase().equals("cart")){
			loadOrder(false);
		} else if(di.pointsTo.toLowerCase().equals("about")){
			loadAbout(false);
		} else if(di.pointsTo.toLowerCase().equals("contact")){
			loadContact(false);
		} else if(di.pointsTo.toLowerCase().equals("policy")){
			loadPolicy();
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
	 * Linear search that returns the first item with the given id, or null when no item matches.
	 */
	public DashboardItem getDbItem(int dbiId){
		DashboardItem retVal = null;
		
		for(DashboardItem di : dbItems){
			if(di.id == dbiId){
				retVal = di;
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Restarts this same activity, which reloads the server data. No back page is pushed.
	 */
	public void loadPolicy(){
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", PolicyActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(intent);
			
			this.finish();
		}
		catch(Exception e){
			showAlert("Exception occurred on Policy click - " + e.getMessage());
		}
	}
	
	public void loadPastOrders(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			((GlobalVars) getApplication()).setOrderOperation(2);
			intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			this.finish();
		}
		catch(Exception e){
			showAlert("Exception occurred on Past Orders click - " + e.getMessage());
		}
	}
	
	/**
	 * Records this screen under the name "policy", which backClicked maps back to loadPolicy. The
	 * post id -1 marks it as not post-specific.
	 */
	public void pushBackPage(){
		// push the current page in the backpages array
		PrevPage pg = new PrevPage("policy", -1);
		((GlobalVars) getApplication()).pushBackPage(pg);
	}
	
	/**
	 * Apps with a dashboard open the dashboard's host page; other apps open the hardware options
	 * menu.
	 */
	public void btnMenuClicked(){
		if(((GlobalVars) getApplication()).appHasDb()){
			loadDashboard();
		} else{
			openOptionsMenu();
		}
	}
	
	// load dashboard
	public void loadDashboard(){
		// Goes to whichever page hosts the dashboard. Any other page name does nothing.
		String dbPage = ((GlobalVars) getApplication()).getDbPage();
		if(dbPage.equals("home")){
			loadHome(false);
		} else if(dbPage.equals("about")){
			loadAbout(false);
		} else if(dbPage.equals("contact")){
			loadContact(false);
		} else if(dbPage.equals("policy")){
			loadPolicy();
		}
	}
	// dashboard functions ends **********************************************************************************************************
	
	// load image switcher
	public void loadImageSwitcher(boolean backInduced){
		// Opens the image switcher after optionally recording this page for back navigation.
		try{
			if(!backInduced){
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", ImageSwitcherActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
			startActivity(intent);
			
			this.finish();
		}
		catch(Exception e){
			showAlert("Exception occurred on Post click - " + e.getMessage());
		}
	}
	
	// Make it your way functions starts ************************************************************************************
	public void setupMyw(JSONObject mywJson){
		// Builds myw from the header, footer, titles, prices and currency, then adds one section
		// per element of mywSections in array order. Section order matters: loadMyw tags views
		// with these positions and the selection maps use them as keys. A parse error stops the
		// loop, keeps the sections added so far and appends the error to outMsg.
		try{
			String id = mywJson.getString("id");
			String hdr = mywJson.getString("header");
			String ftr = mywJson.getString("footer");
			String vbt = mywJson.getString("vegBillTitle");
			String nbt = mywJson.getString("nonVegBillTitle");
			String vp = mywJson.getString("vegPrice");
			String np = mywJson.getString("nonVegPrice");
			String c = mywJson.getString("currency");
			
			myw = new MakeItYourWay(id, hdr, ftr, vbt, nbt, vp, np, c);
			
			// add sections in need
			JSONArray mywSections = new JSONArray(mywJson.getString("mywSections"));
			if (mywSections.length() > 0){
				for (int i=0; i < mywSections.length(); ++i){
					JSONObject secJ = mywSections.getJSONObject(i);
					
					MakeItYourWaySection sec = getMywSection(secJ);
					myw.addSection(sec);
				}
			}
		} catch(Exception e){
			outMsg += "Exception occurred in HomeActivity.setupMyw() - " + e.getMessage() + "\n";
		}
	}
	
	/**
	 * Returns an empty default section if reading the basic fields fails. If a later ingredient
	 * fails, it returns the section with the ingredients read before the error.
	 */
	public MakeItYourWaySection getMywSection(JSONObject secJ){
		MakeItYourWaySection sec = new MakeItYourWaySection();
		
		try{
			String id = secJ.getString("id");
			String hdr = secJ.getString("header");
			String ftr = secJ.getString("footer");
			String bt = secJ.getString("billTitle");
			String st = secJ.getString("sectionType");
			String c = secJ.getString("cutoff");
			String so = secJ.getString("sortOrder");
			
			sec = new MakeItYourWaySection(id, hdr, ftr, bt, st, c, so);
			
			// add ingredients in need
			JSONArray ings = new JSONArray(secJ.getString("ingredients"));
			if (ings.length() > 0){
				for (int i=0; i < ings.length(); ++i){
					JSONObject ingJ = ings.getJSONObject(i);
					
					Ingredient ing = getIngredient(ingJ);
					sec.addIngredient(ing);
				}
			}
		} catch(Exception e){
			outMsg += "Exception occurred in HomeActivity.getMywSection() - " + e.getMessage() + "\n";
		}
		
		return sec;
	}
	
	/**
	 * Returns a default Ingredient when any field is missing, so one bad ingredient still yields
	 * an object in the section's list.
	 */
	public Ingredient getIngredient(JSONObject ingJ){
		Ingredient ing = new Ingredient();
		
		try{
			String id = ingJ.getString("id");
			String ttl = ingJ.getString("title");
			String pr = ingJ.getString("extraPrice");
			String veg = ingJ.getString("isVeg");
			String so = ingJ.getString("sortOrder");
			
			ing = new Ingredient(id, ttl, pr, veg, so);
		} catch(Exception e){
			outMsg += "Exception occurred in HomeActivity.getIngredient() - " + e.getMessage() + "\n";
		}
		
		return ing;
	}
	
	/**
	 * Builds the whole builder view tree in code. An outer layout tagged "order" holds the header,
	 * one clickable layout per section tagged with its index, an additional-instructions box, the
	 * footer, and a row with quantity and preview buttons. Each section layout carries hidden text
	 * views tagged "ings" and "price" that selection updates fill in. The tags are how click
	 * handlers, submitMyw and backToMyw find these views later.
	 */
	public void loadMyw(){
		// loop through the sections and pull them out
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams
	    		(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		lparams.setMargins(10, 10, 10, 0);
		
		LinearLayout.LayoutParams footerLparams = new LinearLayout.LayoutParams
	    		(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		footerLparams.setMargins(20, 20, 20, 20);
		
		// add order
		LinearLayout llOrder = new LinearLayout(this);
		LinearLayout.LayoutParams llOrderParams = new LinearLayout.LayoutParams
	    		(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		llOrderParams.setMargins(0, 0, 0, 0);
		llOrder.setLayoutParams(llOrderParams);
	    llOrder.setOrientation(LinearLayout.VERTICAL);
	    llOrder.setTag("order");
	    
		if(myw.header != null && myw.header.trim().length() > 0){
	   		LinearLayout.LayoutParams tvlparams = new LinearLayout.LayoutParams
		    		(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
			tvlparams.setMargins(0, 0, 0, 10);
			
			TextView tv = new TextView(this); 
	        tv.setLayoutParams(tvlparams); 
	        tv.setText(Html.fromHtml(Utility.unescapeSpecialChars(myw.header)));
	        tv.setTextColor(getResources().getColor(R.color.regular_txt));
	        tv.setTextSize(15);
	        
	        llOrder.addView(tv);
	   	}
		
		int curSec = 0;
		for(MakeItYourWaySection sec : myw.sections){
			LinearLayout ll = new LinearLayout(this);
			LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams
		    		(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
			llparams.setMargins(0, 10, 0, 10);
			ll.setLayoutParams(llparams);
			// Section backgrounds alternate, so odd indexes (1, 3, ...) get the alternate
			// drawable.
			ll.setBackgroundResource(curSec%2 == 1?R.drawable.myw_bg_alt:R.drawable.myw_bg);
		    ll.setOrientation(LinearLayout.VERTICAL);
		    ll.setTag(curSec);
		    
		    if(sec.header != null && sec.header.trim().length() > 0){
		    	int secImgId = R.drawable.myw_0;
		    	// The first five sections get their own header icon. Index 5 and above keep the
		    	// default from section 0.
		    	switch(curSec){
		    		case 0:
		    			secImgId = R.drawable.myw_0;
		    			break;
		    		case 1:
		    			secImgId = R.drawable.myw_1;
		    			break;
		    		case 2:
		    			secImgId = R.drawable.myw_2;
		    			break;
		    		case 3:
		    			secImgId = R.drawable.myw_3;
		    			break;
		    		case 4:
		    			secImgId = R.drawable.myw_4;
		    			break;
		    	}
		    	
		    	TextView tv = new TextView(this); 
		        tv.setLayoutParams(footerLparams); 
		        tv.setText(Html.fromHtml(Utility.unescapeSpecialChars(sec.header)));
		        tv.setTextColor(getResources().getColor(R.color.app_bg));
		        tv.setTextSize(15);
		        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, secImgId, 0);
		        
		        ll.addView(tv);
		   	}
		    
		    // The section's pick dialog is built now and stored under the same index that tags
		    // this layout, so the click handler can fetch it by that tag.
		    addSectionAlertDialog(curSec, sec);
		    TextView tvIngs = new TextView(this); 
			LinearLayout.LayoutParams llSecIngsParams = new LinearLayout.LayoutParams
		    		(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llSecIngsParams.setMargins(20, 5, 20, 15);
			tvIngs.setLayoutParams(llSecIngsParams);
	        tvIngs.setTextColor(getResources().getColor(R.color.app_bg));
	        tvIngs.setTextSize(15);
	        tvIngs.setPadding(15, 15, 15, 15);
	        tvIngs.setBackgroundResource(R.drawable.myw_ing_bg);
	        tvIngs.setVisibility(View.GONE);
	        tvIngs.setTag("ings");
	        ll.addView(tvIngs);
	        
	        TextView tvExtraPr = new TextView(this); 
			LinearLayout.LayoutParams llExtPrParams = new LinearLayout.LayoutParams
		    		(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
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
		        TextView tv = new TextView(this); 
		        tv.setLayoutParams(footerLparams); 
		        tv.setText(Html.fromHtml(Utility.unescapeSpecialChars(sec.footer)));
		        tv.setTextColor(getResources().getColor(R.color.app_bg));
		        tv.setTextSize(15);
		        
		        ll.addView(tv);
		   	}
        	
        	ll.setOnClickListener(new View.OnClickListener(){
        		@Override
        		public void onClick(View v){
        			// The tag holds the Integer section index, and its string form ("0", "1", ...)
        			// matches the dialog map keys. currentSection is set before the dialog shows,
        			// so selection callbacks update the right section.
        			Object tg = v.getTag();
        			if(tg != null){
	            		currentSection = tg.toString();
						
	            		AlertDialog alert = secAlertDialogs.get(tg.toString());
	            		alert.show();
	            		
	            		try{
			            	((Button) alert.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
							((Button) alert.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.app_bg));
							((Button) alert.findViewById(android.R.id.button1)).setTextSize(18);
							
							((Button) alert.findViewById(android.R.id.button2)).setBackgroundResource(R.drawable.btn_dialog_selector);
							((Button) alert.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.app_bg));
							((Button) alert.findViewById(android.R.id.button2)).setTextSize(18);
	            		} catch(Exception e){
	            			
	            		}
	            		
	            		String msg = "";
	            		msg += "ll has " + ((ViewGroup) v).getChildCount() + " children.\n";
	            		
	            		// remember the ingredient and price views of the clicked section
	            		for(int itemPos = 0; itemPos < ((ViewGroup) v).getChildCount(); itemPos++)
		                {
	        				View vw =  ((ViewGroup) v).getChildAt(itemPos);
		        			// The class comparison is exact, so only plain TextViews are checked.
		        			// The untagged header and footer views are skipped by the tag checks.
		        			if(vw.getClass() == TextView.class){
		        				Object childTg = vw.getTag();
		        				if(childTg != null){
		        					if(childTg.toString().equals("ings")){
		        						currentTV = (TextView) vw;
		        					} else if(childTg.toString().equals("price")){
		        						currentPriceTV = (TextView) vw;
		        					}
		        				}
		        			}
		                }
        			}
        		}
	        });

			llOrder.addView(ll);
			++curSec;
		}
		
		// additional instructions
		TextView tvExtra = new TextView(this); 
        tvExtra.setLayoutParams(lparams); 
        tvExtra.setText(Html.fromHtml(Utility.unescapeSpecialChars("<b>Additional Instructions:</b>")));
        tvExtra.setTextColor(getResources().getColor(R.color.regular_txt));
        tvExtra.setTextSize(15);
        
        llOrder.addView(tvExtra);
        
        // edit text
        EditText etExtra = new EditText(this); 
	    etExtra.setLayoutParams(lparams);
	    etExtra.setTextSize(15);
	    etExtra.setHint("Specify additional instructions here");
	    etExtra.setSingleLine(false);
	    etExtra.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
	    etExtra.setLines(3);
	    etExtra.setMinLines(3);
	    etExtra.setMaxLines(3);
	    
	    llOrder.addView(etExtra);
		
		if(myw.footer != null && myw.footer.trim().length() > 0){
	   		LinearLayout.LayoutParams tvlparams = new LinearLayout.LayoutParams
		    		(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
			tvlparams.setMargins(10, 10, 0, 10);
			
			TextView tv = new TextView(this); 
	        tv.setLayoutParams(tvlparams); 
	        tv.setText(Html.fromHtml(Utility.unescapeSpecialChars(myw.footer)));
	        tv.setTextColor(getResources().getColor(R.color.regular_txt));
	        tv.setTextSize(15);
	        
	        llOrder.addView(tv);
	   	}
		
		// add buttons
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams
	    		(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnParams.setMargins(0, 10, 0, 10);
		btnParams.gravity = Gravity.CENTER;
		LinearLayout llBtns = new LinearLayout(this);
		llBtns.setLayoutParams(btnParams);
	    llBtns.setOrientation(LinearLayout.HORIZONTAL);
	    
	    // quatitiy button
	    int mywQty = mywQtyIdx + 1;
	    
	    LinearLayout.LayoutParams qtylparams = new LinearLayout.LayoutParams
	    		(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		qtylparams.setMargins(0, 0, 20, 0);
		btnQty = new Button(this);
		btnQty.setLayoutParams(qtylparams);
		btnQty.setText(qtyStr + " (" + mywQty + ")");
		btnQty.setTextColor(getResources().getColor(R.color.app_bg));
		btnQty.setBackgroundResource(R.drawable.btn_dialog_selector);
		
		btnQty.setOnClickListener(new View.OnClickListener(){
        	@Override
    		public void onClick(View v){
        		AlertDialog qd = getQtyDialog();
        		qd.show();
        		
        		try{
	            	((Button) qd.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
					((Button) qd.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.app_bg));
					((Button) qd.findViewById(android.R.id.button1)).setTextSize(18);
        		} catch(Exception e){
        			
        		}
        	}
		});
		llBtns.addView(btnQty);
	    
		// submit button
	    LinearLayout.LayoutParams sublparams = new LinearLayout.LayoutParams
	    		(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    Button btnSub = new Button(this);
	    btnSub.setLayoutParams(sublparams);
	    btnSub.setText("Preview");
	    btnSub.setTextColor(getResources().getColor(R.color.app_bg));
	    btnSub.setBackgroundResource(R.drawable.btn_theme_color_selector);
	    
	    btnSub.setOnClickListener(new View.OnClickListener(){
        	@Override
    		public void onClick(View v){
        		// get the additional instruction from here
        		ViewGroup par = (ViewGroup) v.getParent();
        		if(par != null){
        			ViewGroup gPar = (ViewGroup) par.getParent();
        			if(gPar != null){
        				for(int itemPos = 0; itemPos < gPar.getChildCount(); itemPos++)
    	                {
        					View vw =  gPar.getChildAt(itemPos);
    	        			if(vw.getClass() == EditText.class){
    	        				EditText et = (EditText) vw;
    	        				
    	        				additionalInstructions = et.getText().toString();
    	        				
    	        				myw.setAI(additionalInstructions);
    		        			break;
    	        			}
    	                }
        			}
        		}
        		
        		submitMyw();
        	}
		});
	    llBtns.addView(btnSub);
	    
	    llOrder.addView(llBtns);
		
	    ll_myw.addView(llOrder);
	    ll_myw.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Works on a temporary copy of the quantity index, so dismissing the dialog without Done keeps
	 * the old quantity. Done commits the choice and refreshes the button label.
	 */
	public AlertDialog getQtyDialog(){
		mywTempQtyIdx = mywQtyIdx;
		
		List<String> qtyList = Utility.getQtyArray();
		final CharSequence[] qtyItems = qtyList.toArray(new CharSequence[qtyList.size()]);
		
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
		
		AlertDialog qtyAlert = qtyBuilder.create();
		
		return qtyAlert;
	}
	
	/**
	 * Builds the pick dialog for one section. The three "select-..." types get a multi-choice list
	 * with a cutoff. Every other type gets a single-choice list that records one pick and closes
	 * at once. Soft-cutoff sections also get an "Add Extra" button and a second multi-choice
	 * dialog whose picks count as extras with no limit. Both dialogs are stored by section index.
	 */
	public void addSectionAlertDialog(int currSec, MakeItYourWaySection sec){
		List<String> list = new ArrayList<String>();
		for(Ingredient ing : sec.ings){
			list.add(ing.title);
		}
		
		Boolean multiSelect = false;
		if(sec.sectionType.equals("select-any-number") 
				|| sec.sectionType.equals("select-specific-number-soft-cutoff")
				|| sec.sectionType.equals("select-specific-number-hard-cutoff")){
			multiSelect = true;
		}
		
		Boolean softCutoff = false;
		if(sec.sectionType.equals("select-specific-number-soft-cutoff")){
			softCutoff = true;
		}
		
		final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		boolean[] selected = new boolean[list.size()];
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String ttl = "";
		if(multiSelect){
			ttl = "Pick " + sec.cutoff + " " + sec.billTitle;
		} else{
			ttl = "Pick a " + sec.billTitle;
		}
			
		builder.setTitle(ttl);
		
		if(multiSelect == true){
			builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				   // add if selected and less than equal to limit
					if(isChecked && limitForSectionReached()){
						selected[which] = false;
						((AlertDialog) dialog).getListView().setItemChecked(which, false);
					} else{
						// check whether to remove or add
						updateSelectedValues(items[which].toString(), isChecked, false);
					}
				}
			});
			// Done has no listener, so it only dismisses the dialog. The picks have already been
			// recorded by each click.
			builder.setNegativeButton("Done", null);
			
			if(softCutoff){
				// add extra button
				builder.setPositiveButton("Add Extra", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				        addExtraClicked();
				    }
				});
			}
		} else{
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	updateSelectedValuesOnlyOne(items[which].toString());
			    	dialog.dismiss();
			    }
			});
		}
		
		AlertDialog alert = builder.create();
		secAlertDialogs.put(Integer.toString(currSec), alert);
		
		if(softCutoff){
			// The extras dialog has its own item array and checked state, so extra picks are
			// independent of the regular checks for the same ingredients.
			final CharSequence[] itemsE = list.toArray(new CharSequence[list.size()]);
			boolean[] selectedE = new boolean[list.size()];
			
			AlertDialog.Builder builderE = new AlertDialog.Builder(this);
			
			String ttlE = "Add Extra " + sec.billTitle;
			
			builderE.setTitle(ttlE);
			builderE.setMultiChoiceItems(itemsE, selectedE, new DialogInterface.OnMultiChoiceClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isCheckedE) {
					updateSelectedValues(itemsE[which].toString(), isCheckedE, true);
				}
			});
			
			builderE.setNegativeButton("Done", null);
	
			AlertDialog alertE = builderE.create();
			secExtraAlertDialogs.put(Integer.toString(currSec), alertE);
		}
	}
	/**
	 * Records one check or uncheck in the regular or extra map for currentSection. It then
	 * rebuilds the "ings" text, shown only when something is picked. It also recomputes the
	 * section's extra price: a positive value is shown on the "price" view and anything else hides
	 * it. The value is stored on the section either way; a stored -1 adds nothing later, because
	 * totals sum only positive prices.
	 */
	public void updateSelectedValues(String val, Boolean addStr, Boolean extra){
		// add the selectd ings to hashmap
		if(extra){
			updateSelectedExtraIngs(val, addStr);
		} else{
			updateSelectedIngs(val, addStr);
		}
		
		// get the selected ings individually
		String sIngs = getSelectedIngs();
		
		// display them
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
			BigDecimal exPrice = getSectionExtraPrice();
			MakeItYourWaySection sec = myw.sections.get(Integer.parseInt(currentSection));
			
			if(exPrice.compareTo(new BigDecimal("0")) > 0){
				if(sec != null){
					String msg = "Extra " + sec.billTitle + ": " + myw.currency + " " + exPrice.toString();
					
					currentPriceTV.setText(msg);
					currentPriceTV.setVisibility(View.VISIBLE);
				}
			} else{
				currentPriceTV.setText("");
				currentPriceTV.setVisibility(View.GONE);
			}
			
			// set the extra price to the section also
			if(sec != null){
				sec.setExtraPrice(exPrice);
			}
		}
	}
	
	/**
	 * The section's list is replaced with the single pick. getSelectedIngs is still called for its
	 * side effect of refreshing the section's selected ingredients and veg flag, which mywValid
	 * and submitMyw rely on.
	 */
	public void updateSelectedValuesOnlyOne(String val){
		// add the selectd ings to hashmap
		updateSelectedIng(val);
		
		// get the selected ings individually
		String sIngs = getSelectedIngs();
		
		// display them
		if(currentTV != null){
			currentTV.setText(val);
			currentTV.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * After validation, the builder counts as veg only if every section is veg. The price is the
	 * veg or non-veg base plus every positive section extra. For example, with base prices 100 and
	 * 150, one non-veg section and extras 5 and 10, the price is 165; at quantity index 1 (two
	 * items) the total shown is 330. The summary box is tagged "confirm" and added after the
	 * "order" layout is hidden.
	 */
	public void submitMyw(){
		// validate
		if(mywValid()){
			// calculate (estimated price) the price and whether it is veg or non veg
			// then show the summary
			BigDecimal totPrice = new BigDecimal("0");
			myw.setIsVeg(true);
			for(MakeItYourWaySection sec : myw.sections){
				if(myw.isVeg == true && sec.isVeg == false){
					myw.setIsVeg(false);
				}
				
				// Sections holding -1 (no extra) or 0 add nothing to the total.
				if(sec.extraPrice.compareTo(new BigDecimal("0")) > 0){	// add extra price to total price
					totPrice = totPrice.add(sec.extraPrice);
				}
			}
			
			if(myw.isVeg == true){
				totPrice = totPrice.add(myw.vegPrice);
			} else{
				totPrice = totPrice.add(myw.nonVegPrice);
			}
			myw.setPrice(totPrice);
			
			// build the summary box
			LinearLayout.LayoutParams lparamsTop = new LinearLayout.LayoutParams
		    		(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
			lparamsTop.setMargins(0, 0, 0, 0);
			LinearLayout ll = new LinearLayout(this);
			ll.setLayoutParams(lparamsTop);
			ll.setBackgroundResource(R.drawable.grey_border_box);
		    ll.setOrientation(LinearLayout.VERTICAL);
		    ll.setTag("confirm");
			
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams
		    		(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lparams.setMargins(10, 10, 10, 10);
			
			String mywType = "<b>" + (myw.isVeg?(myw.vegBillTitle + " (" + myw.currency + " " + myw.vegPrice.toString() + ")" )
					:(myw.nonVegBillTitle + " (" + myw.currency + " " + myw.nonVegPrice.toString() + ")")) + "</b>";
			
			TextView tvThanks = new TextView(this);
			tvThanks.setLayoutParams(lparams);
	    	tvThanks.setText(Html.fromHtml(Utility.unescapeSpecialChars(mywType)));
	    	tvThanks.setTextColor(getResources().getColor(R.color.app_bg));
	    	tvThanks.setPadding(15, 15, 15, 15);
			tvThanks.setBackgroundResource(R.drawable.myw_thanks_bg);
	    	tvThanks.setTextSize(18);
	    	tvThanks.setGravity(Gravity.CENTER);
	    	
	    	ll.addView(tvThanks);
			
			// get the list of ingredients
			String mywDetails = getAllSelectedIngs();
			
			// add the price and quantity
			mywDetails += "<b>Price: " + myw.currency + " " + totPrice.toString() + "</b><br />";
			int mywQty = mywQtyIdx + 1;
			mywDetails += "Quantity: " + mywQty + "<br />";
			
			// add the total amount
			BigDecimal tp = totPrice.multiply(new BigDecimal(mywQty));
			mywDetails += "<b>Total Price: " + myw.currency + " " + tp.toString() + "</b><br />";
			
			TextView tvOrdDets = new TextView(this);
			tvOrdDets.setLayoutParams(lparams);
			tvOrdDets.setText(Html.fromHtml(Utility.unescapeSpecialChars(mywDetails)));
			tvOrdDets.setTextColor(getResources().getColor(R.color.regular_txt));
			tvOrdDets.setTextSize(17);
			
			ll.addView(tvOrdDets);
			
			LinearLayout llBtns = new LinearLayout(this);
			llBtns.setLayoutParams(lparams);
			llBtns.setOrientation(LinearLayout.HORIZONTAL);
			llBtns.setGravity(Gravity.CENTER);
			
			LinearLayout.LayoutParams lBtnParams = new LinearLayout.LayoutParams
			    		(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lBtnParams.setMargins(10, 10, 10, 10);
		    Button btnBack = new Button(this); 
		    btnBack.setLayoutParams(lBtnParams);
		    btnBack.setText("Back");
		    btnBack.setPadding(10, 10, 10, 10);
		    btnBack.setTextColor(getResources().getColor(R.color.app_bg));
		    btnBack.setBackgroundResource(R.drawable.btn_theme_color_selector);
		    btnBack.setGravity(Gravity.CENTER);
		    
		    btnBack.setOnClickListener(new View.OnClickListener(){
        		@Override
        		public void onClick(View v){
        			backToMyw();
        		}
			});
		    llBtns.addView(btnBack);
		    
		    Button btnA2C = new Button(this);
		    btnA2C.setLayoutParams(lBtnParams);
		    btnA2C.setText("Add to Cart");
		    btnA2C.setPadding(10, 10, 10, 10);
		    btnA2C.setTextColor(getResources().getColor(R.color.app_bg));
		    btnA2C.setBackgroundResource(R.drawable.btn_blue_selector);
		    btnA2C.setGravity(Gravity.CENTER);
		    
		    btnA2C.setOnClickListener(new View.OnClickListener(){
        		@Override
        		public void onClick(View v){
        			addMywToCart();
        		}
			});
		    llBtns.addView(btnA2C);
		   
			ll.addView(llBtns);
			
			// hide the existing make it your way sections
			String s1 = "ll_myw has " + ll_myw.getChildCount() + " children.\n";
			// Only the layout tagged "order" is hidden; it stays in place so backToMyw can show it
			// again with its picks intact.
			for(int itemPos = 0; itemPos < ll_myw.getChildCount(); itemPos++)
            {
    			View vw =  ll_myw.getChildAt(itemPos);
    			if(vw.getClass() == LinearLayout.class){
    				Object tg = vw.getTag();
    				if(tg != null && tg.toString().equals("order")){
    					((LinearLayout) vw).setVisibility(View.GONE);
    				}
    			}
            }
			
			ll_myw.addView(ll);
			// scroll after animation
			scrollAfterAnimation = true;
			swipeDown();
		}
	}
	
	// back to make it your way starts again
	public void backToMyw(){
		// Shows the "order" layout again and removes other tagged layouts such as the "confirm"
		// summary. Picks, quantity and instructions remain as they were.
		for(int itemPos = 0; itemPos < ll_myw.getChildCount(); itemPos++)
        {
			View vw =  ll_myw.getChildAt(itemPos);
			
			if(vw.getClass() == LinearLayout.class){				
				Object tg = vw.getTag();
				if(tg != null){
					if(tg.toString().equals("order")){
						((LinearLayout) vw).setVisibility(View.VISIBLE);
					} else {
						ll_myw.removeView(vw);
					}
				}
			}
        }
		
		// scroll after animation
		scrollAfterAnimation = true;
		swipeDown();
	}
	
	/**
	 * Maintains the regular pick list for currentSection, matching by ingredient id: a check adds
	 * the ingredient if absent, an uncheck removes it if present. The first event for a section
	 * creates the list, empty when that event is an uncheck.
	 */
	public void updateSelectedIngs(String val, Boolean addStr){
		Ingredient ing = getSelectedIng(val);
		
		ArrayList<Ingredient> ingredients = selectedIngs.get(currentSection);
		if(ingredients != null){
			// check if it exists in list of selected ingredients
			Boolean present = ingPresentInArr(ing, ingredients);
			
			if(addStr){
				// only then add
				if(!present){
					ingredients.add(ing);
				}
			} else{
				// only then remove
				if(present){
					removeIngFromInArr(ing, ingredients);
				}
			}
			
		} else{
			ArrayList<Ingredient> newIngredients = new ArrayList<Ingredient>();
			if(addStr){
				newIngredients.add(ing);
			}
			
			selectedIngs.put(currentSection, newIngredients);
		}
	}
	
	/**
	 * Same add and remove rules as updateSelectedIngs, applied to the extra picks map.
	 */
	public void updateSelectedExtraIngs(String val, Boolean addStr){
		Ingredient ing = getSelectedIng(val);
		
		ArrayList<Ingredient> ingredients = selectedExtraIngs.get(currentSection);
		if(ingredients != null){
			// check if it exists in list of selected ingredients
			Boolean present = ingPresentInArr(ing, ingredients);
			
			if(addStr){
				// only then add
				if(!present){
					ingredients.add(ing);
				}
			} else{
				// only then remove
				if(present){
					removeIngFromInArr(ing, ingredients);
				}
			}
		} else{
			ArrayList<Ingredient> newIngredients = new ArrayList<Ingredient>();
			if(addStr){
				newIngredients.add(ing);
			}
			
			selectedExtraIngs.put(currentSection, newIngredients);
		}
	}
	
	/**
	 * Single-choice sections always hold exactly one pick, so the list is simply replaced.
	 */
	public void updateSelectedIng(String val){
		Ingredient ing = getSelectedIng(val);
		
		ArrayList<Ingredient> ingredients = new ArrayList<Ingredient>();
		ingredients.add(ing);
		
		selectedIngs.put(currentSection, ingredients);
	}
	
	/**
	 * Linear scan that reports whether any entry has the same id as the given ingredient.
	 */
	public Boolean ingPresentInArr(Ingredient ing, ArrayList<Ingredient> ings){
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
	 * Removes only the first entry with a matching id, changing the passed list in place, and
	 * returns that same list.
	 */
	public ArrayList<Ingredient> removeIngFromInArr(Ingredient ing, ArrayList<Ingredient> ings){
		int idx = -1;
		for(int i=0; i<ings.size(); ++i){
			Ingredient i1 = ings.get(i);
			if(i1.id == ing.id){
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
	 * Finds the first ingredient in the current section whose title equals the label. With
	 * duplicate titles, the first one wins. If nothing matches, a default Ingredient is returned.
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
	 * Merges the regular picks and then the extras for currentSection and writes them back onto
	 * the section as its selected ingredients. The section's veg flag becomes the AND over all
	 * picks, so one non-veg pick makes the section non-veg. It returns the titles joined by
	 * commas, for example "Olives, Corn" after the trailing separator is cut off.
	 */
	public String getSelectedIngs(){
		String retval = "";
		
		// regular and extra ings of the current section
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
		
		if(retval.endsWith(", ")){
			retval = retval.substring(0, retval.length() - 2);
		}
		
		return retval;
	}
	
	/**
	 * True once the regular picks for the current section reach the cutoff; extras do not count
	 * toward it. With a cutoff of 3 and three checked, a fourth check is refused with a toast. The
	 * toast points to Add Extra for soft cutoffs and is a plain refusal for hard cutoffs. The
	 * limit is false before the section has any list.
	 */
	public boolean limitForSectionReached(){
		boolean retval = false;
		
		ArrayList<Ingredient> ingredients = selectedIngs.get(currentSection);
		if(ingredients != null){
			MakeItYourWaySection sec = myw.sections.get(Integer.parseInt(currentSection));
			
			if(sec != null){
				int c = sec.cutoff;
				
				if(ingredients.size() >= c){	// already limit reached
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
	 * Builds the HTML summary body. For each section it gives the bill title, the comma-joined
	 * picks and any positive extra price, separated by blank lines, then the additional
	 * instructions when there are any. submitMyw appends price and quantity lines after this.
	 */
	public String getAllSelectedIngs(){
		String retval = "";
		
		for(int i=0; i < myw.sections.size(); ++i){
			MakeItYourWaySection sec = myw.sections.get(i);
			
			retval += "<b><font color = '#fe3219'>" + sec.billTitle + "</font></b>: ";
			ArrayList<Ingredient> ingredients = sec.getSelectedIngredients();
			if(ingredients != null){
				for(Ingredient ing : ingredients){
					retval += ing.title + ", ";
				}
				
				if(retval.endsWith(", ")){
					retval = retval.substring(0, retval.length() - 2);
				}
			}
			
			// add extra price
			if(sec.extraPrice.compareTo(new BigDecimal("0")) > 0){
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
	 * Closes the regular pick dialog and opens the extras dialog for the same section, restyling
	 * its Done button after show() has created it.
	 */
	public void addExtraClicked(){
		AlertDialog alert = secAlertDialogs.get(currentSection);
		if(alert != null){
			alert.dismiss();
		}
		
		AlertDialog alertE = secExtraAlertDialogs.get(currentSection);
		if(alertE != null){
			alertE.show();
			
			try{
				((Button) alertE.findViewById(android.R.id.button2)).setBackgroundResource(R.drawable.btn_dialog_selector);
				((Button) alertE.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.app_bg));
				((Button) alertE.findViewById(android.R.id.button2)).setTextSize(18);
			} catch(Exception e){
				
			}
		}
	}
	
	/**
	 * Only soft-cutoff sections can cost extra. Regular and extra picks are combined in ascending
	 * extraPrice order, and the cheapest (count - cutoff) of them are charged. For example, with a
	 * cutoff of 2 and picks priced 10, 20 and 5, the sorted list is 5, 10, 20 and the charge is 5.
	 * Otherwise the method returns -1, which the callers treat as no extra.
	 */
	public BigDecimal getSectionExtraPrice(){
		BigDecimal retval = new BigDecimal("-1");
		
		// get the current section
		MakeItYourWaySection sec = myw.sections.get(Integer.parseInt(currentSection));
		if(sec != null){
			if(sec.sectionType.equals("select-specific-number-soft-cutoff")){
				int c = sec.cutoff;
				
				ArrayList<Ingredient> ingredients = selectedIngs.get(currentSection);
				ArrayList<Ingredient> eIngredients = selectedExtraIngs.get(currentSection);
				
				// check if more than limit selected
				ArrayList<Ingredient> combined = new ArrayList<Ingredient>();
				if(ingredients != null){
					for(Ingredient i : ingredients){
						combined = addSortedByPrice(combined, i);
					}
				}
				if(eIngredients != null){
					for(Ingredient i : eIngredients){
						combined = addSortedByPrice(combined, i);
					}
				}
				
				if(combined.size() > c){	// only then we have to find extra price
					BigDecimal exPrice = new BigDecimal("0");
					for(int j=0; j < (combined.size() - c); ++j){
						exPrice = exPrice.add(combined.get(j).extraPrice);
					}
					
					retval = exPrice;
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Inserts before the first entry whose price is greater than or equal, so the list stays
	 * ascending and a new item goes ahead of equal-priced ones. The passed list is modified and
	 * returned; a new list is created only when null is passed.
	 */
	public ArrayList<Ingredient> addSortedByPrice(ArrayList<Ingredient> existingI, Ingredient newI){
		ArrayList<Ingredient> retval = existingI;
		
		if(retval != null){
			if(retval.size() > 0){
				Boolean inserted = false;
				for(int i=0; i < retval.size(); ++i){
					Ingredient i1 = retval.get(i);
					if(i1.extraPrice.compareTo(newI.extraPrice) >= 0){
						retval.add(i, newI);
						inserted = true;
						break;
					}
				}
				
				if(!inserted){
					retval.add(newI);
				}
			} else{
				retval.add(newI);
			}
		} else{
			retval = new ArrayList<Ingredient>();
			retval.add(newI);
		}
		
		return retval;
	}
	
	/**
	 * Every section needs at least one selected ingredient. All the missing sections are collected
	 * into one message so the user sees them together.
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
		
		if(retval == false){
			showAlert2(errMsg);
		}
		
		return retval;
	}
	
	/**
	 * Relies on myw.price, which submitMyw sets, so it only makes sense from the summary's Add to
	 * Cart button. The cart item takes the veg or non-veg title and the total for the chosen
	 * quantity, and then the cart opens with this page recorded for back navigation.
	 */
	public void addMywToCart(){
		int mywQty = mywQtyIdx + 1;
		BigDecimal tp = myw.price.multiply(new BigDecimal(mywQty));
		OrderableItem oi = new OrderableItem();
		oi.setMyw(myw);
		oi.isMyw = true;
		oi.title = myw.isVeg?myw.vegBillTitle:myw.nonVegBillTitle;
		oi.price = myw.price;
		oi.totalPrice = tp;
		oi.quantity = mywQty;
		oi.currency = myw.currency;
		
		((GlobalVars) getApplication()).addSelectedItem(oi);
		
		// move to cart
		loadOrder(false);
	}
	/* Make it your way functions ends **************************************************************************************** */   
	
	// no network connection on opening the application
	public void noNetwork(){
		// Replaces this screen with the no-network screen. Finishing here matters because onCreate
		// skipped the view lookup, so the view fields of this instance are unset.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("pkg.gappdroid9017", NoNetworkActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
		
		this.finish();
	}	

	// swipe up the header
	public void swipeUp(){
		// Hides the header only when it is visible and no slide is running. The slide-out end
		// listener sets it to GONE.
		if(!swipeInProgress && top_header.getVisibility() == View.VISIBLE){
			swipeInProgress = true;
			top_header.startAnimation(sot);
		}
	}
	
	// swipe down the header
	public void swipeDown(){
		// The header is made visible before the slide-in starts, so the animation can be seen. It
		// runs only from the GONE state when no other slide is running.
		if(!swipeInProgress && top_header.getVisibility() == View.GONE){
			swipeInProgress = true;
			top_header.setVisibility(View.VISIBLE);
			top_header.startAnimation(sit);
		}
	}

	// load forms
	public void loadCustForm(){
		// Form mode 4 is stored globally for the form screen to read. Unlike the other loaders,
		// this activity is neither finished nor recorded as a back page.
		try{		
			((GlobalVars) getApplication()).setUffFor(4);
			
			// display the customer inquiry form view
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", FormPageActivity2.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(intent);
		}
		catch(Exception e){
			showAlert("Exception occurred on loadCustForm() - " + e.getMessage());
		}
	}
	
	/**
	 * Opens the check-in screen after optionally recording this page for back navigation.
	 */
	public void loadCheckin(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", CheckinActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
			startActivity(intent);
			
			this.finish();
		}
		catch(Exception e){
			showAlert("Exception occurred on Checkin - " + e.getMessage());
		}
	}
	
	/**
	 * Opens the loyalty loader after optionally recording this page for back navigation.
	 */
	public void loadLoyalty(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingLoyaltyActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(intent);
			
			this.finish();
		}
		catch(Exception e){
			showAlert("Exception occurred on Loyalty click - " + e.getMessage());
		}
	}
}
