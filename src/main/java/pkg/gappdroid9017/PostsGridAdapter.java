/*
 * Builds grid cells that each show a post's image and title and open that post when tapped.
 * getView reuses a recycled cell or inflates the layout resource into a new LinearLayout. It then
 * sets the bitmap or a default icon and the unescaped title, and stores the post id as the tag
 * that the tap listener reads.
 */
package pkg.gappdroid9017;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class PostsGridAdapter extends ArrayAdapter<Post> {
	
	int resource;
	Context cntxt;
	String response;
	
	// Constructor
	public PostsGridAdapter(Context context, int resource, List<Post> items) {
		super(context, resource, items);
		this.resource = resource;
		this.cntxt = context;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        final Post p = getItem(position);
        LinearLayout newView;

        if (convertView == null) 
          {
        	   // Get a new instance of the row layout view
        	   newView = new LinearLayout(getContext());

        	   // Inflate the layout for this row
        	   String inflater = Context.LAYOUT_INFLATER_SERVICE;
        	   LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
        	   // With attachToRoot true the layout becomes a child of the new LinearLayout, and
        	   // that wrapper is what gets returned and recycled.
        	   vi.inflate(resource, newView, true);
          }
          else 
          {
        	   newView = (LinearLayout)convertView;
          }
          
          
       TextView postText = (TextView) newView.findViewById(R.id.txtPostTitle);
       
       // Set the image view
       ImageView list_image = (ImageView) newView.findViewById(R.id.list_image);
       
       // Add the image if it exists else show a default image
       if(p.hasImage)
       {
       // The bitmap is always used here; a post without an image gets R.drawable.icon.
       list_image.setImageBitmap(p.iconImage);
       }
       else
       {
       list_image.setImageResource(R.drawable.icon);
       }
       
       postText.setText(Html.fromHtml(Utility.unescapeSpecialChars(p.title)));
       postText.setTag(p.id);
       newView.setTag(p.id);
       newView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The context must be a PostListingActivity; the cell's tag, which holds p.id, is
               // parsed back to an int to choose the post.
               PostListingActivity pstAct = (PostListingActivity)cntxt;
               pstAct.loadSpecificPost(Integer.parseInt(v.getTag().toString()), false);
           }
	   });
       return newView;
  
    }
    
    public void loadPost(String pid)
    {
    }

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
    
    /**
     * Titles longer than 9 characters keep their first 7 and end in "..", so "Paneer Tikka"
     * becomes "Paneer .." while a 9-character title is returned unchanged.
     */
    public String truncTitle(String title)
    {
    	String retVal = title;
    	int maxLength = 9;
    	if (retVal.length() > maxLength)
    	{
    		retVal = retVal.substring(0, 7) + "..";
    	}
    	return retVal;
    }
}
