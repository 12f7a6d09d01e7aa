/*
 * Receives GCM broadcasts, logs each extra when FeatureAvailability enables GCM logging, and
 * always passes the extras, with a null second argument and the receiver's context, to
 * MessageReceivingService.processNotification.
 */
package com.torvilor.android.gcmutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torvilor.android.utils.FeatureAvailability;

public class ExternalGCMReceiver extends BroadcastReceiver {

    public static final String TAG = ExternalGCMReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {
            Bundle extras = intent.getExtras();

            //If isGCMLoggingEnabled is true
            if(FeatureAvailability.isGCMLoggingEnabled()){
                Log.i(TAG, "Got GCM message with intent.");

                // Each value is logged inside its own try, so one value that fails to print does
                // not stop the others or the processing below.
                for (String key : extras.keySet()) {
                    try {
                        Log.i(TAG, key + " - " + extras.get(key));
                    } catch (Exception e) {
                        Log.e(TAG, "Exception when displaying value for " + key);
                    }
                }
            }

            MessageReceivingService.processNotification(extras, null, context);
        }
    }

}
