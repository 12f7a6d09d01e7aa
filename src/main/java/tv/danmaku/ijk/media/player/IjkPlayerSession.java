/*
 * Adapts an IjkMediaPlayer to the BasePlayerSession contract. start either resumes the current
 * player or builds, configures and asynchronously prepares a new one for mDataSource. The session
 * registers itself for every player callback, so player events drive its state: onPrepared starts
 * playback and applies a deferred seek, onInfo refreshes buffering and metadata,
 * onMediaPlayerStateChanged calls updateState, and errors mark the session failed. stop and
 * releasePlayer detach and discard the player, so the next start creates a fresh one.
 */
package tv.danmaku.ijk.media.player;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.stream.error.Error;
import com.torvilor.android.utils.FeatureAvailability;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.danmaku.ijk.media.widget.VideoView;

public class IjkPlayerSession extends BasePlayerSession implements IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IjkMediaPlayer.OnMediaPlayerStateChangedListener,
        IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnBufferingUpdateListener {

    protected String mDataSource;
    protected IjkMediaPlayer mPlayer;
    protected boolean isFailed = false;
    protected int mBufferingPercent = 0;
    /**
     * Seek target held until onPrepared; -1 means none is pending.
     */
    protected long mSeekWhenPrepared = -1;

    private boolean isRecording = false;
    /**
     * Copy-on-write sets let listeners add or remove themselves during a notification loop without
     * a ConcurrentModificationException.
     */
    private CopyOnWriteArraySet<OnPlayerSessionBufferingChangeListener> mBufferingListeners = new CopyOnWriteArraySet<>();
    private CopyOnWriteArraySet<OnPlayerSessionCompletedListener> mCompletedListeners = new CopyOnWriteArraySet<>();
    protected VideoView mVideoView;


    public IjkPlayerSession(String dataSource) {
        super();
        mDataSource = dataSource;
    }

    public IjkPlayerSession(String dataSource, boolean isRecording) {
        super();
        mDataSource = dataSource;
        this.isRecording = isRecording;
    }

    /**
     * With no player the state counts as 0 and maps to IDLE. Both 2 and 4 map to PAUSED, and any
     * unlisted value maps to IDLE.
     */
    protected State getPlayerStateMapping() {
        int playerState = mPlayer != null ? mPlayer.getCurrentState() : 0;

        switch (playerState) {
            case 1: return State.PREPARING;
            case 3: return State.PLAYING;
            case 2:
            case 4: return State.PAUSED;
            default: return State.IDLE;
        }
    }

    @Override
    public void setVolume(int volume) {
        // The volume is stored even without a player, so start applies it to the next one. Mute
        // forces 0 without overwriting the stored value.
        mVolume = volume;
        if (mPlayer != null) {
            mPlayer.setVolume(isMute ? 0 : volume);
        }
    }

    @Override
    public void start() {
        isFailed = false;
        mBufferingPercent = 0;

        // stop releases the player and sets mPlayer to null, so execution then falls through to
        // the rebuild branch below.
        if (mPlayer != null && mPlayer.getDataSource() != null && !mPlayer.getDataSource().equals(mDataSource)) {//change source
            stop();
        }

        // Resuming needs the same source and a PAUSED session. With the same source in any other
        // state, such as PLAYING or PREPARING, the player is rebuilt from scratch. A null
        // mDataSource does nothing.
        if (mPlayer != null && mPlayer.getDataSource() != null && mPlayer.getDataSource().equals(mDataSource) && mState == State.PAUSED) {//play or resume
            mPlayer.start();
        }
        else if (mDataSource != null) { //new
            releasePlayer();
            mPlayer = generatePlayer();
            // Listeners are attached before prepareAsync so the preparation callbacks reach this
            // session.
            setupPlayer(mPlayer);

            // An IOException is printed and marks the session failed, which releases the player;
            // volume and view binding below are then skipped.
            try {
                mPlayer.setDataSource(mDataSource);
                mPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                setFailed(Error.createEmpty(0));
                return;
            }
            // The remembered view is bound only once preparation has been requested; bindVideoView
            // detaches output if the view has no surface yet.
            mPlayer.setVolume(isMute ? 0 : mVolume);
            bindVideoView(mVideoView);
        }
    }

    /**
     * Without a player, or in a state other than 3 or 1, this does nothing.
     */
    public void pause() {
        if (mPlayer != null) {
            // a playing stream is paused, one still preparing is stopped
            if(mPlayer.getCurrentState() == 3) {
                mPlayer.pause();
            }
            else if(mPlayer.getCurrentState() == 1) {
                stop();
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        mBufferingPercent = 0;
        releasePlayer();
        // The flag is cleared directly rather than through setBuffering, so no buffering
        // notification is sent on stop.
        isBuffering = false;
        updateState();
    }

    public void start(String dataSource) {
        mDataSource = dataSource;
        start();
    }

    @Override
    public void bindVideoView(VideoView vv) {
        mVideoView = vv;
        if (mPlayer != null) {
            // Output is attached only when both the surface and the surface texture exist.
            // Otherwise the player is detached and the screen-on flag is cleared. The view is
            // remembered either way, so start can bind it to a later player.
            if (vv != null && vv.getSurface() != null && vv.getSurfaceTexture() != null) {
                mPlayer.setTextureView(vv);
                mPlayer.setDisplaySurface(vv.getSurface());
                mPlayer.setScreenOnWhilePlaying(true);
            } else {
                mPlayer.setTextureView(null);
                mPlayer.setDisplaySurface(null);
                mPlayer.setScreenOnWhilePlaying(false);
            }
        }
    }

    @Override
    public DeviceCapabilities.VideoStreamingType getVideoStreamingType() {
        return isLocalStreaming ? DeviceCapabilities.VideoStreamingType.LocalStreaming : DeviceCapabilities.VideoStreamingType.CloudStreaming;
    }

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    protected IjkMediaPlayer generatePlayer() {
        IjkMediaPlayer player = new IjkMediaPlayer();
        // Recording and local-streaming flags are fixed when the player is created, so changing
        // them needs a new player via start.
        player.initOptions(null, isRecording, isLocalStreaming, false);
        return player;
    }

    protected void setupPlayer(IjkMediaPlayer player) {
        player.addOnPreparedListener(this);
        player.addOnVideoSizeChangedListener(this);
        player.addOnCompletionListener(this);
        player.addOnErrorListener(this);
        player.addOnInfoListener(this);
        player.addOnSeekCompleteListener(this);
        player.addOnBufferingUpdateListener(this);
        player.addOnStateChangedListener(this);
    }

    protected void setBuffering(boolean isBuffering) {
        // Listeners hear only real transitions, so repeated onInfo events with the same buffering
        // state send nothing.
        if (isBuffering != this.isBuffering) {
            this.isBuffering = isBuffering;
            notifyBufferingUpdate(this.isBuffering);
        }
    }

    @Override
    public boolean isBuffering() {
        return isBuffering;
    }

    public int getBufferingPercent() {
        return mBufferingPercent;
    }

    public int getDuration() {
        // -1 stands for no player or a non-positive reported duration.
        if (mPlayer != null && mPlayer.getDuration() > 0) {
            return (int)mPlayer.getDuration();
        }
        return -1;
    }

    public int getCurrentPosition() {
        return mPlayer != null ? (int)mPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(long position) {
        if ((mPlayer != null) && (mState == State.PLAYING || mState == State.PAUSED)) {
            // A position at or past the duration stops the session. For example, 60000 with a
            // duration of 60000 stops. A reported duration of 0 stops for any non-negative
            // position.
            if (position < mPlayer.getDuration()) {
                mPlayer.seekTo(position);
            } else {
                stop();
            }
        } else {//is preparing
            // The position is also stored when a player exists but the session is neither PLAYING
            // nor PAUSED; onPrepared applies it.
            mSeekWhenPrepared = position;
        }
    }

    @Override
    public void setMuted(boolean isMute) {
        // The mute flag is kept separately from mVolume, so unmuting restores the stored volume.
        this.isMute = isMute;
        if (mPlayer != null) {
            mPlayer.setVolume(isMute ? 0 : mVolume);
        }
    }

    @Override
    protected void releasePlayer() {
        mBufferingPercent = 0;
        if (mPlayer != null) {
            // Listeners are reset before release, and the field is nulled so later calls see no
            // player.
            mPlayer.resetListeners();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void release() {
        super.release();
        releasePlayer();
    }

    @Override
    public void addListener(OnPlayerSessionChangeListener listener) {
        // Duplicate registrations are ignored, so each listener is notified once per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(OnPlayerSessionChangeListener listener) {
        mListeners.remove(listener);
    }

    public void addBufferingListener(OnPlayerSessionBufferingChangeListener listener) {
        if (!mBufferingListeners.contains(listener)) {
            mBufferingListeners.add(listener);
        }
    }

    public void removeBufferingListener(OnPlayerSessionBufferingChangeListener listener) {
        mBufferingListeners.remove(listener);
    }

    public void addCompletedListener(OnPlayerSessionCompletedListener listener) {
        if (!mCompletedListeners.contains(listener)) {
            mCompletedListeners.add(listener);
        }
    }

    public void removeCompletedListener(OnPlayerSessionCompletedListener listener) {
        mCompletedListeners.remove(listener);
    }

    /**
     * This boolean notice goes to the general session listeners, while mBufferingListeners receive
     * only the percentage from onBufferingUpdate.
     */
    protected void notifyBufferingUpdate(boolean isBuffering) {
        for (OnPlayerSessionChangeListener listener : mListeners) {
            listener.onPlayerSessionBufferingUpdate(this, isBuffering);
        }
    }

    protected void notifyCompleted() {
        for (OnPlayerSessionCompletedListener listener : mCompletedListeners) {
            listener.onPlayerSessionCompleted(this);
        }
    }

    // IMediaPlayer Listeners
    @Override
    public void onPrepared(IMediaPlayer mp) {
        if (mPlayer != null) {
            mPlayer.start();
            if (mSeekWhenPrepared != -1) {
                seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = -1;
            }
        } else {
            // The session is marked failed when the player has already been released by the time
            // preparation finishes.
            setFailed(Error.createEmpty(0));
        }
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        notifyVideoSizeChanged(width, height);
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        // Completion listeners run before stop, so they still see the player and its position.
        notifyCompleted();

        stop();
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {

    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        setFailed(Error.createEmpty(0));
        return false;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        // 802: metadata update
        if (what == 802) {
            // The metadata is printed only when logging is enabled, but the update is always
            // announced.
            if (FeatureAvailability.isLoggingEnabled()) {
                printMetadata();
            }
            notifyMetadataUpdated();
        }

        // Every info event refreshes the buffering flag from the player, so buffering start and
        // end need no separate handling.
        if (mPlayer != null) {
            // update isBuffering state
            setBuffering(mPlayer.isBuffering());
        } else {
            setFailed(Error.createEmpty(0));
        }
        return false;
    }

    @Override
    protected Bundle getMetadata() {
        return mPlayer != null ? mPlayer.getMediaMeta() : null;
    }

    @Override
    public void onMediaPlayerStateChanged(IjkMediaPlayer ijkPlayer) {

        updateState();
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
        // The stored value backs getBufferingPercent; listeners receive the same raw percentage.
        mBufferingPercent = percent;
        if (!mBufferingListeners.isEmpty()) {
            for (OnPlayerSessionBufferingChangeListener listener : mBufferingListeners) {
                listener.onPlayerSessionBufferingUpdate(this, percent);
            }
        }
    }

    /**
     * General session events; notifyBufferingUpdate sends the buffering flag through this
     * interface.
     */
    public interface OnPlayerSessionChangeListener {
        // Player
        void onPlayerSessionStateChanged(BasePlayerSession playerSession, State state);

        void onPlayerSessionError(BasePlayerSession playerSession, @NonNull Error error);

        void onPlayerSessionBufferingUpdate(BasePlayerSession playerSession, boolean buffer);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(BasePlayerSession playerSession, int width, int height);
    }

    public interface OnPlayerSessionCompletedListener {
        void onPlayerSessionCompleted(IjkPlayerSession mIjkPlayerSession);
    }

    /**
     * Receives the raw buffering percentage from each onBufferingUpdate.
     */
    public interface OnPlayerSessionBufferingChangeListener {
        void onPlayerSessionBufferingUpdate(IjkPlayerSession mIjkPlayerSession, int percent);
    }


}
