/*
 * Abstract base for player sessions that keeps shared flags, volume, mute, video size and three
 * listener sets, and derives a public State from them. Subclasses supply playback, the player
 * state mapping, volume, mute and metadata. After changing flags they call updateState, so
 * listeners hear only real transitions. getCurrentState ranks waiting-for-restart above failure,
 * and failure above the subclass mapping. The class also logs metadata bundles recursively for
 * debugging.
 */
package com.torvilor.android.stream.base;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.annimon.stream.Stream;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.stream.StreamUtils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.VideoView;

public abstract class BasePlayerSession {

    private static final String TAG = BasePlayerSession.class.getSimpleName();

    /**
     * Message received when media metadata are available.
     */
    protected static final int METADATA_UPDATE_MESSAGE = 802;

    /**
     * Initial value of restartTimeoutSeconds; this class only stores it and exposes a getter and
     * setter.
     */
    private static final int RESTART_TIMEOUT_SECONDS = 30;

    /**
     * Last state sent to listeners, compared in updateState to detect transitions.
     */
    protected State mState;
    protected String mDeviceId;
    private boolean isLive = false;
    protected boolean isLocalStreaming = false;
    private boolean isRestartAllowed = true;
    private int restartTimeoutSeconds = RESTART_TIMEOUT_SECONDS;
    protected boolean isFailed = false;
    protected boolean isLoadingUrl = false;
    protected boolean isBuffering = false;
    protected int mVolume = 100;
    protected boolean isMute = false;
    /**
     * (-1, -1) means no size has been reported yet, and stop resets the size to (0, 0).
     */
    private Point videoSize = new Point(-1, -1);
    private boolean isWaitingForRestart = false;
    /**
     * Copy-on-write sets let listeners unregister themselves while a notification loop is running.
     */
    protected CopyOnWriteArraySet<IjkPlayerSession.OnPlayerSessionChangeListener> mListeners = new CopyOnWriteArraySet<>();
    protected CopyOnWriteArraySet<IjkPlayerSession.OnVideoSizeChangedListener> mVideoSizeListeners = new CopyOnWriteArraySet<>();
    private CopyOnWriteArraySet<OnMetadataUpdatedListener> mMetadataUpdatedListeners = new CopyOnWriteArraySet<>();

    public BasePlayerSession() {
        // Runs in the constructor, so a subclass's getPlayerStateMapping is called before that
        // subclass's own field initializers have run. No listeners are registered yet, so nothing
        // is notified.
        updateState();
    }

    public BasePlayerSession(String deviceId) {
        isLive = true;
        mDeviceId = deviceId;
        updateState();
    }

    public abstract void bindVideoView(VideoView videoView);

    public abstract void start();

    @CallSuper
    public void stop() {
        // Resetting the size makes the next reported size count as a change: a 1920x1080 stream
        // that is stopped becomes 0x0, and a new 1920x1080 report fires the listeners again. No
        // listener is called here.
        videoSize.x = 0;
        videoSize.y = 0;
    }

    public State getState() {
        return mState;
    }

    protected void updateState() {
        State currentState = getCurrentState();
        // Listeners are told only when the derived state differs from the last notified one.
        if (mState != currentState) {
            mState = currentState;
            notifyStateChanged(mState);
        }
    }

    protected State getCurrentState() {
        // Waiting for a restart reports PREPARING even if the session has failed.
        if (isWaitingForRestart) {
            return State.PREPARING;
        }
        if (isFailed) {
            return State.FAILED;
        }
        return getPlayerStateMapping();
    }

    protected abstract State getPlayerStateMapping();

    public String getDeviceId() {
        return mDeviceId;
    }

    public abstract void setVolume(int volume);

    public boolean isMuted() {
        return isMute;
    }

    public abstract void setMuted(boolean muted);

    @CallSuper
    public void release() {
        // Clears the restart wait so the state is no longer forced to PREPARING; overrides must
        // call super.
        isWaitingForRestart = false;
    }

    protected abstract void releasePlayer();

    public void addListener(IjkPlayerSession.OnPlayerSessionChangeListener lister) {
        if (!mListeners.contains(lister)) {
            mListeners.add(lister);
        }
    }

    public void removeListener(IjkPlayerSession.OnPlayerSessionChangeListener lister) {
        mListeners.remove(lister);
    }

    public void addVideoSizeChangedListener(IjkPlayerSession.OnVideoSizeChangedListener listener) {
        if (!mVideoSizeListeners.contains(listener)) {
            mVideoSizeListeners.add(listener);
        }
    }

    public void removeVideoSizeChangedListener(IjkPlayerSession.OnVideoSizeChangedListener listener) {
        mVideoSizeListeners.remove(listener);
    }

    protected void notifyVideoSizeChanged(int width, int height) {
        // Listeners fire only when width or height differs from the stored size.
        if (videoSize.x != width || videoSize.y != height) {
            videoSize.x = width;
            videoSize.y = height;
            for (IjkPlayerSession.OnVideoSizeChangedListener listener : mVideoSizeListeners) {
                listener.onVideoSizeChanged(this, width, height);
            }
        }
    }

