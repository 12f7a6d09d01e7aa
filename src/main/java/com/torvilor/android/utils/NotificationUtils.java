/*
 * Builds and shows status-bar notifications from ArloNotification objects, and cancels them by ID.
 * postNotification either uses the caller's prebuilt builder or fills a new one on the default
 * channel. setupDefaults then adds the small icon and auto-cancel. For notifications that are not
 * silent, setNotificationPreferences also adds lights, vibration and sound from the user's
 * VuezoneModel preferences. The two light helpers turn stored preference names into a color and a
 * blink time, falling back to green and 500 ms.
 */
package com.torvilor.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.torvilor.android.R;
import com.torvilor.android.gcmutils.FCMUtils;
import com.torvilor.android.utils.notification.NotificationChannels;

public class NotificationUtils {
    /**
     * IDs handed to NotificationManager; this group and the alert group below share one number
     * space, so equal values address the same notification.
     */
    public static final int NOTIFICATION_ID_ARLO1 = 1;
    public static final int NOTIFICATION_ID_ARLO2 = 2;
    public static final int NOTIFICATION_ID_ARLO3 = 3;
    public static final int NOTIFICATION_ID_ARLO4 = 4;
    public static final int NOTIFICATION_ID_ARLO5 = 5;
    public static final int NOTIFICATION_ID_ARLO6 = 6;
    public static final int NOTIFICATION_ID_ARLO8 = 8;
    public static final int NOTIFICATION_ID_ARLOSMART = 9;

    public static final int NOTIFICATION_ID_AUDIO_DETECTED = 1;
    public static final int NOTIFICATION_ID_MOTION_DETECTED = 3;
    public static final int NOTIFICATION_ID_CRY_DETECTED = 10;
    public static final int NOTIFICATION_ID_LOW_BATTERY = 11;
    public static final int NOTIFICATION_ID_SENSOR = 12;
    public static final int NOTIFICATION_ID_MVNO = 13;
    public static final int NOTIFICATION_ID_GEOFENCING = 14;
    private static NotificationUtils instance;

    public static NotificationUtils getInstance() {
        if (instance == null) {
            instance = new NotificationUtils();
        }
        return instance;
    }


    /**
     * A null notification is ignored. With a prebuilt builder, the title, text and intent of
     * arloNotification are not read. Otherwise the title falls back to the app name, and the text
     * serves both as the collapsed line and as the expanded big-text body.
     */
    public void postNotification(ArloNotification arloNotification, int notificationId) {
        if (arloNotification == null) {
            return;
        }

        Context context = AppSingleton.getInstance().getApplicationContext();
        NotificationCompat.Builder builder;
        if (arloNotification.getBuilder() != null) {
            builder = arloNotification.getBuilder();
        } else {
            builder = new NotificationCompat.Builder(context, NotificationChannels.DEFAULT.id());
            if (arloNotification.getTitle() != null) {
                builder.setContentTitle(arloNotification.getTitle());
            } else {
                builder.setContentTitle(context.getString(R.string.app_name));
            }
            builder
                    .setContentText(arloNotification.getText())
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(arloNotification.getText()));
            if (arloNotification.getPendingIntent() != null) {
                builder.setContentIntent(arloNotification.getPendingIntent());
            }
        }

        // Runs after either builder path; isSilent skips only lights, vibration and sound, while
        // the icon and auto-cancel are still set.
        setupDefaults(builder, arloNotification.isSilent());
        NotificationManager notificationManager =
                (NotificationManager) AppSingleton.getInstance().getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationManager keys by ID, so reusing an ID that is already shown replaces that
        // notification instead of adding a second one.
        notificationManager.notify(notificationId, builder.build());
    }

    public void hideNotification(int notificationId) {
        NotificationManager notificationManager =
                (NotificationManager) AppSingleton.getInstance().getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Maps low/medium/high to 800/500/200 ms. A null or unknown name makes valueOf throw, and the
     * catch returns 500. The caller uses this value for both the on and off times, so high blinks
     * 200 ms on and 200 ms off.
     */
    public int getLightsDurationMS() {
        int lightsDurationMS = 500;
        try {
            FCMUtils.LIGHT_FREQUENCY lightFrequency = FCMUtils.LIGHT_FREQUENCY.valueOf(VuezoneModel.getNotificationLightFrequencyPreference());

            switch (lightFrequency) {
                case low:
                    lightsDurationMS = 800;
                    break;
                case medium:
                    lightsDurationMS = 500;
                    break;
                case high:
                    lightsDurationMS = 200;
                    break;
            }
            return lightsDurationMS;
        } catch (Exception e) {
            return lightsDurationMS;
        }
    }

    /**
     * Green is returned for a null or unknown name, because valueOf throws and the catch returns
     * the initial value. It is also returned for any enum value without a case here, such as none,
     * which the caller filters out first.
     */
    public int getLightsColor() {
        int lightsColor = Color.GREEN;
        try {
            FCMUtils.LIGHT_COLOR lightColor = FCMUtils.LIGHT_COLOR.valueOf(VuezoneModel.getNotificationLightColorPreference());

            switch (lightColor) {
                case red:
                    lightsColor = Color.RED;
                    break;
                case green:
                    lightsColor = Color.GREEN;
                    break;
                case blue:
                    lightsColor = Color.BLUE;
                    break;
                case yellow:
                    lightsColor = Color.YELLOW;
                    break;
                case white:
                    lightsColor = Color.WHITE;

            }
            return lightsColor;
        } catch (Exception e) {
            return lightsColor;
        }
    }

    private void setupDefaults(NotificationCompat.Builder builder,
                               boolean setSilent) {
        builder.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true);

        if (setSilent) {
            return;
        }

        setNotificationPreferences(builder);
    }

    public void setNotificationPreferences(NotificationCompat.Builder builder) {
        // Lights are set unless the preference is "none". A missing or unknown name uses the fallback color.
        if (!FCMUtils.LIGHT_COLOR.none.name().equals(VuezoneModel.getNotificationLightColorPreference())) {
            int lightsColor = getLightsColor();
            int lightsDurationMS = getLightsDurationMS();

            builder.setLights(lightsColor, lightsDurationMS, lightsDurationMS);
        }

        // setDefaults at the end replaces the builder's defaults wholesale, so every bit must be
        // collected before it.
        int defaults = 0;

        if (VuezoneModel.getNotificationVibratePreference()) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        // A null tone, or one equal to the system default notification sound, adds DEFAULT_SOUND.
        // The app's no-sound marker sets neither a sound nor the default, so the alert is quiet.
        // Any other string is parsed as a custom sound URI.
        String notificationTone = VuezoneModel.getNotificationToneURIPreference();
        if (notificationTone != null && !notificationTone.equals(RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION).toString())) {
            if (!"com.torvilor.android.NOTIFICATION_URI_NONE".equals(notificationTone)) {
                Uri alarmSound = Uri.parse(notificationTone);
                builder.setSound(alarmSound);
            }
        } else {
            defaults |= Notification.DEFAULT_SOUND;
        }

        builder.setDefaults(defaults);
    }
}
