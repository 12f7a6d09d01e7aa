/*
 * Plays one device's live stream on an IjkMediaPlayer. The URL arrives through
 * onStreamingUrlFetched, and a failed or finished playback is retried. start either resumes the
 * paused player on the same source or tears down the old player and prepares a new one
 * asynchronously. stop clears the loading flag, the retry count and the data source before the
 * base stop runs. onError, onCompletion and an IOException in start all go through tryRestart, and
 * reaching PLAYING resets the retry budget.
 */
package com.torvilor.android.stream;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.stream.base.BasePlayerSession;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.VideoViewLayout;

public class IjkStreamSession extends IjkPlayerSession implements OnStreamingUrlFetchedCallback {
    /**
     * Device whose camera is looked up to decide between local and cloud streaming.
     */
    private String mDeviceId;
    /**
     * Count of restarts in the current run of failures. It is zeroed by stop and by reaching
     * PLAYING, and tryRestart keeps it across its own stop call.
     */
    private int mRetryCounter = 0;
    private static final int MAX_RETRY = 3;
    /**
     * Only stored and returned here; nothing in this class reads it for playback.
     */
    private boolean isPositionMode = false;

    /**
     * Constructs the IjkStreamSession instance for given deviceId specifying if stream will be used in position
     * mapping.
     *
     * This stream session uses IjkPlayer, to show live stream playback
     *
     * @param deviceId ID of device
     * @param isPositionModeOn set to true if stream will be used for position mapping
     */
    public IjkStreamSession(String deviceId, boolean isPositionModeOn) {
        // The delegated constructor calls updateState before this flag is assigned.
        this(deviceId);
        isPositionMode = isPositionModeOn;
    }

    /**
     * Constructs the IjkStreamSession instance for given deviceId.
     *
     * This stream session uses IjkPlayer, to show live stream playback
     *
     * @param deviceId ID of device
     */
    public IjkStreamSession(String deviceId){
        super(null);
        mDeviceId = deviceId;
        updateState();
    }

    @Override
    protected BasePlayerSession.State getCurrentState() {
        // While the URL is still being fetched, PREPARING is reported whatever the player's state
        // is.
        if (isLoadingUrl)
            return BasePlayerSession.State.PREPARING;
        else
            return super.getCurrentState();
    }

    @Override
    public void start() {
        // A start during URL loading is ignored; onStreamingUrlFetched clears the flag and calls
        // start again.
        if(isLoadingUrl) return;
        // The player holds a different source than the requested one. stop nulls mDataSource, so
        // the value is saved and put back, and the else branch below then starts the new source.
        if(mPlayer != null && mPlayer.getDataSource() != null && !mPlayer.getDataSource().equals(mDataSource)) { String dataSource = mDataSource; stop(); mDataSource = dataSource; }
        // Resume only applies to the same source while PAUSED; any other case builds a new player.
        if(mPlayer != null && mPlayer.getDataSource() != null && mPlayer.getDataSource().equals(mDataSource) && mState == BasePlayerSession.State.PAUSED) {
            //resume
            mPlayer.start();
        } else {
            if(mDataSource != null) {
                //start
                final CameraInfo camera = DeviceUtils.getInstance().getCamera(mDeviceId);
                // Local streaming means the requested URL equals the camera's local streaming URL.
                // A missing camera means cloud. generatePlayer reads this flag to choose the
                // player options.
                isLocalStreaming = camera != null && mDataSource.equals(StreamUtils.getInstance().getLocalStreamingUrl(camera));
                // The old player must be released first, because generatePlayer replaces the
                // mPlayer reference.
                releasePlayer();
                mPlayer = generatePlayer();
                setupPlayer(mPlayer);
                try {
                    mPlayer.setDataSource(mDataSource);
                    mPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A data source that cannot be set counts as a failure. It is retried while
                    // the budget lasts, and otherwise the session is marked failed.
                    if(!tryRestart())
                        setFailed(com.torvilor.android.stream.error.Error.createEmpty(0));
                    return;
                }
                // A muted session gets volume 0; otherwise the stored volume is used.
                mPlayer.setVolume(isMute ? 0 : mVolume);
                bindVideoView(mVideoView);
            }
        }
    }

