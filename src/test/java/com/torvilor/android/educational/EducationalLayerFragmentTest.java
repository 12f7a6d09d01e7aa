/*
 * Shows an educational layer dialog fragment on a plain FragmentActivity, recreates the activity
 * as a rotation does, and checks that the fragment is gone afterwards. The test has no assertion
 * for a crash; an exception during the recreation would fail it.
 */
package com.torvilor.android.educational;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The educational layer over a screen, as the phone rotates. */
@RunWith(RobolectricTestRunner.class)
public class EducationalLayerFragmentTest {

    @Test
    public void aLayerShowingWhenThePhoneRotatesIsRemovedWithoutACrash() {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        EducationalLayerItem item = new EducationalLayerItem("Geofencing", "Your phone's location arms and disarms.", -1, 0, 0,
                EducationalLayerItem.EducationalLayerItemType.GeofencingLocationInfo);
        // Most arguments are null or false. show commits a fragment transaction that runs later,
        // so the looper is idled before the fragment is looked up by its tag.
        EducationalLayerFragment.newInstance(item, null, true, null, false, null)
                .show(screen.get().getSupportFragmentManager(), "EducationalLayer");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("EducationalLayer"));

        // recreate runs the destroy and create cycle of a configuration change; afterwards no
        // fragment may be found under the "EducationalLayer" tag.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("EducationalLayer"));
    }
}
