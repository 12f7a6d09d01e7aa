package com.torvilor.android.setupnew.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.DevicesTest;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.SyncedDevice;
import com.torvilor.android.modes.ModesTest;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;

import org.junit.Test;

import java.util.Collections;

/**
 * Syncing a device: the base station announces the doorbell paired with it and its answer reports it
 * synced; an id that is no gateway of the account fails without a request.
 */
public class CameraSyncTest extends CloudTestBase {

    @Test
    public void aDoorbellInSyncModeIsFoundAndJoinsTheAccount() throws Exception {
        BaseStation bs = ModesTest.signedInBaseStation();
        final String[] synced = new String[1];
        DeviceAdder adder = new DeviceAdder(Collections.singletonList("AAD1001"), new OnDeviceSyncedListener() {
            @Override public void onDeviceSynced(String deviceId) { synced[0] = deviceId; }
            @Override public void onDeviceSyncFailed() { synced[0] = "failed"; }
        }, true);
        adder.start(ModesTest.BS);
        HttpApi.getInstance().enableWPSOnGatewayDevice(bs, ArloSmartDevice.DEVICE_TYPE.doorbell, new ModesTest.Reply());
        waitFor("doorbell synced", () -> synced[0] != null);
        adder.stop();
        assertEquals("4R03DB0000002", synced[0]);
        final Boolean[] ok = new Boolean[1];
        HttpApi.getInstance().getDevices(AppSingleton.getInstance(), false, (success, code, message) -> ok[0] = success);
        waitFor("devices", () -> ok[0] != null);
        assertNotNull(DeviceUtils.getInstance().getDeviceByDeviceId("4R03DB0000002", DoorbellInfo.class));
    }

    @Test
    public void cameraIsAddedToTheBaseStation() throws Exception {
        DevicesTest.logInAndLoadDevices();

        final String[] result = new String[1];
        OnDeviceSyncedListener listener = new OnDeviceSyncedListener() {
            @Override
            public void onDeviceSynced(String deviceId) {
                result[0] = deviceId;
            }

            @Override
            public void onDeviceSyncFailed() {
                result[0] = "failed";
            }
        };
        new DeviceSyncer(listener).syncDevice("4R01SB0000001", new SyncedDevice("5N0WCAM000007", "VMC4030"));
        waitFor("sync", () -> result[0] != null);
        assertEquals("5N0WCAM000007", result[0]);

        result[0] = null;
        new DeviceSyncer(listener).syncDevice("NO-SUCH-GATEWAY", new SyncedDevice("5N0WCAM000008", "VMC4030"));
        assertEquals("failed", result[0]);
    }
}
