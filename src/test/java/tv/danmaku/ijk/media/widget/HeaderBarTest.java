/*
 * Three tests run a camera tile's HeaderBar inside a signed-in main screen: one gives the bar a
 * camera after building it with none, one switches a live bar to another camera, and one releases
 * the bar. Each test signs in first, then looks cameras up by serial through the DeviceUtils
 * singleton. To let queued work finish, a test either idles the main looper through Robolectric's
 * shadow or polls with waitFor until the views it needs are shown. The expected name and battery
 * levels are what the signed-in account's cameras are expected to report.
 */
package tv.danmaku.ijk.media.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.fragment.CamerasTabTest;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

/** A camera tile's header bar: its camera given later, changed, or released. */
public class HeaderBarTest extends CloudTestBase {

    /**
     * This serial is looked up in every test. The switch test also uses a second serial.
     */
    static final String CAMERA = "4R02CA0000001";

    @Test
    public void aBarMadeWithNoCameraShowsOneHeaderOnceGivenOne() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        // The bar starts with a null camera and is not attached to any window.
        HeaderBar bar = new HeaderBar(null, main, false);
        bar.setCameraInfo(DeviceUtils.getInstance().getCamera(CAMERA));
        // Idling runs all work queued on the main looper, so anything setCameraInfo queued there
        // has taken effect before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // A single child means setting the camera added the header view exactly once.
        assertEquals(1, bar.getChildCount());
        assertEquals("Front Yard", ((TextView) bar.findViewById(R.id.header_bar_textview_camera_name)).getText().toString());
    }

    @Test
    public void aBarSwitchedToAnotherCameraShowsThatCamerasState() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        // This is the bar already on screen inside the camera's tile, found by serial from the
        // decor view.
        HeaderBar bar = CamerasTabTest.tile(main.getWindow().getDecorView(), CAMERA).getHeaderBar();
        ImageView battery = bar.findViewById(R.id.ivPower);
        // Waiting for the first camera's level of 87 makes sure the later value of 54 can only
        // come from the switch.
        waitFor("Front Yard's battery", () -> battery.isShown() && battery.getDrawable().getLevel() == 87);
        bar.setCameraInfo(DeviceUtils.getInstance().getCamera("4R02CA0000002"));
        shadowOf(Looper.getMainLooper()).idle();
        // battery still points to the view found before the switch, so this passes only if that
        // same view now shows the second camera's level.
        assertEquals(54, battery.getDrawable().getLevel());
    }

    @Test
    public void aReleasedBarsGearAndCounterOpenNothing() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        // The bar is given its camera up front. It is then added to the activity's content so it
        // is attached, can be shown and can receive taps.
        HeaderBar bar = new HeaderBar(DeviceUtils.getInstance().getCamera(CAMERA), main, false);
        main.addContentView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View gear = bar.findViewById(R.id.header_bar_imageview_settings_gear);
        View counter = bar.findViewById(R.id.header_bar_textview_num_recordings);
        // isShown is true only once the view and all its ancestors are attached and visible, so
        // the taps below must wait for it.
        waitFor("the bar's gear and counter", () -> gear.isShown() && counter.isShown());
        bar.releaseFull();
        // Activities started earlier, for example during sign-in, are cleared, so the check below
        // sees only starts caused by the two taps.
        shadowOf(main).clearNextStartedActivities();
        tap(gear);
        tap(counter);
        // Null means neither tap on the released bar started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
