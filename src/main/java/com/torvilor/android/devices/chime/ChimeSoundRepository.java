/*
 * Caches the chime sound catalogue in one shared instance. init fetches it over HTTP and flattens
 * the response's melodies and alerts into one list. The query methods then filter that list by
 * type, track id or title. Until a response has been parsed, the list is empty and every lookup
 * returns null or an empty list.
 */
package com.torvilor.android.devices.chime;

import com.annimon.stream.Stream;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.SimpleAsyncSSEResponseProcessor;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.BaseRule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChimeSoundRepository {

    private static final String TAG = ChimeSoundRepository.class.getSimpleName();

    private static final String SIREN_TRACK_NAME = "Siren";
    private static final String HOME_AMBIENCE_TRACK_NAME = "Home Ambience";
    private static final String DOG_BARK_TRACK_NAME = "Dog Bark";

    private static ChimeSoundRepository instance;
    private List<MelodyInfo> sounds = new ArrayList<>();

    private ChimeSoundRepository() {
    }

    public static ChimeSoundRepository getInstance() {
        if (instance == null) {
            instance = new ChimeSoundRepository();
        }
        return instance;
    }

    /**
     * A non-empty cache short-circuits with success and makes no request. Otherwise failure is
     * reported from onHttpFinished, and success is reported only after the response has been
     * parsed.
     */
    public void init(InitializationCallback callback) {
        if (!sounds.isEmpty()) {
            if (callback != null) {
                callback.onInitializationFinished(true);
            }
            return;
        }

        HttpApi.getInstance().getMelodyInfoItems(new SimpleAsyncSSEResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int responseCode, String message) {
                if (!success && callback != null) {
                    callback.onInitializationFinished(false);
                }
            }

            @Override
            public void parseJsonResponseObject(JSONObject response) {
                // Cleared first so that a repeated response replaces the list rather than
                // appending duplicates.
                sounds.clear();
                JSONObject data = response.optJSONObject("data");
                JSONObject playlist = data == null ? null : data.optJSONObject("playList");
                JSONArray soundsJson = playlist == null ? null : playlist.optJSONArray("melodies");

                parseMelodies(soundsJson);

                // Alerts are appended after melodies in the same list. A missing data or playList
                // object leaves both arrays null, which is logged and yields an empty list, yet
                // success is still reported below.
                soundsJson = playlist != null ? playlist.optJSONArray("alerts") : null;
                parseMelodies(soundsJson);

                if (callback != null) {
                    callback.onInitializationFinished(true);
                }
            }

            private void parseMelodies(JSONArray melodies) {
                if (melodies != null && melodies.length() > 0 ) {
                    for (int i = 0; i < melodies.length(); i++) {
                        try {

                            JSONObject melodyInfo = melodies.getJSONObject(i);
                            MelodyInfo chimeInfo = new MelodyInfo(melodyInfo);
                            sounds.add(chimeInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    Log.e(TAG, "chime melody playlist array is null or empty");
                }
            }
        });
    }

    public List<MelodyInfo> getMelodies() {
        return getSoundsStream()
                .filter(info -> info.getType() == MelodyInfo.Type.melody)
                .sortBy(MelodyInfo::getTitle).toList();
    }

    /**
     * Returns null when no track id matches.
     */
    public MelodyInfo getSound(String trackId) {
        return getSoundsStream()
                .filter(info -> info.getTrackID().equals(trackId))
                .findFirst().orElse(null);
    }

    /**
     * Titles are matched exactly, including case.
     */
    public MelodyInfo getSirenSound() {
        return getSoundsStream().filter(soundInfo -> soundInfo.getTitle().equals(SIREN_TRACK_NAME)).findFirst().orElse(null);
    }

    public MelodyInfo getHomeAmbienceSound() {
        return getSoundsStream().filter(soundInfo -> soundInfo.getTitle().equals(HOME_AMBIENCE_TRACK_NAME)).findFirst().orElse(null);
    }

    /**
     * Sorted by title, so Dog Bark comes before Home Ambience when both are present.
     */
    public List<MelodyInfo> getHomePresenceSounds() {
        return getSoundsStream()
                .filter(soundInfo -> (soundInfo.getTitle().equals(HOME_AMBIENCE_TRACK_NAME) || soundInfo.getTitle().equals(DOG_BARK_TRACK_NAME)))
                .sortBy(MelodyInfo::getTitle).toList();
    }

    /**
     * Prefers the first entry flagged as default, falls back to the first entry in list order, and
     * returns null when the list is empty.
     */
    public MelodyInfo getDefaultMelody() {
        MelodyInfo defaultValue = getSoundsStream().findFirst().orElse(null);
        return getSoundsStream().filter(MelodyInfo::isDefault).findFirst().orElse(defaultValue);
    }

    /**
     * Streams the live list on each call, so results reflect the latest parsed response.
     */
    public Stream<MelodyInfo> getSoundsStream() {
        return Stream.of(sounds);
    }


    /**
     * A null mode throws NullPointerException from the switch. Modes other than SIREN and
     * HOME_PRESENCE get the default melody.
     */
    public MelodyInfo getDefaultMelodyForMode(BaseRule.ChimePlayTrackMode mode) {
        switch (mode) {
            case SIREN:
                return getSirenSound();
            case HOME_PRESENCE:
                return getHomeAmbienceSound();
            default:
                return getDefaultMelody();
        }
    }

    public interface InitializationCallback {
        void onInitializationFinished(boolean success);
    }
}
