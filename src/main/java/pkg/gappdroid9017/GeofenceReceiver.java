/*
 * Handles geofence enter and exit broadcasts from Location Services. Error intents are only
 * logged. For any other intent, each triggering geofence's request id is read as a GeoNot id,
 * loaded from the database, and shown as a tray notification if the record is active, unexpired
 * and due by its frequency. After notifying, it holds a wake lock while a background task reports
 * the id to the server's stopGeoNot endpoint. If the server reports success, the task reloads the
 * record and updates its last-fired time. onReceive must store the context first, because every
 * later step, including the task, reads it.
 */
package pkg.gappdroid9017;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/*
 * Receives geofence transition events from Location Services and posts a
 * notification for each triggered geo notification.
 */
public class GeofenceReceiver extends BroadcastReceiver {

    /**
     * Set on each onReceive and used by every later step, including StopGeoNotAsyncTask after
     * onReceive has returned.
     */
    Context context;
    
    Intent broadcastIntent = new Intent();
    
    /**
     * Written by contactServer; StopGeoNotAsyncTask resets it to -1 before each request and passes
     * it back as its result.
     */
    public int outStatus = -1;
    /**
     * Id of the most recently notified record; it is overwritten when several geofences trigger at
     * once.
     */
    public int gnId = -1;

    public GeofenceReceiver() {
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	
        // Save the context
        this.context = context;

        // Create an Intent to broadcast to the app
        broadcastIntent.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");

        // If the Intent contains location client errors, handle them.
        if (LocationClient.hasError(intent)) {
            handleError(intent);

        } else {
        	handleEnterExit(intent);
        }
    }
     
    /**
     * Handle Location Services errors.
     */
    private void handleError(Intent intent) {
    	
    	// Get the error code from the Intent
    	int errorCode = LocationClient.getErrorCode(intent);
    	
    	// The error code is turned into text and logged, and no notification is posted.
    	String errorString = LocationServiceErrorMessages.getErrorString(this.context, errorCode);
    	Log.e("GeofenceReceiver", errorString);
    }
    
    /**
     * Only enter and exit transitions are acted on, and both fire notifications in the same way;
     * other transition types are ignored.
     */
    private void handleEnterExit(Intent intent) {
    	
    	// Get the type of transition (entry or exit)
        int transition = LocationClient.getGeofenceTransition(intent);
        // If the transition indicates either entering or exiting a geofence, handle the
        // transition
        if ((transition == Geofence.GEOFENCE_TRANSITION_ENTER) ||
                (transition == Geofence.GEOFENCE_TRANSITION_EXIT)) {
            
        	// Get the geofence id(s) that were triggered An enter or exit 
            // transition can trigger more than one geofence
        	List <Geofence> geofences = LocationClient.getTriggeringGeofences(intent);
            
            GlobalVars gv = ((GlobalVars)this.context.getApplicationContext()); 
            
            // For each geofence that was triggered, display a notification
            for(int index = 0; index<geofences.size(); index++){
            	// The geofence request id must be the record's numeric id, because it is parsed
            	// with parseInt. Ids with no database record are skipped.
            	String geoNotIdStr = geofences.get(index).getRequestId();
            	GeoNot gn = Utility.getGeoNotFromDb(gv, Integer.parseInt(geoNotIdStr));
            	if(gn!=null) sendNotification(gn);
            }
        
        }
    	
    }

    private void sendNotification(GeoNot gn) {
    	// Fire a notification to the Android system tray
    	
    	// Return if frequency doesn't allow firing now.	
		if(!(gn.active && (Utility.getGeoFenceExpirationInMilliSeconds(gn.expiryDate)>0) && Utility.fireGeo(gn.frequency, gn.lastFiredOn))) return;
    	
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	
		int icon = R.drawable.icon;
        CharSequence tickerText = gn.title;
        long when = System.currentTimeMillis(); 
        CharSequence contentTitle = "" + gn.msg;
        
        // Uses the same shared flag and destination fields as GCMIntentService, so whichever
        // notification fired last decides where the app opens.
        GlobalVars.invokedFromGCMNot = true;
            
        
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(this.context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, tickerText, when); 
        
        Intent notificationIntent = new Intent(this.context, InitializingActivity.class);
        
        // Same code mapping as the GCM path: 1 to 5 are pages, 6, 7 and 8 open posts, and only 8
        // stores destPid.
        switch (gn.dest) {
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
                GlobalVars.gcmNotDPid = gn.destPid;
                GlobalVars.gcmNotDest = "posts";
                break;
            default:
                break;
        }
        
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, 0);
 
        notification.setLatestEventInfo(this.context, contentTitle, "", pendingIntent);
        
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        // Vibration pattern: wait 100 ms, vibrate 100 ms, pause 200 ms, then vibrate 500 ms.
        notification.vibrate = new long[] {100, 100, 200, 500};
        
        // Id 1 is shared with GCMIntentService, so each new notification replaces any earlier one
        // from either source.
        notificationManager.notify(1, notification);
        
       
        PowerManager pm = (PowerManager) this.context.getSystemService(this.context.POWER_SERVICE);
        // Unlike the GCM path, this lock stays held until StopGeoNotAsyncTask.onPostExecute
        // releases it, so the device stays awake through the server call.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        //Acquire the lock
        wl.acquire();
        
