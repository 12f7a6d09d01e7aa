/*
 * Drives the app's Firebase messaging service directly, as the platform would, and checks what
 * ends up in the notification manager and in the screens a tap opens. The first test registers a
 * new token and polls the cloud until this phone's entry carries it. It then posts a motion push
 * and follows the notification's saved tap intent through splash, log-in and main screen twice:
 * once after the app state is reset and once while the session is still live. The other tests post
 * geo pushes and read the notification's text, count and tap target.
 */
package com.torvilor.android.gcmutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.activity.SplashActivity;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Push messages as the phone hands them to the messaging service: a new token goes to the cloud; a
 * smart motion push is shown, and its tap opens the app on the camera it names, after a restart
 * and while the session is live.
 */
public class PushNotificationTest extends CloudTestBase {

    @Test
    public void motionPushOpensTheCameraItNames() throws Exception {
        // The user let the app read the phone's identity (asked once, after the first sign-in).
        shadowOf(AppSingleton.getInstance()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Sign-in comes before the service is set up, so the token and the push below are handled
        // with a signed-in user.
        signInToMainScreen();
        ArloFirebaseMessagingService fcm = Robolectric.setupService(ArloFirebaseMessagingService.class);
        fcm.onNewToken("fcm-token-2");
        // A one-element array lets the lambda and the anonymous callback store the reply, because
        // locals they capture must be effectively final.
        final JSONArray[] phones = new JSONArray[1];
        waitFor("the new token at the cloud", () -> {
            // Cleared on every poll so the inner wait at 54 waits for this request's reply and not
            // an earlier one; the outer wait repeats the whole request until the list holds the
            // new token.
            phones[0] = null;
            HttpApi.getInstance().getGeoSmartDevices(new IAsyncSSEResponseProcessor() {
                @Override public void parseJsonResponseArray(JSONArray json) { phones[0] = json; }
                @Override public void parseJsonResponseObject(JSONObject json) { }
                @Override public void onHttpSSEFailed(boolean ok, int code, String resource, String action) { }
                @Override public void onHttpFinished(boolean ok, int code, String message) { }
            });
            waitFor("smart devices", () -> phones[0] != null);
            // Matches the serialized JSON text, so it relies on the key and value appearing
            // exactly as "pushToken":"fcm-token-2" with no spaces between them.
            return phones[0].toString().contains("\"pushToken\":\"fcm-token-2\"");
        });

        // RemoteMessage wraps this Bundle as the message data the service reads; the alert value
        // is itself JSON, holding a localisation key and the camera's name as its argument.
        Bundle push = new Bundle();
        push.putString("userId", "3CA7X-100-20000001");
        push.putString("category", "ifPerson");
        // The uniqueId is the userId, an underscore, then the camera's device id; that device id,
        // 4R02CA0000001, is what the stream check at 82 looks up.
        push.putString("uniqueId", "3CA7X-100-20000001_4R02CA0000001");
        push.putString("alert", "{\"pn-loc-key\":\"alertSurePerson\",\"loc-args\":[\"Front Yard\"]}");
        push.putString("utcCreatedDate", "1797063300000");
        push.putString("createdDate", "20261212");
        push.putString("thumbnailUrl", cloud.baseUrl() + "/media/thumbnail.png");
        fcm.onMessageReceived(new RemoteMessage(push));

        NotificationManager manager = (NotificationManager) AppSingleton.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notifications with a tap action are considered; get() throws when there is none,
        // which fails the test.
        Notification notification = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> n.contentIntent != null).findFirst().get();
        String text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(text, text.contains("Front Yard"));

        // The phone ended the app's process; the tap starts it again.
        AppSingleton.getInstance().reset(true);
        // The intent held by the PendingIntent; opening SplashActivity with it reproduces the
        // user's tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        SplashActivity splash = open(SplashActivity.class, tap);
        // Each screen is opened with the intent the previous one started, so the camera id from
        // the push has to survive splash and log-in to reach the main screen.
        MainActivity logIn = open(MainActivity.class, waitForStarted(splash, MainActivity.class));
        MainScreenActivity main = open(MainScreenActivity.class, waitForStarted(logIn, MainScreenActivity.class));
        waitFor("cameras on the main screen", () -> shownTexts(main).contains("Front Yard"));
        assertEquals("3CA7X-100-20000001_4R02CA0000001", main.getFocusCameraUniqueId());
        waitFor("the camera streams", () -> StreamUtils.getInstance().getSession("4R02CA0000001") != null);

        // Tapped again while this session is live: the log-in screen hands on to the main screen.
        MainActivity live = open(MainActivity.class, waitForStarted(open(SplashActivity.class, tap), MainActivity.class));
        MainScreenActivity again = open(MainScreenActivity.class, waitForStarted(live, MainScreenActivity.class));
        assertEquals("3CA7X-100-20000001_4R02CA0000001", again.getFocusCameraUniqueId());
    }

    /**
     * The first push has no userId and is shown; the second names another user and must produce
     * nothing, so exactly one notification remains.
     */
    @Test
    public void geoPushIsShownAndOneForAnotherUserIsNot() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("arlo_action", "Arlo5");
        extras.putString("alert", "{\"loc-key\":\"alert_arlo5\",\"loc-args\":[\"Backyard\",\"home\"]}");
        // Sent as the string "3"; the notification's number must come out as the integer 3,
        // checked at 108.
        extras.putString("count", "3");
        Robolectric.setupService(ArloFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(extras));
        Bundle other = new Bundle();
        other.putString("userId", "SOMEONE-ELSE");
        other.putString("arlo_action", "Arlo1");
        other.putString("alert", "{\"loc-key\":\"alert_arlo1\",\"loc-args\":[\"Backyard\"]}");
        Robolectric.setupService(ArloFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(other));

        NotificationManager manager = (NotificationManager) AppSingleton.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The second loc-arg "home" has to appear as the app's localized home term, not as the raw
        // word.
        assertTrue(text, text.contains("Backyard") && text.contains(AppSingleton.getInstance().getString(R.string.geo_pn_arlo5_term_home)));
        assertEquals(3, notification.number);
        assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Here the loc-key is the format text itself, with %@ as its placeholder; the argument
     * "Million $ View" must be inserted literally, giving "Arrived at Million $ View".
     */
    @Test
    public void aPushTextKeepsTheDollarSignOfItsLocationName() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("arlo_action", "Arlo5");
        extras.putString("alert", "{\"loc-key\":\"Arrived at %@\",\"loc-args\":[\"Million $ View\"]}");
        Robolectric.setupService(ArloFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(extras));

        NotificationManager manager = (NotificationManager) AppSingleton.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Arrived at Million $ View", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
