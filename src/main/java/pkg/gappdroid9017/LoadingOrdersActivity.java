/*
 * Screen that, on start, fetches data for the order operation stored in GlobalVars (0 orderable
 * items and taxes, 1 live orders, 2 past orders) and fills the shared GlobalVars lists before
 * moving to the next screen. onCreate checks the network, then an AsyncTask runs loadOrders off
 * the UI thread; loadOrders builds a form POST and passes it to contactServer, which parses the
 * JSON reply and writes items, taxes, orders, landmarks and shop settings into GlobalVars. Results
 * travel back through the fields outStatus, outMsg and errorReturnedFromYii, which onPostExecute
 * reads on the UI thread to open the next screen, return to key entry, or show an error dialog.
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingOrdersActivity extends Activity{

	final Context appContext = this;
	/**
	 * Set to 1 by contactServer once a success reply has been handled (for live and past orders
	 * only if the orders were written); onPostExecute treats every other value as failure.
	 */
	int outStatus = -1;
	/**
	 * Collects error text from every stage; it is only appended to, never reset, and is passed to
	 * showAlert on failure.
	 */
	String outMsg = "";
	/**
	 * Holds the server's message from an error-status reply; loadFailed checks it with
	 * Utility.incorrectKey to choose between logging out and an alert.
	 */
	String errorReturnedFromYii = "";
	/**
	 * Set by loadSuccessful to the class name of the screen to open next.
	 */
	String clsName = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.loading_orders);
        
        // Without a network connection no request is made and the user is sent to
        // NoNetworkActivity instead.
        if(Utility.networkUp(appContext))			
        	callAsyncTask();
        else
        	noNetwork();			
	}

	/**
	 * Opens NoNetworkActivity by explicit class name with NEW_TASK and CLEAR_TOP, then finishes
	 * this screen so it is not left on the back stack.
	 */
	public void noNetwork(){
    	Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setClassName("pkg.gappdroid9017", NoNetworkActivity.class.getName());
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    finish();
    }
    
    public void callAsyncTask(){
    	LoadingOrdersAsyncTask task = new LoadingOrdersAsyncTask();
    	// The single empty-string argument is ignored; doInBackground takes no input from it.
    	task.execute(new String[] { "" });
    }

    private class LoadingOrdersAsyncTask extends AsyncTask<String, Void, String> {
		
        /**
         * Runs the whole fetch and parse on a background thread; the returned string is always
         * empty, so results reach onPostExecute only through the shared fields.
         */
        @Override
        protected String doInBackground(String... nothing) {
        	String response = "";
        	
        	try {
        		loadOrders();
	        }
	        catch(Exception e){
	        	outMsg += "Exception occurred in LoadingOrdersActivity.LoadingOrdersAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
	        }
	        return response;
        }
        
        @Override
        protected void onPostExecute(String result) {
        	try {
        		// -1 and any unexpected value both lead to loadFailed; only 1 continues to the
        		// next screen.
        		switch(outStatus) {
    			case 	-1: 
    					loadFailed();
    					break;
    			case 	1: 
    					loadSuccessful();
    					break;
    			default: 
    					loadFailed();
    					break;
    			}		
        	}
	        catch(Exception e){
	        	outMsg += "Exception occurred in LoadingOrdersActivity.LoadingOrdersAsyncTask.onPostExecute() - " + e.getMessage() + ".\n\n";
	        }
        }
    }
    
    /**
     * When Utility.incorrectKey recognises the server's error text, the stored user is deleted and
     * the key-entry screen is opened; otherwise a dialog is shown whose Ok button finishes this
     * screen.
     */
    public void loadFailed(){
    	if(Utility.incorrectKey(errorReturnedFromYii)){
    		clearUserData();
    		goToLogin();
    	}
    	else{
    		showAlert("Load Failed:\n\n" + outMsg);
    	}
    }
    
	/**
	 * Builds the POST for the current operation from the stored user's credentials and the server
	 * URL in GlobalVars, then calls contactServer synchronously, so it must run off the UI thread.
	 */
	public void loadOrders(){
    	User usr = ((GlobalVars)getApplication()).getUser_2();
    	
    	String		aid				= 	"";
        String		key				= 	"";
        String		gcmRegId		=	"";
        String requestUrl = "http://" + ((GlobalVars)getApplication()).getServerUrl() + "/index.php?";
        String typ = "";
        
        aid = Integer.toString(usr.appId);
        // A key that is null, empty or the text "null" in any letter case is sent as an empty
        // string.
        if (usr.key != null && usr.key.length() > 0 && !usr.key.toLowerCase().equals("null"))
        	key    	= usr.key;
        else
        	key = "";
        if (usr.gcmRegId != null)
        	gcmRegId 	= usr.gcmRegId;
        else
        	gcmRegId = "";
        int orderOp = ((GlobalVars)getApplication()).getOrderOperation();
        // Operations 1 and 2 also clear the stored orders before the request. Any other value
        // falls back to the orderable-items endpoint and notes it in outMsg, but contactServer has
        // no case for it, so outStatus stays -1 and the load reports failure.
        switch(orderOp){
        case 0:
        	requestUrl += "r=appJSON/getOrderableItems";
        	break;
        case 1:
        	requestUrl += "r=appJSON/getOrders";
        	typ = "live";
        	((GlobalVars)getApplication()).clearOrders();
        	break;
        case 2:
        	requestUrl += "r=appJSON/getPastOrders";
        	((GlobalVars)getApplication()).clearOrders();
        	break;
        default:
        	requestUrl += "r=appJSON/getOrderableItems";
        	outMsg += "Invalid order operation";
        }
        
        boolean smo = ((GlobalVars)getApplication()).getSMO();
        
        HttpPost pst = new HttpPost(requestUrl);
        // Any exception while building the form, including one from encoding it, only sets
        // outStatus to -1 without adding to outMsg.
        try {
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        	// With smo on and an outlet selected, the list is recreated before any pair is added
        	// so oid comes first of five pairs; e.g. outlet id 12 sends oid=12, appid, key,
        	// gcm_registration_id, ordType.
        	if(smo){
        		Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
        		if(o != null){
        			String oidStr = Integer.toString(o.id);
        			nameValuePairs = new ArrayList<NameValuePair>(5);
            		nameValuePairs.add(new BasicNameValuePair("oid", oidStr));
        		}
        	}
            nameValuePairs.add(new BasicNameValuePair("appid",		aid));
	        nameValuePairs.add(new BasicNameValuePair("key",		key));
	        nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", gcmRegId));
	        nameValuePairs.add(new BasicNameValuePair("ordType", 	typ));
	        pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        contactServer(pst, orderOp);
        } 
        catch (Exception e) {outStatus = -1;}
    }

	/**
	 * Sends the POST, reads the whole body into one string and parses it as a JSON object carrying
	 * a status field. Returns true only when a taxes or orders array was written without error;
	 * the caller acts on outStatus instead. The client's connections are shut down in every case.
	 */
	public boolean contactServer(HttpPost pst, int orderOp){
		boolean retVal = false;
		
		HttpResponse response;
		HttpEntity httpEntity;
		InputStream is;
		String resp = "";
		
		DefaultHttpClient client = new DefaultHttpClient();
	    try {
	        response = client.execute(pst);
	        httpEntity = response.getEntity();
	        is = httpEntity.getContent();			// Get the contents of the response 
	        BufferedReader buffer = new BufferedReader(new InputStreamReader(is)); 
	        String s = "";
	        // Lines are joined with no separator, so line breaks in the body are dropped.
	        while ((s = buffer.readLine()) != null)
	            resp += s;
	        buffer.close();

	        // A body that is not a JSON object, or one without status, throws into the catch and
	        // fails the load.
	        JSONObject wholeJson = new JSONObject(resp);
	        
	        String 			status				= wholeJson.getString("status");
	
	        Boolean 		msb							= false;
	        String			currency					= "";
	        
	        ((GlobalVars)getApplication()).clearLandmarks();
	        
	        // Landmarks were cleared just before this, so even an error reply leaves the landmark
	        // list empty. A status matching neither the success nor the error value leaves
	        // outStatus unchanged and returns false.
	        if (status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonSuccessStatus())){ 
	        	if(wholeJson.has("currency"))
	        		currency				= wholeJson.getString("currency");
	        	
	        	// count decides whether items and taxes are read for operation 0; a missing count
	        	// means 0, and a non-numeric one throws and fails the load.
	        	int cnt = 0;
	        	if(wholeJson.has("count"))
	        		cnt					= Integer.parseInt(wholeJson.getString("count"));
	        	
	        	if(wholeJson.has("hideAddItemBtn")){
	        		// Only "1" hides the add-item button; any other value shows it.
	        		boolean hideAddItemBtn = (wholeJson.getString("hideAddItemBtn").equals("1"));
	        		((GlobalVars)getApplication()).setHideAddItemBtn(hideAddItemBtn);
	        	}
	        	
	        	if(wholeJson.has("isOpen")){
	        		// Only "0" marks the shop closed; any other value marks it open.
	        		boolean closed = (wholeJson.getString("isOpen").equals("0"));
	        		((GlobalVars)getApplication()).setClosed(closed);
	        	}
	        	
	        	if(wholeJson.has("closedText")){
	        		String closedText = wholeJson.getString("closedText");
	        		((GlobalVars)getApplication()).setClosedText(closedText);
	        	}
	        	
	        	if(wholeJson.has("openText")){
	        		String openText = wholeJson.getString("openText");
	        		((GlobalVars)getApplication()).setOpenText(openText);
	        	}
	        	
	        	if(wholeJson.has("minOrderValue")){
	        		// Parsed as an integer, so a decimal value such as "150.50" throws and fails
	        		// the whole load.
	        		int minOrderValue = Integer.parseInt(wholeJson.getString("minOrderValue"));
	        		((GlobalVars)getApplication()).setMinOrderValue(minOrderValue);
	        	}
	        	
	        	if(wholeJson.has("landmarks")){
	        		// getString yields the JSON text whether the value is a nested array or a
	        		// string holding JSON, and JSONArray parses either form.
	        		JSONArray landmarksArray 	= 	new JSONArray(wholeJson.getString("landmarks"));
	        		setupLandmarks(landmarksArray);
	        	}
	        	if(wholeJson.has("points")){
	        		int points = Integer.parseInt(wholeJson.getString("points"));
	        		((GlobalVars)getApplication()).setLoyaltyPoints(points);
	        	}

	        	switch(orderOp){
	        	case 0:
	        		// With count above 0, items and taxes must both be present or the load fails;
	        		// with count 0 both lists are just emptied. outStatus becomes 1 either way,
	        		// whatever the write methods return.
	        		if(cnt > 0){
		        		JSONArray ordersArray 	= 	new JSONArray(wholeJson.getString("items"));
		        		setupOrderableItemsSingleton();
		        		writeOrderableItemsToSingleton(ordersArray, currency);
		        		
		        		JSONArray taxesArray 	= 	new JSONArray(wholeJson.getString("taxes"));
		        		setupTaxesSingleton();
		        		retVal = writeTaxesToSingleton(taxesArray, currency);
	        		}
	        		else{
	        			setupOrderableItemsSingleton();
	        			setupTaxesSingleton();
	        		}
	        		outStatus = 1;
	        		break;
	        	case 1:
	        		// A reply without orders still counts as success and leaves the orders as
	        		// cleared in loadOrders; if writing fails, the break leaves outStatus at -1.
	        		if(wholeJson.has("orders")){
		        		JSONArray liveOrdersArray 	= 	new JSONArray(wholeJson.getString("orders"));
		        		setupOrdersSingleton();
		        		retVal = writeOrdersToSingleton(liveOrdersArray, currency);
		        		if(!retVal)
		        			break;
	        		}
	        		outStatus = 1;
	        		break;
	        	case 2:
	        		// Same handling as live orders.
	        		if(wholeJson.has("orders")){
		        		JSONArray pastOrdersArray 	= 	new JSONArray(wholeJson.getString("orders"));
		        		setupOrdersSingleton();
		        		retVal = writeOrdersToSingleton(pastOrdersArray, currency);
		        		if(!retVal)
		        			break;
	        		}
	        		outStatus = 1;
	        		break;
	        	}
	        }
	        else if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonErrorStatus())){ 	
	            // A missing message throws into the catch, which also sets outStatus to -1.
	            String errMsg = wholeJson.getString("message");
	            outMsg += errMsg;
	            errorReturnedFromYii = errMsg;
	            outStatus = -1;
	            retVal = false;
	        }
		}
	    catch (Exception e){
	    	outMsg += "Unhandled Exception occurred while loading Orders in LoadingOrdersActivity.contactServer() - " + e.getMessage() + "\n";
	    	outStatus = -1;
	    	retVal = false;
	    }
	    finally {
	    	// Releases the connections of the client created for this single request.
	    	client.getConnectionManager().shutdown();
	    }
	    
	    return retVal;
	}
	
	public void setupOrderableItemsSingleton(){
		((GlobalVars)getApplication()).clearOrderableItems();
	}
	
	/**
	 * Turns each JSON item into an OrderableItem and appends it to GlobalVars in array order. A
	 * missing title, price or so key, or a so that is not an integer, stops the loop and returns
	 * false, keeping the items added before it.
	 */
	public boolean writeOrderableItemsToSingleton(JSONArray ordersArray, String currency){
		String 	postTitle 	= 	"";
		String	price		=	"";
		int postId;
		int so;
		
		try {
	        if(ordersArray.length() > 0){
	        	for(int i=0; i<ordersArray.length(); i++){
	        		
	        		JSONObject oItemJ = 	ordersArray.getJSONObject(i);
	        		
	        		String postIdStr = oItemJ.getString("id");
	        		// A non-numeric id is swallowed and leaves -1, e.g. "abc" gives -1.
	        		postId = -1;
	        		if(postIdStr != null)
	        			try { postId = Integer.parseInt(postIdStr); } catch(Exception e){ }
	        		
	        		postTitle 	= 	((oItemJ.getString("title") == null) ? "" :
									 oItemJ.getString("title"));
	        		// The text "null" or an empty price becomes "0.00"; any other text is kept
	        		// unparsed.
	        		price		=	(oItemJ.getString("price") == null) ? "0.00" :
	        						(oItemJ.getString("price").equals("null")) ? "0.00" :
	        						(oItemJ.getString("price").equals("")) ? "0.00" :
	        						 oItemJ.getString("price");
	        		
	        		String soStr = ((oItemJ.getString("so") == null) ? "0" :
	        						(oItemJ.getString("so").equals("null")) ? "0" :
	        						(oItemJ.getString("so").equals("")) ? "0" :
	        						(oItemJ.getString("so")));
	        		so = Integer.parseInt(soStr);
	        		
	        		OrderableItem oi = new OrderableItem(postId, postTitle, price, currency, so);
	        		
	        		((GlobalVars)getApplication()).addOrdereableItem(oi);
	        	}
	        }

	        return true;
	    }
	    catch(Exception e){
    		outMsg += "Unhandled Exception occurred while loading Orders in LoadingOrdersActivity.writeOrderableItemsToSingleton()\n";
	    	return false;
	    }
	}
	
	public void setupTaxesSingleton(){
		((GlobalVars)getApplication()).clearTaxes();
	}
	
	/**
	 * Turns each JSON tax into a Tax appended to GlobalVars in array order; failures stop the loop
	 * and return false with earlier taxes kept, as for items.
	 */
	public boolean writeTaxesToSingleton(JSONArray taxesArray, String currency){
		String 	name 		= "";
		String 	type		= "";
		Boolean	isOptional	= false;
		String 	amount		= "";
		int		taxId;
		int		so;
		
		try {
	        if(taxesArray.length() > 0){
	        	for(int i=0; i<taxesArray.length(); i++){
	        		
	        		JSONObject taxJ = taxesArray.getJSONObject(i);
	        		
	        		String taxIdStr = taxJ.getString("id");
	        		taxId = -1;
	        		if(taxIdStr != null)
	        			try { taxId = Integer.parseInt(taxIdStr); } catch(Exception e){ }
	        		
	        		name = 		(taxJ.getString("name") == null) ? "" :
	        					 taxJ.getString("name");
	        		
	        		type = 		(taxJ.getString("type") == null) ? "" :
	        					 taxJ.getString("type");
	        		
	        		// Only "1" makes the tax optional.
	        		isOptional	=(taxJ.getString("isOptional") == null) ? false :
	        					 taxJ.getString("isOptional").equals("1");
	        		
	        		// The text "null" or an empty amount becomes "0.00"; e.g. "" gives "0.00".
	        		amount		=(taxJ.getString("amount") == null) ? "0.00" :
	        					 (taxJ.getString("amount").equals("null")) ? "0.00" :
	        					 (taxJ.getString("amount").equals("")) ? "0.00" :
	        					 taxJ.getString("amount");
	        		
	        		String soStr = ((taxJ.getString("so") == null) ? "0" :
        						(taxJ.getString("so").equals("null")) ? "0" :
        						(taxJ.getString("so").equals("")) ? "0" :
        						taxJ.getString("so"));
	        		so = Integer.parseInt(soStr);
	        		
	        		Tax tx = new Tax(taxId, name, type, amount, so, isOptional, currency);
	        		
	        		((GlobalVars)getApplication()).addTax(tx);
	        	}
	        }

	        return true;
	    }
	    catch(Exception e){
    		outMsg += "Unhandled Exception occurred while loading Orders in LoadingOrdersActivity.writeTaxesToSingleton()\n";
	    	return false;
	    }
	}
	
	/**
	 * Operation 2 opens PastOrdersActivity; 0, 1 and any other value open NewOrderActivity.
	 */
	public void loadSuccessful(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(((GlobalVars)getApplication()).getOrderOperation() == 2) //Go to past orders
    		clsName = PastOrdersActivity.class.getName();
    	else //Go to new Orders
    		clsName = NewOrderActivity.class.getName();
		intent.setClassName("pkg.gappdroid9017", clsName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);	
	    finish();
	}
	
	/**
	 * Opens EnterKeyActivity and finishes this screen; called after clearUserData so no saved key
	 * remains.
	 */
	public void goToLogin(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("pkg.gappdroid9017", EnterKeyActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

    /**
     * The dialog cannot be cancelled, so the user must press Ok, which closes it and finishes this
     * activity.
     */
    public void showAlert(String msg){
    	AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
    	String msg2  = getResources().getString(R.string.g_err_msg);
    	builder.setMessage(msg2).setCancelable(false).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel(); 
    			finish();
    		}
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * Deletes the stored user row for APP_ID from the local SQLite table, closes the database and
     * clears the in-memory user.
     */
    public void clearUserData(){
    	SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB();			
    	String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
    	int aid = ((GlobalVars)getApplication()).APP_ID;
    	gdDB.execSQL("DELETE FROM  " + usrTable + " WHERE appId = " + aid + ";");
    	((GlobalVars)getApplication()).closeGdDB();
    	User usr = null;
    	((GlobalVars)getApplication()).setUser(usr);
    }
    
    /**
     * Consuming Back keeps the user on this screen while loading; other keys are reported as not
     * handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
           return true;
    	}
    	return false;
    }
    
    public void setupOrdersSingleton(){
    	((GlobalVars)getApplication()).clearOrders();
    }
    
    /**
     * Clears stored orders, then builds a PastOrder for each entry, used for both live and past
     * orders, with additionalInfo and orderSummary defaulting to empty and its items from
     * Utility.getOItems. A missing items key or a failing parse returns false, keeping orders
     * added before it.
     */
    public boolean writeOrdersToSingleton(JSONArray ordersArray, String currency){
		int 	oid;
		String	ai;
		String	os;
		JSONArray oItemsArr;
		
    	try {
    		((GlobalVars)getApplication()).clearOrders();
    		if(ordersArray.length() > 0){
    			for(int i=0; i<ordersArray.length(); i++){
    				
    				JSONObject orderJ = ordersArray.getJSONObject(i);
    				
    				String oidStr = orderJ.getString("id");
    				oid = -1;
    				if(oidStr != null)
    					try { oid = Integer.parseInt(oidStr); } catch(Exception e){ }
					
					ai = (orderJ.has("additionalInfo")) ? orderJ.getString("additionalInfo") :
						 "";
					
					os = ((orderJ.has("orderSummary")) ? orderJ.getString("orderSummary") :
							""); 
					
					PastOrder o = new PastOrder(oid, ai, os);
					
					oItemsArr = new JSONArray(orderJ.getString("items"));
					o.setOItems(Utility.getOItems(oItemsArr, currency));
					
					((GlobalVars)getApplication()).addOrder(o);
				}
    			
    		}
    		return true;
    	}
    	catch(Exception e){
    		outMsg += "Unhandled Exception occurred while loading Orders in LoadingOrdersActivity.writeOrdersToSingleton()\n";
    		return false;
	    }
	}
    
    /**
     * Adds a Landmark per entry, using -1 and an empty name when id or name is absent. A
     * non-numeric id ends the loop and is only noted in outMsg, so earlier landmarks stay and the
     * load does not fail because of it.
     */
    public void setupLandmarks(JSONArray landmarksArray){
    	try {
	        if(landmarksArray.length() > 0){
	        	for(int i=0; i<landmarksArray.length(); i++){
	        		JSONObject lmJ = landmarksArray.getJSONObject(i);
	        		int lmId = (lmJ.has("id") ? Integer.parseInt(lmJ.getString("id")) : -1);
	        		String name = (lmJ.has("name") ? lmJ.getString("name") : "");
	        		Landmark lm = new Landmark(lmId, name);
	        		((GlobalVars)getApplication()).addLandmarks(lm);
	        	}
	        }
	    }
	    catch(Exception e){
	    	outMsg += "Unhandled Exception occurred while loading Orders in LoadingOrdersActivity.setupLandmarks()\n";
	    }
    }
}
