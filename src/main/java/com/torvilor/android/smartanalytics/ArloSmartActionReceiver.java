/*
 * Handles two broadcast actions that carry a device push notification as a serializable extra. For
 * feedback, it sends the notification's analytics category through ArloSmartApi.sendFeedback and
 * reposts the notification. A static set of unique ids blocks a second send for the same
 * notification while one is pending. For removal, it hands the notification to the notification
 * utilities singleton.
 */
package com.torvilor.android.smartanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.torvilor.android.logger.Log;

import java.util.HashSet;

public class ArloSmartActionReceiver extends BroadcastReceiver {

    private static final String TAG = ArloSmartActionReceiver.class.getSimpleName();
    public static final String ACTION_SMART_FEEDBACK = "com.torvilor.android.ArloSmartActionReceiver.ACTION_SMART_FEEDBACK";
    public static final String ACTION_SMART_REMOVED = "com.torvilor.android.ArloSmartActionReceiver.ACTION_SMART_REMOVED";

    /**
     * Static, so it outlives each receiver instance. An id is in the set from the start of a
     * feedback send until the feedback callback clears it.
     */
    private static HashSet<String> runningRequests = new HashSet<>();

    private void setRequestRunning(String pnUniqueId, boolean status) {
        synchronized (runningRequests) {
            if (status) {
                runningRequests.add(pnUniqueId);
            } else {
                runningRequests.remove(pnUniqueId);
            }
        }
    }

    private boolean isRequestRunning(String pnUniqueId) {
        synchronized (runningRequests) {
            return runningRequests != null && runningRequests.contains(pnUniqueId);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null) {
            // Only these two actions are handled, and any other action is ignored.
            if (intent.getAction().equals(ACTION_SMART_FEEDBACK)) {

                final ArloDevicePushNotification receivedArloSmartPN = (ArloDevicePushNotification) intent.getSerializableExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION");

                Log.d(TAG, "Catched Arlo Smart Peding Intent: " + receivedArloSmartPN.getUniqueId() + "/" + receivedArloSmartPN.getCategory());
                // Feedback is skipped when the notification has no analytics object or when a send
                // for the same unique id is still pending, so repeated broadcasts send at most one
                // request at a time.
                if (receivedArloSmartPN.getUnsureAnalyticsObject() != null && !isRequestRunning(receivedArloSmartPN.getUniqueId())) {

                    // The id is marked before sending, so a second broadcast that arrives before
                    // the callback sees the id as running.
                    setRequestRunning(receivedArloSmartPN.getUniqueId(), true);
                    String category = "";
                    category = receivedArloSmartPN.getUnsureAnalyticsObject().name();
                    // The handler is created on the thread running onReceive and is bound to that
                    // thread's looper.
                    ArloSmartApi.getInstance().sendFeedback(receivedArloSmartPN.getUniqueId(),
                            receivedArloSmartPN.getCreatedDate(),
                            receivedArloSmartPN.getUtcCreatedDate(),
                            category,
                            success -> {
                                Log.d(TAG, "VA Feedback success: " + success);
                                // Clearing the id lets a later feedback broadcast for this
                                // notification send again, whatever the result was.
                                setRequestRunning(receivedArloSmartPN.getUniqueId(), false);
                            },
                            new Handler(),
                            context);

                    // Reposts the notification as soon as the send is queued, without waiting for
                    // the callback.
                    ArloDevicePushNotificationUtils.getInstance().postArloSmartNotification(context, receivedArloSmartPN, false, true);
                }
            } else if (intent.getAction().equals(ACTION_SMART_REMOVED)) {
                // Removal only forwards the notification and does not touch the pending-request
                // set.
                final ArloDevicePushNotification receivedArloSmartPN = (ArloDevicePushNotification) intent.getSerializableExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION");
                ArloDevicePushNotificationUtils.getInstance().onNotificationRemoved(receivedArloSmartPN);
            }
        }
    }
}
