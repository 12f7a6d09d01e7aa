/*
 * Drives a BaseStationSetupFlow end to end against the test cloud after logIn. A reflective proxy
 * serves as the SetupFlowHandler and only counts onNext calls, and the test takes the first call
 * as the sign that discovery has finished. Naming the selected station then claims it, and the
 * account's device list is checked for the new name. A repeated claimDevices call on the same flow
 * must report failure.
 */
package com.torvilor.android.setupnew.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;

import org.junit.Test;

import java.lang.reflect.Proxy;

/**
 * Adding a new base station: the flow's discovery locates the one unclaimed base station, selects
 * it, and naming it claims it with its registration token, after which it is among the account's
 * devices; a second claim of the same station is refused.
 */
public class BaseStationClaimTest extends CloudTestBase {

    @Test
    public void discoveredBaseStationIsNamedAndClaimed() throws Exception {
        logIn();

        // A one-element array lets the proxy's lambda change the count; a plain local int could
        // not be assigned from inside it.
        final int[] nexts = new int[1];
        SetupFlowHandler handler = (SetupFlowHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SetupFlowHandler.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onNext")) {
                        nexts[0]++;
                    }
                    // Every handler method returns null. That holds only while the interface's
                    // methods return void or object types, since a proxy returning null for a
                    // primitive return type throws.
                    return null;
                });
        BaseStationSetupFlow flow = new BaseStationSetupFlow(AppSingleton.getInstance().getResources(),
                new SetupSessionModel(null), handler, null);

        flow.startDiscovery(null);
        // Discovery runs asynchronously, and exactly one onNext is expected once it has found and
        // selected the station.
        waitFor("discovery", () -> nexts[0] == 1);
        assertEquals(1, flow.getDiscoveredDevices().size());
        assertEquals("4R09SB0000009", flow.getSelectedDeviceId());

        // Boolean rather than boolean, so null can mean the callback has not fired yet.
        final Boolean[] claimed = new Boolean[1];
        flow.onDeviceNameSelected("Garage", new OperationCallback() {
            @Override
            public void onComplete(boolean isSuccess, String errorMessage) {
                claimed[0] = isSuccess;
            }
        });
        waitFor("claim", () -> claimed[0] != null);
        assertTrue(claimed[0]);
        assertNotNull(DeviceUtils.getInstance().getBaseStation("4R09SB0000009"));
        assertEquals("Garage", DeviceUtils.getInstance().getBaseStation("4R09SB0000009").getDeviceName());

        final Boolean[] again = new Boolean[1];
        // The same flow claims again, and the result must be a refusal because the station now
        // belongs to the account.
        flow.claimDevices(success -> again[0] = success);
        waitFor("second claim", () -> again[0] != null);
        assertFalse(again[0]);
    }
}
