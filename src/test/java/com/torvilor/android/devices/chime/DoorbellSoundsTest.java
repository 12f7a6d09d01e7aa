/*
 * Logs in, loads devices, then initialises the chime sound repository and waits for its callback
 * before reading the siren sound and the home-presence sounds, of which exactly two are expected.
 */
package com.torvilor.android.devices.chime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.devices.DevicesTest;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

/** The chime's alerts that rules play (its melodies are chosen on the doorbell's melody screen: DoorbellSettingsTest). */
public class DoorbellSoundsTest extends CloudTestBase {

    @Test
    public void theAlertsRulesPlayAreListed() throws Exception {
        DevicesTest.logInAndLoadDevices();
        final Boolean[] ok = new Boolean[1];
        // init reports through a callback; the one-element array lets the lambda store the result
        // that waitFor polls.
        ChimeSoundRepository.getInstance().init(success -> ok[0] = success);
        waitFor("chime sounds", () -> ok[0] != null);
        assertTrue(ok[0]);
        assertNotNull(ChimeSoundRepository.getInstance().getSirenSound());
        assertEquals(2, ChimeSoundRepository.getInstance().getHomePresenceSounds().size());
    }
}
