package com.torvilor.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.testing.CloudTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import tv.danmaku.ijk.media.widget.VideoViewLayout;

/** The main screen's Cameras tab: its device tiles and their live state. */
public class CamerasTabTest extends CloudTestBase {

    static final String CAMERA = "4R02CA0000001";

    /** The camera's tile on the Cameras tab. */
    static VideoViewLayout tile(View view, String deviceId) {
        if (view instanceof VideoViewLayout && deviceId.equals(((VideoViewLayout) view).getCameraInfo().getDeviceId())) {
            return (VideoViewLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoViewLayout found = tile(((ViewGroup) view).getChildAt(i), deviceId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theTabShowsEachDeviceAndACamerasStateFromTheEventStream() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        assertTrue(shownTexts(main).toString(), shownTexts(main).containsAll(Arrays.asList("Front Yard", "Back Door", "Cabin",
                "Doorbell", "Hall Chime", "Porch Light", main.getString(R.string.settings_acc_tittle_manage_base_station))));
        VideoViewLayout tile = tile(main.getWindow().getDecorView(), CAMERA);
        ImageView battery = tile.findViewById(R.id.ivPower);
        waitFor("battery on the tile", battery::isShown);
        assertEquals(87, battery.getDrawable().getLevel());

        cloud.changeCamera(CAMERA, new JSONObject().put("batteryLevel", 15));
        waitFor("new battery level", () -> battery.getDrawable().getLevel() == 15);
        cloud.changeCamera(CAMERA, new JSONObject().put("connectionState", "unavailable"));
        String offline = main.getString(R.string.camera_state_device_offline_no_internet_header);
        waitFor("camera offline on its tile", () -> String.join("|", shownTexts(main)).contains(offline));
    }
}
