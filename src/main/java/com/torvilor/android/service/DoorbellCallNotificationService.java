/*
 * Shows and drives the single ongoing notification for an incoming doorbell call. Other code calls
 * the static helpers, which start this service with an intent carrying a service action and a call
 * id. onStartCommand looks up the call's handler in DoorbellCallsHolder, then puts the service in
 * the foreground with a ringing notification, swaps in an in-progress one, or tears it down. Taps
 * on the notification and its buttons come back into onStartCommand as pending intents and are
 * forwarded to the handler. All notifications share one id, so a new one replaces the last.
 */
package com.torvilor.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.IntDef;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.sip.DoorbellCallHandler;
import com.torvilor.android.sip.DoorbellCallsHolder;
import com.torvilor.android.sip.PjSipCallStatus;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.notification.NotificationChannels;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DoorbellCallNotificationService extends Service {

    public static final String TAG = "DoorbellCallNotificationService";
    /**
     * Extras keys are prefixed with the class name to keep them apart from other extras on the
     * intent.
     */
    private static final String EXTRA_DOORBELL_CALL_ID = DoorbellCallNotificationService.class.getSimpleName() + ".EXTRA_DOORBELL_CALL_ID";
    private static final String EXTRA_DOORBELL_NOTIFICATION_ACTION = DoorbellCallNotificationService.class.getSimpleName() + ".EXTRA_DOORBELL_NOTIFICATION_ACTION";
    private static final String EXTRA_SERVICE_ACTION = DoorbellCallNotificationService.class.getSimpleName() + ".EXTRA_SERVICE_ACTION";
    /**
     * Powers of two to match the flag-style IntDef below. buildIntent also uses these values as
     * PendingIntent request codes.
     */
    private static final int NOTIFICATION_ACTION_TYPE_OPEN_SCREEN = 1;
    private static final int NOTIFICATION_ACTION_TYPE_ACCEPT = 2;
    private static final int NOTIFICATION_ACTION_TYPE_DECLINE = 4;
    private static final int NOTIFICATION_ACTION_TYPE_FINISH = 8;
    private static final int SERVICE_ACTION_NOTIFICATION = 1;
    private static final int SERVICE_ACTION_NEW_CALL = 2;
    private static final int SERVICE_ACTION_CALL_FINISHED = 4;
    private static final int SERVICE_ACTION_UPDATE_NOTIFICATION = 8;
    /**
     * One id for every doorbell notification; startForeground, notify and stopForeground all act
     * on it, so a second call replaces the first rather than stacking.
     */
    private static final int DOORBELL_CALL_NOTIFICATION_ID = 7001;

    public DoorbellCallNotificationService() {
        super();
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "DoorbellCallNotificationService: ");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "onCreate: ");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "onStartCommand: ");
        }

        // The intent can be null, as when the platform restarts the service. An intent without a
        // service action is ignored; both cases fall through to the default return.
        final Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null && extras.containsKey(EXTRA_SERVICE_ACTION)) {
            //noinspection WrongConstant
            switch (extras.getInt(EXTRA_SERVICE_ACTION)) {
                case SERVICE_ACTION_NEW_CALL:
                {
                    // Shows nothing if the holder no longer has the call. The id used for the
                    // notification comes from the handler's call info, not from the extra.
                    if (extras.containsKey(EXTRA_DOORBELL_CALL_ID)) {
                        final DoorbellCallHandler callHandler = DoorbellCallsHolder.getInstance().getDoorbellCallHandler(extras.getString(EXTRA_DOORBELL_CALL_ID));
                        if (callHandler != null) {
                            showNotification(callHandler.getDoorbellCallInfo().getId());
                        }
                    }
                    break;
                }
                // The call id is not read here: whatever call is showing, the notification is
                // removed and the service stops.
                case SERVICE_ACTION_CALL_FINISHED:
                    hideNotification();
                    break;
                case SERVICE_ACTION_UPDATE_NOTIFICATION:
                    if (extras.containsKey(EXTRA_DOORBELL_CALL_ID)) {
                        final DoorbellCallHandler callHandler = DoorbellCallsHolder.getInstance().getDoorbellCallHandler(extras.getString(EXTRA_DOORBELL_CALL_ID));
                        if (callHandler != null) {
                            final String callId = callHandler.getDoorbellCallInfo().getId();
                            final PjSipCallStatus status = callHandler.getStatus();
                            final String deviceName = callHandler.getDoorbellCallInfo() != null ? callHandler.getDoorbellCallInfo().getDeviceName() : getString(R.string.cw_doorbell);

                            // Only the in-progress status changes the notification, swapping the
                            // ringing text for in-progress text and a single end-call button. Any
                            // other status leaves the notification as it is.
                            if (status == PjSipCallStatus.callInProgress) {
                                NotificationCompat.Action finishCallAction = new NotificationCompat.Action(R.drawable.ic_doorbell_endcall, getString(R.string.activity_end), buildIntent(callId, NOTIFICATION_ACTION_TYPE_FINISH));
                                updateNotification(createNotification(callId, deviceName, getString(R.string.db_status_call_in_progress), finishCallAction));
                            }
                        }
                    }
                    break;
                // Reached from the pending intents built in buildIntent, when the user taps the
                // notification body or a button. An unknown action type, or a call the holder no
                // longer knows, does nothing.
                case SERVICE_ACTION_NOTIFICATION:
                    //noinspection WrongConstant
                    int actionType = extras.getInt(EXTRA_DOORBELL_NOTIFICATION_ACTION);
                    if (extras.containsKey(EXTRA_DOORBELL_CALL_ID)) {
                        final DoorbellCallHandler callHandler = DoorbellCallsHolder.getInstance().getDoorbellCallHandler(extras.getString(EXTRA_DOORBELL_CALL_ID));
                        if (callHandler != null) {
                            switch (actionType) {
                                case NOTIFICATION_ACTION_TYPE_ACCEPT:
                                    callHandler.onCallAccepted();
                                    break;
                                case NOTIFICATION_ACTION_TYPE_DECLINE:
                                    callHandler.onCallDeclined();
                                    break;
                                case NOTIFICATION_ACTION_TYPE_FINISH:
                                    callHandler.onCallFinished();
                                    break;
                                case NOTIFICATION_ACTION_TYPE_OPEN_SCREEN:
                                    callHandler.openCallScreen();
                                    break;
                            }
                        }
                    }
                    break;
            }
        }

        return super.onStartCommand(intent, flags, id);
    }

    /**
     * Using the action type as the request code keeps the four pending intents distinct, since
     * extras do not count when PendingIntents are matched; otherwise FLAG_UPDATE_CURRENT would
     * overwrite one action's extras with another's. The call id is not part of the key, so a later
     * call's intent for the same action replaces the earlier one's extras.
     */
    private PendingIntent buildIntent(String callId, @NotificationActionType int action) {
        Intent intent = new Intent(this, DoorbellCallNotificationService.class);
        intent.putExtra(EXTRA_DOORBELL_CALL_ID, callId);
        intent.putExtra(EXTRA_DOORBELL_NOTIFICATION_ACTION, action);
        intent.putExtra(EXTRA_SERVICE_ACTION, SERVICE_ACTION_NOTIFICATION);

        return PendingIntent.getService(this, action, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void showNotification(String callId) {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "showNotification: ");
        }

        DoorbellCallHandler callHandler = DoorbellCallsHolder.getInstance().getDoorbellCallHandler(callId);
        Notification notification = createNotification(callId, callHandler != null && callHandler.getDoorbellCallInfo() != null ? callHandler.getDoorbellCallInfo().getDeviceName() : getString(R.string.cw_doorbell), getString(R.string.db_call_dialog_text_someone_rings));

        // Moves the service to the foreground with the ringing notification. No buttons are
        // passed, so a tap on the body, which opens the call screen, is the only action offered.
        startForeground(DOORBELL_CALL_NOTIFICATION_ID, notification);
    }

    private void hideNotification() {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "hideNotification: ");
        }

        // true removes the notification along with leaving the foreground; stopSelf then ends the
        // service until the next start intent.
        stopForeground(true);
        stopSelf();
    }

    private void updateNotification(Notification notification) {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "updateNotification: ");
        }

        // Posting under the same id replaces the foreground notification in place without leaving
        // the foreground state.
        NotificationManagerCompat.from(this).notify(DOORBELL_CALL_NOTIFICATION_ID, notification);
    }

    private Notification createNotification(String callId, String deviceName, String content, NotificationCompat.Action... actions) {

        // Ongoing, not auto-cancelled, and in the call category at maximum priority, so it stays
        // until the service removes it. Tapping the body always sends the open-screen action for
        // this call id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.DEFAULT.id())
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(false)
                .setContentIntent(buildIntent(callId, NOTIFICATION_ACTION_TYPE_OPEN_SCREEN))
                .setContentTitle(deviceName)
                .setContentText(content);

        for (NotificationCompat.Action action : actions) {
            builder.addAction(action);
        }

        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    /**
     * Uses the application object from AppSingleton as the context, so the static helpers need no
     * Context from their callers.
     */
    private static Intent buildServiceIntent(String callId, @ServiceAction int serviceAction) {
        Intent intent = new Intent(AppSingleton.getInstance(), DoorbellCallNotificationService.class);
        intent.putExtra(EXTRA_DOORBELL_CALL_ID, callId);
        intent.putExtra(EXTRA_SERVICE_ACTION, serviceAction);

        return intent;
    }

    public static void showDoorbellCallNotification(String callId) {
        AppSingleton.getInstance().startService(buildServiceIntent(callId, SERVICE_ACTION_NEW_CALL));
    }

    /**
     * The call id is put on the intent, but the finished branch does not read it.
     */
    public static void hideDoorbellCallNotification(String callId) {
        AppSingleton.getInstance().startService(buildServiceIntent(callId, SERVICE_ACTION_CALL_FINISHED));
    }

    /**
     * Overloads the private updateNotification(Notification). This one only sends a start intent;
     * onStartCommand then decides from the call status whether anything changes.
     */
    public static void updateNotification(String callId) {
        AppSingleton.getInstance().startService(buildServiceIntent(callId, SERVICE_ACTION_UPDATE_NOTIFICATION));
    }

    /**
     * SOURCE retention makes these lint-only checks on int parameters, with no effect at runtime.
     */
    @IntDef(flag = true,
            value = {
                    SERVICE_ACTION_NOTIFICATION,
                    SERVICE_ACTION_NEW_CALL,
                    SERVICE_ACTION_CALL_FINISHED,
                    SERVICE_ACTION_UPDATE_NOTIFICATION
            })
    @Retention(RetentionPolicy.SOURCE)
    private @interface ServiceAction {}

    @IntDef(flag = true,
            value = {
                    NOTIFICATION_ACTION_TYPE_OPEN_SCREEN,
                    NOTIFICATION_ACTION_TYPE_ACCEPT,
                    NOTIFICATION_ACTION_TYPE_DECLINE,
                    NOTIFICATION_ACTION_TYPE_FINISH
            })
    @Retention(RetentionPolicy.SOURCE)
    private @interface NotificationActionType {}
}