    @Override
    public void stop() {
        // Clearing the loading flag lets later start calls proceed and stops getCurrentState from
        // reporting PREPARING.
        isLoadingUrl = false;
        mRetryCounter = 0;
        mDataSource = null;
        super.stop();
    }

    @Override
    public void pause() {
        if(mPlayer != null && mPlayer.getCurrentState() == 3)
            mPlayer.pause();
    }

    @Override
    protected IjkMediaPlayer generatePlayer() {
        final IjkMediaPlayer player = new IjkMediaPlayer();
        player.setDeviceId(mDeviceId);
        final CameraInfo camera = DeviceUtils.getInstance().getCamera(mDeviceId);
        // The last option is true only for local streaming when the camera has TCP local streaming
        // enabled and the URL contains "/tcp".
        player.initOptions(VideoViewLayout.PLAYBACK_MODE.live, false, isLocalStreaming, isLocalStreaming &&
                camera.isTCPLocalStreamingEnabled() && mDataSource != null && mDataSource.contains("/tcp"));
        return player;
    }

    @Override
    protected void releasePlayer() {
        // Does nothing without a player. Afterwards mPlayer is null, so the next start creates a
        // fresh one.
        if(mPlayer != null) {
            mPlayer.resetListeners();
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    //OnStreamingUrlFetchedCallback
    @Override
    public void onStreamingUrlFetched(String deviceId, String dataSource, String streamToken, boolean isLocal) {
        // A null URL means no stream could be obtained, so the session is stopped. Otherwise the
        // loading flag must be cleared first, since start returns at once while it is set.
        if(dataSource != null) {
            isLoadingUrl = false;
            mDataSource = dataSource;
            start();
        } else {
            stop();
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        if(!tryRestart())
            setFailed(com.torvilor.android.stream.error.Error.createEmpty(0));
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // A scheduled restart marks the error as handled; once the budget is exhausted, the base
        // class handles it.
        if(tryRestart()){
            return true;
        }else
            return super.onError(mp, what, extra);
    }

    @Override
    public void onMediaPlayerStateChanged(IjkMediaPlayer instance) {
        super.onMediaPlayerStateChanged(instance);
        // A stream that reaches PLAYING gets a fresh retry budget for its next failures.
        if(mState == BasePlayerSession.State.PLAYING) resetRetry();
    }

    /**
     * Restarts stream
     *
     * @return operation result, ex. true if stream is trying to restart
     */
    private boolean tryRestart(){
        // stop zeroes the counter and nulls the data source, so both are saved. The counter is
        // restored before restarting on the saved source.
        if(incrementRetry()) {
            String dataSource = mDataSource;
            int retryCount = mRetryCounter;
            stop();
            mRetryCounter = retryCount;
            start(dataSource);
            return true;
        }
        return false;
    }

    /**
     * Increments retry counter
     *
     * @return operation result, ex. true if retry counter hasn't reached its maximum
     */
    private boolean incrementRetry(){
        // Starting from 0, the first and second calls return true (1 and 2 are below 3) and the
        // third returns false, so two restarts happen before failure is reported.
        return ++mRetryCounter < MAX_RETRY;
    }

    /**
     * Resets retry counter
     */
    private void resetRetry(){
        mRetryCounter = 0;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public void release() {
        // After the base release, the failed flag is cleared and a null state is sent to
        // listeners. The final stop then resets loading, retries and the source.
        super.release();
        isFailed = false;
        notifyStateChanged(null);
        stop();
    }

    public boolean isPositionMode() {
        return isPositionMode;
    }

    public void setPositionMode(boolean positionMode) {
        isPositionMode = positionMode;
    }

    @Override
    public boolean is4k() {
        // An HEVC URL marks the stream as 4K even when the base class would not.
        return (mDataSource != null && mDataSource.contains("/hevc")) || super.is4k();
    }

    @Override
    public DeviceCapabilities.VideoStreamingType getVideoStreamingType() {
        return isLocalStreaming ? DeviceCapabilities.VideoStreamingType.LocalStreaming : DeviceCapabilities.VideoStreamingType.CloudStreaming;
    }
}
