package com.torvilor.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.modes.ModesTest;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.After;
import org.junit.Test;

/** The base station's USB drive, as its storage screen reads it: formatted and ejected, each answered by a command result. */
public class UsbStorageTest extends CloudTestBase {

    private INotificationListener listener;

    @After
    public void closeStream() {
        SseUtils.removeSSEListener(listener);
    }

    @Test
    public void theDriveIsFormattedThenEjected() throws Exception {
        BaseStation bs = ModesTest.signedInBaseStation();
        ModesTest.Reply storage = new ModesTest.Reply();
        HttpApi.getInstance().getCameraStoragePolicy(bs, storage);
        waitFor("storage", () -> storage.ok != null);
        bs.parseJsonResponseObjectStorage(storage.event);
        StorageInfo drive = StorageInfo.getStorageDeviceById("usb0", ModesTest.BS);
        assertEquals(StorageStatus.Ready, drive.getDeviceStatus());
        final Integer[] result = new Integer[1];
        listener = n -> {
            if ("storage/media".equals(n.getResource())) {
                result[0] = n.getCmdResultValue();
            }
        };
        SseUtils.addSSEListener(listener);

        ModesTest.Reply format = new ModesTest.Reply();
        HttpApi.getInstance().formatCameraStorage(bs, format, "usb0");
        waitFor("format result", () -> result[0] != null && format.ok != null);
        assertEquals(Integer.valueOf(0), result[0]);
        bs.parseJsonResponseObjectStorage(format.event);
        drive = StorageInfo.getStorageDeviceById("usb0", ModesTest.BS);
        assertEquals(drive.getBytesSize(), drive.getBytesFree());

        result[0] = null;
        ModesTest.Reply eject = new ModesTest.Reply();
        HttpApi.getInstance().unmountCameraStorageForEject(bs, eject, "usb0");
        waitFor("eject result", () -> result[0] != null && eject.ok != null);
        assertEquals(Integer.valueOf(0), result[0]);
        ModesTest.Reply policy = new ModesTest.Reply();
        HttpApi.getInstance().getCameraStoragePolicy(bs, policy);
        waitFor("storage", () -> policy.ok != null);
        bs.parseJsonResponseObjectStorage(policy.event);
        assertEquals(StorageStatus.NotMounted, StorageInfo.getStorageDeviceById("usb0", ModesTest.BS).getDeviceStatus());
        assertNotNull(bs.getUSBPolicyTable());
    }
}
