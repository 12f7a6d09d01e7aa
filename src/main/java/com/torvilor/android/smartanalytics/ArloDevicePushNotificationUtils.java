/*
 * Builds and posts system notifications for device push messages, keeping each one in a fixed pool
 * of notification ids that is persisted to shared preferences. handleMessage picks an id, cancels
 * and clears whatever used it before, then posts either a rich notification with thumbnail,
 * feedback or quick actions, or a plain text one. Both paths record the id through
 * onNotificationPosted. A rich notification without a cached image is posted first and reposted
 * once the thumbnail loader delivers it. onNotificationRemoved and reset release ids and cached
 * thumbnails.
 */
package com.torvilor.android.smartanalytics;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.sip.SipManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.SparseArray;

import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.activity.SplashActivity;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.e911.FriendContact;
import com.torvilor.android.gcmutils.GCMMessage;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Dialer;
import com.torvilor.android.utils.NotificationUtils;
import com.torvilor.android.utils.notification.NotificationChannels;

import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Utility class for showing ArloSmart device notifications.
 */

public class ArloDevicePushNotificationUtils {
    private static final String TAG = ArloDevicePushNotificationUtils.class.getSimpleName();
    /**
     * Ids run from 1000 to 1037, so at most 38 of these notifications are tracked at once;
     * isArloSmartNotificationId checks this same range.
     */
    private static final int NOTIFICATION_ID_POOL_START = 1000;
    private static final int NOTIFICATION_ID_POOL_SIZE = 38;

    private static final String GROUP_ID_PREFIX = "ARLO_DEVICE_GROUP_";

    /**
     * Ordered from least to most recently posted, because onNotificationPosted moves each id to
     * the tail. generateNotificationId reuses the head when the pool is full.
     */
    private Deque<Integer> mUsedNotificationIds = new ConcurrentLinkedDeque<>();
    /**
     * Maps a notification id to the thumbnail URL it showed, so the cached bitmap can be dropped
     * when that id is reused or removed.
     */
    private SparseArray<String> mThumbnailUrls = new SparseArray<>();
    private ArloSmartThumbnailLoader mThumbnailLoader;
    private HashMap<String, List<String>> mGroupIdNotificationMatches;

    private static ArloDevicePushNotificationUtils instance;

    /**
     * Lazily creates the shared instance. After reset clears it, the next call builds a fresh one
     * that restores ids from preferences.
     */
    public static ArloDevicePushNotificationUtils getInstance() {
        if (instance == null) {
            instance = new ArloDevicePushNotificationUtils();
        }
        return instance;
    }

    public ArloDevicePushNotificationUtils() {
        mThumbnailLoader = new ArloSmartThumbnailLoader();
        // Restoring here keeps the ids of notifications posted before a process restart marked as
        // used, so generateNotificationId does not hand them out again.
        restoreNotificationIds();
    }

