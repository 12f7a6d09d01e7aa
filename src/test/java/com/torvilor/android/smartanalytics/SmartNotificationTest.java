/*
 * Tests smart-analytics push notifications and their action buttons. receivePush builds a push
 * Bundle and hands it straight to the messaging service. shown and tapAction find the notification
 * that has a content intent and return the saved intent behind an action matched by its label,
 * which the tests then run by hand. The unsure-detection test follows Yes through the action and
 * feedback intent services, then reloads the day's recordings to see the person tag. The
 * sure-detection test sounds the siren through its confirmation screen, polls the base station,
 * and dials the second saved friend.
 */
package com.torvilor.android.smartanalytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.activity.CallFriendListActivity;
import com.torvilor.android.activity.SirenConfirmationActivity;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.e911.FriendContact;
import com.torvilor.android.gcmutils.ArloFirebaseMessagingService;
import com.torvilor.android.modes.ModesTest;
import com.torvilor.android.recordings.DayRecording;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * A smart push's notification and its actions, as the user taps them: "Yes" to an unsure detection
 * sends that feedback for the recording; a sure one offers to sound the siren and to call a friend.
 */
public class SmartNotificationTest extends CloudTestBase {

    /** A smart push of the stand-in's first Front Yard recording, as the cloud sends it; its alert names emergency location E1. */
    public static void receivePush(String category, String thumbnailUrl) {
        // Public and static, so other test classes can use it. Only the category and the thumbnail
        // URL vary between calls.
        Bundle push = new Bundle();
        push.putString("userId", "3CA7X-100-20000001");
        push.putString("category", category);
        push.putString("uniqueId", "3CA7X-100-20000001_4R02CA0000001");
        // The alert field is itself a JSON string that holds a localisation key, its arguments and
        // the emergency id.
        push.putString("alert", "{\"pn-loc-key\":\"alertSurePerson\",\"loc-args\":[\"Front Yard\"],\"emergencyId\":\"E1\"}");
        push.putString("utcCreatedDate", "1797063300000");
        push.putString("createdDate", "20261212");
        push.putString("thumbnailUrl", thumbnailUrl);
        Robolectric.setupService(ArloFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
    }

    /** The shown smart notification (not its device's group summary). */
    public static Notification shown() {
        NotificationManager manager = (NotificationManager) AppSingleton.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Filtering on a non-null content intent skips the summary. get() throws
        // NoSuchElementException when no notification matches.
        return shadowOf(manager).getAllNotifications().stream().filter(n -> n.contentIntent != null).findFirst().get();
    }

    /** The intent that the shown smart notification's action with this label starts. */
    public static Intent tapAction(int label) {
        String title = AppSingleton.getInstance().getString(label);
        // Matches on the localized title text, so the label resource must be the one the
        // notification uses. get() throws if no action has that title.
        Notification.Action action = Arrays.stream(shown().actions)
                .filter(a -> a.title.toString().equals(title)).findFirst().get();
        // Returns the PendingIntent's saved intent without starting it, and the caller chooses
        // which component runs it.
        return shadowOf(action.actionIntent).getSavedIntent();
    }

    private static FriendContact friend(String name, String number) {
        FriendContact friend = new FriendContact();
        friend.setContactName(name);
        friend.setPhoneNumber(number);
        return friend;
    }

    @Test
    public void yesOnAnUnsurePushSendsFeedbackForTheRecording() throws Exception {
        signInToMainScreen();
        receivePush("ifPerson", cloud.baseUrl() + "/media/thumbnail.png");
        // Polls until the shown notification carries the picture extra built from the thumbnail
        // URL.
        waitFor("the picture and its question", () -> shown().extras.containsKey(Notification.EXTRA_PICTURE));

        // The action service runs synchronously here and starts the feedback service by intent.
        // Started-service intents queued before that one are skipped until it appears.
        Robolectric.setupService(ArloSmartActionIntentService.class).onHandleIntent(tapAction(R.string.activity_yes));
        Intent feedback;
        do {
            feedback = shadowOf(AppSingleton.getInstance()).getNextStartedService();
        } while (!feedback.getComponent().getClassName().equals(ArloSmartFeedbackIntentService.class.getName()));
        Robolectric.setupService(ArloSmartFeedbackIntentService.class).onHandleIntent(feedback);

        // An empty day model for the push's createdDate. getDayRecordings fills it in place, and
        // the callback reports success.
        DayRecording day = new DayRecording(Collections.emptySet(), new Date(), "20261212");
        Boolean[] loaded = new Boolean[1];
        HttpApi.getInstance().getDayRecordings(AppSingleton.getInstance(), day, "20261212", (success, code, message) -> loaded[0] = success);
        waitFor("the day's recordings", () -> loaded[0] != null);
        // The recording is found by the exact utcCreatedDate the push carried, and its smart
        // object must now read person.
        assertEquals(CameraInfo.ANALYTICS_OBJECT.person, day.getRecordingsList().stream()
                .filter(r -> r.getUtcCreatedDate() == 1797063300000L).findFirst().get().getSmartObject());
    }

    @Test
    public void alertOffersToSoundTheSirenAndToCallAFriend() throws Exception {
        // A phone that can place calls, whose user saved two friends to call (Settings, Call a friend).
        shadowOf(AppSingleton.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // A ready SIM, together with the telephony feature set above, makes the phone able to
        // place calls.
        shadowOf((TelephonyManager) AppSingleton.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        signInToMainScreen();
        DatabaseModelController db = new DatabaseModelController();
        // Friends are saved in this order, so Bob is expected at list position 1.
        db.saveFriendsContacts(Arrays.asList(friend("Ann", "5550101"), friend("Bob", "5550102")));
        db.CloseDatabase();
        receivePush("person", cloud.baseUrl() + "/media/thumbnail.png");

        open(SirenConfirmationActivity.class, tapAction(R.string.common_word_cap_alarm));
        // Confirms the siren dialog with its positive button.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // The siren is checked on the base station with this unique id, which differs from the
        // camera id in the push.
        BaseStation base = DeviceUtils.getInstance().getDeviceByUniqueId("3CA7X-100-20000001_4R01SB0000001", BaseStation.class);
        // The outer poll repeats a full siren query until it reports on. Each query has its own
        // inner wait for its reply.
        waitFor("the siren on at the base station", () -> {
            ModesTest.Reply siren = new ModesTest.Reply();
            HttpApi.getInstance().getSiren(base, siren);
            waitFor("the siren's state", () -> siren.ok != null);
            // Reads properties.sirenState from the reply's event.
            return "on".equals(siren.event.getJSONObject("properties").getString("sirenState"));
        });

        CallFriendListActivity friends = open(CallFriendListActivity.class, tapAction(R.string.settings_nsp_tray_call_friend));
        // The friend list is a fragment tagged CALL_FRIEND, and pending transactions must run
        // first for it to exist.
        friends.getFragmentManager().executePendingTransactions();
        ListView names = friends.getFragmentManager().findFragmentByTag("CALL_FRIEND").getView().findViewById(R.id.arlo_button_list_dialog_listview);
        waitFor("the friends' names", () -> names.getChildCount() == 2);
        TextView bob = (TextView) names.getChildAt(1);
        assertEquals("Bob", bob.getText().toString());
        tap(bob);
        // Tapping Bob starts a dial intent whose data is the tel: URI of his number.
        assertEquals("tel:5550102", shadowOf(friends).getNextStartedActivity().getData().toString());
    }
}
