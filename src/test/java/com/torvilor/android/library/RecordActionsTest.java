/*
 * Exercises the options menu on each clip row of the library list: favouring, downloading,
 * deleting, sharing a link by mail or by clipboard, and handing a trimmed video to the Facebook
 * app. row and shows find a recycler row by its text. pickOption taps that row's options icon, and
 * pick chooses an entry in the latest alert dialog's list. openDay reuses LibraryScreenTest to
 * open the tab and then a calendar day. Each test signs in first, then waits on Robolectric
 * shadows (the download manager, alert dialogs, started activities, the clipboard) for the effect
 * of each step.
 */
package com.torvilor.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.facebook.internal.FacebookInitProvider;
import com.torvilor.android.shareutils.ShareDialogFragment;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.testing.FacebookAppPhone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.facebookapp.FacebookApp;

public class RecordActionsTest extends CloudTestBase {

    /** The list row that shows the text. */
    static View row(LibraryNewFragment library, String text) {
        // Only the recycler's attached children are searched, so a row that has scrolled off
        // screen is not found and the method throws.
        for (int i = 0; i < library.itemsRecyclerView.getChildCount(); i++) {
            if (shows(library.itemsRecyclerView.getChildAt(i), text)) {
                return library.itemsRecyclerView.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View view, String text) {
        // Unlike LibraryScreenTest.find, this ignores visibility, so a hidden TextView with the
        // text also counts as shown.
        boolean found = view instanceof TextView && text.contentEquals(((TextView) view).getText());
        // Putting !found in the loop condition ends the search at the first child subtree that
        // matches.
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** Taps the options of the row that shows the text and picks the entry that reads the label. */
    static void pickOption(LibraryNewFragment library, String rowText, int label) throws Exception {
        // The options icon is looked up inside the matched row, so the menu that opens belongs to
        // that clip.
        tap(row(library, rowText).findViewById(R.id.history_item_options_imageview));
        pick(library.getString(label));
    }

    /** Picks the entry of the latest list dialog that reads the label. */
    static void pick(String label) throws Exception {
        // The dialog must exist and also be showing, because the latest dialog may be an older one
        // that was already dismissed.
        waitFor("a list dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                // getChildAt takes a position among the list's on-screen children, so the adapter
                // index is shifted by the first visible position; for example, entry 5 with first
                // visible position 3 is child 2.
                tap(list.getChildAt(i - list.getFirstVisiblePosition()));
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Opens the library on a day of the data file's clips. */
    static LibraryNewFragment openDay(MainScreenActivity main, String day, String... clips) throws Exception {
        LibraryNewFragment library = LibraryScreenTest.openLibraryTab(main);
        LibraryScreenTest.tap(main.getWindow().getDecorView(), day);
        // The clip times passed in must all be shown before the day counts as open.
        waitFor("the day's clips", () -> shownTexts(main).containsAll(Arrays.asList(clips)));
        return library;
    }

    @Test
    public void aClipIsFavouredOneDownloadedAndOneDeleted() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        LibraryNewFragment library = openDay(main, "13", "2:05 AM", "7:30 AM", "8:53 AM");

        pickOption(library, "2:05 AM", R.string.select_bar_label_favorite);
        // Favouring shows the row's star icon.
        waitFor("the star", () -> row(library, "2:05 AM").findViewById(R.id.history_item_favorite_imageview).getVisibility() == View.VISIBLE);

        // The user allows the storage access that downloads ask for.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickOption(library, "8:53 AM", R.string.select_bar_label_download);
        // The shadow records each enqueued request instead of downloading, so the test reads back
        // what the app asked for.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        waitFor("the download", () -> downloads.getRequestCount() == 1);
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(cloud.baseUrl() + "/media/clip.mp4", shadowOf(request).getUri().toString());
        // The saved file's name must start with "Doorbell"; the full destination is the failure
        // message.
        assertTrue(shadowOf(request).getDestination().toString(), shadowOf(request).getDestination().getLastPathSegment().startsWith("Doorbell"));

        pickOption(library, "7:30 AM", R.string.select_bar_label_delete);
        String question = main.getString(R.string.library_label_confirm_delete_media);
        // Deleting first asks a confirmation question, which must match the resource text before
        // the positive button is pressed.
        waitFor("the question", () -> question.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("the snapshot gone", () -> !shownTexts(main).contains("7:30 AM"));

        // The day read again from the cloud.
        LibraryScreenTest.tap(main.getWindow().getDecorView(), "12");
        // Moving to another day and back makes the 13th load again, so the checks below see what
        // the cloud now holds rather than only the list's local edit.
        waitFor("the 12th", () -> shownTexts(main).contains("3:15 AM"));
        LibraryScreenTest.tap(main.getWindow().getDecorView(), "13");
        waitFor("the 13th", () -> shownTexts(main).containsAll(Arrays.asList("2:05 AM", "8:53 AM")));
        assertFalse(shownTexts(main).contains("7:30 AM"));
        // The favourite survives the reload, which shows it was stored and not only drawn.
        assertEquals(View.VISIBLE, row(library, "2:05 AM").findViewById(R.id.history_item_favorite_imageview).getVisibility());
    }

    @Test
    public void aClipsLinkIsSentByMailAndCopied() throws Exception {
        // The phone starts the manifest's providers, the Facebook SDK's among them, with the process.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.torvilor.android.FacebookInitProvider");
        MainScreenActivity main = signInToMainScreen();
        LibraryNewFragment library = openDay(main, "12", "2:40 PM");

        // Share opens a second list, from which pick chooses the mail-link entry.
        pickOption(library, "2:40 PM", R.string.select_bar_label_share);
        pick(main.getString(R.string.share_email_link));
        Intent[] chooser = new Intent[1];
        // Each call to getNextStartedActivity removes one intent, so the lambda keeps the first
        // chooser it sees in chooser[0] and passes over any other started activities without
        // losing it.
        waitFor("the mail chooser", () -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            chooser[0] = next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : chooser[0];
            return chooser[0] != null;
        });
        // A chooser intent carries the real intent in EXTRA_INTENT.
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto data is percent-encoded, so it is decoded before the shared-media path is
        // looked for.
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:") && Uri.decode(mail.getDataString()).contains("/media/shared/"));

        pickOption(library, "2:40 PM", R.string.select_bar_label_share);
        pick(main.getString(R.string.share_copy_link));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is read from the first item of the primary clip.
        waitFor("the copied link", () -> clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("/media/shared/"));
    }

    @Test
    public void aTrimmedVideoIsHandedToTheFacebookApp() throws Exception {
        FacebookAppPhone.install();
        MainScreenActivity main = signInToMainScreen();
        LibraryNewFragment library = openDay(main, "12", "2:40 PM");
        // The user allows the storage access that the post asks for.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The share list offers Facebook; its post dialog trims the clip (all of it unless changed) and posts.
        pickOption(library, "2:40 PM", R.string.select_bar_label_share);
        pick(main.getString(R.string.social_sharing_facebook_share_title));
        DialogFragment[] post = new DialogFragment[1];
        // The share dialog is a framework DialogFragment, so it is found through
        // getFragmentManager rather than the support fragment manager.
        waitFor("the post dialog", () -> (post[0] = (DialogFragment) main.getFragmentManager().findFragmentByTag(ShareDialogFragment.TAG)) != null
                && post[0].getDialog() != null && post[0].getDialog().isShowing());
        tap(post[0].getDialog().findViewById(R.id.three_action_command_right));

        Intent[] share = new Intent[1];
        waitFor("the share handed to the Facebook app", () -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            // Started activities are removed one at a time, as with the mail chooser; only the
            // intent addressed to the Facebook app's package is kept.
            share[0] = next != null && FacebookApp.PACKAGE.equals(next.getPackage()) ? next : share[0];
            return share[0] != null;
        });
        // The video that the Facebook app reads from the share is the editor's output.
        File[] trimmed = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((folder, name) -> name.startsWith("out_"));
        // Exactly one file whose name starts with out_ must exist in Downloads; that file is the
        // trimmed video.
        assertEquals(1, trimmed.length);
        // The share passes the video as a URI string under "VIDEO" in its method-arguments bundle.
        Uri video = Uri.parse(share[0].getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("VIDEO"));
        try (InputStream in = main.getContentResolver().openInputStream(video)) {
            // Reading the shared URI through the content resolver must give exactly the trimmed
            // file's bytes.
            assertArrayEquals(Files.readAllBytes(trimmed[0].toPath()), in.readAllBytes());
        }
    }
}
