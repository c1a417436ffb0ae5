/*
 * Supplies an ExpandableListView with alert threads. Each group row is an OriginAlert, and its
 * children are the FollowupAlert replies stored in a map under the key the group alert returns for
 * the current owner flag. Both row builders decide whether an item is "outgoing" by comparing the
 * adapter's owner flag with the item's creator flag. That result picks the colours, backgrounds
 * and icons, and decides whether a phone number appears as text or on a call button. Group rows
 * also carry delete, respond and order-workflow buttons. Every click is forwarded to
 * AlertsActivity by casting the context, so the context passed in must be that activity.
 */
package pkg.gappdroid9017;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
	 
    private Context _context;
    private List<OriginAlert> _listDataHeader; // group items
    /**
     * Replies per thread, keyed by whatever getKeyForChildView returns. Every group's key needs an
     * entry, because getChild and getChildrenCount call get() and size() on the looked-up list
     * with no null check.
     */
    private HashMap<String, List<FollowupAlert>> _listDataChild; 
    /**
     * Chooses which child key each group uses, and decides which side of a conversation counts as
     * outgoing.
     */
    private boolean isAppOwner;
    
    /**
     * Builds the adapter for a viewer who is not the app owner.
     */
    public ExpandableListAdapter(Context context, List<OriginAlert> listDataHeader,
            HashMap<String, List<FollowupAlert>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData; 
        isAppOwner = false;
        
    }
    
    /**
     * Same as the three-argument form, but isao sets whether the viewer is the app owner.
     */
    public ExpandableListAdapter(Context context, List<OriginAlert> listDataHeader,
            HashMap<String, List<FollowupAlert>> listChildData, boolean isao) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData; 
        isAppOwner = isao;
        
    }
 
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
    	OriginAlert oa = this._listDataHeader.get(groupPosition);
		String key = oa.getKeyForChildView(isAppOwner);
        return this._listDataChild.get(key).get(childPosititon);
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
 
    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
         
    	// A new row is inflated only when the list has no recycled one to hand over. Everything
    	// below must reset each view it touches, because a recycled row keeps the previous item's
    	// text, visibility and listeners.
    	if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.followup_not_list_item, null);
        }
    	
        TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
        Button btnCall = (Button) convertView.findViewById(R.id.btnCall);
        TextView lblClickRespond = (TextView) convertView.findViewById(R.id.lblClickRespond);
        
        LinearLayout llMain = (LinearLayout) convertView.findViewById(R.id.llMain);
        FollowupAlert fua = (FollowupAlert) getChild(groupPosition, childPosition);
        
        // A reply counts as outgoing when both flags match. An owner viewing an owner-created
        // reply (true == true) and a non-owner viewing a non-owner reply (false == false) are both
        // outgoing. Mixed flags mean incoming.
        boolean outgoing = isAppOwner == fua.creatorIsOwner;
        String dk_blue = "#1c3f6f";
        String msgTxtColor = outgoing ? this._context.getResources().getString(R.string.expandable_list_item_txt) : dk_blue;
        
        // The font tag opened here wraps the message and all details, and is closed only when the
        // text is set below.
        String childText = "<font color='" + msgTxtColor + "'><b>" + fua.msg + "</b>";
		childText += "<br />--";
       
        String mob = "";
        String userDets = "";
        userDets += "Sender: "+fua.creatorDisplayName;
        
        // A mobile number counts as present only if it is non-null, not blank and not the literal
        // word "null" in any case, so " NULL " counts as absent. Outgoing rows print the number in
        // the details. Incoming rows show it on the call button instead.
        if(fua.mobile != null && fua.mobile.trim().length() > 0 && !fua.mobile.trim().toLowerCase().equals("null")){
        	mob = fua.mobile;
        	if(outgoing){            	
            	userDets += "<br />Phone: "+mob;            	
            }
        }
        if(fua.address != null && fua.address.trim().length() > 0 && !fua.address.trim().toLowerCase().equals("null")){
        	userDets += "<br />Address: "+fua.address;
        }
        if(userDets.length() > 0){
        	childText += "<br /><small>"+userDets+"</small>";
        }
        childText += "<br />";
        // If the date cannot be formatted, the exception is swallowed and the row simply has no
        // date line.
        try{
        	childText += "<small>"+Utility.formatToYesterdayOrToday(fua.date)+"</small>";
        }catch(Exception e){
            	
    	}
        txtListChild.setText(Html.fromHtml(childText + "</font>"), TextView.BufferType.SPANNABLE);
        
        String click_respond = "<font color='"+msgTxtColor+"'><small><i>"+this._context.getResources().getString(R.string.click_respond)+"</i></small></font>";       
        lblClickRespond.setText(Html.fromHtml(click_respond), TextView.BufferType.SPANNABLE);
        
        // The incoming style is applied first and then overridden for outgoing rows, so a recycled
        // row never keeps the other style.
        llMain.setBackgroundResource(R.drawable.alrt_incoming);
        txtListChild.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.incoming, 0);
        txtListChild.setCompoundDrawablePadding(5);
        if(isAppOwner == fua.creatorIsOwner){
        	llMain.setBackgroundResource(R.drawable.alrt_outgoing);
        	txtListChild.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.outgoing, 0);
        	txtListChild.setCompoundDrawablePadding(5);
        }
                
        // Hidden by default, so a recycled row that showed a call button for an earlier item does
        // not keep it.
        btnCall.setVisibility(View.GONE);
        
        if(!outgoing && mob.length() > 0){
        	btnCall.setText(mob);
            // The listener reads the number from the button's own text at click time, so it dials
            // whatever the button currently shows. ACTION_CALL places the call directly instead of
            // opening the dialer, and depends on Android's call-phone permission.
            btnCall.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	String num = ((Button)v).getText().toString();
                	num = "tel:"+num;
                
                	Intent callIntent = new Intent(Intent.ACTION_CALL);                    
                    callIntent.setData(Uri.parse(num));
                    _context.startActivity(callIntent);                    
                }
            });
            btnCall.setVisibility(View.VISIBLE);        	
        }
                 
        return convertView;
    }
 
    @Override
    public int getChildrenCount(int groupPosition) {
    	// Uses the same key lookup as getChild, and throws if the map has no list for that key.
    	OriginAlert oa = this._listDataHeader.get(groupPosition);
		String key = oa.getKeyForChildView(isAppOwner);
        return this._listDataChild.get(key).size();
    }
 
    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }
 
    @Override
    public int getGroupCount() {
        // A null header list yields zero groups instead of an exception.
        return this._listDataHeader != null ? this._listDataHeader.size() : 0;
    }
 
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
 
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        // The header text depends only on the data, so it is built before any view is inflated or
        // reused.
        OriginAlert oa = (OriginAlert) getGroup(groupPosition);
        
        String mob = "";
        String mst_blue = this._context.getResources().getString(R.string.mst_blue);
        String dk_blue = "#1c3f6f";
        
        boolean outgoing = isAppOwner == oa.creatorIsOwner;
         
        // Outgoing headers use the mst_blue resource for the title and the item-text resource for
        // the message. Incoming headers use dark blue for both.
        String headerTxtColor = outgoing ? mst_blue : dk_blue;
        String msgTxtColor = outgoing ? this._context.getResources().getString(R.string.expandable_list_item_txt) : dk_blue;
        		
        String headerTitle = "<big><font color='"+headerTxtColor+"'>"+ oa.title+"</font></big>";
        
        // Trailing break tags are stripped from the message so the "--" separator follows it
        // directly. This font tag stays open until after the sender details and date.
        headerTitle += "<br /><br /><font color='"+msgTxtColor+"'>" + removeTrailingBrs(oa.msg);
        headerTitle += "<br />--";
        
        String userDets = "";
        userDets += "Sender: "+oa.creatorDisplayName;
        
        if(oa.mobile != null && oa.mobile.trim().length() > 0 && !oa.mobile.trim().toLowerCase().equals("null")){
        	mob = oa.mobile;
        	if(outgoing){            	
            	userDets += "<br />Phone: "+mob;            	
            }
        }
        if(oa.address != null && oa.address.trim().length() > 0 && !oa.address.trim().toLowerCase().equals("null")){
        	userDets += "<br />Address: "+oa.address;
        }
        if(userDets.length() > 0){
        	headerTitle += "<br /><small>"+userDets+"</small>";
        }
        
        headerTitle += "<br />";
        try{
        	headerTitle += "<small>"+Utility.formatToYesterdayOrToday(oa.date)+"</small>";
        }catch(Exception e){
            	
    	}
        
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.origin_not_list_group, null);
        }
 
        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        
        ImageButton btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
        
        Button btnRespond = (Button) convertView.findViewById(R.id.btnRespond);
        Button btnCall = (Button) convertView.findViewById(R.id.btnCall);
                
        ImageView ivDown = (ImageView) convertView.findViewById(R.id.ivDown);
        ImageView ivUp = (ImageView) convertView.findViewById(R.id.ivUp);
        
        ImageView ivIncoming = (ImageView) convertView.findViewById(R.id.ivIncoming);
        ImageView ivOutgoing = (ImageView) convertView.findViewById(R.id.ivOutgoing);
        
        LinearLayout llOA = (LinearLayout) convertView.findViewById(R.id.llOA);
        
        View vw_buffer = convertView.findViewById(R.id.vw_buffer);
        
        Button btnAcceptOrder = (Button) convertView.findViewById(R.id.btnAcceptOrder);
        Button btnDispatchOrder = (Button) convertView.findViewById(R.id.btnDispatchOrder);
        Button btnDeliverOrder = (Button) convertView.findViewById(R.id.btnDeliverOrder);
        TextView txtDelivered = (TextView) convertView.findViewById(R.id.txtDelivered);
        
        headerTitle += "</font>";
        
        // The bold typeface applies to the whole label, on top of any HTML styling.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(Html.fromHtml(headerTitle), TextView.BufferType.SPANNABLE);
        
        btnDelete.setVisibility(View.VISIBLE);
        // A focusable button inside a group row would take focus and keep the row from receiving
        // taps to expand or collapse.
        btnDelete.setFocusable(false);
        // The tag is stored under the button's own id, so the listener can fetch it with
        // v.getTag(v.getId()). The respond and order buttons follow the same pattern.
        btnDelete.setTag(R.id.btnDelete, oa);
        
        
        btnRespond.setVisibility(View.GONE);
        
        // For responsive alerts, the respond button shows unless the owner is viewing an alert
        // they created that has no replies yet. Order buttons can only appear for an owner viewing
        // an order.
        if(oa.isResponsive){
        	boolean respVisible = true;
        	boolean acceptOrdrVisible = false;
        	boolean dispatchOrdrVisible = false;
        	boolean deliverOrdrVisible = false;
        	boolean deliveredOrdrVisible = false;
        	
        	if(isAppOwner){
        		if(oa.creatorIsOwner){
        			if(getChildrenCount(groupPosition) < 1){
        				respVisible = false; //we do not show respond button for all originatedNots (that we originated) that have no reply yet
        			}
        		}
        		if(oa.isOrder){        			
        			// Each status maps to one control: "order-placed" shows Accept,
        			// "order-in-process" shows Dispatch, "out-for-delivery" shows Deliver, and
        			// "order-processed" shows the delivered label. Any other status hides all
        			// four. The comparison trims and lowercases first, so " Order-Placed "
        			// matches. orderStatus must be non-null here.
        			if(oa.orderStatus.trim().toLowerCase().equals("order-placed")){
        				acceptOrdrVisible = true;
        				dispatchOrdrVisible = false;
        				deliverOrdrVisible = false;
        				deliveredOrdrVisible = false;
        			}else if(oa.orderStatus.trim().toLowerCase().equals("order-in-process")){
        				acceptOrdrVisible = false;
        				dispatchOrdrVisible = true;
        				deliverOrdrVisible = false;
        				deliveredOrdrVisible = false;
        			}else if(oa.orderStatus.trim().toLowerCase().equals("out-for-delivery")){
        				acceptOrdrVisible = false;
        				dispatchOrdrVisible = false;
        				deliverOrdrVisible = true;
        				deliveredOrdrVisible = false;
        			}else if(oa.orderStatus.trim().toLowerCase().equals("order-processed")){
        				acceptOrdrVisible = false;
        				dispatchOrdrVisible = false;
        				deliverOrdrVisible = false;
        				deliveredOrdrVisible = true;
        			}else{
        				acceptOrdrVisible = false;
        				dispatchOrdrVisible = false;
        				deliverOrdrVisible = false;
        				deliveredOrdrVisible = false;
        			}
        		}
        	}
        	
        	
        	// When respVisible is false, the button stays GONE from the reset above.
        	if(respVisible){
        		btnRespond.setVisibility(View.VISIBLE);
                btnRespond.setTag(R.id.btnRespond, oa);
                btnRespond.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	OriginAlert oa = (OriginAlert) v.getTag(v.getId());
                    	((AlertsActivity) _context).respondNot(oa);                 
                    }});
        	}
        	
        	if(acceptOrdrVisible){
        		btnAcceptOrder.setVisibility(View.VISIBLE);
        		btnAcceptOrder.setTag(R.id.btnAcceptOrder, oa);
        		btnAcceptOrder.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	OriginAlert oa = (OriginAlert) v.getTag(v.getId());                    	
                    	((AlertsActivity) _context).acceptOrder(oa);                              
                    }});
        	}else{
        		btnAcceptOrder.setVisibility(View.GONE);
        	}
        	
        	if(dispatchOrdrVisible){
        		btnDispatchOrder.setVisibility(View.VISIBLE);
        		btnDispatchOrder.setTag(R.id.btnDispatchOrder, oa);
        		btnDispatchOrder.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	OriginAlert oa = (OriginAlert) v.getTag(v.getId()); 
                    	((AlertsActivity) _context).dispatchOrder(oa);    
                    	
                    }});
        	}else{
        		btnDispatchOrder.setVisibility(View.GONE);
        	}
        	
        	if(deliverOrdrVisible){
        		btnDeliverOrder.setVisibility(View.VISIBLE);
        		btnDeliverOrder.setTag(R.id.btnDeliverOrder, oa);
        		btnDeliverOrder.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	OriginAlert oa = (OriginAlert) v.getTag(v.getId());     
                    	((AlertsActivity) _context).deliverOrder(oa); 
                    }});
        	}else{
        		btnDeliverOrder.setVisibility(View.GONE);
        	}
        	
        	if(deliveredOrdrVisible){
        		txtDelivered.setVisibility(View.VISIBLE);
        	}else{
        		txtDelivered.setVisibility(View.GONE);
        	}
        	
        	
        }
        
        // Reset for recycled rows; the call button is shown only for incoming alerts that carry a
        // mobile number.
        btnCall.setVisibility(View.GONE);
        
        if(!outgoing && mob.length() > 0){
        	btnCall.setText(mob);
            btnCall.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	String num = ((Button)v).getText().toString();
                	num = "tel:"+num;
                	
                	Intent callIntent = new Intent(Intent.ACTION_CALL);                    
                    callIntent.setData(Uri.parse(num));
                    _context.startActivity(callIntent); 
                   
                }
            });
            btnCall.setVisibility(View.VISIBLE);        	
        }
                
        ivDown.setVisibility(View.GONE);
        ivUp.setVisibility(View.GONE);
        
        // The expand arrows appear only when the thread has replies: up when expanded, down when
        // collapsed.
        if(getChildrenCount(groupPosition) > 0){
        	if(isExpanded){
        		ivUp.setVisibility(View.VISIBLE);
        	}else{
        		ivDown.setVisibility(View.VISIBLE);        		
        	}
        }
        
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	OriginAlert oa = (OriginAlert) v.getTag(v.getId());
            	((AlertsActivity) _context).deleteNot(oa);                 
            }});
        
        // Shows one direction icon. Tapping it tells the activity which direction was tapped, true
        // for outgoing and false for incoming.
        if(outgoing){
        	ivOutgoing.setVisibility(View.VISIBLE);
        	ivOutgoing.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {	
            		((AlertsActivity) _context).outgoingClicked(true);                 
                }});
        	ivIncoming.setVisibility(View.GONE);
        }else{
        	ivOutgoing.setVisibility(View.GONE);
	        ivIncoming.setVisibility(View.VISIBLE);
	        ivIncoming.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {	
	        		((AlertsActivity) _context).outgoingClicked(false);                 
	            }});
        }
        
        // Sets the incoming background first and overrides it for outgoing rows, so recycled rows
        // always get the right one.
        llOA.setBackgroundResource(R.drawable.alrt_incoming);
        if(isAppOwner == oa.creatorIsOwner){
        	llOA.setBackgroundResource(R.drawable.alrt_outgoing);
        }
        
        // The spacer view is shown only above the first group, at position 0.
        if(groupPosition < 1){
        	vw_buffer.setVisibility(View.VISIBLE);
        }else{
        	vw_buffer.setVisibility(View.GONE);
        }
          
        return convertView;
    }
 
    @Override
    public boolean hasStableIds() {
        return false;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    /**
     * Returns a run of hyphens as long as txt, so "abc" gives "---". A null txt gives an empty
     * string.
     */
    public String getDottedLine(String txt){
    	String retVal = "";
    	
    	if(txt!=null){
    		for(int i=0; i < txt.length();i++){
        		retVal += "-";
        	}
        	return retVal;
    	}
    	return retVal;    	
    }
    
    /**
     * Trims, then strips a trailing break tag in spaced or unspaced form, running each pattern
     * twice. For example, "Hi<br /><br />" becomes "Hi<br />" after the first pass and "Hi" after
     * the third. The + applies to ">", so "<br />>" is also removed. str must be non-null.
     */
    public String removeTrailingBrs(String str){
    	return str.trim().replaceAll("<br />+$", "").replaceAll("<br/>+$", "").replaceAll("<br />+$", "").replaceAll("<br/>+$", "");   	
    }
   
}
