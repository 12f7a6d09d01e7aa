package com.torvilor.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.youtube.YouTubeReviewActivity;

import org.junit.Test;

public class YouTubeReviewTest extends CloudTestBase {

    @Test
    public void theReviewAsksForAnAccountAndWaitsForItsToken() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        LibraryNewFragment library = RecordActionsTest.openDay(main, "12", "2:40 PM");
        // As the share list's YouTube entry opens it for the row's clip (offered with Play services).
        Intent intent = new Intent(main, YouTubeReviewActivity.class).putExtra("com.torvilor.android.YOUTUBE_RECORDING", library.items.get(0));
        YouTubeReviewActivity review = open(YouTubeReviewActivity.class, intent);
        assertTrue(shownTexts(review).contains(main.getString(R.string.marketing_social_sharing_a_video_from_my_arlo)));
        assertFalse(review.findViewById(R.id.upload_button).isEnabled());

        Intent picker = shadowOf(review).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        shadowOf(AccountManager.get(review)).addAccount(new Account(EMAIL, "com.google"));
        shadowOf(review).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));

        // This phone has no Play services to give the account's token: the upload stays off.
        waitFor("the spinner gone", () -> review.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertFalse(review.findViewById(R.id.upload_button).isEnabled());
    }
}
