package com.torvilor.android.soundplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.modes.ModesTest;
import com.torvilor.android.testing.CloudTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Lullabies: the cloud music list is fetched, and a track played on the base station's sound player. */
public class LullabyTest extends CloudTestBase {

    @Test
    public void theCloudMusicListIsFetched() throws Exception {
        logIn();
        final String[] answer = new String[2];
        HttpApi.getInstance().getCloudLibrarySounds((success, code, message) -> {
            answer[1] = message;
            answer[0] = String.valueOf(success);
        });
        waitFor("music list", () -> answer[0] != null);
        assertEquals("true", answer[0]);
        JSONArray files = new JSONObject(answer[1]).getJSONArray("musicFiles");
        assertEquals(2, files.length());
        CloudSound first = new CloudSound(files.getJSONObject(0));
        assertEquals("lullaby-1", first.getId());
        assertEquals("Twinkle Twinkle", first.getTitle());
        assertTrue(first.getPresignedUrl(), first.getPresignedUrl().endsWith("/hmsweb/media/music/lullaby-1.mp3"));
    }

    @Test
    public void aTrackIsPlayedOnTheBaseStation() throws Exception {
        BaseStation station = ModesTest.signedInBaseStation();
        ModesTest.Reply reply = new ModesTest.Reply();
        HttpApi.getInstance().playTrack("lullaby-1", 30, station, reply);
        waitFor("player state", () -> reply.ok != null);
        assertTrue(reply.ok);
        JSONObject player = reply.event.getJSONObject("properties").getJSONObject("status");
        assertEquals("lullaby-1", player.getString("trackId"));
        assertEquals(30, player.getInt("position"));
    }

    @Test
    public void aCommandToAnUnknownBaseStationFailsAtOnce() throws Exception {
        logIn();
        BaseStation station = new BaseStation();
        station.setDeviceId("4R99SB9999999");
        station.setUniqueId("3CA7X-100-20000001_4R99SB9999999");
        final String[] failure = new String[1];
        long start = System.currentTimeMillis();
        HttpApi.getInstance().playTrack("lullaby-1", null, station, new IAsyncSSEResponseProcessor() {
            @Override public void parseJsonResponseObject(JSONObject json) { failure[0] = "answered"; }
            @Override public void parseJsonResponseArray(JSONArray json) { }
            @Override public void onHttpSSEFailed(boolean sent, int code, String msg, String other) { failure[0] = "sse"; }
            @Override public void onHttpFinished(boolean success, int code, String msg) {
                failure[0] = success ? "answered" : "refused";
            }
        });
        waitFor("refusal", () -> failure[0] != null);
        assertTrue(failure[0], !"answered".equals(failure[0]));
        assertTrue(System.currentTimeMillis() - start < 10000);
    }
}
