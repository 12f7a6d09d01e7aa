package com.torvilor.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.ModesTest;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

/** Night light: switched on at a brightness, then off, through the camera's base station; the camera takes the new state. */
public class NightLightTest extends CloudTestBase {

    @Test
    public void theNightLightIsSwitchedOnWithABrightnessAndOffAgain() throws Exception {
        ModesTest.signedInBaseStation();
        final Boolean[] result = new Boolean[1];

        CameraInfo camera = DeviceUtils.getInstance().getCamera("4R02CA0000001");
        assertNotNull(camera.getParentBasestation());

        HttpApi.getInstance().setNightLight(camera, true, CameraInfo.NIGHTLIGHT_MODE.temperature, 2700, -1, 60,
                (success, code, message) -> result[0] = success);
        waitFor("night light on", () -> result[0] != null);
        assertTrue(result[0]);
        assertTrue(camera.getPropertiesData().isNightLightEnabled());
        assertEquals(60, camera.getPropertiesData().getNightLightBrightness());

        result[0] = null;
        HttpApi.getInstance().setNightLight(camera, false, null, 0, -1, -1, (success, code, message) -> result[0] = success);
        waitFor("night light off", () -> result[0] != null);
        assertTrue(result[0]);
        assertFalse(camera.getPropertiesData().isNightLightEnabled());
        assertEquals(60, camera.getPropertiesData().getNightLightBrightness());
    }
}
