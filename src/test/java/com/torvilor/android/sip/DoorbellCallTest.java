/*
 * Exercises an incoming doorbell call from push to hang-up under Robolectric. ring() sets a
 * ringtone and the microphone permission, feeds the cloud's ring payload to the messaging service,
 * and catches the started DoorbellCallNotificationService to run it by hand. It then opens the
 * answer screen from the notification's content intent. The tests either accept the call and play
 * a quick reply, check that the microphone is muted only while a reply plays, or decline and check
 * that the service stops itself. Services and activities exist only as recorded intents, so each
 * step pulls them from the application's shadow and drives them explicitly.
 */
package com.torvilor.android.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.torvilor.android.R;
import com.torvilor.android.activity.AnswerCallActivity;
import com.torvilor.android.activity.DoorbellCallActivity;
import com.torvilor.android.gcmutils.ArloFirebaseMessagingService;
import com.torvilor.android.service.DoorbellCallNotificationService;
import com.torvilor.android.settings.DoorbellCallListBottomSheetFragment;
import com.torvilor.android.settings.DoorbellCallPlaybackBottomSheetFragment;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * A visitor rings the doorbell: the cloud's push brings the call, the phone registers with the
 * call's SIP server and the doorbell calls it; the call notification opens the answer screen.
 */
public class DoorbellCallTest extends CloudTestBase {

    /** The service that shows the call's notification. */
    private DoorbellCallNotificationService service;

    /**
     * The holder keeps the application it was first made with; a phone's process has one, but each
     * test here gets its own.
     */
    @Before
    public void freshCallsHolder() throws Exception {
        // Clears the static singleton by reflection, so getInstance() builds a new holder for this
        // test's application. The field is static, so set takes a null target.
        Field holder = DoorbellCallsHolder.class.getDeclaredField("mInstance");
        holder.setAccessible(true);
        holder.set(null, null);
    }