        gnId = gn.geoNotId;
        
        // The id is passed both to the constructor, which uses it for the later reload, and as the
        // execute argument, which is sent to the server.
        StopGeoNotAsyncTask task = new StopGeoNotAsyncTask(gnId, wl);
        task.execute(String.valueOf(gnId));
        
    }
    
    /**
     * Sends geoNotId, gcm_registration_id and key as form fields to stopGeoNot. The key is used
     * only if it is non-empty and not the text "null"; otherwise an empty key is sent. With no
     * user in memory or in the database, no request is made. Exceptions here are swallowed.
     */
    public void sendGeoNotToSrv(String pGeoNotId){
		
		String key = ""; User usr = null;
		String gcmRegId = "";		
		GlobalVars gv = ((GlobalVars)this.context.getApplicationContext());
		
		usr = gv.getUser_2();
        if(usr==null){
        	usr = Utility.getUserFromDb(gv);
        }
        
        if(usr!=null){	
        	if(usr.key!=null && usr.key.length()>0 && !usr.key.toLowerCase().equals("null")) key = usr.key;
        	gcmRegId = (usr.gcmRegId!=null) ? usr.gcmRegId : "";        	
        	String requestUrl = "http://" + gv.getServerUrl() + "/index.php?r=appJSON/stopGeoNot";
    		HttpPost pst = new HttpPost(requestUrl);
    		try{ 
    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
    		    
    			/* User parameters */
    		    nameValuePairs.add(new BasicNameValuePair("geoNotId",pGeoNotId));
    		    nameValuePairs.add(new BasicNameValuePair("gcm_registration_id",gcmRegId));
    		    nameValuePairs.add(new BasicNameValuePair("key",key));
    		    
    		    pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    		    
    		    contactServer(pst);
    		    
    		}catch (Exception ex){
    		}
        }
    }
    
	/**
	 * Works like the GCM version but keeps no messages: a success status sets outStatus to 1,
	 * while an error status or an exception sets -1. The reader is closed again in finally with
	 * errors ignored, and the per-call client is shut down.
	 */
	public boolean contactServer(HttpPost pst){
    	boolean retVal = false;
    	 
    	
        String resp = "";
        GlobalVars gv = ((GlobalVars)this.context.getApplicationContext());
        DefaultHttpClient client = new DefaultHttpClient();
        BufferedReader buffer = null;
        try {
            HttpResponse execute = client.execute(pst);
            InputStream content = execute.getEntity().getContent();
            buffer = new BufferedReader(
                    new InputStreamReader(content));
            String s = "";
            while ((s = buffer.readLine()) != null) {
                resp += s;
            }
            buffer.close();
            
            JSONObject wholeJson = new JSONObject(resp);
            
            String status = "";
            status = wholeJson.getString("status");
            
            if(status.toLowerCase().equals(gv.getJsonSuccessStatus())){// Request was successful
            	retVal = true;
            	outStatus = 1;            	            		            	
            }
            else if(status.toLowerCase().equals(gv.getJsonErrorStatus())){ // Request failed
            	String errMsg = wholeJson.getString("message");
            	outStatus = -1;
            }
        } catch (Exception e) {
        	outStatus = -1;            	
        	retVal = false;
        } finally {
        	if (buffer != null) {
        		try { buffer.close(); } catch (Exception e) { }
        	}
        	client.getConnectionManager().shutdown();
        }
    	
    	
    	return retVal;
    }
	
	private class StopGeoNotAsyncTask extends AsyncTask<String, Void, String> {
		private final int taskGnId;
		private final PowerManager.WakeLock wakeLock;

		StopGeoNotAsyncTask(int taskGnId, PowerManager.WakeLock wakeLock) {
			this.taskGnId = taskGnId;
			this.wakeLock = wakeLock;
		}

		@Override
		protected String doInBackground(String... stuff) {
			String response = "";
			try{
				String gnIdStr;
				
				if(stuff.length>0){
						gnIdStr = stuff[0];
						// outStatus is reset before the request, so a success left over from an
						// earlier call cannot be reported for this id.
						outStatus = -1;
						sendGeoNotToSrv(gnIdStr);
						response = String.valueOf(outStatus);
				}
				
			} catch (Exception e) {
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// The lock is released before the result is parsed, so a parse failure cannot skip the
			// release.
			if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
			try {
				// An empty result, from a call with no arguments, makes parseInt throw, and the
				// exception is caught. Only "1" leads to a last-fired update.
				switch(Integer.parseInt(result)){
					case 1:
						GlobalVars gv = ((GlobalVars)context.getApplicationContext());
						// The record is reloaded by the id captured at construction rather than by
						// the shared gnId field, which a later notification may already have
						// changed.
						GeoNot gn = Utility.getGeoNotFromDb(gv, taskGnId);
		            	if(gn!=null) Utility.updateLfo(gv, gn);						
						break;					
				}				
			} catch (Exception ex) {
				
			} 
		}
	}
}
