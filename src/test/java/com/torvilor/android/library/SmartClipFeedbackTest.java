/*
 * Answers an unsure smart detection on a clip and donates the video. The test taps the row's type
 * label, picks the question dialog's person button, accepts two confirmations in order, and waits
 * for the thanks toast. It then checks the result both in the list and by reading the day back
 * from the cloud through HttpApi. confirm waits for an alert with the expected message before
 * pressing its positive button.
 */
package com.torvilor.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.recordings.DayRecording;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;

public class SmartClipFeedbackTest extends CloudTestBase {

    /** Answers the latest alert that reads the message with its positive button. */
    private static void confirm(String message) throws Exception {
        // Matching the message keeps an earlier alert that is still the latest from being answered
        // by mistake.
        waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void anUnsureSmartClipIsConfirmedAndDonated() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        LibraryNewFragment library = RecordActionsTest.openDay(main, "12", "2:40 PM");
        TextView detection = RecordActionsTest.row(library, "2:40 PM").findViewById(R.id.history_item_type_textview);
        // An unsure label is the detected object's text plus the unsure marker; removing the
        // marker gives what the label should read once the clip is answered.
        String person = detection.getText().toString().replace(main.getString(R.string.unsure_smart_detection), "");
        tap(detection);

        DialogFragment[] question = new DialogFragment[1];
        waitFor("the question", () -> (question[0] = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ARLO_SMART")) != null
                && question[0].getDialog() != null);
        tap(question[0].getDialog().findViewById(R.id.arlo_smart_dialog_button_see_person));

        confirm(main.getString(R.string.aarlo_smart_confirm_donating_video));
        // The second confirmation appears only after the first is accepted, so the two confirm
        // calls must stay in this order.
        confirm(main.getString(R.string.lib_recording_video_donate_dialog_title_you_are_donating));
        waitFor("the thanks", () -> main.getString(R.string.lib_recording_video_donated).equals(ShadowToast.getTextOfLatestToast()));

        TextView answered = RecordActionsTest.row(library, "2:40 PM").findViewById(R.id.history_item_type_textview);
        // Once answered, the label drops the unsure marker and reads only the detected object.
        waitFor("the clip no longer in question", () -> person.equals(answered.getText().toString()));

        // What the cloud now holds for the clip.
        DayRecording day = new DayRecording(Collections.emptySet(), new Date(), "20261212");
        // The flag stays null until the callback runs, so null means no answer yet and false means
        // the read failed.
        Boolean[] read = new Boolean[1];
        HttpApi.getInstance().getDayRecordings(main, day, "20261212", (success, code, message) -> read[0] = success);
        waitFor("the 12th from the cloud", () -> read[0] != null);
        // Takes the first clip of the day that has a smart object; get throws if the cloud
        // returned none.
        DayRecordingItem clip = day.getRecordingsList().stream().filter(item -> item.getSmartObject() != null).findFirst().get();
        assertEquals(CameraInfo.ANALYTICS_OBJECT.person, clip.getSmartObject());
        assertFalse(clip.isSmartFeedbackRequired());
        assertTrue(clip.isDonated());
    }
}
