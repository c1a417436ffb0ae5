// Stand-in for the GCM client helper library (gcm.jar): the intent actions and extras
// shared by GCMRegistrar, GCMBroadcastReceiver and GCMBaseIntentService.
package com.google.android.gcm;

final class GCMConstants {

    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private GCMConstants() {
    }
}
