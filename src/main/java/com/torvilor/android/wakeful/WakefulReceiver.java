/*
 * Turns an incoming broadcast into a WakefulIntentService start, copying all of its extras, and
 * holds a wake lock that the service releases when done.
 */
package com.torvilor.android.wakeful;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class WakefulReceiver extends WakefulBroadcastReceiver {

    public static final String WAKEFUL_INTENT = "com.torvilor.android.WAKEFUL_INTENT";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, WakefulIntentService.class);
        serviceIntent.putExtras(intent);

        startWakefulService(context, serviceIntent);

    }
}