    public abstract String getDataSource();

    public abstract DeviceCapabilities.VideoStreamingType getVideoStreamingType();

    public boolean isLocalStreaming() {
        return isLocalStreaming;
    }

    /**
     * Sets the failure flag, reports the error to listeners, and then calls stop, which subclasses
     * may override. Listeners see FAILED only when updateState next runs.
     */
    public void setFailed(@NonNull com.torvilor.android.stream.error.Error error) {
        isFailed = true;
        notifyError(error);
        stop();
    }

    protected void notifyStateChanged(State state) {
        for (IjkPlayerSession.OnPlayerSessionChangeListener listener : mListeners) {
            listener.onPlayerSessionStateChanged(this, state);
        }
    }

    protected void notifyError(com.torvilor.android.stream.error.Error error) {
        for (IjkPlayerSession.OnPlayerSessionChangeListener listener : mListeners) {
            listener.onPlayerSessionError(this, error);
        }
    }

    public void setLoadingUrl(boolean loadingUrl) {
        // Re-derives the state right away, so a subclass mapping that reads isLoadingUrl is
        // reflected at once.
        isLoadingUrl = loadingUrl;
        updateState();
    }

    public boolean isBuffering() {
        return isBuffering;
    }

    protected abstract Bundle getMetadata();

    protected void notifyMetadataUpdated() {
        // Metadata is fetched once and the same Bundle, possibly null, goes to every listener.
        Bundle metadata = getMetadata();
        Stream.of(mMetadataUpdatedListeners)
                .forEach(listener -> listener.onMetadataUpdated(metadata));
    }

    public void addOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        mMetadataUpdatedListeners.add(listener);
    }

    public void removeOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        mMetadataUpdatedListeners.remove(listener);
    }

    public void printMetadata() {
        android.util.Log.d(TAG, "printMetadata: check mPlayer and log key:values for media meta");
        if (getMetadata() != null) {
            Log.d(TAG, "printMetadata: ----------------- START METADATA -----------------");
            printBundleData(getMetadata(), 0);
            Log.d(TAG, "printMetadata: ----------------- END METADATA -----------------");
        }

    }

    /**
     * Logs each key of the bundle. Nested Bundles and ArrayLists are logged one level deeper,
     * three spaces per level, so padding 2 gives six spaces. A null or empty bundle logs nothing.
     */
    private void printBundleData(Bundle bundle, int padding) {
        if (bundle == null || bundle.isEmpty()) {
            return;
        }

        String paddingString = getPaddingString(padding);
        for (String key : bundle.keySet()) {
            if (bundle.get(key) instanceof Bundle) {
                Log.d(TAG, paddingString + key + ":");
                printBundleData(bundle.getBundle(key), padding + 1);
            } else if (bundle.get(key) instanceof ArrayList) {
                Log.d(TAG, paddingString + key + ":");
                printList((ArrayList) bundle.get(key), padding + 1);
            } else {
                Log.d(TAG, paddingString + key + ":" + bundle.get(key));
            }
        }
    }

    private String getPaddingString(int padding) {
        StringBuilder paddingBuilder = new StringBuilder();
        for (int i = 0; i < padding; i++) {
            paddingBuilder.append("   ");
        }
        return paddingBuilder.toString();
    }

    /**
     * Frames each element between "_____" and "-----" lines. Bundle elements recurse one level
     * deeper, and any other element is logged through its toString.
     */
    private void printList(ArrayList list, int padding) {
        String paddingString = getPaddingString(padding);
        for (Object o : list) {
            Log.d(TAG, paddingString + "_____");
            if (o instanceof Bundle) {
                printBundleData((Bundle) o, padding + 1);
            } else {
                Log.d(TAG, paddingString + o);
            }
            Log.d(TAG, paddingString + "-----");

        }
    }

    /**
     * Returns the stored Point itself, so a caller's changes affect the change check in
     * notifyVideoSizeChanged.
     */
    public Point getVideoSize() {
        return videoSize;
    }

    public boolean isRestartAllowed() {
        return isRestartAllowed;
    }

    public void setRestartAllowed(boolean restartAllowed) {
        isRestartAllowed = restartAllowed;
    }

    public int getRestartTimeoutSeconds() {
        return restartTimeoutSeconds;
    }

    public void setRestartTimeoutSeconds(int restartTimeoutSeconds) {
        this.restartTimeoutSeconds = restartTimeoutSeconds;
    }

    public boolean is4k() {
        // Uses the last reported size, which is (-1, -1) before any report and (0, 0) after stop.
        return StreamUtils.is4K(videoSize.x, videoSize.y);
    }

    /**
     * Does not call updateState; the flag takes effect the next time the state is derived.
     */
    public void setWaitingForRestart(boolean waitingForRestart) {
        isWaitingForRestart = waitingForRestart;
    }

    public enum State {
        IDLE,
        PLAYING,
        PAUSED,
        PREPARING,
        FAILED
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated(Bundle bundle);
    }

}
