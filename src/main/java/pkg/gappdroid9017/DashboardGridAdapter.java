/*
 * Array adapter that renders each DashboardItem as an icon button and sends clicks to the owning
 * screen. calledBy names that screen ("about", "contact", "policy" or "home"), and the context is
 * cast to the matching activity, so the two must agree. Any other value leaves clicks with no
 * action. The item id rides on the button's tag and is parsed back to an int when the button is
 * clicked.
 */
package pkg.gappdroid9017;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.List;

public class DashboardGridAdapter extends ArrayAdapter<DashboardItem>{
	int resource;
	Context cntxt;
	String response;
	String calledBy;
	
 
	public DashboardGridAdapter(Context context, int resource, List<DashboardItem> items, String cb) {
		super(context, resource, items);
		this.resource = resource;
		cntxt = context;
		calledBy = cb;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout dbiView;
		DashboardItem dbItem = getItem(position);
		// With nothing to recycle, the layout is inflated into a fresh LinearLayout wrapper.
		// Recycled views are cast back to LinearLayout, so they must come from this adapter.
		if(convertView==null){
			dbiView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(resource, dbiView, true);
		}else{
			dbiView = (LinearLayout) convertView;
		}
		
		ImageButton list_image = (ImageButton) dbiView.findViewById(R.id.list_image);
		String dbiIcn = dbItem.iconImageName;
		// Only Home swaps the check-in icon for the check-out one.
		if(calledBy.equals("home")) dbiIcn = ((HomeActivity)cntxt).getCheckoutIconName(dbiIcn);
		list_image.setBackgroundResource(Utility.getDrawable(cntxt, dbiIcn));
		// The tag is reset on every bind, so a recycled button reports the current item's id.
		list_image.setTag(dbItem.id);
		list_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(calledBy.equals("about")){
					((AboutUsActivity)cntxt).loadPointsTo(Integer.parseInt(v.getTag().toString()));					
				}else if(calledBy.equals("contact")){
					((ContactUsActivity)cntxt).loadPointsTo(Integer.parseInt(v.getTag().toString()));
				}else if(calledBy.equals("policy")){
					((PolicyActivity)cntxt).loadPointsTo(Integer.parseInt(v.getTag().toString()));
				}else if(calledBy.equals("home")){
					((HomeActivity)cntxt).loadPointsTo(Integer.parseInt(v.getTag().toString()));					
				}				
			}
		});
		return dbiView;
	}
	
}
