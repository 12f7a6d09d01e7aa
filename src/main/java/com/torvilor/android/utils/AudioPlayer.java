/*
 * Plays one audio source at a time through a single MediaPlayer, which it listens to. start resets
 * the player, sets the new source and prepares it asynchronously. onPrepared tells the
 * OnChangeListener and then starts playback, and a completion is passed on the same way. Call
 * release when done; the player cannot be used afterwards.
 */
package com.torvilor.android.utils;

import android.media.MediaPlayer;

import com.torvilor.android.logger.Log;

import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private static final String TAG = AudioPlayer.class.getSimpleName();
    private MediaPlayer player;
    private String dataSource;
    private OnChangeListener changeListener;

    public AudioPlayer() {
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
    }

    /**
     * Stopping first lets a new start replace whatever was loaded. If setDataSource throws, the
     * player is reset and the listener gets onCompletion, just as after a finished clip.
     */
    public void start(String dataSource) {
        stop();
        this.dataSource = dataSource;
        try {
            player.setDataSource(dataSource);
            player.prepareAsync();
        } catch (IOException e) {
            Log.w(TAG, "Could not initialize player for: " + dataSource);
            // Nothing is loaded; the listener sees a completion, as after an error.
            stop();
            onCompletion(player);
        }
    }

    public void stop() {
        // Clearing the source means getDataSource returns null whenever nothing is loaded.
        dataSource = null;
        if (player.isPlaying()) {
            player.stop();
        }
        player.reset();
    }

    public void release() {
        stop();
        player.release();
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setOnChangeListener(OnChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (changeListener != null) {
            changeListener.onCompletion(this);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (changeListener != null) {
            changeListener.onPrepared(this);
        }
        // Playback begins only after the listener has been told the clip is ready.
        player.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "Error: " + dataSource);
        return false;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public interface OnChangeListener {

        void onPrepared(AudioPlayer audioPlayer);

        void onCompletion(AudioPlayer audioPlayer);
    }
}
