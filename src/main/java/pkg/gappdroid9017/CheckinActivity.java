/*
 * Runs the check-in screen. After a network check it fills a greeting from string templates, lets
 * the user move to other screens, and, when the application asks for it, posts the user's check-in
 * to the server in the background. The checkout button posts a checked-out status; only after the
 * server reports success does it clear the check-in flag in memory and in the local database and
 * go to the home screen. Most load methods record this page on the application's back stack unless
 * called with backInduced true, then start the target activity with NEW_TASK and CLEAR_TOP and
 * finish this one. Server outcomes reach the UI thread through the shared outStatus field, which
 * the worker sets and onPostExecute reads.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Shared state such as the user, outlets, back pages, operation codes and the database all comes
 * from the GlobalVars application object, so changes made here are seen by the other screens.
 */
public class CheckinActivity extends Activity {
	/**
	 * Holds the activity itself so anonymous listeners and Utility helpers have a Context for
	 * dialogs and resource lookups.
	 */
	final Context appContext = this;
	
	TextView tv_welcome_txt, tv_newheader, tv_rest_name;
	Button btn_psts, btn_po, btn_curr_offers, btn_myw, btn_checkout;
	Button btnGm;
	ImageButton btnMenu, btnPost, btnOrder;
	LinearLayout top_header, new_header;
	/**
	 * Scroll container whose scroll listener, set in getUIandInitialize, hides and shows
	 * top_header.
	 */
	GmScrollView main_section;
	/**
	 * sit slides the top header in and sot slides it out; their end listeners finish the
	 * visibility change and clear swipeInProgress.
	 */
	Animation sit, sot;
	ImageView gd_overlay;
	
	//outlet dialog and selection state
    AlertDialog outletDialog;
    /**
     * Index into the GlobalVars outlet list. It starts at 0, so the first outlet is checked when
     * no current outlet matches. updatedSelectedItemIndex and the dialog's single-choice clicks
     * update it, and outletSelected reads it.
     */
    int selectedItemIndex = 0;
    FrameLayout fl_main;
    
