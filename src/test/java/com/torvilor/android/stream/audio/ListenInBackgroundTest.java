package com.torvilor.android.stream.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.babycam.Nursery;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Listening in the background: the baby camera's speaker button keeps its sound playing when the
 * app goes out of sight, and the notification's button pauses and resumes it; the paused
 * notification, swiped away, stops it.
 */
public class ListenInBackgroundTest extends CloudTestBase {

    private final ServiceController<AudioStreamService> service = Robolectric.buildService(AudioStreamService.class).create();

    /** The notification that the phone's shade shows. */
    private View shade;

    @Test
    public void theNotificationPausesResumesAndStopsTheCamerasSound() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        tap(Nursery.liveView(main).getBabycamControls().getImageSpeaker());
        waitFor("sound playing", () -> StreamUtils.getInstance().getSession(Nursery.ID).getState() == BasePlayerSession.State.PLAYING);

        AppSingleton.getInstance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        deliverStartedIntents();
        View playing = show(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(AppSingleton.getInstance().getString(R.string.system_notification_label_camera_is_playing, "Nursery"),
                ((TextView) playing.findViewById(R.id.text)).getText().toString());

        tap(playing.findViewById(R.id.button_play_pause));
        deliverStartedIntents();
        assertNull(StreamUtils.getInstance().getSession(Nursery.ID));

        tap(show(posted()).findViewById(R.id.button_play_pause));
        deliverStartedIntents();
        waitFor("sound resumed", () -> StreamUtils.getInstance().getSession(Nursery.ID).getState() == BasePlayerSession.State.PLAYING);

        tap(show(shadowOf(service.get()).getLastForegroundNotification()).findViewById(R.id.button_play_pause));
        deliverStartedIntents();
        posted().deleteIntent.send();
        deliverStartedIntents();
        assertNull(StreamUtils.getInstance().getSession(Nursery.ID));
        assertFalse(StreamUtils.getInstance().isAlwaysListening(Nursery.ID));
        assertNull(posted());
    }

    /** The notification shown in the phone's notification shade, in place of the one shown before. */
    private View show(Notification notification) {
        Context phone = AppSingleton.getInstance();
        WindowManager screen = (WindowManager) phone.getSystemService(Context.WINDOW_SERVICE);
        if (shade != null) {
            screen.removeView(shade);
        }
        shade = notification.contentView.apply(phone, new FrameLayout(phone));
        screen.addView(shade, new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
        return shade;
    }

    /** The camera's notification that the app posted itself (not the service's foreground one). */
    private static Notification posted() {
        NotificationManager manager = (NotificationManager) AppSingleton.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(Nursery.ID.hashCode());
    }

    /** Hands the service the commands that the app and the notification's buttons sent it. */
    private void deliverStartedIntents() {
        for (Intent next; (next = shadowOf(AppSingleton.getInstance()).getNextStartedService()) != null; ) {
            service.withIntent(next).startCommand(0, 0);
        }
    }
}
