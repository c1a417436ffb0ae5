/*
 * Shows a loading screen while it fetches the user's loyalty point total and earn/burn log from
 * the server, then opens the loyalty screen, the login screen or an error dialog. onCreate checks
 * the network and starts a background task that runs loadLoyalty and then contactServer.
 * contactServer stores its results in the shared GlobalVars application object and sets outStatus,
 * outMsg and errorReturnedFromYii. onPostExecute reads those fields on the UI thread to choose
 * loadSuccessful or loadFailed.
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
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingLoyaltyActivity extends Activity
{
	final Context appContext = this;
	/**
	 * Starts at -1, so a response whose status is neither the success nor the error string still
	 * ends as a failure.
	 */
	int outStatus = -1;
	String outMsg = "";
	/**
	 * Holds only a message the server sent with an error status; loadFailed passes it to
	 * Utility.incorrectKey to decide whether to log the user out.
	 */
	String errorReturnedFromYii = "";
	String clsName = ""; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout); 
        setContentView(R.layout.loading_loyalty);
        
        // With no network no request is made and the user is sent to NoNetworkActivity instead.
        if ( Utility.networkUp(appContext) )
        	callAsyncTask();
        else
        	noNetwork();
        return;
    }
	
	public void noNetwork()
	{
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setClassName("pkg.gappdroid9017", NoNetworkActivity.class.getName());
		// A new task with the top cleared, followed by finish, keeps this loading screen off the
		// back stack; the other two navigation methods do the same.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    finish();
	    return;
	}
	
	public void callAsyncTask()
	{
		// have to run network operations in a thread
		LoadingLoyaltyAsyncTask task = new LoadingLoyaltyAsyncTask();
		// doInBackground ignores this argument.
		task.execute(new String[] { "" });
		return;
	}
	
	private class LoadingLoyaltyAsyncTask extends AsyncTask<String, Void, String>
	{
		/**
		 * The returned string is always empty and unused; the outcome reaches onPostExecute only
		 * through the activity's fields.
		 */
		protected String doInBackground(String... nothing) 
		{
			String response = "";
			
			try
			{
				loadLoyalty();
			}
			catch ( Exception e )
			{
				// Only the message is recorded here; outStatus keeps whatever value it had, which
				// is -1 unless contactServer set it to 1.
				outMsg += "Exception occurred in LoadingLoyaltyActivity.LoadingLoyaltyAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
			}
			return response;	
		}
		
		protected void onPostExecute(String result)
		{			
			try
			{
				// Only status 1 leads to the loyalty screen; -1 and any other value go to
				// loadFailed.
				switch ( outStatus )
				{
				case -1: // error
					loadFailed();
					break;
				case 1: // all good
					loadSuccessful();
					break;
				default:
					loadFailed();
					break;
				}		
			}
			catch ( Exception ex )
			{
				outMsg += "Exception occurred in LoadingLoyaltyActivity.LoadingLoyaltyAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";
			}
			return;
		}	
	}
	
	public void loadFailed()
	{
		// an incorrect key clears the stored user and sends them back to login
		if ( Utility.incorrectKey(errorReturnedFromYii) )
		{
			clearUserData();
			goToLogin();
		}
		else
		{
			showAlert("Load Failed:\n\n" + outMsg);
		}
		return;
	}
	
	public void loadLoyalty()
	{
		User usr = ((GlobalVars)(getApplication())).getUser_2();
		
		// load up the http post
		String aid = Integer.toString(usr.appId);
		String key = "";
		// The key is sent only if it is non-empty and is not the text "null" in any letter case,
		// so "NULL" is sent as "".
		if ( ( usr.key != null ) && ( usr.key.length() > 0 ) && ( !(usr.key.toLowerCase().equals("null")) ) )
			key = usr.key;
		String gcmRegId = "";
		if ( usr.gcmRegId != null )
			gcmRegId = usr.gcmRegId;
		
		String requestUrl = "http://" + ((GlobalVars)(getApplication())).getServerUrl() + "/index.php?r=appJSON/getLoyaltyPointEarnBurnLog";
		HttpPost pst = new HttpPost(requestUrl);
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	        nameValuePairs.add(new BasicNameValuePair("appid", aid));
	        nameValuePairs.add(new BasicNameValuePair("key", key));
	        nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", gcmRegId));
	        
	        // Building the form entity can throw; that case is caught below, while request and
	        // parsing errors are caught inside contactServer.
	        pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        contactServer(pst);
		}
		catch ( Exception e )
		{
			outStatus = -1;
		}
		
		return;
	}	
	
	public boolean contactServer(HttpPost pst)
	{
		boolean retVal = false;
		
    	String resp = "";
    	DefaultHttpClient client = new DefaultHttpClient();   	
    	BufferedReader buffer = null;
    	try
    	{
    		HttpResponse response = client.execute(pst);
    		InputStream content = response.getEntity().getContent();
    		buffer = new BufferedReader(new InputStreamReader(content));
    		String line;
    		while ((line= buffer.readLine()) != null) 
    		{
    			// Lines are joined without newlines, which does not affect JSON parsing.
    			resp+=line;
    		}
    		buffer.close();
  
    		JSONObject wholeJson = new JSONObject(resp);
    		String status = wholeJson.getString("status");
    		
    		(((GlobalVars)(getApplication()))).clearEarnBurnLog();
    		
    		if ( status.toLowerCase().equals(((GlobalVars)(getApplication())).getJsonSuccessStatus()) )
    		{
    			int currentLoyaltyPointTotal = 0;
    			// A missing total counts as 0; a non-numeric value throws before setLoyaltyPoints
    			// runs, so the stored total stays as it was and the load fails.
    			if ( wholeJson.has("currentLoyaltyPointTotal") )    			
    				currentLoyaltyPointTotal = Integer.parseInt(wholeJson.getString("currentLoyaltyPointTotal"));
    			(((GlobalVars)(getApplication()))).setLoyaltyPoints(currentLoyaltyPointTotal);
    			
    			if ( wholeJson.has("log") )
    			{
    				// The log is read as a string and parsed again, so a JSON array value works
    				// too, because getString returns its text.
    				JSONArray earnBurnLogArray = new JSONArray(wholeJson.getString("log"));
    				setupEarnBurnLog(earnBurnLogArray);
    			}
    			
    			// This is set even if setupEarnBurnLog stopped early, because that method catches
    			// its own errors.
    			outStatus = 1;
    		}
    		else if ( status.toLowerCase().equals(((GlobalVars)(getApplication())).getJsonErrorStatus()) )
    		{
    			String errMsg = wholeJson.getString("message");
    			outMsg += errMsg;
    			errorReturnedFromYii = errMsg;
    			outStatus = -1; // error
    		}
    	} 
    	catch(Exception e)
    	{
    		// Any network, stream or JSON error ends here and the load counts as failed.
    		outMsg += "Unhandled Exception occurred while loading Orders in LoadingLoyaltyActivity.contactServer() - " + e.getMessage() + "\n";
    		outStatus = -1;
    	}	
    	finally
    	{
    		if ( buffer != null )
    		{
    			try
    			{
    				buffer.close();
    			}
    			catch ( Exception ex )
    			{
    			}
    		}
    		// Each call builds its own client, and shutting down its connection manager here frees
    		// the connection.
    		client.getConnectionManager().shutdown();
    	}
    	return retVal;
	}
	
	public void loadSuccessful()
	{
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setClassName("pkg.gappdroid9017", LoyaltyActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    finish();
	    return;
	}
	
	public void goToLogin()
	{
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setClassName("pkg.gappdroid9017", EnterKeyActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    finish();
	    return;
	}
	
	public void showAlert(String msg)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		// The dialog shows the generic error string from resources in place of the text passed in.
		msg = getResources().getString(R.string.g_err_msg);
		builder.setMessage(msg)
			.setCancelable(false)
			.setNegativeButton("Ok", new DialogInterface.OnClickListener() 
			{		
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					// Tapping Ok also closes this screen, which has no other way out because Back
					// is ignored.
					finish();
				}
			});
		final AlertDialog alert = builder.create();
		alert.show();
		return;
	}
	
	public void clearUserData()
	{
		SQLiteDatabase gdDB = ((GlobalVars)(getApplication())).getGdDB();
		String usrTable = ((GlobalVars)(getApplication())).getUsrTableName();
		int aid = ((GlobalVars)(getApplication())).APP_ID;
		
		// Rows are deleted by the APP_ID constant and not by the user's appId.
		gdDB.execSQL("DELETE FROM  " + usrTable + " WHERE appId = " + aid + ";" );
		((GlobalVars)(getApplication())).closeGdDB();
		
		// The user is also cleared in memory, so the rest of the app sees no logged-in user.
		User usr = null;
		((GlobalVars)(getApplication())).setUser(usr);
		return;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	// Back is consumed so the user cannot leave this screen while loading is under way.
        	return true;
        }
        return false;
    }	
	
	public void setupEarnBurnLog(JSONArray earnBurnLogArray)
	{
		try
		{
			if ( earnBurnLogArray.length() > 0 )
			{				
				// Each field has a default, so an entry {"points":"5"} becomes date "", earnBurn
				// "" and 5 points.
				for ( int i = 0; i < earnBurnLogArray.length(); ++i )
				{
					JSONObject eblJ = earnBurnLogArray.getJSONObject(i);
					
					String date = "";
					if ( eblJ.has("date") )
			            date = eblJ.getString("date");
					
					String earnBurn = "";
					if ( eblJ.has("earnBurn") )
			            earnBurn = eblJ.getString("earnBurn");
								
					int points = 0;
					if ( eblJ.has("points") )
			            points = Integer.parseInt(eblJ.getString("points"));
					
					EarnBurnLog ebl = new EarnBurnLog(date, earnBurn, points);
					(((GlobalVars)(getApplication()))).addEarnBurnLog(ebl);
		        }		
			}
		}
		catch ( Exception e )
		{
			// A bad entry stops the loop; entries added before it stay in the log.
			outMsg += "Unhandled Exception occurred while loading Loyalty in setupEarnBurnLog()\n";
		}
				
		return;
	}

}
