/*
 * Lets the user enter an access key, checks it with a server and, on success, opens the app's
 * configured start screen. A submit tap validates the field, stores a User in the application
 * object and runs LoginAsyncTask. Its background step calls verifyLogin, which reads any saved GCM
 * registration id from the local SQLite user table, posts appid and key (plus that id when found)
 * to the login endpoint, and parses the JSON status. The fields outStatus, outMsg,
 * existingGCMRegId and userHasLoggedInBefore carry results between these steps, and onPostExecute
 * routes on outStatus to loginSuccessful or loginFailed. Losing the network at creation or submit
 * sends the user to NoNetworkActivity.
 */
package pkg.gappdroid9017;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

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

public class EnterKeyActivity extends Activity {

	/**
	 * The activity itself, used as the context for the network check, dialogs and error text
	 * lookup.
	 */
	final Context appContext = this;
	/**
	 * Error text appended by verifyLogin, contactServer and the async task; it is never cleared,
	 * so text from earlier attempts stays in it.
	 */
	String outMsg = "";
	/**
	 * Filled by gcmRegIdExists and read by verifyLogin on the same background thread, right after
	 * that call.
	 */
	String existingGCMRegId = "";
	
	public static final int FAILURE = -1;
	public static final int SUCCESS = 1;
	
	/**
	 * Starts as FAILURE, so any path that never reaches a server success ends in loginFailed.
	 */
	int outStatus = FAILURE;
	
	/**
	 * Set true by gcmRegIdExists when a row for this app id exists; contactServer then skips
	 * updateDB.
	 */
	boolean userHasLoggedInBefore = false;
	
	Button btnGm;
	ImageView gd_overlay;
	
	EditText etKey;
	
