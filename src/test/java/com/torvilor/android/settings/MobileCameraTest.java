/*
 * Signs in and loads the devices, then checks the LTE camera's type, its SIM id and the data-use
 * figures fetched for it during loading. It also asks for the figures of a camera on no mobile
 * plan and expects a refusal.
 */
package com.torvilor.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.ModesTest;
import com.torvilor.android.mvno.ArloMobileStatistics;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

/** A mobile (LTE) camera: its SIM's data use, as the camera's settings screens read it. */
public class MobileCameraTest extends CloudTestBase {

    /**
     * The serial of the LTE camera in the test account, also used by the base station settings
     * tests.
     */
    static final String LTE_CAMERA = "4R08LC0000001";

    @Test
    public void loadedMobileCameraGetsItsDataUseAndACameraWithoutOneIsRefused() throws Exception {
        ModesTest.signedInBaseStation();
        CameraInfo camera = DeviceUtils.getInstance().getCamera(LTE_CAMERA);
        assertNotNull(camera);
        assertEquals(ArloSmartDevice.DEVICE_TYPE.lteCamera, camera.getDeviceType());
        // The SIM id is read from the camera's parent base station, not from the camera itself.
        assertEquals("89011000000000000002", camera.getParentBasestation().getLteIccid());
        // the device list's parse asks for the statistics of a camera on a mobile plan
        waitFor("mobile statistics", () -> camera.getArloMobileStatistics() != null);
        ArloMobileStatistics statistics = camera.getArloMobileStatistics();
        // The expected values are the figures the test cloud returns for this camera's SIM.
        assertEquals(40, statistics.getPercentUsed());
        assertEquals(1200, statistics.getRemainingData());
        assertEquals(100, statistics.getUsageMinutes());
        assertEquals(250, statistics.getPlanMinutes());
        assertEquals("89011000000000000002", statistics.getIccId());

        final Boolean[] ok = new Boolean[1];
        // A camera that is not on a mobile plan; the statistics request for it is expected to
        // fail.
        HttpApi.getInstance().getArloMobileStatistics(DeviceUtils.getInstance().getCamera("4R02CA0000001").getUniqueId(),
                (success, code, message) -> ok[0] = success);
        waitFor("refusal", () -> ok[0] != null);
        assertFalse(ok[0]);
    }
}
