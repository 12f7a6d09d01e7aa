package com.torvilor.android.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * Plays one short sound, such as the shutter sound of a snapshot, with little delay: the sound is
 * loaded once by prepare and played on each play.
 */
public class SoundPlayer {

    private SoundPool soundPool;
    private int soundId;
    private boolean loaded;

    public void prepare(Context context, int rawResId) {
        release();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> loaded = (status == 0));
        soundId = soundPool.load(context, rawResId, 1);
    }

    /**
     * Does nothing before the sound has loaded or after release.
     */
    public void play() {
        if (soundPool != null && loaded) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        loaded = false;
    }
}