	ImageButton btnSubmit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.enter_key);
		
		//Check to see if network is available. If not, send to NoNetworkActivity, if yes, continue
		if(Utility.networkUp(appContext)){
      		getUIandAddListeners();
      	}else{
      		noNetwork();
      	}	      
	}//onCreate

	/**
	 * Clear-top and finish() remove this screen, so Back from NoNetworkActivity does not return
	 * here.
	 */
	public void noNetwork(){
		Intent intent = new Intent(Intent.ACTION_VIEW);   	
    	intent.setClassName("pkg.gappdroid9017", NoNetworkActivity.class.getName());                    
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent); 			
    	finish();				
	}//noNetwork
	
	public void getUIandAddListeners(){
		etKey = (EditText)findViewById(R.id.etKey);
		btnSubmit = (ImageButton)findViewById(R.id.btnSubmit);
		btnGm = (Button)findViewById(R.id.btnGm); 
				
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Check to see if network is available. If not, send to NoNetworkActivity, if yes, continue
		      	if(Utility.networkUp(appContext)){
		      		onLoginSubmit();
		      	}else{
		      		noNetwork();
		      	}
			}
		});
		
		// Opens a fixed web address in whatever app handles ACTION_VIEW for it.
		btnGm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {								
				Uri uri = Uri.parse("http://www.vendor.example");				
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);	
			}
		});		
		
		boolean noGappDroidLogo = GlobalVars.noGappDroidLogo;
	}//getUIandAddListeners
	
	/**
	 * Runs only when the key field is non-empty; the User built here, with an empty email and -1
	 * placeholders, is what verifyLogin and updateDB later read back through getUser_2.
	 */
	public void onLoginSubmit(){
		if(userInputValid()){
			String key = etKey.getText().toString();
			int appId = ((GlobalVars)getApplication()).APP_ID;
			String email = "";
			boolean smo = ((GlobalVars)getApplication()).getSMO();
			
			//Set the User object in the global_object
			User usr = new User(-1, appId, "", key, email, "", "", "", false, smo, -1, false, 0L, "");
			((GlobalVars)this.getApplication()).setUser(usr);
			
			// The network work runs off the UI thread, and the result is handled in onPostExecute.
			EnterKeyActivity.LoginAsyncTask task = new EnterKeyActivity.LoginAsyncTask();
			// The single empty string is ignored by doInBackground.
			task.execute(new String[] { "" } );
		}//verify field input is valid
	}//onLoginSubmit
	
	public boolean userInputValid(){
		//All fields validated here.
		boolean retVal = true;
		
		String msg = "";
		
		// Only emptiness is checked, so a key of spaces passes.
		if(etKey.getText().toString().length() < 1){
			msg += "Key is required!\n";
			retVal = false;
		}
		
		if(!retVal){
			showAlert2(msg);
		}
		
		return retVal;
	}//userInputValid
	
	/**
	 * Shows the generic error string resource; pressing Ok closes the dialog and finishes the
	 * activity.
	 */
	public void showAlert(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		String message = getResources().getString(R.string.g_err_msg);
		builder.setMessage(message)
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
	 * Shows the given text; Ok only dismisses the dialog and keeps the activity open.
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
	
	public void setUser(User usr){
		((GlobalVars)this.getApplication()).setUser(usr);
	}//setUser
	
	/**
	 * The target class name comes from GlobalVars.getStartActivity, and this screen is finished so
	 * Back does not return to it.
	 */
	public void loginSuccessful(){
		Intent intent = new Intent(Intent.ACTION_VIEW);	    	
    	intent.setClassName("pkg.gappdroid9017", ((GlobalVars)getApplication()).getStartActivity());                    
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent); 
    	finish();
	}//loginSuccessful
	
	public void loginFailed(){
		showAlert(outMsg);
	}//loginFailed
	
	/**
	 * Runs on the background thread; it never throws, because failures are turned into outStatus
	 * and outMsg.
	 */
	public void verifyLogin(){
		User usr = ((GlobalVars)this.getApplication()).getUser_2();
		
		int appId = usr.appId;
		String key = usr.key;
				
		String url = "http://" + ((GlobalVars)this.getApplication()).getServerUrl() + "/index.php?r=appJSON/login";
			
		HttpPost pst = new HttpPost(url);
				
		try{											
			// Besides the result, this call sets existingGCMRegId and userHasLoggedInBefore, which
			// the lines below and contactServer depend on.
			boolean gcmRegIdExists = gcmRegIdExists(appId, key);
			
			// With a stored id, the user object is updated to it and the id is sent as a third
			// form field; otherwise only appid and key are posted.
			if(gcmRegIdExists){
				usr.gcmRegId = existingGCMRegId;
				((GlobalVars)this.getApplication()).setUser(usr);//update user to current regId
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("appid", Integer.toString(appId)));
				nameValuePairs.add(new BasicNameValuePair("key", key));
				nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", existingGCMRegId));
				pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}else{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("appid", Integer.toString(appId)));
				nameValuePairs.add(new BasicNameValuePair("key", key));
				pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
							
			//contact server to verify key and update GCM-Reg-Id on server
			contactServer(pst);				   														
			
		}catch(Exception e){
			// Reached when form encoding or the local database query throws; contactServer handles
			// its own errors.
			outStatus = FAILURE;
			outMsg += "Exception occurred in EnterKeyActivity.verifyLogin() - " + e.getMessage();
		}				
	}//verifyLogin
	
	/**
	 * Looks up at most one row for the app id in the local user table; returns true only when that
	 * row has a usable gcmRegId.
	 */
	public boolean gcmRegIdExists(int appId, String key){
		boolean retVal = false;
		
		SQLiteDatabase gdDB = ((GlobalVars)this.getApplication()).getGdDB();
		
		String usrTable = ((GlobalVars)this.getApplication()).getUsrTableName();
		Cursor cursor = null;
		
		//Query by appId alone
		String selectQuery = "SELECT * FROM " + usrTable + " WHERE appId=" + appId	
		+ " LIMIT 1;";
		
		// appId is an int, so concatenating it into the SQL yields a plain number.
		cursor = gdDB.rawQuery(selectQuery, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {	
					try{
						/*
						 * Since the SQLite database already has a record, we know that the user has logged in before.
						 * So, ping the server to verify key, send GCM Reg Id, but DO NOT update database
						 * with the credentials received.
						 */
						userHasLoggedInBefore = true;
						
						existingGCMRegId = cursor.getString(cursor.getColumnIndex("gcmRegId"));
						// Rejects empty values, single characters and the text null in any case,
						// e.g. "NULL" or "x" gives false, while a long id string gives true.
						if(existingGCMRegId.length() > 1 && !existingGCMRegId.toLowerCase().equals("null")){//check to make sure values received from DB is not Null or 0-length
							retVal = true;
						}
					}catch(Exception e){
					}//try-catch
				} while (cursor.moveToNext());
			}//if
		}//if
		
		// The database handle is released after each lookup through closeGdDB.
		cursor.close();
		((GlobalVars)this.getApplication()).closeGdDB();
		
		return retVal;
	}//gcmRegIdExists
	
	/**
	 * Sends the prepared POST, reads the whole body and sets outStatus and outMsg from its JSON
	 * status field; the boolean result is not used by verifyLogin.
	 */
	public boolean contactServer(HttpPost pst){
		boolean retVal = false;
		
		String resp = "";
		
		DefaultHttpClient client = new DefaultHttpClient();
		BufferedReader buffer = null;
        try{
        	HttpResponse response = client.execute(pst); //make the actual request to the server! (registration or verification)
            
        	InputStream content = response.getEntity().getContent();
            buffer = new BufferedReader(new InputStreamReader(content));
            String s = "";
            // readLine drops line breaks, which JSON parsing does not need.
            while ((s = buffer.readLine()) != null) {
                resp += s;
            }
            buffer.close();
            JSONObject wholeJson = new JSONObject(resp);
			String status = wholeJson.getString("status");
			// The status is lower-cased and compared with the success and error strings from
			// GlobalVars; any other value leaves outStatus as it was.
			if(status.toLowerCase().equals(((GlobalVars)this.getApplication()).getJsonSuccessStatus())){
				retVal = true;
				outStatus = SUCCESS;
				// Only the first successful login for an app id writes the local row; later logins
				// leave stored values alone.
				if(!userHasLoggedInBefore){
					updateDB();//key verified successfully. Update database!
				}//if
			}else if(status.toLowerCase().equals(((GlobalVars)this.getApplication()).getJsonErrorStatus())){
				String errMsg = wholeJson.getString("message");
				outStatus = FAILURE;
				// The server's message is mapped to user text by Utility.getJsonError.
				outMsg += Utility.getJsonError(appContext, errMsg);
			}//if
            
        }catch(Exception e){
        	outStatus = FAILURE;
        	outMsg += "Exception occurred in EnterKeyActivity.contactServer() - " + e.getMessage();
        	retVal = false;
        }finally{
        	if(buffer != null){
        		try{
        			buffer.close();
        		}catch(Exception e){
        		}
        	}
        	// A new client is made per request, so its connection manager is shut down every time,
        	// even after a failure.
        	client.getConnectionManager().shutdown();
        }//try catch
        
        return retVal;     
	}//contactServer
	
	/**
	 * Rewrites the local row for the current app id from the User in GlobalVars, creating the
	 * table first if needed.
	 */
	public void updateDB(){
		User usr = ((GlobalVars)this.getApplication()).getUser_2();
		String mobileNumber = usr.mobileNumber;
		int appId = usr.appId;
		String key = usr.key;
		
		String alias = "";
		int checkedIn;
		// Booleans are stored as 0 or 1 because SQLite has no separate boolean type.
		if(usr.checkedIn){
			checkedIn = 1;
		}else{
			checkedIn = 0;
		}
		long lastCheckedInTime = usr.lastCheckedInTime;
		String tabName = usr.tableName;		
			
		String regId = usr.gcmRegId;
		int sentToServer;
		
		if(usr.gcmRegIdSentToServer){
			sentToServer = 1;
		}else{
			sentToServer = 0;
		}//if
		
		((GlobalVars)this.getApplication()).setUser(usr);
		
		String usrTable = ((GlobalVars)this.getApplication()).getUsrTableName();
		
		SQLiteDatabase gdDB = ((GlobalVars)this.getApplication()).getGdDB();		
		
		String tableCreateQuery = "CREATE TABLE IF NOT EXISTS " + usrTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
													+ "appId INTEGER,"
													+ "mobileNumber VARCHAR(25),"
													+ "key VARCHAR(25),"
													+ "alias VARCHAR(25),"
													+ "address VARCHAR(500),"
													+ "customField1 VARCHAR(500),"
													+ "supportsMultipleOutlets boolean not null default 0,"
													+ "selectedOutlet INTEGER not null default 0,"
													+ "checkedIn boolean not null default 0,"
													+ "lastCheckedInTime INTEGER,"
													+ "tableName VARCHAR(100),"
													+ "gcmRegId VARCHAR(300),"
													+ "gcmRegIdSentToServer boolean not null default 0"
													+ ");";		
		
		gdDB.execSQL(tableCreateQuery);
		
		// Delete then insert keeps at most one row per appId, which the LIMIT 1 lookup in
		// gcmRegIdExists relies on.
		String updateQuery = "DELETE FROM  " + usrTable + " WHERE appId = " + appId + ";"	;														
		gdDB.execSQL(updateQuery);
		//Not updating selectedOutlet, customField1 - Default value 0
		updateQuery = "INSERT INTO " + usrTable + " "	+ "(appId,mobileNumber,key,alias,gcmRegId,gcmRegIdSentToServer,checkedIn,lastCheckedInTime,tableName)"
											+ " VALUES (?,?,?,?,?,?,?,?,?);";	
		
		// Bound parameters; String.valueOf turns a null field into the text null, which
		// gcmRegIdExists then treats as no registration id.
		gdDB.execSQL(updateQuery, new Object[] { appId, String.valueOf(mobileNumber), String.valueOf(key), alias,
				String.valueOf(regId), sentToServer, checkedIn, lastCheckedInTime, String.valueOf(tabName) });
		((GlobalVars)this.getApplication()).closeGdDB();
	}//updateDB
	
	/**
	 * Asks for confirmation before leaving; Yes finishes the activity, No leaves it open.
	 */
	public void backClicked(){	
		new AlertDialog.Builder(this)
 		.setTitle(R.string.bk_title )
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
	}//backClicked	
		
	/**
	 * Back is consumed and routed to the confirmation dialog; other keys return false without
	 * calling the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean retVal = false;	   
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	backClicked();
	    	retVal = true;
	    }else{
	    	retVal = false;
	    }	   
	    return retVal;
	}
	
	//Async Task
	private class LoginAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Runs verifyLogin off the UI thread; the returned empty string is not used.
		 */
		protected String doInBackground(String... nothing) {
			String response = "";

			try{
				verifyLogin();
			}catch (Exception e){
				outMsg += "Exception occurred in EnterKeyActivity.LoginAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
			}

			return response;
		}
		
		/**
		 * Runs on the UI thread after verifyLogin, so reading outStatus and starting activities or
		 * dialogs is allowed here.
		 */
		protected void onPostExecute(String result) {
			try{
				switch(outStatus){
				case FAILURE :
					loginFailed();
					break;
				case SUCCESS :
					loginSuccessful();
					break;
				// Only FAILURE and SUCCESS are ever assigned, so this branch is a fallback that
				// treats an unknown status as failure.
				default:
					loginFailed();
				break;
				}
			}catch(Exception ex){
				outMsg += "Exception occurred in EnterKeyActivity.LoginAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";			
			}

		}//onPostExecute
	}//LoginAsyncTask
	
}//EnterKeyActivity
