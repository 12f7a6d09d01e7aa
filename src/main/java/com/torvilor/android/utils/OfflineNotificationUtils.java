/*
 * Posts a local alert for a camera event, given a device ID and an event type. getNotification
 * looks up the camera and builds a tap intent that opens SplashActivity. It then picks a localized
 * message with the camera's name filled in. postNotification hands the result to NotificationUtils
 * under an ID chosen by getNotificationId. Nothing is posted when no camera matches the device ID.
 */
package com.torvilor.android.utils;

import android.app.PendingIntent;
import android.content.Intent;

import com.torvilor.android.R;
import com.torvilor.android.activity.SplashActivity;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;

public class OfflineNotificationUtils {
    private static OfflineNotificationUtils instance;

    /**
     * Event kinds that can be posted; getNotification has one message branch for each value.
     */
    public static enum NOTIFICATION_TYPE {
        motionDetected,
        audioDetected,
        babyCrying,
        sensorTemperatureAlert,
        sensorAirAlert,
        sensorHumidityAlert
    }

    public static OfflineNotificationUtils getInstance() {
        if (instance == null) {
            instance = new OfflineNotificationUtils();
        }
        return instance;
    }

    /**
     * getNotification returns null when the device ID has no camera, so nothing is shown then.
     */
    public void postNotification(String deviceId, NOTIFICATION_TYPE notificationType) {
        ArloNotification notification = getNotification(deviceId, notificationType);
        if (notification != null) {
            NotificationUtils.getInstance().postNotification(notification, getNotificationId(notificationType));
        }
    }

    private ArloNotification getNotification(String deviceId, NOTIFICATION_TYPE notificationType) {
        // The lookup comes first, so an unknown device returns null before any intent is built.
        CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(deviceId);

        if (cameraInfo == null) {
            return null;
        }

        Intent intent = new Intent();
        // NO_HISTORY keeps the launched activity out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setClass(AppSingleton.getInstance().getApplicationContext(), SplashActivity.class);

        // The request code is the notification ID and FLAG_CANCEL_CURRENT is used. Each new notification
        // therefore cancels only the PendingIntent held by the notification it replaces.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        AppSingleton.getInstance().getApplicationContext(), getNotificationId(notificationType),
                        intent, PendingIntent.FLAG_CANCEL_CURRENT
                );

        String message;
        // The branches differ only in the string resource. The camera's device name fills its
        // format argument, and each branch attaches the same PendingIntent.
        if (notificationType == NOTIFICATION_TYPE.motionDetected) {
            message = AppSingleton.getInstance().getApplicationContext().getString(R.string.alert_arlo1, cameraInfo.getDeviceName());
            ArloNotification baseLogicNotification = new ArloNotification(message);
            baseLogicNotification.setPendingIntent(resultPendingIntent);

            return baseLogicNotification;
        }

        if (notificationType == NOTIFICATION_TYPE.audioDetected) {
            message = AppSingleton.getInstance().getApplicationContext().getString(R.string.alert_arlo3, cameraInfo.getDeviceName());
            ArloNotification baseLogicNotification = new ArloNotification(message);
            baseLogicNotification.setPendingIntent(resultPendingIntent);

            return baseLogicNotification;
        }

        if (notificationType == NOTIFICATION_TYPE.babyCrying) {
            message = AppSingleton.getInstance().getApplicationContext().getString(R.string.bbc_pn_baby_crying, cameraInfo.getDeviceName());
            ArloNotification baseLogicNotification = new ArloNotification(message);
            baseLogicNotification.setPendingIntent(resultPendingIntent);

            return baseLogicNotification;
        }

        if (notificationType == NOTIFICATION_TYPE.sensorTemperatureAlert) {
            message = AppSingleton.getInstance().getApplicationContext().getString(R.string.bbc_pn_undesired_temp, cameraInfo.getDeviceName());
            ArloNotification baseLogicNotification = new ArloNotification(message);
            baseLogicNotification.setPendingIntent(resultPendingIntent);

            return baseLogicNotification;
        }

        if (notificationType == NOTIFICATION_TYPE.sensorHumidityAlert) {
            message = AppSingleton.getInstance().getApplicationContext().getString(R.string.bbc_pn_undesired_humidity, cameraInfo.getDeviceName());
            ArloNotification baseLogicNotification = new ArloNotification(message);
            baseLogicNotification.setPendingIntent(resultPendingIntent);

            return baseLogicNotification;
        }

        if (notificationType == NOTIFICATION_TYPE.sensorAirAlert) {
            message = AppSingleton.getInstance().getApplicationContext().getString(R.string.bbc_pn_undesired_air, cameraInfo.getDeviceName());
            ArloNotification baseLogicNotification = new ArloNotification(message);
            baseLogicNotification.setPendingIntent(resultPendingIntent);

            return baseLogicNotification;
        }
        return null;
    }

    /**
     * Motion, audio and crying get their own NotificationUtils IDs (3, 1 and 10). All three sensor
     * alerts fall through to 0, so they share one slot, and a new sensor alert of any kind
     * replaces the one showing.
     */
    private int getNotificationId(NOTIFICATION_TYPE notificationType) {
        switch (notificationType) {
            case motionDetected:
                return NotificationUtils.NOTIFICATION_ID_MOTION_DETECTED;
            case audioDetected:
                return NotificationUtils.NOTIFICATION_ID_AUDIO_DETECTED;
            case babyCrying:
                return NotificationUtils.NOTIFICATION_ID_CRY_DETECTED;
            case sensorAirAlert:
            case sensorHumidityAlert:
            case sensorTemperatureAlert:
            default:
                return 0;
        }
    }
}
