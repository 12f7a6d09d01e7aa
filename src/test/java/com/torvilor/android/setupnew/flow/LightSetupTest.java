package com.torvilor.android.setupnew.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.ModesTest;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;

import org.junit.After;
import org.junit.Test;

/** A light is added to the bridge, which announces it on the event stream; the device list then holds it. */
public class LightSetupTest extends CloudTestBase {

    private static final String LIGHT = "5L1GHT000001";
    private INotificationListener listener;

    @After
    public void closeStream() {
        SseUtils.removeSSEListener(listener);
    }

    @Test
    public void aLightAddedToTheBridgeIsAnnouncedAndJoinsTheAccount() throws Exception {
        ModesTest.signedInBaseStation();
        final IBSNotification[] announced = new IBSNotification[1];
        listener = n -> {
            if (n.getResource() != null && n.getResource().startsWith("lights") && LIGHT.equals(n.getDeviceId())) {
                announced[0] = n;
            }
        };
        SseUtils.addSSEListener(listener);
        final Boolean[] ok = new Boolean[1];
        HttpApi.getInstance().addArloLightToBridge(DeviceUtils.getInstance().getBridge("4R06BR0000001"), "4711", LIGHT, "AL1101",
                (success, code, message) -> ok[0] = success);
        waitFor("new light", () -> announced[0] != null);
        assertTrue(ok[0]);
        assertEquals(IBSNotification.ACTION.NEW, announced[0].getAction());
        assertTrue(announced[0].isSuccess());

        ok[0] = null;
        HttpApi.getInstance().getDevices(AppSingleton.getInstance(), false, (success, code, message) -> ok[0] = success);
        waitFor("devices", () -> ok[0] != null);
        assertNotNull(DeviceUtils.getInstance().getLight(LIGHT));
    }
}
