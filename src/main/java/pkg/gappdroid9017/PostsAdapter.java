/*
 * Builds each row of a post or menu listing from a Post and wires the row's taps back to the
 * hosting PostListingListActivity. getView reuses a recycled row or inflates a new one, then sets
 * the buffer view, the menu section band (only when the post operation in GlobalVars is 2), the
 * image, the title, the price or date line, the cart button and the tag icons. Rows whose Post has
 * isMyw set become a fixed "Make It Your Way!" entry with no cart, date or tags. Every row then
 * gets the "alt_bg" colour as its background.
 */
package pkg.gappdroid9017;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

public class PostsAdapter extends ArrayAdapter<Post> {
	
	/**
	 * Layout resource id inflated into each new row.
	 */
	int resource;
	/**
	 * Hosting context; getView casts it to PostListingListActivity for clicks and cart lookups,
	 * and reads GlobalVars from its application context.
	 */
	Context cntxt;
	String response;
	
	// Constructor
	public PostsAdapter(Context context, int resource, List<Post> items) {
		super(context, resource, items);
		this.resource = resource;
		this.cntxt = context;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        final Post pst = getItem(position);
        LinearLayout postView;

        // A recycled row is reused as it is, so every view whose state differs between posts must
        // be set explicitly below.
        if (convertView == null) 
          {
        	   // Get a new instance of the row layout view
        	   postView = new LinearLayout(getContext());

        	   // Inflate the layout for this row
        	   String inflater = Context.LAYOUT_INFLATER_SERVICE;
        	   LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
        	   // With attachToRoot true the inflated layout becomes a child of the new
        	   // LinearLayout, and that wrapper is what gets returned and recycled.
        	   vi.inflate(resource, postView, true);
          }
          else 
          {
        	   postView = (LinearLayout)convertView;
          }
          
          
       // These lookups expect every id to exist in the layout passed as resource.
       TextView postText = (TextView) postView.findViewById(R.id.txtPostTitle);
       
       // Set the post date view
       TextView postDate = (TextView) postView.findViewById(R.id.txtPostDate);
       
       // The cart button
       ImageButton cart = (ImageButton) postView.findViewById(R.id.cart);
       
       // Set the image view
       ImageView list_image = (ImageView) postView.findViewById(R.id.list_image);
       
       // Set the horizontal line seperator
       View line_sep = postView.findViewById(R.id.line_sep);
       
       // Set the text view for a section band if it exists.
       TextView tvMenuSectionBand = (TextView) postView.findViewById(R.id.tvMenuSectionBand);
       // horizontale line sep
       View sec_line_sep = postView.findViewById(R.id.sec_line_sep);
       // Menu content listing
       RelativeLayout rl_pst_content = (RelativeLayout) postView.findViewById(R.id.rl_pst_content);
       
       // The 'buffer' view before the first section band set
       View vw_buffer = postView.findViewById(R.id.vw_buffer);
       
       // The image views of the special tags
       ImageView tag_veg = (ImageView) postView.findViewById(R.id.tag_veg);
       ImageView tag_non_veg = (ImageView) postView.findViewById(R.id.tag_non_veg);
       ImageView tag_spicy3 = (ImageView) postView.findViewById(R.id.tag_spicy3);
       ImageView tag_spicy2 = (ImageView) postView.findViewById(R.id.tag_spicy2);
       ImageView tag_spicy1 = (ImageView) postView.findViewById(R.id.tag_spicy1);
       ImageView tag_new = (ImageView) postView.findViewById(R.id.tag_new);
       ImageView tag_sig_dish = (ImageView) postView.findViewById(R.id.tag_sig_dish);
       
       
       // The buffer view shows only above the first row, ahead of the first section band.
       if (position == 0)
       {
    	   vw_buffer.setVisibility(View.VISIBLE);
       }
       else
       {
    	   vw_buffer.setVisibility(View.GONE);
       }
       
       
       // Only operation 2 touches the section band; for other values the band and its separator
       // keep whatever visibility the layout or the recycled row already had.
       int postop = ((GlobalVars) this.cntxt.getApplicationContext()).getPostOperation();
       String secStr;
       if (postop == 2)
       {
	       secStr = pst.plsTxt;
	       if (secStr.length() > 0)
	       {
	    	   // In menu mode and there is a section band to show
	    	   String bgColor = pst.getPlsBgColor();
	    	   String txtColor = pst.getPlsTxtColor();
	    	   // Colours are stored as hex digits without '#', so "FF8800" becomes "#FF8800"; a
	    	   // blank value keeps the band's current colour.
	    	   if (bgColor.trim().length() > 0)
	    	   {
	    		   tvMenuSectionBand.setBackgroundColor(Color.parseColor("#" + bgColor.trim()));
	    	   }
	    	   if (txtColor.trim().length() > 0)
	    	   {
	    		   tvMenuSectionBand.setTextColor(Color.parseColor("#" + txtColor.trim()));
	    	   }
	    	   
	    	   // The section text is wrapped in a bold tag before HTML parsing.
	    	   tvMenuSectionBand.setText(Html.fromHtml("<b>" + secStr + "</b>"));
	    	   tvMenuSectionBand.setVisibility(View.VISIBLE);
	    	   
	    	   sec_line_sep.setVisibility(View.VISIBLE);
	
	       }
	       else
	       {
	    	   // There is no section band to show
	    	   tvMenuSectionBand.setVisibility(View.GONE);
	    	   sec_line_sep.setVisibility(View.GONE);
       		}
       }

       // An isMyw post stands for the Make It Your Way entry rather than an orderable item.
       boolean mywItemList = pst.isMyw;
       if (mywItemList)
       {
    	   list_image.setImageResource(R.drawable.icon_pst);
    	   postText.setText(Html.fromHtml(Utility.unescapeSpecialChars("Make It Your Way!")));
    	   cart.setVisibility(View.GONE);
    	   postDate.setVisibility(View.GONE);
    	   postDate.setText("");
    	   // This row sets no tag; its tap calls loadMyw(false) on the activity.
    	   postView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) { 
            	   ((PostListingListActivity)cntxt).loadMyw(false);
               }
		   });
    	   
    	   // Hide the tag images
    	    tag_veg.setVisibility(View.GONE);
			tag_non_veg.setVisibility(View.GONE);
			tag_spicy3.setVisibility(View.GONE);
			tag_spicy2.setVisibility(View.GONE);
			tag_spicy1.setVisibility(View.GONE);
			tag_new.setVisibility(View.GONE);
			tag_sig_dish.setVisibility(View.GONE);
       }
       else
       {
	       // Show the cart button
	       cart.setVisibility(View.VISIBLE);
	       postDate.setVisibility(View.VISIBLE);
	       
	       // The cart icon shows a different drawable when this post's id is already in the cart.
	       Boolean itemPresent = ((PostListingListActivity)cntxt).itemPresentInCart(pst.id);
	       if (itemPresent)
	       {
	    	   cart.setBackgroundResource(R.drawable.cart_inv);
	       }
	       else
	       {
	    	   cart.setBackgroundResource(R.drawable.cart_selector);
	       }
	       // The Post is stored under the key R.id.cart; the listener reads it back with
	       // v.getTag(v.getId()), which finds it because v is this cart button, whose id is
	       // R.id.cart.
	       cart.setTag(R.id.cart,pst);
       
	       cart.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) { 
	        	   Post p = (Post)v.getTag(v.getId());
	        	   ((PostListingListActivity)cntxt).newOrder(p);
	           }
			});
	       
	       
	       
	       // Add the image if it exists else show a default image
	       if(pst.hasImage)
	       {
	    		// Embedded icons are looked up by name as drawable resources; other icons use the
	    		// bitmap already held by the Post.
	    		boolean embProp = pst.iconImageEmbeddedinApk;
				if (embProp)
				{
					// The image is embedded in the app as resource
					String pstIcn = pst.iconImageName;
	       			list_image.setImageResource(Utility.getDrawable(cntxt, pstIcn));
				}
				else
				{
					// The image is available as bitmap
					list_image.setImageBitmap(pst.iconImage);
				}
	       }
	       else
	       {
	       list_image.setImageResource(R.drawable.icon_pst);
	       }
	       
	       // The title has its breaks removed, special characters unescaped, and the result is
	       // parsed as HTML.
	       String pstTitle = Utility.removeBr(pst.title);
	       pstTitle = Utility.unescapeSpecialChars(pstTitle);
	       postText.setText(Html.fromHtml(pstTitle));
	       postText.setTag(pst.id);
	       
	       if (pst.isOrderable)
	       {
	    	   // " Onwards" is added only when both flags are set, so currency "INR" and price 120
	    	   // give "INR 120 Onwards", and otherwise "INR 120".
	    	   if (pst.hasVariablePricing && pst.priceVaries)
	    	   {
	    		   postDate.setText(pst.currency + " " + pst.price + " Onwards");
	    	   }
	    	   else
	    	   {
	    		   postDate.setText(pst.currency + " " + pst.price);
	    	   }
	       }
	       else
	       {
	    	   // Posts that cannot be ordered show their update date as day, abbreviated month and
	    	   // four-digit year.
	    	   SimpleDateFormat dateformat = new SimpleDateFormat("dd-MMM-yyyy"); 
	    	   StringBuilder updDt = new StringBuilder(dateformat.format(pst.updateDate));
	    	   postDate.setText(updDt);
	       }
	       postDate.setTag(pst.id);
	       postView.setTag(pst.id);
	       
	       // The row's tag holds pst.id, and the tap listener turns it back into an int through
	       // toString and parseInt to open that post.
	       postView.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	               ((PostListingListActivity)cntxt).loadSpecificPost(Integer.parseInt(v.getTag().toString()), false);
	           }
		   });
	       
	       // Whether to display the tag images
	       if (Utility.stringPresentInArrayList(pst.getIconTags(), "veg"))
	       {
	    	   // Each tag icon is shown only when its keyword is in getIconTags and set GONE
	    	   // otherwise, so a recycled row never keeps a stale icon.
	    	   tag_veg.setVisibility(View.VISIBLE);
	       }
	       else
	       {
	    	   tag_veg.setVisibility(View.GONE);
	       }
	       
	       
	       if (Utility.stringPresentInArrayList(pst.getIconTags(), "non-veg"))
	       {
	    	   tag_non_veg.setVisibility(View.VISIBLE);
	       }
	       else
	       {
	    	   tag_non_veg.setVisibility(View.GONE);
	       }
	       
	       if (Utility.stringPresentInArrayList(pst.getIconTags(), "spicy3"))
	       {
	    	   tag_spicy3.setVisibility(View.VISIBLE);
	       }
	       else
	       {
	    	   tag_spicy3.setVisibility(View.GONE);
	       }
	       
	       if (Utility.stringPresentInArrayList(pst.getIconTags(), "spicy2"))
	       {
	    	   tag_spicy2.setVisibility(View.VISIBLE);
	       }
	       else
	       {
	    	   tag_spicy2.setVisibility(View.GONE);
	       }
	       
	       if (Utility.stringPresentInArrayList(pst.getIconTags(), "spicy1"))
	       {
	    	   tag_spicy1.setVisibility(View.VISIBLE);
	       }
	       else
	       {
	    	   tag_spicy1.setVisibility(View.GONE);
	       }
	       
	       if (Utility.stringPresentInArrayList(pst.getIconTags(), "new-item"))
	       {
	    	   tag_new.setVisibility(View.VISIBLE);
	       }
	       else
	       {
	    	   tag_new.setVisibility(View.GONE);
	       }
	       
	       if (Utility.stringPresentInArrayList(pst.getIconTags(), "signature-dish"))
	       {
	    	   tag_sig_dish.setVisibility(View.VISIBLE);
	    	   
	    	   // Only the signature-dish icon responds to taps, showing a toast with its label.
	    	   tag_sig_dish.setOnClickListener(new View.OnClickListener() {
		           @Override
		           public void onClick(View v) {
		               ((PostListingListActivity)cntxt).toastTag("Signature Dish");
		           }
			   });
	       }
	       else
	       {
	    	   tag_sig_dish.setVisibility(View.GONE);
	       }
       }
       
       
       // The colour is found by name at run time; getIdentifier returns 0 if no such colour
       // exists, and setBackgroundResource(0) then removes the background.
       int id = this.cntxt.getResources().getIdentifier("alt_bg", "color", "pkg.gappdroid9017");
       
       // The row and its content layout get the same background.
       postView.setBackgroundResource(id);
       rl_pst_content.setBackgroundResource(id);
       
       return postView;
  
    }
    
    public void loadPost(String pid)
    {
    }
    
    /**
     * Shows a dialog that the back key cannot dismiss; its only button, "Ok", cancels it.
     */
    public void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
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
}
