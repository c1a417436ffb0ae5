/*
 * Shows one screen telling the user the app is inactive. It fades in and sets its header text from
 * a string resource.
 */
package pkg.gappdroid9017;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AppInactiveActivity extends Activity {
	TextView tvInactive;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is called right after super.onCreate, so the fade pair replaces the default entry
        // animation for this screen.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.app_inactive);
        
        tvInactive = (TextView)findViewById(R.id.tvInactive);
        tvInactive.setText(getResources().getString(R.string.app_inactive_header));
	}
}
