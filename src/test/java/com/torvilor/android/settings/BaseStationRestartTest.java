/*
 * Checks two base station calls against the test cloud. One restarts a base station and waits for
 * the matching reboot notice on the event stream. The other tries to let a restricted base station
 * back in, first with an address the cloud refuses and then with one it accepts.
 */
package com.torvilor.android.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.DevicesTest;
import com.torvilor.android.modes.ModesTest;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;

import org.junit.Test;

/** A base station's restart, and letting a restricted base station back in with its router's address. */
public class BaseStationRestartTest extends CloudTestBase {

    @Test
    public void aRestartIsAnsweredOnTheEventStreamByTheBaseStationRebooting() throws Exception {
        DevicesTest.logInAndLoadDevices();
        SseUtils.startSse();
        // The listener must be added only once the stream is running, or the reboot notice could
        // arrive before anything is listening.
        waitFor("event stream", SseUtils::isSseStarted);
        BaseStation bs = DeviceUtils.getInstance().getBaseStation(ModesTest.BS);
        // A one-element array lets the lambda set a flag, because a lambda cannot assign a local
        // variable.
        final boolean[] rebooted = new boolean[1];
        // The flag is OR-ed in, so once a REBOOT notice for this base station has been seen, later
        // notices cannot clear it.
        INotificationListener listener = n -> rebooted[0] |= n.getAction() == IBSNotification.ACTION.REBOOT
                && n.getGatewayDevice() == bs;
        SseUtils.addSSEListener(listener);
        try {
            ModesTest.Reply reply = new ModesTest.Reply();
            HttpApi.getInstance().rebootBS(AppSingleton.getInstance(), bs, reply);
            // The wait also ends if the restart request itself fails, so the test fails at the
            // assertion rather than waiting for a notice that will never come.
            waitFor("reboot", () -> rebooted[0] || Boolean.FALSE.equals(reply.ok));
            assertTrue(rebooted[0]);
        } finally {
            // The listener is removed even when the assertion fails, so later tests do not get
            // this flag updated.
            SseUtils.removeSSEListener(listener);
        }
    }

    @Test
    public void aRestrictedBaseStationIsLetBackInOnlyWithItsRoutersAddress() throws Exception {
        DevicesTest.logInAndLoadDevices();
        BaseStation bs = DeviceUtils.getInstance().getBaseStation(ModesTest.BS);
        // The restricted flag is set locally first, so the check after a refused address shows
        // that a failed call leaves it set.
        bs.setRestricted(true);
        // The flag stays null until the callback runs, so the wait ends on either outcome and the
        // assertion decides which one it was.
        final Boolean[] ok = new Boolean[1];
        HttpApi.getInstance().reenableDeviceWithMacId(bs, "00:11:22:33:44:55", (success, code, message) -> ok[0] = success);
        waitFor("wrong address", () -> ok[0] != null);
        assertFalse(ok[0]);
        assertTrue(bs.isRestricted());

        // The flag is reset so the second wait cannot end on the first call's answer.
        ok[0] = null;
        HttpApi.getInstance().reenableDeviceWithMacId(bs, "3c:37:86:00:00:01", (success, code, message) -> ok[0] = success);
        waitFor("router's address", () -> ok[0] != null);
        assertTrue(ok[0]);
        // A successful call clears the local restricted flag, not only the server's.
        assertFalse(bs.isRestricted());
    }
}
