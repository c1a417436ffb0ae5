// Stand-in for the GCM client helper library (gcm.jar, com.google.android.gcm.GCMRegistrar),
// which no registry serves. The GCM service is gone: register() makes a registration id here,
// stores it, and hands it to <package>.GCMIntentService the way the GCM service would.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFS_NAME = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Nothing to check: the stand-in works on any device. */
    public static void checkDevice(Context context) {
    }

    /** The stored registration id, or "" if the app is not registered. */
    public static String getRegistrationId(Context context) {
        return getPrefs(context).getString(PROPERTY_REG_ID, "");
    }

    /** Makes a registration id, stores it and sends it to the app's GCMIntentService. */
    public static void register(Context context, String... senderIds) {
        String regId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
        getPrefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();

        String pkg = context.getPackageName();
        Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setComponent(new ComponentName(pkg, pkg + ".GCMIntentService"));
        intent.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, regId);
        context.startService(intent);
    }

    /** Nothing to release. */
    public static void onDestroy(Context context) {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
