/*
 * Hands out notification ids from a static pool and frees an id when a removal broadcast carries
 * it. takeNotificationId reserves the lowest free id from 1001 to 1010, and onReceive drops an id
 * from the pool so it can be reused.
 */
package com.torvilor.android.youtube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torvilor.android.logger.Log;

import java.util.ArrayList;
import java.util.List;

public class YouTubeNotificationStatusReceiver extends BroadcastReceiver {
    private static final String TAG = YouTubeNotificationStatusReceiver.class.getSimpleName();
    private static final int NOTIFICATION_ID = 1001;
    private static final int MAX_NOTIFICATION_COUNT = 10;

    public static final String ACTION_REMOVED = "com.torvilor.android.ACTION_REMOVED";

    /**
     * Static, so every receiver instance and every caller of takeNotificationId share one pool for
     * the life of the process.
     */
    private static List<Integer> mNotificationIds = new ArrayList<>();

    /**
     * Reserves the first free notification id in the range starting at NOTIFICATION_ID.
     * Falls back to NOTIFICATION_ID when all ids are taken.
     */
    public static int takeNotificationId() {

        // Scans the ten ids in order; for example, with 1001 and 1002 taken, 1003 is returned and
        // recorded.
        for (int i = 0; i < MAX_NOTIFICATION_COUNT; i++) {
            int id = NOTIFICATION_ID + i;

            if (!mNotificationIds.contains(id)) {
                Log.d(TAG, "Taking id: " + id);
                mNotificationIds.add(id);
                return id;
            }
        }

        // The fallback id is not added to the pool again, so it is handed out without being
        // recorded a second time.
        return NOTIFICATION_ID;
    }

    public YouTubeNotificationStatusReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // -1 marks a missing extra, and such intents are ignored.
        int notificationId = intent.getIntExtra("com.torvilor.android.YOUTUBE_NOTIFICATION_ID", -1);

        if (notificationId != -1) {

            // Only removal broadcasts free an id; other actions carrying an id leave the pool
            // unchanged.
            if (intent.getAction().equals(ACTION_REMOVED)) {
                mNotificationIds.remove((Object) notificationId); // Cast to Object. Otherwise it would remove the position at given index
                Log.d(TAG, "Used ids: " + TextUtils.join(",", mNotificationIds));
            }
        }
    }
}
