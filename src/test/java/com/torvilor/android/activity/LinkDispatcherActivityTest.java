package com.torvilor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.torvilor.android.main.MainActivity;
import com.torvilor.android.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkDispatcherActivityTest {

    @Test
    public void libraryLinkOpensTheLogInScreenAimedAtTheLibrary() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("arlo://library?token=abc"));
        LinkDispatcherActivity dispatcher = Robolectric.buildActivity(LinkDispatcherActivity.class, link).create().get();

        Intent started = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Constants.DeeplinkTargets.library.ordinal(), started.getIntExtra("com.torvilor.android.DEEPLINK_TARGET_PAGE", -1));
        assertEquals("abc", started.getStringExtra("com.torvilor.android.LOGIN_SSO_TOKEN"));
    }
}
