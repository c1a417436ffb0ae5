/*
 * Shows a grid of posts held in the application-wide GlobalVars, with search, outlet switching, an
 * options menu and navigation to the app's other screens, and registers the device for push
 * messages at start. onCreate needs the network, and it wires the views and adapter first because
 * the image loader and the cart icon read the fields that step sets. Post thumbnails are fetched
 * one at a time by a chain of GetPostImageAsyncTask runs, which drain the pstIconImages queue and
 * refresh the adapter after each image. The GCM registration id is checked against the stored User
 * and sent to the server by SendRegIdAsyncTask, and the result comes back through the shared
 * outStatus and outMsg fields. Most navigation methods record this screen as a back page unless
 * they were reached by back, start the target activity with an explicit intent, and finish this
 * one.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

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

public class PostListingActivity extends Activity {
	
	/**
	 * Same object as this, kept as a named Context so anonymous listeners and dialog builders can
	 * use it without PostListingActivity.this.
	 */
	final Context appContext = this; 
	
	GridView lstPosts;
	TextView tvNoPosts;
	/**
	 * Posts taken from GlobalVars. It stays null when GlobalVars.noActivePosts is set, which makes
	 * performIconImageProcessing return at once.
	 */
	ArrayList<Post> psts = null;
	
	PostsGridAdapter arrayAdapter; //an array adapter to store data for the list from an arraylist of Post Type
	
	/**
	 * Queue of indexes into psts for posts whose image still has to be downloaded. The head, at
	 * position 0, is the one being fetched, and it is removed after each attempt.
	 */
	public ArrayList<Integer> pstIconImages = new ArrayList<Integer>();
	/**
	 * Collects exception and server error messages from background and registration steps instead
	 * of showing them at once.
	 */
	public String outMsg = "";
	public int outStatus = -1; //used to communicate status between background async thread and gcm registration functions
	/**
	 * Set to false only when performGCMRegistration starts a fresh registration with GCMRegistrar.
	 */
	public boolean notGettingNewGCM = true;
	
	/**
	 * Tracks whether searchPanel is shown. The search button flips this flag and the panel's
	 * visibility together, so the two must stay in step.
	 */
	public boolean searchPanelHidden = true;
	
	ImageButton btnMenu;
	ImageButton btnPost;
	ImageButton btnOrder;
	ImageButton btnSearch;
	ImageButton btnCancelSearch;
	ImageButton btnFind;
	Button btnOutlet;
	
	Button btnGm;
	
	ImageView gd_overlay;
	LinearLayout searchPanel;
	
	EditText etSearch;
	
	/**
	 * The outlet chooser currently shown, kept so outletSelected can dismiss it.
	 */
	AlertDialog outletDialog;
	/**
	 * Row checked in the outlet dialog. It is refreshed from the selected outlet before each
	 * display and changed as the user taps rows.
	 */
	int selectedItemIndex = 0;
	
	
	/**
	 * Sets the layout and then branches on connectivity. With network, the views and adapter are
	 * set up before image loading, because performIconImageProcessing reads psts and its tasks
	 * later refresh arrayAdapter. Without network, control passes to NoNetworkActivity.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout); 
        setContentView(R.layout.post_grid); 
        
        //check for network
        if (Utility.networkUp(appContext)){
        	//code that should run if network is up
        	getUIandInitializeListView();
        	performIconImageProcessing();
        	
        	performGCMRegistration();  
        	// Runs after getUIandInitializeListView and sets btnOrder's visibility again, so its
        	// cart-based choice is the one that stays in effect.
        	updateCartIcon();
        }else{
        	noNetwork();
        }
        
    }
	
	
	/**
	 * Replaces this screen with NoNetworkActivity. It uses the pattern that all the load methods
	 * here follow: an explicit class name, the NEW_TASK and CLEAR_TOP flags, then finish() so this
	 * activity does not stay underneath.
	 */
	public void noNetwork() {
    	Intent intn = new Intent(Intent.ACTION_VIEW);
    	String clsName = NoNetworkActivity.class.getName();
        intn.setClassName("pkg.gappdroid9017", clsName);
        intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intn);
        finish();
    }
	
	
	/**
	 * Looks up the views, attaches click handlers and fills the grid from GlobalVars state. It
	 * must run before anything that touches these fields, because they are all null until this
	 * point.
	 */
	public void getUIandInitializeListView(){
		
		btnMenu = (ImageButton)findViewById(R.id.btnMenu);
		btnPost = (ImageButton)findViewById(R.id.btnPost); 
		btnOrder = (ImageButton)findViewById(R.id.btnOrder);
		btnSearch = (ImageButton)findViewById(R.id.btnSearch);
		btnCancelSearch = (ImageButton)findViewById(R.id.btnCancelSearch);
		btnFind = (ImageButton)findViewById(R.id.btnFind);
		etSearch = (EditText)findViewById(R.id.etSearch);
		searchPanel = (LinearLayout) findViewById(R.id.searchPanel);
		
		lstPosts = (GridView)findViewById(R.id.lstPosts);
		tvNoPosts = (TextView)findViewById(R.id.tvNoPosts);
		btnOutlet = (Button)findViewById(R.id.btnOutlet);
		btnGm = (Button)findViewById(R.id.btnGm);
		
		btnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnMenuClicked();
			}
		});
		
		btnPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPost();
			}	
		});
		
		btnOrder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadOrder(false);
			}	
		});
		
		// Opens an external web page in whichever app handles ACTION_VIEW for the parsed URI.
		btnGm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.vendor.example");
				Intent intnt = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intnt);
			}	
		});
		
		// Post operation codes set in this class: 1 for one post by id, 2 for all posts, 3 for a
		// keyword search, and 4 for one post opened from a search. Only 3 matters here, where it
		// keeps the search state visible.
		int postop = ((GlobalVars)getApplication()).getPostOperation();
		String keyword = ((GlobalVars)getApplication()).getPostKeyword();
		final String postsIconTxt = getResources().getString(R.string.posts_icon_txt);
		// After a keyword search, the keyword is put back in the box and the cancel button
		// appears. Cancelling reloads the unfiltered list through loadPost.
		if (postop == 3) {
			final String findByKeywordTxt = "searching \"" + keyword + "\"";
			etSearch.setText(keyword);
			btnCancelSearch.setVisibility(View.VISIBLE);
		}
		
		// When outlets are in use and one is selected, its name is shown on btnOutlet, which opens
		// the outlet chooser. Without a selected outlet the button keeps the visibility set in the
		// layout.
		boolean smo = ((GlobalVars) getApplication()).getSMO();
		if (smo) {
			Outlet o = ((GlobalVars) getApplication()).getSelectedOutlet();
			if (o != null){
				btnOutlet.setText(o.name);	
				btnOutlet.setVisibility(View.VISIBLE);
			}
			
		}
		
		btnOutlet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayOutletSelectDialog();
			}	
		});
		
		btnCancelSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPost();
			}	
		});
		
		//check if ordering supported
				if (!((GlobalVars)getApplication()).getSupportsOrdering()) {
					btnOrder.setVisibility(View.GONE);
				}
		
		
		final boolean noGappDroidLogo = GlobalVars.noGappDroidLogo;
		
		// With no active posts, only the placeholder text is shown, and psts and arrayAdapter stay
		// null.
		final boolean noActivePosts = GlobalVars.noActivePosts;
		if(noActivePosts){
			lstPosts.setVisibility(View.GONE);
			tvNoPosts.setVisibility(View.VISIBLE);
		}else{
			tvNoPosts.setVisibility(View.GONE);
			lstPosts.setVisibility(View.VISIBLE);
			// The adapter is given psts, the list the image loader later writes bitmaps into
			// before it calls notifyDataSetChanged.
			psts = ((GlobalVars)getApplication()).getPosts();
			arrayAdapter = new PostsGridAdapter(appContext, R.layout.post_griditems, psts);
			lstPosts.setAdapter(arrayAdapter);
		}
		
		
			// Search is always offered, and each tap flips the panel between shown and gone.
			btnSearch.setVisibility(View.VISIBLE);
			btnSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (searchPanelHidden) {
						searchPanel.setVisibility(View.VISIBLE);
						searchPanelHidden = false;
					} else {
						searchPanelHidden = true;
						searchPanel.setVisibility(View.GONE);
					}
					
				}
			});
		
		// Only an empty box is rejected. A keyword made only of spaces passes the length check and
		// is searched.
		btnFind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (etSearch.getText().toString().length() < 1) {
					showAlert2("Search keyword cannot be blank");
				} else {			
					loadPostsByKeyword(etSearch.getText().toString());					
				}
			}
		});
		
	}
	
	/**
	 * Opens LoadingAlertsActivity. backInduced is true when the call comes from backClicked, so
	 * this screen is not pushed as a back page a second time.
	 */
	public void loadAlerts(boolean backInduced) {
    	try{
    		
			if (!backInduced) pushBackPage();
			
    		Intent intn = new Intent(Intent.ACTION_VIEW);
        	String clsName = LoadingAlertsActivity.class.getName();
            intn.setClassName("pkg.gappdroid9017", clsName);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intn);
            finish();
            
        } catch(Exception e){
        	showAlert("Exception occurred on Alerts click - " + e.getMessage());
        }
    }
	
	/**
	 * Reloads the full post list by setting operation 2 and restarting LoadingPostsActivity. It
	 * pushes no back page, so it serves for refresh, cancelling a search, an outlet change and the
	 * "posts" back entry.
	 */
	public void loadPost() {
    	try{
    		
    		((GlobalVars)getApplication()).setPostOperation(2);
    		
    		Intent intn = new Intent(Intent.ACTION_VIEW);
        	String clsName = LoadingPostsActivity.class.getName();
            intn.setClassName("pkg.gappdroid9017", clsName);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intn);
            finish();
            
        } catch(Exception e){
        	showAlert("Exception occurred on Post click - " + e.getMessage());
        }
    }
	
	/**
	 * Stores the keyword and operation 3 in GlobalVars for LoadingPostsActivity to read, then
	 * replaces this screen. Like loadPost, it pushes no back page.
	 */
	public void loadPostsByKeyword(String keyword) {
    	try{
    		((GlobalVars)getApplication()).setPostOperation(3);
    		((GlobalVars)getApplication()).setPostKeyword(keyword);
    		
    		Intent intn = new Intent(Intent.ACTION_VIEW);
        	String clsName = LoadingPostsActivity.class.getName();
            intn.setClassName("pkg.gappdroid9017", clsName);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intn);
            finish();
            
        } catch(Exception e){
        	showAlert("Exception occurred on Post Search - " + e.getMessage());
        }
    }
	
	
	/**
	 * Opens one post. Operation 4 marks a post opened from search results and 1 marks any other,
	 * so a current operation of 3 becomes 4 while 2 becomes 1. The post id travels through
	 * GlobalVars, not through the intent.
	 */
	public void loadSpecificPost(int pid, boolean backInduced) {
    	try{
    		
			if (!backInduced) pushBackPage();
			
			if(((GlobalVars)getApplication()).getPostOperation()==3){
				((GlobalVars)getApplication()).setPostOperation(4);
			} else{
				((GlobalVars)getApplication()).setPostOperation(1);
			}
			
			((GlobalVars)getApplication()).setSpecificPostId (pid);
    		
    		Intent intn = new Intent(Intent.ACTION_VIEW);
        	String clsName = LoadingPostsActivity.class.getName();
            intn.setClassName("pkg.gappdroid9017", clsName);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intn);
            finish();
            
        } catch(Exception e){
        	showAlert("Exception occurred on Post click - " + e.getMessage());
        }
    }
	
	
	/**
	 * Goes to HomeActivity and pushes this screen as the back target, unless the call came from
	 * backClicked.
	 */
	public void loadHome(boolean backInduced) {
    	try{
    		
			if (!backInduced) pushBackPage();
    		
    		Intent intn = new Intent(Intent.ACTION_VIEW);
        	String clsName = HomeActivity.class.getName();
            intn.setClassName("pkg.gappdroid9017", clsName);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intn);
            finish();
            
        } catch(Exception e){
        	showAlert("Exception occurred on Post click - " + e.getMessage());
        }
    }
	
	/**
	 * Opens the cart through LoadingOrdersActivity with order operation 0. loadPastOrders reuses
	 * the same activity with operation 2.
	 */
	public void loadOrder(boolean backInduced) {
    	try{
    		
			if (!backInduced) pushBackPage();
			
    		Intent intn = new Intent(Intent.ACTION_VIEW);
    		((GlobalVars)getApplication()).setOrderOperation(0);
        	String clsName = LoadingOrdersActivity.class.getName();
            intn.setClassName("pkg.gappdroid9017", clsName);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intn);
            finish();
            
        } catch(Exception e){
        	showAlert("Exception occurred on Order click - " + e.getMessage());
        }
    }
	
	/**
	 * Shows the g_err_msg string resource in a dialog that cannot be cancelled. Its Ok button also
	 * finishes this activity, so every caller ends the screen after an error.
	 */
	public void showAlert(String msg) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
	    String msg2 = getResources().getString(R.string.g_err_msg);
	    builder
	    	.setMessage(msg2)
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
	 * Shows the given text in a dialog that cannot be cancelled. Its Ok button only closes the
	 * dialog and leaves this screen running.
	 */
	public void showAlert2(String msg) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
	    builder
	    	.setMessage(msg)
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
	 * Decides whether a push registration id must be obtained, sent, or neither. A stored id that
	 * is null, empty, or the text "null" in any case counts as missing. In that case
	 * GCMRegistrar's cached id is saved and sent if it exists; otherwise a new registration is
	 * started. A stored id not yet flagged as sent is sent without rewriting the DB. Failures only
	 * append to outMsg.
	 */
	public void performGCMRegistration() { //task is assigned to Async thread if required
    	
    	try {
    		User usr = ((GlobalVars)getApplication()).getUser_2();
    		boolean noGCM = false; String regId = "";
    		if (usr.gcmRegId == null) {
    			noGCM = true;
    		} else if (usr.gcmRegId.length() < 1) {
    			noGCM = true;
    		} else if (usr.gcmRegId.toLowerCase().equals("null")) {
    			noGCM = true;
    		}
    		
    		if (noGCM) {
    			// Make sure the device has the proper dependencies.
    			GCMRegistrar.checkDevice(this);
    			// Get GCM registration id
    			regId = GCMRegistrar.getRegistrationId(this);
    			// Check if regid already presents
    			if (regId.equals("")) {
    				// Registration is not present, register now with GCM            
    				notGettingNewGCM = false;
    				// A registration is requested here and no send task is started, so this call
    				// sends no id to the server.
    				GCMRegistrar.register(this, GlobalVars.GCMSenderId);
    			} else {
    				// Device is already registered on GCM
    				// Save and send the id, but not in the UI thread.
    				SendRegIdAsyncTask sndTask = new SendRegIdAsyncTask();
    				// The extra flag makes SendRegIdAsyncTask write the id to the local user table
    				// first, and send it only if that write succeeds.
    				sndTask.execute(regId, "alsowritetodb");            
    			}	
    		} else {
    			if (!usr.gcmRegIdSentToServer) {
    				//send the current regid to the server
    				regId = usr.gcmRegId;
    				
    				SendRegIdAsyncTask sndTask = new SendRegIdAsyncTask();
    				// A single argument means send only, because the id is already stored locally.
    				sndTask.execute(regId);  
    			}
    		}
    	} catch (Exception e) {
    		outMsg += "Exception occurred in performGCMRegistration() - " + e.getMessage() + "\n\n";
    	}
	}
	
	/**
	 * task to be performed on exit
	 */
    @Override
    protected void onDestroy() {
    	//Destroy the GCM services when the activity is destroyed.
    	try {
    		
    	// The superclass teardown runs first and then GCMRegistrar is released. An exception from
    	// either is caught, so it does not escape onDestroy.
    	super.onDestroy();
    	GCMRegistrar.onDestroy(this);
    	
    	} catch (Exception e) {
    	}
    }
	
	
	/**
	 * Reports a failed registration send with the generic error text, in a dialog that leaves the
	 * screen open.
	 */
	public void gcmRegFailure(){
		showAlert2(getResources().getString(R.string.g_err_msg));
	}
	
	/**
	 * Called from SendRegIdAsyncTask's background thread. It saves regId in the user row for
	 * APP_ID as a bound parameter, closes the DB, then copies the value onto the in-memory User.
	 * It returns true only if every step completed. On an exception it returns false, and the
	 * caller then skips the server send.
	 */
	public boolean writeRegIdToDB(String regId){
		boolean retVal = false;
		try {
			SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB(); 
        	final String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
        	final String aid = Integer.toString(((GlobalVars)getApplication()).APP_ID);
        	
        	String sql = "UPDATE " + usrTable + " SET gcmRegId = ? WHERE appId = " + aid + ";";
        	gdDB.execSQL(sql, new Object[] { regId });
        	((GlobalVars)getApplication()).closeGdDB();
        	
        	User usr = ((GlobalVars)getApplication()).getUser_2();
        	usr.gcmRegId = regId;
        	((GlobalVars)getApplication()).setUser(usr);
        	
        	retVal = true;
		} catch(Exception e){
    		outMsg += "Exception occurred in PostListingActivity.writeRegIdToDB() - " + e.getMessage() + "\n";
    	}
		return retVal;
	}
	
	
	/**
	 * Runs on the background thread. It posts the app id, key, regId and the device's email and
	 * mobile number to setGcmRegId, and sends an empty string for a missing email or mobile.
	 * contactServer leaves the outcome in outStatus and outMsg for onPostExecute to act on.
	 */
	public void sendRegIdToSrv(String regId){
		User usr = ((GlobalVars)getApplication()).getUser_2();
		final String aid = Integer.toString(usr.appId);
    	final String key = usr.key;
    	
    	String email = "";
    	if (UserEmailFetcher.getEmail(appContext) == null){
    		email = "";
    	} else {
    		email = UserEmailFetcher.getEmail(appContext);
    	}
		
    	String mobile = "";
    	if (UserEmailFetcher.getMobileNumber(appContext) == null){
    		mobile = "";
    	} else {
    		mobile = UserEmailFetcher.getMobileNumber(appContext);
    	}
    	
    	String requestUrl = "http://" + ((GlobalVars)getApplication()).getServerUrl() + "/index.php?r=appJSON/setGcmRegId";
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
        	contactServer(pst); //method will process JSON
    	} catch(Exception ex) {
    		outMsg += "Exception occurred in PostListingActivity.sendRegIdToSrv() - " + ex.getMessage() + "\n\n";
    	}
	}
	
	/**
	 * Executes the POST and joins the body line by line into one string, dropping line breaks,
	 * then parses it as JSON. A lowercased status equal to GlobalVars' success value sets
	 * outStatus to 1 and returns true. A status equal to the error value sets it to -1 and appends
	 * the server message to outMsg. Any other status leaves outStatus unchanged. An exception sets
	 * -1 and returns false.
	 */
	public boolean contactServer(HttpPost pst) {
    	boolean retVal = false; String resp = "";
    	DefaultHttpClient client = new DefaultHttpClient();
    	try{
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
    		if (status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonSuccessStatus())) {	
    			retVal = true;
    			outStatus = 1;
    		} else if (status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonErrorStatus())) {
    			final String errMsg = wholeJson.getString("message");
    			outStatus = -1;
    			outMsg += errMsg;
    		}
    		
    	} catch(Exception e){
    		outStatus = -1;
    		outMsg += "Exception occurred in PostListingActivity.contactServer() - " + e.getMessage() + "\n\n";
    		retVal = false;
    	} finally {
    		// A new client is created for each call, so its connection manager is shut down on
    		// every path.
    		client.getConnectionManager().shutdown();
    	}
    	
    	return retVal;
    }
	
	
	
	/**
	 * Called on the UI thread after a successful send. It sets gcmRegIdSentToServer to 1 in the DB
	 * and on the in-memory User, so performGCMRegistration does not send the same id again on the
	 * next start.
	 */
	public void updateRegIdFlag(){
		try {
			SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB(); 
        	final String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
        	final String aid = Integer.toString(((GlobalVars)getApplication()).APP_ID);
        	
        	String sql = "UPDATE " + usrTable + " SET gcmRegIdSentToServer = 1 WHERE appId = " + aid + ";";
        	gdDB.execSQL(sql);
        	((GlobalVars)getApplication()).closeGdDB();
        	
        	User usr = ((GlobalVars)getApplication()).getUser_2();
        	usr.gcmRegIdSentToServer = true;
        	((GlobalVars)getApplication()).setUser(usr);
        	
		} catch(Exception e){
    		outMsg += "Exception occurred in PostListingActivity.updateRegIdFlag() - " + e.getMessage() + "\n";
    	}
	}
	
	/**
	 * Logout step: deletes the user rows for APP_ID and sets the global User to null.
	 */
	public void clearUserData(){
		SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB(); 
    	final String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
    	final int aid = ((GlobalVars)getApplication()).APP_ID;
    	
    	String sql = "DELETE FROM  " + usrTable + " WHERE appId = " + aid + ";";
    	gdDB.execSQL(sql);
    	((GlobalVars)getApplication()).closeGdDB();
    	
    	User usr = null;
    	((GlobalVars)getApplication()).setUser(usr);
	}
	
	
	//Menu stuff
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu is inflated only when the app has no dashboard. With a dashboard, the
		// menu button opens that page instead (see btnMenuClicked).
		if (!((GlobalVars)getApplication()).appHasDb()) {
			MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.layout.menu, menu);
		}
        return true;
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Removes the items the app's flags turn off, then titles up to three dynamic page items
		// from the page list.
		if (!((GlobalVars)getApplication()).appHasDb()) {
			if (GlobalVars.noSecurity) {
				menu.removeItem(R.id.menuItemLogout);
			}
			
			if (GlobalVars.noAbout) {
				menu.removeItem(R.id.menuItemAboutUs);
			}
			
			if (GlobalVars.noContact) {
				menu.removeItem(R.id.menuItemContactUs);
			}
			
			if (GlobalVars.noPolicy) {
				menu.removeItem(R.id.menuItemPolicy);
			}
			
			
			//check if app supports ordering
			boolean suppsOrdering = ((GlobalVars)getApplication()).getSupportsOrdering();
			if (!suppsOrdering) {
				menu.removeItem(R.id.menuItemReorder);
			}
			
			
			//check if app uses outlets
			boolean smo = ((GlobalVars)getApplication()).getSMO();
			if (!smo) {
				menu.removeItem(R.id.menuItemChangeOutlet);
			}
		
			// Dynamic pages come from the selected outlet when outlets are in use. If outlets are
			// on but none is selected, the list stays empty and all three page items are removed.
			ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
			if (smo) {
				Outlet o = ((GlobalVars) getApplication()).getSelectedOutlet();
				if (o != null) {
					dps = ((GlobalVars) getApplication()).getDpages(o.id);
				}
		    } else {
		    	dps = ((GlobalVars) getApplication()).getDpages();
		    }
			
			// Item N stays only if at least N pages exist. For example, with 2 pages, items 1 and
			// 2 get those titles and item 3 is removed.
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
		// Rebuilds the page list the same way as onPrepareOptionsMenu, so each page item's
		// position maps to the page whose title it shows.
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
	    
        switch (item.getItemId()) {
        	case R.id.menuItemReorder:
        		loadPastOrders(false);
                return true;
                
        	case R.id.menuItemAboutUs:
        		loadAbout(false);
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
                
            case R.id.menuItemExit:
                finish();
                return true;
            // Logout clears the stored user data before closing, while Exit just closes.
            case R.id.menuItemLogout:
                clearUserData();
                finish();
                return true;
                
            case R.id.menuItemUpdates1:
            	// The size check avoids an IndexOutOfBoundsException if the list has shrunk since
            	// the menu was prepared.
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
            default:
                // Unrecognised items are still reported as handled.
                return true;
        }
    }
	
	
	/**
	 * Same pattern as loadHome, targeting AboutUsActivity.
	 */
	public void loadAbout(boolean backInduced) {
    	try{
    		
			if (!backInduced) pushBackPage();
    		
    		Intent intn = new Intent(Intent.ACTION_VIEW);
        	String clsName = AboutUsActivity.class.getName();
            intn.setClassName("pkg.gappdroid9017", clsName);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intn);
            
            finish();
            
        } catch(Exception e){
        	showAlert("Exception occurred on About Us click - " + e.getMessage());
        }
    }
	
	/**
	 * Same pattern as loadHome, targeting ContactUsActivity.
	 */
	public void loadContact(boolean backInduced) {
    	try{
    		
			if (!backInduced) pushBackPage();
    		
    		Intent intn = new Intent(Intent.ACTION_VIEW);
        	String clsName = ContactUsActivity.class.getName();
            intn.setClassName("pkg.gappdroid9017", clsName);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intn);
            
            finish();
            
        } catch(Exception e){
        	showAlert("Exception occurred on Contact Us click - " + e.getMessage());
        }
    }
	
	/**
	 * Same pattern as loadHome, targeting PolicyActivity.
	 */
	public void loadPolicy(boolean backInduced) {
    	try{
    		
			if (!backInduced) pushBackPage();
    		
    		Intent intn = new Intent(Intent.ACTION_VIEW);
        	String clsName = PolicyActivity.class.getName();
            intn.setClassName("pkg.gappdroid9017", clsName);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intn);
            
            finish();
            
        } catch(Exception e){
        	showAlert("Exception occurred on Policy click - " + e.getMessage());
        }
    }
	
	/*
     ********************* functions for image processing ***********************
     */
    public void performIconImageProcessing(){
    	// Builds the image queue from psts; with no active posts psts is null and nothing is
    	// fetched. For example, if only positions 1 and 2 have images, the queue becomes [1, 2]
    	// and one background task starts.
    	if (psts == null) return;
		//populate the arraylist to contain the indexes for the collection of posts that have images
    	for(int i = 0; i < psts.size(); i++){
    		Post pst = psts.get(i);
    		if (pst.hasImage) {
    			pstIconImages.add(i);
    		}
    	}
    	
    	if (pstIconImages.size() > 0) {
    		GetPostImageAsyncTask bkgTask = new GetPostImageAsyncTask();
    		bkgTask.execute();
    	}
    }
    
    /**
     * Called from the background task. It builds the POST for the post at the head of the queue
     * with the app id, user key and post id, and hands it to pstImageContactServer, which
     * downloads and dequeues.
     */
    public void loadImage(){
    	if (pstIconImages.size() > 0)  {
    		final int currPostIdx = pstIconImages.get(0);
    		Post currPost = psts.get(currPostIdx);
    		final String postIdStr = Integer.toString(currPost.id);
    		final String requestUrl = "http://" + ((GlobalVars)getApplication()).getServerUrl() + "/index.php?r=appJSON/getPostImage";
    		final HttpPost pst = new HttpPost(requestUrl);
    		
    		final User usr = ((GlobalVars)getApplication()).getUser_2();
    		
    		try {
    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
    			nameValuePairs.add(new BasicNameValuePair("appid", Integer.toString(((GlobalVars)getApplication()).APP_ID)));
    			nameValuePairs.add(new BasicNameValuePair("key", usr.key));
    			nameValuePairs.add(new BasicNameValuePair("postid", postIdStr));
    			
    			pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    			this.pstImageContactServer(pst); //downloads the image and attaches it to the first queued post
    		} catch (Exception ex) {
    			showAlert("Exception occurred in loadImage(" + postIdStr + ") - " + ex.getMessage());
    		}
    	}
    	
    }
    
    
    /**
     * Downloads the image for the post at the head of the queue, decodes it with BitmapFactory and
     * stores it on that post in psts. A body that cannot be decoded leaves iconImage null, because
     * decodeStream returns null. The head is removed whether or not the download worked, so a
     * failed image cannot stall the chain.
     */
    public boolean pstImageContactServer(HttpPost pst) {
    	boolean retVal = false; 
    	
    	if (pstIconImages.size() > 0)  {
    	
    	int currPostIdx = pstIconImages.get(0);
		Post currPost = psts.get(currPostIdx);
		
    	DefaultHttpClient client = new DefaultHttpClient();
    	try{
    		HttpResponse execute = client.execute(pst);
    		InputStream content = execute.getEntity().getContent();

    		Bitmap pstImg = BitmapFactory.decodeStream(content);
    		
    		currPost.iconImage = pstImg;
    		psts.set(currPostIdx, currPost);
    		
    	} catch(Exception e){  
    	} finally {
    		client.getConnectionManager().shutdown();
    	}
    	
    	// Dequeues after the attempt. With the queue [1, 2] it becomes [2], and the next task
    	// handles position 2.
    	pstIconImages.remove(0);
    	}
    	
    	return retVal;
    }
    
    /**
     * In order to perform an async http request without any UI effect/alert
     */
    private class GetPostImageAsyncTask extends AsyncTask<String, Void, String> {
  		@Override
        protected String doInBackground(String...stuff) {
  	    	String response = "";
  	    	
  	    	try {
  	    		if (pstIconImages.size() > 0)  {
    	    		loadImage(); 
    	    	}
  	    	} catch (Exception e) {
  	    		outMsg += "Exception occurred in PostListingActivity.GetPostImageAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
  	    	}
  	    	
  		    return response;        
        }
        
        @Override
        protected void onPostExecute(String result) {  
        	// Back on the UI thread, the grid is refreshed after every image and a new task is
        	// started while indexes remain, so images appear one by one. A new object is needed
        	// because an AsyncTask instance can run only once.
        	try {
        		if (pstIconImages.size() > 0) {
        			//refresh the list to show the images that were loaded
        			arrayAdapter.notifyDataSetChanged();
        			
          	        //Now we recall the AsyncTask to download another image
          	        GetPostImageAsyncTask bkgTask = new GetPostImageAsyncTask();
          	        bkgTask.execute();  		        
  		        } else {
  		        	//refresh the list one more and stop
  		        	arrayAdapter.notifyDataSetChanged();
  		        }
  		        
        	} catch (Exception ex) {
        		outMsg += "Exception occurred in PostListingActivity.GetPostImageAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";
        	}
        }
  	}
    /**
     * END: In order to perform an async http request without any UI effect/alert
     */
    
    
  public void backClicked() {
    	
    	// Reads the back page recorded by an earlier screen. With none recorded, the user is asked
    	// to confirm leaving.
    	PrevPage pg = ((GlobalVars)getApplication()).getBackPage();
    	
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
                    // don't need to do anything here
                }

            })
            .show();

    	} else {
    		// Page names are compared after trimming and lowercasing, and each branch passes true
    		// so going back does not push this screen again. A "specific-post" entry reopens that
    		// post through loadUpdates with its stored postId. An unknown name does nothing.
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
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean retVal = false;
    	switch (keyCode) {
    		case KeyEvent.KEYCODE_BACK:
    			backClicked();
    			retVal = true;
    			break;
		}
    	return retVal;
    }
    
    /**
     * An empty cart shows the post button and hides the order button, and a non-empty cart swaps
     * them.
     */
    public void updateCartIcon() {
		final GlobalVars gv = ((GlobalVars)getApplication());
		final boolean cartEmpty = Utility.cartEmpty(gv);
		if (cartEmpty) {
			btnOrder.setVisibility(View.GONE);
			btnPost.setVisibility(View.VISIBLE);
		} else {
			btnOrder.setVisibility(View.VISIBLE);
			btnPost.setVisibility(View.GONE);
		}
	}
    
   
    
    /**
     * Syncs selectedItemIndex with the current outlet before building the dialog, so the right row
     * is checked. The positive button, android.R.id.button1, is restyled after show() because the
     * dialog creates its button views when it is shown.
     */
    public void displayOutletSelectDialog() {
    	updatedSelectedItemIndex();
    	
    	outletDialog = getOutletDialog();
    	outletDialog.show();
	    
	    ((Button) outletDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
	    ((Button) outletDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
	    ((Button) outletDialog.findViewById(android.R.id.button1)).setTextSize(18);
	    
	}
    
    
    /**
     * Lists outlet names in GlobalVars order, so a row index is also an index into getOutlets().
     * Tapping a row only records the index, and Done applies it.
     */
    public AlertDialog getOutletDialog() {
    	final ArrayList<Outlet> oItems = ((GlobalVars)getApplication()).getOutlets();
    	
    	List<String> list = new ArrayList<String>();
		for (Outlet oi : oItems){
			list.add(oi.name);
		}
    	
    	final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String ttl = getResources().getString(R.string.select_outlet);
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
     * Applies the chosen outlet. If it is already the selected one, the dialog just closes. A
     * different outlet clears check-in, saves the user through Utility.updateDB, drops selected
     * items and back pages tied to specific items, and reloads the post list.
     */
    public void outletSelected() {
    	if (selectedItemIndex >= 0) {
	    		
	    	outletDialog.dismiss();
	    	
	    	final int oId = ((GlobalVars)getApplication()).getOutlets().get(selectedItemIndex).id;
	    	User usr = ((GlobalVars)getApplication()).getUser_2();
	    	if (usr.selectedOutlet != oId) {
	    		usr.selectedOutlet = oId;
	    		usr.checkedIn = false;
	    		((GlobalVars)getApplication()).setUser(usr);
	    		GlobalVars gv = ((GlobalVars)getApplication()); 
	        	Utility.updateDB(gv, appContext);
	    		((GlobalVars)getApplication()).clearSelectedItems();
	    		((GlobalVars)getApplication()).removeSpecificBackPages(); //remove cached back pages that refer to specific items
	    		
	    		loadPost();
	    	}
        	
    	} else {
    		Toast.makeText(getApplicationContext(), "You must select a Outlet", Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Finds the list position of the selected outlet by id. If no outlet is selected or its id is
     * not in the list, the previous index is kept.
     */
    public void updatedSelectedItemIndex() {
    	Outlet selectedO = ((GlobalVars)getApplication()).getSelectedOutlet();
    	if (selectedO != null) {
    		int soId = selectedO.id;
    		
    		final ArrayList<Outlet> otlts = ((GlobalVars)getApplication()).getOutlets();
    		
    		if (otlts != null) {
    			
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
     * Opens one post by id with operation 1. Dynamic page menu items and "specific-post" back
     * entries use it.
     */
    public void loadUpdates(int pid, boolean backInduced) {
    	try{ 
    		
			if (!backInduced) pushBackPage();
			
			((GlobalVars)getApplication()).setPostOperation(1);
			((GlobalVars)getApplication()).setSpecificPostId (pid);
			
    		Intent intn = new Intent(Intent.ACTION_VIEW);
        	String clsName = LoadingPostsActivity.class.getName();
            intn.setClassName("pkg.gappdroid9017", clsName);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intn);
            
            finish();
        } catch(Exception e){
        	showAlert("Exception occurred in loadUpdates() - " + e.getMessage());
        }
   }
    
    
    /**
     * Opens LoadingOrdersActivity with order operation 2 to list past orders.
     */
    public void loadPastOrders(boolean backInduced) {
    	try{
    		
			if (!backInduced) pushBackPage();
    		
    		Intent intn = new Intent(Intent.ACTION_VIEW);
    		((GlobalVars)getApplication()).setOrderOperation(2);
        	String clsName = LoadingOrdersActivity.class.getName();
            intn.setClassName("pkg.gappdroid9017", clsName);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intn);
            finish();
            
        } catch(Exception e){
        	showAlert("Exception occurred on Past Orders click - " + e.getMessage());
        }
    }
    
    /**
     * Records this screen under the name "posts", which backClicked maps to loadPost.
     */
    public void pushBackPage() {
		PrevPage pg = new PrevPage("posts", -1);
		((GlobalVars)getApplication()).pushBackPage(pg);
	}
    
    /**
     * When a dashboard is configured, the menu button navigates to it; otherwise it opens the
     * options menu built in onCreateOptionsMenu.
     */
    public void btnMenuClicked(){
    	if (((GlobalVars)getApplication()).appHasDb()) {
    		loadDashboard();
    	} else {
    		openOptionsMenu();
    	}
    }
    
    /**
     * Matches the dashboard page name exactly and case-sensitively, unlike backClicked. Any other
     * name leaves the user on this screen.
     */
    public void loadDashboard(){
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
    
    /**
     * Same pattern as loadHome, targeting ImageSwitcherActivity.
     */
    public void loadImageSwitcher(boolean backInduced) {
    	try{
    		
			if (!backInduced) pushBackPage();
    		
    		Intent intn = new Intent(Intent.ACTION_VIEW);
        	String clsName = ImageSwitcherActivity.class.getName();
            intn.setClassName("pkg.gappdroid9017", clsName);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intn);
            finish();
            
        } catch(Exception e){
        	showAlert("Exception occurred on Post click - " + e.getMessage());
        }
    }
    
    /**
     * Same pattern as loadHome, targeting CheckinActivity.
     */
    public void loadCheckin(boolean backInduced) {
    	try{
    		
			if (!backInduced) pushBackPage();
    		
    		Intent intn = new Intent(Intent.ACTION_VIEW);
        	String clsName = CheckinActivity.class.getName();
            intn.setClassName("pkg.gappdroid9017", clsName);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intn);
            finish();
            
        } catch(Exception e){
        	showAlert("Exception occurred on Checkin - " + e.getMessage());
        }
    }
    
    /**
     * Same pattern as loadHome, targeting LoadingLoyaltyActivity.
     */
    public void loadLoyalty(boolean backInduced) {
    	try{
    		
			if (!backInduced) pushBackPage();
    		
    		Intent intn = new Intent(Intent.ACTION_VIEW);
        	String clsName = LoadingLoyaltyActivity.class.getName();
            intn.setClassName("pkg.gappdroid9017", clsName);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intn);
            finish();
            
        } catch(Exception e){
        	showAlert("Exception occurred on Loyalty click - " + e.getMessage());
        }
    }
	
    
    
    /**
     * Sends a registration id off the UI thread, then reads outStatus back on the UI thread to
     * mark the id as sent or to report failure.
     */
    private class SendRegIdAsyncTask extends AsyncTask<String, Void, String> {
  		@Override
        protected String doInBackground(String...stuff) {
        	//stuff holds the regId and optionally a flag to also write it to the DB
  	    	String response = "";
  	    	
  	    	try {
  	    		// One argument means send only. Two arguments with the "alsowritetodb" flag mean
  	    		// store locally first and send only if storing succeeded. Any other count does
  	    		// nothing.
  	    		switch(stuff.length){
  	    			case 1: 
  	    				String regId = stuff[0];
  	    				sendRegIdToSrv(regId);
  	    				break;
  	    			case 2: 
  	    				if (stuff[1].toLowerCase().equals("alsowritetodb")) {  //try to save regId, so when response is received we dont have to do it again
  	    					String regId2 = stuff[0];
  	    					if (writeRegIdToDB(regId2)) {
  	    						sendRegIdToSrv(regId2);
  	    					}
  	    				}
  	    				break;
  	    		}
  	    	} catch (Exception e) {
  	    		outMsg += "Exception occurred in SendRegIdAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
  	    	}
  	    	
  		    return response;        
        }
        
        @Override
        protected void onPostExecute(String result) {  
        	try {
        		// outStatus is set only by contactServer. If no send happened, for example because
        		// the DB write failed, it keeps its previous value, which starts at -1 and so
        		// reports failure.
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
        	} catch (Exception ex) {
        		outMsg += "Exception occurred in SendRegIdAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";
        	}
        }
  	}
}
