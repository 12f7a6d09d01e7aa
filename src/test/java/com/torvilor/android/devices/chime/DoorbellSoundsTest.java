package com.torvilor.android.devices.chime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DevicesTest;
import com.torvilor.android.devices.doorbell.AudioFileInfo;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The doorbell's sounds: the chime's melodies and alerts, and the quick-reply greetings by language. */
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

    @Test
    public void greetingsAreOfferedInTheirLanguagesAndFetchedForTheOneChosen() throws Exception {
        DevicesTest.logInAndLoadDevices();
        List<Locale> languages = new ArrayList<>();
        final Boolean[] ok = new Boolean[1];
        HttpApi.getInstance().getDoorbellAudioLanguages(languages, (success, code, message) -> ok[0] = success);
        waitFor("languages", () -> ok[0] != null);
        assertTrue(languages.contains(Locale.forLanguageTag("en-US")) && languages.contains(Locale.forLanguageTag("fr-FR")));

        List<AudioFileInfo> greetings = new ArrayList<>();
        ok[0] = null;
        HttpApi.getInstance().getDoorbellQuickReplys(greetings, "fr-FR", (success, code, message) -> ok[0] = success);
        waitFor("greetings", () -> ok[0] != null);
        assertTrue(ok[0]);
        assertEquals(1, greetings.size());
        assertEquals("Un instant", greetings.get(0).getTitle());
    }
}
