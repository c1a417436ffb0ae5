/*
 * Builds a customer form screen whose mode comes from the application-wide GlobalVars: 0 submits
 * the cart as an order, and 1 to 4 send an inquiry tagged home, about, contact or policy.
 * handleUff shows only the fields that the shared Uff object enables, fills them from the stored
 * User and validates them when OK is pressed. A valid form updates the local user row, then runs a
 * background task whose sendCustInquiry and contactServerCustInq post the fields and set
 * outStatus; onPostExecute reads outStatus to show an error or to finish the source screens and
 * open the alerts screen. For a delivery order, a Google Play Services LocationClient supplies the
 * device position so computeIfWithinDeliveryZone can decide whether an address without a known
 * landmark may still be sent.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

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

public class FormPageActivity2 extends Activity implements  
GooglePlayServicesClient.ConnectionCallbacks,  
GooglePlayServicesClient.OnConnectionFailedListener,
LocationListener {

    final Context appContext = this;
	TriToggleButton triToggleButton;
	TextView tv_header, tv_uip, tv_alias, tv_mob, tv_address, tv_ttb, tv_orderType;
	EditText et_uip, et_alias, et_mob, et_address, et_custom;
	LinearLayout ll_header, ll_orderType, ll_main, ll_uip, llNoLandmark;
	Button btn_ci_ok, btn_ci_cancel, btn_nl_call, btn_nl_cancel, btnOutlet;
	GmScrollView main_section;
	RelativeLayout rl_alias, rl_mob, rl_address;
	Animation sit, sot;
	/**
	 * Set before a header slide animation starts and cleared only in that animation's
	 * onAnimationEnd, so scroll events arriving mid-animation cannot start a second one.
	 */
	boolean swipeInProgress = false;
	Uff uff;
	/**
	 * Chooses the form mode for header text, request route, back-page name and which screen is
	 * finished after success; values outside 0 to 4 fall through every switch without changes.
	 */
	int uffFor;
	ImageView submitting_img, tick_alias, tick_mob, tick_addr, cross_alias, cross_mob, cross_addr;
	AlertDialog outletDialog;
	/**
	 * Written by contactServerCustInq on the background thread and read by onPostExecute
	 * afterwards; a response whose status is neither success nor error leaves the previous value
	 * in place.
	 */
	public int outStatus = -1;//-1=error,1=success
	ImageButton btnMenu, btnPost, btnOrder;
	/**
	 * Index into the GlobalVars outlet list, preselected in the outlet dialog and updated on each
	 * tap before Done is pressed.
	 */
	int selectedItemIndex = 0;

	SharedPreferences mPrefs;
	SharedPreferences.Editor mEditor;
	LocationClient mLocationClient;
	LocationRequest mLocationRequest;

	// Current location reported by the device's location services
	Double currLat = -999.99;
	/**
	 * The starting value -999.99 lies below the -500 threshold in computeIfWithinDeliveryZone, so
	 * no distance check runs until a real fix arrives.
	 */
	Double currLong = -999.99;

	boolean connected;
	/**
	 * Stays false until a location fix places the device inside the radius; the OK handler then
	 * lets a delivery address without a landmark through.
	 */
	boolean withinDeliveryZone = false;
	/**
	 * Filled by computeIfWithinDeliveryZone from the selected outlet or the app settings, and
	 * shown on the call button when a delivery address is rejected.
	 */
	String phone = "";

	// Location update intervals
	private static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 1;
	/**
	 * 1000 ms per second times 1 second gives a 1000 ms interval for location updates.
	 */
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

	// Whether periodic location updates are requested
	boolean mUpdatesRequested;

	/**
	 * Sets up preferences and the location client before the UI, so the callbacks that onStart
	 * triggers find mLocationClient and mLocationRequest ready.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.form_page2);
		
        // Open the shared preferences
        mPrefs = getSharedPreferences("SharedPreferences",   
                MODE_PRIVATE);
        // Get a SharedPreferences editor 
        mEditor = mPrefs.edit();
        /*
         * Create a new location client, using the enclosing class to handle callbacks.
         */
        mLocationClient = new LocationClient(this, this, this);
        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        // Stays false until onConnected runs; updateLoc checks it before calling getLastLocation.
        connected = false;
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 1 second
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        // Set the fastest update interval to 1 second
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        // Reset on each creation; onResume then takes the stored KEY_UPDATES_ON value if one
        // exists.
        mUpdatesRequested = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // If Google Play services is not available
        if (ConnectionResult.SUCCESS != resultCode) {
            // Only logged; the screen still loads, and delivery-zone checks then rely on whatever
            // location callbacks arrive.
            Log.w("GD", "Google Play services is not available!\nError code - " + resultCode);
        }

		// Must come first, because updateCartIcon uses btnOrder and btnPost, which are looked up
		// there.
		getUIandInitialize();
		updateCartIcon();
	}
	
    /**
     * Recreates the client if onDisconnected cleared it, then connects; onConnected follows
     * asynchronously.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(this, this, this);
        }
        // Connect the client
        mLocationClient.connect();
    }
    
    /**
     * Any exception from disconnect is ignored so that super.onStop always runs.
     */
    @Override
    protected void onStop() {
        // Disconnecting the client invalidates it.
        try{if (mLocationClient != null){
        	mLocationClient.disconnect();
        	}
        }
        catch (Exception e){
        }
        super.onStop();
    }
    
    /**
     * Stores the update flag with a synchronous commit so onResume can restore it after the
     * activity returns.
     */
    @Override
    protected void onPause() {
        // Save the current setting for updates
        mEditor.putBoolean("KEY_UPDATES_ON", mUpdatesRequested);
        mEditor.commit();
        super.onPause();
    }
	
    /**
     * Restores the update flag from preferences, or writes false the first time so later reads
     * find the key.
     */
    @Override
    protected void onResume() {        
        /*
         * Get any previous setting for location updates
         * Gets "false" if an error occurs
         */
        if (mPrefs.contains("KEY_UPDATES_ON")) {
            // The default false applies only if the stored value cannot be read as a boolean.
            mUpdatesRequested =
                    mPrefs.getBoolean("KEY_UPDATES_ON", false);   
        // Otherwise, turn off location updates
        } else {
            mEditor.putBoolean("KEY_UPDATES_ON", false);
            mEditor.commit();
        }
        super.onResume();
    }

	
	/**
	 * Looks up every view and wires navigation, outlet selection and header hiding, then calls
	 * handleUff, which needs uff and uffFor from the first two lines.
	 */
	public void getUIandInitialize(){
		// Reads the form description and mode from application state, which the screen that opened
		// this form must have set.
		uff = ((GlobalVars)FormPageActivity2.this.getApplication()).getUff();
		uffFor = ((GlobalVars)FormPageActivity2.this.getApplication()).getUffFor();

		triToggleButton = (TriToggleButton)findViewById(R.id.triToggleButton);
		tv_header = (TextView)findViewById(R.id.tv_newheader);
		tv_ttb = (TextView)findViewById(R.id.tv_ttb);
		tv_orderType = (TextView)findViewById(R.id.tv_orderType);
		ll_header = (LinearLayout)findViewById(R.id.ll_header);
		ll_orderType = (LinearLayout)findViewById(R.id.ll_orderType);
		ll_uip = (LinearLayout)findViewById(R.id.ll_uip);
		ll_main = (LinearLayout)findViewById(R.id.ll_main);
		llNoLandmark = (LinearLayout)findViewById(R.id.llNoLandmark);
		main_section = (GmScrollView)findViewById(R.id.main_section);
		submitting_img = (ImageView)findViewById(R.id.submitting_img);
		btnMenu = (ImageButton)findViewById(R.id.btnMenu);
		btnPost = (ImageButton)findViewById(R.id.btnPost);
		btnOrder = (ImageButton)findViewById(R.id.btnOrder);
		btnOutlet = (Button)findViewById(R.id.btnOutlet);

		rl_alias = (RelativeLayout)findViewById(R.id.rl_alias);
		rl_mob = (RelativeLayout)findViewById(R.id.rl_mob);
		rl_address = (RelativeLayout)findViewById(R.id.rl_address);

		tv_uip = (TextView)findViewById(R.id.tv_uip);
		tv_alias = (TextView)findViewById(R.id.tv_alias);
		tv_mob = (TextView)findViewById(R.id.tv_mob);
		tv_address = (TextView)findViewById(R.id.tv_address);

		et_uip = (EditText)findViewById(R.id.et_uip);
		et_alias = (EditText)findViewById(R.id.et_alias);
		et_mob = (EditText)findViewById(R.id.et_mob);
		et_address = (EditText)findViewById(R.id.et_address);
		et_custom = (EditText)findViewById(R.id.et_custom);

		tick_alias = (ImageView)findViewById(R.id.tick_alias);
		tick_mob = (ImageView)findViewById(R.id.tick_mob);
		tick_addr = (ImageView)findViewById(R.id.tick_addr);
		cross_alias = (ImageView)findViewById(R.id.cross_alias);
		cross_mob = (ImageView)findViewById(R.id.cross_mob);
		cross_addr = (ImageView)findViewById(R.id.cross_addr);

		btn_ci_ok = (Button)findViewById(R.id.btn_ci_ok);
		btn_ci_cancel = (Button)findViewById(R.id.btn_ci_cancel);
		btn_nl_call = (Button)findViewById(R.id.btn_nl_call);
		btn_nl_cancel = (Button)findViewById(R.id.btn_nl_cancel);

		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnMenuClicked();
			}
		});	

		btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPost(false);
			}
		});	

		btnOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadOrder();
			}
		});	
		// Hides the order button when ordering is off, although updateCartIcon runs later in
		// onCreate and sets the button's visibility again from the cart.
		boolean supportsOrdering = ((GlobalVars)FormPageActivity2.this.getApplication()).getSupportsOrdering();
		if(!supportsOrdering){
			btnOrder.setVisibility(View.GONE);
		}

		// The outlet button appears only in multi-outlet mode and only once an outlet is selected;
		// its label is that outlet's name.
		boolean smo = ((GlobalVars)FormPageActivity2.this.getApplication()).getSMO();
		if(smo){
			Outlet o = ((GlobalVars)FormPageActivity2.this.getApplication()).getSelectedOutlet();
			if(o!=null){
				btnOutlet.setText(o.name);
				btnOutlet.setVisibility(View.VISIBLE);
			}
		}
		
		// Wired in every case, though the button can be tapped only while it is visible.
		btnOutlet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayOutletSelectDialog();
			}
		});	
		
		// Slide-in and slide-out animations for the header; each end callback sets the final
		// visibility and releases the swipe lock.
		sit = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_top);
		sit.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation a){      
			}                   
			public void onAnimationRepeat(Animation a){  
			}
			public void onAnimationEnd(Animation a){
				ll_header.setVisibility(View.VISIBLE);
				swipeInProgress = false;
			}
		});   
		sot = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_top);
		sot.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation a){      
			}                   
			public void onAnimationRepeat(Animation a){  
			}
			public void onAnimationEnd(Animation a){
				ll_header.setVisibility(View.GONE);
				swipeInProgress = false;
			}
		});   

		// Hides the header when the content scrolls down by more than 5 px and shows it when it
		// scrolls back up by more than 5 px, but only when Utility.hideHeader allows it for the
		// content height.
		main_section.setOnScrollViewListener(new GmScrollView.OnScrollViewListener() {
			public void onScrollChanged(GmScrollView v, int l, int t, int oldl, int oldt) {
				// The height of the scroll view's single child is the full content height, which
				// hideHeader checks before any header toggling.
				int svHeight = main_section.getChildAt(0).getHeight();
				if(Utility.hideHeader(appContext, svHeight)){
					// t grows as the content moves up; for example, oldt 100 and t 110 give a
					// delta of 10, which exceeds 5 and calls swipeUp.
					if (t-oldt > 5){
						swipeUp();
					}
					else if (oldt-t > 5){
						swipeDown();
					}
				}
			}
		});

		// Runs after all views are found, since it sets their visibility and adds listeners to
		// them.
		handleUff();
		// Gives initial focus to the outlet button instead of the first text field.
		btnOutlet.requestFocus();

	}

	/**
	 * Turns the toggle state into a status line and colour: 0 is Delivery, 1 is Take Away, 2 is
	 * Dine In, and any other value is shown as Delivery.
	 */
	public void updateTtb(){
		int state = triToggleButton.getState();
		String letter;
		int clr = getResources().getColor(R.color.mst_blue);
		switch (state) {
		case 0:
			letter = "You have selected 'Delivery'";
			clr = getResources().getColor(R.color.mst_blue);
			break;

		case 1:
			letter = "You have selected 'Take Away'";
			clr = getResources().getColor(R.color.closed);
			break;

		case 2:
			letter = "You have selected 'Dine In'";
			clr = getResources().getColor(R.color.pizzaroma_green);
			break;

		default:
			letter = "You have selected 'Delivery'";
			clr = getResources().getColor(R.color.mst_blue);
			break;
		}

		User usr = ((GlobalVars)FormPageActivity2.this.getApplication()).getUser_2();
		// A checked-in user overrides the toggle: the state is forced to 2 and the chooser is
		// hidden, so the OK handler sends orderType 2.
		if(usr!=null && usr.checkedIn){
			triToggleButton.setState(2);
			triToggleButton.setVisibility(View.GONE);
			tv_orderType.setVisibility(View.GONE);
			clr = getResources().getColor(R.color.pizzaroma_green);
			String tblNm = "Table "+usr.tableName;
			letter = "You are checked in to "+tblNm;
		}
		
		tv_ttb.setText(letter);
		tv_ttb.setTextColor(clr);
	}

	/**
	 * Returns false, so any caller that routes touch events here sees them as not consumed.
	 */
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}

	/**
	 * Hides the header with the slide-out animation only when it is visible and no other slide is
	 * running.
	 */
	public void swipeUp(){
		if(!swipeInProgress){
			if(ll_header.getVisibility() == View.VISIBLE){
				swipeInProgress = true;
				ll_header.startAnimation(sot);
			}
		}
	}

	/**
	 * Shows the header only when it is hidden and no slide is running.
	 */
	public void swipeDown(){
		if(!swipeInProgress){
			if(ll_header.getVisibility() == View.GONE){
				swipeInProgress = true;
				// The header is made visible before the animation starts, so the slide-in is
				// drawn; the end callback then makes visibility final.
				ll_header.setVisibility(View.VISIBLE);
				ll_header.startAnimation(sit);
			}
		}
	}

	/**
	 * Sets the header text for the mode, shows the fields that uff enables, prefills them from the
	 * stored user and attaches the OK, cancel and call handlers.
	 */
	public void handleUff(){
		User usr;
		switch (uffFor) {
		case 0:
			tv_header.setText("Submit Order");
			ll_orderType.setVisibility(View.VISIBLE);
			updateTtb();
			// Each toggle tap refreshes the status line; the state itself is read again when OK is
			// pressed.
			triToggleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateTtb();
				}
			});	
			break;

		case 1:
			String secTxt = getResources().getString(R.string.home_icon_txt);
			tv_header.setText(secTxt);
			ll_orderType.setVisibility(View.GONE);
			break;

		case 2:
			secTxt = getResources().getString(R.string.sp1_section_txt);
			tv_header.setText(secTxt);
			ll_orderType.setVisibility(View.GONE);
			break;

		case 3:
			secTxt = getResources().getString(R.string.sp2_section_txt);
			tv_header.setText(secTxt);
			ll_orderType.setVisibility(View.GONE);
			break;

		case 4:
			secTxt = getResources().getString(R.string.sp3_section_txt);
			tv_header.setText(secTxt);
			ll_orderType.setVisibility(View.GONE);
			break;

		default:break;
		}


		// Provides the stored user whose saved values prefill the visible fields below.
		usr = ((GlobalVars)FormPageActivity2.this.getApplication()).getUser_2();
		if(uff.hasUserInputField){
			ll_uip.setVisibility(View.VISIBLE);
			tv_uip.setText(uff.userInputLabel);
		}

		if(uff.hasName){
			rl_alias.setVisibility(View.VISIBLE);
			tv_alias.setVisibility(View.VISIBLE);
			if(uff.nameReqd){
				cross_alias.setVisibility(View.VISIBLE);
				// The variant with a cross image is used for required fields, and the cross is
				// shown before any text is entered.
				et_alias.addTextChangedListener(new TextChange(this,et_alias,"name",tick_alias,cross_alias));
			}
			else{
				et_alias.addTextChangedListener(new TextChange(this,et_alias,"name",tick_alias));
			}
			// A stored value is prefilled only if it is non-blank and is not the literal text null
			// in any letter case; for example, " NULL " is skipped.
			if(usr.alias!=null && usr.alias.trim().length()>0 && !usr.alias.trim().toLowerCase().equals("null")){
				et_alias.setText(usr.alias);
			}
		}
		if(uff.hasMobile){
			rl_mob.setVisibility(View.VISIBLE);
			tv_mob.setVisibility(View.VISIBLE);
			if(uff.mobileReqd){
				cross_mob.setVisibility(View.VISIBLE);
				et_mob.addTextChangedListener(new TextChange(this,et_mob,"mobile",tick_mob,cross_mob));
			}
			else{
				et_mob.addTextChangedListener(new TextChange(this,et_mob,"mobile",tick_mob));
			}
			if(usr.mobileNumber!=null && usr.mobileNumber.trim().length()>0 && !usr.mobileNumber.trim().toLowerCase().equals("null")){
				et_mob.setText(usr.mobileNumber);
			}
		}
		if(uff.hasAddress){
			rl_address.setVisibility(View.VISIBLE);
			tv_address.setVisibility(View.VISIBLE);
			if(uff.addressReqd){
				cross_addr.setVisibility(View.VISIBLE);
				et_address.addTextChangedListener(new TextChange(this,et_address,"address",tick_addr,cross_addr));
			}
			else{
				et_address.addTextChangedListener(new TextChange(this,et_address,"address",tick_addr));
			}
			if(usr.address!=null && usr.address.trim().length()>0 && !usr.address.trim().toLowerCase().equals("null")){
				et_address.setText(usr.address);
			}
		}
		if(uff.hasCustomField){
			et_custom.setVisibility(View.VISIBLE);
			if(usr.customField1!=null && usr.customField1.trim().length()>0 && !usr.customField1.trim().toLowerCase().equals("null")){
				et_custom.setText(usr.customField1);
			}
		}

		// Cancel closes the form without sending anything.
		btn_ci_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});	

		// Validates every visible field, gathers all error messages into one alert, and sends only
		// when none are missing.
		btn_ci_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields that are not shown stay as empty strings, so they are stored and sent as
				// empty.
				String validationErrorMsg = "", alias = "", mob = "", addr = "", cf1 = "", uip = "";
				boolean noErrors = true;

				if(uff.hasName){
					alias = et_alias.getText().toString().trim();
					if(uff.nameReqd && alias.equals("")){
						validationErrorMsg += "Name is required.\n";
						noErrors = false;
					}
				}
				
				if(uff.hasMobile){
					mob = et_mob.getText().toString().trim();
					if(uff.mobileReqd && mob.equals("")){
						validationErrorMsg += "Mobile Number is required.\n";
						noErrors = false;
					}
				}

				if(uff.hasAddress){
					addr = et_address.getText().toString().trim();
					// The address is required only while the toggle is on Delivery (state 0); Take
					// Away and Dine In may leave it blank.
					if(uff.addressReqd && triToggleButton.getState() == 0 && addr.equals("")){
						validationErrorMsg += "Address is required.\n";
						noErrors = false;
					}
				}

				if(uff.hasCustomField){
					cf1 = et_custom.getText().toString().trim();
					if(uff.customReqd && cf1.equals("")){
						validationErrorMsg += uff.customLabel+" is required.\n";
						noErrors = false;
					}
				}

				if(uff.hasUserInputField){
					uip = et_uip.getText().toString().trim();
					if(uff.userInputReqd && uip.equals("")){
						validationErrorMsg += uff.userInputLabel+" is required.\n";
						noErrors = false;
					}
				}

				// Copies the trimmed values into uff, where updateUser and sendCustInquiry read
				// them.
				if(noErrors){
					uff.nameVal = alias;
					uff.mobileVal = mob;
					uff.addressVal = addr;
					uff.customVal = cf1;
					uff.userInputVal = uip;
					// Inquiry modes always send 0; mode 0 replaces it with the toggle state just
					// below.
					uff.orderType = "0";
					// Runs before the request is built, because sendCustInquiry reads name,
					// mobile, address and custom field from the stored user, not from uff.
					updateUser();
					// Hiding the form stops a second submission; onPostExecute shows it again on
					// error.
					ll_main.setVisibility(View.GONE);
					boolean deliveryToAddressProblem = false;
					// The landmark and zone rule applies only to delivery orders: the address must
					// name a known landmark, or the last location fix must be inside the delivery
					// radius.
					if(uffFor == 0){
						uff.orderType = Integer.toString(triToggleButton.getState());
						if(triToggleButton.getState() == 0){//delivery
							// For example, with no landmark in the address and no fix yet,
							// withinDeliveryZone is still false, so the order is held back.
							if(!addrContainsLandmark(addr) && !withinDeliveryZone){
								deliveryToAddressProblem = true;
							}
						}
					}
					// Brings the header back into view, since the form has just been hidden.
					swipeDown();
					if(deliveryToAddressProblem){
						llNoLandmark.setVisibility(View.VISIBLE);
						// Runs before phone is read, because this call is where phone gets its
						// value from the outlet or the app settings.
						computeIfWithinDeliveryZone();
						if(phone.trim().length() > 0){
							btn_nl_call.setText(phone);
							btn_nl_call.setVisibility(View.VISIBLE);
						}
						else{
							btn_nl_call.setText("");
							btn_nl_call.setVisibility(View.GONE);
						}
					}
					else{
						// The progress image stays visible until onPostExecute either restores the
						// form or leaves the screen.
						submitting_img.setVisibility(View.VISIBLE);
						SendCustomerInquiryAsyncTask task = new SendCustomerInquiryAsyncTask();
						task.execute(new String[] { "" });
					}
				}
				else{
					showAlert2(validationErrorMsg);
				}
			}
		});	

		btn_nl_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number comes from the button's own label, which was set from phone, and is
				// dialled with a tel: URI.
				String num = ((Button)v).getText().toString();
				num = "tel:"+num;
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(num));
				appContext.startActivity(callIntent);
			}
		});	

		btn_nl_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
	}

	/**
	 * Copies each enabled, non-blank and changed value from uff into the stored user; if any
	 * changed, it writes all four columns to the local user table and stores the user back in
	 * GlobalVars.
	 */
	public void updateUser(){
		try{
			User usr = ((GlobalVars)FormPageActivity2.this.getApplication()).getUser_2();
			boolean updateNeeded = false;
			if(uff.hasName){
				if(uff.nameVal!=null){
					String nm = uff.nameVal.trim();
					// A blank entry never clears a stored value; for example, an emptied mobile
					// field keeps the old number, and that old number is what gets sent.
					if(nm.length()>0 && !nm.equals(usr.alias)){
						usr.alias = nm;
						updateNeeded = true;
					}
				}
			}
			if(uff.hasMobile){
				if(uff.mobileVal!=null){
					String m = uff.mobileVal.trim();
					if(m.length()>0 && !m.equals(usr.mobileNumber)){
						usr.mobileNumber = m;
						updateNeeded = true;
					}
				}
			}
			if(uff.hasAddress){
				if(uff.addressVal!=null){
					String a = uff.addressVal.trim();
					if(a.length()>0 && !a.equals(usr.address)){
						usr.address = a;
						updateNeeded = true;
					}
				}
			}
			if(uff.hasCustomField){
				if(uff.customVal!=null){
					String c = uff.customVal.trim();
					if(c.length()>0 && !c.equals(usr.customField1)){
						usr.customField1 = c;
						updateNeeded = true;
					}
				}
			}
			// When nothing changed, no database access happens at all.
			if(updateNeeded){
				SQLiteDatabase gdDB = ((GlobalVars)FormPageActivity2.this.getApplication()).getGdDB();
				String usrTable = ((GlobalVars)FormPageActivity2.this.getApplication()).getUsrTableName();
				String aid = Integer.toString(((GlobalVars)FormPageActivity2.this.getApplication()).APP_ID);
				// All four columns are written together, so unchanged ones are rewritten with
				// their current values.
				String upd = "UPDATE "+usrTable+" SET alias = ?, mobileNumber = ?"+
							", address = ?, customField1 = ?"+
							" WHERE appId = "+aid+";";
				// Any failure here is logged, and the submission still goes ahead.
				gdDB.execSQL(upd, new Object[] { usr.alias, usr.mobileNumber, usr.address, usr.customField1 });
				((GlobalVars)FormPageActivity2.this.getApplication()).closeGdDB();
				((GlobalVars)FormPageActivity2.this.getApplication()).setUser(usr);
			}
		}
		catch(Exception e){
			Log.w("GD","Exception occurred in FormPageActivity2.updateUser() - "+e.getMessage());
		}
	}

	/**
	 * Reads the landmark list held in GlobalVars.
	 */
	public ArrayList<Landmark> getLandmarks(){
		return ((GlobalVars)FormPageActivity2.this.getApplication()).getLandmarks();
	}

	/**
	 * Delegates to Utility.addressContainsLandmark with the GlobalVars landmarks; the result
	 * decides whether a delivery address needs a zone check.
	 */
	public boolean addrContainsLandmark(String addr){
		boolean retval = false;
		ArrayList<Landmark> lms = getLandmarks();
		if(Utility.addressContainsLandmark(lms, addr)){
			retval = true;
		}
		return retval;
	}

	/**
	 * Shows a message that can be closed only with its Ok button.
	 */
	public void showAlert2(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setMessage(msg).setCancelable(false).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Builds the form-encoded POST for the current mode and sends it through contactServerCustInq
	 * on the calling thread, which is the background task.
	 */
	public void sendCustInquiry(){
		String orderItems="", taxItems="", formFor="";
		User usr = ((GlobalVars)FormPageActivity2.this.getApplication()).getUser_2();
		String aid = Integer.toString(usr.appId), key="";
		if(usr.key!=null){
			key = usr.key;
		}

		// The table id is -1 unless the user is checked in and the table name matches a known
		// table.
		String urlStr = "", rTblId = getCheckedInTableId();
		int pointsRedeemed = 	((GlobalVars)FormPageActivity2.this.getApplication()).getPointsRedeemed();
		// Sent as 1 or 0 in the zeroValueOrder field below.
		boolean zeroValueOrder = ((GlobalVars)FormPageActivity2.this.getApplication()).getZeroValueOrder();
		switch (uffFor) {
		case 0:
			urlStr = "r=appJSON/submitOrder";
			orderItems = getOItems();
			taxItems = getTaxItems();
			break;

		case 1:
			urlStr = "r=appJSON/customerInquiry";
			formFor = "home";
			break;

		case 2:
			urlStr = "r=appJSON/customerInquiry";
			formFor = "about";
			break;

		case 3:
			urlStr = "r=appJSON/customerInquiry";
			formFor = "contact";
			break;

		case 4:
			urlStr = "r=appJSON/customerInquiry";
			formFor = "policy";
			break;

		default:break;
		}

		// The route goes into the query string, for example index.php?r=appJSON/submitOrder for
		// mode 0, while every field goes into the POST body.
		String requestUrl = "http://" + ((GlobalVars)FormPageActivity2.this.getApplication()).getServerUrl() + 
				"/index.php" + "?" + urlStr;
		boolean smo = ((GlobalVars)FormPageActivity2.this.getApplication()).getSMO();
		HttpPost pst = new HttpPost(requestUrl);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
			// In multi-outlet mode with an outlet selected, the list is rebuilt so that oid is its
			// first pair.
			if(smo){
				Outlet o = ((GlobalVars)FormPageActivity2.this.getApplication()).getSelectedOutlet();
				if(o!=null){
					String oidStr = Integer.toString(o.id);
					nameValuePairs = new ArrayList<NameValuePair>(16);
					nameValuePairs.add(new BasicNameValuePair("oid", oidStr));
				}
			}
			// The name, mobile, address and custom values come from the stored user, with null
			// sent as an empty string; only msg comes from uff.
			nameValuePairs.add(new BasicNameValuePair("appid",aid));
			BasicNameValuePair pair;
			nameValuePairs.add(pair = new BasicNameValuePair("gcm_registration_id",
					(usr.gcmRegId!=null?usr.gcmRegId:"")));
			nameValuePairs.add(new BasicNameValuePair("key",key));
			nameValuePairs.add(new BasicNameValuePair("selectedItems",orderItems));
			nameValuePairs.add(new BasicNameValuePair("taxes",taxItems));
			BasicNameValuePair pair1;
			nameValuePairs.add(pair1 = new BasicNameValuePair("dispName",
					(usr.alias!=null?usr.alias:"")));
			BasicNameValuePair pair2;
			nameValuePairs.add(pair2 = new BasicNameValuePair("mobile",
					(usr.mobileNumber!=null?usr.mobileNumber:"")));
			BasicNameValuePair pair3;
			nameValuePairs.add(pair3 = new BasicNameValuePair("address",
					(usr.address!=null?usr.address:"")));
			BasicNameValuePair pair4;
			nameValuePairs.add(pair4 = new BasicNameValuePair("customField1",
					(usr.customField1!=null?usr.customField1:"")));
			BasicNameValuePair pair5;
			// msg carries the free-text input field, which updateUser does not store.
			nameValuePairs.add(pair5 = new BasicNameValuePair("msg",
					(uff.userInputVal!=null?uff.userInputVal:"")));
			// The value is 0 for inquiries and the toggle state as a string, 0 to 2, for orders.
			nameValuePairs.add(new BasicNameValuePair("orderType", uff.orderType));
			// The value is -1 when the user is not checked in or the table is not found.
			nameValuePairs.add(new BasicNameValuePair("rTblId", rTblId));
			nameValuePairs.add(new BasicNameValuePair("from", formFor));
			nameValuePairs.add(new BasicNameValuePair("pointsRedeemed", String.valueOf(pointsRedeemed)));
			BasicNameValuePair pair6;
			nameValuePairs.add(pair6 = new BasicNameValuePair("zeroValueOrder", (zeroValueOrder?"1":"0")));
			
			// The body is URL-encoded; any failure is logged, outStatus is left as it was, and the
			// task then reports from that value.
			pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			contactServerCustInq(pst);
		} 
		catch(Exception ex) {
			Log.w("GD","Exception occurred in FormPageActivity2.sendCustInquiry() - "+ex.getMessage());
		}
	}

	/**
	 * Posts the request, reads the whole body as JSON and maps its status field onto outStatus: 1
	 * for success, -1 for error or exception.
	 */
	public boolean contactServerCustInq(HttpPost pst){
		boolean retVal = false;
		String resp = "";
		DefaultHttpClient client = new DefaultHttpClient();
		BufferedReader buffer = null;
		try {
			HttpResponse execute = client.execute(pst);
			InputStream content = execute.getEntity().getContent();

			buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			// The lines are joined without separators; this suffices because only a JSON object is
			// parsed from the text.
			while ((s = buffer.readLine()) != null) {
				resp += s;
			}
			buffer.close();
			JSONObject wholeJson = new JSONObject(resp);
			String status = wholeJson.getString("status");
			// The status is lower-cased before it is compared, so SUCCESS and success match the
			// same configured value.
			if(status.toLowerCase().equals(((GlobalVars)FormPageActivity2.this.getApplication()).getJsonSuccessStatus())) {
				retVal = true;
				outStatus=1;
				return retVal;
			}
			else if(status.toLowerCase().equals(((GlobalVars)FormPageActivity2.this.getApplication()).getJsonErrorStatus())) {
				// The server's message is only logged; the user sees a generic alert from
				// onPostExecute.
				String errMsg = wholeJson.getString("message");
				outStatus=-1;
				Log.w("GD", "Error - "+errMsg);
				
				return retVal;
			}

		} 
		catch(Exception e){
			// Network, stream or JSON failures, including a missing status key, all count as an
			// error.
			outStatus=-1;
			Log.w("GD","Exception occurred in FormPageActivity2.contactServerCustInq() - "+e.getMessage());
			retVal = false;
		}
		finally {
			if(buffer != null){
				try{buffer.close();}
				catch(Exception e){}
			}
			// Shutting down the connection manager releases the client's connections on every
			// path, including the early returns.
			client.getConnectionManager().shutdown();
		}
		// Reached after an exception, or when the status is neither success nor error; in the
		// latter case outStatus is unchanged.
		return retVal;
	}

	/**
	 * After a successful send, closes the screen that led here through its static forClose
	 * reference, then opens the alerts screen; an order also clears the cart and queues a
	 * confirmation toast.
	 */
	public void successfullySentCustInq(){
		switch (uffFor) {
		case 0:
			// The exception is ignored when that screen has no live instance, so the flow still
			// continues.
			try{NewOrderActivity.forClose.finish();}
			catch(Exception e){}
			// The cart is emptied only after the server confirmed the order.
			clearSelectedItems();
			setupOrderSubmissionToast();
			loadAlerts(false);
			break;

		case 1:
			try{HomeActivity.forClose.finish();}
			catch(Exception e){}
			loadAlerts(false);
			break;

		case 2:
			try{AboutUsActivity.forClose.finish();}
			catch(Exception e){}
			loadAlerts(false);
			break;

		case 3:
			try{ContactUsActivity.forClose.finish();}
			catch(Exception e){}
			loadAlerts(false);
			break;

		case 4:
			try{PolicyActivity.forClose.finish();}
			catch(Exception e){}
			loadAlerts(false);
			break;

		default:break;
		}
	}

	/**
	 * Records this page for back navigation unless the move came from a back action, then opens
	 * the alerts loading screen and finishes this one.
	 */
	public void loadAlerts(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", LoadingAlertsActivity.class.getName());
			// NEW_TASK together with CLEAR_TOP brings the target to the top and drops activities
			// above any existing instance of it.
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		}
		catch(Exception e){
			Log.w("GD","Exception occurred on Alerts click - "+e.getMessage());
		}
	}

	/**
	 * Maps the mode to a page name and pushes it onto the GlobalVars back stack with -1 as the
	 * second value; mode 0 records the cart page.
	 */
	public void pushBackPage(){
		String pgStr = "";
		switch (uffFor) {
		case 0:
			pgStr = "cart";
			break;

		case 1:
			pgStr = "home";
			break;

		case 2:
			pgStr = "about";
			break;

		case 3:
			pgStr = "contact";
			break;

		case 4:
			pgStr = "policy";
			break;

		default:break;
		}
		// An unknown mode pushes an empty page name.
		PrevPage pg = new PrevPage(pgStr,-1);
		((GlobalVars)FormPageActivity2.this.getApplication()).pushBackPage(pg);
	}

	public void clearSelectedItems(){
		((GlobalVars)FormPageActivity2.this.getApplication()).clearSelectedItems();
	}

	/**
	 * Stores the toast text and a show flag in GlobalVars for a later screen to display.
	 */
	public void setupOrderSubmissionToast(){
		((GlobalVars)FormPageActivity2.this.getApplication()).setToastMsg(getResources().getString(R.string.order_submitted));
		((GlobalVars)FormPageActivity2.this.getApplication()).setShowToast(true);
	}

	/**
	 * Encodes the cart as records joined by "|": plain items as postId,quantity,total;
	 * variable-priced items as postId,vppId,options,quantity,total; make-it-your-way items as a
	 * braced block from getMywStr.
	 */
	public String getOItems(){
		String retval = "";
		ArrayList<OrderableItem> oItems = 	((GlobalVars)FormPageActivity2.this.getApplication()).getSelectedItems();
		if(oItems!=null && oItems.size()>0){
			for (OrderableItem oi : oItems) {
				String os = oi.title+" ("+oi.quantity+")";
				String ts = Utility.bdToStr(oi.totalPrice);
				// A separator goes before every record except the first; for example, two plain
				// items give "A|B".
				if(!retval.equals("")){
					retval+="|";
				}
				// The make-it-your-way check comes first, so such an item uses the braced form
				// even if it also has variable pricing.
				if(oi.isMyw){
					retval += getMywStr(oi);
				}
				else{
					if(oi.hasVariablePricing){
						String tnes = getTNEs(oi);
						// The options field comes from getTNEs and uses "^" inside it, so it does
						// not clash with the "," and "|" separators.
						retval += (oi.postId+","+oi.vppId+","+tnes+","+oi.quantity+","+Utility.bdToStr(oi.totalPrice));
					}
					else{
						retval += (oi.postId+","+oi.quantity+","+Utility.bdToStr(oi.totalPrice));
					}
				}
			}
		}
		return retval;
	}

	/**
	 * Produces {id,qty,veg,instructions,total,sections}, where sections are joined by "~" and each
	 * is sectionId^ing-ing^extraPrice; for example, id 7, qty 1, veg, section 3 with ingredients 4
	 * and 5 gives {7,1,1,ai,T,3^4-5^E}.
	 */
	public String getMywStr(OrderableItem oi){
		MakeItYourWay myw = oi.myw;
		int qty = oi.quantity;
		String retval = "{";
		retval += (myw.id+","+qty+",");
		retval += (myw.isVeg?"1":"0")+",";
		String ai = Utility.escapeSpecialChars(myw.additionalInstructions);
		retval += ai+",";
		retval += oi.totalPrice.toString()+",";
		boolean sec1 = true;
		// sec1 marks the first section, so "~" goes only between sections.
		for (MakeItYourWaySection sec : myw.sections) {
			if(!sec1){
				retval += "~";
			}
			sec1 = false;
			retval += sec.id+"^";
			boolean ing1 = true;
			for (Ingredient ing : sec.selectedIngs) {
				if(!ing1){
					retval += "-";
				}
				ing1 = false;
				retval += ing.id;
			}
			// The extra price closes each section even when no ingredients were chosen, for
			// example 3^^E.
			retval += "^"+sec.extraPrice.toString();
		}
		retval += "}";
		return retval;
	}

	/**
	 * Joins the topping ids, then the extra ids, with "^"; for example, toppings 3 and 4 with
	 * extra 9 give "3^4^9".
	 */
	public String getTNEs(OrderableItem oi){
		String retval = "";

		// One flag covers both loops, so a "^" also separates the last topping from the first
		// extra.
		boolean insertCarat = false;
		if(oi.hasToppings){
			for (Topping tpng : oi.getToppings()) {
				if(insertCarat){
					retval += "^";
				}
				else{
					insertCarat = true;
				}
				retval += tpng.id;
			}
		}

		// When there are no toppings, the first extra starts the string without a leading "^".
		if(oi.hasExtras){
			for (Extra ex : oi.getExtras()) {
				if(insertCarat){
					retval += "^";
				}
				else{
					insertCarat = true;
				}
				retval += ex.id;
			}
		}
		return retval;
	}

	/**
	 * Encodes the applicable taxes as id,total records joined by "|"; an empty or null list gives
	 * an empty string.
	 */
	public String getTaxItems(){
		String retval = "";
		ArrayList<Tax> oTaxes = 	((GlobalVars)FormPageActivity2.this.getApplication()).getApplicableTaxes();
		if(oTaxes!=null && oTaxes.size()>0){
			for (Tax oT : oTaxes) {
				String tot = Utility.bdToStr(oT.total);
				if(!retval.equals("")){
					retval+="|";
				}
				retval += (oT.id+","+Utility.bdToStr(oT.total));
			}
		}
		return retval;
	}

	/**
	 * Preselects the current outlet, builds the dialog and styles its positive button.
	 */
	public void displayOutletSelectDialog(){
		updatedSelectedItemIndex();
		outletDialog = getOutletDialog();
		// The dialog must be shown first, because its button is looked up by android.R.id.button1
		// afterwards.
		outletDialog.show();
		((Button)outletDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
		((Button)outletDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
		((Button)outletDialog.findViewById(android.R.id.button1)).setTextSize(18);
	}

	/**
	 * Lists the outlet names in GlobalVars order, so a chosen index maps straight back into
	 * getOutlets().
	 */
	public AlertDialog getOutletDialog(){
		
		ArrayList<Outlet> oItems = ((GlobalVars)FormPageActivity2.this.getApplication()).getOutlets();
	    List<String> list = new ArrayList<String>();
	    for (Outlet oi : oItems) {
	    	list.add(oi.name);
		}
	    
	    CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String ttl = getResources().getString(R.string.select_outlet);
		builder.setTitle(ttl);
		// A tap only records the index; nothing is applied until Done is pressed.
		builder.setSingleChoiceItems(items, selectedItemIndex, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				selectedItemIndex = which;
			}
		});

		// Done applies the recorded index through outletSelected.
		builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				outletSelected();
			}
		});

		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Applies a new outlet choice: an outlet that differs from the stored one resets check-in,
	 * saves the user, empties the cart and back pages, then reloads the order screen; choosing the
	 * same outlet only closes the dialog.
	 */
	public void outletSelected(){
		if(selectedItemIndex >= 0){
			outletDialog.dismiss();
			int oId = ((GlobalVars)FormPageActivity2.this.getApplication()).getOutlets().get(selectedItemIndex).id;
			User usr = ((GlobalVars)FormPageActivity2.this.getApplication()).getUser_2();
			// The outlet is compared by id, so picking the current one again leaves the cart
			// alone.
			if(usr.selectedOutlet != oId){
				usr.selectedOutlet = oId;
				// A table check-in belongs to the old outlet, so it is cleared.
				usr.checkedIn = false;
				((GlobalVars)FormPageActivity2.this.getApplication()).setUser(usr);
				GlobalVars gv = (GlobalVars)FormPageActivity2.this.getApplication();
				// Saves the changed user through Utility.updateDB before the cart and back pages
				// are cleared.
				Utility.updateDB(gv,appContext);
				((GlobalVars)FormPageActivity2.this.getApplication()).clearSelectedItems();
				((GlobalVars)FormPageActivity2.this.getApplication()).removeSpecificBackPages();
				// Closes any open order screen first, since its cart contents were just discarded.
				try{NewOrderActivity.forClose.finish();}
				catch(Exception e){}
				loadOrder();
			}
		}
		else{
			Toast.makeText(getApplicationContext(), "You must select a Outlet", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sets the order operation to 0 in GlobalVars before opening the orders loading screen, then
	 * finishes this one.
	 */
	public void loadOrder(){
		try{
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			((GlobalVars)FormPageActivity2.this.getApplication()).setOrderOperation(0);
			intent2.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		}
		catch(Exception e){
			Log.w("GD","Exception occurred on Order click - "+e.getMessage());
		}
	}

	/**
	 * Moves the dialog preselection to the selected outlet's position; if no outlet is selected or
	 * its id is missing from the list, the previous index is kept.
	 */
	public void updatedSelectedItemIndex(){
		Outlet selectedO = ((GlobalVars)FormPageActivity2.this.getApplication()).getSelectedOutlet();
		if(selectedO!=null){
			int soId = selectedO.id;
			ArrayList<Outlet> otlts = ((GlobalVars)FormPageActivity2.this.getApplication()).getOutlets();
			if(otlts!=null){
				for (int i=0; i<otlts.size(); i++) {
					if(otlts.get(i).id == soId){
						selectedItemIndex = i;
						break;
					}
				}
			}
		}
	}

	/**
	 * Uses the configured dashboard page when the app has one, otherwise the options menu.
	 */
	public void btnMenuClicked(){
		boolean hasDB = ((GlobalVars)FormPageActivity2.this.getApplication()).appHasDb();
		if(hasDB){
			loadDashboard();
		}
		else{
			openOptionsMenu();
		}
	}

	/**
	 * Closes any open order screen, then opens the page named by getDbPage; any other name does
	 * nothing.
	 */
	public void loadDashboard(){
		try{NewOrderActivity.forClose.finish();}
		catch(Exception e){}
		String dbPage = ((GlobalVars)FormPageActivity2.this.getApplication()).getDbPage();
		if(dbPage.equals("home")){
			loadHome(false);
		}
		else if(dbPage.equals("about")){
			loadAbout(false);
		}
		else if(dbPage.equals("contact")){
			loadContact(false);
		}
		else if(dbPage.equals("policy")){
			loadPolicy(false);
		}
	}

	/**
	 * Each load method below pushes this page unless the move came from a back action, opens its
	 * target with NEW_TASK and CLEAR_TOP, and finishes this screen.
	 */
	public void loadHome(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", HomeActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		}
		catch(Exception e){
			Log.w("GD","Exception occurred on Home click - "+e.getMessage());
		}
	}

	/**
	 * Same pattern, with the About Us screen as the target.
	 */
	public void loadAbout(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", AboutUsActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		}
		catch(Exception e){
			Log.w("GD","Exception occurred on About Us click - "+e.getMessage());
		}
	}

	/**
	 * Same pattern, with the Contact Us screen as the target.
	 */
	public void loadContact(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", ContactUsActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		}
		catch(Exception e){
			Log.w("GD","Exception occurred on Contact Us click - "+e.getMessage());
		}
	}

	/**
	 * Same pattern, with the Policy screen as the target.
	 */
	public void loadPolicy(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", PolicyActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		}
		catch(Exception e){
			Log.w("GD","Exception occurred on Policy click - "+e.getMessage());
		}
	}

	/**
	 * Shows the order button when the cart has items and the post button when it is empty, never
	 * both at once.
	 */
	public void updateCartIcon(){
		GlobalVars gv = (GlobalVars)FormPageActivity2.this.getApplication();
		if(Utility.cartEmpty(gv)){
			btnOrder.setVisibility(View.GONE);
			btnPost.setVisibility(View.VISIBLE);
		}
		else{
			btnOrder.setVisibility(View.VISIBLE);
			btnPost.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets post operation 2 in GlobalVars before opening the posts loading screen.
	 */
	public void loadPost(boolean backInduced){
		try{
			if(!backInduced){
				pushBackPage();
			}
			((GlobalVars)FormPageActivity2.this.getApplication()).setPostOperation(2);
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		}
		catch(Exception e){
			Log.w("GD","Exception occurred on Post click - "+e.getMessage());
		}
	}
	
	/**
	 * Each periodic fix updates the stored position and recomputes the zone flag, so a later OK
	 * press sees the latest result.
	 */
	@Override
	public void onLocationChanged(Location location) {
		currLat = location.getLatitude();
		currLong = location.getLongitude();
		computeIfWithinDeliveryZone();
	}
	
    /*
     * Called by Location Services if the connection to the
     * location client drops because of an error.
     */
    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
		Log.w("GD", "Connection failed!");
    }
    /*
     * Called by Location Services once the location client is connected.
     *
     * Continue by requesting location updates.
     */
    @Override
    public void onConnected(Bundle arg0) {
		// Must be set before updateLoc, which does nothing while connected is false.
		connected = true;
		updateLoc();
        // If already requested, start periodic updates
        if (mUpdatesRequested) {
            // Periodic updates start only if the restored flag asks for them; otherwise only the
            // last known location from updateLoc is used.
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
        }
    }
    /*
     * Called by Location Services if the connection to the location client
     * disconnects.
     */
    @Override
    public void onDisconnected() {
        // Clearing the client makes onStart build a new one, and makes onStop skip disconnect.
        mLocationClient = null;
        Log.w("GD","Disconnected. Please re-connect.");
    }


	/**
	 * Takes the client's last known location, if there is one, and recomputes the zone flag; each
	 * missing precondition is only logged.
	 */
	public void updateLoc(){
		if(connected){
			if(mLocationClient!=null){
				Location mCurrentLocation = mLocationClient.getLastLocation();
				if(mCurrentLocation!=null){
					currLat = mCurrentLocation.getLatitude();
					currLong = mCurrentLocation.getLongitude();
					computeIfWithinDeliveryZone();
				}
				else{
					Log.w("GD", "mCurrentLocation IS null");
				}
			}
			else{
				Log.w("GD", "mLocationClient IS null");
			}
		}
		else{
			Log.w("GD", "NOT CONNECTED");
		}
	}

	/**
	 * Chooses the reference point, radius and phone from the selected outlet in multi-outlet mode,
	 * otherwise from app settings, then sets withinDeliveryZone from the distance to the current
	 * fix.
	 */
	public void computeIfWithinDeliveryZone(){
		Double lat = ((GlobalVars)FormPageActivity2.this.getApplication()).getLat();
		Double lng = ((GlobalVars)FormPageActivity2.this.getApplication()).getLng();
		int radius = ((GlobalVars)FormPageActivity2.this.getApplication()).getRadius();
		boolean smo = ((GlobalVars)FormPageActivity2.this.getApplication()).getSMO();
		// In multi-outlet mode with no outlet selected, the app-wide point and radius are kept and
		// phone is not updated.
		if(smo){
			Outlet o = ((GlobalVars)FormPageActivity2.this.getApplication()).getSelectedOutlet();
			if(o!=null){
				lat = o.lat;
				lng = o.lng;
				radius = o.radius;
				phone = o.phone;
			}
		}
		else{
			phone = ((GlobalVars)FormPageActivity2.this.getApplication()).getPhone();
		}
		boolean geoAvailable = false;
		
		// compute distance and check if within delivery zone and set boolean accordingly
		int ltValid = Double.compare(currLat, -500);
		// Both coordinates must be above -500; the starting -999.99 fails this, and real values,
		// which are at least -180, pass it.
		int lgValid = Double.compare(currLong, -500);
		// Without a fix, withinDeliveryZone keeps its previous value.
		if((ltValid > 0) && (lgValid > 0)){//check if > -500
			geoAvailable = true;
		}
		
		if(geoAvailable){
			Location lCurr = new Location("");
			lCurr.setLatitude(currLat);
			lCurr.setLongitude(currLong);

			Location lOutlet = new Location("");
			lOutlet.setLatitude(lat);
			lOutlet.setLongitude(lng);
			// The distance in metres is truncated to an int; for example, 999.7 becomes 999 and
			// fits a radius of 999.
			int dist = (int)lOutlet.distanceTo(lCurr);
			// A negative radius means there is no limit; otherwise, for example, 1200 m against a
			// radius of 1000 sets the flag to false.
			if(radius < 0 || dist <= radius){
				withinDeliveryZone = true;
			}
			else{
				withinDeliveryZone = false;
			}
		}
	}
	
	/**
	 * Returns the checked-in table's id as a string, or -1 when there is no user, no check-in or
	 * no table name.
	 */
	public String getCheckedInTableId(){
		String retVal = "-1";
		
		User usr = ((GlobalVars)FormPageActivity2.this.getApplication()).getUser_2();
		if(usr!=null && usr.checkedIn && usr.tableName!=null){
			int tblId = getRestaurantTableIdByName(usr.tableName);
			retVal = Integer.toString(tblId);
		}
		
		return retVal;
	}
	
	/**
	 * Looks up a table id by name, ignoring case and surrounding spaces, in the selected outlet's
	 * tables in multi-outlet mode, otherwise in the app-wide list; returns -1 when nothing
	 * matches.
	 */
	public int getRestaurantTableIdByName(String nm){
		int retVal = -1;
		
		ArrayList<RestaurantTable> rtbls = ((GlobalVars)FormPageActivity2.this.getApplication()).getRestaurantTables();
		boolean smo = ((GlobalVars)FormPageActivity2.this.getApplication()).getSMO();
		if(smo){
				Outlet o = ((GlobalVars)FormPageActivity2.this.getApplication()).getSelectedOutlet();
				if(o!=null){
					rtbls = o.getTables();
				}
		}
		if(rtbls!=null){
			for (RestaurantTable rtbl : rtbls) {
				// The first match wins, so for duplicate names the earlier table's id is used.
				if(rtbl.name.trim().toLowerCase().equals(nm.trim().toLowerCase())){
					retVal = rtbl.id;
					break;
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Runs the network send off the UI thread, then updates the UI on it according to the shared
	 * outStatus.
	 */
	private class SendCustomerInquiryAsyncTask extends AsyncTask<String, Void, String> {

		/**
		 * The string parameters are not read; the work happens entirely inside sendCustInquiry.
		 */
		@Override
		protected String doInBackground(String... stuff) {
			String response="";
			try {
				sendCustInquiry();
			} 
			catch(Exception e) {
				Log.w("GD","Exception occurred in SendCustomerInquiryAsyncTask.doInBackground() - "+e.getMessage());
			}
			// Always returns an empty string; the outcome is carried by outStatus, not by the
			// result.
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			try{
				// On -1, hides the progress image, shows the form again and alerts the user; on 1,
				// continues to successfullySentCustInq.
				switch (outStatus) {
				case -1:
					Log.w("GD", "Error occured. Please try again in a while.");
					submitting_img.setVisibility(View.GONE);
					ll_main.setVisibility(View.VISIBLE);
					showAlert2("Error occured. Please try again in a while.");
					break;

				case 1:
					successfullySentCustInq();
					break;

				// No other value is ever assigned, so this branch only logs.
				default:
					Log.w("GD", "Error occured. Please try again in a while.");
					break;
				}
			}
			catch(Exception ex){
				Log.w("GD", "Exception occurred in SendCustomerInquiryAsyncTask.onPostExecute() - "+ex.getMessage());
			}
		}
	}
}
