package com.torvilor.android.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.DevicesTest;
import com.torvilor.android.fragment.CameraTimelineActivity;
import com.torvilor.android.fragment.CamerasTabTest;
import com.torvilor.android.testing.CloudTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import tv.danmaku.ijk.media.widget.VideoViewLayout;

/** The live view's timeline: the unpaid plan's offer, and under a plan with continuous recording the day's recording. */
public class CvrTimelineTest extends CloudTestBase {

    /**
     * Sends one change with the camera's id, its current state name and recording on, and gives
     * the callback's success flag.
     */
    private static boolean switchCvrOn(CameraInfo camera) throws Exception {
        JSONArray change = new JSONArray().put(new JSONObject().put("uniqueId", camera.getUniqueId())
                .put("state", camera.getState().name()).put("cvrEnabled", true));
        // An array lets the callback write the answer; null means no answer yet, and waitFor fails
        // after its 20 s.
        final Boolean[] ok = new Boolean[1];
        HttpApi.getInstance().ChangeDeviceProvisioning(false, change, (success, code, message) -> ok[0] = success);
        waitFor("device states", () -> ok[0] != null);
        return ok[0];
    }

    /** Opens the camera's timeline from its tile's options, as the Cameras tab starts it. */
    private static CameraTimelineActivity openTimeline(MainScreenActivity main) throws Exception {
        // The tile is looked up in the main screen's view tree by the camera's device id.
        VideoViewLayout tile = CamerasTabTest.tile(main.getWindow().getDecorView(), DevicesTest.CAMERA);
        CamerasTabTest.chooseOption(tile, R.string.camera_label_timeline);
        // The timeline is opened with the very intent the main screen started.
        return open(CameraTimelineActivity.class, waitForStarted(main, CameraTimelineActivity.class));
    }

    @Test
    public void theTimelineOffersCvrOnTheUnpaidPlanAndShowsTodaysRecordingUnderAPlanWithIt() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        CameraTimelineActivity timeline = openTimeline(main);
        assertTrue(timeline.findViewById(R.id.timeline_marketing_widget_layout).isShown());
        // This camera object is the one the later wait reads getCVREnabled on.
        CameraInfo camera = CamerasTabTest.tile(main.getWindow().getDecorView(), DevicesTest.CAMERA).getCameraInfo();
        assertFalse("the unpaid plan has no continuous recording", switchCvrOn(camera));

        cloud.setServicePlan(new JSONObject().put("planId", "premier").put("planName", "Premier").put("cvr", true));
        assertTrue(switchCvrOn(camera));
        // The program learns the change from the device list it loads again after it.
        waitFor("the camera's continuous recording on in the program", camera::getCVREnabled);
        timeline = openTimeline(main);
        // An effectively final copy, because timeline is reassigned and the lambda below needs it.
        CameraTimelineActivity shown = timeline;
        // The camera as the program holds it now (the device list loaded again may stand in new objects).
        Callable<CameraInfo> current = () -> DeviceUtils.getInstance().getDeviceByDeviceId(DevicesTest.CAMERA, CameraInfo.class);
        waitFor("today's recording on the timeline", () -> !shown.findViewById(R.id.timeline_overlapping_layout).isShown()
                && !current.call().getMapTimelinePlaylists().isEmpty());
        assertFalse(timeline.findViewById(R.id.timeline_marketing_widget_layout).isShown());
        // The first playlist set the map yields holds exactly one playlist, today's recording.
        assertEquals(1, current.call().getMapTimelinePlaylists().values().iterator().next().getListPlaylists().size());
    }
}
