/*
 * Runs an IjkPlayerSession for one device's live stream. The URL arrives through
 * onStreamingUrlFetched, which stores it as the data source and calls start. While
 * setLoadingUrl(true) is in effect, start returns early and the state reads PREPARING. start
 * either resumes a paused player on the same source or builds a fresh player through
 * generatePlayer, tuned by whether the source equals the camera's local streaming URL. Completion
 * and errors go through tryRestart, which replays the current source while retries remain;
 * reaching PLAYING resets the retry count.
 */
package com.torvilor.android.stream;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.VideoViewLayout;

/**
 * Player session for a device's live stream.
 *
 */

public class StreamSession extends IjkPlayerSession implements OnStreamingUrlFetchedCallback {

    /**
     * The counter is incremented before the comparison, so a failure streak gets two restarts:
     * counts 1 and 2 restart, and count 3 fails.
     */
    private static final int MAX_RETRY = 3;

    private String mDeviceId;

    private int mRetryCounter = 0;

    /**
     * While true, start ignores calls and getCurrentState reports PREPARING whatever the player is
     * doing.
     */
    private boolean isLoadingUrl = false;

    /**
     * Cached by start each time it builds a player, for isLocalStreaming.
     */
    private boolean isLocalStreaming = false;

    /**
     * @param deviceId - ID of device.
     */
    public StreamSession(String deviceId) {
        super(null);
        mDeviceId = deviceId;
        updateState();
    }

    @Override
    protected State getCurrentState() {
        if(isLoadingUrl){
            return State.PREPARING;
        }
        return super.getCurrentState();
    }

    @Override
    public void start() {
        if (isLoadingUrl) {
            return;
        }
        // stop clears mDataSource, so the new source is saved before stopping the player on the
        // old source and restored after.
        if (mPlayer != null && mPlayer.getDataSource() != null && !mPlayer.getDataSource().equals(mDataSource)) {
            String src = mDataSource;
            stop();
            mDataSource = src;
        }
        // A player is resumed only when it is PAUSED on the same source; any other case tears it
        // down and builds a new one.
        if (mPlayer != null && mPlayer.getDataSource() != null && mPlayer.getDataSource().equals(mDataSource) && mState == State.PAUSED) {
            mPlayer.start();
        } else if (mDataSource != null) {
            CameraInfo camera = DeviceUtils.getInstance().getCamera(mDeviceId);
            // Local when the source equals the camera's local streaming URL; an unknown camera
            // counts as remote.
            isLocalStreaming = camera != null && mDataSource.equals(camera.getLocalStreamingURL());

            // The old player is released first so only one native player exists per session.
            releasePlayer();
            mPlayer = generatePlayer();
            setupPlayer(mPlayer);
            try {
                // An IOException here is printed, then the session restarts or fails. Volume and
                // view binding are skipped in that case.
                mPlayer.setDataSource(mDataSource);
                mPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                if (!tryRestart()) {
                    setFailed(null);
                }
                return;
            }
            // A muted session gets volume 0 instead of mVolume.
            mPlayer.setVolume(isMute ? 0.0f : mVolume);
            bindVideoView(mVideoView);
        }
    }


    @Override
    public void stop() {
        // Resets the loading flag, the retry count and the source together, so callers that need
        // the source or count afterwards must save them first, as tryRestart does.
        isLoadingUrl = false;
        mRetryCounter = 0;
        mDataSource = null;
        super.stop();
    }

    public void setLoadingUrl(boolean b) {
        isLoadingUrl = b;

        updateState();
    }

    @Override
    public void pause() {
        if (mPlayer != null) {
            // Pauses only when the player reports state code 3; in any other state the call does
            // nothing.
            if (mPlayer.getCurrentState() == 3) {
                mPlayer.pause();
            }
        }
    }

    @Override
    protected IjkMediaPlayer generatePlayer() {
        IjkMediaPlayer player = new IjkMediaPlayer();
        player.setDeviceId(mDeviceId);

        CameraInfo camera = DeviceUtils.getInstance().getCamera(mDeviceId);
        // Computed again here because generatePlayer runs inside start, where mDataSource is
        // already non-null.
        boolean isLocalStreaming = camera != null && mDataSource.equals(camera.getLocalStreamingURL());
        player.initOptions(VideoViewLayout.PLAYBACK_MODE.live, false, isLocalStreaming);
        return player;
    }

    @Override
    protected void releasePlayer() {
        // Listeners are detached before the player is stopped, reset and released; the field is
        // then cleared so later calls see no player.
        if (mPlayer != null) {
            mPlayer.resetListeners();
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onStreamingUrlFetched(String deviceID, String url, String error, boolean isUrlSourceLocal) {
        // A null URL stops the session. The error text and the local-source flag are not used.
        if (url != null) {
            mDataSource = url;
            start();
        } else {
            stop();
        }
    }

    @Override
    public void onCompletion(IMediaPlayer player) {
        // For a live stream, completion is treated like a drop: it restarts, or marks the session
        // failed once retries run out.
        if(!tryRestart()){
            setFailed(null);
        }
    }

    @Override
    public boolean onError(IMediaPlayer player, int errorType, int errorDesc) {
        // A restart reports the error as handled and skips the superclass handler; only when
        // retries are used up does the superclass handle it.
        if(tryRestart()){
            return true;
        }
        return super.onError(player, errorType, errorDesc);
    }

    @Override
    public void onMediaPlayerStateChanged(IjkMediaPlayer player) {
        super.onMediaPlayerStateChanged(player);

        // Reaching PLAYING resets the count, so the retry limit applies to each run of consecutive
        // failures.
        if(mState == State.PLAYING){
            resetRetry();
        }
    }

    /**
     * Restarts playback of the current source while retries remain.
     *
     * @return true - Restarting. False - Failure.
     */
    private boolean tryRestart(){
        // stop zeroes both the source and the counter, so both are saved and restored around it.
        // For example, a count of 1 survives the stop, the next failure makes it 2, and a third
        // makes it 3, so it returns false.
        if(incrementRetry()){
            String src = mDataSource;
            int oldRetryCounter = mRetryCounter;
            stop();
            mRetryCounter = oldRetryCounter;
            start(src);

            return true;
        } else {
            return false;
        }
    }

    private boolean incrementRetry() {
        mRetryCounter++;
        return mRetryCounter < MAX_RETRY;
    }

    private void resetRetry(){
        mRetryCounter = 0;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void startLocalRecording(String uri) {
        // Recording starts only while the session is PLAYING; in other states the call is ignored.
        if (mState == State.PLAYING) {
            if (mPlayer != null) {
                mPlayer.startLocalRecording(uri);
            }
        }
    }

    public void stopLocalRecording() {
        if (mPlayer != null) {
            mPlayer.stopLocalRecording();
        }
    }

    public boolean isLocalStreaming() {
        return isLocalStreaming;
    }

    public void release(){
        // Clears the failed flag and notifies listeners before stopping, so they see a non-failed
        // state.
        isFailed = false;
        notifyStateChanged(null);
        stop();
    }
}
