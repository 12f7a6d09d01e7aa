package com.torvilor.android.library;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.shareutils.ShareDialogFragment;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FacebookShareTest extends CloudTestBase {

    @Test
    public void aPostedVideoGoesToTheFacebookDialog() throws Exception {
        // The phone starts the manifest's providers, the Facebook SDK's among them, with the process.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.torvilor.android.FacebookInitProvider");
        MainScreenActivity main = signInToMainScreen();
        LibraryNewFragment library = RecordActionsTest.openDay(main, "12", "2:40 PM");
        // As the share list's Facebook entry opens it for the row's clip (offered with the Facebook app).
        Bundle args = new Bundle();
        args.putSerializable("com.torvilor.android.DAY_RECORDING_ITEM", library.items.get(0));
        ShareDialogFragment share = new ShareDialogFragment();
        share.setArguments(args);
        share.show(main.getFragmentManager(), ShareDialogFragment.TAG);
        waitFor("the post dialog", () -> share.getDialog() != null && share.getDialog().isShowing());
        View dialog = share.getDialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rangeseekbar_share).getVisibility());

        LibraryScreenTest.tap(dialog, main.getString(R.string.social_sharing_activity_post));
        waitFor("the video edited", () -> main.getString(R.string.social_sharing_processing_video).equals(ShadowToast.getTextOfLatestToast()));
        waitForStarted(main, FacebookActivity.class);
    }
}
