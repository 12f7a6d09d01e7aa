package com.torvilor.android.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.torvilor.android.gcmutils.ArloFirebaseMessagingService;
import com.torvilor.android.service.DoorbellCallNotificationService;
import com.torvilor.android.utils.AppSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A doorbell call push is held by its SIP id and shown as an ongoing call notification naming the
 * doorbell. (The SIP leg itself has no transport here, so the call never rings to be answered.)
 */
@RunWith(RobolectricTestRunner.class)
public class DoorbellCallTest {

    @Test
    public void callPushIsHeldAndShownAsACallNotification() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("sipCallInfo", "{\"id\":\"db-call-1\",\"password\":\"pw\",\"domain\":\"127.0.0.1\",\"port\":5060,"
                + "\"deviceName\":\"Front door\",\"uniqueId\":\"U_DB1\"}");
        Robolectric.setupService(ArloFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(extras));
        shadowOf(Looper.getMainLooper()).idle();

        DoorbellCallHandler handler = DoorbellCallsHolder.getInstance().getDoorbellCallHandler("db-call-1");
        assertNotNull(handler);

        Application app = AppSingleton.getInstance();
        Intent newCall = shadowOf(app).getNextStartedService();
        assertEquals(DoorbellCallNotificationService.class.getName(), newCall.getComponent().getClassName());
        DoorbellCallNotificationService service = Robolectric.buildService(DoorbellCallNotificationService.class, newCall).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Front door", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));

    }
}
