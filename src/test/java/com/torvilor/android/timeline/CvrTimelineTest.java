package com.torvilor.android.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.DevicesTest;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.DateTimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/** Continuous recording: switched on for a camera under a plan that has it, its timeline lists today and today's recording. */
public class CvrTimelineTest extends CloudTestBase {

    private static boolean switchCvrOn(CameraInfo camera) throws Exception {
        JSONArray change = new JSONArray().put(new JSONObject().put("uniqueId", camera.getUniqueId())
                .put("state", camera.getState().name()).put("cvrEnabled", true));
        final Boolean[] ok = new Boolean[1];
        HttpApi.getInstance().ChangeDeviceProvisioning(false, change, (success, code, message) -> ok[0] = success);
        waitFor("device states", () -> ok[0] != null);
        return ok[0];
    }

    @Test
    public void cvrNeedsAPlanWithItAndThenTodaysTimelineIsRecorded() throws Exception {
        DevicesTest.logInAndLoadDevices();
        CameraInfo camera = DeviceUtils.getInstance().getCamera(DevicesTest.CAMERA);
        assertFalse("the unpaid plan has no continuous recording", switchCvrOn(camera));

        cloud.setServicePlan(new JSONObject().put("planId", "premier").put("planName", "Premier").put("cvr", true));
        assertTrue(switchCvrOn(camera));

        ArrayList<String> days = new ArrayList<>();
        final Boolean[] ok = new Boolean[1];
        HttpApi.getInstance().getPlaylistMetadata(RuntimeEnvironment.getApplication(), days, camera, (success, code, message) -> ok[0] = success);
        waitFor("timeline days", () -> ok[0] != null);
        String today = DateTimeUtils.getFormattedDate(System.currentTimeMillis(), camera.getActualTimeZone());
        assertEquals(Collections.singletonList(today), days);

        ok[0] = null;
        HttpApi.getInstance().getDVRPlaylist(RuntimeEnvironment.getApplication(), today, camera, (success, code, message) -> ok[0] = success);
        waitFor("today's playlist", () -> ok[0] != null);
        assertTrue(ok[0]);
        assertEquals(1, camera.getMapTimelinePlaylists().get(today).getListPlaylists().size());
    }
}
