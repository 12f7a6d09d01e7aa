/*
 * Exercises live-view cloud calls on one camera taken from the loaded device list. Before each
 * test it logs in and loads devices through DevicesTest, then looks the camera up by id and
 * requires it to exist. One test stops the cloud and checks the failure path of the stream
 * request. The other takes a full-frame snapshot, then asks to stop a recording that was never
 * started and expects a refusal.
 */
package com.torvilor.android.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


public class LiveViewTest extends CloudTestBase {

    private CameraInfo camera;

    @Before
    public void loadDevices() throws Exception {
        DevicesTest.logInAndLoadDevices();
        camera = DeviceUtils.getInstance().getCamera(DevicesTest.CAMERA);
        assertNotNull(camera);
    }

    @Test
    public void aFailedStreamRequestClearsTheOldStreamAndReportsNoUrl() throws Exception {
        camera.setStream("https://old/stream");
        // With the cloud stopped the stream request must fail; the old URL set just before lets
        // the test see that the failure clears it.
        cloud.stop();
        final Object[] answer = new Object[2];
        HttpApi.getInstance().getStreamUrl(camera, (deviceId, dataSource, error, local) -> {
            // String.valueOf turns a null data source into "null", so answer[0] is set even on
            // failure and the wait below can end.
            answer[0] = String.valueOf(dataSource);
            answer[1] = error;
        }, false);
        waitFor("failure", () -> answer[0] != null);
        assertEquals("null", answer[0]);
        assertNotNull(answer[1]);
        assertEquals(null, camera.getStream());
    }

    @Test
    public void aFullFrameSnapshotIsTakenAndARecordingThatNeverStartedCannotStop() throws Exception {
        final Boolean[] result = new Boolean[1];
        HttpApi.getInstance().fullFrameSnapshot(camera, (success, code, message) -> result[0] = success);
        waitFor("snapshot", () -> result[0] != null);
        assertTrue(result[0]);

        // Cleared so the next wait ends on the stop request's reply, not on the snapshot's.
        result[0] = null;
        HttpApi.getInstance().recordCamera(RuntimeEnvironment.getApplication(), camera, HttpApi.VIDEO_COMMAND.stopRecord,
                (success, code, message) -> result[0] = success);
        waitFor("refused stop", () -> result[0] != null);
        assertFalse(result[0]);
    }
}
