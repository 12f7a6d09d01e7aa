package com.torvilor.android.gcmutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.torvilor.android.activity.SplashActivity;
import com.torvilor.android.utils.AppSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A geo push (Arlo5) that reaches the messaging service is posted as a notification with its
 * localized text, its badge count, and a tap that opens the splash screen; one for another
 * account's user is not shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void receivedPushIsPostedAndOpensTheSplashScreen() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("arlo_action", "Arlo5");
        extras.putString("alert", "{\"loc-key\":\"alert_arlo5\",\"loc-args\":[\"Backyard\",\"home\"]}");
        extras.putString("count", "3");

        Robolectric.setupService(ArloFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(extras));

        NotificationManager manager = (NotificationManager) AppSingleton.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Backyard") && text.contains(AppSingleton.getInstance().getString(com.torvilor.android.R.string.geo_pn_arlo5_term_home)));
        assertEquals(3, notification.number);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

        // A push addressed to another account's user is not shown.
        Bundle other = new Bundle();
        other.putString("userId", "SOMEONE-ELSE");
        other.putString("arlo_action", "Arlo1");
        other.putString("alert", "{\"loc-key\":\"alert_arlo1\",\"loc-args\":[\"Backyard\"]}");
        Robolectric.setupService(ArloFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(other));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
