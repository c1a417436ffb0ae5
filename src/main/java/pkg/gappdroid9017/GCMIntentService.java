/*
 * Turns GCM push messages into tray notifications and registers this device's GCM id with the
 * app's server. An incoming message is dropped if its type is "geo" or it names an outlet other
 * than the user's selected one. Otherwise its destination code is stored in static GlobalVars
 * fields and a notification that opens InitializingActivity is posted. On registration, a
 * background task first writes the id to the local user table and then posts it to the server. The
 * outStatus result from contactServer later decides whether onPostExecute marks the id as sent.
 * Every step appends its progress or errors to the shared outMsg text.
 */
package pkg.gappdroid9017;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.google.android.gcm.GCMBaseIntentService;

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

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super(GlobalVars.GCMSenderId);
    }
    
    /**
     * Keeps the service itself as a Context so the background task's sendRegIdToSrv can hand it to
     * UserEmailFetcher.
     */
    final Context appContext = this;
    /**
     * Accumulates diagnostic text from every step; nothing in this class clears it, so it grows
     * across calls on the same service instance.
     */
    public String outMsg = "";
    /**
     * Result of the last contactServer call: 1 when the server reported success, -1 on error or
     * exception. onPostExecute reads it to decide whether updateRegIdFlag runs.
     */
    public int outStatus = -1;

    /**
     * Registration errors are ignored: nothing is logged or retried here.
     */
    @Override
    protected void onError(Context context, String regId) {
        
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        handleMessage(context, intent);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        handleRegistration(context, regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        // unregisterFromNotifications has an empty body, so unregistration leaves the stored id
        // and the sent flag unchanged.
        unregisterFromNotifications(regId);
    }

    /**
     * Reads the extras msg, title, dest, pst, type and the optional oId. A notification is posted
     * only if no filter below clears fireNot.
     */
    private void handleMessage(Context context, Intent intent) {
        
        int icon;
        CharSequence tickerText;
        long when;
        CharSequence contentTitle;
        
        int dest = -1;
        int pstId = -1;
        
        NotificationManager notificationManager;
        Notification notification; 
        Intent notificationIntent;
        PendingIntent pendingIntent;
        
        String notiDest = "";
        String notiDestPstId = "";
        
        boolean fireNot = true;
        
        // Title and message go into static fields, so each new message overwrites the previous one
        // even when it is later filtered out.
        GlobalVars.notiMsg = intent.getStringExtra("msg");
        GlobalVars.notiTitle = intent.getStringExtra("title");
        notiDest = intent.getStringExtra("dest");
        notiDestPstId = intent.getStringExtra("pst");
        String recipientType = intent.getStringExtra("type");
        // Geo-targeted pushes are compared case-insensitively and never shown by this path.
        if(recipientType.toLowerCase().equals("geo")) fireNot = false;
        
        // The in-memory user is preferred; the database copy is used only when none is loaded.
        User usr = ((GlobalVars)this.getApplication()).getUser_2();
        if(usr==null){
            GlobalVars gv = ((GlobalVars) this.getApplication());
            usr = Utility.getUserFromDb(gv);
        }
        
        // Outlet filter: when the push carries an outlet id and the user has selected an outlet
        // (greater than 0), setSMO(true) is called and the push is shown only if the ids match.
        // For example, selectedOutlet 3 with oId "5" is suppressed, while selectedOutlet 0 shows
        // it regardless.
        if(intent.hasExtra("oId")){
            int outletId = Integer.parseInt(intent.getStringExtra("oId"));
            if(usr!=null && usr.selectedOutlet > 0) {
                ((GlobalVars)this.getApplication()).setSMO(true);
                if(usr.selectedOutlet != outletId) fireNot = false;
            }
        }
        
        if(fireNot){
            //Conversion
            if(notiDest!=null && notiDest.trim().length()>0) dest = Integer.parseInt(notiDest.trim());
            if(notiDestPstId!=null && notiDestPstId.trim().length()>0) pstId = Integer.parseInt(notiDestPstId.trim());
            
            icon = R.drawable.icon;
            tickerText = GlobalVars.notiTitle;
            when = System.currentTimeMillis(); 
            // The message body becomes the notification's title line; the text line under it is
            // passed as empty to setLatestEventInfo.
            contentTitle = "" + GlobalVars.notiMsg;
            
            // Records in shared state that the app is being opened from a notification. It is set
            // before the destination fields below.
            GlobalVars.invokedFromGCMNot = true;
                
            
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notification = new Notification(icon, tickerText, when); 
            
            notificationIntent = new Intent(context, InitializingActivity.class);
            
            // Codes 1 to 5 select a named page. Codes 6, 7 and 8 all open "posts" with
            // gcmPostOperation 2, 0 and 1, and only code 8 also stores the post id. For example,
            // dest "8" with pst "42" gives "posts", operation 1 and gcmNotDPid 42.
            switch (dest) {
                case 1:
                    GlobalVars.gcmNotDest = "home";
                    break;
                case 2:
                    GlobalVars.gcmNotDest = "about";
                    break;
                case 3:
                    GlobalVars.gcmNotDest = "contact";
                    break;
                case 4:
                    GlobalVars.gcmNotDest = "policy";
                    break;
                case 5:
                    GlobalVars.gcmNotDest = "alerts";
                    break;
                case 6:
                    GlobalVars.gcmPostOperation = 2;
                    GlobalVars.gcmNotDest = "posts";
                    break;
                case 7:
                    GlobalVars.gcmPostOperation = 0;
                    GlobalVars.gcmNotDest = "posts";
                    break;
                case 8:
                    GlobalVars.gcmPostOperation = 1;
                    GlobalVars.gcmNotDPid = pstId;
                    GlobalVars.gcmNotDest = "posts";
                    break;
                default:
                    break;
            }
            
            // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP removes
            // activities stacked above an existing InitializingActivity.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // Request code 0 and no flags give the same PendingIntent every time; the destination
            // is carried in GlobalVars, not in the intent.
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
     
            notification.setLatestEventInfo(context, contentTitle, "", pendingIntent);
            
            // Auto-cancel removes the notification once it is tapped; the default sound and lights
            // are added to it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
            
            // The fixed id 1 makes each new notification replace the previous one.
            // GeofenceReceiver posts with the same id, so the two sources replace each other's
            // notifications too.
            notificationManager.notify(1, notification);
            
           
            // FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment
            // of acquire; the lock is released straight after.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            //Acquire the lock
            wl.acquire();
            wl.release();
            
        }
        
    }

	public void unregisterFromNotifications(String registrationId) {		
		
		
	}
	
	private void handleRegistration(Context context, String registrationId) {
		// The second argument selects the task branch that saves the id locally before sending it
		// to the server.
		new SendRegIdAsyncTask().execute(registrationId, "alsoWriteToDb");
	}
    
	/**
	 * Sets gcmRegId on the user row for APP_ID, closes the database and copies the id into the
	 * in-memory user. It returns true only if every step succeeds. Any exception, such as
	 * getUser_2 returning null, yields false, so the server is never contacted for that id.
	 */
	public boolean writeRegIdToDB(String pRegId){
    	boolean retVal = false;
    	
    	try{
    		SQLiteDatabase gdDB = ((GlobalVars)this.getApplication()).getGdDB();
    		String usrTable = ((GlobalVars)this.getApplication()).getUsrTableName();
			String aid = Integer.toString(((GlobalVars)this.getApplication()).APP_ID);
    		String updStatement = "UPDATE " + usrTable + " SET gcmRegId = ? WHERE appId = "+aid+";";
			// The registration id is bound as a parameter; the table name and app id are
			// concatenated into the statement.
			gdDB.execSQL(updStatement, new Object[]{pRegId});
			
			((GlobalVars)this.getApplication()).closeGdDB();
			
			User usr = ((GlobalVars)this.getApplication()).getUser_2();
			usr.gcmRegId = pRegId;
			((GlobalVars)this.getApplication()).setUser(usr);
			
    		retVal = true;
    		outMsg = outMsg + "RegId successfully written to DB.\n\n";
    	}catch(Exception e){
			outMsg = outMsg + "Exception occurred in AlertsActivity.writeRegIdToDB() - " + e.getMessage()+ "\n";
		}
    	
    	return retVal;
    }
	
	/**
	 * Posts appid, key, gcm_registration_id, email and mobile as form fields to the setGcmRegId
	 * endpoint. Email and mobile become empty strings when the fetcher returns null. The appid
	 * comes from the user object, not from APP_ID.
	 */
	public void sendRegIdToSrv(String pRegId){		
		User usr = ((GlobalVars)this.getApplication()).getUser_2();
		String aid = Integer.toString(usr.appId);
		String key = usr.key;
		
		String email = "";
		if(UserEmailFetcher.getEmail(appContext) != null) {
			email = UserEmailFetcher.getEmail(appContext);
		}
		
		String mobile = "";
		if(UserEmailFetcher.getMobileNumber(appContext) != null) {
			mobile = UserEmailFetcher.getMobileNumber(appContext);
		}
		
		// The URL is plain http built from the configured server host.
		String requestUrl = "http://" + ((GlobalVars)this.getApplication()).getServerUrl() + "/index.php?r=appJSON/setGcmRegId";
		HttpPost pst = new HttpPost(requestUrl);
		try{	
			((GlobalVars)this.getApplication()).setUser(usr);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		    
			// Set data for GCM
		    nameValuePairs.add(new BasicNameValuePair("appid",aid));
		    nameValuePairs.add(new BasicNameValuePair("key",key));
		    nameValuePairs.add(new BasicNameValuePair("gcm_registration_id",pRegId));
		    
		    nameValuePairs.add(new BasicNameValuePair("email",email));
			nameValuePairs.add(new BasicNameValuePair("mobile",mobile));

		    pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    
		    // The boolean result is not used here; the outcome reaches onPostExecute only through
		    // outStatus.
		    contactServer(pst);
		    
		}catch (Exception ex){
			outMsg = outMsg + "Exception occurred in AlertsActivity.sendRegIdToSrv() - " + ex.getMessage() + "\n\n";
		}
	}
    
	/**
	 * Reads the whole response body into one string, dropping line breaks, and parses it as JSON.
	 * A lowercased "status" matching the success string sets outStatus 1 and returns true.
	 * Matching the error string appends "message" to outMsg and sets -1. Any other status leaves
	 * outStatus untouched and returns false. A new client is created per call and shut down in
	 * finally.
	 */
	public boolean contactServer(HttpPost pst){
    	boolean retVal = false;
    	 
    	
        String resp = "";
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse execute = client.execute(pst);
            InputStream content = execute.getEntity().getContent();
            BufferedReader buffer = new BufferedReader(
                    new InputStreamReader(content));
            String s = "";
            while ((s = buffer.readLine()) != null) {
                resp += s;
            }
            buffer.close();
            
            JSONObject wholeJson = new JSONObject(resp);
            
            String status = "";
            status = wholeJson.getString("status");
            
            // Only the response's status is lowercased, so it can match only if the configured
            // status strings are themselves lowercase.
            if(status.toLowerCase().equals(((GlobalVars)this.getApplication()).getJsonSuccessStatus())){// Request was successful
            	retVal = true;
            	outStatus = 1;
            	outMsg = outMsg + "Send RegId Success!\n\n";
            }
            else if(status.toLowerCase().equals(((GlobalVars)this.getApplication()).getJsonErrorStatus())){ // Request failed
            	String errMsg = wholeJson.getString("message");
            	outStatus = -1;
            	outMsg = outMsg + errMsg;
            }
        } catch (Exception e) {
        	outStatus = -1;
        	outMsg = outMsg + "Exception occurred in AlertsActivity.contactServer() - " + e.getMessage() + "\n\n";
        	retVal = false;
        } finally {
        	client.getConnectionManager().shutdown();
        }
    	
    	
    	return retVal;
    }
    
	/**
	 * Sets gcmRegIdSentToServer to 1 for the APP_ID row and mirrors the flag on the in-memory
	 * user. It is called from onPostExecute, so this database write runs on the main thread.
	 */
	public void updateRegIdFlag(){
		try{
    		SQLiteDatabase gdDB = ((GlobalVars)this.getApplication()).getGdDB();
    		String usrTable = ((GlobalVars)this.getApplication()).getUsrTableName();
			String aid = Integer.toString(((GlobalVars)this.getApplication()).APP_ID);
    		String updStatement = "UPDATE " + usrTable + " SET gcmRegIdSentToServer = 1 WHERE appId = "+aid+";";
			gdDB.execSQL(updStatement);
			
			((GlobalVars)this.getApplication()).closeGdDB();
			
			User usr = ((GlobalVars)this.getApplication()).getUser_2();
			usr.gcmRegIdSentToServer = true;
			((GlobalVars)this.getApplication()).setUser(usr);
			
    		outMsg = outMsg + "RegId Flag set successfully.\n\n";
    	}catch(Exception e){
			outMsg = outMsg + "Exception occurred in AlertsActivity.updateRegIdFlag() - " + e.getMessage() + "\n";
		}
	}
	
	/**
	 * With one argument it only sends the id. With two arguments, the second being "alsoWriteToDb"
	 * in any case, it writes first and sends only if the write succeeded. Any other argument count
	 * does nothing, and the returned string is always empty.
	 */
	private class SendRegIdAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... stuff) {
			String response = "";
			try{
				String regId;
				
				switch(stuff.length){
					case 1:
						regId = stuff[0];
							sendRegIdToSrv(regId);
						break;
					case 2:
						if(stuff[1].toLowerCase().equals("alsowritetodb")){
							regId = stuff[0];
							if(writeRegIdToDB(regId)){
								sendRegIdToSrv(regId);
							}
						}						
						break;
				}
				
			} catch (Exception e) {
				outMsg = outMsg + "Exception occurred in SendRegIdAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// outStatus keeps its earlier value when no request was made in this run, for
				// example after a failed database write.
				switch(outStatus){
					case -1:
						outMsg = outMsg + "outStatus = FAILURE\n\n";
						break;
					case 1:
						updateRegIdFlag();
						break;
					default:
						outMsg = outMsg + "Wierd outStatus\n\n";
						break;
				}				
			} catch (Exception ex) {
				outMsg = outMsg + "Exception occurred in SendRegIdAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";
			} 
		}
	}
}
