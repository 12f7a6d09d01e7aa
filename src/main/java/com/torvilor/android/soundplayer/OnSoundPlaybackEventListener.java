package com.torvilor.android.soundplayer;

/**
 * Playback events for one sound. Progress reports carry both the total duration and the current
 * position.
 */
public interface OnSoundPlaybackEventListener {

    /**
     * Interface call back on sound track complete
     */
    void onSoundCompleted();

    /**
     * Call back on sound position was changed
     * @param totalDuration  sound total duration
     * @param currentPosition sound current position
     */
    void onSoundProgressChanged(int totalDuration, int currentPosition);

}
