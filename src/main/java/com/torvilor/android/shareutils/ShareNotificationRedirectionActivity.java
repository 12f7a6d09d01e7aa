/*
 * Opened from a failed upload notification's retry action. It reads the share content, media kind,
 * message and notification id from the intent, restarts the Facebook upload and closes at once.
 */
package com.torvilor.android.shareutils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.share.model.ShareContent;
import com.torvilor.android.utils.AppSingleton;

public class ShareNotificationRedirectionActivity extends AppCompatActivity {

    public static final String TAG = ShareNotificationRedirectionActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareContent shareContent = getIntent().getParcelableExtra("SHARE_CONTENT");
        boolean isVideo = getIntent().getBooleanExtra("IS_VIDEO", true);
        String postMessage = getIntent().getStringExtra("POST_MESSAGE");
        int notificationId = getIntent().getIntExtra("SHARE_NOTIFICATION_ID", -1);
        // An id of -1 means the extra was absent, so it becomes null and postToFacebook takes a
        // fresh id from its counter. Otherwise the retry reuses the same notification.
        AppSingleton.getInstance().getSharerUtils().postToFacebook(postMessage, isVideo, null, shareContent, notificationId != -1 ? notificationId: null);
        // Finishes the activity immediately, since it has nothing to show.
        onBackPressed();
    }

}
