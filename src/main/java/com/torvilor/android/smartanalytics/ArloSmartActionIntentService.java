/*
 * Handles two notification actions in the background, feedback and removal; each intent carries a
 * serialized notification in its extras. Null intents, missing actions and unknown actions are
 * ignored.
 */
package com.torvilor.android.smartanalytics;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.compat.ServiceCompat;

/**
 * An IntentService that handles Arlo Smart notification actions.
 */

public class ArloSmartActionIntentService extends IntentService {
    private static final String TAG = ArloSmartActionIntentService.class.getSimpleName();

    /**
     * Each constant selects one branch of onHandleIntent.
     */
    public static final String ACTION_SMART_FEEDBACK = "com.torvilor.android.ArloSmartActionIntentService.ACTION_SMART_FEEDBACK";
    public static final String ACTION_SMART_REMOVED = "com.torvilor.android.ArloSmartActionIntentService.ACTION_SMART_REMOVED";

    public ArloSmartActionIntentService(){
        super(TAG);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if(intent == null || intent.getAction() == null){
            return;
        }

        if(intent.getAction().equals(ACTION_SMART_FEEDBACK)){
            ArloDevicePushNotification notification =
                    (ArloDevicePushNotification) intent.getSerializableExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION");
            Log.d(TAG, "Catched Arlo Smart Peding Intent: " + notification.getUniqueId()
                    + "/" + notification.getCategory());
            // Only a category that maps to an analytics object leads anywhere. The service starts
            // ArloSmartFeedbackIntentService in the foreground with the event's unique id, dates
            // and object, then reposts the same notification under its id without the Yes/No
            // buttons, replacing the old one.
            if(notification.getUnsureAnalyticsObject() != null) {
                ServiceCompat.startForegroundService(this, ArloSmartFeedbackIntentService.createIntent(this,
                        notification.getUniqueId(), notification.getCreatedDate(), notification.getUtcCreatedDate(),
                        notification.getUnsureAnalyticsObject()));
                //Display notification without feedback actions
                ArloDevicePushNotificationUtils.getInstance()
                        .postArloSmartNotification(this, notification, false, true);
            }
        } else if(intent.getAction().equals(ACTION_SMART_REMOVED)){
            // Frees the notification's pooled id and thumbnail; onNotificationRemoved ignores a
            // null extra.
            ArloDevicePushNotificationUtils.getInstance().onNotificationRemoved(
                    (ArloDevicePushNotification) intent.getSerializableExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION"));
        }
    }
}
