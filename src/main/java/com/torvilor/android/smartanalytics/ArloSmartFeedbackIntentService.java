/*
 * Sends smart-analysis feedback for one recording from a background service, so the request can
 * finish outside any screen. createIntent writes the recording id, the dates and the category name
 * into extras, and FeedbackData reads them back and validates them. onHandleIntent skips invalid
 * or already-running ids and promotes the service to the foreground with a progress notification.
 * It then logs in from a stored token if needed and blocks on the feedback request before clearing
 * the id from the running set.
 */
package com.torvilor.android.smartanalytics;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.NetgearException;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.notification.NotificationChannels;

import java.util.HashSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class ArloSmartFeedbackIntentService extends IntentService {
    private static final String TAG = "ArloSmartFeedbackIntentService";
    private static final int NOTIFICATION_ID = 10000;

    /**
     * Ids of recordings whose feedback is in progress. The set is static, so all instances share
     * it, and access is guarded by synchronizing on the set itself.
     */
    private static final HashSet<String> runningRequests = new HashSet<>();

    public ArloSmartFeedbackIntentService() {
        super(TAG);
    }

    private void setRequestRunning(String uniqueId, boolean running) {
        synchronized (runningRequests) {
            if(running) {
                runningRequests.add(uniqueId);
            } else {
                runningRequests.remove(uniqueId);
            }
        }
    }

    private boolean isRequestRunning(String uniqueId) {
        synchronized (runningRequests) {
            return runningRequests.contains(uniqueId);
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // IntentService runs this on its worker thread, so the blocking get() calls below hold
        // that thread and not the main one.
        if(intent == null || intent.getExtras() == null) return;

        FeedbackData feedbackData = new FeedbackData(intent.getExtras());

        if(!feedbackData.isValid()) {
            Log.e(TAG, "Couldn't parse FeedbackData from bundle: " + intent.getExtras());
            return;
        }

        if(isRequestRunning(feedbackData.uniqueId)) {
            Log.e(TAG, "Request already running for uniqueId: " + feedbackData.uniqueId);
            return;
        }

        // Foreground status is taken before the network work. The id is marked running only after
        // the duplicate check and is cleared afterwards whether login fails, the request fails, or
        // one of the caught exceptions occurs.
        startForeground(NOTIFICATION_ID, getOngoingNotification());
        setRequestRunning(feedbackData.uniqueId, true);
        if(loginAndIfNeeded()) {
            try {
                // A null processor means the result is read only through get(), and the outcome is
                // only logged.
                IHttpResponse resp = (IHttpResponse) HttpApi.getInstance().sendVAFeedback(feedbackData.uniqueId, feedbackData.utcCreatedDate, feedbackData.createdDate, feedbackData.category, null).get();
                if(IHttpResponse.HttpUtils.isSuccess(resp)) {
                    Log.d(TAG, "Successfully sent feedback for: " + feedbackData.uniqueId);
                } else {
                    Log.e(TAG, "Failed while sending feedback for: " + feedbackData.uniqueId);
                }
            } catch (CancellationException | ExecutionException | InterruptedException | NetgearException e) {
                e.printStackTrace();
            }
        }
        setRequestRunning(feedbackData.uniqueId, false);
    }

    /**
     * Returns true at once when already logged in. Otherwise it makes a blocking login with the
     * stored token; a missing token, a failed response or a caught exception returns false.
     */
    private boolean loginAndIfNeeded() {
        if (VuezoneModel.isLoggedIn()) {
            return true;
        } else if(VuezoneModel.getTokenFromStaticStorage() != null){
            try {
                IHttpResponse resp = (IHttpResponse) HttpApi.getInstance().login(VuezoneModel.getTokenFromStaticStorage(), null).get();
                if (IHttpResponse.HttpUtils.isSuccess(resp)) {
                    return true;
                }
            } catch (CancellationException | ExecutionException | InterruptedException | NetgearException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private Notification getOngoingNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NotificationChannels.DEFAULT.id());
        notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(AppSingleton.getInstance().getString(R.string.app_name))
                .setContentText(getString(R.string.cw_sending_feedback))
                .setProgress(0, 0, true)
                .setOngoing(true);
        return notificationBuilder.build();
    }

    /**
     * These extra keys must match the ones read in FeedbackData; the category is stored by enum
     * name and parsed back with valueOf.
     */
    public static Intent createIntent(Context context, String uniqueId, String createdDate, long utcCreatedDate, CameraInfo.ANALYTICS_OBJECT category) {
        Intent intent = new Intent(context, ArloSmartFeedbackIntentService.class);
        intent.putExtra("com.torvilor.android.RECORDING_UNIQUE_ID", uniqueId);
        intent.putExtra("com.torvilor.android.CREATED_DATE", createdDate);
        intent.putExtra("com.torvilor.android.UTC_REATED_DATE", utcCreatedDate);
        intent.putExtra("com.torvilor.android.CATEGORY", category.name());
        return intent;
    }

    private class FeedbackData {
        String uniqueId;
        String createdDate;
        long utcCreatedDate;
        CameraInfo.ANALYTICS_OBJECT category;

        FeedbackData(Bundle bundle) {
            uniqueId = bundle.getString("com.torvilor.android.RECORDING_UNIQUE_ID");
            createdDate = bundle.getString("com.torvilor.android.CREATED_DATE");
            utcCreatedDate = bundle.getLong("com.torvilor.android.UTC_REATED_DATE");

            // A missing category defaults to the empty string, which valueOf rejects, so category
            // stays null and isValid fails.
            String categoryName = bundle.getString("com.torvilor.android.CATEGORY", "");
            try {
                category = CameraInfo.ANALYTICS_OBJECT.valueOf(categoryName);
            } catch (IllegalArgumentException e) {
                Log.w(FeedbackData.class.getSimpleName(), "Unknown category: " + categoryName);
            }
        }

        boolean isValid() {
            // getLong returns 0 when the date extra is absent, so the utcCreatedDate > 0 check
            // also rejects a missing timestamp.
            return uniqueId != null && createdDate != null && utcCreatedDate > 0 && category != null;
        }
    }
}
