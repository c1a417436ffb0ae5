/*
 * Screen shown when there is no network, with one button that opens a web page in the browser and
 * one that checks connectivity again. When the check succeeds, it launches InitializingActivity in
 * a new task with everything above it cleared, then closes itself. Otherwise nothing happens and
 * this screen stays.
 */
package pkg.gappdroid9017;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class NoNetworkActivity extends Activity {
	Button btnChkAgain, btnGm;
	ImageView gd_overlay;
	final Context appContext = this;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the fade animations for the transition that brings up this screen.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.no_network);
        
        getUIandInitialize();
	}
	
	public void getUIandInitialize() {
		btnChkAgain = (Button)findViewById(R.id.btnChkAgain);
		btnGm = (Button)findViewById(R.id.btnGm);
		
		btnGm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.studio.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
				startActivity(intent);
			}
		});
		
		btnChkAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAgain();
			}
		});
		
		if (GlobalVars.noGappDroidLogo) {
	    }	
	}
	
	public void checkAgain() {
		if (Utility.networkUp(appContext)) {
			Intent intent2 = new Intent(android.content.Intent.ACTION_VIEW);
			intent2.setClassName("pkg.gappdroid9017", InitializingActivity.class.getName());
			// CLEAR_TOP closes any activities above an existing InitializingActivity in the task
			// instead of stacking another copy on top of them.
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		}
	}
	
	
}
