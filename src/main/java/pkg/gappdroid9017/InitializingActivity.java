/*
 * Runs the launch sequence. It checks the network, asks the server whether the app is active, and
 * loads the server's configuration into the GlobalVars application object. It then confirms or
 * creates the locally stored user and finally opens the configured start activity, asks the user
 * to pick an outlet, or routes to a no-network, inactive, key-entry or outdated screen. Each
 * server call runs in an AsyncTask: doInBackground records a result code in the shared outStatus
 * field, and onPostExecute switches on that code to start the next stage. Geo notifications from
 * the server become geofences through a Play services LocationClient, whose connection also
 * supplies the location used to list nearby outlets.
 */
package pkg.gappdroid9017;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the Play services connection, connection-failure, geofence-result and location
 * callbacks itself, so the same instance is passed as every listener when the LocationClient is
 * built and when geofences and location updates are requested.
 */
public class InitializingActivity extends Activity implements 
GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener, 
LocationClient.OnAddGeofencesResultListener, LocationListener
{
	/**
	 * Holds the activity as a Context so anonymous listeners and Utility calls can refer to it
	 * without qualifying this.
	 */
	final Context appContext = this;
	/**
	 * Result code shared between background work and onPostExecute. -1 means app inactive or
	 * failure, 0 key not entered, 1 app active or key entered, 2 login succeeded, 3 login failed.
	 * Each task's switch reads only the codes its own stage sets.
	 */
	int outStatus = -1;
	/**
	 * Accumulates diagnostic text from each stage and is appended, never reset, so alerts show
	 * every message gathered so far.
	 */
	String outMsg = "";
	/**
	 * Filled by gcmRegIdExists from the stored row and then sent by verifyLogin as
	 * gcm_registration_id.
	 */
	String existingGCMRegId = "";
	/**
	 * Set by setSo when the server deactivates versions older than this build;
	 * CheckIfAppIsActiveAsyncTask then shows outdatedText instead of continuing.
	 */
	boolean appOutdated = false;
	String outdatedText = "";
	Button btnGm;
	ImageView gd_overlay;
	SharedPreferences.Editor mEditor;
	SharedPreferences mPrefs;

	/**
	 * Persisted under KEY_UPDATES_ON in onPause and restored in onResume; when true, onConnected
	 * also subscribes to continuous location updates.
	 */
	boolean mUpdatesRequested;
	/**
	 * Index into whichever outlet list the dialog currently shows, so it must be read against the
	 * same list that built the dialog.
	 */
	int selectedItemIndex = 0;
	/**
	 * Kept so outletSelected can dismiss the dialog that getOutletDialog built and
	 * displayOutletSelectDialog showed.
	 */
	AlertDialog outletDialog;
	
	/**
	 * -999.99 is a sentinel for no fix yet; checks treat a coordinate as usable only when it
	 * compares greater than -500.0, which every real latitude and longitude does.
	 */
	Double currLat = new Double(-999.99);
	Double currLong = new Double(-999.99);
	/**
	 * Recomputed by each getOutletDialog call; it decides whether the nearby list and the second
	 * dialog button exist.
	 */
	boolean nearbyOutletsPresent = false;
	ArrayList<Outlet> nearbyOutlets = new ArrayList<Outlet>();
	/**
	 * True when the user asked for the full outlet list instead of the nearby one; toggled by the
	 * dialog's negative button.
	 */
	boolean allOutlets = false;
	
	/**
	 * Geo notifications read back from the local database, from which createGeofences builds one
	 * geofence each.
	 */
	ArrayList<GeoNot> geoNots;
	
	private static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 1;
	/**
	 * 1000 ms per second times 1 second gives a 1000 ms update interval; FASTEST_INTERVAL below
	 * works out the same way.
	 */
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
	LocationRequest mLocationRequest;
	/**
	 * Maps each geofence id string to its SimpleGeofence; rebuilt from scratch by createGeofences.
	 */
	private SimpleGeofenceStore mGeofenceStorage;
	/**
	 * Geofences handed to LocationClient.addGeofences once the client reports onConnected.
	 */
	List<Geofence> mCurrentGeofences;
	private LocationClient mLocationClient;
	/**
	 * Guards against a second connect while one is pending; cleared by the geofence result, a
	 * connection failure or a disconnect.
	 */
	private boolean mInProgress;
	private SimpleGeofence mUIGeofence1;
  	/**
  	 * Set in onConnected; updateLoc reads the last location only after it is true.
  	 */
  	boolean connected;
  	/**
  	 * Broadcast PendingIntent passed with the geofences so transitions are delivered to a receiver
  	 * for that action.
  	 */
  	private PendingIntent mTransitionPendingIntent;

	/**
	 * Prepares preferences and the location request, wires the web button, clears the page history
	 * kept in GlobalVars, and then starts either the server check chain or the no-network screen.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initializing);
        // Mode 0 is private to this app; the editor is kept to persist KEY_UPDATES_ON in onPause
        // and onResume.
        mPrefs = getSharedPreferences("SharedPreferences", 0);
        mEditor = mPrefs.edit();
        mLocationRequest = LocationRequest.create();
        connected = false;
        // High accuracy with 1000 ms for both the normal and fastest interval; used only if
        // mUpdatesRequested is true when the client connects.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mUpdatesRequested = false;
        btnGm = (Button) findViewById(R.id.btnGm);
        btnGm.setOnClickListener(new View.OnClickListener() 
		{
			 @Override
               public void onClick(View v) 
			   {
	            	// The button opens a fixed web page in whatever app handles ACTION_VIEW for
	            	// that URI.
	            	Uri uri = Uri.parse("http://www.vendor-site.example"); 
	            	Intent gappmob_intent = new Intent(Intent.ACTION_VIEW, uri);
	            	startActivity(gappmob_intent);
	             }
	    });
        GlobalVars gv = (GlobalVars) getApplication();
        // Clears the page history kept in GlobalVars so navigation starts fresh from this launch
        // screen.
        gv.clearBackPages();
        
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        
        // checkoutIfAppropriate runs synchronously before the server check starts, so a stale
        // check-in is cleared before any later step reads the user.
        boolean netUp = Utility.networkUp(appContext);
        if(netUp)
        {
        	checkoutIfAppropriate();
        	callIsAppActiveAsyncTask();
        }
        else
        {
        	// With no network no server call is attempted; the activity is replaced by the
        	// no-network screen.
        	noNetwork();
        }
    }
	
	//***************************************************************************
	// Open activity for no network
	//***************************************************************************
	public void noNetwork()
	{
	      // NEW_TASK with CLEAR_TOP plus finish() removes this screen so back does not return to
	      // it; appInactive, keyNotEntered and loadStartingActivity follow the same pattern.
	      Intent intent = new Intent(Intent.ACTION_VIEW);
	      intent.setClassName("pkg.gappdroid9017", NoNetworkActivity.class.getName());
	      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      startActivity(intent);
	      this.finish();
	}
	
	//***************************************************************************
	// Call Async task to determine if app is active
	//***************************************************************************
	public void callIsAppActiveAsyncTask()
	{
		// The single empty string argument is ignored by doInBackground; the task reads everything
		// from GlobalVars.
		CheckIfAppIsActiveAsyncTask task = new CheckIfAppIsActiveAsyncTask();
	    task.execute(new String[] { "" });		
	}
	
	//***************************************************************************
	// Check if app requires security or not
	//***************************************************************************
	public void checkForSecurity()
	{
		boolean nsec = GlobalVars.noSecurity;
		if(nsec)
		{
			// Besides returning whether a row exists, this loads the stored row into GlobalVars as
			// the current user.
			boolean usrPresentInDb = usrEntryPresentInDb();
			if(!usrPresentInDb)
			{
				setupUser();
			}
			checkForMultiOutlet();
		}
		else
		{
			callAsyncTask();
		}
	}
	
	//***************************************************************************
	// No security so no user details will be known - Add it to db
	//***************************************************************************
	public void setupUser()
	{
		// Builds a placeholder user with no key or number and stores it both in GlobalVars and in
		// the database.
		int appId = ((GlobalVars)getApplication()).APP_ID;
		String email = UserEmailFetcher.getEmail(appContext);
		if(email != null)
		{
			email = UserEmailFetcher.getEmail(appContext);
		}
		boolean smo = ((GlobalVars)getApplication()).getSMO();
		// Arguments follow the order read back in usrEntryPresentInDb. selectedOutlet is -1 and
		// checkedIn false with lastCheckedInTime 0, so checkForMultiOutlet finds no stored outlet
		// (-1 is not > 0) and shows the selection dialog when the smo flag is set.
		User usr = new User(-1, appId, "", "", "", "", "", "", false, smo, -1, false, 0L, "");
		((GlobalVars)getApplication()).setUser(usr);
		updateDB();
	}
	
	/**
	 * Replaces the database row for the current user's appId with the fields of the user held in
	 * GlobalVars, first making sure the table exists with the current schema. It closes the
	 * database at the end.
	 */
	public void updateDB()
	{
		User usr = ((GlobalVars)getApplication()).getUser_2();
		
		String mno = usr.mobileNumber;
		int appId = usr.appId;
		String key = usr.key;
		String alias = "";
		String regId = usr.gcmRegId;
		// The table stores booleans as integers that readers compare with 1, so each flag is
		// mapped to 1 or 0 before binding.
		int regIdSent;
		if(usr.gcmRegIdSentToServer)
		{
			regIdSent = 1;
		}
		else
		{
			regIdSent = 0;
		}
		int smo;
		if(usr.supportsMultipleOutlets)
		{
			smo = 1;
		}
		else
		{
			smo = 0;
		}
		int selectedO = usr.selectedOutlet;
		int checkedIn;
		if(usr.checkedIn)
		{
			checkedIn = 1;
		}
		else
		{
			checkedIn = 0;
		}
		long lastCheckedInTime = usr.lastCheckedInTime;
		String tabName = usr.tableName;

		String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
		

		SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB();

		boolean tblPresent = false;
        // A row from sqlite_master means the table already exists; only then does its column
        // layout need checking.
        Cursor cur = gdDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + usrTable + "';", null);
        if (cur != null && cur.moveToFirst()) 
        {
            do 
            {
                String tn = cur.getString(cur.getColumnIndex("name"));
                tblPresent = true;
            } while (cur.moveToNext());
        }
        cur.close();
        if(tblPresent)
		{
			boolean dropTable = false;
			Cursor dbCursor = gdDB.query(usrTable, null, null, null, null, null, null); 
			if(dbCursor != null) 
	        {                 
				String [] columnNames = dbCursor.getColumnNames();				
				// The current layout has 14 columns, from _id through gcmRegIdSentToServer. A
				// table left by an older layout with, say, 13 columns is dropped and recreated
				// empty by the CREATE below, losing its stored user.
				dropTable = (columnNames != null ? columnNames.length < 14 : true);                     
			}
			if(dropTable)
			{
				Log.w("GD", "Dropping table " + usrTable);
				gdDB.execSQL("DROP TABLE IF EXISTS " + usrTable + ";");
			}
			dbCursor.close();
		}
		// IF NOT EXISTS makes this a no-op when the table survived the check and a fresh create
		// after a drop or first install.
		String sqlStmt = "CREATE TABLE IF NOT EXISTS " + usrTable
				  + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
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
		gdDB.execSQL(sqlStmt);
		
		// Deleting before inserting keeps one row per appId. For example, saving appId 7 twice
		// leaves a single row holding the later values.
		String delSqlStmt = "DELETE FROM  " + usrTable + " WHERE appId = " + appId + ";";
		gdDB.execSQL(delSqlStmt);
		
		// Eleven placeholders bound in the listed column order; address and customField1 are not
		// listed, so the new row holds NULL for them.
		String sqlStmt2 = "INSERT INTO " + usrTable + " (appId,mobileNumber,key,alias,gcmRegId," 
						+ "gcmRegIdSentToServer,supportsMultipleOutlets,selectedOutlet,checkedIn,lastCheckedInTime,tableName) VALUES "
						+ "(?,?,?,?,?,?,?,?,?,?,?);";
		gdDB.execSQL(sqlStmt2, new Object[] { appId, mno, key, alias, regId, regIdSent, smo, selectedO, checkedIn,
						lastCheckedInTime, tabName });

		((GlobalVars)getApplication()).closeGdDB();
	}
	
	//***************************************************************************
	// Verify User
	//***************************************************************************
	private class VerifyDbKeyAsyncTask extends AsyncTask<String, Void, String> 
	{
		/**
		 * Runs verifyLogin off the UI thread; contactServer inside it leaves 2 or 3 in outStatus,
		 * or an exception here leaves -1.
		 */
		@Override
		protected String doInBackground(String... nothing) 
		{
			String response = "";
			try
			{
				//Verify with web service
				verifyLogin();
			}
			catch(Exception e)
			{
				// -1 is not handled by the switch in onPostExecute, so this path ends in the
				// generic alert.
				outStatus = -1;
				outMsg = outMsg + "Exception occurred in InitializingActivity.VerifyDbKeyAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) 
		{ 
			try
			{
				// 2 moves on to outlet handling. 3, set for a rejected key and for any failure
				// talking to the server, deletes the stored user and sends the user to key entry.
				switch(outStatus)
				{
					case 2: //Login succeeded
						checkForMultiOutlet();
						break;
					case 3: //Login failed
						clearUserData();
						keyNotEntered();
						break;
					default:
						showAlert("Invalid status returned by InitializingActivity.VerifyDbKeyAsyncTask.onPostExecute() - " + 
						outStatus + ".\n\n msg = " + outMsg);
						break;
				}
			}
			catch(Exception ex)
			{
				showAlert("Exception occurred in InitializingActivity.VerifyDbKeyAsyncTask.onPostExecute() - " + ex.getMessage() + 
				".\n\n msg = " + outMsg);
			}
		}
	}

	//***************************************************************************
	// Verify App
	//***************************************************************************
	private class CheckIfAppIsActiveAsyncTask extends AsyncTask<String, Void, String> 
	{
		/**
		 * Runs the isAppActive request off the UI thread; checkIfAppActive catches its own
		 * exceptions, so outStatus is -1 or 1 when onPostExecute reads it.
		 */
		@Override
		protected String doInBackground(String... nothing) 
		{
			String response = "";
			try
			{
				//Check activity with web service
				checkIfAppActive();
			}
			catch(Exception e)
			{
				showAlert("Exception occurred in InitializingActivity.CheckIfAppIsActiveAsyncTask.doInBackground() - " + e.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) 
		{ 
			try
			{
				// -1, from an error status or a failed request, opens the inactive screen. 1
				// continues. Any other value does nothing and leaves this screen showing.
				switch(outStatus)
				{
					case -1: //App not active
						appInactive();
						break;
					case 1:
						// appOutdated was set by setSo during contactServer2, so it is current by
						// the time this runs on the UI thread.
						if(appOutdated)
						{
							appIsOutdated();
						}
						else
						{
							checkForSecurity();
						}
						break;
					default:
						break;
				}
			}
			catch(Exception ex)
			{
				showAlert("Exception occurred in InitializingActivity.CheckIfAppIsActiveAsyncTask.onPostExecute() - " + ex.getMessage());
			}
		}
	}
	
	//***************************************************************************
    //* Clear user details
    //***************************************************************************
	public void clearUserData()
	{
		// Removes the stored row for this app and drops the in-memory user, so the next launch's
		// usrEntryPresentInDb finds nothing and key entry is required again.
		SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB();
		String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
		int aid = ((GlobalVars)getApplication()).APP_ID;
		String delSqlStmt = "DELETE FROM  " + usrTable + " WHERE appId = " + aid + ";";
		gdDB.execSQL(delSqlStmt);
		((GlobalVars)getApplication()).closeGdDB();
		User usr = null;
		((GlobalVars)getApplication()).setUser(usr);
	}
	
	//***************************************************************************
	// Open activity for app inactive
	//***************************************************************************
	public void appInactive()
	{
		// Replaces this screen with the inactive-app screen; finish() keeps back from returning
		// here.
		Intent intent = new Intent(Intent.ACTION_VIEW);
      	intent.setClassName("pkg.gappdroid9017", AppInactiveActivity.class.getName());
      	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    	this.finish();		
	}
	
	//***************************************************************************
    //* Show alert with msg
    //***************************************************************************
	public void showAlert(String msg)
    {
		// Shows the generic g_err_msg resource text in a dialog that cannot be cancelled by back
		// or outside touches; its Ok button is the only way out and it closes this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		String msg2 = getResources().getString(R.string.g_err_msg);
		builder.setMessage(msg2)
		       .setCancelable(false)
		       .setNegativeButton("Ok", new DialogInterface.OnClickListener()
		    	{
		           public void onClick(DialogInterface dialog, int id) 
		           {
		                dialog.cancel();
		       			InitializingActivity.this.finish();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
    }
	
	//***************************************************************************
	// Back clicked
	//***************************************************************************
	public void backClicked()
	{
		// Asks for confirmation before leaving; yes finishes the activity and no just dismisses
		// the dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.bk_title)
				.setMessage(R.string.bk_txt)
				.setPositiveButton(R.string.bk_yes, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						InitializingActivity.this.finish();
					}
				})
				.setNegativeButton(R.string.bk_no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// do nothing
					}
				}).show();	
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back is consumed and replaced by the confirmation dialog; every other key is reported as
	    // not handled.
	    boolean isDown = false;		
	    if(keyCode == KeyEvent.KEYCODE_BACK) 
	    {
	        backClicked();
	        isDown = true;
	    }
	    return isDown;
	}

	//***************************************************************************
    //* If user is entered, we can proceed to the home page
    //***************************************************************************
	public void loadStartingActivity()
    {
    	// Chooses the activity to open after initialisation, normally the one setSo stored, unless
    	// the launch came from a push notification, and then replaces this screen with it.
    	String stActivity;
    	((GlobalVars)getApplication()).setPostOperation(2);
      	Intent intent = new Intent(Intent.ACTION_VIEW);
      	stActivity = ((GlobalVars)getApplication()).getStartActivity();
      	// The static GCM fields are set elsewhere when the app is opened from a notification; they
      	// redirect to that notification's destination.
      	if(GlobalVars.invokedFromGCMNot)
      	{
      		String startActivity;
      		startActivity = GlobalVars.gcmNotDest;
      		// The destination is compared trimmed and lower-cased, so " Posts " matches. The
      		// notification's post operation is applied, and the specific post id only when that
      		// operation is 1.
      		if(startActivity.trim().toLowerCase().equals("posts"))
      		{
        		((GlobalVars)getApplication()).setPostOperation(GlobalVars.gcmPostOperation);
        		if(GlobalVars.gcmPostOperation == 1)
        		{
        			((GlobalVars)getApplication()).setSpecificPostId(GlobalVars.gcmNotDPid);
        		}
      		}
	      	String sAct = Utility.getActivityName(startActivity);
	      	// Activity names are resolved relative to the package, for example a resolved name of
	      	// HomeActivity becomes pkg.gappdroid9017.HomeActivity.
	      	stActivity = "pkg.gappdroid9017." + sAct;
	      	// Resetting the statics means a later call uses the configured start activity instead
	      	// of replaying the same notification.
	      	GlobalVars.invokedFromGCMNot = false;
	      	GlobalVars.gcmNotDest = "alerts";
	      	GlobalVars.gcmNotDPid = -1;
	      	GlobalVars.gcmPostOperation = -1;
      	}
      	intent.setClassName("pkg.gappdroid9017", stActivity);
      	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    	this.finish();
    }

	//***************************************************************************
    //* If key is not present in the db, we should ask the user to enter a key
    //***************************************************************************
	public void keyNotEntered()
    {
      	// Replaces this screen with key entry; reached when no row is stored or the server
      	// rejected the stored key.
      	Intent intent = new Intent(Intent.ACTION_VIEW);
      	intent.setClassName("pkg.gappdroid9017", EnterKeyActivity.class.getName());
      	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    	this.finish();
    }

	//***************************************************************************
    //* If key is present in the db, verify it with the server
    //***************************************************************************
	public void keyEntered()
    {
		// Starts server verification of the stored key; the user must already be in GlobalVars
		// because verifyLogin reads it.
		VerifyDbKeyAsyncTask task = new VerifyDbKeyAsyncTask();
	    task.execute(new String[] { "" });
    }
	
	//***************************************************************************
    // Call Async Task
    //***************************************************************************
	public void callAsyncTask()
	{
		// Starts the key-status check that decides between key entry and server verification.
		InitializeAsyncTask task = new InitializeAsyncTask();
	    task.execute(new String[] { "" });
		
	}

	private class InitializeAsyncTask extends AsyncTask<String, Void, String> 
	{
		/**
		 * verifyKeyStatus reads the database off the UI thread and sets outStatus to 0 or 1, or -1
		 * on exception.
		 */
		@Override
		protected String doInBackground(String... nothing) 
		{
			String response = "";
			try
			{
				//Get Key Status
				verifyKeyStatus();
			}
			catch(Exception e)
			{
				outStatus = -1;
				outMsg = outMsg + "Exception occurred in InitializingActivity.InitializeAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) 
		{ 
			try
			{
				// 0 opens key entry, 1 verifies the stored key with the server, and anything else,
				// including -1 from an exception, shows the generic alert.
				switch(outStatus)
				{
					case 0: //Key not entered
						keyNotEntered();
						break;
					case 1: //Key entered
						keyEntered();
						break;
					default:
						showAlert("Invalid status returned by InitializingActivity.InitializeAsyncTask.onPostExecute() - " + 
						outStatus + ".\n\n msg = " + outMsg);
						break;
				}
			}
			catch(Exception ex)
			{
				showAlert("Exception occurred in InitializingActivity.InitializeAsyncTask.onPostExecute() - " + ex.getMessage() + 
				".\n\n msg = " + outMsg);
			}
		}
	}

	//***************************************************************************
    //* Verify if an entry has been made to the db about app key
    //***************************************************************************
	public void verifyKeyStatus()
	{
		// Sets outStatus for InitializeAsyncTask; as a side effect usrEntryPresentInDb loads the
		// stored user into GlobalVars.
		boolean usrExists = usrEntryPresentInDb();
		if(usrExists)
		{
			outStatus = 1; //Key has been entered
		}
		else
		{
			outStatus = 0; //Key has not been entered
		}
	}
	
	//***************************************************************************
    //* Check whether or not a user entry is present in the local database
    //***************************************************************************
	public boolean usrEntryPresentInDb()
	{
		// Ensures the user table exists with the current layout, then loads this app's row into
		// GlobalVars. It returns true only when a row was found. Any exception closes the cursor
		// and database and returns the value reached so far.
		boolean retVal = false;
		Cursor c = null;
		try
		{
			String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
			SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB();
			int appId = ((GlobalVars)getApplication()).APP_ID;

			boolean tblPresent = false;
	        // Same layout check as in updateDB: a table with fewer than 14 columns is dropped so
	        // the CREATE below rebuilds it.
	        Cursor cur = gdDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + usrTable + "';", null);
	        if (cur != null && cur.moveToFirst()) 
	        {
	        	do {
	        		String tn = cur.getString(cur.getColumnIndex("name"));
	        		tblPresent = true;
	        	} while (cur.moveToNext());
	        }
	        cur.close(); 
	        if(tblPresent)
	        {
				boolean dropTable = false;
				Cursor dbCursor = gdDB.query(usrTable, null, null, null, null, null, null); 
				if(dbCursor != null) 
		        {                 
					String [] columnNames = dbCursor.getColumnNames();				
					dropTable = (columnNames != null ? columnNames.length < 14 : true);                     
				}
				if(dropTable)
				{
					Log.w("GD", "Dropping table " + usrTable);
					gdDB.execSQL("DROP TABLE IF EXISTS " + usrTable + ";");
				}
				dbCursor.close();
	        }
			// Creating the table here means the SELECT below works on a first install and simply
			// finds no row.
			String sqlStmt = "CREATE TABLE IF NOT EXISTS " + usrTable
							  + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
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
			gdDB.execSQL(sqlStmt);
			
			// LIMIT 1 means the loop body runs at most once, loading the first row for this appId.
			String sqlStmt2 = "SELECT * FROM " + usrTable + " where appId = " + appId + " LIMIT 1;";
			c = gdDB.rawQuery(sqlStmt2, null);
	
			if (c != null ) 
			{
			    if (c.moveToFirst()) 
				{
			        do 
					{
					    int existingId = c.getInt(c.getColumnIndex("_id"));
					    int existingAppId = c.getInt(c.getColumnIndex("appId"));
					    String existingMno = c.getString(c.getColumnIndex("mobileNumber"));
					    String existingKey = c.getString(c.getColumnIndex("key"));
					    String existingAlias = c.getString(c.getColumnIndex("alias"));
					    String existingAddr = c.getString(c.getColumnIndex("address"));
					    String existingCF1 = c.getString(c.getColumnIndex("customField1"));
					    int tmpSmo = c.getInt(c.getColumnIndex("supportsMultipleOutlets"));
					    // Flags come back as integers; only 1 counts as true, so 0 or any other
					    // stored value reads as false.
					    boolean existingSmo = (tmpSmo == 1);
					    int existingSelectedOtlt = c.getInt(c.getColumnIndex("selectedOutlet"));
					    int tmpCi = c.getInt(c.getColumnIndex("checkedIn"));
					    boolean cIn = (tmpCi == 1);
					    long lastCInTime = c.getLong(c.getColumnIndex("lastCheckedInTime"));
					    String tabName = c.getString(c.getColumnIndex("tableName"));
					    String existingGcmRegId;
					    // A NULL registration id is turned into an empty string so later code gets
					    // a non-null value.
					    if(c.getString(c.getColumnIndex("gcmRegId")) == null)
					    {
					    	existingGcmRegId = "";
					    }
					    else
					    {
					    	existingGcmRegId = c.getString(c.getColumnIndex("gcmRegId"));
					    }
					    int tmpGcmRegIdSent = c.getInt(c.getColumnIndex("gcmRegIdSentToServer"));
					    boolean gcmRegIdSent = (tmpGcmRegIdSent == 1);
						User usr = new User(existingId, existingAppId, existingMno, existingKey, 
											existingAlias, existingAddr, existingCF1, existingGcmRegId, 
											gcmRegIdSent, existingSmo, existingSelectedOtlt, cIn, lastCInTime, tabName);
						((GlobalVars)getApplication()).setUser(usr);
						// Reached only after a row was read and set as the current user.
						retVal = true;
			        } while (c.moveToNext());
			    }
			}
			c.close();
			((GlobalVars)getApplication()).closeGdDB();
		}
		catch(Exception e)
		{
			// The cursor may still be null if the failure came before the query; the database is
			// closed either way.
			if(c != null)
			{
				c.close();
			}
			((GlobalVars)getApplication()).closeGdDB();
		}
		
		return retVal;
	}

	
	//***************************************************************************
    //* Verify with server if key is valid
    //***************************************************************************
	public void verifyLogin()
	{
		// Posts the stored app id and key to the login endpoint, adding the stored GCM
		// registration id when one is present. The result reaches outStatus through contactServer.
		User usr = ((GlobalVars)getApplication()).getUser_2();
		int appId = usr.appId;
		String key = usr.key;
		String requestUrl = "http://" + ((GlobalVars)getApplication()).getServerUrl() 
					+ "/index.php?r=appJSON/login";
		HttpPost pst = new HttpPost(requestUrl);
		try 
		{
			// When a stored id exists it is also copied into the in-memory user so the session
			// carries it.
			boolean gcmRegIdExists = gcmRegIdExists(appId, key);
			int nameValuePairsSz;
			if(gcmRegIdExists)
			{
				// List capacity matches the number of pairs added: three with a registration id,
				// two without.
				nameValuePairsSz = 3;
				usr.gcmRegId = existingGCMRegId;
				((GlobalVars)getApplication()).setUser(usr);
			}
			else
			{
				nameValuePairsSz = 2;			
			}
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(nameValuePairsSz);
			nameValuePairs.add(new BasicNameValuePair("appid", Integer.toString(appId)));
			nameValuePairs.add(new BasicNameValuePair("key", key));
			if(gcmRegIdExists)
			{
				nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", existingGCMRegId));
			}
			// Pairs are sent URL-encoded in the POST body. An exception before contactServer runs
			// leaves outStatus at 1 from verifyKeyStatus, which VerifyDbKeyAsyncTask reports
			// through its default alert.
			pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			contactServer(pst);
		}
		catch(Exception e) 
		{
		}
	}
	
	//***************************************************************************
    //* Contact Server to check if key is valid
    //***************************************************************************
	public boolean contactServer(HttpPost pst)
	{
		// Sends the request, joins the response lines without separators and parses the result as
		// JSON. The lower-cased status is compared with the success and error strings from
		// GlobalVars: success sets 2 and error sets 3 with the translated message added to outMsg.
		// A status matching neither leaves outStatus unchanged.
		boolean retVal = false;
		String resp = "";
		DefaultHttpClient client = new DefaultHttpClient();

		try 
		{
			HttpResponse execute = client.execute(pst);
			InputStream content = execute.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) 
			{
				resp += s;
			}
			buffer.close();
			
			JSONObject wholeJson = new JSONObject(resp); //the entire document returned
			String status = wholeJson.getString("status");
			if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonSuccessStatus()))
			{
				retVal = true;
				outStatus = 2;
			}
			else if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonErrorStatus()))
			{
				// Utility.getJsonError turns the server's message into display text before it is
				// appended.
				String errMsg = wholeJson.getString("message");
				outStatus = 3;
				outMsg = outMsg + Utility.getJsonError(appContext, errMsg);
			}
		} 
		catch (Exception e) 
		{
			// Network or parse failures are treated like a rejected key, so the stored user is
			// cleared and key entry follows.
			outStatus = 3;
			outMsg = outMsg + "Exception occurred in InitializingActivity.contactServer() - " + e.getMessage();
			retVal = false;
		}
		finally
		{
			// Shutting down the connection manager releases the client's connections whether the
			// request succeeded or not.
			client.getConnectionManager().shutdown();
		}
		return retVal;
	}

	//***************************************************************************
    //* Contact Server to check if app is active
    //***************************************************************************
	public void checkIfAppActive()
	{
		// oid stays -1 unless the smo flag is set and an outlet is selected; for example, selected
		// outlet 12 sends oid=12.
		int oId = -1;
		int appId = ((GlobalVars)getApplication()).APP_ID;
		boolean smo = ((GlobalVars)getApplication()).getSMO();
		if(smo)
		{
			Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
			if(o != null)
			{
				oId = o.id;
			}
		}
		String requestUrl = "http://" + ((GlobalVars)getApplication()).getServerUrl() 
								+ "/index.php?r=appJSON/isAppActive";
		HttpPost pst = new HttpPost(requestUrl);
		try 
		{
			// Sends appid and oid as a URL-encoded form to the isAppActive endpoint; the result is
			// left in outStatus by contactServer2.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("appid", Integer.toString(appId)));
			nameValuePairs.add(new BasicNameValuePair("oid", Integer.toString(oId)));
			pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			contactServer2(pst);
		}
		catch(Exception e) 
		{ 
		}
	}
	
	//***************************************************************************
    //* Contact Server to check if app is active
    //***************************************************************************
	public boolean contactServer2(HttpPost pst)
	{
		// Same request handling as contactServer, but success sets 1 and loads the returned
		// configuration through setSo, while an error status or any exception sets -1.
		boolean retVal = false;
		String resp = "";
		DefaultHttpClient client = new DefaultHttpClient();

		try 
		{
			HttpResponse execute = client.execute(pst);
			InputStream content = execute.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) 
			{
				resp += s;
			}
			buffer.close();
			
			JSONObject wholeJson = new JSONObject(resp); //the entire resp
			String status = wholeJson.getString("status");
			if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonSuccessStatus()))
			{
				retVal = true;
				outStatus = 1;
				
				// Called before returning so the configuration and appOutdated are in place when
				// onPostExecute runs.
				setSo(wholeJson);
			}
			else if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonErrorStatus()))
			{
				// getString throws when message is missing, which the catch below also turns into
				// -1.
				wholeJson.getString("message");
				outStatus = -1;
			}
		}
		catch(Exception e) 
		{
			outStatus = -1;
			retVal = false;
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
		return retVal;
	}
	
	//***************************************************************************
    //* Set so in global variables
    //***************************************************************************
	public void setSo(JSONObject jObj)
	{
		// Reads optional configuration keys from the isAppActive response, starting from the
		// defaults declared here. It then stores every value in GlobalVars. Flag keys are strings
		// and count as true only when exactly "1", except so.
		boolean so = true;
        boolean haib = false;
		boolean smb = false;
		boolean smo = false;
		String startActivity = "home";
		String phone = "";
		boolean sci = false;
		int cir = -1;
		boolean le = false;
		String irte = "";
		List<String> emails;
		boolean appHasDashboard = false;
		String dbPage = "home";
		boolean hasMyw = false;
        String mywPg = "";
        String abt = "color";
        String abv = "activity_bg";
        String lt = "0.00";
        String lg = "0.00";
        int radius = -1;

        try
		{
			// so is true unless the server sends exactly "0"; for example "0" turns ordering off,
			// while "1", "yes" or an absent key leave it on.
			if (jObj.has("so"))
			{
				String sos = jObj.getString("so");
				so = !sos.equals("0");
			}
            if (jObj.has("hideAddItemBtn"))
            {
                String hb = jObj.getString("hideAddItemBtn");
                haib = hb.equals("1");
            }

            ((GlobalVars)getApplication()).clearBus();
			if (jObj.has("smb"))
			{
				String s = jObj.getString("smb");
				smb = s.equals("1");
			}
			if(smb)
			{
				if (jObj.has("businesses"))
				{
					// getString returns the nested value as JSON text, which new JSONArray parses
					// again; the outlets, tables, pages, images and geo notifications below are
					// read the same way.
					JSONArray bussArray = new JSONArray(jObj.getString("businesses"));
                    addBusinesses(bussArray);
				}
			}
			
			((GlobalVars)getApplication()).clearOutlets();
			if (jObj.has("smo"))
			{
				String s = jObj.getString("smo");
				smo = s.equals("1");
			}
			if(smo)
			{
				if (jObj.has("outlets"))
				{
					JSONArray outletArray = new JSONArray(jObj.getString("outlets"));
                    addOutlets(outletArray);
				}
			}
			if (jObj.has("restaurantTables"))
			{
				JSONArray tblArray = new JSONArray(jObj.getString("restaurantTables"));
				// getRestaurantTables returns the tables parsed before any bad entry, and the
				// global table list is replaced with them.
				ArrayList<RestaurantTable> rtbls = getRestaurantTables(tblArray);
				((GlobalVars)getApplication()).clearRestaurantTables();
				for(RestaurantTable rtbl : rtbls)
				{
					((GlobalVars)getApplication()).addRestaurantTable(rtbl);
				}
				((GlobalVars)getApplication()).getRestaurantTables();
			}
            if(jObj.has("dynamicPages"))
            {
                JSONArray dpArray = new JSONArray(jObj.getString("dynamicPages"));
                addDynamicPages(dpArray);
            }
            if(jObj.has("imageSwitcherImages"))
            {
                JSONArray isArray = new JSONArray(jObj.getString("imageSwitcherImages"));
                setupImageSwitcher(isArray);
            }
            if(jObj.has("geoNots"))
            {
                JSONArray gnArray = new JSONArray(jObj.getString("geoNots"));
                setupGeoNots(gnArray);
            }
            if (jObj.has("startActivity"))
			{
				startActivity = jObj.getString("startActivity");
			}
			if (jObj.has("phone"))
			{
				phone = jObj.getString("phone");
			}

			if (jObj.has("supportsCheckin"))
			{
				String cIn = jObj.getString("supportsCheckin");
				sci = cIn.equals("1");
			}
			if (jObj.has("checkinRadius"))
			{
				String cR = jObj.getString("checkinRadius");
				// A non-numeric radius such as "abc" falls back to -1 instead of aborting the
				// remaining keys.
				try
				{
					cir = Integer.parseInt(cR);
				}
				catch(Exception e)
				{
					cir = -1;
				}
			}
			if (jObj.has("loyaltyEnabled"))
			{
				String l = jObj.getString("loyaltyEnabled");
				le = l.equals("1");
			}			
			if (jObj.has("inRestaurantTabEmailIds"))
			{
				irte = jObj.getString("inRestaurantTabEmailIds");
			}
			if (jObj.has("hasMyw"))
			{
				String hm = jObj.getString("hasMyw");
				hasMyw = hm.equals("1");
			}
			if (jObj.has("mywPg"))
			{
				mywPg = jObj.getString("mywPg");
			}
			if (jObj.has("appHasDashboard"))
			{
				String aHDb  = jObj.getString("appHasDashboard");
				appHasDashboard = (aHDb.equals("1") ? true : false);
			}
			if (jObj.has("dashboardPage"))
			{
				dbPage = jObj.getString("dashboardPage");
			}
			if (jObj.has("activityBgType"))
			{
				abt = jObj.getString("activityBgType");
			}
			if (jObj.has("activityBgValue"))
			{
				abv = jObj.getString("activityBgValue");
			}
			if (jObj.has("gLat"))
			{
				lt = jObj.getString("gLat");
			}
			if (jObj.has("gLong"))
			{
				lg = jObj.getString("gLong");
			}
            if(jObj.has("gRadius"))
            {
                String r = jObj.getString("gRadius");
                try
                {
                    radius = Integer.parseInt(r);
                }
                catch(Exception e)
                {
                    radius = -1;
                }
            }
            // Compared with earlierThan when the server deactivates older versions. For example
            // versionCode 5 with earlierThan "7" marks the app outdated, and the deactivatedText
            // becomes the message shown.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int vCode = pinfo.versionCode;
            boolean dov = false;
            if(jObj.has("deactivateOlderVersions"))
            {
                dov = jObj.getString("deactivateOlderVersions").equals("1") ? true : false;
            }
            if(dov)
            {
                int et = -1;
                if(jObj.has("earlierThan"))
                {
                    // With earlierThan absent, et stays -1 and no non-negative version code is
                    // below it.
                    et = Integer.parseInt(jObj.getString("earlierThan"));
                }
                if(vCode < et)
                {
                    appOutdated = true;
                    if(jObj.has("deactivatedText"))
                    {
                        outdatedText = jObj.getString("deactivatedText");
                    }
                }
            }

        }
		catch(Exception e)
		{
		}
		((GlobalVars)getApplication()).setSupportsOrdering(so);
        ((GlobalVars)getApplication()).setHideAddItemBtn(haib);
		((GlobalVars)getApplication()).setSMB(smb);
		((GlobalVars)getApplication()).setSMO(smo);
		// The server's start page name is resolved to an activity class and qualified with the
		// package before being stored.
		String sAct = Utility.getActivityName(startActivity);
		String stActivity = "pkg.gappdroid9017." + sAct;
		((GlobalVars)getApplication()).setStartActivity(stActivity);
		((GlobalVars)getApplication()).setPhone(phone);
		
		((GlobalVars)getApplication()).setSupportsCheckedIn(sci);
		((GlobalVars)getApplication()).setCheckinRadius(cir);
		((GlobalVars)getApplication()).setLoyaltyEnabled(le);
		emails = Arrays.asList(irte.split("\\s*,\\s*"));
		for(String e : emails)
		{
			((GlobalVars)getApplication()).addInRestaurantTabEmailId(e);
		}
		((GlobalVars)getApplication()).setHasMyw(hasMyw);
        ((GlobalVars)getApplication()).setMywPg(mywPg);

		((GlobalVars)getApplication()).setAppHasDb(appHasDashboard);
		((GlobalVars)getApplication()).setDbPage(dbPage);

		((GlobalVars)getApplication()).setActivityBgType(abt);
		((GlobalVars)getApplication()).setActivityBgValue(abv);
		((GlobalVars)getApplication()).setLat(lt);
		((GlobalVars)getApplication()).setLng(lg);
        ((GlobalVars)getApplication()).setRadius(radius);
	}
	
	//***************************************************************************
    //* Get Businesses from json array and add to global variable
    //***************************************************************************
	public void addBusinesses(JSONArray bussArray)
	{
		// Replaces the global business list with the array's entries. getString throws for an
		// absent key and parseInt throws for a non-numeric id or sort order, and either ends the
		// loop through the catch, keeping the businesses already added and noting the failure in
		// outMsg.
		try
		{
	        ((GlobalVars)getApplication()).clearBus();
			if (bussArray.length() > 0         ) 
			{ 
				for (int i = 0; i < bussArray.length(); i++) 
			    { 
			        Business buss; 
		
			        JSONObject bussJ = bussArray.getJSONObject(i); 
			        
			        String bussId = (bussJ.getString("id") == null ? "-1" : bussJ.getString("id"));
			        String bussName = (bussJ.getString("name") == null ? "" : bussJ.getString("name"));
			        String bussAddr = (bussJ.getString("address") == null ? "" : bussJ.getString("address"));
			        String bussEmail = (bussJ.getString("emailIds") == null ? "" : bussJ.getString("emailIds"));
			        String bussPhone = (bussJ.getString("phoneNumbers") == null ? "" : bussJ.getString("phoneNumbers"));
			        String bussSms = (bussJ.getString("smsNumbers") == null ? "" : bussJ.getString("smsNumbers"));
			        String bussTimings = (bussJ.getString("timings") == null ? "" : bussJ.getString("timings"));
			        String bussInfo = (bussJ.getString("otherInfo") == null ? "" : bussJ.getString("otherInfo"));
			        String bussSortOrder = (bussJ.getString("sortOrder") == null ? "-1" : bussJ.getString("sortOrder"));
			        
					// id and sortOrder must parse as integers; the remaining fields are passed as
					// strings.
					buss = new Business(Integer.parseInt(bussId), 
			            			bussName,
			            			bussAddr, 
			            			bussEmail, 
			            			bussPhone,
									bussSms,
		                			bussTimings,
		                			bussInfo,
		                			Integer.parseInt(bussSortOrder));
		            ((GlobalVars)getApplication()).addBuss(buss);
		        } // End Loop 
			}
		}
		catch(Exception ex)
		{
			outMsg = outMsg + "Unhandled Exception occurred while adding Business in InitializingActivity.addBusinesses()\n";
			Log.w("GD", "Exception in addBusinesses() - " + ex.getMessage());
		}
	}
	
	//***************************************************************************
    //* Get Outlets from json array and add to global variable
    //***************************************************************************
	public void addOutlets(JSONArray outletArray)
	{
		// Replaces the global outlet list with parsed outlets, each carrying its coordinates,
		// radius, check-in settings, email ids and tables. As in addBusinesses, a missing required
		// key or non-numeric number ends the loop, keeping the outlets added so far.
		try
		{
	        ((GlobalVars)getApplication()).clearOutlets();
			if (outletArray.length() > 0         ) 
			{ 
				for (int i = 0; i < outletArray.length(); i++) 
			    { 
			        Outlet otlt; 
		
			        JSONObject outletJ = outletArray.getJSONObject(i); 
	
	
			        String outletId = (outletJ.getString("id") == null ? "-1" : outletJ.getString("id"));
			        String aId = (outletJ.getString("appId") == null ? "-1" : outletJ.getString("appId"));
			        String outletName = (outletJ.getString("name") == null ? "" : outletJ.getString("name"));
			        // Coordinates are optional and default to "0.00"; they stay strings and are
			        // handed to Outlet as received.
			        String lt = "0.00";
			        String lg = "0.00";
			        if(outletJ.has("gLat"))
			        {
			        	lt = outletJ.getString("gLat");
			        }
			        if(outletJ.has("gLong"))
			        {
			        	lg = outletJ.getString("gLong");
			        }
                    int rad = -1;
                    // An absent or blank radius gives -1; "250" gives 250, while a non-numeric
                    // value throws and ends the loop.
                    if(outletJ.has("gRadius"))
                    {
                        if(outletJ.getString("gRadius").trim().equals(""))
                        {
                            rad = -1;
                        }
                        else
                        {
                            rad = Integer.parseInt(outletJ.getString("gRadius"));
                        }
                    }
			        String ccy = (outletJ.getString("currency") == null ? "" : outletJ.getString("currency"));
			        String outletSo = (outletJ.getString("sortOrder") == null ? "-1" : outletJ.getString("sortOrder"));
				   	String ph = (outletJ.getString("phone") == null ? "" : outletJ.getString("phone"));
					boolean sci = false;
					String cIn = (outletJ.getString("supportsCheckin") == null ? "" : outletJ.getString("supportsCheckin"));
					// Check-in support is on only for "1" after trimming, so " 1 " counts but
					// "true" does not.
					sci = cIn.trim().equals("1");
					int cir = -1;
					if(outletJ.has("checkinRadius"))
					{
						String cR = outletJ.getString("checkinRadius");
						if(cR.trim().equals(""))
						{
							cir = -1;
						}
						else
						{
							cir = Integer.parseInt(outletJ.getString("checkinRadius"));
						}
					}
					List<String> emails;
					String irte = (outletJ.getString("inRestaurantTabEmailIds") == null ? "" : outletJ.getString("inRestaurantTabEmailIds"));
					boolean le = false;
					if(outletJ.has("loyaltyEnabled"))
					{
						String l = (outletJ.getString("loyaltyEnabled") == null ? "" : outletJ.getString("loyaltyEnabled"));
						le = l.trim().equals("1");
					}

			        otlt = new Outlet(Integer.parseInt(outletId), 
			            			  Integer.parseInt(aId), 
			            			  outletName, 
			            			  lt,
			            			  lg,
                                      rad, 
			            			  ccy, 
		        					  Integer.parseInt(outletSo),
		        					  ph,
	        						  sci,
	        						  cir,
	        						  le);
					
					// Same comma split as in setSo, here stored on the outlet itself.
					emails = Arrays.asList(irte.split("\\s*,\\s*"));
					for(String e : emails)
					{
						otlt.addInRestaurantTabEmailId(e);
					}
					
					if(outletJ.has("restaurantTables"))
					{
						JSONArray tblArray = new JSONArray(outletJ.getString("restaurantTables"));
						ArrayList<RestaurantTable> rtbls = getRestaurantTables(tblArray);
						// The outlet's own tables are cleared before the parsed ones are added.
						otlt.clearTables();
						for(RestaurantTable rtbl : rtbls)
						{
							otlt.addTable(rtbl);
						}
					}
					
			        ((GlobalVars)getApplication()).addOutlet(otlt);
		        } // End Loop 
			}
		}
		catch(Exception ex)
		{
			outMsg = outMsg + "Unhandled Exception occurred while adding Outlet in InitializingActivity.addOutlets()\n";
			Log.w("GD", "Exception in addOutlets() - " + ex.getMessage());
		}
	}
	
	//***************************************************************************
    //* Get ArrayList<RestaurantTable> from json array
    //***************************************************************************
	public ArrayList<RestaurantTable> getRestaurantTables(JSONArray tblArray)
	{
		// Builds a new list of tables; on a bad entry it returns those parsed before it, so
		// callers always get a list, possibly empty.
		ArrayList<RestaurantTable> retval = new ArrayList<RestaurantTable>();
		try
		{
	        
			if (tblArray.length() > 0         ) 
			{ 
				for (int i = 0; i < tblArray.length(); i++) 
			    { 
			        RestaurantTable rtbl; 
		
			        JSONObject tblJ = tblArray.getJSONObject(i); 
	
			        String tblId = (tblJ.getString("id") == null ? "-1" : tblJ.getString("id"));
			        String tno = (tblJ.getString("tableNumber") == null ? "-1" : tblJ.getString("tableNumber"));
			        String tnm = (tblJ.getString("name") == null ? "" : tblJ.getString("name"));
			        String tblSortOrder = (tblJ.getString("sortOrder") == null ? "-1" : tblJ.getString("sortOrder"));

			        // id, table number and sort order must be integers; a value such as "A1" ends
			        // parsing through the catch.
			        rtbl = new RestaurantTable(Integer.parseInt(tblId),
			        						Integer.parseInt(tno),
			        						tnm,
			            					Integer.parseInt(tblSortOrder));
					retval.add(rtbl);
		        } // End Loop 
			}
		}
		catch(Exception ex)
		{
			outMsg = outMsg + "Unhandled Exception occurred while adding RestaurantTable in InitializingActivity.getRestaurantTables()\n";
			Log.w("GD", "Exception in getRestaurantTables() - " + ex.getMessage());
		}
		return retval;
	}


	//***************************************************************************
    //* Get dynamic pages from json array and add to global variable
    //***************************************************************************
	public void addDynamicPages(JSONArray dpArray)
	{
		// Replaces the global dynamic page list. The id, appId, outletId and sortOrder are parsed
		// as integers, so an empty or non-numeric value ends the loop through the catch.
		try
		{
	        ((GlobalVars)getApplication()).clearDpages();
			if (dpArray.length() > 0         ) 
			{ 
				for (int i = 0; i < dpArray.length(); i++) 
			    { 
			        DynamicPage dp;
			        JSONObject dpJ = dpArray.getJSONObject(i);
			        String dpId = (dpJ.getString("id") == null ? "" : dpJ.getString("id"));
			        String ttl = (dpJ.getString("title") == null ? "" : dpJ.getString("title"));
			        String aId = (dpJ.getString("appId") == null ? "-1" : dpJ.getString("appId"));
			        String outletId = (dpJ.getString("outletId") == null ? "-1" : dpJ.getString("outletId"));
			        String sortOrder = (dpJ.getString("sortOrder") == null ? "-1" : dpJ.getString("sortOrder"));
			        
					dp = new DynamicPage(Integer.parseInt(dpId),
										Integer.parseInt(aId),
										Integer.parseInt(outletId),
			        					ttl,
			        					Integer.parseInt(sortOrder));
		            ((GlobalVars)getApplication()).addDpage(dp);
		        } // End Loop 
			}
		}
		catch(Exception ex)
		{
			outMsg = outMsg + "Unhandled Exception occurred while adding DynamicPage in InitializingActivity.addDynamicPages()\n";
			Log.w("GD", "Exception in addDynamicPages() - " + ex.getMessage());
		}
	}
	
	//***************************************************************************
	// Check if app has multiple outlets and whether or not it is present in db
	//***************************************************************************
	public void checkForMultiOutlet()
	{
		// Decides the final step. Without the smo flag the start activity opens directly. With it,
		// the user's stored outlet decides: if that outlet is among the loaded outlets, the start
		// activity opens, or the nearby check runs when a location fix exists. A missing or
		// unknown outlet shows the selection dialog.
		boolean loadStartingAct = false;
		
		boolean smo = ((GlobalVars)getApplication()).getSMO();
		if(smo)
		{
			User usr = ((GlobalVars)getApplication()).getUser_2();
			if(usr == null)
			{
				GlobalVars gv = ((GlobalVars)getApplication());
				// Falls back to reading the user from the database when none is held in
				// GlobalVars.
				usr = Utility.getUserFromDb(gv);
			}
			if(usr != null)
			{
				// Values of 0 or below, such as the -1 set by setupUser, mean no outlet has been
				// chosen.
				if(usr.selectedOutlet > 0) //Selected Outlet is present in db as selected
				{
					boolean ltItemValid = selectedOutletValid(usr.selectedOutlet);
					if(ltItemValid)
					{
						boolean geoAvailable = false;
						
						// Double.compare returns a positive value only when the coordinate exceeds
						// -500.0; the -999.99 sentinel gives a negative one, so both must hold a
						// real fix. Coordinates leave the sentinel only through updateLoc or
						// onLocationChanged, both driven by the LocationClient connection.
						int ltValid = Double.compare(currLat, -500.0);
				    	int lgValid = Double.compare(currLong, -500.0);
				    	if(ltValid > 0)
				    	{
				    		if(lgValid > 0)
				    		{
				    			geoAvailable = true;
				    		}
				    	}
				    	if(geoAvailable)
				    	{
				    		// seeIfOutletSwitchIsNeeded opens either the start activity or the
				    		// selection dialog itself, so loadStartingAct stays false here.
				    		seeIfOutletSwitchIsNeeded();
				    	}
				    	else
				    	{
				    		loadStartingAct = true;
				    	}
					}
					else
					{
						// The stored outlet no longer exists among the loaded outlets, so the user
						// must pick again, starting from the nearby list when there is one.
						allOutlets = false;
						displayOutletSelectDialog();
					}
				}
				else //Selected Outlet is not present in db as selected
				{
					allOutlets = false;
					displayOutletSelectDialog();
				}
			}
		}
		else
		{
			Log.w("GD", "Does not have multiple outlets");
			loadStartingAct = true;
		}
		if(loadStartingAct)
		{
			loadStartingActivity();
		}
	}

	public void displayOutletSelectDialog()
	{
		// The dialog is shown before styling because its buttons are looked up from the shown
		// dialog's view.
		outletDialog = getOutletDialog();
		outletDialog.show();
		//for button 1
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams.gravity = Gravity.CENTER;
		Button btn1 = (Button) outletDialog.findViewById(android.R.id.button1);
		// Side margins are added only when the second button exists, spacing the two buttons
		// apart.
		if(nearbyOutletsPresent)
		{
			lparams.setMargins(20, 0, 20, 0);
		}
		btn1.setLayoutParams(lparams);
		btn1.setBackgroundResource(R.drawable.btn_select_outlet);
		btn1.setTextColor(getResources().getColor(R.color.white));
		btn1.setTextSize(18);
			
		//for button 2
		if(nearbyOutletsPresent)
		{
			LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			lparams2.gravity = Gravity.CENTER;
			Button btn2 = (Button) outletDialog.findViewById(android.R.id.button2);
			btn2.setLayoutParams(lparams2);
			btn2.setBackgroundResource(R.drawable.btn_select_outlet);
			btn2.setTextColor(getResources().getColor(R.color.white));
			btn2.setTextSize(18);
		}
	}
	
	//***************************************************************************
	// Outlet Selection Dialog box
	//***************************************************************************
	public AlertDialog getOutletDialog() {

		// Builds the single-choice outlet dialog. The nearby list is used when a fix exists,
		// Utility.getNearbyOutlets finds at least one outlet, and the user has not asked for all
		// outlets; otherwise every loaded outlet is listed.
		nearbyOutletsPresent = false;
		final ArrayList<Outlet> oItems = ((GlobalVars)getApplication()).getOutlets();
		boolean geoAvailable = false;

		int ltValid = Double.compare(currLat, -500.0);
    	int lgValid = Double.compare(currLong, -500.0);
    	if(ltValid > 0)
    	{
    		if(lgValid > 0)
    		{
    			geoAvailable = true;
    		}
    	}				

    	if(geoAvailable)
    	{
			nearbyOutlets = Utility.getNearbyOutlets(oItems, currLat, currLong);
			if(nearbyOutlets.size() > 0)
			{
				nearbyOutletsPresent = true;
			}
	    }
		
		List<String> list = new ArrayList<String>();
		String ttl;
		// The full list is shown when requested or when nothing is nearby, so a missing location
		// fix always leads here.
		if(allOutlets || (!nearbyOutletsPresent))
		{
			ttl = getResources().getString(R.string.select_outlet);
			for(Outlet oi : oItems)
			{
				list.add(oi.name);
			}
		}
		else
		{
			ttl = getResources().getString(R.string.select_outlet_nearby);
			for(Outlet oi : nearbyOutlets)
			{
				// Nearby entries show the outlet name followed by its nearbyDistance value.
				list.add(oi.name + " " + oi.nearbyDistance);
			}
		}
		final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ttl);
		// The last chosen index is preselected; each tap only records the index, and the choice is
		// applied when Select is pressed.
		builder.setSingleChoiceItems(items, selectedItemIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectedItemIndex = which;
			}
		});
		builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				outletSelected();
			}
		});	
		// The negative button switches lists: "All Outlets" from the nearby list, "Outlets near
		// you" back from the full list. With no nearby outlets there is no negative button.
		if((!allOutlets) && (nearbyOutletsPresent))
		{
			builder.setNegativeButton("All Outlets", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					allOutletsClicked();
					dialog.dismiss();
				}
			});			
		}
		else if((allOutlets) && (nearbyOutletsPresent))
		{
			builder.setNegativeButton("Outlets near you", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					outletsNearYouClicked();
					dialog.dismiss();
				}
			});			
		}
		AlertDialog alert = builder.create();
		return alert;
	}
	
	//***************************************************************************
	// Outlet Selected
	//***************************************************************************
	public void outletSelected()
	{
		// Maps selectedItemIndex into the same list the dialog showed. For example, index 1 in the
		// nearby list takes nearbyOutlets.get(1). It saves that outlet as selected with check-in
		// cleared, then opens the start activity.
		if (selectedItemIndex >= 0) 
		{
			outletDialog.dismiss();
			int oId;
			if(nearbyOutletsPresent && !allOutlets)
			{
				oId = nearbyOutlets.get(selectedItemIndex).id;
			}
			else
			{
				oId = ((GlobalVars)getApplication()).getOutlets().get(selectedItemIndex).id;	
			}
			User usr =((GlobalVars)getApplication()).getUser_2();
			// Changing outlet cancels any check-in, which belonged to the previous outlet.
			usr.selectedOutlet = oId;
			usr.checkedIn = false;
			((GlobalVars)getApplication()).setUser(usr);
			((GlobalVars)getApplication()).getSelectedOutlet();
			// The choice is saved before leaving so the next launch finds a selected outlet in the
			// database.
			updateDB();
			loadStartingActivity();
		} 
		else 
		{
			Toast.makeText(getApplicationContext(), "You must select a Outlet", Toast.LENGTH_SHORT).show();
		}
	}

	public boolean selectedOutletValid(int selectedOutlet)
	{
		// Linear scan of the loaded outlets; true only when one has the given id, so an outlet
		// removed on the server reads as invalid.
		boolean retval = false;
		ArrayList<Outlet> otlts = ((GlobalVars)getApplication()).getOutlets();
		for(Outlet o : otlts)
		{
			if(o.id == selectedOutlet)
			{
				retval = true;
				break;
			}
		}
		return retval;
	}
	
	//***************************************************************************
	// Check if gcm Reg Id exists
	//***************************************************************************
	public boolean gcmRegIdExists(int appId, String key)
	{
		// Reads the stored registration id into existingGCMRegId. It counts as present only when
		// longer than one character and not the text "null". A NULL column makes length() throw
		// inside the try, which leaves the result false.
		boolean retVal = false;	
		SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB();
		String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
		String sqlStmt = "SELECT * FROM " + usrTable + " WHERE appId=" + appId + " LIMIT 1;";
		Cursor c = gdDB.rawQuery(sqlStmt, null);
		if (c != null ) 
		{
		    if (c.moveToFirst()) 
			{
		        do
				{
		        	try
		        	{
						existingGCMRegId = c.getString(c.getColumnIndex("gcmRegId"));
						if(existingGCMRegId.length() > 1)
						{
							if(!existingGCMRegId.toLowerCase().equals("null"))
							{
								retVal = true;
							}
						}
		        	}
		        	catch(Exception e)
		        	{
		        		
		        	}
		        } while (c.moveToNext());
		    }
		}
		c.close();
		((GlobalVars)getApplication()).closeGdDB();
		return retVal;
	}
	
	//***************************************************************************
	// All outlets clicked
	//***************************************************************************
	public void allOutletsClicked()
	{
		// Rebuilds the dialog showing every outlet; the current index is kept.
		allOutlets = true;
		displayOutletSelectDialog();
	}
	
	//***************************************************************************
	// Outlets near you clicked
	//***************************************************************************
	public void outletsNearYouClicked()
	{
		// Resets the index to 0 because the nearby list can be shorter than the full list, and an
		// index taken from the full list could fall outside it.
		selectedItemIndex = 0;
		allOutlets = false;
		displayOutletSelectDialog();
	}
	
	//***************************************************************************
	// Check if needed to switch outlet
	//***************************************************************************
	public void seeIfOutletSwitchIsNeeded()
	{
		// Opens the start activity unless the smo flag is set, the user is not near the selected
		// outlet, and some outlet is within reach. In that case it shows the nearby outlet dialog
		// instead.
		boolean ldStAct = true;
		boolean smo = ((GlobalVars)getApplication()).getSMO();
		if(smo)
		{
			Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
			if(o != null)
			{
				boolean nToOtlt = Utility.nearToOutlet(o, currLat, currLong);
				if(!nToOtlt)
				{
					ArrayList<Outlet> os = ((GlobalVars)getApplication()).getOutlets();
					boolean wrOOtlt = Utility.withinReachOfSomeOutlet(os, currLat, currLong);
					if(wrOOtlt)
					{
						ldStAct = false;
						allOutlets = false;
						displayOutletSelectDialog();
					}
				}
			}
		}
		if(ldStAct)
		{
			loadStartingActivity();
		}
	}
	
	//***************************************************************************
	// See if checkout is appropriate. If so, check out
	//***************************************************************************
	public void checkoutIfAppropriate()
	{
		// Clears a check-in older than the limit, both in memory and in the stored row, so a later
		// step sees the user as checked out.
		GlobalVars gv = ((GlobalVars)getApplication());
		User usr = gv.getUser_2();
		if(usr != null)
    	{
			if(usr.checkedIn)
			{
				long nw = Utility.getNow(gv);
				long diff = nw - usr.lastCheckedInTime; //How much time since the last check in
				Log.w("GD", "Time since last check in - " + diff + " seconds.");
				// The log labels the difference in seconds, so 21600 is six hours. For example, a
				// check-in 22000 seconds ago is cleared, while one 3600 seconds ago stays.
				if(diff >= 21600L)
				{
					usr.checkedIn = false;
					SQLiteDatabase gdDB = gv.getGdDB();
					String usrTable = gv.getUsrTableName();
					String aid = Integer.toString(gv.APP_ID);
					// Only the checkedIn column changes; lastCheckedInTime is left as it was.
					String delSqlStmt = "UPDATE " + usrTable + " SET checkedIn = 0 WHERE appId = " + aid + ";";
					gdDB.execSQL(delSqlStmt);
					gv.closeGdDB();
	        		gv.setUser(usr);
				}
			}
    	}
	}
	
	/**
	 * Shows the server-provided deactivation text; the dialog's Ok closes the app instead of
	 * continuing.
	 */
	public void appIsOutdated()
	{
		showAlert2(outdatedText);
	}
	
	public void showAlert2(String msg)
    {
		// Like showAlert but displays the given text; it cannot be cancelled, and Ok finishes the
		// activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setMessage(msg)
		       .setCancelable(false)
		       .setNegativeButton("Ok", new DialogInterface.OnClickListener()
		    	{
		           public void onClick(DialogInterface dialog, int id) 
		           {
		                dialog.cancel();
		       			InitializingActivity.this.finish();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
    }

	//***************************************************************************
	// Setup Image Switcher
	//***************************************************************************
	public void setupImageSwitcher(JSONArray isArray)
	{
		// Replaces the global image switcher list. Every field is optional; a blank postId or
		// sortOrder gives -1, while a non-numeric one throws and ends the loop, keeping the images
		// added so far.
		try
		{
			((GlobalVars)getApplication()).clearImageSwitcherImages();
			if (isArray.length() > 0         )
			{
				for (int i = 0; i < isArray.length(); i++)
			    {
					ImageSwitcherImage isi;
			        JSONObject isJ = isArray.getJSONObject(i);

			        String nm = "";
			        if (isJ.has("imageName"))
					{
			        	nm = isJ.getString("imageName");
					}

			        String pt = "";
			        if (isJ.has("pointsTo"))
					{
			        	pt = isJ.getString("pointsTo");
					}

			        int pid = -1;
			        if (isJ.has("postId"))
					{
			        	pid = (isJ.getString("postId").trim().length() > 0 ? Integer.parseInt(isJ.getString("postId")) : -1);
					}

			        String pStr = "";
			        if (isJ.has("pointsToStr"))
					{
			        	pStr = isJ.getString("pointsToStr");
					}

			        int sortOrder = -1;
			        if (isJ.has("sortOrder"))
					{
				        sortOrder = (isJ.getString("sortOrder").trim().length() > 0 ? Integer.parseInt(isJ.getString("sortOrder")) : -1);
					}

			        isi = new ImageSwitcherImage(nm,
			        							pt,
			        							pid,
			        							pStr,
					            				sortOrder);

		            ((GlobalVars)getApplication()).addImageSwitcherImage(isi);
		        } // End Loop
			}
		}
		catch(Exception ex)
		{
			outMsg = outMsg + "Unhandled Exception occurred while adding ImageSwitcherImage in InitializingActivity.setupImageSwitcher()\n";
			Log.w("GD", "Exception in setupImageSwitcher() - " + ex.getMessage());
		}
	}

    public void setupGeoNots(JSONArray gnArray)
    {
        // Geofences are set up only when at least one notification parses. The table is created
        // and written first because setupGeoFences reads the notifications back from the database.
        ArrayList<GeoNot> gns = Utility.getGeoNotsFromJson(gnArray);
        if((gns != null) && (gns.size() > 0))
        {
            GlobalVars gv = (GlobalVars) getApplication();
            Utility.createGeoNotTable(gv);
            Utility.writeGeoNotsToDb(gv, gns);
            setupGeoFences();
        }
    }

    public void setupGeoFences()
    {
    	 		
		GlobalVars gv = (GlobalVars) getApplication();
		// Reads from the database rather than the parsed list, so the geofences reflect every
		// stored notification.
		geoNots = Utility.getGeoNotsFromDb(gv);
		if((geoNots != null) && (geoNots.size() > 0))
		{
			mGeofenceStorage = new SimpleGeofenceStore(this);
			mCurrentGeofences = new ArrayList<Geofence>();
			mInProgress = false;
			// createGeofences must fill mCurrentGeofences before the connection completes, because
			// onConnected passes that list to addGeofences.
			createGeofences(); //This just creates an arraylist of geofences and does other preparatory work
			addGeofences(); //Connects the location client; the geofences are added once connected
		}		
    }

    public void addGeofences()
    {
        // If Google Play Services is available
        if (servicesConnected())
        {
        	// The activity is the connection, failure and geofence listener; the geofences are
        	// submitted only in onConnected.
        	mLocationClient = new LocationClient(this, this, this);
            // mInProgress stops a second connect while one is pending; it is cleared by the
            // result, a failure or a disconnect.
            if (!mInProgress)
            {
                mInProgress = true;
                mLocationClient.connect();
            }
        }
    }

	//Builds geofences from the stored geo notifications
    public void createGeofences()
    {
        mGeofenceStorage = new SimpleGeofenceStore(this);
        mCurrentGeofences = new ArrayList<Geofence>();
		if(geoNots != null)
		{
			for(int i=0;i<geoNots.size();i++)
			{
				// Each notification becomes an enter-only geofence keyed by its id, with a float
				// radius and an expiry computed from its expiryDate. For example, id 42 is stored
				// under "42".
				mUIGeofence1 = new SimpleGeofence(String.valueOf(geoNots.get(i).geoNotId), geoNots.get(i).lat, geoNots.get(i).lng, Float.valueOf(geoNots.get(i).radius), Utility.getGeoFenceExpirationInMilliSeconds(geoNots.get(i).expiryDate), Geofence.GEOFENCE_TRANSITION_ENTER, geoNots.get(i).active);
				mGeofenceStorage.setGeofence(String.valueOf(geoNots.get(i).geoNotId), mUIGeofence1);
				mCurrentGeofences.add(mUIGeofence1.toGeofence());
			}
		}
	}

	// Verify that Google Play services is available before making a request
    private boolean servicesConnected()
    {
        // Any result code other than SUCCESS means no client is created and no geofences are
        // registered.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) 
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private PendingIntent createRequestPendingIntent() 
    {
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent for
        // this action, updating it in place.
        Intent intent = new Intent("com.aol.android.geofence.ACTION_RECEIVE_GEOFENCE");
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) 
    {
        // The client is disconnected once the geofence request completes, whatever statusCode
        // reports.
        mInProgress = false;
        mLocationClient.disconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) 
    {
        // With mInProgress cleared, a later addGeofences call can try to connect again.
        mInProgress = false;
        Log.w("GD", "Connection failed!");
    }

    @Override
	public void onConnected(Bundle bundle) 
    {
    	// The last known location is read first, continuous updates are requested only if enabled,
    	// and the geofences are submitted last; their result callback then disconnects.
    	connected = true;
    	updateLoc();

		if (mUpdatesRequested) 
		{
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		}
        // Get the PendingIntent for the request
        mTransitionPendingIntent = createRequestPendingIntent();

        mLocationClient.addGeofences(mCurrentGeofences, mTransitionPendingIntent, this);
	}

    @Override
    public void onDisconnected() 
    {
        mInProgress = false;
        // Nulling the client lets onStop and updateLoc skip it after a disconnect.
        mLocationClient = null;
        Log.w("GD","Dis-connected!");
    }

    @Override
	public void onLocationChanged(Location location)
    {
		// Each update replaces the sentinel or earlier fix used by the outlet dialog and the
		// nearby check.
		currLat = location.getLatitude();
		currLong = location.getLongitude();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onStop() 
	{
		// Disconnects any live client when the activity stops; exceptions from disconnecting are
		// ignored so super.onStop still runs.
		try
		{
			if (mLocationClient != null) 
			{
				mLocationClient.disconnect();
			}
		}
		catch(Exception e)
		{
			
		}
		super.onStop();
	}
	
	@Override
	protected void onPause() 
	{
		// Save the current setting for updates
		mEditor.putBoolean("KEY_UPDATES_ON", mUpdatesRequested);
		mEditor.commit();
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		// Restores the saved updates setting, or stores false as the default when none was saved
		// yet.
		if (mPrefs.contains("KEY_UPDATES_ON")) 
		{
			mUpdatesRequested = mPrefs.getBoolean("KEY_UPDATES_ON", false);
		} 
		else 
		{
			mEditor.putBoolean("KEY_UPDATES_ON", false);
			mEditor.commit();
		}
		super.onResume();
	}
	
	//Reads the last known location from the location client
	public void updateLoc()
	{
		// Copies the client's last known location into currLat and currLong; when no location is
		// available the sentinel values stay and outlet handling treats the location as unknown.
		if(connected)
		{
			if (mLocationClient != null)
			{
				Location mCurrentLocation;
				mCurrentLocation = mLocationClient.getLastLocation();
				if(mCurrentLocation != null)
				{
					currLat = mCurrentLocation.getLatitude();
					currLong = mCurrentLocation.getLongitude();
				}
				else
				{
					Log.w("GD", "mCurrentLocation IS null");
				}
			}
			else
			{
				Log.w("GD", "mLocationClient IS null");
			}
		}
		else
		{
			Log.w("GD", "NOT CONNECTED");
		}
	}
}