    /**
     * Saves the ids as one string joined by ";", e.g. 1003 then 1000 becomes "1003;1000". An empty
     * deque removes the key instead, so restoreNotificationIds reads null. commit writes
     * synchronously.
     */
    private void storeNotificationIds() {
        if (!mUsedNotificationIds.isEmpty()) {
            String listString = TextUtils.join(";", Stream.of(mUsedNotificationIds)
                    .map(String::valueOf)
                    .toList());
            Log.d(TAG, "Storing: " + listString);
            AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).edit()
                    .putString("com.torvilor.android.ARLO_SMART_NOTIFICATION_IDS", listString).commit();
        } else {
            Log.d(TAG, "Storing empty");
            AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).edit()
                    .remove("com.torvilor.android.ARLO_SMART_NOTIFICATION_IDS").commit();
        }

    }
    
    /**
     * Parses the saved string back into the deque in the same order, which preserves the
     * oldest-first ordering. With no saved key the deque is left unchanged.
     */
    private void restoreNotificationIds() {
        String listString = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
                .getString("com.torvilor.android.ARLO_SMART_NOTIFICATION_IDS", null);
        if (listString != null) {
            Log.d(TAG, "Restoring: " + listString);
            mUsedNotificationIds.clear();
            mUsedNotificationIds.addAll(Stream.of(TextUtils.split(listString, ";"))
                    .map(Integer::valueOf)
                    .toList());
        } else{
            Log.d(TAG, "Restoring empty");
        }

    }

    /**
     * Remembers the notification's thumbnail URL for later cleanup and persists the updated id
     * order.
     */
    private void onNotificationPosted(ArloDevicePushNotification notification) {
        Log.d(TAG, "Posted: " + notification.getNotificationId());
        if (notification.getThumbnailUrl() != null) {
            mThumbnailUrls.put(notification.getNotificationId(), notification.getThumbnailUrl());
        }

        //Update used notifications ids list
        mUsedNotificationIds.remove(notification.getNotificationId());
        // Removing before adding moves a reposted id to the tail, so the id is not listed twice
        // and counts as the most recent.
        mUsedNotificationIds.add(notification.getNotificationId());

        storeNotificationIds();

    }

    /**
     * Handles the removal action passed on by ArloSmartActionIntentService; a null notification
     * and ids outside the pool are ignored. It frees the id and drops both the stored URL and the
     * loader's cached bitmap.
     */
    public void onNotificationRemoved(ArloDevicePushNotification notification) {
        if (notification == null || !isArloSmartNotificationId(notification.getNotificationId())) {
            return;
        }

        Log.d(TAG, "Removed: " + notification.getNotificationId());
        mThumbnailUrls.remove(notification.getNotificationId());
        if (notification.getThumbnailUrl() != null) {
            mThumbnailLoader.clear(notification.getThumbnailUrl());
        }

        mUsedNotificationIds.remove(notification.getNotificationId());
        storeNotificationIds();
    }

    /**
     * While fewer than 38 ids are in use, returns the lowest free one; e.g. with 1000, 1001 and
     * 1003 used it returns 1002. Once all 38 are used, it returns the head of the deque, the least
     * recently posted id, which handleMessage then cancels and replaces.
     */
    private int generateNotificationId() {
        if (mUsedNotificationIds.size() < NOTIFICATION_ID_POOL_SIZE) {
            for(int i = 0; i < NOTIFICATION_ID_POOL_SIZE; i++){
                if(!mUsedNotificationIds.contains(i + NOTIFICATION_ID_POOL_START)) {
                    Log.d(TAG, "Generating new: " + (i + NOTIFICATION_ID_POOL_START));
                    return i + NOTIFICATION_ID_POOL_START;
                }
            }
            return NOTIFICATION_ID_POOL_START;
        }

        //Pool is full, reuse the oldest used id
        Log.d(TAG, "Generating replace: " + String.valueOf(mUsedNotificationIds.getFirst()));
        return mUsedNotificationIds.getFirst();
    }

    private boolean isArloSmartNotificationId(int id) {
        return  id >= NOTIFICATION_ID_POOL_START && id < NOTIFICATION_ID_POOL_START + NOTIFICATION_ID_POOL_SIZE;
    }

    /**
     * Only a message carrying both a category and a user id counts as a smart message; any other
     * message gets the plain text notification.
     */
    public boolean isArloSmartMessage(GCMMessage message) {
        return message.getCategory() != null && message.getUserId() != null;
    }

    /**
     * The id is chosen first, so a reused id's old notification and cached thumbnail are cleared
     * before the new notification is posted under it.
     */
    public void handleMessage(Context context, GCMMessage message) {
        //Generate new or reuse oldest notification id
        int notificationId = generateNotificationId();
        //Cancel old notification if generating replacement
        if (mUsedNotificationIds.contains(notificationId)) {
            NotificationManagerCompat.from(context).cancel(notificationId);
        }

        // Drops the thumbnail cached for whatever held this id before; for a fresh id nothing is
        // stored, so this has no effect.
        clearCachedThumbnail(notificationId);

        ArloDevicePushNotification notification = new ArloDevicePushNotification(message, notificationId);

        if (isArloSmartMessage(message)) {
            // Feedback is offered only when the category maps to a known analytics object.
            boolean showFeedback = notification.getUnsureAnalyticsObject() != null;
            postArloSmartNotification(context, notification, showFeedback, true);
        } else {
            postNotification(context, notification);
        }
    }

    /**
     * Posts the rich notification and may call itself again from the thumbnail callback. A cached
     * thumbnail is shown with the detected region drawn on it. Otherwise the text-only style is
     * posted first, and if loadImage is true a load is started. Once data arrives, the load
     * reposts under the same id with loadImage false, so a failed load never starts another.
     */
    void postArloSmartNotification(Context context, ArloDevicePushNotification notification, boolean showFeedbackOption, boolean loadImage) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannels.DEFAULT.id());
        builder.setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setContentIntent(new ArloSmartPendingIntentCreator().createRunAppIntent(context, notification))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(notification.getText())
                .setDeleteIntent(new ArloSmartPendingIntentCreator().createDeleteNotificationIntent(context, notification));

        Bitmap notificationThumbnail = mThumbnailLoader.getCachedThumbnail(notification.getThumbnailUrl());
        if (notificationThumbnail != null) {
            // A region of "0,0,0,0" is treated as no region, so nothing is drawn.
            if (notification.getSmartRegion() != null && !notification.getSmartRegion().equalsIgnoreCase("0,0,0,0")) {
                //Add rect to notificationThumbnail
                notificationThumbnail = ArloSmartThumbnailProcessor.getInstance().drawRegion(notification.getSmartRegion(), notificationThumbnail, true, context);
            }
        }

        //Handle smart thumbnail and summary
        if (notificationThumbnail != null) {
            if (showFeedbackOption) {
                //At feedback mode expanded text is asking to provide feedback, summary contains notification text
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(notification.getText())
                        .setSummaryText(context.getString(R.string.system_arlo_smart_notification_label_is_this_correct))
                        .bigPicture(notificationThumbnail));
            } else {
                //Expanded text header contains app name, summary contains notification text
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(context.getString(R.string.app_name))
                        .setSummaryText(notification.getText())
                        .bigPicture(notificationThumbnail));
            }
        } else {
            //No thumbnail
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(notification.getText()));
        }

        // Yes/No buttons are added only when feedback is wanted and a thumbnail is shown. In every
        // other case the emergency, alarm and call-friend actions are tried, and each is added
        // only when its own check passes.
        if (showFeedbackOption && notificationThumbnail != null) {
            //Add YES/NO
            //Feedback Positive
            // Intent for processing yes
            builder.addAction(0, context.getString(R.string.activity_yes),
                    new ArloSmartPendingIntentCreator().createFeedbackCorrectIntent(context, notification));
            // Feedback Negative
            // Intent for processing no
            builder.addAction(0, context.getString(R.string.activity_no),
                    new ArloSmartPendingIntentCreator().createFeedbackIncorrectIntent(context, notification));
        } else {
            //Add 911, Alarm and Call friend
            addE911ActionIfRequired(context, builder, notification.getEmergencyId());
            addAlarmActionIfRequired(context, builder, notification.getUniqueId());
            addCallFriendActionIfRequired(context, builder);
        }

        // Notification channels exist only from Android O, so on older versions the preferences
        // are applied to the builder directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //Set notification preferences
            NotificationUtils.getInstance().setNotificationPreferences(builder);
        }

        // Grouping is used from Android N on. The group summary is posted or refreshed before the
        // child that joins it, and the group key comes from the device unique id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Do groupping notification if needed
            postGroupSummaryNotification(context, notification);
            builder.setGroup(getGroupId(notification.getUniqueId()));
        }

        // Keeps the later repost that adds the thumbnail from alerting a second time.
        builder.setOnlyAlertOnce(true);

        //Send notification
        NotificationManagerCompat.from(context).notify(notification.getNotificationId(), builder.build());
        onNotificationPosted(notification);

        // Only the first pass starts a load; a null result leaves the text-only notification in
        // place.
        if (notificationThumbnail == null && loadImage) {
            //Load smart image and in case of success update displayed notification
            mThumbnailLoader.loadThumbnail(notification.getThumbnailUrl(), data -> {
                if (data != null) {
                    //Update notification but don't load thumbnail again in case of failure
                    ArloDevicePushNotificationUtils.this.postArloSmartNotification(context, notification, showFeedbackOption, false);
                }
            });
        }
    }

    /**
     * Posts a text-only notification that opens SplashActivity, with no thumbnail or actions, and
     * records its id the same way as the rich path.
     */
    public void postNotification(Context context, ArloDevicePushNotification notification) {
        // Get the notification manager instance
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NotificationChannels.DEFAULT.id())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(notification.getText())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getText()))
                .setDeleteIntent(new ArloSmartPendingIntentCreator().createDeleteNotificationIntent(context, notification));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //Set notification preferences
            NotificationUtils.getInstance().setNotificationPreferences(notificationBuilder);
        }

        Intent notificationIntent = new Intent();
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        notificationIntent.setClass(context, SplashActivity.class);
        // ONE_SHOT lets the intent fire once, and CANCEL_CURRENT replaces any pending intent
        // already registered with the same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                ArloSmartPendingIntentCreator.getPendingIntentRequestCode(),
                notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        // Unlike the rich path, grouping here also requires a unique id, which the group key is
        // built from.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && notification.getUniqueId() != null) {
            postGroupSummaryNotification(context, notification);
            notificationBuilder.setGroup(getGroupId(notification.getUniqueId()));
        }

        notificationManagerCompat.notify(notification.getNotificationId(), notificationBuilder.build());
        onNotificationPosted(notification);
    }

    /**
     * Loads devices from the database first if they are not ready, then posts a silent summary
     * titled with the device name; GROUP_ALERT_CHILDREN leaves alerting to the children. When no
     * non-gateway device matches the unique id, no summary is posted, but the children still get
     * the group key.
     */
    private void postGroupSummaryNotification(Context context,
                                              ArloDevicePushNotification notification) {
        if (!DeviceUtils.getInstance().isDevicesReady()) {
            DatabaseModelController databaseModelController = new DatabaseModelController();
            databaseModelController.restoreDevices();
            databaseModelController.CloseDatabase();
        }
        ArloSmartDevice device = DeviceUtils.getInstance().getNonGatewayDeviceByUniqueId(notification.getUniqueId());
        if (device != null) {
            Log.d(TAG, "Posting group notification for: " + device.getDeviceName());
            NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(context, NotificationChannels.DEFAULT.id())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setGroup(getGroupId(notification.getUniqueId()))
                    .setGroupSummary(true)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.InboxStyle()
                            .setSummaryText(device.getDeviceName()));

            // The summary id is the hash of the group key, so each device has one summary, and
            // later posts replace it.
            NotificationManagerCompat.from(context).notify(getGroupId(notification.getUniqueId()).hashCode(), groupBuilder.build());
        }
    }

    private String getGroupId(String uniqueId) {
        return GROUP_ID_PREFIX + uniqueId;
    }

    /**
     * Adds the emergency action only when SIP calling is supported and the message names an
     * emergency id. Locations are reloaded from the database on each call, and the action appears
     * only if one is stored for that id.
     */
    private void addE911ActionIfRequired(Context context, NotificationCompat.Builder notificationBuilder, String emergencyId) {
        if (SipManager.isApiSupported(context) && emergencyId != null) {
            //Check if emergency location is cached and open 911 flow
            DatabaseModelController databaseModelController = new DatabaseModelController();
            databaseModelController.restoreEmergencyLocations();
            databaseModelController.CloseDatabase();
            if (E911LocationStorage.getInstance().getEmergencyLocation(emergencyId) != null) {
                notificationBuilder.addAction(0, context.getString(R.string.account_settings_title_e911),
                        new ArloSmartPendingIntentCreator().createE911Intent(context, emergencyId));
            }
        }
    }

    /**
     * Needs a camera with a parent device. If the parent has the model id checked here, the alarm
     * targets the parent. Otherwise it targets the camera, and only when the camera reports the
     * siren resource.
     */
    private void addAlarmActionIfRequired(Context context, NotificationCompat.Builder notificationBuilder, String uniqueId) {
        if (!DeviceUtils.getInstance().isDevicesReady()) {
            DatabaseModelController databaseModelController = new DatabaseModelController();
            databaseModelController.restoreDevices();
            databaseModelController.CloseDatabase();
        }
        CameraInfo camera = DeviceUtils.getInstance().getCameraByUniqueId(uniqueId);
        if (camera != null && camera.getParent() != null) {
            ArloSmartDevice parent = camera.getParent();
            if(parent.getModelId().equals("VMB4000")) {
                notificationBuilder.addAction(0, context.getString(R.string.common_word_cap_alarm),
                        new ArloSmartPendingIntentCreator().createAlarmIntent(context, parent.getUniqueId()));
            }else if (camera.getDeviceCapabilities() != null
                    && camera.getDeviceCapabilities().hasResourceType(DeviceCapabilities.ResourceType.Siren)) {
                //Display in case camera supports siren
                notificationBuilder.addAction(0, context.getString(R.string.common_word_cap_alarm),
                        new ArloSmartPendingIntentCreator().createAlarmIntent(context, camera.getUniqueId()));
            }
        }
    }


    /**
     * Adds the call-friend action only when the device can place calls and at least one friend
     * contact is stored.
     */
    private void addCallFriendActionIfRequired(Context context, NotificationCompat.Builder notificationBuilder) {
        if (!Dialer.canMakeCall(context)) {
            return;
        }
        DatabaseModelController databaseModelController = new DatabaseModelController();
        List<FriendContact> contacts = databaseModelController.getFriendsContacts();
        databaseModelController.CloseDatabase();
        if (!contacts.isEmpty()) {
            notificationBuilder.addAction(0, context.getString(R.string.settings_nsp_tray_call_friend),
                    new ArloSmartPendingIntentCreator().createCallFriendIntent(context));
        }
    }

    /**
     * Frees the URL and cached bitmap tied to an id before handleMessage reuses that id.
     */
    private void clearCachedThumbnail(int notificationId) {
        String thumbnailUrl = mThumbnailUrls.get(notificationId);
        if (thumbnailUrl != null) {
            mThumbnailLoader.clear(thumbnailUrl);
        }
        mThumbnailUrls.remove(notificationId);
    }

    /**
     * Clears cached thumbnails and all ids, removes the saved key, and drops the instance, so the
     * next getInstance starts empty.
     */
    public static void reset() {
        if (instance != null) {
            instance.mThumbnailLoader.reset();
            instance.mUsedNotificationIds.clear();
            instance.storeNotificationIds();
            instance = null;
        }
    }
}
