/*
 * Started service that turns intents into audio stream notification work, delegating to the
 * AudioStreamManager singleton. A null intent or an intent without an action means update: every
 * stream model gets a notification, the first is promoted to this service's foreground
 * notification and the rest are posted through AudioStreamNotificationManager. Other actions
 * forward play, pause and dismissal to the manager, stop the service, or open an activity.
 * START_STICKY lets the system restart the service with a null intent, which lands in the update
 * path.
 */
package com.torvilor.android.stream.audio;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.stream.StreamModel;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.notification.NotificationChannels;

public class AudioStreamService extends Service {

    public static final String ACTION_UPDATE_NOTIFICATIONS = "com.torvilor.android.AudioStreamService.ACTION_UPDATE_NOTIFICATIONS";
    public static final String ACTION_REMOVED_NOTIFICATION = "com.torvilor.android.AudioStreamService.ACTION_REMOVED_NOTIFICATION";
    public static final String ACTION_RUN_APP = "com.torvilor.android.AudioStreamService.ACTION_RUN_APP";
    public static final String ACTION_STOP = "com.torvilor.android.AudioStreamService.ACTION_STOP";
    public static final String ACTION_PLAY = "com.torvilor.android.AudioStreamService.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.torvilor.android.AudioStreamService.ACTION_PAUSE";

    private static final String TAG = AudioStreamService.class.getSimpleName();
    /**
     * A fixed id derived from the class name, not tied to any device, unlike the per-device ids.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = TAG.hashCode();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Defaults to the update action, so a sticky restart with a null intent refreshes the
        // notifications.
        String action = ACTION_UPDATE_NOTIFICATIONS;
        if (intent != null && intent.getAction() != null) {
            action = intent.getAction();
            android.util.Log.d(TAG, "onStartCommand: " + intent.getAction());
        }

        switch (action) {
            case ACTION_UPDATE_NOTIFICATIONS:
                updateNotifications();
                break;
            case ACTION_STOP:
                // Enters the foreground briefly with a stub notification, cancels that
                // notification and then stops the service.
                startForeground(FOREGROUND_NOTIFICATION_ID, createStubNotification());
                NotificationManagerCompat.from(this).cancel(FOREGROUND_NOTIFICATION_ID);
                stopSelf();
                break;
            case ACTION_REMOVED_NOTIFICATION:
                // The camera id comes from the extra that createNotification puts on the delete
                // intent; it is null if the extra is absent.
                String cameraId = intent.getStringExtra("com.torvilor.android.CAMERA_ID");
                AudioStreamManager.getInstance().onStreamNotificationRemoved(cameraId);
                break;
            case ACTION_RUN_APP:
                Intent activityIntent;
                // A logged-in user goes to MainScreenActivity; anyone else goes to MainActivity.
                if (VuezoneModel.isLoggedIn()) {
                    activityIntent = new Intent(this, MainScreenActivity.class);
                } else {
                    activityIntent = new Intent(this, MainActivity.class);
                }
                // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the activity
                // opening is visible.
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
                startActivity(activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case ACTION_PLAY:
                String cameraPlayId = intent.getStringExtra("com.torvilor.android.CAMERA_ID");
                AudioStreamManager.getInstance().onStreamNotificationPlay(cameraPlayId);
                break;
            case ACTION_PAUSE:
                String cameraPauseId = intent.getStringExtra("com.torvilor.android.CAMERA_ID");
                AudioStreamManager.getInstance().onStreamNotificationPause(cameraPauseId);
                break;
            default:
                Log.w(TAG, "Unknown action: " + (intent != null ? intent.getAction() : "Intent is null!"));
                break;
        }

        return START_STICKY;
    }

    /**
     * Refreshes all notifications according to the data from {@link AudioStreamManager#getStreamModelsForService()}
     */
    private void updateNotifications() {
        // Index 0 becomes the foreground notification and every later model gets a regular
        // per-device notification.
        Stream.of(AudioStreamManager.getInstance().getStreamModelsForService())
                .forEachIndexed((idx, streamModel) -> {
                    showNotification(streamModel, idx == 0);
                });
        // Runs only after every model has been posted.
        AudioStreamManager.getInstance().clearUnusedNotifications();
    }

    private void showNotification(StreamModel streamModel, boolean isForegroundNotification) {
        AudioStreamNotificationManager audioNotificationManager = AudioStreamManager.getInstance().getAudioNotificationManager();
        if (isForegroundNotification) {
            // The foreground stream is shown under FOREGROUND_NOTIFICATION_ID, so its per-device
            // notification is cancelled and untracked first. Without this step the same camera
            // would appear twice.
            audioNotificationManager.cancel(streamModel.getDeviceId());
            Notification notification = audioNotificationManager.createNotification(streamModel);
            // With an unknown camera, createNotification returns null and startForeground is
            // skipped.
            if (notification != null) {
                startForeground(FOREGROUND_NOTIFICATION_ID, notification);
            }
        } else {
            audioNotificationManager.notify(streamModel);
        }
    }

    /**
     * Minimal notification with only the icon and the app name, used just for the ACTION_STOP
     * path.
     */
    private Notification createStubNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.ALWAYS_LISTENING.id());
        builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.app_name));
        return builder.build();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Forwards task removal to the manager after the framework handling.
        AudioStreamManager.getInstance().onTaskRemoved();
    }
}
