/*
 * Lazily created, process-wide registry keeping one IjkMediaPlayer per serial-number key.
 * createPlayer replaces and frees any player already stored for that serial, releasePlayer frees
 * and forgets one, and reset releases all of them.
 */
package com.torvilor.android.camera;

import java.util.HashMap;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MediaPlayerFactory {

    static private MediaPlayerFactory instance = null;

    public static MediaPlayerFactory getInstance() {
        if (instance == null) {
            instance = new MediaPlayerFactory();
        }

        return instance;
    }

    private HashMap<String, IjkMediaPlayer> mPlayers = new HashMap<String, IjkMediaPlayer>();

    /**
     * Any existing player for the serial is stopped, reset and released before the new one
     * replaces it in the map. The returned player is newly constructed.
     */
    public IjkMediaPlayer createPlayer(String serialNumber) {

        if (hasPlayer(serialNumber)) {
            IjkMediaPlayer mediaPlayer = mPlayers.get(serialNumber);
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }

        IjkMediaPlayer mediaPlayer = new IjkMediaPlayer();
        mPlayers.put(serialNumber, mediaPlayer);
        return mediaPlayer;
    }

    /**
     * Returns null when no player is stored for the serial.
     */
    public IjkMediaPlayer getPlayer(String serialNumber) {
        return mPlayers.get(serialNumber);
    }

    public boolean hasPlayer(String serialNumber) {
        return mPlayers.containsKey(serialNumber);
    }

    /**
     * Releases every stored player and empties the map, so getPlayer then returns null for every
     * serial.
     */
    public void reset() {
        for (IjkMediaPlayer player: mPlayers.values()) {
            player.release();
        }

        mPlayers.clear();
    }

    /**
     * Removes the entry before stopping and releasing it; an unknown serial does nothing.
     */
    public void releasePlayer(String serialNumber) {
        IjkMediaPlayer mediaPlayer = mPlayers.remove(serialNumber);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }
}
