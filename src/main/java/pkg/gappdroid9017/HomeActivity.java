/*
 * Runs the app's home screen. When the network is up, onCreate binds the views and starts a
 * background fetch of the form, Make-It-Your-Way and dashboard settings. It also handles
 * push-message registration, the cart icon and a Play services location client. Background tasks
 * write the shared outStatus and outMsg fields, and each task's onPostExecute reads outStatus on
 * the UI thread to pick success or failure handling. The Make-It-Your-Way builder keeps
 * per-section dialogs and selections in maps keyed by the section index as a string, with
 * currentSection, currentTV and currentPriceTV pointing at the section last tapped. Leaving for
 * another screen records a "home" back-page entry unless the move came from the back key, starts
 * the target activity and finishes this one.
 */
package pkg.gappdroid9017;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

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

public class HomeActivity extends Activity implements
	GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	
	TextView tv_newheader;
	/**
	 * Holds the activity itself, so anonymous listeners and dialog builders can pass a Context
	 * without qualifying HomeActivity.this.
	 */
	final Context appContext = this;
	TextView tvHomeHeader;
	TextView tvHomeText;
	ImageView gd_overlay;
	TextView currentTV;
	TextView currentPriceTV;
	/**
	 * Static handle to the most recently created home activity, set at the start of onCreate.
	 */
	public static Activity forClose = null;
	/**
	 * Starts as an empty Uff. contactServerUff replaces it with the server's form settings and
	 * stores the same object in GlobalVars.
	 */
	Uff uff = new Uff();
	/**
	 * Posted unchanged as the formFor and pid fields of the getUff request.
	 */
	String formFor = "home";
	String pid = "0";
	MakeItYourWay myw = new MakeItYourWay();
	Boolean hasMakeItYourWay = false;
	/**
	 * Dialogs for each Make-It-Your-Way section, keyed by Integer.toString of the section's
	 * position in myw.sections. The extras map holds entries only for soft-cutoff sections.
	 */
	HashMap<String, AlertDialog> secAlertDialogs = new HashMap<String, AlertDialog>();
	HashMap<String, AlertDialog> secExtraAlertDialogs = new HashMap<String, AlertDialog>();
	/**
	 * Chosen ingredients per section, keyed the same way as the dialog maps. The extras map holds
	 * picks made through the Add Extra dialog, which are priced separately by
	 * getSectionExtraPrice.
	 */
	HashMap<String, ArrayList<Ingredient>> selectedIngs = new HashMap<String, ArrayList<Ingredient>>();
	HashMap<String, ArrayList<Ingredient>> selectedExtraIngs = new HashMap<String, ArrayList<Ingredient>>();
	/**
	 * Set from the tag of the tapped section layout. The selection helpers parse it with
	 * Integer.parseInt and use it as an index into myw.sections.
	 */
	String currentSection = "-1";
	String additionalInstructions = "";
	/**
	 * Shared result slots for every background task: outMsg gathers error text, and outStatus is
	 * -1 for error and 1 for success. The value read in onPostExecute is whatever the last writer
	 * left.
	 */
	public String outMsg = "";
	public int outStatus = -1;
	/**
	 * Cleared when performGCMRegistration starts a fresh GCM registration instead of reusing or
	 * resending a stored id.
	 */
	public boolean notGettingNewGCM = true;
	/**
	 * Row chosen in the outlet dialog. getOutletDialog resets it to the current outlet's row, and
	 * outletSelected resolves it against the same list the dialog showed.
	 */
	int selectedItemIndex = 0;
	AlertDialog outletDialog;
	FrameLayout fl_main;
	boolean hasDashboard = false;
	ArrayList<DashboardItem> dbItems = new ArrayList<DashboardItem>();
	public static AlertDialog customerInquiryDialog = null;
	DashboardGridAdapter arrayAdapter;
	GridView lstDashboardItems;
	LinearLayout new_header;
	LinearLayout top_header_db;

	ImageButton btnHomeDb; ImageButton btnMenu; ImageButton btnOrder;	
	GmScrollView main_section; LinearLayout ll_db;
	ImageView loading_img;
	LinearLayout ll_myw, ll_db_SectionBar;
	ImageButton btnPost;
	Button btnGm; Button btnForm; Button btnOutlet; Button btnOutletDb;
	View ls1, ls2;
	Button btnQty;
	
	/**
	 * Zero-based index into Utility.getQtyArray(); the quantity shown and charged is the index
	 * plus one, so index 2 means a quantity of 3.
	 */
	int mywQtyIdx = 0;
	/**
	 * Holds the row picked in the open quantity dialog, so leaving the dialog without Done keeps
	 * mywQtyIdx unchanged.
	 */
	int mywTempQtyIdx = 0;		// Used while selecting from qty dialog.
	String qtyStr = "Quantity";
	
	/**
	 * Set to true after the order preview is shown or the builder is restored.
	 */
	boolean scrollAfterAnimation = false;
	boolean swipeInProgress = false;
	
	Button btnCheckedInTable;
	
	LinearLayout ll_checkin_parent;
	EditText et_alias;
	ImageView tick_alias;
	EditText et_mob;
	ImageView tick_mob;
	EditText et_ppl;
	EditText et_table;
	ImageView tick_ppl; 
	ImageView tick_table;
	Button btn_checkin_ok;
	Button btn_checkin_cancel;
	
	/**
	 * Lets backClicked close the check-in overlay instead of leaving the screen.
	 */
	boolean checkinDialogOpen = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fade animations are requested before the layout is set, so they apply to the
		// transition into this screen.
		super.onCreate(savedInstanceState);
		forClose = this;
		this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.home);
		
        // Without a network none of the setup below runs: noNetwork opens the offline screen and
        // finishes this activity.
        if(Utility.networkUp(appContext)) {
        	// Views are bound first because the async task, the GCM code and updateCartIcon all
        	// touch fields that getUIandInitialize assigns.
        	getUIandInitialize(); 
        	callAsyncTask();
        	performGCMRegistration();
        	updateCartIcon();
            
            // Preferences persist the location-updates flag across onPause and onResume.
            mPrefs = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            mEditor = mPrefs.edit();
            
            // This activity serves as the connection, failure and location listener, so the
            // callbacks below receive the client's events.
            mLocationClient = new LocationClient(this, this, this);
            mLocationRequest = LocationRequest.create();
            connected = false;
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Requests updates every UPDATE_INTERVAL (5 × 1000 = 5000 ms), but accepts them as
            // often as FASTEST_INTERVAL (1000 ms).
            mLocationRequest.setInterval(UPDATE_INTERVAL);
            mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
            // Starts with periodic updates off. onResume, which runs after onCreate, may overwrite
            // this from the saved preference before onConnected reads it.
            mUpdatesRequested = false;
            
            // Only logs when Play services is missing; setup continues either way.
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
            	Log.w("GD", "HomePage - Google Play services is not available!\nError code - " + resultCode);
            }
        }
        else 
        	noNetwork();
	}
	
    /**
     * Fetches the form and feature settings off the UI thread. doInBackground always returns an
     * empty string, so onPostExecute relies only on the outStatus that getUff and contactServerUff
     * leave behind.
     */
    private class LoadingUffAsyncTask extends AsyncTask<String, Void, String> {
		
		 @Override
         protected String doInBackground(String... nothing) {
			 String response = ""; 
	         try {
	        	 // Performs the blocking HTTP request; outStatus is set inside it.
	        	 getUff();	        	 
	         }
	  		 catch(Exception e) {
	 			Writer writer = new StringWriter();
	 			PrintWriter printWriter = new PrintWriter(writer);
	 			e.printStackTrace(printWriter);
	 			String s = writer.toString();
	         	// The stack trace is captured as text, so the whole exception ends up in outMsg
	         	// rather than the log.
	         	outMsg += "Exception occurred in PolicyActivity.LoadingAlertsAsyncTask.doInBackground() - " + e.getMessage() + "\n\n StackTrace - " + s + "\n\n";
	         }
	  		 return response;
         }
		 
		 @Override
         protected void onPostExecute(String result) {
			 try {
			   // Any status other than 1, including the initial -1 when getUff never reached the
			   // server, goes to loadFailed.
			   switch(outStatus) {
		 		case -1:	// Error.
		 			loadFailed();
				 break;
		 		case 1:	// Success.
		 			uffLoadSuccessful();
				 break;
				 default:
					 loadFailed();
		 	   }
			 }
			 catch(Exception ex) {
				 outMsg += "Exception occurred in PolicyActivity.LoadingUffAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";
		     }
		 }
    }
    
    @Override
	protected void onDestroy() {
    	try {
	    	super.onDestroy();
			// Lets the GCM registrar release what it holds for this activity; any exception here
			// is swallowed so teardown finishes.
			GCMRegistrar.onDestroy(this); 
    	}
    	catch(Exception e) { }
	}
    
    /**
     * Binds every view field, then chooses between the dashboard header and the regular header. It
     * then wires the check-in overlay, whose OK button works only when all four entry fields show
     * their tick images.
     */
    public void getUIandInitialize() {
    	btnPost = (ImageButton) findViewById(R.id.btnPost);
    	btnHomeDb = (ImageButton) findViewById(R.id.btnHomeDb);
    	btnMenu = (ImageButton) findViewById(R.id.btnMenu); btnOrder = (ImageButton) findViewById(R.id.btnOrder);
    	lstDashboardItems = (GridView) findViewById(R.id.lstDashboardItems);
    	main_section = (GmScrollView) findViewById(R.id.main_section);
    	tvHomeHeader = (TextView) findViewById(R.id.tvHomeHeader); tvHomeText = (TextView) findViewById(R.id.tvHomeText);
    	tv_newheader = (TextView) findViewById(R.id.tv_newheader);
    	btnGm = (Button) findViewById(R.id.btnGm); btnForm = (Button) findViewById(R.id.btnForm); btnOutlet = (Button) findViewById(R.id.btnOutlet);
    	btnOutletDb = (Button) findViewById(R.id.btnOutletDb); btn_checkin_ok = (Button) findViewById(R.id.btn_checkin_ok); btn_checkin_cancel = (Button) findViewById(R.id.btn_checkin_cancel);
    	btnCheckedInTable = (Button) findViewById(R.id.btnCheckedInTable);
    	ls1 = findViewById(R.id.ls1); ls2 = findViewById(R.id.ls2);
    	loading_img = (ImageView) findViewById(R.id.loading_img); ll_myw = (LinearLayout) findViewById(R.id.ll_myw);
    	fl_main = (FrameLayout) findViewById(R.id.fl_main); top_header_db = (LinearLayout) findViewById(R.id.top_header_db);
    	new_header = (LinearLayout) findViewById(R.id.new_header);
    	ll_checkin_parent = (LinearLayout) findViewById(R.id.ll_checkin_parent); ll_db = (LinearLayout) findViewById(R.id.ll_db);
    	ll_db_SectionBar = (LinearLayout) findViewById(R.id.ll_db_SectionBar);
    	et_alias = (EditText) findViewById(R.id.et_alias); et_mob = (EditText) findViewById(R.id.et_mob);
    	et_ppl = (EditText) findViewById(R.id.et_ppl); et_table = (EditText) findViewById(R.id.et_table);
    	tick_alias = (ImageView) findViewById(R.id.tick_alias); tick_mob = (ImageView) findViewById(R.id.tick_mob);
    	tick_ppl = (ImageView) findViewById(R.id.tick_ppl); tick_table = (ImageView) findViewById(R.id.tick_table);
    	
    	boolean homeHasDashboard = false;
    	// The dashboard header is used only when the app has a dashboard and that dashboard lives
    	// on the home page.
    	if(((GlobalVars)this.getApplication()).appHasDb() && ((GlobalVars)getApplication()).getDbPage().equals("home"))
    		homeHasDashboard = true;
    	
    	fl_main.setBackgroundColor(getResources().getColor(R.color.app_bg));
    	if(homeHasDashboard) {
			new_header.setVisibility(View.GONE); top_header_db.setVisibility(View.VISIBLE);
			btnHomeDb.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { HomeActivity.this.loadHome(); } });
			// Runs before checkedIn is read, so a check-in older than six hours is cleared first
			// and the checked-in button stays hidden.
			checkoutIfAppropriate();
			boolean checkedIn = false;
			User usr = ((GlobalVars)getApplication()).getUser_2();
			if(usr != null) {
				if(usr.checkedIn) {
					checkedIn = true;
					String youAreCheckedIn = getResources().getString(R.string.you_are_checkedin);
					String tbl = usr.tableName;
					// Fills the %%tno%% placeholder of the resource text with the table name;
					// table "5" would turn "Table %%tno%%" into "Table 5".
					youAreCheckedIn = youAreCheckedIn.replace("%%tno%%", tbl);
					btnCheckedInTable.setText(youAreCheckedIn);
					btnCheckedInTable.setVisibility(View.VISIBLE);
					btnCheckedInTable.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { HomeActivity.this.loadCheckin(false); } });
				}
				else
					btnCheckedInTable.setVisibility(View.GONE);
			}
			// The outlet bar under the dashboard header appears only when the user is not checked
			// in and the app has multiple outlets with one selected.
			boolean hideDbSecBar = true;
			if(!checkedIn) {
				// Check if app is SMO and outlet is selected.
				boolean smo = ((GlobalVars)getApplication()).getSMO();
				if(smo) {
					Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
					if(o != null) {
						btnOutletDb.setText(o.name);
						ll_db_SectionBar.setVisibility(View.VISIBLE);						
						hideDbSecBar = false;
					    btnOutletDb.setOnClickListener(new OnClickListener() { 
					    	@Override 
					    	public void onClick(View v) { 
					    		// Asks for the full outlet list rather than the nearby-only list
					    		// that seeIfOutletSwitchIsNeeded requests.
					    		HomeActivity.this.allOutlets = true;
					    		HomeActivity.this.displayOutletSelectDialog();
					    	} 
					    });
					}
				}
			}
			if(hideDbSecBar)
				ll_db_SectionBar.setVisibility(View.GONE);
    	}
    	else {
    		top_header_db.setVisibility(View.GONE); new_header.setVisibility(View.VISIBLE);
    			btnMenu.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { HomeActivity.this.btnMenuClicked(); } });
    		btnPost.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { HomeActivity.this.loadPost(false); } });
        	btnOrder.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { HomeActivity.this.loadOrder(false); } });
        	btnForm.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { HomeActivity.this.loadCustForm(); } });
        	
        	String secTxt = getResources().getString(R.string.home_icon_txt);
        	tv_newheader.setText(secTxt);
        	// Check if app is SMO and outlet is selected.
			boolean smo = ((GlobalVars)getApplication()).getSMO();
			if(smo) {
				Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
				if(o != null) {
					btnOutlet.setText(o.name);
					btnOutlet.setVisibility(View.VISIBLE);
				}
			}
			// The listener is attached even when the button stays hidden; it only fires once the
			// button has been made visible above.
			btnOutlet.setOnClickListener(new OnClickListener() { 
		    	@Override 
		    	public void onClick(View v) { 
		    		HomeActivity.this.allOutlets = true;
		    		HomeActivity.this.displayOutletSelectDialog();
		    	}
		    });
			
			// The local holds whether ordering is supported, so the order button is hidden when
			// ordering is not offered.
			boolean noOrder = ((GlobalVars)getApplication()).getSupportsOrdering();
			if(!noOrder)    btnOrder.setVisibility(View.GONE);
			boolean noGappDroidLogo = GlobalVars.noGappDroidLogo;
			
			tvHomeHeader.setText(Html.fromHtml(Utility.unescapeSpecialChars(""))); 
			tvHomeHeader.setMovementMethod(LinkMovementMethod.getInstance());
			// Each rich-text view is hidden when its rendered text is empty, so it leaves no blank
			// gap.
			if(tvHomeHeader.getText().length() < 1) tvHomeHeader.setVisibility(View.GONE);
			tvHomeText.setText(Html.fromHtml(Utility.unescapeSpecialChars(""))); 
			tvHomeText.setMovementMethod(LinkMovementMethod.getInstance());
			if(tvHomeText.getText().length() < 1) tvHomeText.setVisibility(View.GONE);
    	}
    	
    	// Opens a fixed web address in whatever browser handles ACTION_VIEW.
    	btnGm.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { 
    		Uri uri = Uri.parse("http://www.appbuilder.example");
    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    		HomeActivity.this.startActivity(intent);
    	} });
    	
    	btn_checkin_ok.setOnClickListener(new OnClickListener() { 
			@Override 
			public void onClick(View v) {
				// OK does nothing until every tick image is visible; these are the images handed
				// to the TextChange watchers attached below.
				if(tick_alias.getVisibility() == View.VISIBLE && tick_mob.getVisibility() == View.VISIBLE && tick_ppl.getVisibility() == View.VISIBLE && tick_table.getVisibility() == View.VISIBLE)
					HomeActivity.this.checkinSuccessful();
			} 
		});
    	
    	btn_checkin_cancel.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { HomeActivity.this.hideCheckinDialog(); } });
    	
    	// The watcher is attached before the stored alias is written in, so the prefilled text
    	// passes through it as if typed.
    	et_alias.addTextChangedListener(new TextChange(this, et_alias, "name", tick_alias)); 
    	// Check existing data.
    	User usr = ((GlobalVars)getApplication()).getUser_2();
    	if(usr != null) {
    		if(usr.alias != null) {
    			// Skips blank stored values and the literal text "null", which can come back from
    			// storage in place of a real value.
    			String existingName = usr.alias.trim();
    			if(existingName.length() > 0 && !existingName.toLowerCase().equals("null"))
    				et_alias.setText(usr.alias);
    		}
    	}
    	
    	et_mob.addTextChangedListener(new TextChange(this, et_mob, "mobile", tick_mob));
     	// Same prefill rule for the mobile number: trimmed, non-empty and not the text "null".
     	if(usr != null) {
    		if(usr.mobileNumber != null) {
    			String existingMob = usr.mobileNumber.trim();
    			if(existingMob.length() > 0 && !existingMob.toLowerCase().equals("null"))
    				et_mob.setText(usr.mobileNumber);
    		}
    	}
    	
    	et_ppl.addTextChangedListener(new TextChange(this, et_ppl, "number", tick_ppl)); 
    	et_table.addTextChangedListener(new TextChange(this, et_table, "table", tick_table));
	}
    
	/**
	 * Restarts this same screen with CLEAR_TOP and finishes the current instance; no back-page
	 * entry is pushed, so home never points back to itself.
	 */
	public void loadHome() {
		try {            
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", HomeActivity.class.getName());						
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		catch(Exception e) {
			showAlert("Exception occurred on Post click - " + e.getMessage());
		}
	}
	
	/**
	 * backInduced is true when backClicked replays a stored page, so no new entry is pushed and
	 * going back does not loop between two screens. Every load method below follows the same
	 * start-then-finish pattern.
	 */
	public void loadAlerts(boolean backInduced) {
		try { if(!backInduced) pushBackPage();           
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingAlertsActivity.class.getName());						
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		catch(Exception e) {
			showAlert("Exception occurred on Alerts click - " + e.getMessage());
		}
	}
	
	public void loadPost(boolean backInduced) {
		try {
			if(!backInduced) pushBackPage(); 
			
			((GlobalVars)this.getApplication()).setPostOperation(2);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());						
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		catch(Exception e) {
			showAlert("Exception occurred on Post click - " + e.getMessage());
		}
	}
	
	public void loadOrder(boolean backInduced) {
		try {
			if(!backInduced) pushBackPage();
		    
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    ((GlobalVars)this.getApplication()).setOrderOperation(0);
			intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());						
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		catch(Exception e) {
			showAlert("Exception occurred on Order click - " + e.getMessage());
		}
	}
	
	/**
	 * Shows the generic error string resource instead of the passed text. Ok closes the dialog and
	 * finishes the activity, so any failed navigation ends this screen.
	 */
	public void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		msg = getResources().getString(R.string.g_err_msg);		
		builder.setMessage(msg)
		       .setCancelable(false)
		       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		                HomeActivity.this.finish();
		           }
		       });		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows the given text as-is and only closes the dialog, leaving the activity open.
	 */
	public void showAlert2(String msg) {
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
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// Apps with a dashboard get no options menu, because the dashboard grid replaces it.
		boolean hasDb = ((GlobalVars)getApplication()).appHasDb();
    	if(!hasDb)
    		getMenuInflater().inflate(R.layout.menu, menu);
    	return true;
	}
	
	@Override
    public boolean onPrepareOptionsMenu (Menu menu) {
		boolean hasDb = ((GlobalVars)getApplication()).appHasDb();
    	// Removes items that the app's global switches or features rule out; removed items stay
    	// gone for the rest of this menu's life, which is why later lookups check findItem for
    	// null.
    	if(!hasDb) {
    		// Some of the menu items can be turned off.
    		if(GlobalVars.noSecurity)
    			menu.removeItem(R.id.menuItemLogout);
    		if(GlobalVars.noAbout)
    			menu.removeItem(R.id.menuItemAboutUs);
    		if(GlobalVars.noContact)
    			menu.removeItem(R.id.menuItemContactUs);
    		if(GlobalVars.noPolicy)
    			menu.removeItem(R.id.menuItemPolicy);
    		
    		// If app does not support ordering the Order History Item is not required
    		boolean supsOrdering = ((GlobalVars)this.getApplication()).getSupportsOrdering();
    		if(!supsOrdering)
    			menu.removeItem(R.id.menuItemReorder);
    		
    		// Check if app is SMO and has changeOutlet.
    		boolean smo = ((GlobalVars)this.getApplication()).getSMO();
    		if(!smo)
    			menu.removeItem(R.id.menuItemChangeOutlet);
    		
    		// Set title of Updates.
    		ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
    		if(smo) {
    			Outlet o = ((GlobalVars)this.getApplication()).getSelectedOutlet();
    			// If no outlet is selected, dps stays empty and all three update items are
    			// removed.
    			if(o != null)
    				dps = ((GlobalVars)this.getApplication()).getDpages(o.id);
    		}
    		else
    			dps = ((GlobalVars)this.getApplication()).getDpages();
    		if(dps.size() > 0) {
    			String ttl = dps.get(0).title;
    			if(menu.findItem(R.id.menuItemUpdates1) != null)
    				menu.findItem(R.id.menuItemUpdates1).setTitle(ttl);
    			
    			if(dps.size() > 1) {
        			ttl = dps.get(1).title;
        			if(menu.findItem(R.id.menuItemUpdates2) != null)
        				menu.findItem(R.id.menuItemUpdates2).setTitle(ttl);
        		
        			if(dps.size() > 2) {
            			ttl = dps.get(2).title;
            			if(menu.findItem(R.id.menuItemUpdates3) != null)
            				menu.findItem(R.id.menuItemUpdates3).setTitle(ttl); 
            		}
        			else{
        				if(menu.findItem(R.id.menuItemUpdates3) != null)
        					menu.removeItem(R.id.menuItemUpdates3);
	    			}
	    		}
        		else {
        			if(menu.findItem(R.id.menuItemUpdates2) != null)
        				menu.removeItem(R.id.menuItemUpdates2);
        			if(menu.findItem(R.id.menuItemUpdates3) != null)
        				menu.removeItem(R.id.menuItemUpdates3);
        		}
    		}
    		else {
    			if(menu.findItem(R.id.menuItemUpdates1) != null)
    				menu.removeItem(R.id.menuItemUpdates1);
    			if(menu.findItem(R.id.menuItemUpdates2) != null)
    				menu.removeItem(R.id.menuItemUpdates2);
    			if(menu.findItem(R.id.menuItemUpdates3) != null)
    				menu.removeItem(R.id.menuItemUpdates3);
    		}
    	}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Menuitems are dynamic.
    	int dpId;
    	// The page list is rebuilt the same way as in onPrepareOptionsMenu, so Updates1 to
    	// Updates3 map to the same indices that supplied their titles.
    	boolean smo = ((GlobalVars)this.getApplication()).getSMO();
		ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
		if(smo) {
			Outlet o = ((GlobalVars)this.getApplication()).getSelectedOutlet();
			if(o != null)
				dps = ((GlobalVars)this.getApplication()).getDpages(o.id);
		}
		else
			dps = ((GlobalVars)this.getApplication()).getDpages();
    	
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
            case R.id.menuItemPolicy:
            	loadPolicy(false);
            	break;
            case R.id.menuItemChangeOutlet:
            	allOutlets = true;
            	displayOutletSelectDialog();
            	break;
            case R.id.menuItemUpdates1:
            	// The size checks stop a stale menu item from reading past the end of the list.
            	if(dps.size() > 0) {
            		dpId = dps.get(0).id;
            		loadUpdates(dpId, false);
            	}
            	break;
            case R.id.menuItemUpdates2:
            	if(dps.size() > 1) {
            		dpId = dps.get(1).id;
            		loadUpdates(dpId, false);
            	}
            	break;
            case R.id.menuItemUpdates3:
            	if(dps.size() > 2) {
            		dpId = dps.get(2).id;
            		loadUpdates(dpId, false);
            	}
            	break;
            case R.id.menuItemExit:
            	finish();
            	break;
            // Logout deletes the stored user row and the in-memory user before closing the screen.
            case R.id.menuItemLogout:
            	clearUserData();
            	finish();
            	break;
            default:
                // Do nothing.
        }
        return true;
    }
    
    public void loadAbout(boolean backInduced) {
		try { if(!backInduced) pushBackPage();
            Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setClassName("pkg.gappdroid9017", AboutUsActivity.class.getName());						
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		finish();
    	}
    	catch(Exception e) {
    		showAlert("Exception occurred on About Us click - " + e.getMessage());
    	}
	}
    
    public void loadContact(boolean backInduced) {
		try { if(!backInduced) pushBackPage();
			Intent intent = new Intent(Intent.ACTION_VIEW);
	    	intent.setClassName("pkg.gappdroid9017", ContactUsActivity.class.getName());						
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();            		
    	}
    	catch(Exception e) {
    		showAlert("Exception occurred on Contact Us click - " + e.getMessage());
    	}
	}
    
    public void loadPolicy(boolean backInduced) {
		try { if(!backInduced) pushBackPage();            	
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setClassName("pkg.gappdroid9017", PolicyActivity.class.getName());						
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		finish();            		
    	}
    	catch(Exception e) {
    		showAlert("Exception occurred on Policy click - " + e.getMessage());
    	}
	}
    
    /**
     * Has three paths: reuse a stored id that the server has not acknowledged, store and send an
     * id the registrar already holds, or start a new registration. Any exception, including the
     * device check failing, is appended to outMsg.
     */
    public void performGCMRegistration() {    	
    	boolean noGCM = true;
    	try {
    		User usr = ((GlobalVars)this.getApplication()).getUser_2();
    		// Is Reg Id in DB?
    		String regId = "";
    		if(usr.gcmRegId != null) {
    			// The stored id counts only when it is non-empty and not the text "null".
    			if(usr.gcmRegId.length() >= 1 && !usr.gcmRegId.toLowerCase().equals("null"))
    				noGCM = false;
    		}
    		
    		if(noGCM) {
    			// Make sure the device has the proper dependencies.
    			GCMRegistrar.checkDevice(this);
    			regId = GCMRegistrar.getRegistrationId(this);    			
    			// An empty id from the registrar means the device is not registered. register() is
    			// asynchronous, and the new id arrives through the registrar's callbacks rather
    			// than here.
    			if (regId.equals("")) {
    			    // Registration is not present, register now with GCM			
    				notGettingNewGCM = false;
    				GCMRegistrar.register(this, GlobalVars.GCMSenderId);
    			}
    			else {
    				// Save the existing id to DB and send it to the server.
    				SendRegIdAsyncTask task = new SendRegIdAsyncTask();
        	        // The second argument makes SendRegIdAsyncTask write the id to the local table
        	        // before sending it.
        	        task.execute(new String[] { regId, "alsowritetodb" });
    			}
    		}
    		else {
    			// A stored id is resent only until updateRegIdFlag records that the server
    			// accepted it.
    			if(!usr.gcmRegIdSentToServer) {
    				SendRegIdAsyncTask task = new SendRegIdAsyncTask();
        	        task.execute(new String[] { usr.gcmRegId });
        	        String gcmRegId = usr.gcmRegId;
    			}
    		}
    	}
    	catch(Exception e) {
    		outMsg += "Exception occurred in performGCMRegistration() - " + e.getMessage() + "\n\n";
    	}    	
    }
    
    /**
     * Deletes this app's row from the local user table, closes the database and clears the
     * in-memory user, so later getUser_2 calls see no user.
     */
    public void clearUserData() {
    	SQLiteDatabase gdDB = ((GlobalVars)this.getApplication()).getGdDB();	
		String usrTable = ((GlobalVars)this.getApplication()).getUsrTableName();
		int aid = ((GlobalVars)this.getApplication()).APP_ID;
		gdDB.execSQL("DELETE FROM  " + usrTable + " WHERE appId = " + aid + ";");
		((GlobalVars)this.getApplication()).closeGdDB();
		
		User usr = null;
		((GlobalVars)this.getApplication()).setUser(usr);
    }
    
    /**
     * Runs on a SendRegIdAsyncTask worker thread. It posts the app id, key, registration id and
     * the device's email and mobile number, each falling back to "" when unknown, and leaves the
     * outcome in outStatus through contactServer.
     */
    public void sendRegIdToSrv(String regId) {    	
    	User usr = ((GlobalVars)this.getApplication()).getUser_2();
    	// Send request to server.
		String aid = Integer.toString(usr.appId);
		String key = usr.key;    	
		String email;
		if(UserEmailFetcher.getEmail(appContext) == null)
			email = "";
		else
			email = UserEmailFetcher.getEmail(appContext);
		String mobile;
		if(UserEmailFetcher.getMobileNumber(appContext) == null)
			mobile = "";
		else
			mobile = UserEmailFetcher.getMobileNumber(appContext);
		
		String requestUrl = "http://" + ((GlobalVars)this.getApplication()).getServerUrl();
		requestUrl += "/index.php?r=appJSON/setGcmRegId";
		HttpPost pst = new HttpPost(requestUrl);
		try {
			((GlobalVars)this.getApplication()).setUser(usr);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("appid", aid));
			nameValuePairs.add(new BasicNameValuePair("key", key));
			nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", regId));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
			pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			contactServer(pst);
		}
		catch(Exception ex) { outMsg += "Exception occurred in HomeActivity.sendRegIdToSrv() - " + ex.getMessage() + "\n\n"; }
    }
    
    /**
     * Reads the whole reply by joining lines without separators, parses it as JSON and compares
     * the lower-cased status with GlobalVars' success and error words. A status matching neither
     * leaves outStatus unchanged and returns false.
     */
    public boolean contactServer(HttpPost pst) {    	
    	boolean retVal = false;
   		String resp = "";
    	DefaultHttpClient client = new DefaultHttpClient();
    	try {
        	HttpResponse execute = client.execute(pst);
            InputStream content = execute.getEntity().getContent();
            BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
            String s = "";
            while ((s = buffer.readLine()) != null)                       
                resp += s;
            buffer.close();
            
            JSONObject wholeJson = new JSONObject(resp);
            String status = wholeJson.getString("status");            
            if(status.toLowerCase().equals(((GlobalVars)this.getApplication()).getJsonSuccessStatus())) {
            	retVal = true;
            	outStatus = 1;
            }
            else if(status.toLowerCase().equals(((GlobalVars)this.getApplication()).getJsonErrorStatus())) {
            	String errMsg = wholeJson.getString("message");
            	outStatus = -1;
            	// The server's message is appended to outMsg with no separator, so it runs
            	// directly after earlier text.
            	outMsg += errMsg;
            }            
        }
    	catch(Exception e) {
    		outStatus = -1;
    		outMsg += "Exception occurred in HomeActivity.contactServer() - " + e.getMessage() + "\n\n";
    		retVal = false;
    	}
    	finally {
    		// Each call creates its own client, so its connection manager is shut down here
    		// whether the request succeeded or threw.
    		client.getConnectionManager().shutdown();
    	}
    	return retVal;
    }
    
    /**
     * The number of arguments picks the mode: one sends a stored id, and two with "alsowritetodb"
     * stores the id first. Any other count, or a different second word, does nothing, and
     * onPostExecute then reacts to whatever outStatus already holds.
     */
    private class SendRegIdAsyncTask extends AsyncTask<String, Void, String> {
		
    	@Override
        protected String doInBackground(String... stuff) {
			 String response = ""; 
	         try {
	        	String regId = "";	        	 
	        	switch(stuff.length) {
	        		case 1: // Send to server
	        			regId = stuff[0];	        			
	        			sendRegIdToSrv(regId);
	        		break;
	        		case 2: // Save to DB, and on success send to server.
	        			if(stuff[1].toLowerCase().equals("alsowritetodb")) {
	        				regId = stuff[0];
		    				// Sends only after the local write succeeds; a failed write sets -1,
		    				// so onPostExecute reports a failure.
		    				if(writeRegIdToDB(regId))
		    					sendRegIdToSrv(regId);
		    				else
		    					outStatus = -1;
	        			}
	        		break;
	        		default:	// Do nothing.
	        	}  
	        }
	  		 catch(Exception e) {	  			
	  			 outMsg += "Exception occurred in SendRegIdAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
	        }
	  		 return response;
        }

		@Override
        protected void onPostExecute(String result) {
			 try {
			   switch(outStatus) {
			   		// Success marks the id as sent, so the next performGCMRegistration skips
			   		// resending; every other status shows the generic error.
			   		case 1:		// Success
			   			updateRegIdFlag();			   			
			   		break;
			   		case -1:	// Error
			   			gcmRegFailure();
			   		break;
			   		default:
			   			gcmRegFailure();
			   }
			 }
			 catch(Exception ex) { outMsg += "Exception occurred in SendRegIdAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n"; }
		}
    }
    
    /**
     * Reports a registration failure with the generic message; unlike showAlert, the activity
     * stays open.
     */
    public void gcmRegFailure() {
		// outStatus == -1 (error), 0 (not done) and 
		// 1 (success)   not possible because then execution wouldn't have
		// gone inside this function.
    	showAlert2(getResources().getString(R.string.g_err_msg));
	}    
    
    /**
     * Saves the id to the local user table and the in-memory user. Returns true only if both steps
     * finish without an exception, in which case the error text goes to outMsg.
     */
    public boolean writeRegIdToDB(String regId) {  
    	boolean retVal = false;    	
    	
  		try {
  			SQLiteDatabase gdDB = ((GlobalVars)this.getApplication()).getGdDB();	
  			String usrTable = ((GlobalVars)this.getApplication()).getUsrTableName();			    			
  			String aid = Integer.toString(((GlobalVars)this.getApplication()).APP_ID);
  			  			
  			gdDB.execSQL("UPDATE " + usrTable + " SET gcmRegId = '" + regId + "' WHERE appId = " + aid + ";");
  			((GlobalVars)this.getApplication()).closeGdDB();
  			
  			User usr = ((GlobalVars)this.getApplication()).getUser_2();
  			usr.gcmRegId = regId;
  			((GlobalVars)this.getApplication()).setUser(usr);
  			  			
  			retVal = true;
  		}
  		catch(Exception e) {
  			outMsg += "Exception occurred in HomeActivity.writeRegIdToDB() - " + e.getMessage() + "\n";
  		}
    	return retVal;
	}
    
    /**
     * Records in both the database and memory that the server accepted the id, which is the flag
     * performGCMRegistration checks.
     */
    public void updateRegIdFlag() {    	
    	try {
  			SQLiteDatabase gdDB = ((GlobalVars)this.getApplication()).getGdDB();	
  			String usrTable = ((GlobalVars)this.getApplication()).getUsrTableName();			    			
  			String aid = Integer.toString(((GlobalVars)this.getApplication()).APP_ID);
  			  			
  			gdDB.execSQL("UPDATE " + usrTable + " SET gcmRegIdSentToServer = 1 WHERE appId = " + aid + ";");
  			((GlobalVars)this.getApplication()).closeGdDB();
  			
  			User usr = ((GlobalVars)this.getApplication()).getUser_2();
  			usr.gcmRegIdSentToServer = true;
  			((GlobalVars)this.getApplication()).setUser(usr);
  		}
  		catch(Exception e) {
  			outMsg += "Exception occurred in HomeActivity.updateRegIdFlag() - " + e.getMessage() + "\n";
  		}
	}
    
	/**
	 * An open check-in overlay takes priority over navigation. Otherwise it reads the stored back
	 * page from GlobalVars: with none, it asks before closing the app; otherwise it replays that
	 * page with backInduced true. An unrecognised page name does nothing.
	 */
	public void backClicked() {
		if(checkinDialogOpen)
			hideCheckinDialog();
		else {
			PrevPage pg = ((GlobalVars)this.getApplication()).getBackPage();
			if(pg == null) {
				new AlertDialog.Builder(HomeActivity.this)
				.setTitle(R.string.bk_title)
				.setMessage(R.string.bk_txt)
				.setPositiveButton(R.string.bk_yes, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        // Yes button clicked: close the app.
					    HomeActivity.this.finish();
				    }
				 })
				.setNegativeButton(R.string.bk_no, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    }
				 })
				 .show();
			}
			else {
				// Names are matched after trimming and lower-casing, so " Home " and "home" both
				// reopen this screen.
				if(pg.pageName.trim().toLowerCase().equals("home")) {  			
					loadHome();
				}
				else if(pg.pageName.trim().toLowerCase().equals("about")) {  			
					loadAbout(true);
				}
				else if(pg.pageName.trim().toLowerCase().equals("contact")) {  			
					loadContact(true);
				}
				else if(pg.pageName.trim().toLowerCase().equals("policy")) {
					loadPolicy(true); 
				}
				else if(pg.pageName.trim().toLowerCase().equals("alerts")) {
					loadAlerts(true); 
				}
				else if(pg.pageName.trim().toLowerCase().equals("posts")) {
					loadPost(true);
				}
				else if(pg.pageName.trim().toLowerCase().equals("specific-post")) {    // For individual Posts.
					loadUpdates(pg.postId, true);
				}
				else if(pg.pageName.trim().toLowerCase().equals("cart")) {
					loadOrder(true); 
				}
				else if(pg.pageName.trim().toLowerCase().equals("past-orders")) {
					loadPastOrders(true); 
				}
				else if(pg.pageName.trim().toLowerCase().equals("image-switcher")) {
					loadImageSwitcher(true);
				}
				else if(pg.pageName.trim().toLowerCase().equals("checkin")) {
					loadCheckin(true);
				}
				else if(pg.pageName.trim().toLowerCase().equals("loyalty")) {
					loadLoyalty(true);
				}
			}
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the back key is consumed; returning false for other keys leaves them to default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	backClicked();
        	handled = true;
        }
        return handled;
    }
	
	/**
	 * The single empty argument is ignored by doInBackground.
	 */
	public void callAsyncTask() {
  	  LoadingUffAsyncTask task = new LoadingUffAsyncTask();
      task.execute(new String[] { "" });
	}
	
	public void loadFailed() {
		// Keeping it empty as of now.
	}
	
	/**
	 * Falls back to the database user when none is in memory. With no user at all it sends
	 * nothing, so outStatus keeps its value and the task normally reports loadFailed.
	 */
	public void getUff() {
		User usr = ((GlobalVars)this.getApplication()).getUser_2();
		if(usr == null) {
			// Try getting it from DB. If not, something wrong.
			GlobalVars gv = (GlobalVars)getApplication();
			usr = Utility.getUserFromDb(gv);
		}
		if(usr != null) {			
			String aid = Integer.toString(usr.appId);
	    	// The key is sent as "" unless the stored key is non-empty and not the text "null".
	    	String key = "";
	    	if(usr.key != null)
	    		if(usr.key.length() > 0)
	    			if(!usr.key.toLowerCase().equals("null"))
	    				key = usr.key;
	    	boolean smo = ((GlobalVars)getApplication()).getSMO();
	    	String requestUrl = "http://" + ((GlobalVars)getApplication()).getServerUrl();
	    	requestUrl += "/index.php?r=appJSON/getUff";
	    	HttpPost pst = new HttpPost(requestUrl);
	        try {
	          	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	          	// For multiple-outlet apps with a selected outlet, a fresh list is made so "oid"
	          	// is the first field; the constructor sizes are only capacity hints.
	          	if(smo) {
		          	Outlet o = ((GlobalVars)this.getApplication()).getSelectedOutlet();
					if(o != null) {
						String oidStr = Integer.toString(o.id);
						nameValuePairs = new ArrayList<NameValuePair>(5);
						nameValuePairs.add(new BasicNameValuePair("oid", oidStr));
					}
	          	}
	          	nameValuePairs.add(new BasicNameValuePair("appid", aid));
	          	nameValuePairs.add(new BasicNameValuePair("formFor", formFor)); 
	          	nameValuePairs.add(new BasicNameValuePair("pid", pid));
	          	nameValuePairs.add(new BasicNameValuePair("key", key));
	          	pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            contactServerUff(pst);
	        }
	        catch(Exception e) {
	            outStatus = -1;
	        }	        
		}
	}
	
	/**
	 * Parses the settings reply. A success status builds the Uff, then optionally the
	 * Make-It-Your-Way model and dashboard items, stores the Uff globally and sets outStatus to 1
	 * last. A missing required key throws first, leaving outStatus as it was.
	 */
	public boolean contactServerUff(HttpPost pst) {
		boolean retVal = false;
   		String resp = "";
    	DefaultHttpClient client = new DefaultHttpClient();
    	try {
        	HttpResponse execute = client.execute(pst);        	
            InputStream content = execute.getEntity().getContent();
            BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
            String s = "";
            while ((s = buffer.readLine()) != null)
                resp += s;
            buffer.close();
            
            JSONObject wholeJson = new JSONObject(resp);            
            String status = wholeJson.getString("status");
            if(status.toLowerCase().equals(((GlobalVars)this.getApplication()).getJsonSuccessStatus())) {
            	String msg = wholeJson.getString("message");
            	String sf = wholeJson.getString("supportsForm");
            	// Only "1" counts as form support; then all sixteen form descriptors must be
            	// present, because getString throws on a missing key.
            	if(sf.trim().equals("1")) {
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
            	}
            	else {            		
            		uff = new Uff(false, "Does not support Form - " + msg);
            	}
            	// Check for MakeItYourWay.
            	if(wholeJson.has("hasMyw")) {
            		String supportsMyw = wholeJson.getString("hasMyw");
            		if(supportsMyw.trim().equals("1")) {
            			// The myw value is itself a JSON string, so it is read with getString and
            			// parsed a second time.
            			String mywJsonStr = wholeJson.getString("myw");
            			JSONObject mywJson = new JSONObject(mywJsonStr);
            			setupMyw(mywJson);
            			hasMakeItYourWay = true; 
            		}
            	}
            	// Check for Dashboard.
            	if(wholeJson.has("hasDashboard")) {
            		String supportsDashboard = wholeJson.getString("hasDashboard");
            		// The dashboard is turned on only when dbJson has a non-empty items array; an
            		// empty array keeps hasDashboard false, and handleDashboard then shows the
            		// regular home section.
            		if(supportsDashboard.equals("1")) {
            			if(wholeJson.has("dbJson")) {
                			String dbJsonStr = wholeJson.getString("dbJson");
                			JSONObject dbJson = new JSONObject(dbJsonStr);
                			if(dbJson.has("items")) {
        	        			JSONArray dbArr = new JSONArray(dbJson.getString("items"));
        	        			if(dbArr.length() > 0) {
        	        				hasDashboard = true;
        	        				dbItems = Utility.getDbItems(dbArr);
        	        			}
        	        		}
                		}
            		}
            	}
            	
            	((GlobalVars)this.getApplication()).setUff(uff);
            	outStatus = 1;
            }
            else if(status.toLowerCase().equals(((GlobalVars)this.getApplication()).getJsonErrorStatus())) {
            	String errMsg = wholeJson.getString("message");
            	outMsg += errMsg;
            	outStatus = -1;
            	retVal = false;
            }            
        }
    	catch(Exception e) {
    		Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			String s = writer.toString();
	         outMsg += "Unhandled Exception occurred while loading UFF in HomeActivity.contactServerUff() - " + e.getMessage() + "\n\n StackTrace - " + s + "\n\n";
    		retVal = false;
    	} finally {
    		client.getConnectionManager().shutdown();
    	}
    	return retVal;
    }
	
	/**
	 * Runs on the UI thread after a successful fetch. The form button and its separators appear
	 * only when the server enabled the form, and the builder is drawn only when ordering is also
	 * supported.
	 */
	public void uffLoadSuccessful() {
		loading_img.setVisibility(View.GONE);
		if(uff.supportsForm) {
			btnForm.setText(uff.btnText);
			btnForm.setVisibility(View.VISIBLE);
			ls1.setVisibility(View.VISIBLE); ls2.setVisibility(View.VISIBLE);
		}
		if(hasMakeItYourWay) {
    		boolean supsOrdering = ((GlobalVars)this.getApplication()).getSupportsOrdering();
    		if(supsOrdering)
    			loadMyw();
    	}
		
		// Dashboard handling.
		handleDashboard();
		
		// Send a pending checkout to the server.
		callSendCheckoutAsyncTask();
	}
	
	/**
	 * Sections are added in array order, and that position is the index used by every section map
	 * and by currentSection. An exception stops parsing, leaving myw with the sections already
	 * added.
	 */
	public void setupMyw(JSONObject mywJson) {
		try { 
			String id = mywJson.getString("id");
			String hdr = mywJson.getString("header");
			String ftr = mywJson.getString("footer");
			String vbt = mywJson.getString("vegBillTitle");
			String nbt = mywJson.getString("nonVegBillTitle");
			String vp = mywJson.getString("vegPrice");
			String np = mywJson.getString("nonVegPrice");
			String c = mywJson.getString("currency");
			myw = new MakeItYourWay(id, hdr, ftr, vbt, nbt, vp, np, c);			
			
			JSONArray mywSections = new JSONArray(mywJson.getString("mywSections")); 
			MakeItYourWaySection sec;
			JSONObject secJ;
			if(mywSections.length() > 0) {
				for(int i = 0; i < mywSections.length(); i++) {
					secJ = mywSections.getJSONObject(i);
					sec = getMywSection(secJ);
					myw.addSection(sec);
				}
			}
		}
		catch (Exception e) { 
			outMsg += "Exception occurred in HomeActivity.setupMyw() - " + e.getMessage() + "\n"; 
		}
	}
	
	/**
	 * If a header field is missing, an empty section is returned; if an ingredient fails, the
	 * section keeps the ingredients read before it.
	 */
	public MakeItYourWaySection getMywSection(JSONObject secJ) {		
		MakeItYourWaySection sec = new MakeItYourWaySection();
		try {
			String id = secJ.getString("id");
			String hdr = secJ.getString("header");
			String ftr = secJ.getString("footer");
			String bt = secJ.getString("billTitle");
			String st = secJ.getString("sectionType");
			String c = secJ.getString("cutoff");
			String so = secJ.getString("sortOrder");			
			sec = new MakeItYourWaySection(id, hdr, ftr, bt, st, c, so);
			
			JSONArray ings = new JSONArray(secJ.getString("ingredients")); 
			Ingredient ing;
			JSONObject ingJ;
			if(ings.length() > 0) {
				for(int i = 0; i < ings.length(); i++) {
					ingJ = ings.getJSONObject(i);
					ing = getIngredient(ingJ);
					sec.addIngredient(ing);
				}
			}
		}
		catch(Exception e) {
			outMsg += "Exception occurred in HomeActivity.getMywSection() - " + e.getMessage() + "\n";
		}
		return sec;
	}
	
	/**
	 * A failure returns a default Ingredient rather than null, so callers can always add the
	 * result.
	 */
	public Ingredient getIngredient(JSONObject ingJ) {		
		Ingredient ing = new Ingredient();
		try {
			String id = ingJ.getString("id");
			String ttl = ingJ.getString("title");
			String pr = ingJ.getString("extraPrice");
			String veg = ingJ.getString("isVeg");
			String so = ingJ.getString("sortOrder");
			ing = new Ingredient(id, ttl, pr, veg, so);			
		}
		catch(Exception e) {
			outMsg += "Exception occurred in HomeActivity.getIngredient() - " + e.getMessage() + "\n";
		}
		return ing;
	}
	
	// Builds the UI.
	public void loadMyw() {
		// Builds one container tagged "order" holding the optional header, one tappable layout per
		// section, an instructions box, the optional footer and a button row. submitMyw and
		// backToMyw find that container by its tag to hide or show it.
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        lparams.setMargins(10, 10, 10, 0); 
        LinearLayout.LayoutParams footerLparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        footerLparams.setMargins(20, 20, 20, 20);
        
		LinearLayout llOrder = new LinearLayout(this);
		LinearLayout.LayoutParams llOrderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llOrderParams.setMargins(0, 0, 0, 0);
		llOrder.setLayoutParams(llOrderParams);
		llOrder.setOrientation(LinearLayout.VERTICAL);  // This layout is for Make your own order
		llOrder.setTag("order");  // Setting the tag. Will be required for hiding the individual sections.
		
		if(myw.header != null) {
			if(myw.header.trim().length() > 0) {		
				LinearLayout.LayoutParams tvlparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		        tvlparams.setMargins(0, 0, 0, 10);
				TextView tv = new TextView(this);
				tv.setLayoutParams(tvlparams);
				tv.setText(Html.fromHtml(Utility.unescapeSpecialChars(myw.header)));
				tv.setTextColor(getResources().getColor(R.color.regular_txt));
				tv.setTextSize(15);
		        llOrder.addView(tv);
			}
		}
		int curSec = 0;
		// Sections.
		for(MakeItYourWaySection sec : myw.sections) {
			LinearLayout ll = new LinearLayout(this);
			LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llparams.setMargins(0, 10, 0, 10);
			ll.setLayoutParams(llparams);
			// Setting background only for the layouts in the sections.
			ll.setBackgroundResource(curSec % 2 == 1 ? R.drawable.myw_bg_alt : R.drawable.myw_bg); 
			ll.setOrientation(LinearLayout.VERTICAL);
			// The integer tag is the section's index; the click handler turns it into the
			// currentSection key.
			ll.setTag(curSec);		// Setting the tag to track the section.
			
			if(sec.header != null) { if(sec.header.trim().length() > 0) {
				// Only the first five sections get their own icon; later sections keep the first
				// icon.
				int secImgId = R.drawable.myw_0;
				switch(curSec) {
					case 0: secImgId = R.drawable.myw_0; break;
					case 1: secImgId = R.drawable.myw_1; break;
					case 2: secImgId = R.drawable.myw_2; break;
					case 3: secImgId = R.drawable.myw_3; break;
					case 4: secImgId = R.drawable.myw_4; break;
				}
				TextView tv = new TextView(this);
				tv.setLayoutParams(footerLparams);
				tv.setText(Html.fromHtml(Utility.unescapeSpecialChars(sec.header)));
				tv.setTextColor(getResources().getColor(R.color.app_bg));
				tv.setTextSize(15);
				tv.setCompoundDrawablesWithIntrinsicBounds(0,0,secImgId,0);
		        ll.addView(tv);	        
			}}
			
			// The section's dialog is built now and stored under its index, so a tap only needs a
			// map lookup.
			addSectionAlertDialog(curSec, sec);
			
			// Section Ingredients.
			TextView tvIngs = new TextView(this);
			LinearLayout.LayoutParams llSecIngsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);	 
			llSecIngsParams.setMargins(20, 5, 20, 15);			
			tvIngs.setLayoutParams(llSecIngsParams);
			tvIngs.setTextColor(getResources().getColor(R.color.app_bg));
			tvIngs.setTextSize(15);
			tvIngs.setPadding(15, 15, 15, 15);
			tvIngs.setBackgroundResource(R.drawable.myw_ing_bg);
			// Hidden until the first selection; updateSelectedValues shows it and fills it.
			tvIngs.setVisibility(View.GONE);
			tvIngs.setTag("ings");   // Setting separate tag, so that I can get the proper view while adding ings to the section, later.
			ll.addView(tvIngs);
			
			// Section Price.
			TextView tvExtraPr = new TextView(this);
			LinearLayout.LayoutParams llExtPrParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
			llExtPrParams.setMargins(20, 5, 20, 15);			
			tvExtraPr.setLayoutParams(llExtPrParams);
			tvExtraPr.setTextColor(getResources().getColor(R.color.app_bg));
			tvExtraPr.setTextSize(15);
			tvExtraPr.setPadding(15, 15, 15, 15);
			tvExtraPr.setBackgroundResource(R.drawable.myw_price_bg);
			tvExtraPr.setVisibility(View.GONE);
			tvExtraPr.setTag("price");
			// The price view stays hidden unless getSectionExtraPrice returns more than zero.
			ll.addView(tvExtraPr);
			
			if(sec.footer != null) {
				if(sec.footer.trim().length() > 0) {
					TextView tv = new TextView(this);
					tv.setLayoutParams(footerLparams);
					tv.setText(Html.fromHtml(Utility.unescapeSpecialChars(sec.footer)));
					tv.setTextColor(getResources().getColor(R.color.app_bg));
					tv.setTextSize(15);
			        ll.addView(tv);    
				}
			}
			
			// A tap makes this section current, opens its dialog and then finds its "ings" and
			// "price" text views, so later dialog clicks write into this section's views. Finding
			// them after show() still works because dialog clicks are handled later on the same
			// thread.
			ll.setOnClickListener(new OnClickListener() {
			    public void onClick(View view) {
			        // Get tag to track the section.
			    	Object tg = view.getTag();
			    	if(tg != null) {
			    		currentSection = tg.toString();
			    		AlertDialog alert = secAlertDialogs.get(tg.toString());
			    		alert.show();
			    		// The button styling is wrapped in try, so a dialog without one of these
			    		// buttons still opens.
			    		try {
							((Button)alert.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
							((Button)alert.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.app_bg));
							((Button)alert.findViewById(android.R.id.button1)).setTextSize(18);
							((Button)alert.findViewById(android.R.id.button2)).setBackgroundResource(R.drawable.btn_dialog_selector);
							((Button)alert.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.app_bg));
							((Button)alert.findViewById(android.R.id.button2)).setTextSize(18);
						}
						catch(Exception e) {
							// ToDo: Log.
						}
			    		String msg = "";
			    		msg += "ll has " + ((ViewGroup)view).getChildCount() + " children.\n";
			    		for(int itemPos = 0; itemPos < ((ViewGroup)view).getChildCount(); itemPos++) {
			                View vw = ((ViewGroup)view).getChildAt(itemPos);
			                // Matching on the simple class name picks out plain TextViews only;
			                // the header and footer views have no tag and are passed over.
			                switch(vw.getClass().getSimpleName())
			                {
			                    case "TextView":
			                		Object childTg = vw.getTag();
			                        if(childTg != null) {
			                        	if (childTg.toString().equals("ings")) {
			                        		currentTV = (TextView)vw;
			                        	}
			                        	else if(childTg.toString().equals("price")) {
			                        		currentPriceTV = (TextView)vw;
			                        	}
			                        }
			                        break;
			                }
			            }  			        	
			    	}
			    }
			});
			llOrder.addView(ll);
			curSec++;
		}
		
		TextView tvExtra = new TextView(this);
		tvExtra.setLayoutParams(lparams);
		tvExtra.setText(Html.fromHtml(Utility.unescapeSpecialChars("<b>Additional Instructions:</b>")));
		tvExtra.setTextColor(getResources().getColor(R.color.regular_txt));
		tvExtra.setTextSize(15);
        llOrder.addView(tvExtra);
        
        EditText etExtra = new EditText(this);
		etExtra.setLayoutParams(lparams);
		etExtra.setTextSize(15);
		etExtra.setHint("Specify additional instructions here");    // ToDo: Move to string.xml
		// Multi-line input that stays exactly three lines tall.
		etExtra.setSingleLine(false);  // Extra instructions should be allowed to be multi-line.
		etExtra.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		etExtra.setLines(3);
		etExtra.setMinLines(3);
		etExtra.setMaxLines(3);
		llOrder.addView(etExtra);
		
		if(myw.footer != null) {
			if(myw.footer.trim().length() > 0) {		
				LinearLayout.LayoutParams tvlparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		        tvlparams.setMargins(0, 10, 0, 10);
				TextView tv = new TextView(this);
				tv.setLayoutParams(tvlparams);
				tv.setText(Html.fromHtml(Utility.unescapeSpecialChars(myw.footer)));
				tv.setTextColor(getResources().getColor(R.color.regular_txt));
				tv.setTextSize(15);
		        llOrder.addView(tv);
			}
		}
		
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnParams.setMargins(0, 10, 0, 10); 
		btnParams.gravity = Gravity.CENTER;
		LinearLayout llBtns = new LinearLayout(this);
		llBtns.setLayoutParams(btnParams);
		llBtns.setOrientation(LinearLayout.HORIZONTAL);        
		
		int mywQty = mywQtyIdx + 1;
		LinearLayout.LayoutParams qtylparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        qtylparams.setMargins(0, 0, 20, 0);
		btnQty = new Button(this);
        btnQty.setLayoutParams(qtylparams);
        btnQty.setText(qtyStr + " (" + mywQty + ")");
        btnQty.setTextColor(getResources().getColor(R.color.app_bg));
        btnQty.setBackgroundResource(R.drawable.btn_theme_color_selector);
        btnQty.setOnClickListener(new OnClickListener() {
            public void onClick(View view)
            {
            	// A new dialog is built on each tap, so it always starts at the committed
            	// quantity.
            	AlertDialog qd = getQtyDialog();
				qd.show();
				try {
					((Button)qd.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
					((Button)qd.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.app_bg));
					((Button)qd.findViewById(android.R.id.button1)).setTextSize(18);
				}
				catch(Exception e) {
					// ToDo: Log.
				}
            }
        });
        llBtns.addView(btnQty);
        
        LinearLayout.LayoutParams sublparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        Button btnSub = new Button(this);
        btnSub.setLayoutParams(sublparams);
        btnSub.setText("Preview");    // ToDo: Move to string.xml
        btnSub.setTextColor(getResources().getColor(R.color.app_bg));
        btnSub.setBackgroundResource(R.drawable.btn_theme_color_selector);
        btnSub.setOnClickListener(new OnClickListener() {
            public void onClick(View view)
            {
            	// The button's parent is the button row, and that row's parent is the "order"
            	// container. The loop stores the first EditText, which is the instructions box,
            	// then ends the scan by pushing itemPos to the child count.
            	ViewGroup par = (ViewGroup)view.getParent().getParent();
            	for(int itemPos = 0; itemPos < par.getChildCount(); itemPos++) {
            		View vw = par.getChildAt(itemPos);
	                switch(vw.getClass().getSimpleName())
	                {
	                    case "EditText":
	                    	EditText et = (EditText)vw;
	                    	additionalInstructions = et.getText().toString();
	                    	myw.setAI(additionalInstructions);
	                    	itemPos = par.getChildCount();
	                    	break;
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
	 * The working index starts at the committed one. Only Done copies it back and relabels the
	 * button, so picking index 2 and pressing Done shows "Quantity (3)".
	 */
	public AlertDialog getQtyDialog() { 
		mywTempQtyIdx = mywQtyIdx;        		
		List<String> qtyList = Utility.getQtyArray();      		
		CharSequence[] qtyItems = qtyList.toArray(new CharSequence[qtyList.size()]);
		
		AlertDialog.Builder qtyBuilder = new AlertDialog.Builder(this);
		qtyBuilder.setTitle("Select quantity");															// ToDo: Move to string.xml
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
	 * The three select types give a multi-choice dialog titled with the cutoff, such as "Pick 3
	 * Toppings"; any other type gives a single-choice dialog that closes on a pick. Soft-cutoff
	 * sections also get an Add Extra button and a separate, unlimited extras dialog.
	 */
	public void addSectionAlertDialog(int currSec, MakeItYourWaySection sec) { 		
		List<String> list = new ArrayList<String>();
		for(Ingredient i : sec.ings) {
    		list.add(i.title);
    	}
		Boolean multiSelect = (sec.sectionType.equals("select-any-number") || sec.sectionType.equals("select-specific-number-soft-cutoff") || sec.sectionType.equals("select-specific-number-hard-cutoff"));
		Boolean softCutoff = sec.sectionType.equals("select-specific-number-soft-cutoff");
	   	final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
	   	final boolean[] selected = new boolean[list.size()];
	   	
	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String ttl;
		if(multiSelect)
			ttl = "Pick " + sec.cutoff + " " + sec.billTitle;
		else
			ttl = "Pick a " + sec.billTitle;
	    builder.setTitle(ttl);
	    if(multiSelect) {
	    	builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
	    	    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	    	    	// When the limit is reached, a new check is undone in both the backing array
	    	    	// and the list view, so the selection map and the screen stay in step.
	    	    	if(isChecked && limitForSectionReached()) {
						selected[which] = false;
						((AlertDialog) dialog).getListView().setItemChecked(which, false);
	    	    	}
	    	    	else
	    	    		updateSelectedValues(items[which].toString(), isChecked, false);
	    	    }
	    	});
	    	// A null listener means Done just closes the dialog.
	    	builder.setNegativeButton("Done", null);   // Done is literally reduced to 'close'.
	    	if(softCutoff) {
		    	builder.setPositiveButton("Add Extra", new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int whichButton) {
		    	    	addExtraClicked(); 
		    	    }
		    	});
	    	}
    	}
    	else {
	    	// No row is preselected (-1); choosing a row replaces the section's selection and
	    	// closes the dialog.
	    	builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    	updateSelectedValuesOnlyOne(items[which].toString());
				    dialog.dismiss();
	    	    }
	    	});
    	}
	    AlertDialog alert = builder.create();    	
	    secAlertDialogs.put(Integer.toString(currSec), alert);
	    
	    // Prepare for extra.
    	if(softCutoff) {	    	
	    	final CharSequence[] itemsE = list.toArray(new CharSequence[list.size()]);
	    	final boolean[] selectedE = new boolean[list.size()];
	    	AlertDialog.Builder builderE = new AlertDialog.Builder(this);
			String ttlE = "Add Extra " + sec.billTitle;
		    builderE.setTitle(ttlE);
	    	// Extras picks go to selectedExtraIngs with no cutoff check.
	    	builderE.setMultiChoiceItems(itemsE, selectedE, new DialogInterface.OnMultiChoiceClickListener() {
	    	    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	    	    	updateSelectedValues(itemsE[which].toString(), isChecked, true);
	    	    }
	    	});
	    	builderE.setNegativeButton("Done", null);   // Done is literally reduced to 'close'.
	    	
		    AlertDialog alertE = builderE.create();    	
		    secExtraAlertDialogs.put(Integer.toString(currSec), alertE);
	    } 	    
	}
	
	/**
	 * Updates the chosen map, then redraws the current section's ingredient and price views.
	 * getSelectedIngs also refreshes the section's selected list and veg flag as a side effect.
	 */
	public void updateSelectedValues(String val, Boolean addStr, Boolean extra) {
		if(extra)
			updateSelectedExtraIngs(val, addStr);
		else
			updateSelectedIngs(val, addStr);
		String sIngs = getSelectedIngs();
		if(currentTV != null) {
			if(sIngs.trim().length() > 0) {
				currentTV.setText(sIngs);
				currentTV.setVisibility(View.VISIBLE);
			}
			else {
				currentTV.setText("");
				currentTV.setVisibility(View.GONE);
			}
		}
		if(currentPriceTV != null) {
			BigDecimal exPrice = getSectionExtraPrice();
			MakeItYourWaySection sec = myw.sections.get(Integer.parseInt(currentSection));
			// getSectionExtraPrice returns -1 when nothing is owed, so this check hides the price
			// view in that case as well as for zero.
			if(exPrice.compareTo(new BigDecimal(0)) > 0) {
				if(sec != null) {
					String msg = "Extra " + sec.billTitle + ": " + myw.currency + " " + exPrice.toString();
					currentPriceTV.setText(msg);
					currentPriceTV.setVisibility(View.VISIBLE);
				}
			}
			else {
				currentPriceTV.setText("");
				currentPriceTV.setVisibility(View.GONE);
			}
			// Set extra price for the sections.
			if(sec != null) {
				// The value, including a -1, is stored on the section; submitMyw and
				// getAllSelectedIngs count it only when it is above zero.
				sec.setExtraPrice(exPrice);
			}
		}
	}
	
	/**
	 * Single-choice path. getSelectedIngs is called only for its side effect of rebuilding the
	 * section's selected list and veg flag, and the view shows just the picked title.
	 */
	public void updateSelectedValuesOnlyOne(String val) {
		updateSelectedIng(val);
		getSelectedIngs();
		if(currentTV != null) {
			currentTV.setText(val);
			currentTV.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Does nothing beyond mywValid's alert if a section is empty. The unit price is the veg or
	 * non-veg base price plus every positive section extra; for example, a base of 150 plus extras
	 * of 20 and 0 gives 170, and index 1 (quantity 2) shows a total of 340.
	 */
	public void submitMyw() {
		boolean valid = mywValid();
		if(valid) {
			BigDecimal totPrice = new BigDecimal(0);
			// The order counts as veg only if every section is veg; one non-veg section switches
			// it for good in this loop.
			myw.setIsVeg(true);
			for(MakeItYourWaySection sec : myw.sections) {
				if(myw.isVeg)
					if(!sec.isVeg)
						myw.setIsVeg(false);
				
				if(sec.extraPrice.compareTo(new BigDecimal(0)) > 0)
				totPrice = totPrice.add(sec.extraPrice);
			}
			if(myw.isVeg)
				totPrice = totPrice.add(myw.vegPrice);
			else
				totPrice = totPrice.add(myw.nonVegPrice);
			// The unit price is stored on myw, so addMywToCart can multiply it later without
			// recomputing.
			myw.setPrice(totPrice);
			
			LinearLayout.LayoutParams lparamsTop = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lparamsTop.setMargins(0, 0, 0, 0);
			LinearLayout ll = new LinearLayout(this);
			ll.setLayoutParams(lparamsTop);
			ll.setBackgroundResource(R.drawable.grey_border_box);
			ll.setOrientation(LinearLayout.VERTICAL);  // This layout is for the order preview.
			// The "confirm" tag marks the preview, which backToMyw removes.
			ll.setTag("confirm");
			
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
	        lparams.setMargins(10, 10, 10, 10); 
	        String mywType = "<b>";
			if(myw.isVeg)
				mywType += myw.vegBillTitle + " (" + myw.currency + " " + myw.vegPrice.toString() + ")";
			else
				mywType += myw.nonVegBillTitle + " (" + myw.currency + " " + myw.nonVegPrice.toString() + ")";
			mywType += "</b>";
			TextView tvThanks = new TextView(this);
			tvThanks.setLayoutParams(lparams);
			tvThanks.setText(Html.fromHtml(Utility.unescapeSpecialChars(mywType)));
			tvThanks.setTextColor(getResources().getColor(R.color.app_bg));
			tvThanks.setPadding(15, 15, 15, 15);
			tvThanks.setBackgroundResource(R.drawable.myw_thanks_bg);
			tvThanks.setTextSize(18);
			tvThanks.setGravity(Gravity.CENTER);
	        ll.addView(tvThanks); 
	        // Section Ingredients.
	        String mywDetails = getAllSelectedIngs();			
			mywDetails += "<b>Price: " + myw.currency + " " + totPrice.toString() + "</b><br />";
			int mywQty = mywQtyIdx + 1;
			mywDetails += "Quantity: " + mywQty + "<br />";   					// ToDo: Move to string.xml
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
			LinearLayout.LayoutParams lBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
	        lBtnParams.setMargins(10, 10, 10, 10);			
			Button btnBack = new Button(this);
			btnBack.setLayoutParams(lBtnParams);
			btnBack.setText("Back");											// ToDo: Move to string.xml
			btnBack.setPadding(10, 10, 10, 10);
			btnBack.setTextColor(getResources().getColor(R.color.app_bg));
		    btnBack.setBackgroundResource(R.drawable.btn_theme_color_selector);
			btnBack.setGravity(Gravity.CENTER);
			btnBack.setOnClickListener(new OnClickListener() {
		            public void onClick(View view)
		            {
		            	backToMyw();
		            }
		    });
		    llBtns.addView(btnBack);
		    
		    Button btnA2C = new Button(this);
			btnA2C.setLayoutParams(lBtnParams);
			btnA2C.setText("Add to Cart");	
			btnA2C.setPadding(10, 10, 10, 10);
			btnA2C.setTextColor(getResources().getColor(R.color.app_bg));
		    btnA2C.setBackgroundResource(R.drawable.btn_orange);
			btnA2C.setGravity(Gravity.CENTER);
			btnA2C.setOnClickListener(new OnClickListener() {
		            public void onClick(View view)
		            {
		            	addMywToCart();
		            }
		    });
		    llBtns.addView(btnA2C);
			ll.addView(llBtns);
			
			// Hides the builder by its "order" tag before the preview is added below it.
			for(int itemPos = 0; itemPos < ll_myw.getChildCount(); itemPos++) {
				View vw = ll_myw.getChildAt(itemPos);
                switch(vw.getClass().getSimpleName())
                {
                    case "LinearLayout":
                		Object childTg = vw.getTag();
                        if(childTg != null) {
                        	if (childTg.toString().equals("order"))
                				((LinearLayout)vw).setVisibility(View.GONE);
                        }
                        break;
                }
            }
			ll_myw.addView(ll);
			scrollAfterAnimation = true;
		}
	}
	
	/**
	 * Shows the builder again and removes every other tagged layout in ll_myw, such as the
	 * "confirm" preview.
	 */
	public void backToMyw() {
		for(int itemPos = 0; itemPos < ll_myw.getChildCount(); itemPos++) {
			View vw = ll_myw.getChildAt(itemPos);
            switch(vw.getClass().getSimpleName())
            {
                case "LinearLayout":
            		Object childTg = vw.getTag();
                    if(childTg != null) {
                    	if(childTg.toString().equals("order"))
                			((LinearLayout)vw).setVisibility(View.VISIBLE);
                    	else
                    		ll_myw.removeView(vw);
                    }
                    break;
            }
        }
		scrollAfterAnimation = true;
	}
	
	/**
	 * Adds or removes one ingredient, matched by id, in the current section's list, so re-checking
	 * an ingredient adds nothing twice. The first call for a section creates the list, which stays
	 * empty if that call was an uncheck.
	 */
	public void updateSelectedIngs(String val, Boolean addStr) {
		Ingredient ing = getSelectedIng(val);
		ArrayList<Ingredient> ingredients = selectedIngs.get(currentSection);
		if(ingredients != null) {
			Boolean present = ingPresentInArr(ing, ingredients);
			if(addStr) {
				if(!present)
					ingredients.add(ing);
			}
			else {
				if(present) {
					removeIngFromInArr(ing, ingredients);
				}
			}
		}
		else {
			ArrayList<Ingredient> newIngredients = new ArrayList<Ingredient>();
			if(addStr)
				newIngredients.add(ing);
			selectedIngs.put(currentSection, newIngredients);
		}
	}
	
	/**
	 * Same rules as updateSelectedIngs, applied to the Add Extra selections.
	 */
	public void updateSelectedExtraIngs(String val, Boolean addStr) {
		Ingredient ing = getSelectedIng(val);
		ArrayList<Ingredient> ingredients = selectedExtraIngs.get(currentSection);
		if(ingredients != null) {
			Boolean present = ingPresentInArr(ing, ingredients);
			if(addStr) {
				if(!present)
					ingredients.add(ing);
			}
			else {
				if(present) {
					removeIngFromInArr(ing, ingredients);
				}
			}
		}
		else {
			ArrayList<Ingredient> newIngredients = new ArrayList<Ingredient>();
			if(addStr)
				newIngredients.add(ing);
			selectedExtraIngs.put(currentSection, newIngredients);
		}
	}
	
	/**
	 * Replaces the section's list with just the picked ingredient.
	 */
	public void updateSelectedIng(String val) {
		Ingredient ing = getSelectedIng(val);
		ArrayList<Ingredient> ingredients = new ArrayList<Ingredient>();
		ingredients.add(ing);
		selectedIngs.put(currentSection, ingredients);
	}
	
	public Boolean ingPresentInArr(Ingredient ing, ArrayList<Ingredient> ings) {
		Boolean retVal = false;
		for(Ingredient i : ings) {
			if(i.id == ing.id) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * Removes the first ingredient with a matching id and returns the same list, now changed.
	 */
	public ArrayList<Ingredient> removeIngFromInArr(Ingredient ing, ArrayList<Ingredient> ings) {
		int idx = -1;
		for(int i = 0; i < ings.size(); i++) {
			if(ings.get(i).id == ing.id) {
				idx = i;
				break;
			}
		}
		if(idx > -1)
			ings.remove(idx);
		return ings;
	}
	
	/**
	 * Looks up the ingredient by title in the current section. The first match wins when titles
	 * repeat, and with no match a default Ingredient is returned.
	 */
	public Ingredient getSelectedIng(String val) {
		Ingredient ing = new Ingredient();
		MakeItYourWaySection sec = myw.sections.get(Integer.parseInt(currentSection));
		for(Ingredient i : sec.ings) {
			if(i.title.equals(val)) {
				ing = i;
				break;
			}
		}
		return ing;
	}
	
	/**
	 * Joins normal picks then extras, for example "Cheese, Olives, Cheese" when Cheese was also
	 * added as an extra. It rebuilds the section's selected list and marks the section veg only if
	 * every shown ingredient is veg; with no picks it stays veg.
	 */
	public String getSelectedIngs() {
		String retval = "";
		ArrayList<Ingredient> dispI = new ArrayList<Ingredient>(); 
		ArrayList<Ingredient> ingredients = selectedIngs.get(currentSection);
		if(ingredients != null)
			for(Ingredient i : ingredients)
				dispI.add(i);
		ArrayList<Ingredient> eIngredients = selectedExtraIngs.get(currentSection);
		if(eIngredients != null) {
			if(eIngredients.size() > 0)
				for(Ingredient ei : eIngredients)
					dispI.add(ei);
		}
		MakeItYourWaySection sec = myw.sections.get(Integer.parseInt(currentSection));
		if(sec != null) {
			sec.clearSelectedIngredients();
			sec.setIsVeg(true);
		}
		for(Ingredient i : dispI) {
			retval += i.title + ", ";
			if(sec != null) {
				sec.addSelectedIngredient(i);
				sec.setIsVeg(sec.getIsVeg() && i.isVeg);
			}
		}		
		// Drops the trailing ", " added after the last title.
		if(retval.endsWith(", "))
			retval = retval.substring(0, retval.length() - 2);
		return retval;
	}
	
	/**
	 * Counts only normal picks against the cutoff, so extras never block a check. The first pick
	 * in a section finds no list and is always allowed, and the toast wording depends on whether
	 * the cutoff is soft or hard.
	 */
	public boolean limitForSectionReached() {
		boolean retval = false;
		ArrayList<Ingredient> ingredients = selectedIngs.get(currentSection);
		if(ingredients != null) {
			MakeItYourWaySection sec = myw.sections.get(Integer.parseInt(currentSection));
			if(sec != null) {
				int c = sec.cutoff;
				if(ingredients.size() >= c) {
					retval = true;
					String msg = "Click on Add Extra to add more than " + c + " " + sec.billTitle; // ToDo: Move to string.xml
					if(sec.sectionType.equals("select-specific-number-hard-cutoff"))
						msg = "Cannot add more than " + c + " " + sec.billTitle;   // ToDo: Move to string.xml
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				}
			}
		}
		return retval;
	}
	
	/**
	 * Builds the HTML summary for the preview: each section's label and picks, its extra charge
	 * when positive, and the additional instructions when present. A section with no picks ends at
	 * its label.
	 */
	public String getAllSelectedIngs() {
		String retval = "";
		MakeItYourWaySection sec;
		for(int i = 0; i < myw.sections.size(); i++) {
			sec = myw.sections.get(i);
			retval += "<b><font color = '#fe3219'>" + sec.billTitle + "</font></b>: ";
			ArrayList<Ingredient> ingredients = sec.getSelectedIngredients();
			if(ingredients != null) {
				for(Ingredient ing : ingredients)
					retval += ing.title + ", ";
				if(retval.endsWith(", "))
					retval = retval.substring(0, retval.length() - 2);
			}
			if(sec.extraPrice.compareTo(new BigDecimal(0)) > 0) 
				retval += " (Extra " + sec.billTitle + ": " + myw.currency + " " + sec.extraPrice.toString() + ")";
			retval += "<br /><br />";
		}
		if(myw.getAI().length() > 0) {
			retval += "<font color = '#fe3219'>Additional Instructions</font>: ";  // ToDo: Move to string.xml
			retval += myw.getAI() + "<br /><br />";
		}
		return retval;
	}
	
	/**
	 * Swaps the main dialog for the extras dialog of the same section; sections without a soft
	 * cutoff have no extras dialog, so nothing opens.
	 */
	public void addExtraClicked() {
		AlertDialog alert = secAlertDialogs.get(currentSection);
		if(alert != null)
			alert.dismiss();		
		AlertDialog alertE = secExtraAlertDialogs.get(currentSection);
		if(alertE != null) {
			alertE.show();
			try {
				((Button)alertE.findViewById(android.R.id.button2)).setBackgroundResource(R.drawable.btn_dialog_selector);
				((Button)alertE.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.app_bg));
				((Button)alertE.findViewById(android.R.id.button2)).setTextSize(18);
			}
			catch(Exception e) {
				// ToDo: Log.
			}
		}
	}
	
	/**
	 * Only soft-cutoff sections can owe extra. Normal and extra picks are merged in ascending
	 * price order and the cheapest ones beyond the cutoff are charged. For example, with cutoff 2
	 * and prices 30, 10 and an extra of 20, the order is 10, 20, 30 and the charge is 10.
	 * Otherwise the result is -1.
	 */
	public BigDecimal getSectionExtraPrice() {
		BigDecimal retval = new BigDecimal(-1);
		MakeItYourWaySection sec = myw.sections.get(Integer.parseInt(currentSection));
		if(sec != null) {
			if(sec.sectionType.equals("select-specific-number-soft-cutoff")) {
				int c = sec.cutoff;
				ArrayList<Ingredient> ingredients = selectedIngs.get(currentSection);
				ArrayList<Ingredient> eIngredients = selectedExtraIngs.get(currentSection);
				ArrayList<Ingredient> combined = new ArrayList<Ingredient>();				
				// Combine normal and extra ingredients, sorted by price.
				if(ingredients != null)
					for(Ingredient i : ingredients)
						combined = addSortedByPrice(combined, i);
				if(eIngredients != null)
					for(Ingredient i : eIngredients)
						combined = addSortedByPrice(combined, i);
				if(combined.size() > c) {
					BigDecimal exPrice = new BigDecimal(0);
					// The cheapest (size - c) ingredients are charged as extra.
					for(int j = 0; j < combined.size() - c; j++)
						exPrice = exPrice.add(combined.get(j).extraPrice);
					retval = exPrice;
				}
			}
		}
		return retval;
	}
	
	// Add in ascending order of price.
	public ArrayList<Ingredient> addSortedByPrice(ArrayList<Ingredient> existingI, Ingredient newI) {		
		// Inserts before the first item priced at or above the new one, so equal prices put the
		// newest first; a null list becomes a new one-item list.
		ArrayList<Ingredient> retval = existingI;
		if(retval != null) {
			if(retval.size() > 0) {
				boolean inserted = false;
				for(int i = 0; i < retval.size(); i++) {
					if(retval.get(i).extraPrice.compareTo(newI.extraPrice) >= 0) {
						retval.add(i, newI);
						inserted = true;
						break;
					}
				}
				if(!inserted)
					retval.add(newI);
			}
			else
				retval.add(newI);
		}
		else {
			retval = new ArrayList<Ingredient>();
			retval.add(newI);
		}
		return retval;
	}
	
	/**
	 * Every section needs at least one ingredient in its selected list, which getSelectedIngs
	 * fills. All missing sections are listed in a single alert.
	 */
	public boolean mywValid() {
		boolean retval = true;
		String errMsg = "";
		for(MakeItYourWaySection sec : myw.sections) {
			if(sec.selectedIngs.size() < 1) {
				errMsg += "You did not pick a " + sec.billTitle + ".\n";   // ToDo: Move to string.xml
				retval = false;
			}
		}
		if(!retval)
			showAlert2(errMsg);
		return retval;
	}
	
	/**
	 * Uses the unit price fixed by submitMyw times the chosen quantity, adds the item to the
	 * global cart and opens the order screen, which finishes this activity.
	 */
	public void addMywToCart() {
		int mywQty = mywQtyIdx + 1;
		BigDecimal tp = myw.price.multiply(new BigDecimal(mywQty));
		OrderableItem oi = new OrderableItem();
		oi.setMyw(myw);
		oi.isMyw = true;
		oi.title = myw.isVeg ? myw.vegBillTitle : myw.nonVegBillTitle;
		oi.price = myw.price;
		oi.totalPrice = tp;
		oi.quantity = mywQty;		
		oi.currency = myw.currency;
		
		((GlobalVars)getApplication()).addSelectedItem(oi);
		
		loadOrder(false);
	}
	
	/**
	 * Only one of the order and post buttons is visible: the order button when the cart holds
	 * items, the post button when it is empty.
	 */
	public void updateCartIcon() {	
		GlobalVars gv = (GlobalVars)getApplication();
		boolean hide = Utility.cartEmpty(gv);
		if(hide) {
			btnOrder.setVisibility(View.GONE);
			btnPost.setVisibility(View.VISIBLE);
		}
		else {
			btnOrder.setVisibility(View.VISIBLE);
			btnPost.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each call builds a fresh dialog and keeps it in outletDialog, so outletSelected can dismiss
	 * it.
	 */
	public void displayOutletSelectDialog() {
		outletDialog = getOutletDialog();
      	outletDialog.show();
      	((Button)outletDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
      	((Button)outletDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
      	((Button)outletDialog.findViewById(android.R.id.button1)).setTextSize(18);
	}
	
	/**
	 * Decides whether getOutletDialog lists every outlet or only the nearby ones from the current
	 * coordinates; the nearby-only mode is turned off again once a choice is made.
	 */
	boolean allOutlets = true;  // If false only nearby outlets are listed.
	ArrayList<Outlet> nearbyOutlets = new ArrayList<Outlet>();
	public AlertDialog getOutletDialog() {  			
		List<String> list = new ArrayList<String>();
		ArrayList<Outlet> oItems = ((GlobalVars)getApplication()).getOutlets();
		// The current outlet's row is preselected; if it is not in the list, the first row stays
		// selected.
		int oid = ((GlobalVars)getApplication()).getSelectedOutlet().id;
		String ttl;
		selectedItemIndex = 0;
		if(allOutlets) {
			ttl = getResources().getString(R.string.select_outlet);
			for(int i = 0; i < oItems.size(); i++) {
				list.add(oItems.get(i).name);
				if(oItems.get(i).id == oid) {
					selectedItemIndex = i;
				}
			}
		}
		else {
			ttl = getResources().getString(R.string.select_outlet_nearby);
			nearbyOutlets = Utility.getNearbyOutlets(oItems, currLat, currLong);
			for(int i = 0; i < nearbyOutlets.size(); i++) {
				// Nearby rows show the outlet name followed by its distance, and the nearby list
				// is kept so outletSelected can map the row back to an id.
				list.add(nearbyOutlets.get(i).name + " " + nearbyOutlets.get(i).nearbyDistance);
				if(nearbyOutlets.get(i).id == oid) {
					selectedItemIndex = i;
				}
			}
		}
		CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ttl);   // The title changes based on whether it is All Outlets or Nearby Outlets.
	   	builder.setSingleChoiceItems(items, selectedItemIndex, new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int which) { 
	    	    	selectedItemIndex = which;
	    	    }
	    	});
        builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		outletSelected(); 
	        }    	            
	    });
	    AlertDialog alert = builder.create(); 
	    return alert;
	}
	
	/**
	 * Looks up the chosen id in the same list the dialog showed. Picking the current outlet just
	 * closes the dialog; a different one clears the check-in, persists the user, empties the cart,
	 * drops outlet-specific back pages and reloads home.
	 */
	public void outletSelected() {
		if(selectedItemIndex >= 0) {
			outletDialog.dismiss();
			int oId;
			if(allOutlets)
				oId = ((GlobalVars)getApplication()).getOutlets().get(selectedItemIndex).id;
			else {
				oId = nearbyOutlets.get(selectedItemIndex).id;
				allOutlets = true;
			}
			
			User usr = ((GlobalVars)getApplication()).getUser_2();
			if(usr.selectedOutlet != oId) {
				((GlobalVars)getApplication()).setOutletSwitched(true);
				usr.selectedOutlet = oId;
				usr.checkedIn = false;
				((GlobalVars)getApplication()).setUser(usr);
				GlobalVars gv = (GlobalVars)this.getApplication();
				Utility.updateDB(gv, appContext);
				
				((GlobalVars)getApplication()).clearSelectedItems();
				((GlobalVars)getApplication()).removeSpecificBackPages();
				updateCartIcon();
				
				loadHome();
			}
		}
		else
			Toast.makeText(getApplicationContext(), "You must select a Outlet", Toast.LENGTH_SHORT).show();   // ToDo: Move to string.xml
	}
	
	public void loadUpdates(int pid, boolean backInduced) {
		try {
			if(!backInduced)
			    pushBackPage();
		    ((GlobalVars)getApplication()).setPostOperation(1);
		    ((GlobalVars)getApplication()).setSpecificPostId(pid);
            Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		finish();
    	}
    	catch(Exception e) {
    		showAlert("Exception occurred in loadUpdates() - " + e.getMessage());
    	}
	}
	
	/**
	 * Drops the check-in tile before the adapter is built when it should not appear, then shows
	 * the dashboard grid in place of the regular section. Without a dashboard the regular section
	 * is shown.
	 */
	public void handleDashboard() {
		if(hasDashboard) {
			// Handling Check-in/ Check-out icon on Dashboard items.
			handleCheckinDbItem();
			ll_db.setVisibility(View.VISIBLE); main_section.setVisibility(View.GONE);
			arrayAdapter = new DashboardGridAdapter(appContext, R.layout.dashboard_griditems, dbItems, "home");
			lstDashboardItems.setAdapter(arrayAdapter);
			String dashboardToastTxt = getResources().getString(R.string.app_name) + " Dashboard";
			Toast.makeText(getApplicationContext(), dashboardToastTxt, Toast.LENGTH_SHORT).show();  
		}
		else {
			ll_db.setVisibility(View.GONE); main_section.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Dispatches a dashboard tile by its lower-cased target name; an unknown target does nothing.
	 */
	public void loadPointsTo(int dbiId) {
		DashboardItem di = getDbItem(dbiId);
		if(di.pointsTo.toLowerCase().equals("about")) {
			loadAbout(false);
		}
		else if(di.pointsTo.toLowerCase().equals("alerts")) {
			loadAlerts(false);
		}
		else if(di.pointsTo.toLowerCase().equals("cart")) {
			loadOrder(false);
		}
		else if(di.pointsTo.toLowerCase().equals("contact")) {
			loadContact(false);
		}
		else if(di.pointsTo.toLowerCase().equals("policy")) {
			loadPolicy(false);
		}
		else if(di.pointsTo.toLowerCase().equals("change-outlet")) {
			allOutlets = true;
        	displayOutletSelectDialog();
		}
		else if(di.pointsTo.toLowerCase().equals("exit")) {
			// treat it like menu exit
			finish();
		}
		else if(di.pointsTo.toLowerCase().equals("post-listing")) {
			loadPost(false);
		}
		else if(di.pointsTo.toLowerCase().equals("specific-post")) {  // For individual posts.
			loadUpdates(di.postId, false);
		}
		else if(di.pointsTo.toLowerCase().equals("hardware-menu")) {
			// treat it like hardware-menu for hard key devices
			openOptionsMenu();
		}
		else if(di.pointsTo.toLowerCase().equals("past-orders")) {
			loadPastOrders(false);
		}
		else if(di.pointsTo.toLowerCase().equals("check-in")) {
			checkInClicked();
		}
		else if(di.pointsTo.toLowerCase().equals("loyalty")) {  // For Loyalty.
			loadLoyalty(false);
		}
	}
	
	/**
	 * Linear search by id; returns null when no item matches.
	 */
	public DashboardItem getDbItem(int dbiId) {
		DashboardItem retVal = null;
		for(DashboardItem di : dbItems) {
			if(di.id == dbiId) {
				retVal = di;
				break;
			}
		}
		return retVal;
	}
	
	public void loadPastOrders(boolean backInduced) {
		try {
			if(!backInduced)
			    pushBackPage();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ((GlobalVars)getApplication()).setOrderOperation(2);
    		intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		finish();            		
    	}
    	catch(Exception e) {
    		showAlert("Exception occurred on Past Orders click - " + e.getMessage());
    	}
	}
	
	/**
	 * Records home as the page to return to; -1 is the post id, meaning no specific post.
	 */
	public void pushBackPage() {
		// Create a new previous page and push it to the stack.
		PrevPage pg = new PrevPage("home", -1);
		((GlobalVars)getApplication()).pushBackPage(pg);
	}
	
	/**
	 * With a dashboard the menu button goes to the page hosting the dashboard; without one it
	 * opens the options menu.
	 */
	public void btnMenuClicked() {
		if(((GlobalVars)getApplication()).appHasDb())
			loadDashboard();
		else
			openOptionsMenu();
	}
	
	/**
	 * Only home, about, contact and policy can host the dashboard; any other value does nothing.
	 */
	public void loadDashboard() {
		String dbPage = ((GlobalVars)getApplication()).getDbPage();
		if(dbPage.equals("home")) {
			loadHome();
		}
		else if(dbPage.equals("about")) {
			loadAbout(false);
		}
		else if(dbPage.equals("contact")) {
			loadContact(false);
		}
		else if(dbPage.equals("policy")) {
			loadPolicy(false);
		}
	}
	
	public void loadImageSwitcher(boolean backInduced) {
		try {
            if(!backInduced)
                pushBackPage();	
            Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setClassName("pkg.gappdroid9017", ImageSwitcherActivity.class.getName());						
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		finish();            		
    	}
    	catch(Exception e) {
    		showAlert("Exception occurred on Post click - " + e.getMessage());
    	}
	}
	
	/**
	 * Replaces this screen with the offline screen without recording a back page.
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
	 * Unlike the other load methods, this one records no back page and does not finish this
	 * activity.
	 */
	public void loadCustForm() {
		try {            
			((GlobalVars)getApplication()).setUffFor(1);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", FormPageActivity2.class.getName());						
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		catch(Exception e) {
			showAlert("Exception occurred on loadCustForm() - " + e.getMessage());
		}
	}
	
	/**
	 * The check-in entry form is an overlay within this layout; the flag lets the back key close
	 * it.
	 */
	public void showCheckinDialog() {
		ll_checkin_parent.setVisibility(View.VISIBLE);
		checkinDialogOpen = true;
	}
	
	public void hideCheckinDialog() {
		ll_checkin_parent.setVisibility(View.GONE);
		checkinDialogOpen = false;
	}
	
	public void loadCheckin(boolean backInduced) {
		try {
			if(!backInduced) pushBackPage();            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("pkg.gappdroid9017", CheckinActivity.class.getName());						
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		finish();	            		
		}
        catch(Exception e) {
             showAlert("Exception occurred on Checkin - " + e.getMessage());
        }
	}
	
	/**
	 * Copies the overlay's trimmed fields into the user, stores the party size globally and
	 * updates the local row with the user's text passed as bound arguments. It then flags the
	 * check-in for sending and opens the check-in page.
	 */
	public void checkinSuccessful() {
		GlobalVars gv = (GlobalVars)getApplication();
		User usr = gv.getUser_2();
		usr.alias = et_alias.getText().toString().trim();
		usr.mobileNumber = et_mob.getText().toString().trim();
		usr.checkedIn = true;
		usr.lastCheckedInTime = Utility.getNow(gv);
		usr.tableName = et_table.getText().toString().trim();
		// OK only calls this once the people field shows its tick image.
		int ppl = Integer.parseInt(et_ppl.getText().toString());
		gv.setPpl(ppl);
		SQLiteDatabase gdDB = gv.getGdDB();	
		String usrTable = gv.getUsrTableName();			    			
		String aid = Integer.toString(gv.APP_ID);
		// User-entered values are bound as arguments.
		gdDB.execSQL("UPDATE " + usrTable + " SET alias = ?, mobileNumber = ?, checkedIn = 1, lastCheckedInTime = " + usr.lastCheckedInTime + ", tableName = ? WHERE appId = " + aid + ";",
				new Object[] { usr.alias, usr.mobileNumber, usr.tableName });
		gv.closeGdDB();
		gv.setUser(usr);
		gv.setSendCheckinToServer(true);
		// Close dialog.
		hideCheckinDialog();
		// Load Checkin page.
		loadCheckin(false);
	}
	
	/**
	 * When the user is checked in, any "checkin" inside the icon name becomes "checkout", so
	 * "icon_checkin" turns into "icon_checkout".
	 */
	public String getCheckoutIconName(String dbIcnName) {
		String retval = dbIcnName;
		if(retval.contains("checkin")) {   // It says checkin in the db may be, but the icon shd be checkout if Checked In.
			User usr = ((GlobalVars)getApplication()).getUser_2();
			if(usr != null)
				if(usr.checkedIn)
					retval = retval.replace("checkin", "checkout");
		}
		return retval;
	}
	
	/**
	 * Toggles the state. A checked-in user is checked out locally, flagged for the server and sent
	 * back to home; anyone else, including when no user exists, gets the check-in overlay.
	 */
	public void checkInClicked() {
		GlobalVars gv = (GlobalVars)getApplication();
		User usr = gv.getUser_2();
		if(usr != null) {
			if(usr.checkedIn) {
				usr.checkedIn = false;
				gv.setUser(usr);
				SQLiteDatabase gdDB = gv.getGdDB();	
				String usrTable = gv.getUsrTableName();			    			
				String aid = Integer.toString(gv.APP_ID);
				gdDB.execSQL("UPDATE " + usrTable + " SET checkedIn = 0 WHERE appId = " + aid + ";");
				gv.closeGdDB();
				gv.setSendCheckoutToServer(true);
				loadHome();
			}
			else
				showCheckinDialog();
		}
		else
			showCheckinDialog();
	}
	
	/**
	 * Sends the pending checkout off the UI thread; only success clears the pending flag, and
	 * failures are just logged.
	 */
	private class SendCheckoutAsyncTask extends AsyncTask<String, Void, String> {
		
	   	@Override
	       protected String doInBackground(String... stuff) {
			 String response = "";
	         try {     	        	
	        	sendCheckout();
	         }
	  		 catch(Exception e) {
	  			 outStatus = -1;
	  			 Log.w("GD", "Exception occurred in SendCheckoutAsyncTask.doInBackground() - " + e.getMessage());
	        }
	  		 return response;
	     }

		@Override
	       protected void onPostExecute(String result) {
			 try {	 		    
				 switch(outStatus) {
			   		case 1:		// Success
			   			successfullySentCheckout();
			   		break;
			   		case -1:	// Error
			   			Log.w("GD", "Error occured. Please try again in a while.");
			   		break;
			   		default:
			   			Log.w("GD", "Error occured. Please try again in a while.");
				 }
			 }
			 catch(Exception ex) { Log.w("GD", "Exception occurred in SendCheckoutAsyncTask.onPostExecute() - " + ex.getMessage()); }
		 }
		}
	/**
	 * Starts the task only while a checkout is pending, so a failed send is tried again the next
	 * time the settings load successfully.
	 */
	public void callSendCheckoutAsyncTask() {
		GlobalVars gv = (GlobalVars)getApplication();
		boolean sco = gv.getSendCheckoutToServer();
		if(sco) {
			SendCheckoutAsyncTask task = new SendCheckoutAsyncTask();
			task.execute(new String[] { "" });
		}
	}
	
	public void successfullySentCheckout() {
		// Reset the flag.
		((GlobalVars)getApplication()).setSendCheckoutToServer(false);
		Log.w("GD", "Successfully sent Checkout to server");
	}
	
	/**
	 * Posts the app id, registration id, key, name, mobile number, party size, table id and the
	 * fixed status "checked-out", with oid added first when the app has multiple outlets and one
	 * is selected. Missing user values are sent as "".
	 */
	public void sendCheckout() {
		GlobalVars gv = (GlobalVars)getApplication();
		String ppl = Integer.toString(gv.getPpl());
		String urlStr = "r=appJSON/checkinCheckout";
		String aid;
		String key;
		User usr = gv.getUser_2();
		aid = Integer.toString(usr.appId);
		if (usr.key != null) {
			key = usr.key;
		} else {
			key = "";
		}
		String rTblId = getLastCheckedInTableId();
		String requestUrl = "http://" + gv.getServerUrl() + "/index.php" + "?" + urlStr;
		boolean smo = gv.getSMO();
		 HttpPost pst = new HttpPost(requestUrl);
		 try	
		 {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
		    if(smo) {
		    	Outlet o = gv.getSelectedOutlet();    			
				if(o != null) {
					String oidStr = Integer.toString(o.id);
					nameValuePairs = new ArrayList<NameValuePair>(9);
					nameValuePairs.add(new BasicNameValuePair("oid", oidStr));  
				}
		    }
		    nameValuePairs.add(new BasicNameValuePair("appid", aid));
		    nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", (usr.gcmRegId != null ? usr.gcmRegId : "")));
		    nameValuePairs.add(new BasicNameValuePair("key", key));
		    nameValuePairs.add(new BasicNameValuePair("name", (usr.alias != null ? usr.alias : "")));
		    nameValuePairs.add(new BasicNameValuePair("mobile", (usr.mobileNumber != null ? usr.mobileNumber : "")));
		    nameValuePairs.add(new BasicNameValuePair("ppl", ppl));
		    nameValuePairs.add(new BasicNameValuePair("rTblId", rTblId));
		    nameValuePairs.add(new BasicNameValuePair("status", "checked-out"));
		    
			pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			contactServerCheckout(pst);
		 }
		 catch(Exception ex) {
			outStatus = -1;
			Log.w("GD", "Exception occurred in HomeActivity.sendCheckout() - " + ex.getMessage());
		 }
	}
	
	/**
	 * Same reply handling as contactServer, but errors go to the log instead of outMsg.
	 */
	public boolean contactServerCheckout(HttpPost pst) {
	 	
    	boolean retVal = false;
   		String resp = "";
    	DefaultHttpClient client = new DefaultHttpClient();
			try {    
				   String errMsg ="no errMsg";
				   HttpResponse execute = client.execute(pst);
		            InputStream content = execute.getEntity().getContent();
		            BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
		            String s = "";
		            while ((s = buffer.readLine()) != null)                       
		                resp += s;
		            buffer.close();
		            
		            JSONObject wholeJson = new JSONObject(resp);
		            String status = wholeJson.getString("status");  
		            if(status.toLowerCase().equals(((GlobalVars)this.getApplication()).getJsonSuccessStatus())) {
		            	retVal = true;
		            	outStatus = 1;
		            }
		            else if(status.toLowerCase().equals(((GlobalVars)this.getApplication()).getJsonErrorStatus())) {
		            	 errMsg = wholeJson.getString("message");
		            	outStatus = -1;
		            	Log.w("GD", "Error - " + errMsg);
		            }            
		        }
		    	catch(Exception e) {
		    		outStatus = -1;
		    		Log.w("GD", "Exception occurred in HomeActivity.contactServerCheckout() - " + e.getMessage());
		    		retVal = false;
		    	} finally {
		    		client.getConnectionManager().shutdown();
		    	}
		    	return retVal;
	}
	
	/**
	 * Returns "-1" when there is no user or table name; otherwise the looked-up id as text, which
	 * is also "-1" when no table matches.
	 */
	public String getLastCheckedInTableId() {
		String retVal = "-1";
		User usr = ((GlobalVars)this.getApplication()).getUser_2();
		if(usr != null) {
			if(usr.tableName != null) {
				int tblId= getRestaurantTableIdByName(usr.tableName);
				retVal = Integer.toString(tblId);
			}
		}
		return retVal;
	}
	
	/**
	 * For multiple-outlet apps the selected outlet's tables replace the app-wide list. Names match
	 * after trimming and lower-casing, and the first match wins.
	 */
	public int getRestaurantTableIdByName(String nm) {
		int retVal = -1;
		ArrayList<RestaurantTable> rtbls = ((GlobalVars)this.getApplication()).getRestaurantTables();
		boolean smo = ((GlobalVars)this.getApplication()).getSMO();
		// Find the correct place to fetch the rtbls from.
		if(smo) {
			Outlet o = ((GlobalVars)this.getApplication()).getSelectedOutlet();
			if(o != null)
				rtbls = o.getTables();
		}
		if(rtbls != null) {
			for(RestaurantTable rtbl : rtbls) {
				if(rtbl.name.trim().toLowerCase().equals(nm.trim().toLowerCase())) {
					retVal = rtbl.id;
					break;
				}
			}
		}
		return retVal;
	}
	
	// Distance changes stuff.
	
	Location mCurrentLocation;    // Will contain the current location.
	
	// Location Related Stuff.
	
	LocationClient mLocationClient;    // The main entry point for interacting with the Location Services API.
	LocationRequest mLocationRequest;
	boolean connected;
	/**
	 * -999.99 means no fix yet; inCheckinRadius treats any value at or below -500 as unavailable.
	 */
	Double currLat = -999.99;
	Double currLong = -999.99;
	
    /*
     * These are used to set the
     * frequency of location updates.
     */
    // Milliseconds per second.
    private static final int MILLISECONDS_PER_SECOND = 1000;
    // Update frequency in seconds.
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    // Update frequency in milliseconds.
    private static final long UPDATE_INTERVAL =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    // The fastest update frequency, in seconds.
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    // The fastest update frequency, in milliseconds.
    private static final long FASTEST_INTERVAL =
            MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
    /**
     * Whether periodic location updates should run; saved in onPause and restored in onResume.
     */
    boolean mUpdatesRequested;
    
    @Override
    public void onLocationChanged(Location location) {
    	// Periodic updates only overwrite the cached coordinates; nothing here reacts to the
    	// change.
    	currLat = location.getLatitude();
    	currLong = location.getLongitude();
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    	// Failures are only logged, so the coordinates keep their no-fix values.
    	if (connectionResult.hasResolution() ) {
    		Log.w("GD", "Connection failed. But has resolution");
    	} 
    	else { 
    		Log.w("GD", "Connection failed with no resolution. Error code - " + connectionResult.getErrorCode());
    	}
    }
    
    @Override
    public void onConnected(Bundle bundle) {
    	// Marks the client ready so updateLoc may read the last known location, then starts
    	// periodic updates only if they were requested.
    	connected = true;
    	updateLoc();
    	// If already requested, start periodic updates
        if (mUpdatesRequested) {
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
        }
    }
    
    @Override
    public void onDisconnected() {
    	Log.w("GD", "Disconnected. Please re-connect.");
    }
    
    @Override
	protected void onStart() {
        super.onStart();
        // Connecting in onStart and disconnecting in onStop keeps the client active only while the
        // screen is visible.
        mLocationClient.connect();    // Connect the client.
    }
    
    @Override
    protected void onStop() {
        // If the client is connected, disconnect the Play Services client.
        if (mLocationClient.isConnected()) {
            // Checked first because disconnecting is needed only when a connection was made.
            mLocationClient.disconnect();
        }
        super.onStop();
    }
    
    /**
     * Copies the client's last known location into currLat and currLong when connected and a fix
     * exists; otherwise it logs why and leaves the no-fix values.
     */
    public void updateLoc() {
    	if(connected) {
	    	if(mLocationClient != null) {
	    		mCurrentLocation = mLocationClient.getLastLocation();   // Get the current location.
	    		if(mCurrentLocation != null) {
	    			currLat = mCurrentLocation.getLatitude();
					currLong = mCurrentLocation.getLongitude();
					// For testing.
					String s = "updateLoc() - Lat - " + Double.toString(currLat) + " Long - " + Double.toString(currLong);
					boolean outletSwitched = ((GlobalVars)this.getApplication()).getOutletSwitched();
	    		}
	    		else {
	    			Log.w("GD", "mCurrentLocation IS null");
	    		}
	    	}
	    	else {
	    		Log.w("GD", "mLocationClient IS null");
	    	}
    	}
    	else
    		Log.w("GD", "NOT CONNECTED");
    }
    
    SharedPreferences mPrefs;
    SharedPreferences.Editor mEditor;
    
    @Override
    protected void onPause() {
        // Save the current setting for updates
        mEditor.putBoolean("KEY_UPDATES_ON", mUpdatesRequested);
        // Saves the updates flag while pausing, so onResume can restore it.
        mEditor.commit();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        /*
         * Get any previous setting for location updates
         * Gets "false" if an error occurs
         */
        if (mPrefs.contains("KEY_UPDATES_ON")) {
            // Restores the saved flag; on the first run it saves false so the key exists from then
            // on.
            mUpdatesRequested = mPrefs.getBoolean("KEY_UPDATES_ON", false);

        // Otherwise, turn off location updates
        } else {
            mEditor.putBoolean("KEY_UPDATES_ON", false);
            mEditor.commit();
        }
        super.onResume();
    }
    
    /**
     * Returns true only when Play services reports SUCCESS.
     */
    private boolean servicesConnected() {
    	// Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // Log the status
            Log.w("GD", "Google Play services is available.");
            // Continue
            return true;
        // Google Play services was not available for some reason
        } else {
        	return false;
        }
    }
    
    public void seeIfOutletSwitchIsNeeded() {
    	// Checks whether an outlet switch is needed because the user is on an outlet
    	// but has moved within reach of another outlet. If so, load the nearby outlet selection dialog.
    	
    	boolean smo = ((GlobalVars)this.getApplication()).getSMO();
    	// Opens the nearby-outlet dialog only when an outlet is selected, the user is no longer
    	// near it and another outlet is within reach.
    	if(smo) {
    		Outlet o = ((GlobalVars)this.getApplication()).getSelectedOutlet();
			if(o != null) { // Check if outlet is set.
	    		if(!Utility.nearToOutlet(o, currLat, currLong)) // On an outlet. But has moved to another outlet.
	    			if(Utility.withinReachOfSomeOutlet(((GlobalVars)this.getApplication()).getOutlets(), currLat, currLong)) {
	    				allOutlets = false;
	    				displayOutletSelectDialog();
	    			}
			}
    	}
    }
    
    /**
     * The check-in tile stays for a registered in-restaurant tablet or a device inside the
     * check-in radius; otherwise it is removed from dbItems.
     */
    public void handleCheckinDbItem() {
		if(!restaurantTablet()) {
			if(!inCheckinRadius())
				removeCheckinDbItem();
		}	
	}
	
	/**
	 * True when the device's email address is non-empty and appears in the in-restaurant tablet
	 * list, which is taken from the selected outlet for multiple-outlet apps.
	 */
	public boolean restaurantTablet() {
		boolean retval = false;
		ArrayList<String> tabEmails = new ArrayList<String>();
		String email;
		if(UserEmailFetcher.getEmail(appContext) == null)
			email = "";
		else
			email = UserEmailFetcher.getEmail(appContext);
		if(email.length() > 0) {
			boolean smo = ((GlobalVars)this.getApplication()).getSMO();
			if(smo) {
				Outlet o = ((GlobalVars)this.getApplication()).getSelectedOutlet();
				if(o != null)
					tabEmails = o.getInRestaurantTabEmailIds();
			}
			else
				tabEmails = ((GlobalVars)this.getApplication()).getInRestaurantTabEmailIds();
			if(Utility.stringPresentInArrayList(tabEmails, email))
				retval = true;
		}
		return retval;
	}
	
	/**
	 * Both coordinates must be above -500, so the initial -999.99 yields false. The centre and
	 * radius come from the selected outlet for multiple-outlet apps, or from GlobalVars otherwise.
	 */
	public boolean inCheckinRadius() {
		boolean retval = false;
		boolean geoAvailable = false;
		// Check lat long valid.
		int ltValid = Double.compare(currLat, -500.0);
		int lgValid = Double.compare(currLong, -500.0);
		if(ltValid > 0 && lgValid > 0)
			geoAvailable = true;	
		if(geoAvailable) {			
			boolean smo = ((GlobalVars)this.getApplication()).getSMO();
			if(smo) {
				Outlet o = ((GlobalVars)this.getApplication()).getSelectedOutlet();
				if(o != null) {
					if(Utility.withinRange(o.lat, o.lng, currLat, currLong, o.checkinRadius))
						retval = true;
				}
			}
			else {
				Double lt = ((GlobalVars)this.getApplication()).getLat();
				Double lng = ((GlobalVars)this.getApplication()).getLng();
				int radius = ((GlobalVars)this.getApplication()).getCheckinRadius();
				if(Utility.withinRange(lt, lng, currLat, currLong, radius))
					retval = true;
			}
		}
		return retval;
	}
	
	/**
	 * Removes only the first check-in tile found, matched after trimming and lower-casing.
	 */
	public void removeCheckinDbItem() {
		DashboardItem dbi;
		int cnt = dbItems.size();
		int idx = -1;
		for(int i = 0; i < cnt; i++) {
			dbi = dbItems.get(i);
			if(dbi.pointsTo.trim().toLowerCase().equals("check-in")) {
				idx = i;
				break;
			}
		}
		if(idx > -1 && idx < cnt)
			dbItems.remove(idx);
	}
	
	/**
	 * Times are compared in seconds, so a check-in 21600 seconds (six hours) old or older is
	 * cleared in memory and in the local table.
	 */
	public void checkoutIfAppropriate() {
		GlobalVars gv = (GlobalVars)getApplication();
		User usr = gv.getUser_2();
		if(usr != null && usr.checkedIn) {
			long nw = Utility.getNow(gv);
			long diff = nw - usr.lastCheckedInTime;
			Log.w("GD", "Time since last check in - " + diff + " seconds.");
			// Check out automatically after 6 hrs.
			if(diff >= 6 * 60 * 60) {
				usr.checkedIn = false;
				SQLiteDatabase gdDB = gv.getGdDB();	
				String usrTable = gv.getUsrTableName();			    			
				String aid = Integer.toString(gv.APP_ID);
				gdDB.execSQL("UPDATE " + usrTable + " SET checkedIn = 0 WHERE appId = " + aid + ";");
				gv.closeGdDB();
				gv.setUser(usr);
			}
		}
	}
	
	/**
	 * Opens the loyalty screen through the same back-page and start-then-finish pattern as the
	 * other pages.
	 */
	public void loadLoyalty(boolean backInduced) {
		try { 
			if(!backInduced) pushBackPage();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingLoyaltyActivity.class.getName());						
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		catch(Exception e) {
			showAlert("Exception occurred on Loyalty click - " + e.getMessage());
		}
	}
}