    /**
     * When true, the end of the slide-in animation also scrolls the page up one screen; an upward
     * scroll clears it before calling swipeDown.
     */
    boolean scrollAfterAnimation = false;
	/**
	 * Guards against starting a second header animation while one is running; each animation's end
	 * listener resets it.
	 */
	boolean swipeInProgress = false;
	/**
	 * Result code shared between the worker thread and onPostExecute. 1 means the server reported
	 * success, and -1 means an error status or an exception. A status matching neither leaves the
	 * previous value in place, which is why callSendCheckoutAsyncTask resets it first.
	 */
	public int outStatus = -1;
	Button btnOutlet;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call in getUIandInitialize.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin);
		if(Utility.networkUp(appContext)){
			// Must run before updateCartIcon, which uses the btnOrder and btnPost references bound
			// here.
			getUIandInitialize();
			updateCartIcon();
			callSendCheckinAsyncTask();
		}else{
			// With no network the view setup and check-in post are skipped entirely and
			// NoNetworkActivity takes over.
			noNetwork();
		}
	}
	
	/**
	 * Binds views, wires click and scroll listeners, and fills the header, greeting and table
	 * texts. onCreate calls it once, when the network is up.
	 */
	public void getUIandInitialize(){
		btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		btnPost = (ImageButton) findViewById(R.id.btnPost);
		btnOrder = (ImageButton) findViewById(R.id.btnOrder);
		main_section = (GmScrollView) findViewById(R.id.main_section);
		tv_newheader = (TextView) findViewById(R.id.tv_newheader);
		tv_rest_name = (TextView) findViewById(R.id.tv_rest_name);
		tv_welcome_txt = (TextView) findViewById(R.id.tv_welcome_txt);
		btnGm = (Button) findViewById(R.id.btnGm);
		btnOutlet = (Button) findViewById(R.id.btnOutlet);
		btn_psts = (Button) findViewById(R.id.btn_psts);
		btn_po = (Button) findViewById(R.id.btn_po);
		btn_curr_offers = (Button) findViewById(R.id.btn_curr_offers);
		btn_myw = (Button) findViewById(R.id.btn_myw);
		btn_checkout = (Button) findViewById(R.id.btn_checkout);
		
		fl_main = (FrameLayout) findViewById(R.id.fl_main);
		new_header = (LinearLayout) findViewById(R.id.new_header);
		top_header = (LinearLayout) findViewById(R.id.top_header);
		
		// Sets the frame background colour from app resources and makes the secondary header
		// visible.
		fl_main.setBackgroundColor(getResources().getColor(R.color.app_bg));
		new_header.setVisibility(View.VISIBLE);
		
		// Menu button goes to the dashboard page or the options menu depending on the application;
		// see btnMenuClicked.
		btnMenu.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				btnMenuClicked();
			}
		});
		
		// Header Post and Order buttons push this page onto the back stack and leave the screen.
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
		
			String secTxt =  getResources().getString(R.string.checkin_pg_header);
			tv_newheader.setText(secTxt);
			String welcomeTxt = getResources().getString(R.string.checkin_welcome_text);
			// The period-of-day string fills %%pod%% in the greeting and also picks the background
			// drawable further down.
			String pod = Utility.GetPeriodOfDay();
			welcomeTxt = welcomeTxt.replace("%%pod%%", pod);
			String appName = getResources().getString(R.string.app_name);
			// When getSMO is true and an outlet is selected, the outlet name is appended to the
			// app name; for example app name "A" and outlet "B" give "A, B" for %%app_name%%.
			boolean smo = ((GlobalVars)getApplication()).getSMO();
			if(smo){
				Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
				if(o != null){
					appName += ", " + o.name;
				}
			}
			welcomeTxt = welcomeTxt.replace("%%app_name%%", appName);
			// A missing user or alias leaves %%name%% replaced by an empty string; a present alias
			// is trimmed first.
			String existingName = "";
			User usr = ((GlobalVars)getApplication()).getUser_2();
			if(usr != null){
				if(usr.alias  != null){
					existingName = usr.alias.trim();
				}
			}
			welcomeTxt = welcomeTxt.replace("%%name%%", existingName);
			tv_welcome_txt.setText(welcomeTxt);
			// Maps the period to a drawable name: "Morning" gives "morning", "Afternoon" gives
			// "afternoon", and any other value falls through to "evening".
			String podBg = "evening";
			if(pod.equals("Morning")){
				podBg = "morning";
			}else if(pod.equals("Afternoon")){
				podBg = "afternoon";
			}
			main_section.setBackgroundResource(Utility.getDrawable(appContext, podBg));
			
			String youAreCheckedIn =  getResources().getString(R.string.you_are_checkedin);
			// With no user the %%tno%% placeholder becomes empty; otherwise it shows the user's
			// stored table name.
			String tbl = "";
			if(usr != null){
				tbl = usr.tableName;
			}
			youAreCheckedIn = youAreCheckedIn.replace("%%tno%%", tbl);
			tv_rest_name.setText(youAreCheckedIn);
		
			// The outlet picker button is hidden on this screen.
			btnOutlet.setVisibility(View.GONE);
			
		// Hides the Order button when the application does not support ordering; onCreate then
		// calls updateCartIcon, which sets the Order and Post visibility again from the cart
		// state.
		if(!((GlobalVars)getApplication()).getSupportsOrdering()){
			btnOrder.setVisibility(View.GONE);
		}
			
		// Opens a fixed web address in whatever app handles ACTION_VIEW for http URIs.
		btnGm.setOnClickListener(new View.OnClickListener(){
	  		  public void onClick(View v){
	  			  Uri uri = Uri.parse("http://www.builder.example");
	  			  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	  			  startActivity(intent);
	  		  }
	  	  });
	  	    	 
		 //Animations for top slide in/out
		 sit = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_top);
		 // On slide-in end the header stays visible and the guard is released; a pending
		 // scrollAfterAnimation request is consumed here.
		 sit.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationStart(Animation animation) {
					
				}
			
				public void onAnimationRepeat(Animation animation) {
					
				}
			
				public void onAnimationEnd(Animation animation){
					top_header.setVisibility(View.VISIBLE);
					swipeInProgress = false;
					if(scrollAfterAnimation){
						scrollAfterAnimation = false;
						main_section.pageScroll(View.FOCUS_UP);
					}
				}
		 });
			
		 // On slide-out end the header is set to GONE; swipeDown checks that state before it will
		 // show the header again.
		 sot = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_top);
		 sot.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationStart(Animation animation) {
					
				}
			
				public void onAnimationRepeat(Animation animation) {
					
				}
			
				public void onAnimationEnd(Animation animation)
				{
					top_header.setVisibility(View.GONE);
					swipeInProgress = false;
				}
			});
			
			// Header hiding applies only when Utility.hideHeader accepts the content height. A
			// move of more than 5 pixels decides the direction: oldt 100 to t 110 is +10 and hides
			// the header, t 108 to oldt 110 is -2 and does nothing.
			main_section.setOnScrollViewListener(new GmScrollView.OnScrollViewListener() {
		
		 @Override
				public void onScrollChanged(GmScrollView v, int l, int t, int oldl, int oldt) {
					// Height of the scroll view's single child, which is the full content height
					// rather than the visible area.
					int svHeight = main_section.getChildAt(0).getHeight();
					if(Utility.hideHeader(appContext, svHeight)){
						if((t - oldt) > 5){
							swipeUp();
						}else if((oldt - t) > 5){
							// Clears any pending scroll so the slide-in triggered by the user's
							// own upward scroll does not also jump the page.
							scrollAfterAnimation = false;
							swipeDown();
						}
					}
		 }
	 	});
		 
	 	  btn_psts.setOnClickListener(new View.OnClickListener(){
	 		  public void onClick(View v) {
	 			  loadPost(false);
	 		  }
	 	  });
	 	  
	 	  btn_po.setOnClickListener(new View.OnClickListener(){
	 		  public void onClick(View v) {
	 			  loadPastOrders(false);
	 		  }
	 	  });
	 	  
	 	  // Opens the page chosen by the application's getMywPg setting; see loadMyw.
	 	  btn_myw.setOnClickListener(new View.OnClickListener(){
	 		  public void onClick(View v) {
	 			  loadMyw(false);
	 		  }
	 	  });
	 	  
	 	 // Checkout changes nothing locally here; local state changes only after the server
	 	 // confirms, in successfullySentCheckout.
	 	 btn_checkout.setOnClickListener(new View.OnClickListener(){
	 		  public void onClick(View v) {
	 			  callSendCheckoutAsyncTask();
	 		  }
	 	  });
	}

	/**
	 * Builds the target class name by prefixing the package to the value Utility.getMywActivity
	 * returns for the configured page. backInduced true means back navigation is in progress, so
	 * this page is not pushed again.
	 */
	public void loadMyw(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			
	 		Intent intent = new Intent(Intent.ACTION_VIEW);
	 		String mywPg = ((GlobalVars)getApplication()).getMywPg();
	 		String mywActivity = "pkg.gappdroid9017." + Utility.getMywActivity(mywPg);
	 		intent.setClassName("pkg.gappdroid9017", mywActivity);
	 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 		startActivity(intent);
	 		// Finishing after startActivity keeps this screen from staying under the new one;
	 		// returning to it goes through the back stack instead.
	 		finish();
		}catch(Exception e){
			// Any exception, for example a class name that resolves to no activity, shows the
			// non-cancelable generic error dialog, whose OK button finishes this activity.
			showAlert("Exception occurred on Post click - " + e.getMessage());
		}
	}
	
	/**
	 * Opens the alerts loader; in this class it is reached only through backClicked with the
	 * "alerts" page.
	 */
	public void loadAlerts(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			
	 		Intent intent = new Intent(Intent.ACTION_VIEW);
	 		intent.setClassName("pkg.gappdroid9017", LoadingAlertsActivity.class.getName());
	 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 		startActivity(intent);
	 		finish();
		}catch(Exception e){
			showAlert("Exception occurred on Alerts click - " + e.getMessage());
		}
	}
	
	public void loadPost(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			
	 		((GlobalVars)getApplication()).setPostOperation(2);
	 		Intent intent = new Intent(Intent.ACTION_VIEW);
	 		intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
	 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 		startActivity(intent);
	 		finish();
		}catch(Exception e){
			showAlert("Exception occurred on Post click - " + e.getMessage());
		}
	}
	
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
	 		finish();
		}catch(Exception e){
			showAlert("Exception occurred on Post click - " + e.getMessage());
		}
	}
	
	public void loadOrder(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
	 		((GlobalVars)getApplication()).setOrderOperation(0);
	 		intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
	 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}catch(Exception e){
			showAlert("Exception occurred on Order click - " + e.getMessage());
		}
	}
	
	/**
	 * Shows the generic g_err_msg text in a dialog the user cannot cancel; pressing OK also
	 * finishes the activity, so every caller leaves this screen after an error.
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
	 * Shows the given message as is; OK only dismisses it, so the user stays on this screen.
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
	 		finish();
		}catch(Exception e){
			showAlert("Exception occurred on Contact Us click - " + e.getMessage());
		}
	}
	
	public void loadPolicy(boolean backInduced){
		try{
		if(!backInduced){
			pushBackPage();
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
 		intent.setClassName("pkg.gappdroid9017", PolicyActivity.class.getName());
 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 		startActivity(intent);
 		finish();
		}catch(Exception e){
			showAlert("Exception occurred on Policy click - " + e.getMessage());
		}
	}
	
	/**
	 * Deletes this app's row from the user table, closes the database handle, and sets the
	 * application's user to null.
	 */
	public void clearUserData(){
		SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB();
		String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
		int aid = ((GlobalVars)getApplication()).APP_ID;
	
		gdDB.execSQL("DELETE FROM  " + usrTable + " WHERE appId = " + aid + ";");
		((GlobalVars)getApplication()).closeGdDB();
		User usr = null;
		((GlobalVars)getApplication()).setUser(usr);
	}
	
	/**
	 * A null previous page means there is no history, so the user is asked to confirm exit.
	 * Otherwise the page name is trimmed and lowercased and matched against known pages; for
	 * example " Posts " becomes "posts" and calls loadPost(true). Each branch passes true so the
	 * page is not pushed again. An unknown name does nothing.
	 */
	public void backClicked(){
		PrevPage pg = ((GlobalVars)getApplication()).getBackPage();
		if(pg == null){
			//show exit alert
			new AlertDialog.Builder(this)
			.setTitle(R.string.bk_title).setMessage(R.string.bk_txt) 
			.setPositiveButton(R.string.bk_yes, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					finish();
				} 
			})
			.setNegativeButton(R.string.bk_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
				} 
			})
			.show();
		}else{
			if(pg.pageName.trim().toLowerCase().equals("home")){
				loadHome(true);
			}else if(pg.pageName.trim().toLowerCase().equals("about")){
				loadAbout();
			}else if(pg.pageName.trim().toLowerCase().equals("contact")){
				loadContact(true);
			}else if(pg.pageName.trim().toLowerCase().equals("policy")){
				loadPolicy(true);
			}else if(pg.pageName.trim().toLowerCase().equals("alerts")){
				loadAlerts(true);
			}else if(pg.pageName.trim().toLowerCase().equals("posts")){
				loadPost(true);
			}else if(pg.pageName.trim().toLowerCase().equals("specific-post")){
				// Reopens the specific post whose id was saved with the back page entry.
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
	 * The back key is consumed and routed through backClicked. Other keys return false without
	 * calling super, so they are reported as unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode  == KeyEvent.KEYCODE_BACK ){
        	backClicked();
        	return true;
        }
		return false;
    }
	
	/**
	 * Shows exactly one of the two header buttons: Post when the cart is empty, Order when it has
	 * items.
	 */
	public void updateCartIcon(){
		GlobalVars gv = (GlobalVars)getApplication();
		boolean cartIsEmpty = Utility.cartEmpty(gv);
		if(cartIsEmpty){
			btnOrder.setVisibility(View.GONE);
			btnPost.setVisibility(View.VISIBLE);
		}else{
			btnOrder.setVisibility(View.VISIBLE);
			btnPost.setVisibility(View.GONE);
		}
	}
	
	 /**
	  * The index is synced first so the current outlet is pre-checked. The dialog buttons exist
	  * only after show(), so the positive button is styled afterwards.
	  */
	 public void displayOutletSelectDialog(){ 
		 updatedSelectedItemIndex();
		 outletDialog = getOutletDialog();
		 outletDialog.show();
		 ((Button)outletDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog);
		 ((Button)outletDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
		 ((Button)outletDialog.findViewById(android.R.id.button1)).setTextSize((float)18);
	 }
	 
	 /**
	  * Outlet names are listed in the same order as getOutlets, so the chosen index maps straight
	  * back to the Outlet object in outletSelected.
	  */
	 public AlertDialog getOutletDialog(){
	        //Gets OutletsItem Object from Application class
	        ArrayList<Outlet> oItems = ((GlobalVars)getApplication()).getOutlets();
	        	
	        //Converts to simple list of Strings
	        List<String> list = new ArrayList<String>();
	        
			for (Outlet oi : oItems){
				list.add(oi.name);
			}
			CharSequence[] items = list.toArray(new CharSequence[list.size()]);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String ttl = getResources().getString(R.string.select_outlet);
			builder.setTitle(ttl);
			builder.setSingleChoiceItems(items, selectedItemIndex,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only records the choice; it is applied when Done is pressed.
							selectedItemIndex = which;
						}
					});
			builder.setPositiveButton("Done",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							outletSelected();
						}
					});
			
			AlertDialog alert = builder.create();
			return alert;
	    }
	    
	    /**
	     * If the chosen outlet matches the user's current one, the dialog just closes. A different
	     * outlet updates and persists the user, clears selected items and outlet-specific back
	     * pages, refreshes the cart icon and opens the About page. A negative index shows a toast
	     * instead.
	     */
	    public void outletSelected(){
	    	if(selectedItemIndex >= 0){
	    		outletDialog.dismiss();
	    		int oId = ((GlobalVars)getApplication()).getOutlets().get(selectedItemIndex).id;
	    		
	    		User usr = ((GlobalVars)getApplication()).getUser_2();
	    		if(usr.selectedOutlet != oId){
	    			usr.selectedOutlet = oId;
	    			// Switching outlet ends any check-in, since the table belonged to the previous
	    			// outlet.
	    			usr.checkedIn = false;
	    			((GlobalVars)getApplication()).setUser(usr);
	    
	    			GlobalVars gv = (GlobalVars)getApplication();
	    			Utility.updateDB(gv, appContext);
			    	  
	    			((GlobalVars)getApplication()).clearSelectedItems();

	    			//remove specific back pages
	    			((GlobalVars)getApplication()).removeSpecificBackPages();
	    		
	    			//update the cart icons to "Post" if cart is empty
	    			updateCartIcon();
					
	    			loadAbout();
	    		}
	    	}else{
	    		Toast.makeText(getApplicationContext(), "You must select a Outlet", Toast.LENGTH_SHORT).show();
	    	}
	    	
	    }
	    
	    /**
	     * Finds the current outlet's position by id. With no current outlet, no list or no match,
	     * selectedItemIndex keeps its previous value.
	     */
	    public void updatedSelectedItemIndex(){
	    	Outlet selectedO = ((GlobalVars)getApplication()).getSelectedOutlet();
	    	if(selectedO != null){
	    		int soId = selectedO.id;
	    		
	    		//Gets OutletItem Object from Application class
	    		ArrayList<Outlet> otlts = ((GlobalVars)getApplication()).getOutlets();
	    		if(otlts != null){
	    			for(int i=0; i< otlts.size(); i++){
	    				if(otlts.get(i).id == soId){
	    					selectedItemIndex = i;
	    					break;
	    				}
	    			}
	    		}
	    	}
	    }
	 
	/**
	 * Records the post id with operation code 1 so LoadingPostsActivity opens that single post.
	 */
	public void loadUpdates(int pid, boolean backInduced){
		try{
			//push current page to back stack
			if(!backInduced){
				pushBackPage();
			}
			
			((GlobalVars)getApplication()).setPostOperation(1);
			((GlobalVars)getApplication()).setSpecificPostId(pid);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
	 		intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
	 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 		startActivity(intent);
	 		finish();
		}catch(Exception e){
			showAlert("Exception occurred in loadUpdates() - " + e.getMessage());
		}
	}
	
	/**
	 * Unlike the other load methods, this one takes no backInduced flag and never pushes this
	 * page, so back from About does not return here.
	 */
	public void loadAbout(){
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
	 		intent.setClassName("pkg.gappdroid9017", AboutUsActivity.class.getName());
	 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 		startActivity(intent);
	 		finish();
		}catch(Exception e){
			showAlert("Exception occurred on About Us click - " + e.getMessage());
		}
	}
	
	/**
	 * Same order screen as loadOrder but with operation code 2 for the past orders list.
	 */
	public void loadPastOrders(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}

	 		Intent intent = new Intent(Intent.ACTION_VIEW);
	 		((GlobalVars)getApplication()).setOrderOperation(2);
	 		intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}catch(Exception e){
			showAlert("Exception occurred on Past Orders click - " + e.getMessage());
		}
	}
	
	/**
	 * Records this screen as "checkin" with post id -1 because it has no post; backClicked maps
	 * "checkin" back to loadCheckin.
	 */
	public void pushBackPage(){
		PrevPage pg = new PrevPage("checkin", -1);
		((GlobalVars)getApplication()).pushBackPage(pg);
	}
	
	/**
	 * Applications with a dashboard page open it through loadDashboard; the rest fall back to the
	 * activity's options menu.
	 */
	public void btnMenuClicked(){
		if(((GlobalVars)getApplication()).appHasDb()){
			loadDashboard();
		}else{
			openOptionsMenu();
		}
	}
	
	/**
	 * Opens the page named by the application's dashboard setting; any value other than the four
	 * handled names does nothing.
	 */
	public void loadDashboard(){
		String dbPage = ((GlobalVars)getApplication()).getDbPage();
		if(dbPage.equals("home")){
			loadHome(false);
		}else if(dbPage.equals("about")){
			loadAbout();
		}else if(dbPage.equals("contact")){
			loadContact(false);
		}else if(dbPage.equals("policy")){
			loadPolicy(false);
		}
	}
	
	public void loadImageSwitcher(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", ImageSwitcherActivity.class.getName());
	 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 		startActivity(intent);
	 		finish();
		}catch(Exception e){
			showAlert("Exception occurred on Post click - " + e.getMessage());
		}
	}
	
	/**
	 * Leaves for the no-network screen without touching the back stack.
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
	  * Starts the slide-out only when the header is visible and no animation is running; the
	  * header becomes GONE in the sot end listener.
	  */
	 public void swipeUp(){//scroll down - hide top header
			if(!swipeInProgress && top_header.getVisibility() == View.VISIBLE){
				swipeInProgress = true;
				top_header.startAnimation(sot);
			}
	}	
		
	 /**
	  * The header is made visible before the slide-in starts so the animation can be seen; the
	  * visibility check keeps a second slide-in from starting.
	  */
	 public void swipeDown(){//scroll up - show top header
		 if(!swipeInProgress && top_header.getVisibility() == View.GONE){
			 swipeInProgress = true;
			 top_header.setVisibility(View.VISIBLE);
			 top_header.startAnimation(sit);
		 }
	 }
	 
	 /**
	  * Restarts this same activity; CLEAR_TOP together with finish replaces the current instance.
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
		 		finish();
			}catch(Exception e){
				showAlert("Exception occurred on Checkin - " + e.getMessage());
			}
		}
	 
	 /**
	  * The check-in post runs only while the application's send flag is set, and
	  * successfullySentCheckin clears it. A failed attempt leaves the flag set, so the post is
	  * tried again the next time this screen is created with network.
	  */
	 public void callSendCheckinAsyncTask(){
		boolean sci = ((GlobalVars)getApplication()).getSendCheckinToServer();
		if(sci){
			SendCheckinAsyncTask task = new SendCheckinAsyncTask();
			task.execute(new String[] { "" });
		}
	 }
	 
	 /**
	  * Does the network call off the UI thread. The outcome comes back only through outStatus, not
	  * through the returned string.
	  */
	 private class SendCheckinAsyncTask extends AsyncTask<String, Void, String> {
		    @Override
		    protected String doInBackground(String... stuff) {
		    	String response = "";
		    	
				try{
					sendCheckin();
				}catch(Exception e){
					Log.w("GD", "Exception occurred in SendCheckinAsyncTask.doInBackground() - " + e.getMessage());
				}
				
		        // The result string is always empty; onPostExecute ignores it and reads outStatus
		        // instead.
		        return response;
		    }
		    
		    @Override
		    protected void onPostExecute(String result) {
		 				
		    	 try{
		    		 // Check-in failures are only logged, so the user is not interrupted; checkout
		    		 // failures show a dialog instead.
		    		 switch(outStatus){
				 		case -1:
				 			Log.w("GD", "Error occured. Please try again in a while.");
				 			break;
				 		case 1:
				 			successfullySentCheckin();
				 			break;
				 		default: {
				 			Log.w("GD", "Error occured. Please try again in a while.");
				 		}break;
			    		}
		    	 }catch(Exception ex){
		    		 Log.w("GD", "Exception occurred in SendCheckinAsyncTask.onPostExecute() - " + ex.getMessage());
		    	 }
		    }
	 }
	 
	 /**
	  * Clearing the application flag stops later creations of this screen from posting the
	  * check-in again.
	  */
	 public void successfullySentCheckin(){
		 ((GlobalVars)getApplication()).setSendCheckinToServer(false);
		 Log.w("GD", "Successfully sent Checkin to server");
	 }
	 
	 /**
	  * Builds the form for the shared check-in/checkout endpoint. When getSMO is true and an
	  * outlet is selected, "oid" is added first, and the 8 or 9 capacity is only a sizing hint.
	  * Null user fields are sent as empty strings. A null user makes usr.appId throw, and
	  * doInBackground catches and logs that.
	  */
	 public void sendCheckin(){
		 GlobalVars gv = (GlobalVars)getApplication();
		 String ppl = Integer.toString(gv.getPpl());
		 User usr = gv.getUser_2();
		 String aid = Integer.toString(usr.appId);
		 String key = "";
		 if(usr.key != null){
			 key = usr.key;
		 }
		 
		 // Sent as "-1" unless the user is checked in and the stored table name matches a known
		 // table.
		 String rTblId = getCheckedInTableId();
		 
		 String urlStr = "r=appJSON/checkinCheckout";
		 // Checkin and checkout use the same route and are told apart by the "status" form field.
		 String requestUrl = "http://" + gv.getServerUrl() + "/index.php" + "?" + urlStr;
		 //contacting server
		 boolean smo = gv.getSMO();
		 HttpPost pst = new HttpPost(requestUrl);
		 try{
			 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
			 if(smo){
				 Outlet o = gv.getSelectedOutlet();
				 if(o != null){
					 String oidStr = Integer.toString(o.id);
					 nameValuePairs = new ArrayList<NameValuePair>(9);
					 nameValuePairs.add(new BasicNameValuePair("oid", oidStr));
				}
			}
			 
			 nameValuePairs.add(new BasicNameValuePair("appid", aid));
			 nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", (usr.gcmRegId != null) ? usr.gcmRegId : "" ));
			 nameValuePairs.add(new BasicNameValuePair("key", key));
			 nameValuePairs.add(new BasicNameValuePair("name", (usr.alias != null) ? usr.alias : "" ));
			 nameValuePairs.add(new BasicNameValuePair("mobile", (usr.mobileNumber != null) ? usr.mobileNumber : "" ));
			 nameValuePairs.add(new BasicNameValuePair("ppl", ppl));
			 nameValuePairs.add(new BasicNameValuePair("rTblId", rTblId));
			 nameValuePairs.add(new BasicNameValuePair("status", "checked-in"));
			 
			 pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			 contactServerCheckin(pst);
		 }catch(Exception ex){
	   		 Log.w("GD", "Exception occurred in CheckinActivity.sendCheckin() - " + ex.getMessage());
	   	 }
	 }
	 
	 /**
	  * Reads the whole body, joining lines with no separator, parses it as JSON and lowercases
	  * "status" before comparing it with the application's success and error strings. A success
	  * sets outStatus to 1 and returns true. An error status or any exception, such as a non-JSON
	  * body or a missing "status" key, sets -1.
	  */
	 public boolean contactServerCheckin(HttpPost pst){
			boolean retVal = false;
			String resp = "";
			DefaultHttpClient client = new DefaultHttpClient();
			 
		   	 try{
		   		HttpResponse execute = client.execute(pst);
		     	InputStream content = execute.getEntity().getContent();

		     	BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
		     	String s = ""; 
		     	while ((s = buffer.readLine()) != null){
		     		resp += s;
		     	}
		     	buffer.close();
		     	JSONObject wholeJson = new JSONObject(resp);
				String status = wholeJson.getString("status");
				if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonSuccessStatus())){
					retVal = true;
					outStatus = 1;
				}else if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonErrorStatus())){
					String errMsg = wholeJson.getString("message");
					outStatus = -1;
					Log.w("GD", "Error - " + errMsg);
				}
		   	 }catch(Exception e){
		   		outStatus = -1;
		   		Log.w("GD", "Exception occurred in CheckinActivity.contactServerCheckin() - " + e.getMessage());
		   		retVal = false;
		   	 }finally{
		   		// Runs on every path so the client's connections are released even after a
		   		// failure.
		   		client.getConnectionManager().shutdown();
		   	 }
		   	 return retVal;
		}
	 
	 /**
	  * Returns the table id as a string, or "-1" when there is no user, the user is not checked
	  * in, the table name is null, or no table matches.
	  */
	 public String getCheckedInTableId(){
		 String retVal = "-1";
		 User usr = ((GlobalVars)getApplication()).getUser_2();
		 if(usr != null){
			 if(usr.checkedIn){
				 if(usr.tableName != null){
					 int tblId = getRestaurantTableIdByName(usr.tableName);
					 retVal = Integer.toString(tblId);
				 }
			 }
		 }
		 return retVal;
	 }
	 
	 /**
	  * When getSMO is true and an outlet is selected, the search uses that outlet's tables instead
	  * of the app-wide list. Names are compared trimmed and lowercased, so " Table 4" matches
	  * "table 4". The first match wins, and no match returns -1.
	  */
	 public int getRestaurantTableIdByName(String nm){
		 int retVal = -1;
		 ArrayList<RestaurantTable> rtbls = ((GlobalVars)getApplication()).getRestaurantTables();
			boolean smo = ((GlobalVars)getApplication()).getSMO();
			if(smo){
				Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
				if(o != null){
					rtbls = o.getTables();
				}
			}
			if(rtbls != null){
				for(RestaurantTable rtbl : rtbls){
					if(rtbl.name.trim().toLowerCase().equals(nm.trim().toLowerCase())){
						retVal = rtbl.id;
						break;
					}
				}
			}
		 return retVal;
	 }
	 
	 
