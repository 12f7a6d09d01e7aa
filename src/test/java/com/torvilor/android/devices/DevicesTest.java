package com.torvilor.android.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.modes.ModesTest;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

public class DevicesTest extends CloudTestBase {

    public static final String CAMERA = "4R02CA0000001";
    static final String BASE = "4R01SB0000001";

    /** Logs in and loads users/devices through the program's own parse. */
    public static void logInAndLoadDevices() throws Exception {
        logIn();
        final Boolean[] result = new Boolean[1];
        HttpApi.getInstance().getDevices(RuntimeEnvironment.getApplication(), true,
                (success, code, message) -> result[0] = success);
        waitFor("devices", () -> result[0] != null);
        assertTrue(result[0]);
    }

    @Test
    public void devicesAreParsedAndADeviceGetOverTheEventStreamUpdatesThem() throws Exception {
        logInAndLoadDevices();
        BaseStation base = DeviceUtils.getInstance().getBaseStation(BASE);
        CameraInfo camera = DeviceUtils.getInstance().getCamera(CAMERA);
        assertNotNull(base);
        assertNotNull(camera);
        assertEquals("Front Yard", camera.getDeviceName());
        assertEquals(Integer.valueOf(1), camera.getDisplayOrder());

        SseUtils.startSse();
        ModesTest.Reply answer = new ModesTest.Reply();
        HttpApi.getInstance().callSmartDevice(base, HttpApi.BS_ACTION.get, HttpApi.BS_RESOURCE.cameras, null, answer);
        waitFor("cameras over the event stream", () -> answer.ok != null);
        assertTrue(answer.ok);
        waitFor("battery level", () -> camera.getPropertiesData().getBatteryLevel() != null);
        assertEquals(Integer.valueOf(87), camera.getPropertiesData().getBatteryLevel());
    }
}
