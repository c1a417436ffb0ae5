/*
 * Shows a loading screen while a background task fetches posts from the server with an HTTP POST,
 * parses the JSON reply into Post objects kept on the GlobalVars application object, and then
 * opens the post or listing screen. onCreate starts the task only when the network is up.
 * doInBackground runs loadPosts, which builds the request from the stored post operation and
 * passes it to contactServer; contactServer parses the reply and sets outStatus. onPostExecute
 * reads outStatus on the UI thread: 1 leads to loadSuccessful and any other value leads to
 * loadFailed. loadFailed either clears the stored user and returns to key entry or shows an error
 * dialog. outMsg and errorReturnedFromYii carry error text from the worker thread to the UI
 * thread.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingPostsActivity extends Activity {

	/**
	 * The activity itself, used as the context for the network check and for building the alert
	 * dialog.
	 */
	final Context appContext = this;
	ImageView gd_overlay;
	/**
	 * Result of the load. It stays -1 unless a success branch of contactServer sets it to 1, so an
	 * exception, an unknown status or a failed post write all end in loadFailed.
	 */
	int outStatus = -1;
	/**
	 * Error text gathered by the worker-thread methods; loadFailed passes it to showAlert.
	 */
	String outMsg = "";
	/**
	 * Holds the server's message when the reply status matches the JSON error status; loadFailed
	 * tests it to decide whether to force a new login.
	 */
	String errorReturnedFromYii = "";

	/**
	 * Class name of the activity that loadSuccessful starts, chosen from the post operation.
	 */
	String clsName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fade animation for entering this screen, applied before the layout is set.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.loading_posts);

		boolean show_gd_overlay = GlobalVars.noGappDroidLogo;

		// Without a network the task is never started, and the user is sent to the no-network
		// screen instead.
		if(Utility.networkUp(appContext)) {
			callAsyncTask();
		}
		else
		{
			noNetwork();
		}

	}

	/**
	 * Replaces this screen with NoNetworkActivity. CLEAR_TOP removes activities above an existing
	 * instance, and finish() drops the loading screen so the user cannot return to it.
	 */
	public void noNetwork() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("pkg.gappdroid9017", NoNetworkActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		finish();
	}
	
	public void callAsyncTask(){
		// Spawn worker thread to load the posts...
		// We're doing this asynchronously because otherwise we'd be blocking the UI thread, which is a no-no
		LoadingPostsAsyncTask loadpostsTask = new LoadingPostsAsyncTask();
		// doInBackground ignores the string argument. An AsyncTask instance can run only once, so
		// each call creates a new task.
		loadpostsTask.execute("");
	}

	/**
	 * Runs loadPosts off the UI thread, then routes on outStatus in onPostExecute, which runs on
	 * the UI thread where activities and dialogs can be started.
	 */
	private class LoadingPostsAsyncTask extends AsyncTask<String, Void, String> {
		
	    @Override
	    protected String doInBackground(String... nothing) {
	    	// The returned string is always empty; results travel through outStatus and outMsg
	    	// instead.
	    	String response = "";
	    	try {		    		
				loadPosts();
			
	    	} catch (Exception e) {
	    		// An exception thrown here leaves outStatus at -1, so onPostExecute reports
	    		// failure.
	    		outMsg += "Exception occurred in LoadingPostsActivity.LoadingPostsAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
			}
	    	return response;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	try{
		        // Only 1 means success; -1 and any other value both go to loadFailed.
		        switch(outStatus) {
		        	case -1:
		        		loadFailed();
		        	break;
		        	case 1:
		        		loadSuccessful();
		        	break;
		        	default:
		        		loadFailed();
		        		break;
		        }
	    	} catch (Exception ex) {
	    		// An exception while navigating is only appended to outMsg and is not shown to the
	    		// user.
	    		outMsg += "Exception occurred in LoadingPostsActivity.LoadingPostsAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";	    	}
	    }
	}
	
    public void loadFailed() {
    	// When Utility.incorrectKey accepts the server's error message, the stored user is deleted
    	// before moving to key entry. Otherwise an error dialog is shown, and the activity ends
    	// when the dialog is dismissed.
    	if (Utility.incorrectKey(errorReturnedFromYii)) {
    		clearUserData();
    		goToLogin();
    	} else showAlert("Load Failed:\n\n" + outMsg);
    }
    
    /**
     * Builds the POST request for the stored post operation and hands it to contactServer. The
     * boolean that contactServer returns is not used here; success is read from outStatus.
     */
    public void loadPosts() {
    	
    	// Capture all of the stuff in the GlobalVars singleton
    	User usr = ((GlobalVars)getApplication()).getUser_2();
    	String aid = Integer.toString(usr.appId);
    	String key = "";
    	// Stays 0 for operations that do not target a single post, and also when reading the
    	// specific post id throws.
    	int postid = 0;
    	// The key is sent blank when it is missing, empty, or the literal text null in any letter
    	// case; for example "NULL" gives "".
    	if (usr.key != null && usr.key.length() > 0 && !usr.key.toLowerCase().equals("null")) key = usr.key;
    	
    	// Set up the base URL...
    	String requestUrl = "http://" + ((GlobalVars)getApplication()).getServerUrl() + "/index.php?";
    	
    	// Initialize variable describing what post operation we're going to call...
    	int postOp = ((GlobalVars)getApplication()).getPostOperation();
    	
    	// Add the operation-specific extension to the URL...
    	switch (postOp) {
	    	// Operations 0 to 4 map to server routes; operations 1 and 4 also send the stored
	    	// specific post id.
	    	case 0:
	    		requestUrl += "r=appJSON/getLatestPost";
	    		break;
	    	case 1:
	    		requestUrl += "r=appJSON/getSpecificPost";
	    		try {
	    			postid = ((GlobalVars)getApplication()).getSpecificPostId();
	    		} catch (Exception ex) {
	    			
	    		}
	    		break;
	    	case 2:
	    		requestUrl += "r=appJSON/getPosts";
	    		break;
	    	case 3:
	    		requestUrl += "r=appJSON/getPostsByKeyword";
	    		break;
	    	case 4:
	    		requestUrl += "r=appJSON/getSpecificPostByKeyword";
	    		try {
	    			postid = ((GlobalVars)getApplication()).getSpecificPostId();
	    		} catch (Exception ex) {
	    			
	    		}
	    		break;
	    	// An unknown operation is rewritten to 2 both globally and locally, so loadSuccessful
	    	// later opens a listing screen. For example, operation 7 requests getPosts and stores
	    	// 2.
	    	default:
	    		// This should never happen, but we'll catch it anyway...
	    		requestUrl += "r=appJSON/getPosts";
	    		((GlobalVars)getApplication()).setPostOperation(2);
	    		postOp = 2;
	    		break;
    	}
    	
    	// When set, the selected outlet's id is sent as an oid parameter.
    	boolean smo = ((GlobalVars)getApplication()).getSMO();

		HttpPost pst = new HttpPost(requestUrl);
		
		try {
			// Build the POST parameters
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

			if (smo) {
				Outlet outlet = ((GlobalVars)getApplication()).getSelectedOutlet();

				if (outlet != null){
					String oidStr = Integer.toString(outlet.id);
					// The list is recreated with room for five before anything is added, so no
					// parameter is lost; the capacity is only a sizing hint.
					nameValuePairs = new ArrayList<NameValuePair>(5);

					nameValuePairs.add(new BasicNameValuePair("oid", oidStr));
				}
			}

			// Parameter order is oid (only with smo and a selected outlet), then appid, key,
			// postid and keyword. All are form-encoded into the POST body.
			nameValuePairs.add(new BasicNameValuePair("appid", aid));
			nameValuePairs.add(new BasicNameValuePair("key", key));
			nameValuePairs.add(new BasicNameValuePair("postid", Integer.toString(postid)));
			nameValuePairs.add(new BasicNameValuePair("keyword", ((GlobalVars)getApplication()).getPostKeyword()));

			pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    		
        	// An exception while building the entity marks the load as failed; contactServer
        	// catches its own exceptions.
        	contactServer(pst, postOp, postid);
		} catch (Exception e) {
			outStatus = -1;
		}  	
    }
    
    /**
     * Sends the request, reads the whole reply into one string and parses it as a JSON object
     * whose status field picks the branch. Success branches store the parsed data on GlobalVars
     * and set outStatus to 1. The method returns true only when operation 2 or 3 wrote the posts
     * successfully.
     */
    public boolean contactServer(HttpPost pst, int postOp, int postid) {
    	boolean retVal = false;
    	HttpResponse response = null;
    	String resp = "";
    	// A new client is created for each call, and its connection manager is shut down in the
    	// finally block whatever the outcome.
    	DefaultHttpClient client = new DefaultHttpClient();
    	
        try {
            	response = client.execute(pst);
            	InputStream content = response.getEntity().getContent();
            	BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
            	
             	String s = "";

            	while ((s = buffer.readLine()) != null) {
            		// Line breaks are dropped as the reply lines are joined.
            		resp += s;
            	}

            	buffer.close();

            	// At this point, the whole response has been read into "resp"; parse it as JSON.
            	JSONObject wholeJson = new JSONObject(resp);
            	// A reply without a status field throws here, and the catch below reports it with
            	// outStatus still -1.
            	String status = wholeJson.getString("status");

            	Boolean usesGrid = false;

            	// Check for success status...
            	if (status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonSuccessStatus())) {

            		// The status is lowercased before it is compared with the configured success
            		// and error statuses. A status matching neither leaves outStatus unchanged, so
            		// the load is treated as failed.
            		switch (postOp) {
	            		case 0:
	                		// Only the exact trimmed message "individual post" is parsed. Any
	                		// other message marks that there are no active posts, but it still
	                		// counts as success, so PostActivity opens.
	                		String msg = wholeJson.getString("message").trim();

	                		if (msg.equals("individual post")) {
	                			// Create Post object
	                			JSONObject latestPstJson = new JSONObject(wholeJson.getString("json"));
		                    	
		                		JSONArray postContentArray = new JSONArray(wholeJson.getString("content"));

		                		String npidStr = wholeJson.getString("next");
		                		int npid = -1;
		                		// A next id that is not an integer becomes -1; for example "none"
		                		// gives -1 and "42" gives 42.
		                		if (npidStr != null) {
		                			try {
		                				npid = Integer.parseInt(npidStr);
		                			} catch (Exception ex) {
		                				npid = -1;
		                			}
		                		}
		                		else
		                			npid = -1;

		                		String ppidStr = wholeJson.getString("prev");
		                		int ppid = -1;
		                		if (ppidStr != null) {
		                			try {
		                				ppid = Integer.parseInt(ppidStr);
		                			} catch (Exception ex) {
		                				ppid = -1;
		                			}
		                		}
		                		else
		                			ppid = -1;

		                		String ceStr = wholeJson.getString("commentsEnabled");
		                		boolean commentsEnabled = false;
		                		if (ceStr != null) {
		                			// Only the exact string "1" enables comments; "true" or "01"
		                			// leave them off.
		                			commentsEnabled = "1".equals(ceStr);
		                		}
		                		else
		                			commentsEnabled = false;

		                		JSONArray userCommentsArray = new JSONArray(wholeJson.getString("comments"));

		                		String reStr = wholeJson.getString("ratingsEnabled");
		                		boolean ratingsEnabled = false;

		                		if (reStr != null) {
		                			ratingsEnabled = "1".equals(reStr);
		                		}
		                		else
		                			ratingsEnabled = false;

		                		String rattypeStr = wholeJson.getString("ratingType");
		                		// The rating type defaults to 1 when the value is not an integer.
		                		int ratType = 1;
		                		if (rattypeStr != null) {
		                			try {
		                				ratType = Integer.parseInt(rattypeStr);
		                			} catch (Exception ex) {
		                				ratType = 1;
		                			}
		                		}
		                		else
		                			ratType = 1;

		                		// The ratings object carries the counts and the lists of positive
		                		// and negative raters. Counts that do not parse become 0.
		                		JSONObject ratingsJson = new JSONObject(wholeJson.getString("ratings"));
		                		String posRatingsStr = ratingsJson.getString("positiveRatingCount");
		                		int posRatingsCount = 0;
		                		if (posRatingsStr != null) {
		                			try {
		                				posRatingsCount = Integer.parseInt(posRatingsStr);
		                			} catch (Exception ex) {
		                				posRatingsCount = 0;
		                			}
		                		}
		                		else
		                			posRatingsCount = 0;

		                		String negRatingsStr = ratingsJson.getString("negativeRatingCount");
		                		int negRatingsCount = 0;
		                		if (negRatingsStr != null) {
		                			try {
		                				negRatingsCount = Integer.parseInt(negRatingsStr);
		                			} catch (Exception ex) {
		                				negRatingsCount = 0;
		                			}
		                		}
		                		else
		                			negRatingsCount = 0;

		                		String posRatingText = wholeJson.getString("positiveRatingText");
		                		String negRatingText = wholeJson.getString("negativeRatingText");

		                		JSONArray posRatArray = new JSONArray(ratingsJson.getString("positiveRatings"));
		                		JSONArray negRatArray = new JSONArray(ratingsJson.getString("negativeRatings"));

		        				// An absent isOrderable counts as orderable, while a present value
		        				// other than "1" does not.
		        				String isOStr = "1";
		        				if (latestPstJson.has("isOrderable")) {
			        				isOStr = latestPstJson.getString("isOrderable");
		        				}

		        				boolean isO = false;
		        				if (isOStr != null) {
		        					isO = "1".equals(isOStr);
		        				}

		        				// Price falls back to "0.00" and currency to empty when they are
		        				// absent.
		        				String pr = "0.00";
		        				if (latestPstJson.has("price")) pr = latestPstJson.getString("price");

		        				String curr = "";
		        				if (wholeJson.has("currency")) curr = wholeJson.getString("currency");

		        				// Missing vpps, toppings or extras become empty arrays, and getVPP
		        				// then returns an empty list.
		        				JSONArray vppArray;
		        				if (wholeJson.has("vpps")) { vppArray = new JSONArray(wholeJson.getString("vpps"));	}
		        				else vppArray = new JSONArray();

		        				JSONArray toppingArray;
		        				if (wholeJson.has("toppings")) { toppingArray = new JSONArray(wholeJson.getString("toppings"));}
		        				else toppingArray = new JSONArray();

								JSONArray extraArray;
								if (wholeJson.has("extras")) { extraArray = new JSONArray(wholeJson.getString("extras"));	}
								else extraArray = new JSONArray();

		                		// updateCurrentPost wraps any failure in a RuntimeException. The
		                		// outer catch of this method turns that into an outMsg entry and
		                		// does not set outStatus.
		                		updateCurrentPost(latestPstJson, npid, ppid, postContentArray, commentsEnabled, userCommentsArray, 
		                				ratingsEnabled, ratType, posRatingsCount, negRatingsCount, posRatingText, negRatingText, posRatArray, negRatArray, isO, pr, curr, vppArray, toppingArray, extraArray);

		                		// Store whether ordering is supported
			                	setSo(wholeJson);

		                		// A post was loaded
		                		GlobalVars.noActivePosts = false;
	                		} 

	                		else {
	                			GlobalVars.noActivePosts = true;
	                		}
	                		
		                	// Set last, so that an exception above leaves the load marked as
		                	// failed.
		                	outStatus = 1;

		                	break;
	            		// Operations 1 and 4 parse a specific post with the same keys as operation
	            		// 0, but without checking the message field.
	            		case 1:
	            		case 4:
		                	JSONObject specificPstJson = new JSONObject(wholeJson.getString("json"));
		                	JSONArray specificPostContentArray = new JSONArray(wholeJson.getString("content"));
		                	
		                	String npidStr = wholeJson.getString("next");
	                		int npid = -1;
	                		if (npidStr != null) {
	                			try {
	                				npid = Integer.parseInt(npidStr);
	                			} catch (Exception ex) {
	                				npid = -1;
	                			}
	                		}
	                		else
	                			npid = -1;
		                	
	                		String ppidStr = wholeJson.getString("prev");
	                		int ppid = -1;
	                		if (ppidStr != null) {
	                			try {
	                				ppid = Integer.parseInt(ppidStr);
	                			} catch (Exception ex) {
	                				ppid = -1;
	                			}
	                		}
	                		else
	                			ppid = -1;
	                		
	                		String ceStr = wholeJson.getString("commentsEnabled");
	                		boolean commentsEnabled = false;
	                		if (ceStr != null) {
	                			commentsEnabled = "1".equals(ceStr);
	                		}
	                		else
	                			commentsEnabled = false;
		                	
	                		JSONArray specificPostUserCommentsArray = new JSONArray(wholeJson.getString("comments"));

	                		
	                		String reStr = wholeJson.getString("ratingsEnabled");
	                		boolean ratingsEnabled = false;
	                		
	                		if (reStr != null) {
	                			ratingsEnabled = "1".equals(reStr);
	                		}
	                		else
	                			ratingsEnabled = false;
	                		
	                		String rattypeStr = wholeJson.getString("ratingType");
	                		int ratType = 1;
	                		if (rattypeStr != null) {
	                			try {
	                				ratType = Integer.parseInt(rattypeStr);
	                			} catch (Exception ex) {
	                				ratType = 1;
	                			}
	                		}
	                		else
	                			ratType = 1;
	                		
	                		JSONObject ratingsJson = new JSONObject(wholeJson.getString("ratings"));
	                		String posRatingsStr = ratingsJson.getString("positiveRatingCount");
	                		int posRatingsCount = 0;
	                		if (posRatingsStr != null) {
	                			try {
	                				posRatingsCount = Integer.parseInt(posRatingsStr);
	                			} catch (Exception ex) {
	                				posRatingsCount = 0;
	                			}
	                		}
	                		else
	                			posRatingsCount = 0;
	                		
	                		String negRatingsStr = ratingsJson.getString("negativeRatingCount");
	                		int negRatingsCount = 0;
	                		if (negRatingsStr != null) {
	                			try {
	                				negRatingsCount = Integer.parseInt(negRatingsStr);
	                			} catch (Exception ex) {
	                				negRatingsCount = 0;
	                			}
	                		}
	                		else
	                			negRatingsCount = 0;
	                		
	                		String posRatingText = wholeJson.getString("positiveRatingText");
	                		String negRatingText = wholeJson.getString("negativeRatingText");
	                		
	                		JSONArray posRatArray = new JSONArray(ratingsJson.getString("positiveRatings"));
	                		JSONArray negRatArray = new JSONArray(ratingsJson.getString("negativeRatings"));

	        				String isOStr = "1";
	        				if (specificPstJson.has("isOrderable")) {
		        				isOStr = specificPstJson.getString("isOrderable");
	        				}

	        				boolean isO = false;
	        				if (isOStr != null) {
	        					isO = "1".equals(isOStr);
	        				}

	        				String pr = "0.00";
	        				if (specificPstJson.has("price")) pr = specificPstJson.getString("price");

	        				String curr = "";
	        				if (wholeJson.has("currency")) curr = wholeJson.getString("currency");

	        				JSONArray vppArray;
	        				if (wholeJson.has("vpps")) { vppArray = new JSONArray(wholeJson.getString("vpps"));	}
	        				else vppArray = new JSONArray();

	        				JSONArray toppingArray;
	        				if (wholeJson.has("toppings")) { toppingArray = new JSONArray(wholeJson.getString("toppings"));}
	        				else toppingArray = new JSONArray();

	        				JSONArray extraArray;
	        				if (wholeJson.has("extras")) { extraArray = new JSONArray(wholeJson.getString("extras"));	}
	        				else extraArray = new JSONArray();

	                		updateCurrentPost(specificPstJson, npid, ppid, specificPostContentArray, commentsEnabled, 
	                				specificPostUserCommentsArray, ratingsEnabled, ratType, posRatingsCount, 
	                				negRatingsCount, posRatingText, negRatingText, posRatArray, negRatArray, isO, pr, curr, vppArray, toppingArray, extraArray);

		                	// Store whether ordering is supported
		                	setSo(wholeJson);

		                	// A post was loaded
		                	GlobalVars.noActivePosts = false;

		                	outStatus = 1;
		                	
	                		break;
	            		case 2:
	            		case 3:

	            			// Operations 2 and 3 fill the posts list. Posts are written only when
	            			// the message, once trimmed, is "all posts".
	            			String msg1 = wholeJson.getString("message");

	            			// First check to see if this is a grid layout...
	            			try {
	            				// A missing usesGridLayout, or any value other than "1", means
	            				// list layout. It is stored before the message check so that
	            				// loadSuccessful can choose between the grid and list screens.
	            				usesGrid = wholeJson.getString("usesGridLayout").equals("1");
	            			} catch (Exception ex) {
	            				usesGrid = false;
	            			}

	            			((GlobalVars)getApplication()).setUsesGridLayout(usesGrid);



	                		if (msg1.trim().equals("all posts")) {

	                			// Populate the posts into the GlobalVars singleton...
	                			JSONArray postsArray = new JSONArray(wholeJson.getString("posts"));
	                			// The list is cleared first so it holds only the posts from this
	                			// reply.
	                			setupPostsSingleton();
	                			retVal = writePostsToSingleton(postsArray, postOp);
	                			// A failed write leaves the switch before outStatus is set, so the
	                			// load ends in loadFailed. Posts written before the failure stay
	                			// in the list.
	                			if (!retVal) break;
	                			
	                    		// Posts were loaded
	                    		GlobalVars.noActivePosts = false;
	                    		
	                		} 
	                		else {
	                			// The message was not "all posts", yet the result still counts as
	                			// success and the listing screen opens.
	                			GlobalVars.noActivePosts = true;
	                		}
	                		
		                	outStatus = 1;
		                	
		                	break;
	            		default:
	            			break;
            		}
            	} 
            	else if (status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonErrorStatus())) {
            		// The server's error message goes into the dialog text and into
            		// errorReturnedFromYii for the incorrect-key check.
            		String errMsg = wholeJson.getString("message");
            		outMsg += errMsg;
                	errorReturnedFromYii = errMsg;
            		outStatus = -1;
				}

        } catch (Exception e) {
    		// JSON, network and date-parse failures land here. outStatus is not touched, so the
    		// load stays marked as failed.
    		outMsg += "Unhandled Exception occurred while loading Alerts in LoadingPostsActivity.contactServer() - " + e.getMessage() + "\n";
        } finally {
        	client.getConnectionManager().shutdown();
        }
        
    	return retVal;
    	
    }
    
    
    // Clears current content of the posts in the singleton
    public void setupPostsSingleton() {
    	((GlobalVars)getApplication()).clearPosts();
    }

    // Loops through a JSON array, assumed to be a list of posts, and adds
    // them to the GlobalVars posts singleton.
    public boolean writePostsToSingleton(JSONArray postsArray, int postOperation) {
		// Returns true when at least one post was added, when the array is empty, or when the Myw
		// entry was added. Any exception, including a so value that is not an integer, returns
		// false.
		try {
			boolean retVal = false;
			if (postsArray.length() > 0) {
				for(int i=0; i<postsArray.length(); ++i) {
					JSONObject postJ = postsArray.getJSONObject(i); 
					// The id, title, hasImage, date, iso, price and currency keys are required;
					// getString throws on a missing key and the method returns false. Optional
					// keys fall back to defaults.
					String postIdStr = postJ.getString("id");
					int postId = -1;
					if (postIdStr != null) {
						try {
							postId = Integer.parseInt(postIdStr);
						} catch (Exception ex) {
							postId = -1;
						}
					}
					
					String posttitle = postJ.getString("title") == null ? "" : postJ.getString("title");
					// Listing entries carry no body text.
					String postBody = "";
					boolean hi = postJ.getString("hasImage") == null ? false : postJ.getString("hasImage").equals("1");
					
					String dt = postJ.getString("date") == null ? "0000-00-00 00:00:00" : postJ.getString("date");
					
					int aid = ((GlobalVars)getApplication()).APP_ID;
					
					int so;
					if (postJ.has("so")) {
						// A so value that is present but not an integer throws
						// NumberFormatException and ends the whole write with false; a missing so
						// gives -1.
						so = Integer.parseInt(postJ.getString("so"));
					} else {
						so = -1;
					}

					// The app icon is decoded again for every post.
					Bitmap ic = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
					boolean iso = postJ.getString("iso") == null ? false : postJ.getString("iso").equals("1");
					
					String price = postJ.getString("price") == null ? "" : postJ.getString("price");
					
					String currency = postJ.getString("currency") == null ? "" : postJ.getString("currency");

					// These flags are true only for the exact string "1".
					boolean hasVPP = postJ.has("hasVariablePricing") ? postJ.getString("hasVariablePricing").equals("1") : false;
					boolean pv = postJ.has("priceVaries") ? postJ.getString("priceVaries").equals("1") : false;

					String icnImageName = postJ.has("iconImageName") ? postJ.getString("iconImageName") : "";
					boolean icnImgEmbedded = postJ.has("iconImageEmbeddedinApk") ? postJ.getString("iconImageEmbeddedinApk").equals("1") : false;

					String plsT = postJ.has("plsTxt") ? postJ.getString("plsTxt") : "";
					String plsColor = postJ.has("plsColor") ? postJ.getString("plsColor") : "";

					Post pst = new Post(postId, aid, posttitle, postBody, hi, ic, dt, iso, price, currency, hasVPP, pv, so, icnImageName, icnImgEmbedded, plsT, plsColor);
					
					if (postJ.has("iconTags")) {
						// iconTags arrives as one comma-separated string, and Utility splits it
						// into a list.
						ArrayList<String> icTags = Utility.convertCommaSeparatedToAL(postJ.getString("iconTags"));
						pst.setIconTags(icTags);
					}
					
					((GlobalVars)getApplication()).addPost(pst);

					retVal = true;
				}
				
				GlobalVars.noActivePosts = false;
			} 
			else {
    			// An empty array still counts as success: no posts are added and the screen is
    			// marked as having no active posts.
    			GlobalVars.noActivePosts = true;
    			retVal = true;
			}
			

			// On the posts overview screen (post operation 2), add the Myw entry at the beginning
			if (postOperation == 2) {
				// For operation 2 only, and only when the app has Myw, a Post(true) entry is
				// placed first. For example, three posts become four entries with that entry at
				// index 0, and an empty reply becomes one entry with noActivePosts set to false.
				boolean hasMyw = ((GlobalVars)getApplication()).getHasMyw();
				if (hasMyw) {
					Post pst = new Post(true);
					((GlobalVars)getApplication()).addPostAtBeginning(pst);
					GlobalVars.noActivePosts = false;
					retVal = true;
				}
			}
			
			return retVal;
		} catch (Exception e) {
    		outMsg += "Unhandled Exception occurred while loading Posts in LoadingPostsActivity.writePostsToSingleton()\n";
			return false;
		}
    }
    
    /**
     * Builds one full Post from the post object and the arrays parsed in contactServer, adds its
     * content blocks, comments, ratings and variable pricing, then stores it as the current post.
     * Any failure appends to outMsg and is rethrown as a RuntimeException, so contactServer's
     * catch ends the load without setting outStatus.
     */
    public void updateCurrentPost(JSONObject postJ, int npid, int ppid, JSONArray postContentArray, boolean commentsEnabled, JSONArray userCommentsArray, boolean ratingsEnabled,
			int ratType, int posRatings, int negRatings, String posText, String negText, JSONArray posRatingsArray, JSONArray negRatingsArray, boolean isO, String pr, String curr, JSONArray vppArrayJay, JSONArray toppingArrayJay, JSONArray extraArrayJay) {
		try {
			
				// Create Post object
				String postIdStr = postJ.getString("id");
				// The id, title, body, hasImage, createDate and updateDate keys are required; an
				// id that is not an integer becomes -1.
				int postId = -1;
				if (postIdStr != null) {
					try {
						postId = Integer.parseInt(postIdStr);
					} catch (Exception ex) {
						postId = -1;
					}
				}
				
				String posttitle = postJ.getString("title") == null ? "" : postJ.getString("title");
				String postBody = postJ.getString("body") == null ? "" : postJ.getString("body");;
				boolean hi = postJ.getString("hasImage") == null ? false : postJ.getString("hasImage").equals("1");
				
				String crtDt = postJ.getString("createDate") == null ? "0000-00-00 00:00:00" : postJ.getString("createDate");
				String updDt = postJ.getString("updateDate") == null ? "0000-00-00 00:00:00" : postJ.getString("updateDate");
				
				int aid = ((GlobalVars)getApplication()).APP_ID;
				
				// Optional fields: flags need the exact string "1", and texts default to empty.
				boolean hvp = postJ.has("hasVariablePricing") ? postJ.getString("hasVariablePricing").equals("1") : false;
				boolean pv = postJ.has("priceVaries") ? postJ.getString("priceVaries").equals("1") : false;
				String vpt = postJ.has("variablePricingText") ? postJ.getString("variablePricingText") : "";
				boolean hasT = postJ.has("hasToppings") ? postJ.getString("hasToppings").equals("1") : false;
				String pstTyp = postJ.has("postType") ? postJ.getString("postType") : "";
				boolean hepi = postJ.has("hasExtraPricingItems") ? postJ.getString("hasExtraPricingItems").equals("1") : false;
				String ept = postJ.has("extraPricingText") ? postJ.getString("extraPricingText") : "";
				boolean btsp = postJ.has("belongsToStaticPage") ? postJ.getString("belongsToStaticPage").equals("1") : false;

				Post pst = new Post(postId, aid, posttitle, postBody, hi, crtDt, updDt, npid, ppid, commentsEnabled, ratingsEnabled, ratType, posRatings, negRatings, posText, negText, isO, pr, curr, hvp, pv, vpt, hasT, pstTyp, hepi, ept, btsp);
				
				// Create PostContent objects and add it to it, one element at a time...
				if (postContentArray.length() > 0) {
					for(int i=0; i<postContentArray.length(); ++i) {
						JSONObject postContentJ = postContentArray.getJSONObject(i); 
						String postTypeStr = postContentJ.getString("type");
						int postType = -1;
						if (postTypeStr != null) {
							try {
								postType = Integer.parseInt(postTypeStr);
							} catch (Exception ex) {
								postType = -1;
							}
						}
						
						// Content items whose type is not an integer, or is negative, are skipped.
						// For example, types "2", "x" and "-3" keep only the first item.
						if (postType > -1) {
							String content = postContentJ.getString("content") == null ? "" : postContentJ.getString("content");
							PostContent pc = new PostContent(postType, content);
							pst.addPostContent(pc);
						}
						
					}
				}
				
				// If current post signifies that commenting is enabled, build and add user comments
				if (commentsEnabled && userCommentsArray.length() > 0) {
					// Comments are read only when the reply enabled them, and each comment needs
					// alias, comment and date keys.
					for(int i=0; i<userCommentsArray.length(); ++i) {
						JSONObject commJ = userCommentsArray.getJSONObject(i);
						int id = -1;
						try {
							String idStr = commJ.getString("id");
							if (idStr != null) {
								id = Integer.parseInt(idStr);
							}
							else
								id = -1;
						} catch (Exception ex) {
							id = -1;
						}
						
						String alias = commJ.getString("alias") == null ? "" : commJ.getString("alias");
						String comment = commJ.getString("comment") == null ? "" : commJ.getString("comment");
						// A missing active key throws inside the try and counts as active; a
						// present value other than "1" counts as inactive.
						boolean active = true;
						try {
							String actStr = commJ.getString("active");
							if (actStr != null) {
								active = "1".equals(actStr);
							}
							else
								active = false;
						} catch (Exception ex) {
							active = true;
						}
						String date = commJ.getString("date") == null ? "0000-00-00 00:00:00" : commJ.getString("date");
						// The date must match yyyy-MM-dd HH:mm:ss. A ParseException aborts the
						// whole post load through the outer catch.
						Date updateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date);
						
						UserComment uc = new UserComment(id, alias, comment, active, updateDate);
						pst.addUserComment(uc);
					}
				}
				
				// If current post signifies that ratings are enabled, build and add positive and negative ratings
				if (ratingsEnabled) {
					// Each rating keeps only the rater's alias.
					if (posRatingsArray.length() > 0) {
						for(int i=0; i<posRatingsArray.length(); ++i) {
							JSONObject prJ = posRatingsArray.getJSONObject(i); 
							String alias = prJ.getString("alias") == null ? "" : prJ.getString("alias");
							UserRating ur = new UserRating(alias);
							pst.addPositiveUserRating(ur);
						}
					}
					if (negRatingsArray.length() > 0) {
						for(int i=0; i<negRatingsArray.length(); ++i) {
							JSONObject nrJ = negRatingsArray.getJSONObject(i); 
							String alias = nrJ.getString("alias") == null ? "" : nrJ.getString("alias");
							UserRating ur = new UserRating(alias);
							pst.addNegativeUserRating(ur);
						}
					}
				}

				// Variable pricing is attached only when hasVariablePricing is "1". priceVaries
				// then controls how getVPP matches toppings and extras to each pricing entry.
				if (hvp) {
					ArrayList<VariablePostPricing> vpp = getVPP(pv, vppArrayJay, toppingArrayJay, extraArrayJay);
					for(int i=0; i<vpp.size(); ++i) {
						pst.addVPP(vpp.get(i));
					}
				}
				
				// Assign the current post to the singleton
				((GlobalVars)getApplication()).setCurrentPost(pst);
				
		} catch (Exception e) {
    		outMsg += "Unhandled Exception occurred while loading Post in LoadingPostsActivity.updateCurrentPost()\n";
    		throw new RuntimeException(e);
		}
    }
    
    public void loadSuccessful() {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		// The post operation is read again to pick the next screen. Single-post operations open
		// PostActivity, while operations 2 and 3 open the grid or the list screen according to the
		// flag stored during parsing.
		int postOp = ((GlobalVars)getApplication()).getPostOperation();
		switch (postOp) {
    	case 0:
    		clsName = PostActivity.class.getName();
    		break;
    	case 1:
    	case 4:
    		clsName = PostActivity.class.getName();
    		break;
    	case 2:
    	case 3: 
    		if (((GlobalVars)getApplication()).getUsesGridLayout()) {
    			clsName = PostListingActivity.class.getName();
    		} else {
    			clsName = PostListingListActivity.class.getName();
    		}
    		break;
    	// An unknown operation falls back to PostActivity and records the problem in outMsg, which
    	// this path does not display.
    	default:
    		clsName = PostActivity.class.getName();
    		outMsg += "Invalid post operation";
    		break;
    	}

		// Uses the same flags as noNetwork; finish() keeps the loading screen out of the back
		// stack.
		intent.setClassName("pkg.gappdroid9017", clsName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		finish();
    }
    
    public void goToLogin() {
		
		// Opens EnterKeyActivity; loadFailed calls this only after clearUserData has removed the
		// stored user.
		Intent intent = new Intent(Intent.ACTION_VIEW);
					
		intent.setClassName("pkg.gappdroid9017", EnterKeyActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
    	
    }
    
    public void showAlert(String msg)
    {
    	// Built with the activity context. The dialog cannot be cancelled, and its button also
    	// finishes the activity.
    	AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
    	msg = getResources().getString(R.string.g_err_msg);
        builder.setMessage(msg)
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
    
    public void clearUserData() {
		// Deletes this app's row from the user table, closes the database, and clears the
		// in-memory user so no stored user remains for this app id.
		SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB();
		String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
	    int aid = ((GlobalVars)getApplication()).APP_ID;
	    
	    // The delete must run before closeGdDB, since gdDB is not used after the close.
	    gdDB.execSQL("DELETE FROM  " + usrTable + " WHERE appId = " + aid + ";");
	    
	    ((GlobalVars)getApplication()).closeGdDB();
	    
	    User usr = null;
	    ((GlobalVars)getApplication()).setUser(usr);
    }

	/**
	 * Back is consumed so the user cannot leave the screen mid-request. Other keys return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				/* PREVENT BACK BTN */
				return true;
		}
		return false;
	}


	/**
	 * Ordering support defaults to true. Only an so value of exactly "0" turns it off, and a read
	 * failure keeps the default.
	 */
	public void setSo(JSONObject jObj) {
		boolean so = true;
		try {
			if (jObj.has("so")) {
				if (jObj.getString("so").equals("0")) so = false;
				else so = true;
			}
		} catch (Exception ex) {
			
		}
		
		((GlobalVars)getApplication()).setSupportsOrdering(so);
	}


	// Returns ArrayList of VariablePostPricing objects, each with Toppings and Extras in their respective ArrayLists
	public ArrayList<VariablePostPricing> getVPP(boolean priceVaries, JSONArray vppArray, JSONArray toppingArray, JSONArray extraArray) {
		// Builds one VariablePostPricing per vpps entry, then attaches toppings and extras. With
		// priceVaries, each topping or extra goes only to entries whose vppType equals its
		// pricingType; without it, every entry gets every topping and extra. For example, with
		// entries S and L and a topping of pricingType L, priceVaries gives only L the topping,
		// otherwise both get it.
		ArrayList<VariablePostPricing> retval = new ArrayList<VariablePostPricing>();
		if (vppArray.length() > 0) {
			for (int i=0; i<vppArray.length(); ++i) {
				try {
					JSONObject vppJ = vppArray.getJSONObject(i);
					// Only JSONException is caught per entry, so an id or sortOrder that is not an
					// integer throws NumberFormatException out of getVPP and fails the post load.
					int vppId = vppJ.has("id") ? Integer.parseInt(vppJ.getString("id")) : -1;
					String name = vppJ.has("name") ? vppJ.getString("name") : "";
					String vppType = vppJ.has("vppType") ? vppJ.getString("vppType") : "";
					String pr = vppJ.has("price") ? vppJ.getString("price") : "";
					int so = vppJ.has("sortOrder") ? Integer.parseInt(vppJ.getString("sortOrder")) : -1;
					
					VariablePostPricing vpp = new VariablePostPricing(vppId, name, vppType, pr, so);
					retval.add(vpp);
				} catch (JSONException je) {
					
				}
			}

			if (retval.size() > 0) {
				for (int i=0; i< retval.size(); ++i) {
					String typ = retval.get(i).vppType;
					
					if (toppingArray.length() > 0) {
						for (int j=0; j<toppingArray.length(); ++j) {
							try { 
								JSONObject toppingJ = toppingArray.getJSONObject(j);
								
								boolean addTopping = false;
								if (priceVaries) {
									// get returns the raw value, so a numeric pricingType never
									// equals the String vppType.
									if (toppingJ.has("pricingType") && typ.equals(toppingJ.get("pricingType"))) addTopping = true;
								} else addTopping = true;
								
								if (addTopping) {
									int tpId = toppingJ.has("id") ? Integer.parseInt(toppingJ.getString("id")) : -1;
									String name = toppingJ.has("name") ? toppingJ.getString("name") : "";
									// hasPriceImplication defaults to "1" when absent.
									String hpi = toppingJ.has("hasPriceImplication") ? toppingJ.getString("hasPriceImplication") : "1";
									String pr = toppingJ.has("price") ? toppingJ.getString("price") : "";
									String pt = toppingJ.has("pricingType") ? toppingJ.getString("pricingType") : "";
									int so = toppingJ.has("sortOrder") ? Integer.parseInt(toppingJ.getString("sortOrder")) : -1;

									Topping tp = new Topping(tpId, name, pt, hpi, pr, so);

									retval.get(i).addTopping(tp);
								}
							} catch (JSONException je) {
								
							}
						}
					}

					if (extraArray.length() > 0) {
						for (int j=0; j<extraArray.length(); ++j) {
							try {
								JSONObject extraJ = extraArray.getJSONObject(j);

								boolean addExtra = false;
								if (priceVaries) {
									// Extras follow the same matching rule as toppings, keyed on
									// pricingType.
									if (extraJ.has("pricingType") && typ.equals(extraJ.get("pricingType"))) addExtra = true;
								} else addExtra = true;

								if (addExtra) {
									int exId = extraJ.has("id") ? Integer.parseInt(extraJ.getString("id")) : -1;
									String name = extraJ.has("name") ? extraJ.getString("name") : "";
									String hpi = extraJ.has("hasPriceImplication") ? extraJ.getString("hasPriceImplication") : "1";
									String pr = extraJ.has("price") ? extraJ.getString("price") : "";
									String pt = extraJ.has("pricingType") ? extraJ.getString("pricingType") : "";
									int sortOrder = extraJ.has("sortOrder") ? Integer.parseInt(extraJ.getString("sortOrder")) : -1;

									Extra ext = new Extra(exId, name, pt, hpi, pr, sortOrder);

									retval.get(i).addExtra(ext);
								}
							} catch (JSONException je) {

							}
						}
					}
				}
			}
		}
		
		return retval;
	}
}
