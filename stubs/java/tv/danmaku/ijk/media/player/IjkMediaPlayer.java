/*
 * Stand-in for the ijkplayer media player (native ijkffmpeg/ijksdl/ijkplayer, not loadable here),
 * with the vendor fork's API (add*Listener, resetListeners, getCurrentState, initOptions,
 * setDeviceId, local recording). It goes through the player's states
 * (idle 0, preparing 1, prepared 2, started 3, paused 4, stopped 5, end 8) and calls back the
 * listeners it is given on the main Looper, as the real player's event handler does: each state
 * change, onPrepared after prepareAsync and onSeekComplete after seekTo. It opens, decodes and
 * renders nothing, so no video size, buffering, info, completion or error events come, the
 * duration is unknown (0) and the position is the time spent started since the last seek.
 */
package tv.danmaku.ijk.media.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IjkMediaPlayer implements IMediaPlayer {

    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_STARTED = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_STOPPED = 5;
    private static final int STATE_END = 8;

    public interface OnMediaPlayerStateChangedListener {
        void onMediaPlayerStateChanged(IjkMediaPlayer player);
    }

    private final Handler eventHandler = new Handler(Looper.getMainLooper());

    private final List<OnPreparedListener> preparedListeners = new ArrayList<>();
    private final List<OnVideoSizeChangedListener> videoSizeChangedListeners = new ArrayList<>();
    private final List<OnCompletionListener> completionListeners = new ArrayList<>();
    private final List<OnErrorListener> errorListeners = new ArrayList<>();
    private final List<OnInfoListener> infoListeners = new ArrayList<>();
    private final List<OnSeekCompleteListener> seekCompleteListeners = new ArrayList<>();
    private final List<OnBufferingUpdateListener> bufferingUpdateListeners = new ArrayList<>();
    private final List<OnMediaPlayerStateChangedListener> stateChangedListeners = new ArrayList<>();

    private int state = STATE_IDLE;
    private String dataSource;
    private String deviceId;
    private Enum<?> playbackMode;
    private boolean isRecording;
    private boolean isLocalStreaming;
    private boolean useTcp;
    private float volume = 1;
    private boolean screenOnWhilePlaying;
    private Surface surface;
    private TextureView textureView;
    private String localRecordingUri;
    private long positionMs;
    private long startedAtMs;

    public IjkMediaPlayer() {
    }

    /**
     * Playback options of the vendor fork: the playback mode (live or cloud recording), whether a
     * recording is played, whether the stream is local, and whether a local stream goes over TCP.
     */
    public void initOptions(Enum<?> playbackMode, boolean isRecording, boolean isLocalStreaming, boolean useTcp) {
        this.playbackMode = playbackMode;
        this.isRecording = isRecording;
        this.isLocalStreaming = isLocalStreaming;
        this.useTcp = useTcp;
    }

    public void initOptions(Enum<?> playbackMode, boolean isRecording, boolean isLocalStreaming) {
        initOptions(playbackMode, isRecording, isLocalStreaming, false);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDataSource(String path) throws IOException {
        if (state != STATE_IDLE) {
            throw new IllegalStateException("setDataSource in state " + state);
        }
        dataSource = path;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void prepareAsync() {
        if ((state != STATE_IDLE && state != STATE_STOPPED) || dataSource == null) {
            throw new IllegalStateException("prepareAsync in state " + state);
        }
        setState(STATE_PREPARING);
        eventHandler.post(() -> {
            if (state == STATE_PREPARING) {
                positionMs = 0;
                setState(STATE_PREPARED);
                for (OnPreparedListener listener : new ArrayList<>(preparedListeners)) {
                    listener.onPrepared(this);
                }
            }
        });
    }

    /**
     * Plays from prepared or paused; in other states the request is ignored, as the player's
     * native start ignores it.
     */
    public void start() {
        if (state == STATE_PREPARED || state == STATE_PAUSED) {
            startedAtMs = SystemClock.uptimeMillis();
            setState(STATE_STARTED);
        }
    }

    public void pause() {
        if (state == STATE_STARTED) {
            positionMs = getCurrentPosition();
            setState(STATE_PAUSED);
        }
    }

    public void stop() {
        if (state == STATE_PREPARED || state == STATE_STARTED || state == STATE_PAUSED) {
            positionMs = getCurrentPosition();
            stopLocalRecording();
            setState(STATE_STOPPED);
        }
    }

    /**
     * Back to idle without a data source. The listeners stay.
     */
    public void reset() {
        eventHandler.removeCallbacksAndMessages(null);
        stopLocalRecording();
        dataSource = null;
        positionMs = 0;
        setState(STATE_IDLE);
    }

    public void release() {
        eventHandler.removeCallbacksAndMessages(null);
        stopLocalRecording();
        surface = null;
        textureView = null;
        state = STATE_END;
        resetListeners();
    }

    /**
     * Ignored unless prepared, started or paused.
     */
    public void seekTo(long msec) {
        if (state != STATE_PREPARED && state != STATE_STARTED && state != STATE_PAUSED) {
            return;
        }
        positionMs = Math.max(0, msec);
        startedAtMs = SystemClock.uptimeMillis();
        eventHandler.post(() -> {
            for (OnSeekCompleteListener listener : new ArrayList<>(seekCompleteListeners)) {
                listener.onSeekComplete(this);
            }
        });
    }

    public long getDuration() {
        return 0;
    }

    public long getCurrentPosition() {
        if (state == STATE_STARTED) {
            return positionMs + SystemClock.uptimeMillis() - startedAtMs;
        }
        return positionMs;
    }

    public int getCurrentState() {
        return state;
    }

    public boolean isBuffering() {
        return false;
    }

    /**
     * The stream's metadata once it is probed: none, as nothing is opened here.
     */
    public Bundle getMediaMeta() {
        return null;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        screenOnWhilePlaying = screenOn;
    }

    public void setDisplaySurface(Surface surface) {
        this.surface = surface;
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    /**
     * Starts recording the playing stream to uri; ignored unless started. Nothing is decoded
     * here, so nothing is written.
     */
    public void startLocalRecording(String uri) {
        if (state == STATE_STARTED) {
            localRecordingUri = uri;
        }
    }

    public void stopLocalRecording() {
        localRecordingUri = null;
    }

    public void addOnPreparedListener(OnPreparedListener listener) {
        preparedListeners.add(listener);
    }

    public void addOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListeners.add(listener);
    }

    public void addOnCompletionListener(OnCompletionListener listener) {
        completionListeners.add(listener);
    }

    public void addOnErrorListener(OnErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addOnInfoListener(OnInfoListener listener) {
        infoListeners.add(listener);
    }

    public void addOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListeners.add(listener);
    }

    public void addOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListeners.add(listener);
    }

    public void addOnStateChangedListener(OnMediaPlayerStateChangedListener listener) {
        stateChangedListeners.add(listener);
    }

    public void resetListeners() {
        preparedListeners.clear();
        videoSizeChangedListeners.clear();
        completionListeners.clear();
        errorListeners.clear();
        infoListeners.clear();
        seekCompleteListeners.clear();
        bufferingUpdateListeners.clear();
        stateChangedListeners.clear();
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        eventHandler.post(() -> {
            for (OnMediaPlayerStateChangedListener listener : new ArrayList<>(stateChangedListeners)) {
                listener.onMediaPlayerStateChanged(this);
            }
        });
    }
}
