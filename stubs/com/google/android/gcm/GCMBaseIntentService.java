// Stand-in for the GCM client helper library (gcm.jar, com.google.android.gcm.GCMBaseIntentService):
// an IntentService that hands the GCM REGISTRATION and RECEIVE intents to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    /**
     * The sender ids are ignored here; gcm.jar keeps them for getSenderIds.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            String regId = intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(GCMConstants.EXTRA_ERROR);
            String unregistered = intent.getStringExtra(GCMConstants.EXTRA_UNREGISTERED);
            if (error != null) {
                // Unlike gcm.jar, a SERVICE_NOT_AVAILABLE error is not retried with backoff but
                // goes straight to onError.
                onError(context, error);
            } else if (unregistered != null) {
                onUnregistered(context, unregistered);
            } else if (regId != null) {
                onRegistered(context, regId);
            }
        } else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            onMessage(context, intent);
        }
    }
}
