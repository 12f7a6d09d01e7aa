/*
 * Reacts to two kinds of broadcasts. Phone call state changes pause always-listening audio on
 * provisioned cameras while a call rings or is active, and resume it when the phone is idle again.
 * The other kind is the actions fired from the audio stream notification built by
 * AudioStreamNotificationService. Start and stop requests are not applied here; each becomes a
 * CameraNotification handed to the AppSingleton SSE listeners. A static set remembers cameras
 * paused for a call between the call-start and call-end broadcasts, and a dismissed notification
 * is reported back to AudioStreamNotificationService so its record of shown cameras stays current.
 */
package com.torvilor.android.babycam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.CameraNotification;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class AudioStreamActionReceiver extends BroadcastReceiver{

	private static final String TAG = AudioStreamActionReceiver.class.getSimpleName();
	public static final String ACTION_PAUSE = "com.torvilor.android.AudioStreamActionReceiver.ACTION_PAUSE";
	public static final String ACTION_PLAY = "com.torvilor.android.AudioStreamActionReceiver.ACTION_PLAY";
	public static final String ACTION_RUN_APP = "com.torvilor.android.AudioStreamActionReceiver.ACTION_RUN_APP";
	public static final String ACTION_NOTIFICATION_REMOVED = "com.torvilor.android.AudioStreamActionReceiver.ACTION_NOTIFICATION_REMOVED";

	/**
	 * Cameras whose audio this receiver stopped because of a call. It is created lazily by
	 * addPausedCamera, read and emptied on the idle state, and static so it is shared by every
	 * receiver instance across separate broadcasts.
	 */
	private static HashSet<CameraInfo> pausedAudioStreamCamerasAfterCall;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {
			// Phone state broadcasts are told apart from the notification actions by the presence
			// of the state extra, so this check must come before any action comparison.
			if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
				// CALL STATE
				String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

				if (extraState.equals(TelephonyManager.EXTRA_STATE_RINGING)
						|| extraState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					// CALL STARTS
					// let's pause audio stream on all cameras that listens
					// audio for live streaming
					ArrayList<CameraInfo> cameras = VuezoneModel.getProvisionedCameras();
					for (CameraInfo camera : cameras) {
						// Only cameras that are listening now are recorded, so the resume step
						// never starts audio on a camera that was off before the call.
						if (camera.isAlwaysListeningEnabled()) {
							addPausedCamera(camera);
							sendCameraNotificationSwitchAlwaysListening(camera.getDeviceId(), false);
						}
					}
				} else if (extraState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					// CALL FINISH
					// let's resume audio stream on cameras that has been paused because of call
					if (pausedAudioStreamCamerasAfterCall != null) {
						Iterator<CameraInfo> iter = pausedAudioStreamCamerasAfterCall.iterator();
						while (iter.hasNext()) {
							CameraInfo camera = iter.next();

							// resume only cameras that are not listening already
							if (! camera.isAlwaysListeningEnabled())
								sendCameraNotificationSwitchAlwaysListening(camera.getDeviceId(), true);
						}
						// Emptying the set after the loop means a later idle broadcast with no
						// call in between resumes nothing.
						pausedAudioStreamCamerasAfterCall.clear();
					}
				}

			} else if (intent.getAction().equals(ACTION_PLAY)) {
				// START CLICKED ON NOTIFICATION
				String cameraId = intent.getStringExtra("com.torvilor.android.CAMERA_ID");
				if (cameraId != null) {
					sendCameraNotificationSwitchAlwaysListening(cameraId, true);
				}

			} else if (intent.getAction().equals(ACTION_PAUSE)) {
				// PAUSE CLICKED ON NOTIFICATION
				String cameraId = intent.getStringExtra("com.torvilor.android.CAMERA_ID");
				if (cameraId != null) {
					sendCameraNotificationSwitchAlwaysListening(cameraId, false);
				}

			} else if (intent.getAction().equals(ACTION_RUN_APP)) {
				// APP NOTIFICATION CLICKED ON NOTIFICATION
				Intent appIntent;
				
				if (VuezoneModel.isLoggedIn())
					appIntent = new Intent(context, MainScreenActivity.class);
				else
					appIntent = new Intent(context, MainActivity.class);
				
				// Closes the notification shade first, because tapping the notification content
				// only reaches this receiver and does not open an activity by itself.
				context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
				context.startActivity(appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

			} else if (intent.getAction().equals(ACTION_NOTIFICATION_REMOVED)) {
				// APP NOTIFICATION REMOVED
				String cameraId = intent.getStringExtra("com.torvilor.android.CAMERA_ID");
				if (cameraId != null) {
					// Only the static record is updated here; the notification is already gone and
					// the service is not stopped.
					AudioStreamNotificationService.removeDisplayingCameraId(cameraId);
				}
			}
		}
	}

	// create and dispatch camera notification to switch always listening for this camera
	private void sendCameraNotificationSwitchAlwaysListening(String deviceId, boolean state) {
		CameraNotification notification = new CameraNotification();
		notification.setCameraId(deviceId);
		// Listeners tell a start request from a stop request for the given camera id by this
		// resource string.
		notification.setResource(state ? "com.torvilor.android.RESOURCE_START_ALWAYS_LISTENING" : "com.torvilor.android.RESOURCE_STOP_ALWAYS_LISTENING");
		AppSingleton.getInstance().notificateSSEListeners(notification);
	}

	// add camera to HashSet - these cameras will be used to resume audio stream after call
	private void addPausedCamera(CameraInfo camera){
		if (pausedAudioStreamCamerasAfterCall == null)
			pausedAudioStreamCamerasAfterCall = new HashSet<>();

		pausedAudioStreamCamerasAfterCall.add(camera);
	}
}
