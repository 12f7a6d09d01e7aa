package com.torvilor.android.devices;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.testing.CloudTestBase;

/** The device list as the program loads it, for the tests that start from it. */
public abstract class DevicesTest extends CloudTestBase {

    public static final String CAMERA = "4R02CA0000001";

    /** Logs in and loads users/devices through the program's own parse. */
    public static void logInAndLoadDevices() throws Exception {
        logIn();
        final Boolean[] result = new Boolean[1];
        HttpApi.getInstance().getDevices(RuntimeEnvironment.getApplication(), true,
                (success, code, message) -> result[0] = success);
        waitFor("devices", () -> result[0] != null);
        assertTrue(result[0]);
    }
}
