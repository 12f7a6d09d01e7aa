/*
 * Shows, updates and removes one status-bar notification per camera, reporting whether that
 * camera's audio stream is playing. Callers start the service with an action intent (see
 * AudioStreamNotificationUtils), and onStartCommand sends it to the show, hide or hide-all method.
 * The id of each notification is the hash of its camera id. A static set of the ids now shown lets
 * hide-all cancel them and lets the service stop itself once none remain. Buttons, taps and
 * dismissals on the notification are broadcast to AudioStreamActionReceiver, which may call
 * removeDisplayingCameraId to keep the set current.
 */
package com.torvilor.android.babycam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.HashSet;

public class AudioStreamNotificationService extends Service {

	public static final String ACTION_SHOW_NOTIFICATION = "com.torvilor.android.AudioStreamNotificationService.ACTION_SHOW_NOTIFICATION";
	public static final String ACTION_HIDE_NOTIFICATION = "com.torvilor.android.AudioStreamNotificationService.ACTION_HIDE_NOTIFICATION";
	public static final String ACTION_HIDE_ALL_NOTIFICATIONS = "com.torvilor.android.AudioStreamNotificationService.ACTION_HIDE_ALL_NOTIFICATIONS";
	public static final String BUNDLE_IS_PLAYING = "com.torvilor.android.AudioStreamNotificationService.BUNDLE_IS_PLAYING";

	/**
	 * Camera ids with a posted notification; null when nothing is shown, since
	 * removeDisplayingCameraId drops the set once it empties.
	 */
	private static HashSet<String> displayingNotificationCameraIds;

	public AudioStreamNotificationService() {
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	private void showNotification(String cameraId, boolean audiostreaming) {
		CameraInfo camera = VuezoneModel.getCamera(cameraId);

		// An unknown camera id posts nothing and leaves the set and the running service as they
		// were.
		if (camera != null) {

			Context context  =AppSingleton.getInstance().getApplicationContext();

			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			String deviceName = camera.getDeviceName();
			String notificationLabel = context.getString(R.string.system_notification_label_camera_is_playing, deviceName);
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(context);
			mBuilder.setSmallIcon(R.drawable.ic_notification)
					.setContentTitle("Arlo")
					.setContentText(notificationLabel)
					.setOngoing(audiostreaming);

			Intent deleteIntent = new Intent(AudioStreamActionReceiver.ACTION_NOTIFICATION_REMOVED);
			deleteIntent.putExtra("com.torvilor.android.CAMERA_ID", cameraId);
			// The request code is the camera-id hash, so each camera gets its own delete
			// PendingIntent, and FLAG_UPDATE_CURRENT refreshes its camera id extra when it is
			// reused.
			mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, cameraId.hashCode(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));

			Intent appIntent = new Intent(AudioStreamActionReceiver.ACTION_RUN_APP);
			// Request code 0 and no extras, so the notifications of all cameras share one
			// PendingIntent that just opens the app.
			mBuilder.setContentIntent(PendingIntent.getBroadcast(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT));

			RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.audio_streaming_notification);
			view.setImageViewResource(R.id.button_play_pause, audiostreaming ? R.drawable.ic_bbc_playlist_pause : R.drawable.ic_bbc_playlist_play);
			view.setTextViewText(R.id.text, notificationLabel);


			// The button sends the opposite of the current state: a playing stream shows pause and
			// sends ACTION_PAUSE, a paused one shows play and sends ACTION_PLAY.
			Intent audioStreamIntent = new Intent(audiostreaming ? AudioStreamActionReceiver.ACTION_PAUSE : AudioStreamActionReceiver.ACTION_PLAY);
			audioStreamIntent.putExtra("com.torvilor.android.CAMERA_ID", cameraId);
			// Uses the same request code as the delete intent but a different action, so the two
			// do not replace each other. FLAG_CANCEL_CURRENT drops any earlier PendingIntent with
			// this action and code.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, cameraId.hashCode(), audioStreamIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			view.setOnClickPendingIntent(R.id.button_play_pause, pendingIntent);

			mBuilder.setContent(view);
			Notification not = mBuilder.getNotification();

			// the hash of the camera id identifies the notification
			mNotificationManager.notify(cameraId.hashCode(), not);

			// Recorded only after notify, so hide-all cancels just the ids that were posted.
			addDisplayingCameraId(cameraId);
		}

	}

	private void hideNotification(String cameraId) {
		Context context  =AppSingleton.getInstance().getApplicationContext();

		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancel(cameraId.hashCode());

		removeDisplayingCameraId(cameraId);

		// since there is no notification actually displayed by this service, we can stop this service
		if (displayingNotificationCameraIds == null || displayingNotificationCameraIds.isEmpty())
			stopSelf();
	}

	public static void addDisplayingCameraId(String cameraId) {
		if (displayingNotificationCameraIds == null)
			displayingNotificationCameraIds = new HashSet<>();

		displayingNotificationCameraIds.add(cameraId);
	}

	public static void removeDisplayingCameraId(String cameraId) {
		if (displayingNotificationCameraIds != null) {
			displayingNotificationCameraIds.remove(cameraId);
			if (displayingNotificationCameraIds.isEmpty())
				displayingNotificationCameraIds = null;
		}
	}

	private void hideAllNotifications() {
		if (displayingNotificationCameraIds != null) {
			Context context  =AppSingleton.getInstance().getApplicationContext();

			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			for (String cameraId: displayingNotificationCameraIds) {
				mNotificationManager.cancel(cameraId.hashCode());
			}

			// The set is cleared rather than set to null; the other methods treat both states as
			// empty.
			displayingNotificationCameraIds.clear();
		}

		// Stops the service even when nothing was shown.
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = null;

		// A null intent arrives when the system recreates this sticky service after killing it. If
		// the process was recreated too, the static set is null, so the else branch stops the
		// service.
		if (intent != null)
			action = intent.getAction();

		if (action != null) {

			switch (action) {
				case ACTION_SHOW_NOTIFICATION:
					boolean audiostreaming = intent.getBooleanExtra(BUNDLE_IS_PLAYING, false);
					String cameraId = intent.getStringExtra("com.torvilor.android.CAMERA_ID");
					showNotification(cameraId, audiostreaming);
					break;

				case ACTION_HIDE_NOTIFICATION:
					cameraId = intent.getStringExtra("com.torvilor.android.CAMERA_ID");
					hideNotification(cameraId);
					break;

				case ACTION_HIDE_ALL_NOTIFICATIONS:
					hideAllNotifications();
					break;
			}

		} else {
			// since there is no notification actually displayed by this service, we can stop this service
			if (displayingNotificationCameraIds == null || displayingNotificationCameraIds.isEmpty())
				stopSelf();
		}

		// START_STICKY asks the system to recreate the service after it is killed, delivering the
		// null intent handled above.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

		// app itself will be killed so all notifications always have to be hidden
		hideAllNotifications();
	}
}
