// Stand-in for the GCM client helper library (gcm.jar, com.google.android.gcm.GCMBroadcastReceiver):
// declared in the manifest, it passes the GCM REGISTRATION and RECEIVE broadcasts on to
// <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String pkg = context.getPackageName();
        Intent service = new Intent(intent.getAction());
        service.setComponent(new ComponentName(pkg, pkg + ".GCMIntentService"));
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        context.startService(service);
    }
}
