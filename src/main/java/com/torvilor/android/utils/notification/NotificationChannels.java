/*
 * Defines the app's notification channels and registers them with the system NotificationManager
 * on Android O and later. The static init creates a channel for every enum constant from its id,
 * localized name and importance, and silences the sound where audio is disabled. get looks a
 * channel up by the same id. Both return early when the notification service is unavailable, and
 * get returns null below O.
 */
package com.torvilor.android.utils.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.StringRes;

import com.annimon.stream.Stream;
import com.torvilor.android.R;

@TargetApi(Build.VERSION_CODES.O)
public enum NotificationChannels {
    /**
     * DEFAULT overrides id so its channel is plainly "default" rather than the class-prefixed
     * form; it keeps the default audio setting.
     */
    DEFAULT(R.string.system_settings_notifications_title_notifications, NotificationManager.IMPORTANCE_HIGH) {
        @Override
        public String id() {
            return "default";
        }
    },
    ALWAYS_LISTENING(R.string.bbc_tour_listening_pg_title_always_listening, NotificationManager.IMPORTANCE_HIGH, false),
    GEOFENCING_ENABLED(R.string.geo_setup_geofencing_pg_status_gps_is_enabled, NotificationManager.IMPORTANCE_LOW, false);

    /**
     * Defaults to true; only the three-argument constructor clears it.
     */
    private boolean isAudioEnabled = true;

    @StringRes
    private int nameResource;
    private int importance;

    NotificationChannels(@StringRes int nameResource, int importance) {
        this.nameResource = nameResource;
        this.importance = importance;
    }
    NotificationChannels(@StringRes int nameResource, int importance, boolean isAudioEnabled){
        this(nameResource, importance);
        this.isAudioEnabled = isAudioEnabled;
    }

    /**
     * Yields, for example, "NotificationChannels.ALWAYS_LISTENING"; get uses the same id, so
     * channels registered under another id would not be found.
     */
    public String id() {
        return NotificationChannels.class.getSimpleName() + "." + name();
    }

    protected void init(Context context, NotificationManager nm) {
        String name = context.getString(nameResource);
        NotificationChannel channel = new NotificationChannel(id(), name, importance);
        // A null sound with null attributes makes the channel silent.
        if(!isAudioEnabled){
            channel.setSound(null, null);
        }
        nm.createNotificationChannel(channel);
    }

    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null)
                return;

            // Create new NotificationChannel for each value in NotificationChannels
            Stream.of(values()).forEach(x -> x.init(context, nm));
        }
    }

    public static NotificationChannel get(Context context, NotificationChannels id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return nm.getNotificationChannel(id.id());
        }
        return null;
    }

}
