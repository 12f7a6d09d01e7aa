/*
 * Static helpers that let any part of the app drive AudioStreamNotificationService. Each builds an
 * explicit intent for the service with one action and the camera id and play-state extras it
 * reads, then starts it through the application singleton. The notification work happens later, in
 * the service's onStartCommand, not during these calls.
 */
package com.torvilor.android.babycam;

import android.content.Intent;

import com.torvilor.android.utils.AppSingleton;

public class AudioStreamNotificationUtils {

	public static void hideAllNotifications() {
		Intent intent = new Intent(AppSingleton.getInstance().getApplicationContext(), AudioStreamNotificationService.class);
		intent.setAction(AudioStreamNotificationService.ACTION_HIDE_ALL_NOTIFICATIONS);
		AppSingleton.getInstance().startService(intent);
	}

	public static void showNotification(String cameraId, boolean audiostreaming) {
		Intent intent = new Intent(AppSingleton.getInstance().getApplicationContext(), AudioStreamNotificationService.class);
		intent.setAction(AudioStreamNotificationService.ACTION_SHOW_NOTIFICATION);
		intent.putExtra("com.torvilor.android.CAMERA_ID", cameraId);
		// The service reads this as whether the stream is playing, and takes false when it is
		// missing.
		intent.putExtra(AudioStreamNotificationService.BUNDLE_IS_PLAYING, audiostreaming);
		AppSingleton.getInstance().startService(intent);
	}

	public static void hideNotification(String cameraId) {
		Intent intent = new Intent(AppSingleton.getInstance().getApplicationContext(), AudioStreamNotificationService.class);
		intent.setAction(AudioStreamNotificationService.ACTION_HIDE_NOTIFICATION);
		intent.putExtra("com.torvilor.android.CAMERA_ID", cameraId);
		AppSingleton.getInstance().startService(intent);
	}
}
