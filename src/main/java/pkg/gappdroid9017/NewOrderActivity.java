/*
 * Runs the cart and checkout screen of an ordering app. Cart entries live in the GlobalVars
 * application object, and each entry is shown as a row in llNewOrderItems, so a row's view index
 * always equals its list index. Chained dialogs add, edit or delete entries; each change
 * recomputes the non-optional taxes and then refreshes the header count and total. Placing an
 * order checks the outlet status, whether the cart is empty and a minimum order value, then builds
 * a confirmation list, encodes the items and taxes as delimited strings, and lets loyalty points
 * reduce the grand total. Two AsyncTasks run network work off the UI thread and report through the
 * shared outStatus and outMsg fields: one loads the customer form settings, the other sends the
 * GCM registration id.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NewOrderActivity extends Activity{

	/**
	 * Holds the latest instance of this activity, set in onCreate. Being static, it can be reached
	 * without a reference to the activity.
	 */
	public static Activity forClose;
	final Context appContext = this;
	/**
	 * Static and initialised to null; the methods here never assign or read it.
	 */
	public static AlertDialog customerInquiryDialog = null;
	LinearLayout llNewOrderItems, new_header, order_section, confirm_order_section;
	LinearLayout llConfirmOrderItems, ll_redeem, ll_redeem_help, ll_error;
	FrameLayout flMainParent;
	TextView tv_rest_name, tv_newheader, tvOrderTotal, tvClosedText, tvOpenText, redeemTxt, tv_loyalty_details, tv_error_details;
	EditText et_redeem;
	ImageButton btnMenu, btnOrder, btnPost, btnRedeemHelp;
	Button btnGm, btnAddAnother, btnClearOrder, btnPlaceOrder, btnPastOrders;
	Button btnCancelOrder, btnConfirmOrder, btnOutlet, btnRedeem, btn_loyalty_ok, btn_error_ok;
	/**
	 * Rebuilt by regenerateConfirmOrder. It holds one field per cart entry, joined with "|", in
	 * the same order as the confirmation rows.
	 */
	String orderItems = "";
	/**
	 * Rebuilt by regenerateConfirmOrder as "taxId,total" pairs joined with "|". It is empty when
	 * no taxes apply.
	 */
	String taxItems = "";
	/**
	 * sit slides the header in and sot slides it out. Their end listeners set the header's final
	 * visibility and clear swipeInProgress.
	 */
	Animation sit, sot;
	AlertDialog itemDialog, qtyDialog, outletDialog;
	/**
	 * Position in the orderable items list, not in the cart. It is the checked row of the item
	 * dialog and is passed as pos to updateSelectedItem. It is -1 when getItemPosByPostId finds no
	 * matching post.
	 */
	int selectedItemIndex = 0;
	/**
	 * Zero-based row of the quantity dialog, so the quantity is the index plus one: index 2 means
	 * quantity 3.
	 */
	int selectedQtyIndex = 0;
	/**
	 * Index of the cart entry, and of its row view, that the user last tapped. It is -1 until a
	 * row is tapped.
	 */
	int selectedCartItemIndex = -1;
	/**
	 * Replaced by contactServerUff once the server answers with a success status.
	 * uffLoadSuccessful reads it to decide whether the confirm button appears.
	 */
	Uff uff = new Uff();
	/**
	 * formFor and pid go unchanged into the getUff request body.
	 */
	String formFor = "post";
	String pid = "";
	GmScrollView main_section;
	/**
	 * True while the item dialog was opened from a tapped cart row. qtySelected then overwrites
	 * that entry instead of appending a new one.
	 */
	boolean editingCartItem = false;
	/**
	 * Error text from the background tasks and server calls is appended here and kept; the
	 * activity never displays it.
	 */
	public String outMsg = "";
	/**
	 * Shared result code of both AsyncTasks: 1 means success and -1 means failure. The network
	 * methods set it and the onPostExecute handlers read it.
	 */
	public int outStatus = -1;
	int selectedOutletIndex = 0;
	boolean inConfirmOrderSection = false;
	/**
	 * True when the entry being edited is a make-it-your-way item. updateSelectedItem then changes
	 * the cart entry in place instead of copying an orderable item.
	 */
	boolean editingMyw = false;
	/**
	 * Blocks a second header animation from starting while one runs; the animation end listeners
	 * reset it.
	 */
	boolean swipeInProgress = false;
	
	/**
	 * Chosen in getUIandInitialize from the selected outlet or the app-wide setting. When false
	 * the redeem row stays hidden.
	 */
	boolean loyaltyEnabled = false;
	int points = 0;
	boolean redeemHelpDialogOpen = false;
	boolean errorDialogOpen = false;
	/**
	 * Points the user has applied. regenerateConfirmOrder shows them as a negative row and
	 * subtracts them one-for-one from the grand total.
	 */
	int pointsToRedeem = 0;
	/**
	 * Grand total from the last regenerateConfirmOrder call. redeemClicked caps points at its
	 * whole-number part. new BigDecimal(0.00) yields plain 0.
	 */
	BigDecimal grandTotalPrice = new BigDecimal(0.00);
	/**
	 * When true, regenerateConfirmOrder shows a grand total of exactly 0 rather than subtracting
	 * the points.
	 */
	boolean zeroValueOrder = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity is registered in forClose before anything else, so it can be reached even
        // when the no-network path ends it right away.
        super.onCreate( savedInstanceState );
        forClose = this;
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.new_order);
        // Without a network the screen is never built: noNetwork starts the no-network activity
        // and finishes this one.
        if (Utility.networkUp(appContext)) {
        	// getUIandInitialize must run first, because every later call here uses the views and
        	// fields it sets up. setupSelectedItems then rebuilds the cart rows from GlobalVars.
        	getUIandInitialize();
        	setActivityBG();
        	callUffAsyncTask();
        	setupSelectedItems();
        	performGCMRegistration();
        	updateCartIcon();
        	showEditItemToast();
        } else {
        	noNetwork();
        }
    }
    
    @Override
	protected void onDestroy() {
		// super.onDestroy runs first. GCMRegistrar.onDestroy releases the registrar's hold on this
		// context; any exception from the two calls is swallowed.
		try {
			super.onDestroy();
			GCMRegistrar.onDestroy(this);
		} catch (Exception ex){
			//gracefully ignore any exceptions that happen at this stage
		}
	}
    
    /**
     * Binds every view, wires the click handlers, and fills loyalty, open/closed and header text
     * from GlobalVars. It also prepares the header animations and the scroll listener that drives
     * them.
     */
    public void getUIandInitialize() {
    	flMainParent = findViewById(R.id.flMainParent);
		btnPost = findViewById(R.id.btnPost);
		btnOrder = findViewById(R.id.btnOrder);
		btnMenu = findViewById(R.id.btnMenu);
		btnRedeemHelp = findViewById(R.id.btnRedeemHelp);
		btnGm = findViewById(R.id.btnGm);
		btnAddAnother = findViewById(R.id.btnAddAnother);
		btnClearOrder = findViewById(R.id.btnClearOrder);
		btnPlaceOrder = findViewById(R.id.btnPlaceOrder);
		btnPastOrders = findViewById(R.id.btnPastOrders);
		btnCancelOrder = findViewById(R.id.btnCancelOrder);
		btnConfirmOrder = findViewById(R.id.btnConfirmOrder);
		btn_loyalty_ok = findViewById(R.id.btn_loyalty_ok);
		btnRedeem = findViewById(R.id.btnRedeem);
		btn_error_ok = findViewById(R.id.btn_error_ok);
		tv_rest_name = findViewById(R.id.tv_rest_name);
		tv_newheader = findViewById(R.id.tv_newheader);
		btnOutlet = findViewById(R.id.btnOutlet);
		tvOrderTotal = findViewById(R.id.tvOrderTotal);
		tvClosedText = findViewById(R.id.tvClosedText);
		tvOpenText = findViewById(R.id.tvOpenText);
		redeemTxt = findViewById(R.id.redeemTxt);
		tv_loyalty_details = findViewById(R.id.tv_loyalty_details);
		tv_error_details = findViewById(R.id.tv_error_details);
		et_redeem = findViewById(R.id.et_redeem);
		llNewOrderItems = findViewById(R.id.llNewOrderItems);
		order_section = findViewById(R.id.order_section);
		confirm_order_section = findViewById(R.id.confirm_order_section);
		llConfirmOrderItems = findViewById(R.id.llConfirmOrderItems);
		new_header = findViewById(R.id.new_header);
		ll_redeem = findViewById(R.id.ll_redeem);
		ll_redeem_help = findViewById(R.id.ll_redeem_help);
		ll_error = findViewById(R.id.ll_error);
		main_section = findViewById(R.id.main_section);
		// Each handler only forwards to a method of this activity, so the real behaviour lives in
		// those methods.
		btnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				btnMenuClicked();
			}
		});
		btnPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				loadPost(false);
			}
		});
		btnGm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Opens a fixed web address through ACTION_VIEW, so any app that handles the link
				// can take it; this activity stays open.
				Uri uri = Uri.parse("http://www.vendor.example");
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(intent);
			}
		});
		btnAddAnother.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addNewItemClicked();
			}
		});
		btnClearOrder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				clearAllOrderableItems();
			}
		});
		btnPlaceOrder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				placeOrderClicked();
			}
		});
		btnPastOrders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				loadPastOrders(false);
			}
		});
		btnCancelOrder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancelOrderClicked();
			}
		});
		btnConfirmOrder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				loadCustForm();
			}
		});
		btnRedeemHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showRedeemHelpDialog();
			}
		});
		btn_loyalty_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				hideRedeemHelpDialog();
			}
		});
		btnRedeem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				redeemClicked();
			}
		});
		btn_error_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				hideErrorDialog();
			}
		});
		String secTxt = getResources().getString(R.string.new_order);
		boolean smo = ((GlobalVars) getApplication()).getSMO();
		// In multi-outlet mode the outlet button and the loyalty flag come from the selected
		// outlet. If no outlet is selected the button stays as the layout has it and
		// loyaltyEnabled stays false.
		if (smo) {
			Outlet o = ((GlobalVars) getApplication()).getSelectedOutlet();
			if (o != null) {
				btnOutlet.setText(o.name);
				btnOutlet.setVisibility(View.VISIBLE);
				loyaltyEnabled = o.loyaltyEnabled;
			}
		} else {
			//load loyalty program details for main outlet
			loyaltyEnabled = ((GlobalVars) getApplication()).getLoyaltyEnabled();
		}
		btnOutlet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				displayOutletSelectDialog();
			}
		});
		// The redeem row appears only when loyalty is on and the user holds at least one point. It
		// stays gone for zero or negative balances.
		if (loyaltyEnabled) {
			//affirm if user has points
			points = ((GlobalVars) getApplication()).getLoyaltyPoints();
			if (points > 0) {
				//user does have points
				String rTxt = redeemTxt.getText().toString();
				// Fills the "[x]" placeholder of the layout's text with the point balance. With
				// 120 points, "You have [x] points" becomes "You have 120 points".
				rTxt = rTxt.replace("[x]", String.valueOf(points));
				redeemTxt.setText(rTxt);
				ll_redeem.setVisibility(View.VISIBLE);
				String loyaltyDetails = tv_loyalty_details.getText().toString();
				loyaltyDetails = loyaltyDetails.replace("[x]", String.valueOf(points));

				// The currency comes from the first cart entry that has one, so "[curr]" is
				// replaced with an empty string when the cart is empty.
				String curr = getSelectedItemCurrency();
				loyaltyDetails = loyaltyDetails.replace("[curr]", curr);

				tv_loyalty_details.setText(loyaltyDetails);
			} else {
				//user does not have points
				ll_redeem.setVisibility(View.GONE);
			}
		} else {
			//loyalty not enabled - no redeem button required
			ll_redeem.setVisibility(View.GONE);
		}
		((GlobalVars) getApplication()).setPointsRedeemed(0);
		((GlobalVars) getApplication()).setZeroValueOrder(false);
		tv_newheader.setText(secTxt);
		// When the add-item button is hidden, addTvItem also leaves cart rows without click
		// listeners, so the cart cannot be edited.
		boolean haib = ((GlobalVars) getApplication()).getHideAddItemBtn();
		if (haib) {
			btnAddAnother.setVisibility(View.GONE);
		}
		// Only one of the closed and open texts is visible; the other is emptied and set to GONE.
		// Both texts come from GlobalVars as HTML.
		boolean closed =  ((GlobalVars) getApplication()).getClosed();
		if (closed) {
			String ct =  ((GlobalVars) getApplication()).getClosedText();
			tvClosedText.setText(Html.fromHtml(ct));
			tvClosedText.setVisibility(View.VISIBLE);
			tvOpenText.setText("");
			tvOpenText.setVisibility(View.GONE);
		} else {
			String ot =  ((GlobalVars) getApplication()).getOpenText();
			tvOpenText.setText(Html.fromHtml(ot));
			tvOpenText.setVisibility(View.VISIBLE);
			tvClosedText.setText("");
			tvClosedText.setVisibility(View.GONE);
		}
		String checkOut = getResources().getString(R.string.place_order);
		btnPlaceOrder.setText(Html.fromHtml("<b>" + checkOut + "</b>"));
    	
    	// Both animations use the application context and are built once, so swipeUp and swipeDown
    	// can reuse them.
    	sit = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_top);
    	sit.setAnimationListener(new Animation.AnimationListener(){
    		@Override
    		public void onAnimationEnd(Animation arg0) {
    			new_header.setVisibility(View.VISIBLE);
    			swipeInProgress = false;
    		}
    		@Override
    		public void onAnimationRepeat(Animation arg0) {
    		}
    		@Override
    		public void onAnimationStart(Animation arg0) {
    		}
    	});
    	
    	sot = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_top);
    	sot.setAnimationListener(new Animation.AnimationListener(){
    		@Override
    		public void onAnimationEnd(Animation arg0) {
    			new_header.setVisibility(View.GONE);
    			swipeInProgress = false;
    		}
    		@Override
    		public void onAnimationRepeat(Animation arg0) {
    		}
    		@Override
    		public void onAnimationStart(Animation arg0) {
    		}
    	});
		
		// The header hides or shows only when Utility.hideHeader agrees for the current content
		// height. A scroll has to move more than 5 pixels: t=120 with oldt=110 is a 10-pixel move
		// up, so the header slides out, while a 3-pixel move does nothing.
		main_section.setOnScrollViewListener(new GmScrollView.OnScrollViewListener() {
    		@Override
    		public void onScrollChanged(GmScrollView v, int l, int t, int oldl, int oldt) {
    			// The height comes from the scroll view's first child, the content inside it, not
    			// from the scroll view.
    			int svHeight = main_section.getChildAt(0).getHeight();
    			boolean hideHeader = Utility.hideHeader(appContext, svHeight);
    			if (hideHeader) {
    				if ((t - oldt) > 5) {
    	    			//swipe up
    	    			swipeUp();
    	    		} else if ((oldt - t) > 5){
    	    			//swipe down
    	    			swipeDown();
    	    		}
    			}
    		}
    	});
    }
    
    public void clearAllOrderableItems() {
    	// Rows and GlobalVars entries are cleared together so their indices stay aligned; after
    	// that the header total is hidden and the count is reset.
    	llNewOrderItems.removeAllViews();
    	((GlobalVars) getApplication()).clearSelectedItems();
    	tvOrderTotal.setVisibility(View.GONE);
    	showSelection();
    	updateCartIcon();
    }
    
	/**
	 * Every load* navigation method follows this pattern. A user action (backInduced false) first
	 * records "cart" as the back page so Back returns here; a back-driven call skips that step so
	 * the stack does not grow. The target is started with NEW_TASK and CLEAR_TOP, and this
	 * activity finishes.
	 */
	public void loadHome(boolean backInduced) {
		try {
			if (!backInduced) {
				pushBackPage();
			}
    		Intent intent = new Intent(Intent.ACTION_VIEW);
	    	intent.setClassName("pkg.gappdroid9017", HomeActivity.class.getName());
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(intent);
	    	finish();
    	} catch (Exception ex){
    		// The text built here goes to showAlert, which displays the generic error string and
    		// then finishes the activity.
    		String msg = "Exception occurred on Post click - " + ex.getMessage();
    		showAlert(msg);
    	}
    }
	
	public void loadPastOrders(boolean backInduced) {
    	try {
    		if (!backInduced) {
    			pushBackPage();
    		}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			((GlobalVars) getApplication()).setOrderOperation(2);
			intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} catch (Exception ex){
			String msg = "Exception occurred on Past Orders click - " + ex.getMessage();
			showAlert(msg);
		}
    }
	
	public void loadAlerts(boolean backInduced) {
    	try {
    		if (!backInduced) {
    			pushBackPage();
    		}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingAlertsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} catch (Exception ex){
			String msg = "Exception occurred on Alerts click - " + ex.getMessage();
			showAlert(msg);
		}
    }

	public void loadPost(boolean backInduced) {
    	try {
    		if (!backInduced){
    			pushBackPage();
			}
    		((GlobalVars) getApplication()).setPostOperation(2);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} catch (Exception ex){
			String msg = "Exception occurred on Post click - " + ex.getMessage();
			showAlert(msg);
		}
    }
    
    /**
     * Shows the generic error string from resources in a dialog that Back cannot dismiss. Pressing
     * Ok closes the dialog and finishes the activity.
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
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * Shows the given text and leaves the activity open. It reports validation problems such as an
     * empty cart or a closed outlet.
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
    
    /**
     * Back closes the innermost layer first: the error overlay, then the redeem help overlay, then
     * the confirm section. Only after that does it navigate to the recorded back page.
     */
    public void backClicked() {
    	if (errorDialogOpen) {
    		hideErrorDialog();
    	} else if (redeemHelpDialogOpen) {
    		hideRedeemHelpDialog();
    	} else if (inConfirmOrderSection) {
    		cancelOrderClicked();
    	} else {
	    	PrevPage pg = ((GlobalVars) getApplication()).getBackPage();
	    	// Without a recorded page, Back asks before finishing the activity; choosing no does
	    	// nothing.
	    	if (pg == null){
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
	    					/*Do nothing*/
	    				}
	    			})
	    			.show();
	    	} else {
	    		// Page names are trimmed and lower-cased before matching, and an unknown name does
	    		// nothing. "cart" goes to loadOrder, which pushes no back page.
	    		if (pg.pageName.trim().toLowerCase().equals("home")){
	    			loadHome(true);
	    		} else if (pg.pageName.trim().toLowerCase().equals("about")){
	    			loadAbout(true);
	    		} else if (pg.pageName.trim().toLowerCase().equals("contact")){
	    			loadContact(true);
	    		} else if (pg.pageName.trim().toLowerCase().equals("policy")){
	    			loadPolicy(true);
	    		} else if (pg.pageName.trim().toLowerCase().equals("alerts")){
	    			loadAlerts(true);
	    		} else if (pg.pageName.trim().toLowerCase().equals("posts")){
	    			loadPost(true);
	    		} else if (pg.pageName.trim().toLowerCase().equals("specific-post")){
	    			loadUpdates(pg.postId, true);
	    		} else if (pg.pageName.trim().toLowerCase().equals("cart")){
	    			loadOrder();
	    		} else if (pg.pageName.trim().toLowerCase().equals("past-orders")){
	    			loadPastOrders(true);
	    		} else if (pg.pageName.trim().toLowerCase().equals("image-switcher")){
	    			loadImageSwitcher(true);
	    		} else if (pg.pageName.trim().toLowerCase().equals("checkin")){
	    			loadCheckin(true);
	    		} else if (pg.pageName.trim().toLowerCase().equals("loyalty")){
	    			loadLoyalty(true);
	    		}
	    	}
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
	    // Only the Back key is consumed. Other keys return false without calling super, which
	    // marks them as not handled by this activity.
	    boolean consumed = false;
	 
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	    	backClicked();
	        consumed = true;
	    } 
	 
	    return consumed;
	}
    
    /**
     * Multiplies the item's unit price by the quantity and prefixes the currency. A price of 2.50
     * and a qty of 3 give "<currency> 7.50", since the scale of 2.50 carries into the product.
     */
    public String getPriceForSelection(int itemPos, int qty) {
    	ArrayList<OrderableItem> oItems = ((GlobalVars) getApplication()).getOrdereableItems();
    	BigDecimal price = oItems.get(itemPos).price;
    	BigDecimal result = price.multiply(new BigDecimal(qty));
    	return oItems.get(itemPos).currency + " " + result.toString();
    }
    
    /**
     * idx is the cart position to overwrite, or -1 to append; pos is the position in the orderable
     * items list; qty is the new quantity. Afterwards the taxes are recomputed and the header
     * total is refreshed.
     */
    public void updateSelectedItem(int idx, int pos, int qty) {
    	ArrayList<OrderableItem> oItems = ((GlobalVars) getApplication()).getOrdereableItems();
    	// Looked up even for a make-it-your-way item, so pos must be a valid orderable position in
    	// that case too.
    	OrderableItem oi = oItems.get(pos);
    	if (editingMyw) {
    		//handle myw and set oi pointing to myw selected from cart
    		oItems = ((GlobalVars) getApplication()).getSelectedItems();
    		// For a make-it-your-way item, oi is the cart entry itself. Its quantity and total
    		// change in place and are then written back at selectedCartItemIndex.
    		oi = oItems.get(selectedCartItemIndex);
    	}
    	// The line total is unit price times quantity, kept as a string so each branch can build a
    	// new BigDecimal from it. A price of 4.25 and a qty of 2 give "8.50".
    	String totP = (oi.price.multiply(new BigDecimal(qty))).toString();
    	if (editingMyw) {
    		oi.quantity = qty;
	    	oi.totalPrice = new BigDecimal(totP);
	    	if (selectedCartItemIndex >= 0) {
	    		//update existing item
	    		((GlobalVars) getApplication()).updateSelectedItem(oi, selectedCartItemIndex);
	    		editTvItem(oi, selectedCartItemIndex);
	    	} else {
	    		//add item as new
	    		((GlobalVars) getApplication()).addSelectedItem(oi);
	    		addTvItem(oi);
	    	}
    	} else {
    		//create a new cart item from the orderable item
	    	OrderableItem soi = new OrderableItem(oi.postId, oi.title, oi.price.toString(), oi.currency, oi.sortOrder, qty, totP);
	    	if (idx >= 0) {
	    		//update existing item
	    		((GlobalVars) getApplication()).updateSelectedItem(soi, idx);
	    		editTvItem(soi, idx);
	    	} else {
	    		//add item as new
	    		((GlobalVars) getApplication()).addSelectedItem(soi);
	    		addTvItem(soi);
	    	}
    	}
    	// recomputeTaxes must run before showSelection, because showSelection adds the applicable
    	// taxes to the total.
    	recomputeTaxes();
    	showSelection();
    }
    
    /**
     * Rebuilds the applicable tax list from scratch, using the pre-tax cart total. Optional taxes
     * are skipped. A percentage tax is total times rate/100, rounded half-up to 2 places: 200.00
     * at rate 5 gives 10.0000, which rounds to 10.00. A fixed-amount tax is its rate rounded up to
     * 2 places: 1.234 becomes 1.24.
     */
    public void recomputeTaxes() {
    	((GlobalVars) getApplication()).clearApplicableTaxes();
    	ArrayList<Tax> taxes = ((GlobalVars) getApplication()).getTaxes();
    	BigDecimal orderTotal = getSelectedItemPrice();
    	for(Tax tax : taxes) {
    		boolean isOptional = tax.isOptional;
    		if (!isOptional) {
    			// Copied through a string so the per-tax arithmetic works on a new BigDecimal.
    			BigDecimal tx = new BigDecimal(orderTotal.toString());
				if (tax.type.equals("percentage")) {
    				BigDecimal m = new BigDecimal("0.01");
    				m = m.multiply(tax.rate);
    				tx = tx.multiply(m);
    				tx = tx.setScale(2, RoundingMode.HALF_UP);
    			} else if (tax.type.equals("fixed-amount")) {
    				tx = new BigDecimal(tax.rate.toString());
    				tx = tx.setScale(2, RoundingMode.CEILING);
    			}
				// A new Tax is stored whose last argument is the computed amount as a string.
				// getSelectedItemTaxes later adds these up through each Tax's total field.
				Tax applicableTax = new Tax(tax.id, tax.name, tax.type, tax.rate.toString(), tax.sortOrder, tax.isOptional, tax.currency, tx.toString());
    			((GlobalVars) getApplication()).addApplicableTaxes(applicableTax);
    		}
    	}
    }
    
    /**
     * Counts units, not entries: two entries with quantities 2 and 3 give 5. Returns 0 for a null
     * or empty cart.
     */
    public int getSelectedItemCount() {
    	int retval = 0;
    	ArrayList<OrderableItem> oItems = ((GlobalVars) getApplication()).getSelectedItems();
    	if ((oItems != null) && (oItems.size() > 0)) {
	    	for (OrderableItem oi : oItems) {
	    		retval = retval + oi.quantity; 
	    	}
    	} //else nothing selected
    	return retval;
    }
    
    /**
     * Adds up each entry's totalPrice, starting from a zero of scale 0. Adding 7.50 and 3.00 gives
     * 10.50. A null or empty cart gives 0.
     */
    public BigDecimal getSelectedItemPrice() {
    	BigDecimal retval = new BigDecimal(0.00);
    	ArrayList<OrderableItem> oItems = ((GlobalVars) getApplication()).getSelectedItems();
    	if ((oItems != null) && (oItems.size() > 0)) {
    		for (OrderableItem oi : oItems) {
    			retval = retval.add(oi.totalPrice);
    		}
    	}
    	return retval;
    }
    
    /**
     * Adds up the amounts stored by recomputeTaxes, so it is only current after that method has
     * run.
     */
    public BigDecimal getSelectedItemTaxes() {
    	BigDecimal retval = new BigDecimal(0.00);
    	ArrayList<Tax> oTaxes = ((GlobalVars) getApplication()).getApplicableTaxes();
    	if ((oTaxes != null) && (oTaxes.size() > 0)) {
    		for (Tax oT : oTaxes) {
    			retval = retval.add(oT.total);
    		}
    	}
    	return retval;
    }
    
    /**
     * Returns the first non-empty currency found in the cart, or "" when there is none. Every
     * total shown here uses this one currency.
     */
    public String getSelectedItemCurrency() {
    	String retval = "";
    	ArrayList<OrderableItem> oItems = ((GlobalVars) getApplication()).getSelectedItems();
    	if ((oItems != null) && (oItems.size() > 0)) {
    		for (OrderableItem oi : oItems) {
    			if (retval.equals("")){
    				retval = oi.currency;
    			}
    		}
    	}
    	return retval;
    }
    
    /**
     * Resets the header to the plain section title, then appends the unit count when the cart has
     * items. Three units give "<title> (3) ". The bold order total is items plus taxes, formatted
     * by Utility.bdToStr, and is hidden for an empty cart.
     */
    public void showSelection() {
    	String secTxt = getResources().getString(R.string.new_order);
    	boolean smo = ((GlobalVars) getApplication()).getSMO();
		if (smo) {
			Outlet o = ((GlobalVars) getApplication()).getSelectedOutlet();
			if (o != null) {
				btnOutlet.setText(o.name);
			}
		}
    	tv_newheader.setText(secTxt);
    	int itemCount = getSelectedItemCount();
    	String curr = getSelectedItemCurrency();
    	BigDecimal totalPrice = getSelectedItemPrice();
    	BigDecimal totalTaxes = getSelectedItemTaxes();
    	String result = Utility.bdToStr(totalPrice.add(totalTaxes));
    	if (itemCount > 0) {
    		secTxt = secTxt + " (" + itemCount + ") ";
    		tvOrderTotal.setText(Html.fromHtml("<b>" + curr + " " + result + "</b>"));
    		tvOrderTotal.setVisibility(View.VISIBLE);
    	} else {
    		tvOrderTotal.setText("");
    		tvOrderTotal.setVisibility(View.GONE);
    	}
    	// The header text is set twice: first to the plain title, then to the version with the
    	// count, which adds a count only when the cart has items.
    	tv_newheader.setText(secTxt);
    }
    
    public void placeOrderClicked() {
    	//check current status of outlet
    	boolean closed = ((GlobalVars) getApplication()).getClosed();
    	// The checks run in order: outlet closed, cart empty, then minimum order value. Each
    	// failure shows a message and returns without leaving the order section.
    	if (closed) {
    		showAlert2(getResources().getString(R.string.closed));
    		return;
    	} else {
    		//check if something is in cart
    		int itemCount = getSelectedItemCount();
    		if (itemCount > 0) {
    			//something already exists in cart
    			//check if user is checked in; if not add a minOrderValue check
    			boolean checkedIn = userIsheckedIn();
    			// A checked-in user skips the minimum order value check.
    			if (checkedIn) {
    				//no need to check for minOrderValue
    				regenerateConfirmOrder();
    				// The confirm section replaces the order section, and swipeDown makes sure the
    				// header is visible again.
    				order_section.setVisibility(View.GONE);
        			confirm_order_section.setVisibility(View.VISIBLE);
        			inConfirmOrderSection = true;
        			swipeDown();
    			} else {
    				// The minimum is an int compared with items plus taxes, and reaching it
    				// exactly is enough. With a minimum of 100, a total of 100.00 compares as 0
    				// and passes, while 99.99 shows the alert.
    				int minOrderValue = ((GlobalVars) getApplication()).getMinOrderValue();
        			BigDecimal totPrice = getSelectedItemPrice();
        	    	BigDecimal totalTaxes = getSelectedItemTaxes();
        	    	totPrice = totPrice.add(totalTaxes);
        			if (totPrice.compareTo(new BigDecimal(minOrderValue)) >= 0) {
        				regenerateConfirmOrder();
        				order_section.setVisibility(View.GONE);
            			confirm_order_section.setVisibility(View.VISIBLE);
            			inConfirmOrderSection = true;
            			swipeDown();
                	} else {
                		String curr = getSelectedItemCurrency();
                		showAlert2("For delivery, pls add order worth more than " + curr + " " + minOrderValue + "!");
                		return;
                	}
    			}
    		} else {
    			//nothing exists in cart
    			showAlert2(getResources().getString(R.string.nothing_to_order));
    			return;
    		}
    	}
    }
    
    /**
     * Only switches the sections back. pointsToRedeem and the redeem state stay as they were.
     */
    public void cancelOrderClicked() {
    	confirm_order_section.setVisibility(View.GONE);
    	order_section.setVisibility(View.VISIBLE);
    	inConfirmOrderSection = false;
    }
    
    /**
     * Rebuilds the whole confirmation list. In order it adds a heading row, one row per cart
     * entry, the pre-tax total, the tax rows, an optional points row, the grand total and the
     * payment row, each followed by a separator line. It also rebuilds orderItems, taxItems and
     * grandTotalPrice, which other methods read afterwards.
     */
    public void regenerateConfirmOrder() {
    	String curr = getSelectedItemCurrency();
    	LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams.setMargins(10, 10, 10, 0);
		// The label and amount columns share a row 3 to 1 through their weights; the width of 0
		// lets the weights decide.
		LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams2.setMargins(0, 0, 5, 0);
		lparams2.weight = 3;
		LinearLayout.LayoutParams lparams3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams3.setMargins(5, 0, 0, 0);
		lparams3.weight = 1;
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(lparams);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		TextView tv1 = new TextView(this);
		tv1.setLayoutParams(lparams2);
		String t = "<b>Item & Quantity</b>";
		tv1.setText(Html.fromHtml(Utility.unescapeSpecialChars(t)));
		tv1.setTextColor(getResources().getColor(R.color.red));
		tv1.setTextSize(18);
		ll.addView(tv1);
		TextView tv2 = new TextView(this);
		tv2.setLayoutParams(lparams3);
		t = "<b>" + curr + "</b>";
		tv2.setText(Html.fromHtml(Utility.unescapeSpecialChars(t)));
		tv2.setTextColor(getResources().getColor(R.color.red));
		tv2.setTextSize(18);
		ll.addView(tv2);
		// Existing children are removed first, so calling this again from redeemPoints does not
		// duplicate rows.
		llConfirmOrderItems.removeAllViews();
		llConfirmOrderItems.addView(ll);
		LinearLayout.LayoutParams lineSepParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
    	lineSepParams.setMargins(10, 5, 10, 0);
    	View lineSep = new View(this);
    	lineSep.setLayoutParams(lineSepParams);
    	lineSep.setBackgroundColor(getResources().getColor(R.color.order_line_separator));
    	llConfirmOrderItems.addView(lineSep);
		// orderItems is reset and rebuilt here, so it always matches the rows shown below.
		orderItems = "";
    	ArrayList<OrderableItem> oItems = ((GlobalVars) getApplication()).getSelectedItems();
    	if ((oItems != null) && (oItems.size() > 0)) {
    		for (OrderableItem oi : oItems) {
    			String itnQty = oi.title + " (" + oi.quantity + ")";
    			String price = Utility.bdToStr(oi.totalPrice);
    			LinearLayout llItem = new LinearLayout(this);
    			llItem.setLayoutParams(lparams);
    			llItem.setOrientation(LinearLayout.HORIZONTAL);
    			TextView tvItem = new TextView(this);
    			tvItem.setLayoutParams(lparams2);
    			tvItem.setText(Utility.unescapeSpecialChars(itnQty));
    			tvItem.setTextColor(getResources().getColor(R.color.grey));
    			tvItem.setTextSize(15);
    			llItem.addView(tvItem);
    			TextView tvPrice = new TextView(this);
    			tvPrice.setLayoutParams(lparams3);
    			tvPrice.setText(price);
    			tvPrice.setTextColor(getResources().getColor(R.color.grey));
    			tvPrice.setTextSize(15);
    			llItem.addView(tvPrice);
    			llConfirmOrderItems.addView(llItem);
    			// Entries are joined with "|". A plain entry is "postId,quantity,total", so posts
    			// 12 (qty 2, total 8.50) and 15 (qty 1, total 3.00) give "12,2,8.50|15,1,3.00",
    			// with totals formatted by Utility.bdToStr. Variable-priced entries add vppId and
    			// the "^"-joined topping and extra ids, and make-it-your-way entries use the
    			// braced form from getMywStr.
    			if (!orderItems.equals("")) {
    				orderItems = orderItems + "|";
    			}
    			if (oi.isMyw) {
    				orderItems = orderItems + getMywStr(oi);
    			} else {
	    			if (oi.hasVariablePricing) {
	    				String tnes = getTNEs(oi);
	    				orderItems = orderItems +  oi.postId + "," + oi.vppId + "," + tnes + "," + oi.quantity + "," + Utility.bdToStr(oi.totalPrice);
	    			} else {
	    				orderItems = orderItems +  oi.postId + "," + oi.quantity + "," + Utility.bdToStr(oi.totalPrice);
	    			}
    			}
    		}
    	}
    	View lineSepp = new View(this);
    	lineSepp.setLayoutParams(lineSepParams);
    	lineSepp.setBackgroundColor(getResources().getColor(R.color.order_line_separator));
    	llConfirmOrderItems.addView(lineSepp);
    	LinearLayout llPretax = new LinearLayout(this);
		llPretax.setLayoutParams(lparams);
		llPretax.setOrientation(LinearLayout.HORIZONTAL);
		TextView tvTotal = new TextView(this);
		tvTotal.setLayoutParams(lparams2);
		tvTotal.setText("Total:");
		tvTotal.setTextColor(getResources().getColor(R.color.grey));
		tvTotal.setTextSize(16);
		llPretax.addView(tvTotal);
		String totPrice = Utility.bdToStr(getSelectedItemPrice());
		TextView tvTotPrice = new TextView(this);
		tvTotPrice.setLayoutParams(lparams3);
		tvTotPrice.setText(totPrice);
		tvTotPrice.setTextColor(getResources().getColor(R.color.grey));
		tvTotPrice.setTextSize(16);
		llPretax.addView(tvTotPrice);
		llConfirmOrderItems.addView(llPretax);
		View lineSep2 = new View(this);
    	lineSep2.setLayoutParams(lineSepParams);
    	lineSep2.setBackgroundColor(getResources().getColor(R.color.order_line_separator));
    	llConfirmOrderItems.addView(lineSep2);
    	
    	// taxItems follows the same "|" joining, with an "id,total" pair for each applicable tax.
    	taxItems = "";
    	ArrayList<Tax> oTaxes = ((GlobalVars) getApplication()).getApplicableTaxes();
    	if ((oTaxes != null) && (oTaxes.size() > 0)) {
    		for (Tax oT : oTaxes) {
    			String price = Utility.bdToStr(oT.total);
    			LinearLayout llTax = new LinearLayout(this);
    			llTax.setLayoutParams(lparams);
    			llTax.setOrientation(LinearLayout.HORIZONTAL);
    			TextView tvTaxItem = new TextView(this);
    			tvTaxItem.setLayoutParams(lparams2);
    			tvTaxItem.setText(oT.name);
    			tvTaxItem.setTextColor(getResources().getColor(R.color.grey));
    			tvTaxItem.setTextSize(15);
    			llTax.addView(tvTaxItem);
    			TextView tvTaxPrice = new TextView(this);
    			tvTaxPrice.setLayoutParams(lparams3);
    			tvTaxPrice.setText(price);
    			tvTaxPrice.setTextColor(getResources().getColor(R.color.grey));
    			tvTaxPrice.setTextSize(15);
    			llTax.addView(tvTaxPrice);
    			llConfirmOrderItems.addView(llTax);
    			if (!taxItems.equals("")) {
    				taxItems = taxItems + "|";
    			}
    			taxItems = taxItems +  oT.id + "," + Utility.bdToStr(oT.total);
    		}
    		// The separator after the tax block is only added when at least one tax was listed.
    		View lineSepTaxes = new View(this);
        	lineSepTaxes.setLayoutParams(lineSepParams);
        	lineSepTaxes.setBackgroundColor(getResources().getColor(R.color.order_line_separator));
        	llConfirmOrderItems.addView(lineSepTaxes);
    	}
    	
    	if (pointsToRedeem > 0) {
	    	//points are also to be shown
	    	LinearLayout llRedeem = new LinearLayout(this);
			// One point counts as one unit of currency: 40 points show as "-40" formatted by
			// Utility.bdToStr and take 40 off the grand total.
			llRedeem.setLayoutParams(lparams);
			llRedeem.setOrientation(LinearLayout.HORIZONTAL);
			TextView tvRedemptionItem = new TextView(this);
			tvRedemptionItem.setLayoutParams(lparams2);
			tvRedemptionItem.setText(getResources().getString(R.string.points_redemption));
			tvRedemptionItem.setTextColor(getResources().getColor(R.color.points_redemption_txt));
			tvRedemptionItem.setTextSize(15);
			llRedeem.addView(tvRedemptionItem);
			String pts = "-" + Utility.bdToStr(new BigDecimal(pointsToRedeem));
			TextView tvRedemptionPrice = new TextView(this);
			tvRedemptionPrice.setLayoutParams(lparams3);
			tvRedemptionPrice.setText(pts);
			tvRedemptionPrice.setTextColor(getResources().getColor(R.color.points_redemption_txt));
			tvRedemptionPrice.setTextSize(15);
			llRedeem.addView(tvRedemptionPrice);
			llConfirmOrderItems.addView(llRedeem);
			View lineSepRedeem = new View(this);
	    	lineSepRedeem.setLayoutParams(lineSepParams);
	    	lineSepRedeem.setBackgroundColor(getResources().getColor(R.color.order_line_separator));
	    	llConfirmOrderItems.addView(lineSepRedeem);
    	}
    	
    	LinearLayout llPostTax = new LinearLayout(this);
		llPostTax.setLayoutParams(lparams);
		llPostTax.setOrientation(LinearLayout.HORIZONTAL);
		TextView tvGrandTotal = new TextView(this);
		tvGrandTotal.setLayoutParams(lparams2);
		tvGrandTotal.setText(Html.fromHtml(Utility.unescapeSpecialChars("<b>Grand Total (" + curr + ")</b>")));
		tvGrandTotal.setTextColor(getResources().getColor(R.color.red));
		tvGrandTotal.setTextSize(18);
		llPostTax.addView(tvGrandTotal);
		// Grand total is items plus taxes, minus redeemed points. A total of 150.00 with 40 points
		// gives 110.00. When zeroValueOrder is set, the total is shown as 0 instead.
		BigDecimal gtPrice = getSelectedItemPrice().add(getSelectedItemTaxes());
		if (pointsToRedeem > 0) {
			if (zeroValueOrder) {
				gtPrice = new BigDecimal(0.00);
			} else {
				gtPrice = gtPrice.subtract(new BigDecimal(pointsToRedeem));
			}
		}
		// Copied through a string into the field that redeemClicked and redeemPoints read.
		grandTotalPrice = new BigDecimal(gtPrice.toString());
		String grandTotPrice = Utility.bdToStr(gtPrice);
		TextView tvGrandTotPrice = new TextView(this);
		tvGrandTotPrice.setLayoutParams(lparams3);
		tvGrandTotPrice.setText(Html.fromHtml(Utility.unescapeSpecialChars("<b>" + grandTotPrice + "</b>")));
		tvGrandTotPrice.setTextColor(getResources().getColor(R.color.red));
		tvGrandTotPrice.setTextSize(18);
		llPostTax.addView(tvGrandTotPrice);
		llConfirmOrderItems.addView(llPostTax);
		View lineSep4 = new View(this);
    	lineSep4.setLayoutParams(lineSepParams);
    	lineSep4.setBackgroundColor(getResources().getColor(R.color.order_line_separator));
    	llConfirmOrderItems.addView(lineSep4);
    	
    	LinearLayout llCod = new LinearLayout(this);
		llCod.setLayoutParams(lparams);
		llCod.setOrientation(LinearLayout.HORIZONTAL);
		TextView tvCod = new TextView(this);
		tvCod.setLayoutParams(lparams2);
		// The payment row is fixed text; no other payment choice is offered.
		String codTxt = "<b><font color='black'>Payment:</font></b><font color='grey'> Cash on delivery</font>";
		tvCod.setText(Html.fromHtml(Utility.unescapeSpecialChars(codTxt)));
		tvCod.setTextSize(18);
		llCod.addView(tvCod);
		llConfirmOrderItems.addView(llCod);
		View lineSep5 = new View(this);
    	lineSep5.setLayoutParams(lineSepParams);
    	lineSep5.setBackgroundColor(getResources().getColor(R.color.order_line_separator));
    	llConfirmOrderItems.addView(lineSep5);
		
    }
    
    /**
     * Runs getUff in the background. getUff stores its result only in the outStatus field, so
     * doInBackground returns an empty string and onPostExecute ignores its argument.
     */
    private class LoadingUffAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... nothing) {
			String response = "";
			try {
				getUff();
			} catch (Exception e) {
				Writer writer = new StringWriter();
			    PrintWriter printWriter = new PrintWriter( writer );
			    e.printStackTrace( printWriter );
			    String s = writer.toString();
				// Exceptions never reach onPostExecute. The stack trace is appended to outMsg and
				// outStatus keeps its last value.
				outMsg = outMsg + "Exception occurred in NewOrderActivity.LoadingUffAsyncTask.doInBackground() - " + e.getMessage() + "\n\n StackTrace - " + s + "\n\n";
			}
			return response;
		}
		@Override 
		protected void onPostExecute(String result) {
			try {
				// 1 shows the confirm button through uffLoadSuccessful, and any other value goes
				// to uffLoadFailed. Since outStatus starts at -1, a request that never set it
				// counts as a failure.
				switch (outStatus) {
				case -1:
					uffLoadFailed();
					break;
				case 1:
					uffLoadSuccessful();
					break;
				default: 
					uffLoadFailed();
					break;
				}
			} catch (Exception ex) {
				outMsg = outMsg + "Exception occurred in NewOrderActivity.LoadingUffAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";
			}
		}
    }
    
    /**
     * The single empty string exists only to satisfy the varargs signature.
     */
    public void callUffAsyncTask() {
		LoadingUffAsyncTask task = new LoadingUffAsyncTask();
		task.execute(new String[] { "" });
	}
    
    public void uffLoadFailed() {
    	
    }
    
    /**
     * Uses the cached user, or reads it from the database when none is cached. With no user at
     * all, no request is made and outStatus keeps its value.
     */
    public void getUff() {
    	User usr = ((GlobalVars) getApplication()).getUser_2();
		if (usr == null) {
			GlobalVars gv = ((GlobalVars) getApplication());
			usr = Utility.getUserFromDb(gv);
		}
		if (usr != null) {
			String aid = Integer.toString(usr.appId);
			String key = "";
			// A missing key, an empty key, or the text "null" in any case is sent as an empty key.
			if ((usr.key != null) && (usr.key.length() > 0)) {
				if (!usr.key.toLowerCase().equals("null")) {
					key = usr.key;
				}
			}
			String requestUrl = "http://" + ((GlobalVars) getApplication()).getServerUrl() + "/index.php?r=appJSON/getUff";
			HttpPost pst = new HttpPost(requestUrl);
			try {
				// The four fields are sent form-encoded in the POST body.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		    	nameValuePairs.add(new BasicNameValuePair("appid", aid));
		    	nameValuePairs.add(new BasicNameValuePair("formFor", formFor));
		    	nameValuePairs.add(new BasicNameValuePair("pid", pid));
		    	nameValuePairs.add(new BasicNameValuePair("key", key));
		    	pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    	contactServerUff(pst);
			} catch (Exception e) {
				outStatus = -1;
			}
		}
    }
    
    /**
     * Reads the whole response into one string, joining lines without separators, and parses it as
     * JSON. On a success status it builds a Uff from the form fields, stores it in GlobalVars and
     * sets outStatus to 1. On an error status it appends the server message and sets -1. Any other
     * status leaves outStatus unchanged.
     */
    public boolean contactServerUff(HttpPost pst) {
		boolean retVal = false;
		String resp = "";
		DefaultHttpClient client = new DefaultHttpClient();
		BufferedReader buffer = null;
        try {
        	HttpResponse execute = client.execute(pst);
			InputStream content = execute.getEntity().getContent();
			buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {
				resp += s;
			}
			buffer.close();
			JSONObject wholeJson = new JSONObject(resp);
			String status = wholeJson.getString("status");
			// The status is lower-cased before being compared with the configured success and
			// error strings, so the server's letter case does not matter.
			if (status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonSuccessStatus())) {
				//form success JSON success flow
				String msg = wholeJson.getString("message");
				// Only "1", after trimming, counts as form support. Any other value stores a Uff
				// that does not support forms, carrying the server message.
				String sf = wholeJson.getString("supportsForm");
				if (sf.trim().equals("1")) {
					String bt = wholeJson.getString("btnText");
	    			String ff = wholeJson.getString("formFor");
	    			String hn = wholeJson.getString("formHasName");
	    			String nr = wholeJson.getString("nameRequired");
	    			String hm = wholeJson.getString("formHasMobile");
	    			String mr = wholeJson.getString("mobileRequired");
	    			String ha = wholeJson.getString("formHasAddress");
	    			String ar = wholeJson.getString("addressRequired");
	    			// addressHint is the only optional key; the other form keys are read with
	    			// getString, which throws JSONException when a key is missing. The exception
	    			// handler below then catches it and outStatus is not set to 1.
	    			String s1 = wholeJson.has("addressHint")?wholeJson.getString("addressHint"):"";
	    			String hc = wholeJson.getString("formHasCustomField1");
	    			String cr = wholeJson.getString("customField1Required");
	    			String cl = wholeJson.getString("customField1Identifier");
	    			String ch = wholeJson.getString("customField1IdentifierHint");
	    			String hu = wholeJson.getString("formHasUserInputField");
	    			String ur = wholeJson.getString("userInputFieldRequired");
	    			String ul = wholeJson.getString("userInputFieldIdentifier");
	    			String uh = wholeJson.getString("userInputFieldIdentifierHint");
	    			uff = new Uff(msg, sf, bt, ff, hn, nr, hm, mr, ha, ar, s1, hc, cr, cl, ch, hu, ur, ul, uh);
				} else {
					//uff doesnt support form
					uff = new Uff(false, "Does not support Form - " + msg);
				}
				((GlobalVars) getApplication()).setUff(uff);
				outStatus = 1;
			} else if (status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonErrorStatus())) {
				//json error reported from server
				String errMsg = wholeJson.getString("message");
				outMsg = outMsg + errMsg;
				outStatus = -1;
			}
        } catch (Exception e) {
        	Writer writer = new StringWriter();
		    PrintWriter printWriter = new PrintWriter( writer );
		    e.printStackTrace( printWriter );
		    String s = writer.toString();
			outMsg = outMsg + "Unhandled Exception occurred while loading UFF in NewOrderActivity.contactServerUff() - " + e.getMessage() + "\n\n StackTrace - " + s + "\n\n";
        } finally {
        	// The reader is closed again in finally so an exception thrown mid-read does not leave
        	// the stream open. Shutting down the connection manager releases the client's
        	// connections.
        	if (buffer != null) {
        		try {
        			buffer.close();
        		} catch (Exception ignored) {
        		}
        	}
        	client.getConnectionManager().shutdown();
        }
		return retVal;
	}
    
    /**
     * The confirm button appears only when the server says forms are supported; otherwise it keeps
     * its layout visibility.
     */
    public void uffLoadSuccessful() {
    	if (uff.supportsForm) {
    		btnConfirmOrder.setVisibility(View.VISIBLE);
    	} else {
    		//do nothing
    	}
    }
    
    @Override 
	public boolean onCreateOptionsMenu(Menu menu) {        
		// The options menu exists only when appHasDb is false. In that case btnMenuClicked opens
		// it; otherwise the button loads the page named by getDbPage.
		if (!((GlobalVars) getApplication()).appHasDb()){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.layout.menu, menu);
		}
		return true;
	}

	@Override 
	public boolean onPrepareOptionsMenu(Menu menu){
		if (!((GlobalVars) getApplication()).appHasDb()){
			// Entries are removed according to static flags and app settings, so the visible menu
			// varies by configuration.
			if (GlobalVars.noSecurity){
				menu.removeItem(R.id.menuItemLogout);
			}
			if (GlobalVars.noAbout){
				menu.removeItem(R.id.menuItemAboutUs);
			}
			if (GlobalVars.noContact){
				menu.removeItem(R.id.menuItemContactUs);
			}
			if (GlobalVars.noPolicy){
				menu.removeItem(R.id.menuItemPolicy);
			}
			boolean supsOrdering = ((GlobalVars) getApplication()).getSupportsOrdering();
			if (!supsOrdering){
				menu.removeItem(R.id.menuItemReorder);
			}
			boolean smo = ((GlobalVars) getApplication()).getSMO();
			if (!smo){
				menu.removeItem(R.id.menuItemChangeOutlet);
			}
			// Up to three dynamic pages fill the three update slots in order, and unused slots are
			// removed. With two pages, slots 1 and 2 get their titles and slot 3 is removed.
			ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
			if (smo) {
				Outlet o = ((GlobalVars) getApplication()).getSelectedOutlet();
				if (o != null) {
					dps = ((GlobalVars) getApplication()).getDpages(o.id);
				}
			} else {
				dps = ((GlobalVars) getApplication()).getDpages();
			}
			if (dps.size() > 0){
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
		// The page list is rebuilt exactly as in onPrepareOptionsMenu, so a slot maps to the same
		// page that gave it its title. The size checks guard against a list that has shrunk.
		boolean smo = ((GlobalVars) getApplication()).getSMO();
		ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
		if (smo) {
			Outlet o = ((GlobalVars) getApplication()).getSelectedOutlet();
			if (o != null) {
				dps = ((GlobalVars) getApplication()).getDpages(o.id);
			}
		} else {
			dps = ((GlobalVars) getApplication()).getDpages();
		}
		switch (item.getItemId()){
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
			displayOutletSelectDialog();
			break;
		case R.id.menuItemUpdates1:
			if (dps.size() > 0) {
				loadUpdates(dps.get(0).id, false);
			} //else do nothing
			break;
		case R.id.menuItemUpdates2:
			if (dps.size() > 1) {
				loadUpdates(dps.get(1).id, false);
			} //else do nothing
			break;
		case R.id.menuItemUpdates3:
			if (dps.size() > 2) {
				loadUpdates(dps.get(2).id, false);
			} //else do nothing
			break;
		case R.id.menuItemExit:
			finish();
			break;
		case R.id.menuItemLogout:
			// Logging out deletes the stored user row and clears the cached user before the
			// activity finishes.
			clearUserData();
	    	finish();
	        break;
		}
		return true;
	}
	
	public void loadAbout(boolean backInduced) {
    	try {
    		if (!backInduced) {
    			pushBackPage();
    		}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", AboutUsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} catch (Exception ex){
			String msg = "Exception occurred on About Us click - " + ex.getMessage();
			showAlert(msg);
		}
    }
	
	public void loadContact(boolean backInduced) {
    	try {
    		if (!backInduced){
    			pushBackPage();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", ContactUsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} catch (Exception ex){
			String msg = "Exception occurred on Contact Us click - " + ex.getMessage();
			showAlert(msg);
		}
    }
	
	public void loadPolicy(boolean backInduced) {
    	try {
    		if (!backInduced){
    			pushBackPage();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", PolicyActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} catch (Exception ex){
			String msg = "Exception occurred on Policy click - " + ex.getMessage();
			showAlert(msg);
		}
    }

	/**
	 * Deletes the user row for this APP_ID, closes the database and sets the cached user to null.
	 * Methods such as getUff then find no user.
	 */
	public void clearUserData() {
    	SQLiteDatabase gdDB = ((GlobalVars) getApplication()).getGdDB();
		String usrTable = ((GlobalVars) getApplication()).getUsrTableName();
		int aid = ((GlobalVars) getApplication()).APP_ID;
    	String sql = "DELETE FROM  " + usrTable + " WHERE appId = " + aid + ";";
		gdDB.execSQL(sql);
		((GlobalVars) getApplication()).closeGdDB();
		User usr = null;
		((GlobalVars) getApplication()).setUser(usr);
	}
    
    /**
     * Rows are added in list order so each view's index matches its cart index. An empty cart adds
     * nothing and leaves the total as the layout has it.
     */
    public void setupSelectedItems() {
    	ArrayList<OrderableItem> oItems = ((GlobalVars) getApplication()).getSelectedItems();
    	if ((oItems != null) && (oItems.size() > 0)) {
    		for (OrderableItem soi : oItems) {
    			addTvItem(soi);
    		}
    		recomputeTaxes();
    		showSelection();
    	}
    }
    
    public void itemSelected() {
    	// selectedItemIndex is -1 only when editCartItem could not find the entry's post among the
    	// orderable items.
    	if (selectedItemIndex >= 0) {
    		// The quantity dialog is built before the item dialog closes. Its button is styled
    		// after show(), since an AlertDialog creates its button views when it is first shown.
    		qtyDialog = getQtyDialog();
    		itemDialog.dismiss();
    		qtyDialog.show();
    		((Button) qtyDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
    		((Button) qtyDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
        	((Button) qtyDialog.findViewById(android.R.id.button1)).setTextSize(18);
    	} else {
    		Toast.makeText(getApplicationContext(), "You must select a Item", Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Preselects the entry's current quantity, so quantity 3 opens with index 2 checked.
     */
    public void editMywQty() {
    	ArrayList<OrderableItem> oItems = ((GlobalVars) getApplication()).getSelectedItems();
		OrderableItem oi = oItems.get(selectedCartItemIndex);
		selectedQtyIndex = oi.quantity - 1;
		qtyDialog = getQtyDialog();
		qtyDialog.show();
		((Button) qtyDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
		((Button) qtyDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
    	((Button) qtyDialog.findViewById(android.R.id.button1)).setTextSize(18);
    }
    
    /**
     * Asks for confirmation before removing. delCI reads selectedCartItemIndex when the user
     * confirms, not when the dialog opens.
     */
    public void deleteCartItem() {
    	ArrayList<OrderableItem> oItems = ((GlobalVars) getApplication()).getSelectedItems();
    	// An index beyond the list, which includes the initial -1 case only if the list is empty,
    	// leaves the cart unchanged.
    	if (oItems.size() > selectedCartItemIndex) {
    		OrderableItem oi = oItems.get(selectedCartItemIndex);
    		new AlertDialog.Builder(this)
			.setTitle("Delete Item")
			.setMessage("Are you sure you want to remove \"" + oi.title + "\" from the cart?")
			.setPositiveButton(R.string.bk_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					delCI();
				}
			})
			.setNegativeButton(R.string.bk_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					/*Do nothing*/
				}
			})
			.show();
    	}
    }
    
    public void delCI() {
    	((GlobalVars) getApplication()).deleteSelectedItem(selectedCartItemIndex);
		// The cart entry and its row are removed at the same index to keep them aligned. Later
		// rows shift down, and their click listeners read their index when clicked, so they stay
		// correct.
		llNewOrderItems.removeViewAt(selectedCartItemIndex);
		recomputeTaxes();
		showSelection();
		updateCartIcon();
    }
    
    public void qtySelected() {
    	if (selectedQtyIndex >= 0) {
    		qtyDialog.dismiss();
    		// idx stays -1 for a new item, so updateSelectedItem appends. While editing, it points
    		// at the tapped entry so that entry is replaced.
    		int idx = -1;
    		if (editingCartItem) {
    			idx = selectedCartItemIndex;
    		}
    		// The dialog row index becomes the quantity by adding one.
    		updateSelectedItem(idx, selectedItemIndex, selectedQtyIndex + 1);
    		updateCartIcon();
    	} else {
    		Toast.makeText(getApplicationContext(), "You must select a Quantity", Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Lists every orderable item as "title - currency price", with the title shortened by
     * Utility.trimPreColon, and checks selectedItemIndex. In editing mode the title and button
     * text change and a Delete Item button is added.
     */
    public AlertDialog getItemDialog() {
    	ArrayList<OrderableItem> oItems = ((GlobalVars) getApplication()).getOrdereableItems();
        List<String> list = new ArrayList<String>();
        for (OrderableItem oi : oItems) {
        	String ttl = Utility.trimPreColon(oi.title);
        	list.add(ttl + " - " + oi.currency + " " + oi.price.toString());
        }
        CharSequence[] items = list.toArray(new CharSequence[list.size()]);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	String ttl = "Select an item";
    	String btnQty = "Add Quantity";
    	if (editingCartItem) {
    		ttl = "Manage Item";
    		btnQty = "Edit Quantity";
    	}
    	builder.setTitle(ttl);
    	builder.setSingleChoiceItems(items, selectedItemIndex, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// Only the index changes here; nothing is applied until the positive button calls
    			// itemSelected.
    			selectedItemIndex = which;
    		}
    	});
    	builder.setPositiveButton(btnQty, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			itemSelected();
    		}
    	});
    	if (editingCartItem) {
    		builder.setNegativeButton("Delete Item", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	deleteCartItem();
                }
            });
    	}
    	AlertDialog alert = builder.create();
		return alert;
    }
    
    /**
     * Make-it-your-way entries get a summary dialog instead of the item list, offering only a
     * quantity change or deletion. Non-make-it-your-way entries, or an index beyond the list, show
     * nothing.
     */
    public void showMywItemDialog() {
    	ArrayList<OrderableItem> oItems = ((GlobalVars) getApplication()).getSelectedItems();
    	if (oItems.size() > selectedCartItemIndex) {
    		OrderableItem oi = oItems.get(selectedCartItemIndex);
    		if (oi.isMyw) {
    			String itemTxt = getMywText(oi.myw, oi.quantity, oi.totalPrice);
    			// The HTML summary from getMywText is converted by Utility.htmlToAndroid before it
    			// becomes the dialog message.
    			itemTxt = Utility.htmlToAndroid(itemTxt);
    			AlertDialog.Builder mywBuilder = new AlertDialog.Builder(this);
    			mywBuilder.setTitle("Manage Item");
    			mywBuilder.setMessage(itemTxt);
    			mywBuilder.setPositiveButton("Edit Quantity", new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface dialog, int whichButton) {
    	    			dialog.dismiss();
    	    			editMywQty();
    	    		}
    	    	});
    	    	mywBuilder.setNegativeButton("Delete Item", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	deleteCartItem();
                    }
                });
    	    	AlertDialog mywAlert = mywBuilder.create();
    	    	mywAlert.show();
    	    	((Button) mywAlert.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
    	    	((Button) mywAlert.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
    	    	((Button) mywAlert.findViewById(android.R.id.button1)).setTextSize(18);
    	    	((Button) mywAlert.findViewById(android.R.id.button2)).setBackgroundResource(R.drawable.btn_dialog_selector);
    	    	((Button) mywAlert.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.btn_txt));
    	    	((Button) mywAlert.findViewById(android.R.id.button2)).setTextSize(18);
    		}
    	}
    }
    
    /**
     * The choices come from Utility.getQtyArray. qtySelected assumes row n stands for quantity
     * n+1.
     */
    public AlertDialog getQtyDialog() {
      	List<String> qtyList = Utility.getQtyArray();
        CharSequence[] qtyItems = qtyList.toArray(new CharSequence[qtyList.size()]);
        AlertDialog.Builder qtyBuilder = new AlertDialog.Builder(this);
        qtyBuilder.setTitle("Select quantity");
        qtyBuilder.setSingleChoiceItems(qtyItems, selectedQtyIndex, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		selectedQtyIndex = which;
        	}
        });
        qtyBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		qtySelected();
        	}
        });
        AlertDialog qtyAlert = qtyBuilder.create();
        return qtyAlert;
    }
    
    /**
     * Picks the row text by entry type: make-it-your-way text (empty when myw is null), a plain
     * title/quantity/price block, or getVPPText when toppings or extras are present. The row is
     * always added at the end of llNewOrderItems.
     */
    public void addTvItem(OrderableItem soi) {
    	String itemTxt = "";
    	if (soi.isMyw) {
    		if (soi.myw != null) {
    			itemTxt = getMywText(soi.myw, soi.quantity, soi.totalPrice);
    		}
    	} else {
    		if (!soi.hasToppings && !soi.hasExtras) {
    			itemTxt = "<b>" + soi.title + "<br /><font color=\"#ffc000\">Quantity: " + soi.quantity + "</font><br /><font color=\"#0071c1\">Price: " + soi.currency + " " + soi.totalPrice.toString() + "</font></b>";
    		} else {
    			itemTxt = getVPPText(soi);
    		}
    	}
    	LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams.setMargins(10, 10, 10, 0);
		TextView tvItem = new TextView(this);
		tvItem.setLayoutParams(lparams);
		tvItem.setText(Html.fromHtml(Utility.unescapeSpecialChars(itemTxt)));
		tvItem.setTextColor(getResources().getColor(R.color.main_scheme_color));
		tvItem.setTextSize(15);
		tvItem.setPadding(10, 10, 10, 10);
		tvItem.setBackgroundResource(R.drawable.orderable_item);
		boolean haib = ((GlobalVars) getApplication()).getHideAddItemBtn();
		if (!haib) {
			tvItem.setOnClickListener(new View.OnClickListener() {
				@Override
		        public void onClick(View view) {
					// The index is read from the parent when the row is clicked, not captured when
					// it is created, so it stays right after earlier rows are deleted.
					ViewGroup par = (ViewGroup) view.getParent();
					int idx = par.indexOfChild(view);
					selectedCartItemIndex = idx;
					editCartItem();
		        }
			});
		}
		llNewOrderItems.addView(tvItem);
    }
    
    /**
     * Updates the text of the row at idx in place. Only a plain TextView child is changed, and an
     * index beyond the child count is ignored.
     */
    public void editTvItem(OrderableItem soi, int idx) {
    	ViewGroup par = llNewOrderItems;
    	if (par.getChildCount() > idx) {
    		View vw = par.getChildAt(idx);
    		if (vw.getClass() == TextView.class) {
	    		TextView tvItem = (TextView) vw;
	    		String itemTxt = "<b>" + soi.title + "<br /><font color=\"#ffc000\">Quantity: " + soi.quantity + "</font><br /><font color=\"#0071c1\">Price: " + soi.currency + " " + soi.totalPrice.toString() + "</font></b>";
	        	if (soi.isMyw) {
	        		//handle items differently
	        		itemTxt = getMywText(soi.myw, soi.quantity, soi.totalPrice);
	        	}
	        	tvItem.setText(Html.fromHtml(Utility.unescapeSpecialChars(itemTxt)));
    		}
    	}
    }
    
    /**
     * Opens the edit flow for the tapped entry, with its current quantity preselected. A regular
     * entry reopens the item list at its post's position; a make-it-your-way entry opens
     * showMywItemDialog instead.
     */
    public void editCartItem() {
    	ArrayList<OrderableItem> oItems = ((GlobalVars) getApplication()).getSelectedItems();
    	if (oItems.size() > selectedCartItemIndex) {
    		editingCartItem = true;
    		OrderableItem oi = oItems.get(selectedCartItemIndex);
    		selectedQtyIndex = oi.quantity - 1;
    		if (!oi.isMyw) {
    			editingMyw = false;
		    	selectedItemIndex = getItemPosByPostId(oi.postId);
		    	itemDialog = getItemDialog();
				itemDialog.show();
				((Button) itemDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
				((Button) itemDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
				((Button) itemDialog.findViewById(android.R.id.button1)).setTextSize(18);
				((Button) itemDialog.findViewById(android.R.id.button2)).setBackgroundResource(R.drawable.btn_dialog_selector);
				((Button) itemDialog.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.btn_txt));
				((Button) itemDialog.findViewById(android.R.id.button2)).setTextSize(18);
    		} else {
    			editingMyw = true;
    			showMywItemDialog();
    		}
    	}
    }
    
    /**
     * Returns the first orderable item whose postId matches, or -1. An id of 0 or less always
     * gives -1 without searching.
     */
    public int getItemPosByPostId(int pid) {
    	int postPos = -1;
    	if (pid > 0) {
    		ArrayList<OrderableItem> oItems = ((GlobalVars) getApplication()).getOrdereableItems();
    		for (int i = 0; i < oItems.size(); i++) {
    			OrderableItem oItem = oItems.get(i); 
        		if (oItem.postId == pid) {
        			postPos = i;
        			break;
        		}
        	}
    	}
    	return postPos;
    }
    
    /**
     * Starts a fresh add: both edit flags are cleared and the dialogs open on the first item with
     * quantity 1.
     */
    public void addNewItemClicked() {
    	editingCartItem = false;
    	editingMyw = false;
		selectedItemIndex = 0;
		selectedQtyIndex = 0;
		itemDialog = getItemDialog();
		itemDialog.show();
		((Button) itemDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
		((Button) itemDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
		((Button) itemDialog.findViewById(android.R.id.button1)).setTextSize(18);
    }
    
    /**
     * Builds the cart text for a make-it-your-way entry: the veg or non-veg bill title, the chosen
     * ingredients by section, then quantity and price in the same colours as plain rows.
     */
    public String getMywText(MakeItYourWay myw, int qty, BigDecimal pr) {
    	String retval = "<b>" + (myw.isVeg?myw.vegBillTitle:myw.nonVegBillTitle) + " (Make It Your Way):</b><br />";
    	retval = retval + getAllSelectedIngs(myw);
    	retval = retval + "<b><font color=\"#ffc000\">Quantity: " + qty + "</font></b><br />"; 
    	retval = retval + "<b><font color=\"#0071c1\">Price: " + myw.currency + " " + pr + "</font></b>";
    	return retval;
    }
    
    /**
     * Writes one line per section as "billTitle - ingredient, ingredient", dropping the trailing
     * comma. A section with Thin and Cheese gives "Base - Thin, Cheese<br />". A positive extra
     * price adds a bracketed note, and non-empty additional instructions add a final line.
     */
    public String getAllSelectedIngs(MakeItYourWay myw) {
    	String retval = "";
    	for (int i = 0; i < myw.sections.size(); i++) {
    		MakeItYourWaySection sec = myw.sections.get(i);
    		retval = retval + sec.billTitle + " - ";
    		ArrayList<Ingredient> ingredients = sec.getSelectedIngredients();
    		if (ingredients != null) {
    			for (Ingredient ing : ingredients) {
    				retval = retval + ing.title + ", ";
    			}
    			// The trailing ", " is checked on the whole accumulated text, so it is only
    			// stripped when the last thing appended was an ingredient.
    			if (retval.endsWith(", ")) {
    				retval = retval.substring(0, retval.length() - 2);
    			}
    		}
    		if (sec.extraPrice.compareTo(new BigDecimal(0.00)) > 0) {
    			retval = retval + " (Extra " + sec.billTitle + ": " + myw.currency + " " + sec.extraPrice.toString() + ")";
    		}
    		retval = retval + "<br />";
    	}
    	if (myw.getAI().length() > 0) {
    		retval = retval + "Additional Instructions: ";
    		retval = retval + myw.getAI() + "<br />";
    	}
    	return retval;
    }
    
    /**
     * Encodes a make-it-your-way entry for orderItems as
     * "{id,qty,veg,instructions,total,sections}". Sections are joined with "~", each as
     * "sectionId^ingredientIds^extraPrice", with ingredient ids joined by "-". Id 7, qty 2, veg,
     * "spicy", total 9.00, with section 3 (ingredients 11 and 12, extra 0.50) and section 4 (none,
     * extra 1.00), gives "{7,2,1,spicy,9.00,3^11-12^0.50~4^^1.00}".
     */
    public String getMywStr(OrderableItem oi) {
    	MakeItYourWay myw = oi.myw;
    	int qty = oi.quantity;
    	String retval = "{";
    	retval = retval + myw.id + "," + qty + ",";
    	retval = retval + (myw.isVeg?"1":"0") + ",";
    	retval = retval + myw.additionalInstructions + ",";
    	retval = retval + oi.totalPrice.toString() + ",";
    	boolean sec1 = true;
    	for (MakeItYourWaySection sec : myw.sections) {
    		if (!sec1) {
    			retval = retval + "~";
    		}
    		sec1 = false;
    		retval = retval + sec.id + "^";
    		boolean ing1 = true;
    		for (Ingredient ing : sec.selectedIngs) {
    			if (!ing1) {
    				retval = retval + "-";
    			}
    			ing1 = false;
    			retval = retval + ing.id;
    		}
    		retval = retval + "^" + sec.extraPrice.toString();
    	}
    	retval = retval + "}";
    	return retval;
    }
    
    /**
     * Hides the order button and shows the post button each time it runs, whatever the cart holds.
     */
    public void updateCartIcon() {
    	btnOrder.setVisibility(View.GONE);
    	btnPost.setVisibility(View.VISIBLE);
    }
    
    /**
     * Builds the cart text for an item with toppings or extras. Each group lists its names and
     * their summed price: toppings Olives 0.50 and Corn 0.75 give "Extra Toppings: Olives, Corn -
     * <currency> 1.25". The extras line has no label. Quantity and total follow.
     */
    public String getVPPText(OrderableItem soi) {
    	String retval = "<b>" + soi.title + "</b> - " + soi.currency + " " + soi.price.toString() + "<br />";
    	if ((soi.hasToppings) && (soi.getToppings().size() > 0)) {
    		retval = retval + "Extra Toppings: ";
    		boolean insertComma = false;
    		BigDecimal totPr = new BigDecimal(0.00);
    		for (Topping tpng : soi.getToppings()) {
    			if (insertComma) {
    				retval = retval + ", ";
    			} else {
    				insertComma = true;
    			}
    			retval = retval + tpng.name;
    			totPr = totPr.add(tpng.price);
    		}
    		retval = retval + " - " + soi.currency + " " + totPr.toString() + "<br />";
    	}
    	if ((soi.hasExtras) && (soi.getExtras().size() > 0)) {
    		boolean insertComma = false;
    		BigDecimal totPr = new BigDecimal(0.00);
    		for (Extra ext : soi.getExtras()) {
    			if (insertComma) {
    				retval = retval + ", ";
    			} else {
    				insertComma = true;
    			}
    			retval = retval + ext.name;
    			totPr = totPr.add(ext.price);
    		}
    		retval = retval + " - " + soi.currency + " " + totPr.toString() + "<br />";
    	}
    	retval = retval + "<b><font color=\"#ffc000\">Quantity: " + soi.quantity + "</font><br />";
    	retval = retval + "<font color=\"#0071c1\">Price: " + soi.currency + " " + soi.totalPrice.toString() + "</font></b>";
    	return retval;
    }
    
    /**
     * Joins topping ids and then extra ids with "^" into one field. Toppings 4 and 9 with extra 21
     * give "4^9^21"; an item with neither gives "".
     */
    public String getTNEs(OrderableItem oi) {
    	String retval = "";
    	boolean insertCarat = false;
    	if (oi.hasToppings) {
    		for (Topping tpng : oi.getToppings()) {
    			if (insertCarat) {
    				retval = retval + "^";
    			} else {
    				insertCarat = true;
    			}
    			retval = retval + tpng.id;
    		}
    	}
    	if (oi.hasExtras) {
    		for (Extra ext : oi.getExtras()) {
    			if (insertCarat) {
    				retval = retval + "^";
    			} else {
    				insertCarat = true;
    			}
    			retval = retval + ext.id;
    		}
    	} 
    	return retval;
    }
    
    /**
     * The index is synced to the current outlet first so the dialog opens with it checked.
     */
    public void displayOutletSelectDialog(){
    	updatedSelectedOutletIndex();
		outletDialog = getOutletDialog();
		outletDialog.show();
		((Button) outletDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
		((Button) outletDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
		((Button) outletDialog.findViewById(android.R.id.button1)).setTextSize(18);
    }
    
    public AlertDialog getOutletDialog() {
    	ArrayList<Outlet> oItems = ((GlobalVars) getApplication()).getOutlets();
        List<String> list = new ArrayList<String>();
        for (Outlet oi : oItems) {
        	list.add(oi.name);
        }
        CharSequence[] items = list.toArray(new CharSequence[list.size()]);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	String ttl = getResources().getString(R.string.select_outlet);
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
     * Choosing the current outlet only closes the dialog. A different outlet resets check-in,
     * saves the user through Utility.updateDB, empties the cart and clears the back pages that
     * removeSpecificBackPages targets. The cart screen then reloads for the new outlet.
     */
    public void outletSelected() {
    	if (selectedOutletIndex >= 0) {
    		outletDialog.dismiss();
    		int oId = ((GlobalVars) getApplication()).getOutlets().get(selectedOutletIndex).id;
    		User usr = ((GlobalVars) getApplication()).getUser_2();
    		if (usr.selectedOutlet != oId) {
    			usr.selectedOutlet = oId;
    			usr.checkedIn = false;
    			((GlobalVars) getApplication()).setUser(usr);
    			// Saving happens after setUser so Utility.updateDB works from the updated cached
    			// user.
    			GlobalVars gv = (GlobalVars) getApplication();
    			Utility.updateDB(gv, appContext);
    			((GlobalVars) getApplication()).clearSelectedItems();
    			((GlobalVars) getApplication()).removeSpecificBackPages();
    			loadOrder();
    		} //else - do nothing
    	} else {
    		Toast.makeText(getApplicationContext(), "You must select a Outlet", Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Finds the position of the selected outlet by id. When the outlet is not in the list, the
     * previous index is kept.
     */
    public void updatedSelectedOutletIndex() {
    	Outlet selectedO = ((GlobalVars) getApplication()).getSelectedOutlet();
    	if (selectedO != null) {
    		int soId = selectedO.id;
    		ArrayList<Outlet> otlts = ((GlobalVars) getApplication()).getOutlets();
    		if (otlts != null) {
    			for (int i = 0; i < otlts.size(); i++) {
    				if (otlts.get(i).id == soId) {
    					selectedOutletIndex = i;
    					break;
    				}
    			}
    		}
    	}
    }
    
    /**
     * Reloads the cart screen through LoadingOrdersActivity with operation 0, without pushing a
     * back page.
     */
    public void loadOrder() {
    	try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			((GlobalVars) getApplication()).setOrderOperation(0);
			intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
    	} catch (Exception ex){
    		String msg = "Exception occurred on Order click - " + ex.getMessage();
    		showAlert(msg);
    	}
    }
    
	/**
	 * Opens a single post: operation 1 and the post id are stored for LoadingPostsActivity before
	 * it starts.
	 */
	public void loadUpdates(int pid, boolean backInduced) {
    	try {
    		if (!backInduced){
    			pushBackPage();
			}
    		((GlobalVars) getApplication()).setPostOperation(1);
			((GlobalVars) getApplication()).setSpecificPostId(pid);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} catch (Exception ex){
			String msg = "Exception occurred in loadUpdates() - " + ex.getMessage();
			showAlert(msg);
		}
    }
    
    /**
     * Records this screen as "cart" with no post id (-1); backClicked on the next screen maps that
     * name back to loadOrder.
     */
    public void pushBackPage() {
    	PrevPage pg = new PrevPage("cart", -1);
    	((GlobalVars) getApplication()).pushBackPage(pg);
    }
    
    public void btnMenuClicked() {
    	if (((GlobalVars) getApplication()).appHasDb()) {
    		loadDashboard();
    	} else {
    		openOptionsMenu();
    	}
    }
    
    /**
     * Loads the page named by getDbPage; a name other than the four handled ones does nothing.
     */
    public void loadDashboard() {
    	String dbPage = ((GlobalVars) getApplication()).getDbPage();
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
    	try {
    		if (!backInduced){
    			pushBackPage();
    		}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", ImageSwitcherActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} catch (Exception ex){
			String msg = "Exception occurred on Post click - " + ex.getMessage();
			showAlert(msg);
		}
    }
    
    public void setActivityBG() {
    	flMainParent.setBackgroundColor(getResources().getColor(R.color.app_bg));
    }
    
    public void noNetwork() {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("pkg.gappdroid9017", NoNetworkActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
    }
    
    /**
     * Decides how far GCM registration has got. With no stored id it asks the device: an empty id
     * starts a fresh GCMRegistrar.register call, while a found id is saved to the database and
     * sent. A stored id not yet sent is only sent. A stored and sent id does nothing. Any
     * exception, such as checkDevice rejecting the device, goes to outMsg.
     */
    public void performGCMRegistration() {
    	try {
    		User usr = ((GlobalVars) getApplication()).getUser_2();
    		boolean noGCM = true;
    		String regId = "";
    		// A null id, an empty id, or the text "null" in any case all count as having no id.
    		if (usr.gcmRegId != null && usr.gcmRegId.length() >= 1 ) {
    			if (!usr.gcmRegId.toLowerCase().equals("null")) {
    				noGCM = false;
    			}
    		}
    		if (noGCM) {
    			//no regId found for user in db
    			GCMRegistrar.checkDevice(this);
    			regId = GCMRegistrar.getRegistrationId(this);
        		if (regId.equals("")) {
        			GCMRegistrar.register(this, GlobalVars.GCMSenderId);
        		} else {
        			//able to find regId for user on the android device. So push to server and write to db
		        	SendRegIdAsyncTask task = new SendRegIdAsyncTask();
		    		// The second argument tells the task to write the id to the database before
		    		// sending it.
		    		task.execute(new String[] { regId, "alsowritetodb" });
        		}
    		} else if (!usr.gcmRegIdSentToServer) {
    			//regId known but not yet sent to server
	        	SendRegIdAsyncTask task = new SendRegIdAsyncTask();
	    		task.execute(new String[] { usr.gcmRegId });
	    		String gcmRegId = usr.gcmRegId;
    		}
    	} catch (Exception e) {
    		outMsg = outMsg + "Exception occurred in performGCMRegistration() - " + e.getMessage() + "\n\n";
    	}
    }
    
    /**
     * The number of arguments picks the path: one id is only sent, while an id plus
     * "alsowritetodb" is saved first and sent only if saving worked. outStatus is reset to -1 at
     * the start, so any other argument count, a failed save or an unknown server status is
     * reported as failure.
     */
    private class SendRegIdAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... stuff) {
			String response = "";
			outStatus = -1;
			try {
				int numStuff = stuff.length;
				String regId = "";
				switch (numStuff) {
				case 1:
					//regId alone found
					regId = stuff[0];
					sendRegIdToSrv(regId);
					break;
				case 2:
					//regId found and also to be written to db
					if (stuff[1].toLowerCase().equals("alsowritetodb")) {
						regId = stuff[0];
						boolean result = writeRegIdToDB(regId);
						if (result) {
							sendRegIdToSrv(regId);
						}
					}
					break;
				}
			} catch (Exception e) {
				outMsg = outMsg + "Exception occurred in SendRegIdAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
			}
			response = String.valueOf(outStatus);
			return response;
		}
		@Override 
		protected void onPostExecute(String result) {
			try {
				// 1 marks the id as sent in the database and user object; any other value shows
				// the generic error dialog.
				switch (Integer.parseInt(result)) {
				case -1:
					gcmRegFailure();
					break;
				case 1:
					updateRegIdFlag();
					break;
				default:
					gcmRegFailure();
					break;
				}
			} catch (Exception ex) {
				outMsg = outMsg + "Exception occurred in SendRegIdAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";
			}
		}
    }
    
    public void gcmRegFailure() {
    	showAlert2(getResources().getString(R.string.g_err_msg));
    }
    
    /**
     * Stores the id as a bound parameter in the user row for APP_ID and then in the cached user.
     * It returns true only when both steps finish without an exception.
     */
    public boolean writeRegIdToDB(String regId) {
    	boolean retVal = false;
    	try {
    		//write to db
	    	SQLiteDatabase gdDB = ((GlobalVars) getApplication()).getGdDB();
			String usrTable = ((GlobalVars) getApplication()).getUsrTableName();
			String aid = Integer.toString(((GlobalVars) getApplication()).APP_ID);
	    	String sql = "UPDATE " + usrTable + " SET gcmRegId = ? WHERE appId = " + aid + ";";
			gdDB.execSQL(sql, new Object[] { regId });
			((GlobalVars) getApplication()).closeGdDB();
	    	//write to usr obj
	    	User usr = ((GlobalVars) getApplication()).getUser_2();
	    	usr.gcmRegId = regId;
	    	((GlobalVars) getApplication()).setUser(usr);
	    	retVal = true;
    	} catch (Exception e) {
    		outMsg = outMsg + "Exception occurred in NewOrderActivity.writeRegIdToDB() - " + e.getMessage() + "\n";
    	}
    	return retVal;
    }
    
    public void sendRegIdToSrv(String regId) {
    	User usr = ((GlobalVars) getApplication()).getUser_2();
		String aid = Integer.toString(usr.appId);
		String key = usr.key;
		String email = "";
		// Email and mobile come from UserEmailFetcher, and a null is sent as an empty string.
		if ((UserEmailFetcher.getEmail(appContext)) == null) {
			email = "";
		} else {
			email = UserEmailFetcher.getEmail(appContext);
		}
		String mobile = "";
		if (UserEmailFetcher.getMobileNumber(appContext) == null) {
			mobile = "";
		} else {
			mobile = UserEmailFetcher.getMobileNumber(appContext);
		}
		String requestUrl = "http://" + ((GlobalVars) getApplication()).getServerUrl() + "/index.php?r=appJSON/setGcmRegId";
		HttpPost pst = new HttpPost(requestUrl);
		try {
			((GlobalVars) getApplication()).setUser(usr);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
	    	nameValuePairs.add(new BasicNameValuePair("appid", aid));
	    	nameValuePairs.add(new BasicNameValuePair("key", key));
	    	nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", regId));
	    	nameValuePairs.add(new BasicNameValuePair("email", email));
	    	nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
	    	pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	contactServerGcm(pst);
		} catch (Exception ex) {
			outMsg = outMsg + "Exception occurred in NewOrderActivity.sendRegIdToSrv() - " + ex.getMessage() + "\n\n";
		}
    }
    
    /**
     * Sets outStatus to 1 and returns true only on the success status. An error status or an
     * exception sets -1; an unknown status leaves outStatus as the calling task set it.
     */
    public boolean contactServerGcm (HttpPost pst) {
		boolean retVal = false;
		String resp = "";
		DefaultHttpClient client = new DefaultHttpClient();
        try {
        	HttpResponse execute = client.execute(pst);
			InputStream content = execute.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {
				resp += s;
			}
			buffer.close();
			JSONObject wholeJson = new JSONObject(resp);
			String status = wholeJson.getString("status");
			if (status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonSuccessStatus())) {
				//json success flow
				retVal = true;
				outStatus = 1;
			} else if (status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonErrorStatus())) {
				//json error reported from server
				String errMsg = wholeJson.getString("message");
				outStatus = -1;
				outMsg = outMsg + errMsg;
			}
        } catch (Exception e) {
        	outStatus = -1;
			outMsg = outMsg + "Exception occurred in NewOrderActivity.contactServerGcm() - " + e.getMessage() + "\n\n";
			retVal = false;
        } finally {
        	client.getConnectionManager().shutdown();
        }
		return retVal;
	}
    
    /**
     * Saves the sent flag so later calls to performGCMRegistration skip sending, then mirrors it
     * in the cached user.
     */
    public void updateRegIdFlag() {
    	try {
	    	//update db
	    	SQLiteDatabase gdDB = ((GlobalVars) getApplication()).getGdDB();
			String usrTable = ((GlobalVars) getApplication()).getUsrTableName();
			String aid = Integer.toString(((GlobalVars) getApplication()).APP_ID);
	    	String sql = "UPDATE " + usrTable + " SET gcmRegIdSentToServer = 1 WHERE appId = " + aid + ";";
			gdDB.execSQL(sql);
			((GlobalVars) getApplication()).closeGdDB();
			//now update user obj also
			User usr = ((GlobalVars) getApplication()).getUser_2();
			usr.gcmRegIdSentToServer = true;
			((GlobalVars) getApplication()).setUser(usr);
    	} catch (Exception e) {
    		outMsg = outMsg + "Exception occurred in NewOrderActivity.updateRegIdFlag() - " + e.getMessage() + "\n";
    	}
    }
    
    /**
     * Sets the form context to 0 and opens the form screen with CLEAR_TOP, without finishing this
     * activity.
     */
    public void loadCustForm() {
    	try {
			((GlobalVars) getApplication()).setUffFor(0);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", FormPageActivity2.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
    	} catch (Exception ex){
    		String msg = "Exception occurred on loadCustForm() - " + ex.getMessage();
    		showAlert(msg);
    	}
    }
    
    /**
     * Slides the header out only when it is visible and no animation is running; sot's end
     * listener then sets it to GONE.
     */
    public void swipeUp() {
    	if (!swipeInProgress) {
	    	boolean hVis = (new_header.getVisibility() == View.VISIBLE);
	    	if (hVis) {
	    		swipeInProgress = true;
	    		new_header.startAnimation(sot);
	    	}
    	}
    }
    
    /**
     * The header is made visible before the slide-in starts so the animation can be seen, and
     * sit's end listener keeps it visible.
     */
    public void swipeDown() {
    	if (!swipeInProgress) {
	    	boolean hGone = (new_header.getVisibility() == View.GONE);
	    	if (hGone) {
	    		swipeInProgress = true;
	    		new_header.setVisibility(View.VISIBLE);
	    		new_header.startAnimation(sit);
	    	}
    	}
    }
    
    /**
     * The hint about editing cart items appears only when Utility.cartEmpty reports a non-empty
     * cart.
     */
    public void showEditItemToast() {
		boolean cEmpty = Utility.cartEmpty((GlobalVars) getApplication());
		if (!cEmpty) {
			String toastText = getResources().getString(R.string.toast_edit_cart_item);
			Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
		}
    }
    
    public void loadCheckin(boolean backInduced) {
		try {
			if (!backInduced) {
				pushBackPage();
			}
    		Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", CheckinActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(intent);
	    	finish();
    	} catch (Exception ex){
    		String msg = "Exception occurred on Checkin - " + ex.getMessage();
    		showAlert(msg);
    	}
    }
	
	/**
	 * A missing user counts as not checked in.
	 */
	public boolean userIsheckedIn() {
		boolean retVal = false;
		GlobalVars gv = ((GlobalVars) getApplication());
		User usr = gv.getUser_2();
		if ((usr != null) && (usr.checkedIn)) {
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * The help and error panels are overlays inside the layout, not dialogs. Their flags let
	 * backClicked close them first.
	 */
	public void showRedeemHelpDialog() {
		ll_redeem_help.setVisibility(View.VISIBLE);
		redeemHelpDialogOpen = true;
	}
	
	public void hideRedeemHelpDialog() {
		ll_redeem_help.setVisibility(View.GONE);
		redeemHelpDialogOpen = false;
	}
	
	public void showErrorDialog(String msg) {
		tv_error_details.setText(msg);
		ll_error.setVisibility(View.VISIBLE);
		errorDialogOpen = true;
	}
	
	public void hideErrorDialog() {
		ll_error.setVisibility(View.GONE);
		errorDialogOpen = false;
	}
	
	/**
	 * Checks the entered points: empty, not numeric (by Utility.isNumeric) or below 1 shows an
	 * error overlay. Otherwise the value is capped at the balance, then at the whole-number part
	 * of grandTotalPrice. With 200 points, 150 entered and a grand total of 110.75, p becomes 110
	 * and the order is marked zero-value. Entering 100 keeps p at 100 and leaves 10.75 to pay.
	 */
	public void redeemClicked() {
		String pts = et_redeem.getText().toString().trim();
		if (pts.length() < 1) {
			showErrorDialog("You did not enter any points!");
		} else {
			if (!Utility.isNumeric(pts)) {
				showErrorDialog("Invalid points - " + pts + "!");
			} else {
				int p = Integer.parseInt(pts);
				if (p < 1) {
					showErrorDialog("You must enter a value greater than 0!");
				} else {
					//checks for redeem points done; now check if points exceed order amount
					if (p > points) {
						//cant redeem more than user has
						p = points;
					}
					// intValue drops the fraction, so 110.75 becomes 110.
					int gtprice = grandTotalPrice.intValue();
					if (p > gtprice) {
						p = gtprice;
						zeroValueOrder = true;
						((GlobalVars) getApplication()).setZeroValueOrder(true);
					}
					//checked to ensure redemption amount does not exceed grandtotalprice
					((GlobalVars) getApplication()).setPointsRedeemed(p);
					// The capped value is stored in GlobalVars first, then applied to the
					// confirmation list.
					redeemPoints(p);
				}
			}
		}
	}
	
	/**
	 * Clears the input and hides the redeem row so points can be applied once. The confirmation
	 * list is rebuilt so grandTotalPrice includes them, and the header total is copied from it.
	 */
	public void redeemPoints(int p) {
		et_redeem.setText("");
		ll_redeem.setVisibility(View.GONE);
		pointsToRedeem = p;
		regenerateConfirmOrder();
		String curr = getSelectedItemCurrency();
		tvOrderTotal.setText(Html.fromHtml("<b>" + curr + " " + Utility.bdToStr(grandTotalPrice) + "</b>"));
		hideKeyboardForRedeem();
	}
	
	public void hideKeyboardForRedeem() {
		// Hides the soft keyboard that was opened for the points field, using that field's window
		// token.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_redeem.getWindowToken(), 0);
	}
	
	public void loadLoyalty(boolean backInduced){
		try {
			if (!backInduced) {
				pushBackPage();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingLoyaltyActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} catch (Exception ex){
			String msg = "Exception occurred on Loyalty click - " + ex.getMessage();
			showAlert(msg);
		}
	}
    
}
