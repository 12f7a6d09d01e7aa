package com.torvilor.android.smartanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torvilor.android.gcmutils.GCMMessage;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Answering a smart notification's "was this a person?" action hands the recording to the feedback
 * service, which sends the feedback for that recording to the server.
 */
public class SmartFeedbackTest extends CloudTestBase {

    @Test
    public void feedbackActionSendsFeedbackForTheRecording() throws Exception {
        logIn();

        Map<String, String> data = new HashMap<>();
        data.put("alert", "{\"loc-key\":\"alert_arlo1\",\"loc-args\":[\"Front\"]}");
        data.put("uniqueId", "3CA7X-100-20000001_4R02CA0000001");
        data.put("utcCreatedDate", "1797063300000");
        data.put("createdDate", "20261212");
        data.put("category", "ifPerson");
        data.put("thumbnailUrl", cloud.baseUrl() + "/thumbnail.jpg");
        GCMMessage message = new GCMMessage();
        message.parseMessage(data);
        ArloDevicePushNotification notification = new ArloDevicePushNotification(message, 7);

        Intent action = new Intent(ArloSmartActionIntentService.ACTION_SMART_FEEDBACK)
                .putExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION", notification);
        ArloSmartActionIntentService actionService = Robolectric.setupService(ArloSmartActionIntentService.class);
        actionService.onHandleIntent(action);

        Intent feedback = shadowOf(AppSingleton.getInstance()).getNextStartedService();
        assertEquals(ArloSmartFeedbackIntentService.class.getName(), feedback.getComponent().getClassName());
        ArloSmartFeedbackIntentService feedbackService = Robolectric.setupService(ArloSmartFeedbackIntentService.class);
        feedbackService.onHandleIntent(feedback);

        assertTrue(ShadowLog.getLogs().stream().anyMatch(log ->
                log.msg.equals("Successfully sent feedback for: 3CA7X-100-20000001_4R02CA0000001")));
    }
}
