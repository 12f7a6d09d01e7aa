package com.torvilor.android.e911;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * An E911 call for one of the account's emergency locations, as loaded from the server, asks the server for the call data; the plan that
 * the account holds has no emergency calls, so the session reports calling, then failed, and is
 * cleared from the manager; a second start while the first runs gets the running session.
 */
public class E911CallTest extends CloudTestBase {

    @Test
    public void callOnAPlanWithoutEmergencyCallsFailsAndClearsTheSession() throws Exception {
        logIn();

        final List<E911CallSession.E911CallState> states = new ArrayList<>();
        final Boolean[] loaded = new Boolean[1];
        HttpApi.getInstance().getEmergencyLocations((success, code, message) -> loaded[0] = success);
        waitFor("emergency locations", () -> loaded[0] != null);
        assertTrue(loaded[0]);
        EmergencyLocation location = E911LocationStorage.getInstance().getEmergencyLocation("E1");
        assertEquals("350 Fifth Avenue", location.getAddress1());
        E911CallSession session = E911CallManager.getInstance().startSession(location, states::add);
        assertSame(session, E911CallManager.getInstance().startSession(new EmergencyLocation(), null));

        waitFor("the call to end", () -> states.size() == 2);
        assertEquals(E911CallSession.E911CallState.calling, states.get(0));
        assertEquals(E911CallSession.E911CallState.failed, states.get(1));
        assertNull(E911CallManager.getInstance().getActiveE911Session());
    }
}