    /** Waits until the program started that screen from the application (as the call handler does). */
    private static Intent startedByTheApp(Class<? extends Activity> screen) throws Exception {
        // A one-element array lets the polling lambda store the matching intent.
        final Intent[] started = new Intent[1];
        waitFor(screen.getSimpleName() + " started", () -> {
            // Each poll consumes one queued started intent. Intents for other screens are dropped
            // here, so a later lookup will not find them.
            Intent next = shadowOf(AppSingleton.getInstance()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** The doorbell rings: its push reaches the phone, and the user taps the call notification once it rings. */
    private AnswerCallActivity ring() throws Exception {
        // A phone with a ringtone (Robolectric's has none) whose user lets the app use the microphone.
        Uri ringtone = Uri.parse("content://media/internal/audio/media/1");
        // Sets a default ringtone and registers a 3000 ms duration for its URI with
        // ShadowMediaPlayer, so the shadow player can prepare it when the call rings.
        RingtoneManager.setActualDefaultRingtoneUri(AppSingleton.getInstance(), RingtoneManager.TYPE_RINGTONE, ringtone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppSingleton.getInstance(), ringtone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(AppSingleton.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        signInToMainScreen();
        Bundle push = new Bundle();
        // The ring payload arrives as a string map, but RemoteMessage reads its data from a
        // Bundle, so each pair is copied across.
        for (Map.Entry<String, String> entry : cloud.ringDoorbell("4R03DB0000001").entrySet()) {
            push.putString(entry.getKey(), entry.getValue());
        }
        Robolectric.setupService(ArloFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        Intent newCall;
        // Idles the main looper and takes started-service intents one by one, skipping all of them
        // until the notification service's intent appears.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            newCall = shadowOf(AppSingleton.getInstance()).getNextStartedService();
        } while (newCall == null || !newCall.getComponent().getClassName().equals(DoorbellCallNotificationService.class.getName()));
        // The recorded intent is delivered by hand: create(), then startCommand with flags 0 and
        // start id 1. The service field keeps the instance for the later deliveries.
        service = Robolectric.buildService(DoorbellCallNotificationService.class, newCall).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Doorbell", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // The ringing call opens the answer screen; so does a tap on its notification.
        startedByTheApp(AnswerCallActivity.class);
        // The launch the ringing call made was consumed by the line above. Replaying the
        // notification tap's saved intent into the service (start id 2) starts the answer screen
        // again, and that second launch is the one opened.
        service.onStartCommand(shadowOf(notification.contentIntent).getSavedIntent(), 0, 2);
        return open(AnswerCallActivity.class, startedByTheApp(AnswerCallActivity.class));
    }

    @Test
    public void answeredCallPlaysAQuickReplyAndEnds() throws Exception {
        AnswerCallActivity answer = ring();
        assertTrue(shownTexts(answer).contains("Doorbell"));
        tap(answer.findViewById(R.id.doorbell_answer_call_accept_button));
        DoorbellCallActivity call = open(DoorbellCallActivity.class, startedByTheApp(DoorbellCallActivity.class));
        // Moves the main looper's clock one second so the call timer can read 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the call's time", () -> shownTexts(call).contains("00:01"));

        tap(call.findViewById(R.id.doorbell_call_message_button));
        // Fragment transactions from the tap stay pending until executed. The bottom sheet is then
        // found by its class's simple name as the tag.
        call.getSupportFragmentManager().executePendingTransactions();
        DialogFragment replies = (DialogFragment) call.getSupportFragmentManager().findFragmentByTag(DoorbellCallListBottomSheetFragment.class.getSimpleName());
        ListView list = replies.getView().findViewById(R.id.doorbell_call_bottomsheet_listview);
        // The list fills asynchronously. Tapping row 0 picks the first quick reply, whose title is
        // checked on the playback sheet.
        waitFor("the quick replies", () -> list.getChildCount() > 0);
        tap(list.getChildAt(0));
        call.getSupportFragmentManager().executePendingTransactions();
        DialogFragment playing = (DialogFragment) call.getSupportFragmentManager().findFragmentByTag(DoorbellCallPlaybackBottomSheetFragment.class.getSimpleName());
        TextView title = playing.getView().findViewById(R.id.doorbell_call_bottomsheet_message_title);
        assertEquals("Please leave it at the door", title.getText().toString());

        // The test takes the end button's enabled state as the sign that the reply has finished
        // playing.
        waitFor("the reply played", () -> call.findViewById(R.id.doorbell_call_end_call_button).isEnabled());
        tap(call.findViewById(R.id.doorbell_call_end_call_button));
        waitFor("the call ended", () -> shownTexts(call).contains(call.getString(R.string.db_call_screen_ended)));
    }

    @Test
    public void theMicrophoneIsMutedWhileAQuickReplyPlays() throws Exception {
        tap(ring().findViewById(R.id.doorbell_answer_call_accept_button));
        DoorbellCallActivity call = open(DoorbellCallActivity.class, startedByTheApp(DoorbellCallActivity.class));
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        tap(call.findViewById(R.id.doorbell_call_message_button));
        call.getSupportFragmentManager().executePendingTransactions();
        DialogFragment replies = (DialogFragment) call.getSupportFragmentManager().findFragmentByTag(DoorbellCallListBottomSheetFragment.class.getSimpleName());
        ListView list = replies.getView().findViewById(R.id.doorbell_call_bottomsheet_listview);
        waitFor("the quick replies", () -> list.getChildCount() > 0);
        // The microphone is live before a reply is chosen. It must go mute while the reply plays
        // and be unmuted again once the end button is enabled.
        assertFalse(audio.isMicrophoneMute());
        tap(list.getChildAt(0));
        waitFor("the microphone muted", audio::isMicrophoneMute);
        waitFor("the reply played", () -> call.findViewById(R.id.doorbell_call_end_call_button).isEnabled());
        assertFalse(audio.isMicrophoneMute());
    }

    @Test
    public void declinedCallEndsAndItsNotificationGoes() throws Exception {
        AnswerCallActivity answer = ring();
        // The call's id travels in the answer intent's extra and is the key for the call's handler
        // in the holder.
        String callId = answer.getIntent().getStringExtra("com.torvilor.android.UNIQUE_ID");
        tap(answer.findViewById(R.id.doorbell_answer_call_decline_button));
        assertTrue(answer.isFinishing());
        waitFor("the call gone", () -> DoorbellCallsHolder.getInstance().getDoorbellCallHandler(callId) == null);
        Intent toService;
        // Drains every service intent the decline queued and delivers each to the same service
        // with start id 3. After that the service must have stopped itself.
        while ((toService = shadowOf(AppSingleton.getInstance()).getNextStartedService()) != null) {
            service.onStartCommand(toService, 0, 3);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
