package pkg.gappdroid9017;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a tick, and optionally a cross, as an EditText changes, according to the field type.
 */
public class TextChange implements TextWatcher 
{
 private Context mContext;
 EditText mEdittextview;
 ImageView tick;
 ImageView cross;
 boolean crossPresent; 
 String type;
 
 public TextChange(Context context, EditText edittextview, String typ, ImageView t) 
 {
  mContext = context;
  mEdittextview = edittextview;
  this.type = typ;
  this.tick = t;
  // No cross image is given, so every cross update below is skipped.
  this.crossPresent = false;
 }

 public TextChange(Context context, EditText edittextview, String typ, ImageView t, ImageView c) 
 {
	  mContext = context;
	  mEdittextview = edittextview;
	  this.type = typ;
	  this.tick = t;
	  this.cross = c;
	  this.crossPresent = true;
 }
 
 public void afterTextChanged(Editable arg0) {

 }

 public void beforeTextChanged(CharSequence s, int start, int count,
   int after) {

 }

 /**
  * Text is trimmed first, so input made only of spaces counts as empty and shows the cross.
  */
 public void onTextChanged(CharSequence s, int start, int before, int count) 
 {
	 String str = s.toString().trim();
	 if (str.length() > 0)
	 {
		 // Address and table checks set the icons directly; only regex types set validPattern, and
		 // an unknown type leaves the icons alone.
		 String pttrn = "";
		 boolean validPattern = false;
		 // Now test for the type of data entered and compare it regex accordingly
		 String typ = this.type.trim().toLowerCase();
		 if (typ.equals("name"))
		 {
			 // The name is - must be min 3 chars and no more than 30 and only comprising letters and a space
			pttrn = "^[a-zA-Z\\s]{3,30}$";
			validPattern = true;
		 }
		 else if (typ.equals("mobile"))
		 {
			 // The number can be 10 - 15 digits
			 pttrn = "^[0-9]{10,15}$";
			 validPattern = true;
		 }
		 else if (typ.equals("address"))
		 {
			// All this is only if address. See if one of the valid landmarks are contained in the address
			if (this.addrContainsLandmark(str))
			{
				this.tick.setVisibility(View.VISIBLE);
				if (this.crossPresent) this.cross.setVisibility(View.GONE);
			}
			else
			{
				this.tick.setVisibility(View.GONE);
				if (this.crossPresent) this.cross.setVisibility(View.VISIBLE);
			}
		 }
		 else if (typ.equals("number"))
		 {
			 // A generic positive number
			 pttrn = "^[0-9]+$";
			 validPattern = true;
		 }
		 else if (typ.equals("table")) // table number
		 {
			// A table number
			if (this.tableNumberCorrect(str))
			{
				this.tick.setVisibility(View.VISIBLE);
				if (this.crossPresent) this.cross.setVisibility(View.GONE);
			}
			else
			{
				this.tick.setVisibility(View.GONE);
				if (this.crossPresent) this.cross.setVisibility(View.VISIBLE);
			}
		 }
		 
		 if (validPattern)
		 {
			// Compile regular expression
			Pattern pattern = Pattern.compile(pttrn);
			
			// Match regex against input
			Matcher matcher = pattern.matcher(s);
			if (matcher.matches())
			{
				this.tick.setVisibility(View.VISIBLE);
				if (this.crossPresent) this.cross.setVisibility(View.GONE);
			}
			else
			{
				this.tick.setVisibility(View.GONE);
				if (this.crossPresent) this.cross.setVisibility(View.VISIBLE);
			}
		}
	 }
	 else
	 {
	 	this.tick.setVisibility(View.GONE);
	 	if (this.crossPresent) this.cross.setVisibility(View.VISIBLE);
	 }
 }
 
 public ArrayList<Landmark> getLandmarks()
 {
	 return ((GlobalVars)this.mContext.getApplicationContext()).getLandmarks();
 }
 
 /**
  * Checks whether the address contains a valid landmark.
  * @param addr Address string
  * @return boolean - true if the address contains a valid landmark and false otherwise
  */
 public boolean addrContainsLandmark(String addr)
 {
	 boolean retval = false;
	 ArrayList<Landmark> lms = this.getLandmarks();
	 if (Utility.addressContainsLandmark(lms, addr))
	 {
		 retval = true;
	 }
	 return retval;
 }
 
 /**
  * Checks whether the table number entered exists in the restaurant. This function first gets all the tables in the restaurant and then check whether the given table exists.
  */
 public boolean tableNumberCorrect(String tno)
 {
	 boolean retval = false;
	 ArrayList<RestaurantTable> rtbls = this.getTables();
	 if (this.tableValid(rtbls, tno))
	 {
		 retval = true;
	 }
	 return retval;
 }
 
 public ArrayList<RestaurantTable> getTables()
 {
	 ArrayList<RestaurantTable> retval = new ArrayList<RestaurantTable>();
	 // With SMO on, tables come from the selected outlet, otherwise from the restaurant-wide list.
	 boolean smo = ((GlobalVars)this.mContext.getApplicationContext()).getSMO();
	 if (smo)
	 {
		 Outlet o = ((GlobalVars)this.mContext.getApplicationContext()).getSelectedOutlet();
		 retval = o.getTables();
	 }
	 else
	 {
		 retval = ((GlobalVars)this.mContext.getApplicationContext()).getRestaurantTables();
	 }
	 
	 return retval;
 }
 
 public boolean tableValid(ArrayList<RestaurantTable> rtbls, String tno)
 {
	boolean retval = false;
	for (RestaurantTable rtbl : rtbls)
	{
		// Comparison ignores case and trims only the input, so "t1 " matches a table named "T1".
		if (tno.trim().toLowerCase().equals(rtbl.name.toLowerCase()))
		{
			retval = true;
			break;
		}
	}
	return retval;
 }
}
