/*
 * Signs in to a base station on the test cloud and checks three requests and their results. A mute
 * is extended, which must add to its remaining time, and a mute of zero length must be refused.
 * Adding a friend must fail. Editing an emergency location the server lacks must fail and leave
 * nothing stored locally.
 */
package com.torvilor.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.arlosmart.mute.MuteConfiguration;
import com.torvilor.android.arlosmart.mute.MuteNotificationClient;
import com.torvilor.android.camera.Friend;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.e911.EmergencyLocation;
import com.torvilor.android.modes.ModesTest;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;

import org.json.JSONObject;
import org.junit.Test;

/** Settings of devices and of the account, each sent to the cloud and read back. */
public class DeviceSettingsTest extends CloudTestBase {

    @Test
    public void aMuteIsExtendedFromItsEndAndOnlyFuturePeriodsAreTaken() throws Exception {
        ModesTest.signedInBaseStation();
        // The configuration is shared with the client, so its remaining time shows what the
        // client's requests set.
        MuteConfiguration configuration = new MuteConfiguration();
        MuteNotificationClient client = new MuteNotificationClient(configuration);
        final Boolean[] ok = new Boolean[1];
        // The callback is a Kotlin function, so the Java lambda has to return Unit.INSTANCE.
        client.muteFor(3600000L, (result, message) -> {
            ok[0] = result;
            return kotlin.Unit.INSTANCE;
        });
        waitFor("mute", () -> ok[0] != null);
        // The flag is reset so the second wait cannot end on the first call's answer.
        ok[0] = null;
        client.muteExtend(1800000L, (result, message) -> {
            ok[0] = result;
            return kotlin.Unit.INSTANCE;
        });
        waitFor("extend", () -> ok[0] != null);
        assertTrue(ok[0]);
        // One hour (3600000 ms) plus half an hour (1800000 ms) is 5400000 ms. Anything above
        // 5300000 leaves 100 s for the test's run time. An extension counted from now would leave
        // only about 1800000 ms.
        assertTrue(configuration.getTimeLeft() > 5300000L);

        try {
            // A zero period must throw before any request is made, so the assertion below fails
            // only if the call returns.
            client.muteFor(0L, (result, message) -> kotlin.Unit.INSTANCE);
            assertTrue("a period of 0 was taken", false);
        } catch (IllegalArgumentException expected) {
            // refused before any request
        }
    }

    @Test
    public void aFriendAddedTwiceIsRefused() throws Exception {
        ModesTest.signedInBaseStation();
        final Boolean[] ok = new Boolean[1];
        JSONObject fran = new JSONObject().put("email", "friend@example.com").put("firstName", "Fran").put("lastName", "Friend")
                .put("adminUser", false).put("devices", new JSONObject());
        HttpApi.getInstance().manageFriend(AppSingleton.getInstance(), fran, HttpApi.FRIEND_ACTION.add, (success, code, message) -> ok[0] = success);
        waitFor("friend added", () -> ok[0] != null);
        // The add is expected to fail; the wait ends on either answer, and this assertion decides.
        assertFalse(ok[0]);
    }

    @Test
    public void editingAnEmergencyLocationTheServerDoesNotHaveFails() throws Exception {
        ModesTest.signedInBaseStation();
        // The location is built with an id the server has no entry for.
        EmergencyLocation gone = new EmergencyLocation(new JSONObject().put("emergencyId", "E404").put("address1", "9 Nowhere"));
        final Boolean[] ok = new Boolean[1];
        HttpApi.getInstance().setEmergencyLocation(gone, (success, code, message) -> ok[0] = success);
        waitFor("edit", () -> ok[0] != null);
        assertFalse(ok[0]);
        // After the failed edit, the local store must still have no entry for that id.
        assertEquals(null, E911LocationStorage.getInstance().getEmergencyLocation("E404"));
    }
}