/********************************************* CheckOut *********************************************/
	 public void callSendCheckoutAsyncTask(){
		 // Resetting to -1 ensures an earlier success cannot be mistaken for the result of this
		 // request.
		 outStatus = -1;
		 SendCheckoutAsyncTask task = new SendCheckoutAsyncTask();
		 task.execute(new String[] { "" });
	 }
	 
	 /**
	  * Same flow as the check-in task. Here a -1 result shows the generic message in a dismissible
	  * dialog, leaving the user on this screen to try again.
	  */
	 private class SendCheckoutAsyncTask extends AsyncTask<String, Void, String> {
		    @Override
		    protected String doInBackground(String... stuff) {
		    	String response = "";
		    	
				try{
					sendCheckout();
				}catch(Exception e){
					Log.w("GD", "Exception occurred in SendCheckoutAsyncTask.doInBackground() - " + e.getMessage());
				}
				
		        return response;
		    }
		    
		    @Override
		    protected void onPostExecute(String result) {
		 				
		    	 try{
		    		 switch(outStatus){
				 		case -1:
				 			Log.w("GD", "Error occured. Please try again in a while.");
				 			showAlert2(getResources().getString(R.string.g_err_msg));
				 			break;
				 		case 1:
				 			successfullySentCheckout();
				 			break;
				 		default: {
				 			Log.w("GD", "Error occured. Please try again in a while.");
				 		}break;
			    		}
		    	 }catch(Exception ex){
		    		 Log.w("GD", "Exception occurred in SendCheckoutAsyncTask.onPostExecute() - " + ex.getMessage());
		    	 }
		    }
	 }
	 
	 /**
	  * Order matters: the flag is cleared and the local checkout recorded before leaving for home.
	  * loadHome(true) does not push this page, so back does not return to a finished check-in.
	  */
	 public void successfullySentCheckout(){
		 ((GlobalVars)getApplication()).setSendCheckoutToServer(false);		 
		 performCheckout();
		 loadHome(true);
	 }
	 
	 /**
	  * Builds the same form as sendCheckin with status "checked-out". The table id comes from
	  * getLastCheckedInTableId, which does not require the checked-in flag.
	  */
	 public void sendCheckout(){
		 GlobalVars gv = (GlobalVars)getApplication();
		 String ppl = Integer.toString(gv.getPpl());
		 User usr = gv.getUser_2();
		 String aid = Integer.toString(usr.appId);
		 String key = "";
		 if(usr.key != null){
			 key = usr.key;
		 }
		 
		 String rTblId = getLastCheckedInTableId();
		 
		 String urlStr = "r=appJSON/checkinCheckout";
		 String requestUrl = "http://" + gv.getServerUrl() + "/index.php" + "?" + urlStr;
		 //contacting server
		 boolean smo = gv.getSMO();
		 HttpPost pst = new HttpPost(requestUrl);
		 try{
			 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
			 if(smo){
				 Outlet o = gv.getSelectedOutlet();
				 if(o != null){
					 String oidStr = Integer.toString(o.id);
					 nameValuePairs = new ArrayList<NameValuePair>(9);
					 nameValuePairs.add(new BasicNameValuePair("oid", oidStr));
				}
			}
			 
			 nameValuePairs.add(new BasicNameValuePair("appid", aid));
			 nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", (usr.gcmRegId != null) ? usr.gcmRegId : "" ));
			 nameValuePairs.add(new BasicNameValuePair("key", key));
			 nameValuePairs.add(new BasicNameValuePair("name", (usr.alias != null) ? usr.alias : "" ));
			 nameValuePairs.add(new BasicNameValuePair("mobile", (usr.mobileNumber != null) ? usr.mobileNumber : "" ));
			 nameValuePairs.add(new BasicNameValuePair("ppl", ppl));
			 nameValuePairs.add(new BasicNameValuePair("rTblId", rTblId));
			 nameValuePairs.add(new BasicNameValuePair("status", "checked-out"));
			 
			 pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			 contactServerCheckout(pst);
		 }catch(Exception ex){
	   		 Log.w("GD", "Exception occurred in CheckinActivity.sendCheckout() - " + ex.getMessage());
	   	 }
	 }
	 
	 /**
	  * Same response handling as contactServerCheckin: 1 in outStatus on the success status, -1 on
	  * the error status or any exception, and connections shut down in finally.
	  */
	 public boolean contactServerCheckout(HttpPost pst){
			boolean retVal = false;
			String resp = "";
			DefaultHttpClient client = new DefaultHttpClient();
			 
		   	 try{
		   		HttpResponse execute = client.execute(pst);
		     	InputStream content = execute.getEntity().getContent();

		     	BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
		     	String s = ""; 
		     	while ((s = buffer.readLine()) != null){
		     		resp += s;
		     	}
		     	buffer.close();
		     	JSONObject wholeJson = new JSONObject(resp);
				String status = wholeJson.getString("status");
				if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonSuccessStatus())){
					retVal = true;
					outStatus = 1;
				}else if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonErrorStatus())){
					String errMsg = wholeJson.getString("message");
					outStatus = -1;
					Log.w("GD", "Error - " + errMsg);
				}
		   	 }catch(Exception e){
		   		outStatus = -1;
		   		Log.w("GD", "Exception occurred in CheckinActivity.contactServerCheckout() - " + e.getMessage());
		   		retVal = false;
		   	 }finally{
		   		client.getConnectionManager().shutdown();
		   	 }
		   	 return retVal;
		}
	 
	 /**
	  * Unlike getCheckedInTableId it ignores usr.checkedIn, so the last stored table is still
	  * reported even when the flag is already false.
	  */
	 public String getLastCheckedInTableId(){
		 String retVal = "-1";
		 User usr = ((GlobalVars)getApplication()).getUser_2();
		 if(usr != null){
			 if(usr.tableName != null){
				 int tblId = getRestaurantTableIdByName(usr.tableName);
				 retVal = Integer.toString(tblId);
			 }
		 }
		 return retVal;
	 }
	 
	 /**
	  * Clears the check-in flag both on the in-memory user and in this app's database row, then
	  * closes the database handle. Nothing changes when there is no user.
	  */
	 public void performCheckout(){
		 GlobalVars gv = (GlobalVars)getApplication();
		 User usr = gv.getUser_2();
		 if(usr != null){
			 usr.checkedIn = false;
			 gv.setUser(usr);
			 SQLiteDatabase gdDB = gv.getGdDB();
			 String usrTable = gv.getUsrTableName();
			 String aid = Integer.toString(gv.APP_ID);
			 
		     gdDB.execSQL("UPDATE " + usrTable + " SET checkedIn = " + 0 + " WHERE appId = " + aid + ";");
		     gv.closeGdDB();
		 }
	 }
	 
/********************************************* End of CheckOut *********************************************/
	 
	 public void loadLoyalty(boolean backInduced){
			// Opens the loyalty loader, pushing this page first unless called from back
			// navigation.
			try{
				if(!backInduced){
					pushBackPage();
				}
				
		 		Intent intent = new Intent(Intent.ACTION_VIEW);
		 		intent.setClassName("pkg.gappdroid9017", LoadingLoyaltyActivity.class.getName());
		 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 		startActivity(intent);
		 		finish();
			}catch(Exception e){
				showAlert("Exception occurred on Loyalty click - " + e.getMessage());
			}
	 }
	 
}
