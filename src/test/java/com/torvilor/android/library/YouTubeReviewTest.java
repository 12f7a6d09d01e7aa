package com.torvilor.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.testing.PlayServicesPhone;
import com.torvilor.android.youtube.YouTubeReviewActivity;
import com.torvilor.android.youtube.YouTubeUploadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.cloud.YouTubeApi;
import stubs.playservices.AccountChooser;

/** A clip shared to YouTube on a phone with Play services, which signs the user in with the phone's Google account. */
@Config(application = PlayServicesPhone.class)
public class YouTubeReviewTest extends CloudTestBase {

    @Test
    public void aTrimmedClipIsUploadedWithTheTypedTitle() throws Exception {
        // The phone starts the manifest's providers, the Facebook SDK's among them, with the process.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.torvilor.android.FacebookInitProvider");
        MainScreenActivity main = signInToMainScreen();
        LibraryNewFragment library = RecordActionsTest.openDay(main, "12", "2:40 PM");
        // The user allows the storage and accounts access that the YouTube share asks for.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        RecordActionsTest.pickOption(library, "2:40 PM", R.string.select_bar_label_share);
        RecordActionsTest.pick(main.getString(R.string.social_sharing_youtube_label_youtube));
        YouTubeReviewActivity review = open(YouTubeReviewActivity.class, waitForStarted(main, YouTubeReviewActivity.class));
        assertFalse(review.findViewById(R.id.upload_button).isEnabled());

        // The phone opens Play services' account chooser for the screen's intent; the user picks the phone's Google account.
        ShadowActivity.IntentForResult picker = shadowOf(review).getNextStartedActivityForResult();
        assertEquals(AccountChooser.class.getName(), main.getPackageManager().resolveActivity(picker.intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        AccountChooser chooser = open(AccountChooser.class, new Intent(picker.intent));
        tap(findView(chooser.getWindow().getDecorView(), TextView.class, row -> PlayServicesPhone.GOOGLE_ACCOUNT.contentEquals(row.getText())));
        assertTrue(chooser.isFinishing());
        inFront(review);
        shadowOf(review).receiveResult(picker.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // With the account's token, Upload is on while the title is not empty.
        waitFor("Upload on", () -> review.findViewById(R.id.upload_button).isEnabled());
        EditText title = review.findViewById(R.id.editTextName);
        title.setText("");
        assertFalse(review.findViewById(R.id.upload_button).isEnabled());
        title.setText("Visitor at the back door");
        tap(review.findViewById(R.id.upload_button));
        assertTrue(review.isFinishing());

        // The phone starts the upload service that the screen asked for: it trims the clip and uploads it.
        Intent[] upload = new Intent[1];
        waitFor("the upload service asked to start", () -> {
            Intent asked = shadowOf(main.getApplication()).getNextStartedService();
            upload[0] = asked != null && asked.getComponent() != null && YouTubeUploadService.class.getName().equals(asked.getComponent().getClassName()) ? asked : upload[0];
            return upload[0] != null;
        });
        Robolectric.buildService(YouTubeUploadService.class, upload[0]).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        String completed = main.getString(R.string.social_sharing_youtube_upload_status_upload_completed);
        waitFor("the upload's result", () -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(shown -> completed.contentEquals(shown.extras.getCharSequence(Notification.EXTRA_TITLE))));

        List<YouTubeApi.Video> videos = cloud.youTube().videos();
        assertEquals(1, videos.size());
        assertEquals("Visitor at the back door", videos.get(0).title);
        File[] trimmed = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((folder, name) -> name.startsWith("out_"));
        assertEquals(1, trimmed.length);
        assertArrayEquals(Files.readAllBytes(trimmed[0].toPath()), videos.get(0).bytes());
    }
}
