/*
 * Shows the post list screen, and only when the network is up; otherwise it hands off to the
 * no-network screen. It binds the views, takes the posts, settings, cart and user from the
 * GlobalVars application object, downloads missing post icons one per background task, and
 * registers the device for GCM push messages. Navigation mostly follows one pattern: optionally
 * push a "posts" back-page entry, set an operation code in GlobalVars, start the target activity
 * with NEW_TASK and CLEAR_TOP, then finish this one. Cart edits go through a quantity dialog, then
 * update the cart button and the animated total bar. Background results come back through the
 * shared outMsg and outStatus fields.
 */
package pkg.gappdroid9017;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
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
 * Implements CountAnimation.CountListener so that onCountEnd runs when the order-total count
 * animation finishes.
 */
public class PostListingListActivity extends Activity implements CountAnimation.CountListener {
	/**
	 * Holds the activity as a Context so anonymous listeners can build dialogs and read resources
	 * without qualifying this.
	 */
	final Context appContext = this;
	FrameLayout flMainParent;
	GmListView lstPosts;
	ImageButton btnMenu, btnPost, btnOrder, btnSearch, btnCancelSearch; 
	ImageButton btnFind;
	EditText etSearch;
	Button btnProceed, btnOutlet, btnGm;
	LinearLayout searchPanel;
	PostsAdapter arrayAdapter;
	/**
	 * Stays null when there are no active posts, because the list is only filled in the non-empty
	 * branch of getUIandInitializeListView; performIconImageProcessing checks for that null.
	 */
	ArrayList<Post> psts = null;
	/**
	 * Queue of positions in psts whose icon must be downloaded. The head at index 0 is the next
	 * one fetched, and it is removed after each attempt whether or not the attempt succeeded.
	 */
	public ArrayList<Integer> pstIconImages = new ArrayList<Integer>();
	/**
	 * Gathers error text from background and server calls; it is only appended to, never cleared
	 * or shown here.
	 */
	public String outMsg = "";
	/**
	 * Result of the last contactServer call: 1 for success and -1 for failure or error.
	 * SendRegIdAsyncTask.onPostExecute reads it to choose between flagging the id as sent and
	 * showing a failure alert.
	 */
	public int outStatus = -1;
	/**
	 * Set to false when a brand-new GCM registration is requested because the device had no
	 * registration id.
	 */
	public boolean notGettingNewGCM = true; 
    /**
     * Mirrors whether searchPanel is hidden; the search button flips both together.
     */
    public boolean searchPanelHidden = true;
    LinearLayout top_header;
    /**
     * sit slides the top header in and sot slides it out. Both are only created when there are
     * posts to list.
     */
    Animation sit, sot;
    RelativeLayout rlSectionBar;
    TextView tv_newheader, tvSomeText, tvOrderTotal2, tv_rest_name;
    ImageView gd_overlay; 
    Animation wobble;
    TextView tvNoPosts;
    /**
     * Position of the chosen outlet in the outlets list, used to preselect the outlet dialog and
     * updated by its radio clicks.
     */
    int selectedItemIndex = 0;
    /**
     * Zero-based position in the quantity list; the quantity ordered is this value plus one.
     */
    int selectedQtyIndex = 0;
    /**
     * Post whose quantity dialog is open; qtySelected and deleteItemFromCart act on it.
     */
    Post currPost = null;
    /**
     * Blocks a new header slide until the running one ends, because each animation listener resets
     * it in onAnimationEnd.
     */
    boolean swipeInProgress = false;
    /**
     * Total shown before the latest cart change, used as the starting value of the count
     * animation; only onCountEnd updates it.
     */
    BigDecimal oldOrderTotal = new BigDecimal(0.0);
    BigDecimal zero = new BigDecimal(0.0);
    private CountAnimation countAnimation;
    AlertDialog outletDialog;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The transition override and setContentView come first, so the views exist before any
        // setup below touches them.
        super.onCreate(savedInstanceState); 
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);     
        setContentView(R.layout.post_listing);
        boolean networkUp = Utility.networkUp(appContext);
		// Setup runs in this order because getUIandInitializeListView fills psts, the views and
		// the header animations that the later calls rely on. performIconImageProcessing reads
		// psts, and updateCartIcon uses btnOrder, top_header and the animations.
		if (networkUp) {
	        getUIandInitializeListView();
	        setActivityBG();
	        performIconImageProcessing();
	        performGCMRegistration();
	        updateCartIcon();
		} else {
			// Without a network none of the views are bound, and the activity hands off to the
			// no-network screen and finishes.
			noNetwork();
		}
    }
	/**
	 * CLEAR_TOP removes activities above an existing instance of the target, and finish closes
	 * this screen, so back does not return here.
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
	 * Binds every view and listener, applies search, outlet and ordering settings from GlobalVars,
	 * then builds the list and its animations only when there are active posts. It ends by drawing
	 * the order-total bar.
	 */
	public void getUIandInitializeListView() {
		flMainParent = (FrameLayout) findViewById(R.id.flMainParent);
		rlSectionBar = (RelativeLayout) findViewById(R.id.rlSectionBar);
		btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		btnPost = (ImageButton) findViewById(R.id.btnPost);
		btnOrder = (ImageButton) findViewById(R.id.btnOrder);
		btnSearch = (ImageButton) findViewById(R.id.btnSearch);
		btnCancelSearch = (ImageButton) findViewById(R.id.btnCancelSearch);
		btnFind = (ImageButton) findViewById(R.id.btnFind);
		etSearch = (EditText) findViewById(R.id.etSearch);
		searchPanel = (LinearLayout) findViewById(R.id.searchPanel);
		top_header = (LinearLayout) findViewById(R.id.top_header);
		lstPosts = (GmListView) findViewById(R.id.lstPosts);
		tvNoPosts = (TextView) findViewById(R.id.tvNoPosts);
		tv_newheader = (TextView) findViewById(R.id.tv_newheader);
		tvSomeText = (TextView) findViewById(R.id.tvSomeText);
		tvOrderTotal2 = (TextView) findViewById(R.id.tvOrderTotal2);
		tv_rest_name = (TextView) findViewById(R.id.tv_rest_name);
		btnOutlet = (Button) findViewById(R.id.btnOutlet);
		btnGm = (Button) findViewById(R.id.btnGm);
		btnProceed = (Button) findViewById(R.id.btnProceed);
		
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnMenuClicked();
			}
		});
		
		// Proceed leads to the cart in the same way as the order button, pushing a back entry
		// first.
		btnProceed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				loadOrder(false);
			}
		});
		
		btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPost();
			}
		});
		
		btnOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadOrder(false);
			}
		});
		// Opens a fixed web page in whatever app handles ACTION_VIEW for the URI, usually a
		// browser.
		btnGm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {			
			    Uri uri = Uri.parse("http://www.vendor-site.example");
			    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    startActivity(intent);
			}
		});
		
		// Operation 3 is the keyword search set by loadPostsByKeyword. The header then shows the
		// keyword in quotes, for example pizza becomes "pizza", and the cancel-search button
		// reloads the full list.
		int postop = ((GlobalVars)getApplication()).getPostOperation();
		String keyword = ((GlobalVars)getApplication()).getPostKeyword();
		String section_txt = getResources().getString(R.string.posts_icon_txt);
		if (postop==3) {
			String sectxt = "\""+keyword+"\"";
			section_txt = sectxt;
			tv_newheader.setTextAppearance(getApplicationContext(), R.style.normalHeaderText);
			etSearch.setText(keyword);
			btnCancelSearch.setVisibility(View.VISIBLE);
		}
		
		// With the selected-outlet mode on, the outlet button shows the chosen outlet's name, but
		// only when an outlet is selected. If none is selected, its visibility is left as the
		// layout defines it.
		boolean smo = ((GlobalVars)getApplication()).getSMO();
		if(smo){
			Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
			if(o != null){
				btnOutlet.setText(o.name);
				btnOutlet.setVisibility(View.VISIBLE);
			}
		}else{
			btnOutlet.setVisibility(View.GONE);
		}
		
		btnOutlet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				displayOutletSelectDialog();
			}
		});
		
		tv_newheader.setText(section_txt);
		
		btnCancelSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				loadPost();
			}
		});
		// updateCartIcon, called later in onCreate, sets this button's visibility again from the
		// cart state.
		if (!((GlobalVars)getApplication()).getSupportsOrdering()) {
			btnOrder.setVisibility(View.GONE);	
		}
		boolean noGappDroidLogo = GlobalVars.noGappDroidLogo;
		boolean noA = GlobalVars.noActivePosts;
		// With no active posts, only the message is shown. psts, arrayAdapter, sit, sot and wobble
		// then stay null.
		if (noA) {
			lstPosts.setVisibility(View.GONE);
			tvNoPosts.setVisibility(View.VISIBLE);
		} else {
			tvNoPosts.setVisibility(View.GONE);
			lstPosts.setVisibility(View.VISIBLE);
			psts = ((GlobalVars)getApplication()).getPosts();
			arrayAdapter = new PostsAdapter(appContext,
	                R.layout.post_listitems, psts);
		    lstPosts.setAdapter(arrayAdapter);
		    // Compares the list's vertical scroll offset with the last offset seen. A smaller
		    // offset counts as scrolling up and reveals the header; a larger one hides it.
		    // Example: the offset goes from 120 to 80, the difference is -40, so scrollUp is true.
		    lstPosts.setOnScrollListener(new AbsListView.OnScrollListener() {
		    	private int mInitialScroll = 0;
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					int scrolledOffset = lstPosts.getVerticalScrollOffset();
					if (scrolledOffset != mInitialScroll ) {
					    boolean scrollUp = (  (scrolledOffset - mInitialScroll) < 0  );
					    menuScrolling ( scrollUp );  
					    // The baseline is stored only when the offset actually changed, so
					    // repeated callbacks at the same position do not start animations.
					    mInitialScroll = scrolledOffset;
					}
				}
		    	
		    });
		    
		    sit = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_top);
			// At the end of the slide-in, the header is marked visible and swipeInProgress is
			// cleared so the next scroll can animate.
			sit.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}
				@Override
				public void onAnimationEnd(Animation animation) {
					top_header.setVisibility(View.VISIBLE);
					swipeInProgress = false;
				}
				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			
			// The header is only set GONE when the slide-out ends, so it stays on screen while the
			// animation runs.
			sot = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_top);
			sot.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}
				@Override
				public void onAnimationEnd(Animation animation) {
					top_header.setVisibility(View.GONE);
					swipeInProgress = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			// wobble is played on the cart button by updateCartIcon when the cart has items.
			wobble = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wobble);
			wobble.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}
				@Override
				public void onAnimationEnd(Animation animation) {

				}
				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
		}
		btnSearch.setVisibility(View.VISIBLE);
		// Each tap toggles the search panel and keeps searchPanelHidden matched to its visibility.
		btnSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (searchPanelHidden) {
					    searchPanel.setVisibility(View.VISIBLE);
					    searchPanelHidden = false;
					} else {
					    searchPanelHidden = true;
					    searchPanel.setVisibility(View.GONE);
					}
				}
		});
		btnFind.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// An empty keyword only brings up an alert. Any other text, including blanks
					// only, reloads the list as a keyword search.
					if (etSearch.getText().toString().length()<1) {
						showAlert2("Search keyword cannot be blank");
					} else {
						loadPostsByKeyword ( etSearch.getText().toString() );
					}
				}
		});
		// Draws the total bar for the current cart. oldOrderTotal starts at zero, so a non-empty
		// cart animates up from zero.
		updateOrderTotal();
	}
	/**
	 * backInduced is true when called from back navigation; no back entry is pushed then, so going
	 * back does not add a new entry pointing at this screen.
	 */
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
		} catch (Exception e) {
			showAlert("Exception occurred on Alerts click - "+e.getMessage());
		}
	}
	/**
	 * Operation 2 asks LoadingPostsActivity for the full list. No back entry is pushed, so
	 * reloading the list does not stack entries.
	 */
	public void loadPost() {
		try {
		    ((GlobalVars)getApplication()).setPostOperation(2);
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);

			finish();
		} catch (Exception e) {
			showAlert("Exception occurred on Post click - "+e.getMessage());
		}
	}
	
	/**
	 * Stores operation 3 and the keyword, which the next listing screen reads in
	 * getUIandInitializeListView to show the search header.
	 */
	public void loadPostsByKeyword(String keyword) {
		try {
			((GlobalVars)getApplication()).setPostOperation(3);
			((GlobalVars)getApplication()).setPostKeyword(keyword);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
        } catch (Exception e) {
            showAlert("Exception occurred on Post Search - "+e.getMessage());
        }
	}
	/**
	 * From a search listing the operation becomes 4, otherwise 1, so the loader knows where the
	 * single post was opened from. The post id goes through GlobalVars.
	 */
	public void loadSpecificPost(int pid, boolean backInduced) {
        try {
        	if (!backInduced) {
        		pushBackPage();	
        	}
        	int postop = ((GlobalVars)getApplication()).getPostOperation();
        	if (postop==3) {
        		((GlobalVars)getApplication()).setPostOperation(4);
        	} else {
                ((GlobalVars)getApplication()).setPostOperation(1);
        	}
            ((GlobalVars)getApplication()).setSpecificPostId(pid);
    		Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
    		finish();
        } catch (Exception e) {
          showAlert("Exception occurred on Post click - "+e.getMessage());
        }
	}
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
		} catch (Exception e) {
			showAlert("Exception occurred on Post click - "+e.getMessage());
		}
	}
	/**
	 * Order operation 0 is stored before the orders loader starts; loadPastOrders uses 2 for the
	 * same loader.
	 */
	public void loadOrder(boolean backInduced) {
		try {
			if (!backInduced) {
			    pushBackPage();	
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			((GlobalVars)getApplication()).setOrderOperation(0);
	        intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			finish();
		} catch (Exception e) {
			showAlert("Exception occurred on Order click - "+e.getMessage());
		}
	}
	/**
	 * Shows the generic error string from resources as its message. The dialog cannot be
	 * cancelled; Ok closes it and finishes this activity.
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
	 * Shows the given text in a dialog that cannot be cancelled; Ok only closes it and the screen
	 * stays.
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
	 * A stored id counts only when it is non-null, non-empty and not the text "null" in any case.
	 * Without one, the id already held by GCMRegistrar is sent with "alsowritetodb" so it is saved
	 * locally first; an empty id starts a new registration. With a stored id, it is sent only when
	 * the user is not yet flagged as sent.
	 */
	public void performGCMRegistration() {
		try {
			boolean noGCM = true;
			User usr = ((GlobalVars)getApplication()).getUser_2();
			String regId = "";
			if (usr.gcmRegId!=null) { 
				if (usr.gcmRegId.length()<1 || usr.gcmRegId.toLowerCase().equals("null")) {
					
				} else {
					noGCM = false;
				}
			}
			if (noGCM) {
			    // checkDevice throws when the device cannot use GCM; the catch below records that
			    // in outMsg.
			    GCMRegistrar.checkDevice(this);
			    regId = GCMRegistrar.getRegistrationId(this);
				if (regId.equals("")) {
            	    notGettingNewGCM = false;
				    // The registration result is not returned here; the GCM library delivers it
				    // later through its intent service.
				    GCMRegistrar.register(this, GlobalVars.GCMSenderId);
				} else {
					SendRegIdAsyncTask task = new SendRegIdAsyncTask();
					task.execute(regId, "alsowritetodb");
				}
			} else {
				if (usr.gcmRegIdSentToServer==true) {
					
				} else {
					String gcmRegId = usr.gcmRegId;
					SendRegIdAsyncTask task = new SendRegIdAsyncTask();
				    // One argument tells SendRegIdAsyncTask to send the id without writing it to
				    // the database again.
				    task.execute(gcmRegId);
				}
			}
		} catch (Exception e) {
			outMsg = outMsg + "Exception occurred in performGCMRegistration() - " + 
		              e.getMessage()+"\n\n";
		}
	}
	@Override
	protected void onDestroy() {
	    try {
		    super.onDestroy();
		    // Lets GCMRegistrar release what it registered against this context; any exception
		    // during teardown is ignored.
		    GCMRegistrar.onDestroy(this);
	    } catch (Exception e){}
	}
	public void gcmRegFailure() {
		showAlert2(getResources().getString(R.string.g_err_msg));
	}
	/**
	 * Saves the id in the user table row for this app, binding it as a parameter, and closes the
	 * database in the finally block even when the update fails. The in-memory User is then updated
	 * to match. Returns true only when every step succeeded.
	 */
	public boolean writeRegIdToDB(String regId) {
		boolean retVal = false;
		try {
			SQLiteDatabase gdDB=((GlobalVars)getApplication()).getGdDB();
   	        String usrTable=((GlobalVars)getApplication()).getUsrTableName(); 
   	        String aid = Integer.toString(((GlobalVars)getApplication()).APP_ID);
   	        try {
   	            gdDB.execSQL("UPDATE "+usrTable+" SET gcmRegId = ?"+
   	        		     " WHERE appId = "+aid+";", new Object[] { regId });
   	        } finally {
                ((GlobalVars)getApplication()).closeGdDB();
   	        }
			User usr = ((GlobalVars)getApplication()).getUser_2();
			usr.gcmRegId = regId;
			((GlobalVars)getApplication()).setUser(usr);
			retVal = true;
		} catch (Exception e) {
			outMsg = outMsg + "Exception occurred in " + 
		    		  "PostListingListActivity.writeRegIdToDB() - " + 
		              e.getMessage()+"\n";
		}
		return retVal;
	}
	/**
	 * Runs on the SendRegIdAsyncTask thread. It posts app id, key, registration id, email and
	 * mobile as a form to the setGcmRegId endpoint. Email and mobile become empty strings when the
	 * fetcher returns null. The outcome reaches the caller only through outStatus and outMsg set
	 * by contactServer.
	 */
	public void sendRegIdToSrv(String regId) {
		User usr = ((GlobalVars)getApplication()).getUser_2(); 
		String aid = Integer.toString(usr.appId);
		String key = usr.key;
		String email;
            if(UserEmailFetcher.getEmail(appContext) == null){
  	        email="";
            }else{
  
            email = UserEmailFetcher.getEmail(appContext);            
            }
  
            String mobile;
            if(UserEmailFetcher.getMobileNumber(appContext) == null){
  	           mobile = "";
            }else{
           mobile = UserEmailFetcher.getMobileNumber(appContext);
            }
		
        
		String requestUrl = "http://"+
                ((GlobalVars)getApplication()).getServerUrl() +
	            "/index.php?r=appJSON/setGcmRegId";
		HttpPost pst = new HttpPost(requestUrl);
		try {
			 ((GlobalVars)getApplication()).setUser(usr);
             List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
       		 nameValuePairs.add(new BasicNameValuePair("appid", aid));
       		 nameValuePairs.add(new BasicNameValuePair("key", key));
       		 nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", regId));
       		 nameValuePairs.add(new BasicNameValuePair("email", email));
       		 nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
       		 pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
       		 contactServer(pst);
        } catch (Exception ex) {
        	outMsg = outMsg + "Exception occurred in " + 
          		     "PostListingListActivity.sendRegIdToSrv() - " + 
        		      ex.getMessage()+"\n\n";
        }
	}
	/**
	 * Reads the whole response into one string, dropping line breaks, and parses it as JSON. The
	 * lowercased "status" is compared with the configured success and error values, so those
	 * values must be lowercase to match. On success outStatus becomes 1 and true is returned; on
	 * error the server "message" is appended to outMsg. Any other status leaves outStatus
	 * unchanged and returns false.
	 */
	public boolean contactServer(HttpPost pst) {
        boolean retVal = false;
        String resp = "";
        DefaultHttpClient client = new DefaultHttpClient();
        BufferedReader buffer = null;
        try {
            HttpResponse response = client.execute(pst);
            InputStream content = response.getEntity().getContent();
            buffer = new BufferedReader(new InputStreamReader(content));
            String s = "";
            while ((s = buffer.readLine()) != null) {
          	    resp += s;
            }
            buffer.close();
            JSONObject wholeJson;
            wholeJson = new JSONObject(resp);
        	String status = wholeJson.getString("status");
        	if (status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonSuccessStatus())) {
          		retVal = true;
          		outStatus = 1;
          	} else if (status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonErrorStatus())) {
            	String errMsg = wholeJson.getString("message");
            	outStatus = -1;
            	outMsg = outMsg + errMsg;
        	}
        } catch (Exception e) {
        	outStatus = -1;
        	outMsg = outMsg + "Exception occurred in " + 
        		              "PostListingListActivity.contactServer() - " + 
        		              e.getMessage()+"\n\n";
            retVal = false;
        } finally {
            if (buffer != null) {
                try { buffer.close(); } catch (Exception e) {}
            }
            client.getConnectionManager().shutdown();
        }
        return retVal;
	}
	/**
	 * Sets gcmRegIdSentToServer in the database and in the in-memory User, so
	 * performGCMRegistration skips sending on later launches.
	 */
	public void updateRegIdFlag() {
		try {
			SQLiteDatabase gdDB=((GlobalVars)getApplication()).getGdDB();
   	        String usrTable=((GlobalVars)getApplication()).getUsrTableName(); 
   	        String aid = Integer.toString(((GlobalVars)getApplication()).APP_ID);
   	        gdDB.execSQL("UPDATE "+usrTable+" SET gcmRegIdSentToServer = 1 WHERE appId = "+aid+";");
            ((GlobalVars)getApplication()).closeGdDB();
			User usr = ((GlobalVars)getApplication()).getUser_2();
			usr.gcmRegIdSentToServer = true;
			((GlobalVars)getApplication()).setUser(usr);
	    } catch (Exception e) {
	    	outMsg = outMsg + "Exception occurred in " + 
		    		  "PostListingListActivity.updateRegIdFlag() - " + 
		              e.getMessage()+"\n";
		}
	}
	/**
	 * Deletes this app's user row and sets the in-memory user to null; the logout menu item calls
	 * it just before finishing.
	 */
	public void clearUserData() {
		SQLiteDatabase gdDB=((GlobalVars)getApplication()).getGdDB();
   	    String usrTable=((GlobalVars)getApplication()).getUsrTableName();
   	    int aid = ((GlobalVars)getApplication()).APP_ID;
   	    gdDB.execSQL("DELETE FROM  "+usrTable+" WHERE appId = "+aid+";");
        ((GlobalVars)getApplication()).closeGdDB();
        User usr = null;
        ((GlobalVars)getApplication()).setUser(usr);
	}
	
	/**
	 * The options menu is only inflated when the app has no dashboard; with a dashboard, the menu
	 * button opens the dashboard page instead.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!((GlobalVars) getApplication()).appHasDb()) {
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.layout.menu, menu);
		}
		return true;
	}
	/**
	 * Removes items hidden by GlobalVars flags. The up to three dynamic pages, which come from the
	 * selected outlet's list or the global list, fill the Updates items in order, and unused slots
	 * are removed. Example: two pages title Updates1 and Updates2 and remove Updates3. With
	 * outlets on but none selected, the list stays empty and all three are removed.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		if (!((GlobalVars) getApplication()).appHasDb()) {
			if (GlobalVars.noSecurity) {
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
			boolean supsOrdering = ((GlobalVars)getApplication()).getSupportsOrdering();
			if(!supsOrdering){
				menu.removeItem(R.id.menuItemReorder);
			}
			boolean smo = ((GlobalVars)getApplication()).getSMO();
			if(!smo){
				menu.removeItem(R.id.menuItemChangeOutlet);
			}
			ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
			if(smo){
				Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
				if (o != null) {
					dps = ((GlobalVars)getApplication()).getDpages(o.id);
				}
			}else{
				dps = ((GlobalVars)getApplication()).getDpages();
			}
			if (dps.size() > 0) {
				menu.findItem(R.id.menuItemUpdates1).setTitle(dps.get(0).title);
				if (dps.size() > 1) {
					menu.findItem(R.id.menuItemUpdates2).setTitle(dps.get(1).title);
					if (dps.size() > 2) {
						menu.findItem(R.id.menuItemUpdates3).setTitle(dps.get(2).title);
					}else{
				        menu.removeItem(R.id.menuItemUpdates3);
			        }
				}else{
					menu.removeItem(R.id.menuItemUpdates2);
					menu.removeItem(R.id.menuItemUpdates3);
				}
			}else{
				menu.removeItem(R.id.menuItemUpdates1);
				menu.removeItem(R.id.menuItemUpdates2);
				menu.removeItem(R.id.menuItemUpdates3);
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean smo = ((GlobalVars)getApplication()).getSMO();
		// Builds the same page list as onPrepareOptionsMenu, so the Updates1 to Updates3 positions
		// map to the same pages; the size checks guard against a list that changed in between.
		ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
		if(smo){
			Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
			if (o != null) {
				dps = ((GlobalVars)getApplication()).getDpages(o.id);
			}
		}else{
			dps = ((GlobalVars)getApplication()).getDpages();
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
        case R.id.menuItemPolicy:
	        loadPolicy(false);
	        break;
        case R.id.menuItemChangeOutlet:
			displayOutletSelectDialog();
	        break;
        case R.id.menuItemUpdates1:
        	if (dps.size() > 0) {
        	    loadUpdates(dps.get(0).id, false);
        	}
        	break;    
        case R.id.menuItemUpdates2:
        	if (dps.size() > 1) {
        	    loadUpdates(dps.get(1).id, false);
        	}
        	break;
        case R.id.menuItemUpdates3:
        	if (dps.size() > 2) {
        	    loadUpdates(dps.get(2).id, false);
        	}
        	break;
        case R.id.menuItemExit:
        	finish();
	        break;
        // Logout deletes the stored user and closes this screen.
        case R.id.menuItemLogout:
        	clearUserData();
        	finish();
        	
	        break;
		}
		return true;
	}
	
	/**
	 * Same hand-off pattern as the other load methods: optionally push a back entry, start the
	 * target activity with CLEAR_TOP, then finish.
	 */
	public void loadAbout(boolean backInduced){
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
		} catch (Exception e) {
			showAlert("Exception occurred on About Us click - "+e.getMessage());
		}
	}
	public void loadContact(boolean backInduced){
		try {
			if (!backInduced) {
			    pushBackPage();	
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setClassName("pkg.gappdroid9017", ContactUsActivity.class.getName());
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			finish();
		} catch (Exception e) {
			showAlert("Exception occurred on Contact Us click - "+e.getMessage());
		}
	}
	
	public void loadPolicy(boolean backInduced){
		try {
			if (!backInduced) {
			    pushBackPage();	
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setClassName("pkg.gappdroid9017", PolicyActivity.class.getName());
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			finish();
		} catch (Exception e) {
			showAlert("Exception occurred on Policy click - "+e.getMessage());
		}
	}
	/**
	 * Queues the positions of posts that have an image not embedded in the app, then starts one
	 * download task; each task fetches the head of the queue and chains another while items
	 * remain. Example: posts 1 and 3 need icons, so the queue is [1, 3] and two tasks run.
	 */
	public void performIconImageProcessing() { 
		if (psts!=null) { 
 	        for (int i=0; i<psts.size(); i++) { 
 	        	Post pst = psts.get(i);
 	            if (pst.hasImage) {
 	        	    if (pst.iconImageEmbeddedinApk) {
 	        	
 	            	} else {
 	            		pstIconImages.add(i);
 	            	}
 	            }
 	        }
 	        if (pstIconImages.size()>0) {
 	            GetPostImageAsyncTask task = new GetPostImageAsyncTask();
				task.execute();	
 	        }
 	    }
	}
	/**
	 * Posts app id, key and post id to the getPostImage endpoint for the post at the queue head.
	 * If building the request throws, the head is removed here, so the queue still advances.
	 */
	public void loadImage() {
		if (pstIconImages.size() > 0) {
		    int currPostIdx = pstIconImages.get(0);
			Post currPost = psts.get(currPostIdx);
		    String postIdStr = Integer.toString(currPost.id);
		    String requestUrl = "http://"+
                                 ((GlobalVars)getApplication()).getServerUrl() +
			                     "/index.php?r=appJSON/getPostImage";
		    HttpPost pst = new HttpPost(requestUrl);
   	        User usr = ((GlobalVars)getApplication()).getUser_2();
   		    try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
       		    nameValuePairs.add(new BasicNameValuePair("appid", Integer.toString(((GlobalVars)getApplication()).APP_ID)));
       		    nameValuePairs.add(new BasicNameValuePair("key", usr.key)); 
       		    nameValuePairs.add(new BasicNameValuePair("postid", postIdStr)); 
       		    pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
       		    pstImageContactServer(pst);
   		    } catch (Exception ex) {
   			    outMsg = outMsg + "Exception occurred in loadImage("+postIdStr+") - "+ex.getMessage()+"\n\n";
   			    pstIconImages.remove(0);
   		    }
		}
	}
	/**
	 * Decodes the response body directly into a Bitmap and stores it on the post at the queue
	 * head. A failed download is ignored and leaves that post without an icon. The head is removed
	 * in every case, so each queued post gets a single attempt.
	 */
	public boolean pstImageContactServer(HttpPost pst) {
		boolean retVal = false;
		if (pstIconImages.size() > 0) {
		    int currPostIdx = pstIconImages.get(0);
			Post currPost = psts.get(currPostIdx);
            DefaultHttpClient client = new DefaultHttpClient();
            InputStream content = null;
            try {
                HttpResponse response = client.execute(pst);
                content = response.getEntity().getContent();
                Bitmap pstImg = BitmapFactory.decodeStream(content);
                currPost.iconImage = pstImg;
                psts.set(currPostIdx, currPost);
            } catch (Exception e) {
            } finally {
                if (content != null) {
                    try { content.close(); } catch (Exception e) {}
                }
                client.getConnectionManager().shutdown();
            }
            pstIconImages.remove(0);
		}
		return retVal;
	}
	
	/**
	 * With no previous page recorded, asks whether to leave and finishes only on yes. Otherwise
	 * the trimmed, lowercased page name picks the screen to reopen, with backInduced true so no
	 * new entry is pushed. "specific-post" reopens its stored post id through loadUpdates; unknown
	 * names do nothing.
	 */
	public void backClicked() { 
		PrevPage pg = ((GlobalVars)getApplication()).getBackPage();
		if (pg==null) {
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
		        loadPost();
		    } else if (pg.pageName.trim().toLowerCase().equals("specific-post")) {
		    	loadUpdates(pg.postId, true);
		    } else if (pg.pageName.trim().toLowerCase().equals("cart")) {
		        loadOrder(true);
		    } else if (pg.pageName.trim().toLowerCase().equals("past-orders")) {
				loadPastOrders(true);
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
	 * The back key is always consumed and routed to backClicked. Other keys return false without
	 * calling the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	backClicked();
        	handled = true;
	    }
        return handled;
	}
	/**
	 * An empty cart shows the post button; a non-empty cart shows the order button and plays
	 * wobble, which is loaded here if it was not created during setup. menuScrolling(true) then
	 * slides the header back in if it was hidden.
	 */
	public void updateCartIcon() {
		boolean noAM = true;
		GlobalVars gv = (GlobalVars) getApplication();
		noAM = Utility.cartEmpty(gv);
		if (noAM) {
			btnOrder.setVisibility(View.GONE);
		    btnPost.setVisibility(View.VISIBLE);	
		} else {
			btnOrder.setVisibility(View.VISIBLE);
			btnPost.setVisibility(View.GONE);
			if (wobble == null) wobble = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wobble);
			btnOrder.startAnimation(wobble);
		}
		menuScrolling(true);
	}
	/**
	 * Preselects the current outlet before building the dialog. The positive button is styled
	 * after show(), because the dialog creates its button views only when shown.
	 */
	public void displayOutletSelectDialog() {
		updatedSelectedItemIndex();
		outletDialog = getOutletDialog();
		outletDialog.show();
		Button btn1 = (Button) outletDialog.findViewById(android.R.id.button1);
    	btn1.setBackgroundResource(R.drawable.btn_dialog_selector);
    	btn1.setTextColor(getResources().getColor(R.color.btn_txt));
    	btn1.setTextSize(18.0F);
	}
	/**
	 * Outlet names are listed in the same order as getOutlets, so a radio position is also an
	 * index into that list. Radio clicks only record the index; Done applies it through
	 * outletSelected.
	 */
	public AlertDialog getOutletDialog() {
		ArrayList<Outlet> oItems = ((GlobalVars)getApplication()).getOutlets();
		
		List<String> list = new ArrayList<String>();
		for(Outlet oi : oItems){
		   list.add(oi.name);
		}
		CharSequence[] items = list.toArray(new CharSequence[list.size()]);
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
	/**
	 * Choosing a different outlet stores it on the user and resets check-in. It then saves to the
	 * database, clears the cart and the outlet-specific back pages, and reloads the posts.
	 * Choosing the same outlet just closes the dialog.
	 */
	public void outletSelected() {
		if (selectedItemIndex >= 0) {  
			outletDialog.dismiss();
	        int oId = ((GlobalVars)getApplication()).getOutlets().get(selectedItemIndex).id;
			User usr = ((GlobalVars)getApplication()).getUser_2();
			if(usr.selectedOutlet != oId){
				usr.selectedOutlet = oId;
				usr.checkedIn = false;
				((GlobalVars)getApplication()).setUser(usr);
				GlobalVars gv = (GlobalVars)getApplication();
				Utility.updateDB(gv, appContext);
				((GlobalVars)getApplication()).clearSelectedItems();
			    ((GlobalVars)getApplication()).removeSpecificBackPages();
				loadPost();
			}
		} else {
			Toast.makeText(getApplicationContext(),
		   		    "You must select a Outlet", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Finds the selected outlet's position by id. When there is no selection or no match, the
	 * previous index is kept.
	 */
	public void updatedSelectedItemIndex() {
		Outlet selectedO = ((GlobalVars)getApplication()).getSelectedOutlet();
		if (selectedO!=null) {
			int soId = selectedO.id;
			ArrayList<Outlet> otlts = ((GlobalVars)getApplication()).getOutlets();
			if (otlts!=null) {
				for (int i = 0; i < otlts.size(); i++) {
        		    if (otlts.get(i).id == soId) {
        		    	selectedItemIndex = i;
        		    	break;
        		    }
				}
			}
		}
	}
	/**
	 * Opens one post through LoadingPostsActivity using operation 1 and the given post id;
	 * backClicked also uses this for "specific-post" entries.
	 */
	public void loadUpdates(int pid, boolean backInduced) {
		try {
			if (!backInduced) {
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
		} catch (Exception e) {
			showAlert("Exception occurred in loadUpdates() - "+e.getMessage());
		}
	}
	/**
	 * Remembers the post and preselects its current cart quantity: a quantity of 3 gives index 2.
	 * Buttons are styled after show(), since they exist only then. The Delete button (button2) is
	 * visible only when the post is already in the cart.
	 */
	public void newOrder(Post pst) {
		try {
		    currPost = pst; 
		    selectedQtyIndex = 0;
		    boolean itemInCart = false;
		    int ci = ((GlobalVars)getApplication()).getCartIndex(pst.id);
		    if (ci >= 0) {
		    	selectedQtyIndex = ((GlobalVars)getApplication()).getSelectedItems().get(ci).quantity - 1; 
		        itemInCart = true;
		    }
		    AlertDialog qtyDialog = getQtyDialog(pst, itemInCart);
		    qtyDialog.show();
		    LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    lparams1.gravity=Gravity.CENTER;
            lparams1.setMargins(20, 0, 20, 0);  
            Button btn1 = (Button) qtyDialog.findViewById(android.R.id.button1);
    	    btn1.setBackgroundResource(R.drawable.btn_dialog_selector);
    	    btn1.setTextColor(getResources().getColor(R.color.btn_txt));
    	    btn1.setTextSize(18.0F);
            btn1.setLayoutParams(lparams1);
            if (ci >= 0) { 
            	LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lparams2.gravity=Gravity.CENTER;
		        Button btn2 = (Button) qtyDialog.findViewById(android.R.id.button2);
		        btn2.setVisibility(View.VISIBLE);
        	    btn2.setBackgroundResource(R.drawable.btn_dialog_selector);
        	    btn2.setTextColor(getResources().getColor(R.color.btn_txt));
        	    btn2.setTextSize(18.0F);
                btn2.setLayoutParams(lparams2);
            } else {
            	Button btn2 = (Button) qtyDialog.findViewById(android.R.id.button2);
		        btn2.setVisibility(View.GONE);
            }
            LinearLayout.LayoutParams lparams3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lparams3.gravity=Gravity.CENTER;
            lparams3.setMargins(0, 0, 20, 0);
		    Button btn3 = (Button) qtyDialog.findViewById(android.R.id.button3);
		    btn3.setBackgroundResource(R.drawable.btn_dialog_selector);
    	    btn3.setTextColor(getResources().getColor(R.color.btn_txt));
    	    btn3.setTextSize(18.0F);
		    btn3.setLayoutParams(lparams3);
        } catch (Exception e) {
            showAlert("Exception occurred in newOrder() - "+e.getMessage());
        }
	}
	/**
	 * The quantity choices come from Utility.getQtyArray; position i stands for quantity i+1 in
	 * qtySelected. Done saves the quantity, Delete removes the item, and Cancel only closes the
	 * dialog.
	 */
	public AlertDialog getQtyDialog(Post pst, boolean itemInCart) {
		List<String> qtyList = Utility.getQtyArray();
		CharSequence[] qtyItems = qtyList.toArray(new CharSequence[qtyList.size()]);
		AlertDialog.Builder qtyBuilder = new AlertDialog.Builder(this);      
		if (itemInCart) {
			qtyBuilder.setTitle("Updating cart item...\nPlease select new quantity");
		} else {
		    qtyBuilder.setTitle("Adding to cart...\nPlease select quantity");
		}
		qtyBuilder.setSingleChoiceItems(qtyItems, selectedQtyIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectedQtyIndex = which;   
			}
		});
		qtyBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				qtySelected();
				dialog.dismiss();
			}
		});
		qtyBuilder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteItemFromCart();
			}
		});
		qtyBuilder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		AlertDialog qtyAlert = qtyBuilder.create();
		return qtyAlert;
	}
	/**
	 * Line total is price times quantity. Example: price 12.50 and index 2 give qty 3 and "37.50".
	 * The title is passed through Html.fromHtml to strip markup before the item is added. The
	 * adapter is then refreshed so rows reflect the cart, followed by the cart button and total
	 * bar.
	 */
	public void qtySelected() {
		if ( (selectedQtyIndex >= 0) && (currPost!=null) ) {      
			int qty = selectedQtyIndex + 1;
			String totP = (currPost.price.multiply(new BigDecimal(qty))).toString();
		    OrderableItem soi = new OrderableItem(currPost.id, 
			                       Html.fromHtml(currPost.title).toString(), 
		    		                   currPost.price.toString(),
		    		                   currPost.currency,
		    		                   -1,
			                       qty, 
			                       totP);
		    ((GlobalVars)getApplication()).addSelectedItem(soi);
		    arrayAdapter.notifyDataSetChanged();
		    String toast_cart = getResources().getString(R.string.toast_cart); 
		    Toast.makeText(getApplicationContext(), toast_cart, Toast.LENGTH_LONG).show();
		    updateCartIcon();
			updateOrderTotal();  
		} 
	}
	/**
	 * Removes the current post's item by post id, then refreshes the list, cart button and total
	 * bar as in qtySelected.
	 */
	public void deleteItemFromCart() {
		if (currPost!=null) { 
			((GlobalVars)getApplication()).deleteSelectedItemByPid(currPost.id);
		    arrayAdapter.notifyDataSetChanged();
		    String toast_cart_delete = getResources().getString(R.string.toast_cart_delete); 
		    Toast.makeText(getApplicationContext(), toast_cart_delete, Toast.LENGTH_SHORT).show();
		    updateCartIcon();
		    updateOrderTotal();  
		}   
	}
	public boolean itemPresentInCart(int pid) {
		return ((GlobalVars)getApplication()).itemPresentInCart(pid);
	}
	/**
	 * Order operation 2 makes LoadingOrdersActivity show past orders rather than the cart.
	 */
	public void loadPastOrders(boolean backInduced) {
		try {
			if (!backInduced) {
			    pushBackPage();	
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			((GlobalVars)getApplication()).setOrderOperation(2);
	        intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			finish();
		} catch (Exception e) {
			showAlert("Exception occurred on Past Orders click - "+e.getMessage());
		}
	}
	/**
	 * Records this screen as "posts" with post id -1; backClicked maps that name to loadPost.
	 */
	public void pushBackPage() {
		PrevPage pg = new PrevPage("posts", -1);
		((GlobalVars)getApplication()).pushBackPage(pg);
	}
	public void showOpenCloseToast() {
		String toastText;
		boolean closed = ((GlobalVars)getApplication()).getClosed();
		if (closed) {
			toastText = ((GlobalVars)getApplication()).getClosedText();
			Log.w("GD", "Closed text - "+toastText);
		} else {
		    toastText = ((GlobalVars)getApplication()).getOpenText();
			Log.w("GD", "Open text - " +toastText);
		}
		Toast.makeText(getApplicationContext(),	toastText, Toast.LENGTH_SHORT).show();
	}
	/**
	 * With a dashboard, the menu button goes to the dashboard page; otherwise it opens the options
	 * menu built in onCreateOptionsMenu.
	 */
	public void btnMenuClicked() {
		if (((GlobalVars) getApplication()).appHasDb()) {
			loadDashboard();
		} else {
			openOptionsMenu();
		}
    }
	/**
	 * Only the page names home, about, contact and policy are matched, exactly; any other name
	 * does nothing.
	 */
	public void loadDashboard() {
    	String dbPage = ((GlobalVars)getApplication()).getDbPage();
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
			if (!backInduced) {
			    pushBackPage();	
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setClassName("pkg.gappdroid9017", ImageSwitcherActivity.class.getName());
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			finish();
		} catch (Exception e) {
			showAlert("Exception occurred on Post click - "+e.getMessage());
		}
	}
	/**
	 * The target activity's class name is built from the configured page through
	 * Utility.getMywActivity and prefixed with the package name.
	 */
	public void loadMyw(boolean backInduced) {
		try {
			if (!backInduced) {
			    pushBackPage();	
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String mywPg = ((GlobalVars)getApplication()).getMywPg();
			String mywActivity = "pkg.gappdroid9017." + Utility.getMywActivity(mywPg);
	        intent.setClassName("pkg.gappdroid9017", mywActivity);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			finish();
		} catch (Exception e) {
			showAlert("Exception occurred on Post click - "+e.getMessage());
		}
	}
	/**
	 * Looks up the configured resource name as a drawable or as a color, depending on the
	 * background type. getIdentifier returns 0 when the name is missing, and
	 * setBackgroundResource(0) leaves the view without a background.
	 */
	public void setActivityBG() {
		boolean activityBgIsImage = false;
		if (((GlobalVars)getApplication()).getActivityBgType().equals("drawable")) {
			activityBgIsImage = true;
		}
		int id;
		String abv = ((GlobalVars)getApplication()).getActivityBgValue();
		if (activityBgIsImage) {
		    id = getResources().getIdentifier(abv,
			        "drawable", "pkg.gappdroid9017");
			flMainParent.setBackgroundResource(id);
		} else {
			id = getResources().getIdentifier(abv,
			        "color", "pkg.gappdroid9017");
			flMainParent.setBackgroundResource(id);
		}
	}
	public void toastTag(String toastMsg) {
		Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Starts at most one header animation at a time. Scrolling up slides a hidden header in;
	 * scrolling down slides a visible one out; anything else does nothing. swipeInProgress stays
	 * set until the animation's end listener clears it.
	 */
	public void menuScrolling(boolean scrollUp) {
		if (!swipeInProgress) {
	        if (scrollUp) {
		    	if (top_header.getVisibility()==View.GONE) {
		            swipeInProgress = true;  
	                top_header.setVisibility(View.VISIBLE);
	                top_header.startAnimation(sit);    
		    	}
	        } else {
		    	if (top_header.getVisibility()==View.VISIBLE) {
		            swipeInProgress = true;
		            top_header.startAnimation(sot);    
		    	}
	        }
	    }
	}
	/**
	 * Adds up the quantities of all cart items; items with quantities 2 and 3 give 5.
	 */
	public int getSelectedItemCount() {
		int retval = 0;
		ArrayList<OrderableItem> oItems = ((GlobalVars)getApplication()).getSelectedItems();
		if(oItems != null && oItems.size() > 0){
			for(OrderableItem oi : oItems){
				retval += oi.quantity;
			}
		}
		return retval;
	} 
	/**
	 * Adds up each cart item's totalPrice; an empty or null cart gives zero.
	 */
	public BigDecimal getSelectedItemPrice() {
		BigDecimal retval = new BigDecimal(0.0);
		ArrayList<OrderableItem> oItems = ((GlobalVars)getApplication()).getSelectedItems();
		if(oItems != null && oItems.size() > 0){
			for(OrderableItem oi : oItems){
				retval = retval.add(oi.totalPrice);
			}
		}
		return retval;
	}
	/**
	 * Adds up the totals of the applicable taxes from GlobalVars; none gives zero.
	 */
	public BigDecimal getSelectedItemTaxes() {
		BigDecimal retval = new BigDecimal(0.0);
		ArrayList<Tax> oTaxes = ((GlobalVars)getApplication()).getApplicableTaxes();
		if(oTaxes != null && oTaxes.size() > 0){
			for(Tax oT : oTaxes){
				retval = retval.add(oT.total);
			}
		}
		return retval;
	}
	/**
	 * Uses the first cart item's currency for the whole cart, falling back to "Rs." when the cart
	 * is empty or that currency is an empty string.
	 */
	public String getSelectedItemCurrency() {
		String retval = "";
		ArrayList<OrderableItem> oItems = ((GlobalVars)getApplication()).getSelectedItems();
		if(oItems != null && oItems.size() > 0){
			// the first item's currency is used for the whole cart
			for(OrderableItem oi : oItems){
				if (retval.equals("")) {
					retval = oi.currency;
					break;
				}
			}
		}
		if (retval.equals("")) {
			retval = "Rs.";
		}
		return retval;
	}
	/**
	 * Total is item prices plus taxes. An empty cart shows the name or outlet area. Otherwise a
	 * change from oldOrderTotal animates by the difference, for example from 100 to 137.50 with
	 * addCount 37.50. A positive total shows the bar and Proceed. A total of zero or less is
	 * hidden immediately when unchanged, or by onCountEnd after the animation.
	 */
	public void updateOrderTotal() {
		String curr = getSelectedItemCurrency();
		BigDecimal totalPrice = getSelectedItemPrice();
		BigDecimal totalTaxes = getSelectedItemTaxes();
		totalPrice = totalPrice.add(totalTaxes);
		BigDecimal zero = new BigDecimal(0.0);
		boolean runAnimation = false;
		GlobalVars gv = (GlobalVars) getApplication();
		if (Utility.cartEmpty(gv)) {
			String result = Utility.bdToStr(totalPrice);
			tvOrderTotal2.setText(Html.fromHtml("<b>"+curr+" "+result+"</b>"));
			tvOrderTotal2.setVisibility(View.GONE);
			btnProceed.setVisibility(View.GONE);
			tv_rest_name.setVisibility(View.VISIBLE);
			boolean smo = ((GlobalVars)getApplication()).getSMO();
			if(smo){
				btnOutlet.setVisibility(View.VISIBLE);
			}else{
				btnOutlet.setVisibility(View.GONE);
			}
		} else { 
			if (oldOrderTotal.compareTo(totalPrice) != 0) {
				runAnimation = true;
			}
			String prefix = "<b>"+curr+" ";
			BigDecimal addCount = totalPrice.subtract(oldOrderTotal);
			if (totalPrice.compareTo(zero) > 0) {
				String result = Utility.bdToStr(totalPrice);
				tv_rest_name.setVisibility(View.GONE);
				btnOutlet.setVisibility(View.GONE);
				tvOrderTotal2.setVisibility(View.VISIBLE);
				btnProceed.setVisibility(View.VISIBLE);
				if (runAnimation) {
					countAnimation = new CountAnimation(tvOrderTotal2, oldOrderTotal, addCount, prefix);
			        countAnimation.setCountListener(this);
			        countAnimation.start();
				} else {
				    tvOrderTotal2.setText(Html.fromHtml("<b>"+curr+" "+result+"</b>"));
				}
			} else {
				if (runAnimation) {
					countAnimation = new CountAnimation(tvOrderTotal2, oldOrderTotal, addCount, prefix);
			        countAnimation.setCountListener(this);
			        countAnimation.start();
				} else {
					String result = Utility.bdToStr(totalPrice);
					tvOrderTotal2.setText(Html.fromHtml("<b>"+curr+" "+result+"</b>"));
					tvOrderTotal2.setVisibility(View.GONE);
					btnProceed.setVisibility(View.GONE);
					tv_rest_name.setVisibility(View.VISIBLE);
					boolean smo = ((GlobalVars)getApplication()).getSMO();
					if(smo){
						btnOutlet.setVisibility(View.VISIBLE);
					}else{
						btnOutlet.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	/**
	 * Runs when the count animation ends. It recomputes the total, stores a copy as the new
	 * animation start, writes the final text, and hides the bar when the total is zero or less.
	 */
	@Override
	public void onCountEnd(CountAnimation animation) {
		BigDecimal totalPrice = getSelectedItemPrice();
		BigDecimal totalTaxes = getSelectedItemTaxes();
		totalPrice = totalPrice.add(totalTaxes);
		oldOrderTotal = new BigDecimal(totalPrice.toString());
		String result = Utility.bdToStr(totalPrice);
		String curr = getSelectedItemCurrency();
		tvOrderTotal2.setText(Html.fromHtml("<b>"+curr+" "+result+"</b>"));
		if (totalPrice.compareTo(zero) <= 0) {
			tvOrderTotal2.setVisibility(View.GONE);
			btnProceed.setVisibility(View.GONE);
			tv_rest_name.setVisibility(View.VISIBLE);
			boolean smo = ((GlobalVars)getApplication()).getSMO();
			if(smo){
				btnOutlet.setVisibility(View.VISIBLE);
			}else{
				btnOutlet.setVisibility(View.GONE);
			}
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
		} catch (Exception e) {
			showAlert("Exception occurred on Checkin - "+e.getMessage());
		}
	}
	/**
	 * Loyalty data goes through its loading activity rather than straight to a display screen.
	 */
	public void loadLoyalty(boolean backInduced) {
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
		} catch (Exception e) {
			showAlert("Exception occurred on Loyalty click - "+e.getMessage());
		}
	}
	/**
	 * The number of arguments picks the action. One argument sends the id. Two arguments with
	 * "alsowritetodb" first save it locally and send it only if the save succeeded. onPostExecute
	 * runs on the UI thread and reads outStatus: 1 flags the id as sent, and any other value shows
	 * the failure alert.
	 */
	private class SendRegIdAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... stuff) {
			String response = "";
			try {
				String regId;
				switch (stuff.length) {
				    case 1: 
				    	regId = stuff[0];
					    sendRegIdToSrv(regId);
				        break;
				    case 2: 
				        if (stuff[1].toLowerCase().equals("alsowritetodb")) {
				        	regId = stuff[0];
					        boolean registeredWriteModeDB = 
				            		writeRegIdToDB(regId);
					        if (registeredWriteModeDB) {
						        sendRegIdToSrv(regId);		 
					        }
				        }
				        break;
				    default: 
				        
				        break;
				}
		    } catch (Exception e) {
				outMsg = outMsg + "Exception occurred in SendRegIdAsyncTask.doInBackground() - " + 
					                 e.getMessage()+"\n\n";
			}
			return response;	
		}
		@Override
        protected void onPostExecute(String result) {  
			try { 
				switch (outStatus) {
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
			} catch(Exception ex) {
				outMsg = outMsg + "Exception occurred in " + 
						          "SendRegIdAsyncTask.onPostExecute() - " + 
	                               ex.getMessage()+".\n\n";  
			}
		}
	}
	/**
	 * Fetches one queued icon per run. onPostExecute refreshes the adapter so the new icon
	 * appears, and starts another task while the queue still has entries, so downloads run one
	 * after another.
	 */
	private class GetPostImageAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... stuff) {
			String response = "";
			try {
				if (pstIconImages.size() > 0) {
				    loadImage();	
				}
			} catch (Exception e) {
				outMsg = outMsg + "Exception occurred in " + 
				                 "PostListingListActivity.GetPostImageAsyncTask.doInBackground() - " + 
				                 e.getMessage()+"\n\n";
			}
			return response;	
		}
		@Override
        protected void onPostExecute(String result) {  
			try { 
				if (pstIconImages.size() > 0) {
					arrayAdapter.notifyDataSetChanged();
					GetPostImageAsyncTask task = new GetPostImageAsyncTask();
					task.execute();
				} else {
					arrayAdapter.notifyDataSetChanged();
				}
			} catch(Exception ex) {
				outMsg = outMsg + "Exception occurred in " + 
						          "PostListingListActivity.GetPostImageAsyncTask.onPostExecute() - " + 
	                               ex.getMessage()+".\n\n";  
			}
		}
	}
}
