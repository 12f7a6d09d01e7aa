package com.torvilor.android.devices.chime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.devices.DevicesTest;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The doorbell's sounds: the chime's melodies and alerts. */
public class DoorbellSoundsTest extends CloudTestBase {

    @Test
    public void chimeMelodiesAndTheAlertsRulesPlayAreListed() throws Exception {
        DevicesTest.logInAndLoadDevices();
        final Boolean[] ok = new Boolean[1];
        ChimeSoundRepository.getInstance().init(success -> ok[0] = success);
        waitFor("chime sounds", () -> ok[0] != null);
        assertTrue(ok[0]);
        List<String> melodies = new ArrayList<>();
        for (MelodyInfo melody : ChimeSoundRepository.getInstance().getMelodies()) {
            melodies.add(melody.getTitle());
        }
        assertEquals(Arrays.asList("Ding Dong", "Westminster"), melodies);
        assertNotNull(ChimeSoundRepository.getInstance().getSirenSound());
        assertEquals(2, ChimeSoundRepository.getInstance().getHomePresenceSounds().size());
    }
}
