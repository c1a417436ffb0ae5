/*
 * Shows a loading screen while it fetches the user's notifications from the server on a background
 * task, fills the application-wide origin-alert list, and then opens the alerts screen. onCreate
 * checks the network and starts LoadingAlertsAsyncTask. Its doInBackground runs reloadAlerts,
 * which builds the POST and calls contactServer, which calls writeOriginAlertsToSingleton, which
 * in turn calls getFun for each alert's follow-ups. Results come back through the shared fields
 * outStatus, outMsg and errorReturnedFromYii. onPostExecute reads these to choose between the
 * alerts screen, the login screen and an error dialog. The back key is swallowed while loading.
 */
package pkg.gappdroid9017;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingAlertsActivity extends Activity {
	final Context appContext = this;
	ImageView gd_overlay;
	/**
	 * -1 means failure or no result yet. Only contactServer sets it to 1, on a success status. It
	 * is written on the background thread and read in onPostExecute.
	 */
	int outStatus = -1;
	/**
	 * Collects diagnostic text from every failing step. Appended to, never reset.
	 */
	String outMsg = "";
	/**
	 * Holds the server's error message so loadFailed can tell a rejected key from other failures.
	 */
	String errorReturnedFromYii = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.loading_alerts); 
		boolean noGappDroidLogo = GlobalVars.noGappDroidLogo;
		
		// With no network the task is never started and the user goes straight to
		// NoNetworkActivity.
		if (Utility.networkUp(appContext)) {
			callAsyncTask();
		} else {
			noNetwork();
		}
	}
	
	/**
	 * NEW_TASK plus CLEAR_TOP, followed by finish(), keeps this loading screen out of the back
	 * stack.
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
	 * The parameter array is ignored and the result string is always empty. The real outcome
	 * travels through outStatus.
	 */
	private class LoadingAlertsAsyncTask extends AsyncTask<String, Void, String> {
	      @Override
	      protected String doInBackground(String... nothing) {
		  	String response = "";
	    	try {
	    		// Anything reloadAlerts lets escape is recorded with its stack trace. outStatus
	    		// stays -1 unless already set to 1, so onPostExecute then treats the load as
	    		// failed.
	    		reloadAlerts();
	    	} catch (Exception e){
	    		Writer writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				e.printStackTrace(printWriter);
				String stackTrace = writer.toString(); 
				outMsg += "Exception occurred in LoadingAlertsActivity.LoadingAlertsAsyncTask.doInBackground() - " + e.getMessage() + "\n\n StackTrace - " + stackTrace + "\n\n";
	    	}
	    	return response;
	      }
	      
	      /**
	       * Runs on the UI thread after doInBackground. Every status except 1 goes to loadFailed.
	       */
	      protected void onPostExecute(String result){
	    	  try {
	    		  switch (outStatus) {
	    			case -1:
	    				loadFailed();
	    				break;
	    			case 1:
	    				alertReloadSuccessful();
	    				break;
	    			default:
	    				loadFailed();
	    				break;
	    		  }
	    	  } catch (Exception ex) {
	    		  outMsg += "Exception occurred in LoadingAlertsActivity.LoadingAlertsAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";
	    	  }
	      }
	 }
	
	public void callAsyncTask() {
		LoadingAlertsAsyncTask task = new LoadingAlertsAsyncTask();
		task.execute(new String[] { "" });
	}
	
	/**
	 * If Utility.incorrectKey judges the server error to mean a bad key, the stored user row is
	 * deleted and the key-entry screen opens. Any other failure shows the error dialog.
	 */
	public void loadFailed() {
		if (Utility.incorrectKey(errorReturnedFromYii)) {
			clearUserData();
			goToLogin();
		} else {
			showAlert("Load Failed:" + "\n\n" + outMsg);
		}
	
	}
	
	/**
	 * Takes the user from application memory, falling back to the database. It posts appid, key,
	 * gcm_registration_id and, when known, oid. With no user, only outMsg is set and outStatus
	 * stays -1.
	 */
	public void reloadAlerts() {
		User usr = ((GlobalVars)getApplication()).getUser_2();
		if (usr == null) {
			GlobalVars gv = ((GlobalVars) getApplication());
			usr = Utility.getUserFromDb(gv);
		}
		if (usr != null) {
			String aid = Integer.toString(usr.appId);
			String key = "";
			// Sends an empty key when the stored key is null, empty, or the literal text "null" in
			// any case, e.g. "NULL".
			if (usr.key != null && usr.key.length() > 0 && !usr.key.toLowerCase().equals("null")) {
				key = usr.key;
			}
			
			String gcmRegId = "";
			if (usr.gcmRegId != null) {
				gcmRegId = usr.gcmRegId;
			}
			// This flag decides where the outlet id comes from.
			boolean smo = ((GlobalVars)getApplication()).getSMO();
			String requestUrl = "http://" + ((GlobalVars)getApplication()).getServerUrl() + "/index.php?r=appJSON/getAllNots";
			HttpPost pst = new HttpPost(requestUrl);
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				int oid = -1;

				// When the flag is set, the id comes from the selected Outlet object. Otherwise
				// the user's saved selectedOutlet is used when positive, and the flag is switched
				// on for later calls.
				if (smo) {
					Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
					if (o != null) {
						oid = o.id;
					}
				} else if (usr.selectedOutlet > 0) {
					oid = usr.selectedOutlet;
					((GlobalVars)getApplication()).setSMO(true);
				}
				
				// oid is added only when positive. Because the list is recreated here, oid becomes
				// the first form field. The 3 or 4 is only an initial capacity.
				if (oid > 0) {
					String oidStr = Integer.toString(oid);
					nameValuePairs = new ArrayList<NameValuePair>(4);
					nameValuePairs.add(new BasicNameValuePair("oid", oidStr));
				}
				
				nameValuePairs.add(new BasicNameValuePair("appid", aid));
				nameValuePairs.add(new BasicNameValuePair("key", key));
				nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", gcmRegId));
				pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				contactServer(pst);
			} catch (Exception e) {
				// A failure while building the form or contacting the server ends as a failed
				// load. No extra message is added here.
				outStatus = -1;
				
			}
		} else {
			outMsg += "User not found!!";
		}
	}
	
	/**
	 * Executes the POST, reads the whole body and parses it as one JSON object. The status is
	 * compared in lower case against GlobalVars' success and error strings. reloadAlerts ignores
	 * the boolean result; onPostExecute relies on outStatus instead.
	 */
	public boolean contactServer(HttpPost pst) {
		boolean retVal = false;
		String resp = "";
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse execute = client.execute(pst);
			InputStream content = execute.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			
			while (true) {
				String line = buffer.readLine();
				if (line == null) {
					break;
				}
				
				// Lines are joined without separators, so the newlines in the body are dropped
				// before parsing.
				resp += line;
			}
			
			buffer.close();
			JSONObject wholeJson = new JSONObject(resp);
			String status = wholeJson.getString("status");
			
			if (status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonSuccessStatus())) {
				String success = wholeJson.getString("message");
				success = success.trim();
				
				// Only the exact trimmed message "all notifications" means a "nots" array is
				// present. Any other success message is handled as having no alerts.
				if (success.equals("all notifications")) {
					String isAppOwner = wholeJson.getString("isAppOwner");
					JSONArray alertArray = new JSONArray(wholeJson.getString("nots"));
					// The list is cleared first so that a repeated load does not duplicate alerts.
					setupOriginAlertsSingleton();
					retVal = writeOriginAlertsToSingleton(alertArray, isAppOwner);
					if (!retVal) {
						// Returning here skips outStatus = 1, so a failed alert parse ends in
						// loadFailed. The finally block still shuts the client down.
						return false;
					}
					GlobalVars.noAlerts = false;
					boolean showTrail = false;
					// showTrail becomes true only for "1". A missing key or any other value leaves
					// it false.
					if (wholeJson.has("showTrail")) {
						if (wholeJson.getString("showTrail").equals("1")) {
							showTrail = true;
						} else {
							showTrail = false;
						}
					}
					((GlobalVars)getApplication()).setShowTrail(showTrail);
				} else {	
					GlobalVars.noAlerts = true;
					((GlobalVars)getApplication()).setShowTrail(false);
					// Defaults to "0" when isAppOwner is missing or JSON null, which makes the
					// user a non-owner.
					String isAppOwner = "0";
					if (!wholeJson.isNull("isAppOwner")) {
						isAppOwner = wholeJson.getString("isAppOwner");
					}
					updateAppOwner(isAppOwner);
				}
				// Both success branches, with alerts or without, count as a successful load.
				outStatus = 1;
			} else if (status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonErrorStatus())) {
				String errMsg = wholeJson.getString("message");
				outMsg += errMsg;
				errorReturnedFromYii = errMsg;
				outStatus = -1;
				retVal = false;
			}
		} catch (Exception e) {
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			String stackTrace = writer.toString(); 
			// The raw response read so far is included to help diagnose JSON parse failures.
			outMsg += "resp = "+resp+" ";
			outMsg += "Unhandled Exception occurred while loading Alerts in LoadingAlertsActivity.contactServer() - " + e.getMessage() + "\n\n StackTrace - " + stackTrace + "\n\n"; 
			retVal = false;
		} finally {
			// Runs on every path, including the early return, so connections are always released.
			client.getConnectionManager().shutdown();
		}
		
		return retVal;
	}
	
	public void setupOriginAlertsSingleton() {
		((GlobalVars)getApplication()).clearOriginAlerts();
	}
	
	/**
	 * After trimming, only "1" makes the user an owner; null or any other text gives false. The
	 * flag is set on the user from memory or the database and stored back through setUser.
	 */
	public void updateAppOwner(String isAppOwner) {
		boolean isao = false;
		if (isAppOwner != null) {
			isAppOwner = isAppOwner.trim();
			if (isAppOwner.equals("1")) {
				isao = true;
			} else {
				isao = false;
			}
		}
		
		User usr = ((GlobalVars)getApplication()).getUser_2();
		if (usr == null) {
			GlobalVars gv = ((GlobalVars) getApplication());
			usr = Utility.getUserFromDb(gv);
		}
		
		if (usr != null) {
			usr.isAppOwner = isao;
			((GlobalVars)getApplication()).setUser(usr);
		}
	}
	
	/**
	 * Updates the owner flag first, then turns each array entry into an OriginAlert and adds it to
	 * the shared list. An empty array sets noAlerts and returns true. Any exception returns false,
	 * and the alerts already added stay in the list.
	 */
	public boolean writeOriginAlertsToSingleton(JSONArray alertArray, String isAppOwner) {
		try {
			boolean retVal = false;
			updateAppOwner(isAppOwner);
			if (alertArray.length() > 0) {
				for (int i = 0, alen = alertArray.length(); i < alen; i++) {
					JSONObject alertJ = alertArray.getJSONObject(i);
					String alrtid;
					// isNull is also true for a missing key, so absent fields become "" rather
					// than throwing.
					if (alertJ.isNull("id")) {
						alrtid = "";
					} else {
						alrtid = alertJ.getString("id");
					}
					
					String nulId;
					if (alertJ.isNull("nulId")) {
						nulId = "";
					} else {
						nulId = alertJ.getString("nulId");
					}
					
					String title;
					if (alertJ.isNull("title")) {
						title = "";
					} else {
						title = alertJ.getString("title");
					}
					
					String message;
					if (alertJ.isNull("message")) {
						message = "";
					} else {
						message = alertJ.getString("message");
					}
					
					String active;
					if (alertJ.isNull("active")) {
						active = "";
					} else {
						active = alertJ.getString("active");
					}
					
					String creatorDisplayName;
					if (alertJ.isNull("creatorDisplayName")) {
						creatorDisplayName = "";
					} else {
						creatorDisplayName = alertJ.getString("creatorDisplayName");
					}
					
					String mobile;
					if (alertJ.isNull("mobile")) {
						mobile = "";
					} else {
						mobile = alertJ.getString("mobile");
					}
					
					String address;
					if (alertJ.isNull("address")) {
						address = "";
					} else {
						address = alertJ.getString("address");
					}
					
					String customField1;
					if (alertJ.isNull("customField1")) {
						customField1 = "";
					} else {
						customField1 = alertJ.getString("customField1");
					}
					
					String creatorAuId;
					if (alertJ.isNull("creatorAuId")) {
						creatorAuId = "";
					} else {
						creatorAuId = alertJ.getString("creatorAuId");
					}
					
					String creatorIsOwner;
					if (alertJ.isNull("creatorIsOwner")) {
						creatorIsOwner = "";
					} else {
						creatorIsOwner = alertJ.getString("creatorIsOwner");
					}
					
					String recipientType;
					if (alertJ.isNull("recipientType")) {
						recipientType = "";
					} else {
						recipientType = alertJ.getString("recipientType");
					}
					
					String isResponsive;
					if (alertJ.isNull("isResponsive")) {
						isResponsive = "";
					} else {
						isResponsive = alertJ.getString("isResponsive");
					}
					
					String isOriginNot;
					if (alertJ.isNull("isOriginNot")) {
						isOriginNot = "";
					} else {
						isOriginNot = alertJ.getString("isOriginNot");
					}
					
					String specificNotType;
					if (alertJ.isNull("specificNotType")) {
						specificNotType = "";
					} else {
						specificNotType = alertJ.getString("specificNotType");
					}
					
					String followupTargetAuId;
					if (alertJ.isNull("followupTargetAuId")) {
						followupTargetAuId = "";
					} else {
						followupTargetAuId = alertJ.getString("followupTargetAuId");
					}
					
					boolean iso;
					// isOrder and orderStatus are checked with has() instead of isNull. isOrder is
					// true only for "1".
					if (alertJ.has("isOrder")) {
						if (alertJ.getString("isOrder").equals("1")) {
							iso = true;
						} else {
							iso = false;
						}
					} else {
						iso = false;
					}
					
					String oStat;
					if (alertJ.has("orderStatus")) {
						oStat = alertJ.getString("orderStatus");
					} else {
						oStat = "";
					}
					
					String date;
					if (alertJ.isNull("date")) {
						date = "";
					} else {
						date = alertJ.getString("date");
					}
					
					String fun;
					if (alertJ.isNull("fun")) {
						// A missing follow-up list becomes "[]", which parses to an empty
						// JSONArray.
						fun = "[]";
					} else {
						fun = alertJ.getString("fun");
					}
					

					OriginAlert oalrt = new OriginAlert(alrtid, nulId, title, message, active, creatorDisplayName, mobile, address, customField1, 
														creatorAuId, creatorIsOwner, recipientType, isResponsive, isOriginNot, specificNotType, followupTargetAuId,
															iso, oStat, date);
					JSONArray funArray = new JSONArray(fun);
					ArrayList<FollowupAlert> fuArr = getFun(funArray);
					// The effective date is the date of the last follow-up in array order, e.g.
					// with three follow-ups the one at index 2. With none, the alert's own date is
					// used.
					int lastIndex;				
					if (fuArr != null) {
						if (fuArr.size() > 0) {
							lastIndex = fuArr.size() - 1;
							oalrt.effectiveDate = fuArr.get(lastIndex).date;
						} else {
							oalrt.effectiveDate = oalrt.date;
						}
					} else {
						oalrt.effectiveDate = oalrt.date;
					}
					 
					oalrt.setFollowupAlerts(fuArr);

					((GlobalVars)getApplication()).addOriginAlert(oalrt);
					// Becomes true once at least one alert has been added.
					retVal = true;
				}				
				GlobalVars.noAlerts = false;
				return retVal;
			} 
			GlobalVars.noAlerts = true;
			return true;
		} catch (Exception e) {
			outMsg += "Unhandled Exception occurred while loading Alerts in LoadingAlertsActivity.writeOriginAlertsToSingleton()\n";
			return false;
		}
	}
	
	/**
	 * Builds FollowupAlert objects in array order, with null or missing fields set to "". On an
	 * exception it returns the entries parsed so far and notes the failure in outMsg.
	 */
	public ArrayList<FollowupAlert> getFun(JSONArray fun) {
		ArrayList<FollowupAlert> retArr = new ArrayList<FollowupAlert>();
		try {
			if (fun.length() > 0) {
				for (int i = 0, alen = fun.length(); i < alen; i++) {
					JSONObject alertJ = fun.getJSONObject(i);
					String alrtid;
					if (alertJ.isNull("id")) {
						alrtid = "";
					} else {
						alrtid = alertJ.getString("id");
					}
					
					String title;
					if (alertJ.isNull("title")) {
						title = "";
					} else {
						title = alertJ.getString("title");
					}
					
					String message;
					if (alertJ.isNull("message")) {
						message = "";
					} else {
						message = alertJ.getString("message");
					}
					
					String active;
					if (alertJ.isNull("active")) {
						active = "";
					} else {
						active = alertJ.getString("active");
					}
					
					String date;
					if (alertJ.isNull("date")) {
						date = "";
					} else {
						date = alertJ.getString("date");
					}
					
					String creatorDisplayName;
					if (alertJ.isNull("creatorDisplayName")) {
						creatorDisplayName = "";
					} else {
						creatorDisplayName = alertJ.getString("creatorDisplayName");
					}
					
					String mobile;
					if (alertJ.isNull("mobile")) {
						mobile = "";
					} else {
						mobile = alertJ.getString("mobile");
					}
					
					String address;
					if (alertJ.isNull("address")) {
						address = "";
					} else {
						address = alertJ.getString("address");
					}
					
					String customField1;
					if (alertJ.isNull("customField1")) {
						customField1 = "";
					} else {
						customField1 = alertJ.getString("customField1");
					}
					
					String creatorIsOwner;
					if (alertJ.isNull("creatorIsOwner")) {
						creatorIsOwner = "";
					} else {
						creatorIsOwner = alertJ.getString("creatorIsOwner");
					}
					
					String creatorAuId;
					if (alertJ.isNull("creatorAuId")) {
						creatorAuId = "";
					} else {
						creatorAuId = alertJ.getString("creatorAuId");
					}
					
					String followupTargetAuId;
					if (alertJ.isNull("followupTargetAuId")) {
						followupTargetAuId = "";
					} else {
						followupTargetAuId = alertJ.getString("followupTargetAuId");
					}
					
					String originNotId;
					if (alertJ.isNull("originNotId")) {
						originNotId = "";
					} else {
						originNotId = alertJ.getString("originNotId");
					}
					
					String originNulId;
					if (alertJ.isNull("originNulId")) {
						originNulId = "";
					} else {
						originNulId = alertJ.getString("originNulId");
					}
					
					String specificNotType;
					if (alertJ.isNull("specificNotType")) {
						specificNotType = "";
					} else {
						specificNotType = alertJ.getString("specificNotType");
					}
					
					FollowupAlert fua = new FollowupAlert(alrtid, title, message, active, date, creatorDisplayName, mobile, address, customField1,
														creatorIsOwner, creatorAuId, followupTargetAuId, originNotId, originNulId, specificNotType);
					// Every entry starts with isLastItem false; this method never marks a last
					// item.
					fua.isLastItem = false;

					retArr.add(fua);
				}
			}
		} catch (Exception e) {
			outMsg += "Unhandled Exception occurred while loading Alerts in LoadingAlertsActivity.getFun()\n";
		}
		return retArr;
	}
	
	/**
	 * Opens AlertsActivity with NEW_TASK and CLEAR_TOP, then finishes this loading screen.
	 */
	public void alertReloadSuccessful() {
		((GlobalVars)getApplication()).getOriginAlerts();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("pkg.gappdroid9017", AlertsActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Sends the user to EnterKeyActivity after their stored data has been cleared.
	 */
	public void goToLogin() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("pkg.gappdroid9017", EnterKeyActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * The dialog text comes from the g_err_msg string resource. It cannot be cancelled, and
	 * pressing Ok closes it and finishes the activity.
	 */
	public void showAlert(String msg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
  		String msg2 = getResources().getString(R.string.g_err_msg);
  		builder.setMessage(msg2)
  	       .setCancelable(false)
  	       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
  					@Override
  					public void onClick(DialogInterface dialog, int id) {
  						dialog.cancel();
  						finish();
  					}
  	       });
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * Deletes this app's row from the user table, closes the database, and clears the in-memory
	 * user, so later lookups find no user.
	 */
	public void clearUserData() {
		SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB();
		String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
		int aid = ((GlobalVars)getApplication()).APP_ID;
        gdDB.execSQL("DELETE FROM  " + usrTable + " WHERE appId = " + aid + ";");
        ((GlobalVars)getApplication()).closeGdDB();
        ((GlobalVars)getApplication()).setUser(null);
	}
	
	/**
	 * The back key returns true and is ignored during loading. Other keys return false without
	 * calling the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        return true;
	    }
	    return false;
	}
}
