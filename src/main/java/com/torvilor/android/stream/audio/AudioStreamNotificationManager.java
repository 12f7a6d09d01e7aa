/*
 * Builds and posts one notification per streaming camera, using the hash of the camera's device id
 * as the notification id, and tracks which device ids currently show one. notify builds the
 * notification through createNotification, posts it and then records the id. cancel and
 * onNotificationRemoved drop the id. Each add or remove that really changes the tracked set fires
 * the optional state listener. Every notification carries PendingIntents back to
 * AudioStreamService for dismissal, opening the app and toggling play/pause.
 */
package com.torvilor.android.stream.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.stream.StreamModel;
import com.torvilor.android.utils.notification.NotificationChannels;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class AudioStreamNotificationManager {

    /**
     * Offsets added to the device id hash so each device gets three distinct PendingIntent request
     * codes: for a hash h, the content intent uses h+1, the delete intent h+2 and the play/pause
     * button h+3.
     */
    private static final int REQUEST_CODE_CONTENT_INTENT = 1;
    private static final int REQUEST_CODE_DELETE_INTENT = 2;
    private static final int REQUEST_CODE_PLAY_PAUSE_INTENT = 3;

    @NonNull
    private Set<String> displayingDeviceIds = new CopyOnWriteArraySet<>();
    private Context context;
    private NotificationManagerCompat notificationManager;
    private OnNotificationStateChangeListener notificationStateChangeListener;

    AudioStreamNotificationManager(Context context) {
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);
    }

    /**
     * Replaces the tracked ids wholesale without firing the state listener for any added or
     * dropped id.
     */
    void setDisplayingDeviceIds(Set<String> deviceIds) {
        this.displayingDeviceIds.clear();
        this.displayingDeviceIds.addAll(deviceIds);
    }

    /**
     * Returns the live field, so a caller's changes alter what this class considers displayed.
     */
    Set<String> getDisplayingDeviceIds() {
        return displayingDeviceIds;
    }

    public void notify(StreamModel streamModel) {
        // The id is deviceId.hashCode(), the same value cancel uses, so a later notify for the
        // same device replaces the posted notification rather than adding one.
        int notificationId = getNotificationId(streamModel.getDeviceId());
        notify(streamModel, notificationId);
    }

    /**
     * Shows or updates notification
     */
    public void notify(StreamModel streamModel, int notificationId) {
        Notification notification = createNotification(streamModel);
        // When the camera is unknown nothing is posted and the device id is not tracked.
        if (notification != null) {
            notificationManager.notify(notificationId, notification);
            addDisplayingNotificationId(streamModel.getDeviceId());
        }
    }

    @Nullable
    Notification createNotification(StreamModel streamModel) {
        // Returns null when DeviceUtils has no camera for this device id; every caller must check
        // for null.
        CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(streamModel.getDeviceId());
        if (cameraInfo == null) {
            return null;
        }
        boolean isPlaying = streamModel.getState() == StreamModel.State.PLAYING;
        String contentTitle = context.getString(R.string.system_notification_label_camera_is_playing, cameraInfo.getDeviceName());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannels.ALWAYS_LISTENING.id());
        // The notification is ongoing only while playing, so a paused stream can be swiped away,
        // which fires the delete intent below.
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(contentTitle)
                .setOngoing(isPlaying);

        Intent removeIntent = new Intent(context, AudioStreamService.class);
        removeIntent.putExtra("com.torvilor.android.CAMERA_ID", streamModel.getDeviceId());
        removeIntent.setAction(AudioStreamService.ACTION_REMOVED_NOTIFICATION);
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this request code but refreshes
        // its extras, so the camera id extra stays current.
        PendingIntent pendingDeleteIntent = PendingIntent.getService(context,
                streamModel.getDeviceId().hashCode() + REQUEST_CODE_DELETE_INTENT, removeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(pendingDeleteIntent);

        Intent runIntent = new Intent(context, AudioStreamService.class);
        runIntent.setAction(AudioStreamService.ACTION_RUN_APP);
        // The run intent carries no camera id; FLAG_CANCEL_CURRENT drops any earlier PendingIntent
        // with this request code before creating a new one.
        PendingIntent pendingRunIntent = PendingIntent.getService(context,
                streamModel.getDeviceId().hashCode() + REQUEST_CODE_CONTENT_INTENT, runIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingRunIntent);

        // PLAY / PAUSE
        Intent playPauseIntent = new Intent(context, AudioStreamService.class);
        // The button sends the opposite of the current state: a PLAYING stream gets ACTION_PAUSE,
        // and any other state gets ACTION_PLAY. The icon on the next line mirrors this choice.
        playPauseIntent.setAction(isPlaying ? AudioStreamService.ACTION_PAUSE : AudioStreamService.ACTION_PLAY);
        playPauseIntent.putExtra("com.torvilor.android.CAMERA_ID", streamModel.getDeviceId());

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.audio_streaming_notification);
        remoteViews.setImageViewResource(R.id.button_play_pause, isPlaying ? R.drawable.ic_bbc_playlist_pause : R.drawable.ic_bbc_playlist_play);
        remoteViews.setTextViewText(R.id.text, contentTitle);
        remoteViews.setOnClickPendingIntent(R.id.button_play_pause, PendingIntent.getService(context,
                streamModel.getDeviceId().hashCode() + REQUEST_CODE_PLAY_PAUSE_INTENT, playPauseIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        // The custom RemoteViews layout replaces the standard content view, so the camera title is
        // also set into R.id.text.
        builder.setContent(remoteViews);

        return builder.build();
    }

    /**
     * Cancels all notifications except the ones provided in parameter
     */
    void cancelAllExcept(Collection<String> streamIdsToKeepDisplayingNotification) {
        // Iterates a copy of the tracked set because cancel removes entries from
        // displayingDeviceIds while the loop runs.
        Stream.of(new HashSet<>(displayingDeviceIds))
                .filterNot(streamIdsToKeepDisplayingNotification::contains)
                .forEach(this::cancel);
    }

    /**
     * Cancels notification
     */
    public void cancel(String deviceId) {
        // The listener fires only if the id was tracked, but the system cancel is issued either
        // way.
        removeDisplayingNotificationId(deviceId);
        notificationManager.cancel(getNotificationId(deviceId));
    }

    /**
     * Used after the user dismisses the notification; the system has already removed it, so only
     * the tracking and the listener are updated.
     */
    void onNotificationRemoved(String deviceId) {
        removeDisplayingNotificationId(deviceId);
    }

    int getNotificationId(String deviceId) {
        return deviceId.hashCode();
    }

    private void addDisplayingNotificationId(String deviceId) {
        // Set.add returns false for an id already present, so re-posting an update does not fire
        // onNotificationDisplayed again.
        if (displayingDeviceIds.add(deviceId) && notificationStateChangeListener != null) {
            notificationStateChangeListener.onNotificationDisplayed(deviceId);
        }
    }

    private void removeDisplayingNotificationId(String deviceId) {
        if (displayingDeviceIds.remove(deviceId) && notificationStateChangeListener != null) {
            notificationStateChangeListener.onNotificationRemoved(deviceId);
        }
    }

    public void setNotificationStateChangeListener(OnNotificationStateChangeListener notificationStateChangeListener) {
        this.notificationStateChangeListener = notificationStateChangeListener;
    }

    public interface OnNotificationStateChangeListener {
        void onNotificationDisplayed(String deviceId);

        void onNotificationRemoved(String deviceId);
    }
}
