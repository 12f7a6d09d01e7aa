/*
 * Ties one camera's player view to its playback session and to camera commands sent through
 * HttpApi. setSession registers this controller as the session's state and size listener and binds
 * the session to the surface view. State changes then clear the recording flag whenever playback
 * is not PLAYING, and unbind everything when the state is null. Mute, play, pause, seek,
 * fullscreen and push-to-talk actions go either to the session or to the registered listeners,
 * which are keyed by mId or, failing that, the camera's device id. Record, snapshot, brightness
 * and spotlight commands run asynchronously and write confirmed values back into cameraInfo before
 * reporting to the caller's processor.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.stream.IjkStreamSession;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.audio.AudioStreamManager;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.DateTimeUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IjkPlayerSession;

/**
 * Receives video size and session state callbacks once setSession has attached it to a session.
 * Most methods read cameraInfo without a null check, so setCameraInfo must be called first.
 */
public class IjkPlayerController implements IjkPlayerSession.OnVideoSizeChangedListener, IjkPlayerSession.OnPlayerSessionChangeListener {
    public static final String TAG = "IjkPlayerController";
    public static final int MAX_START_STREAM_ATTEMPTS = 4;
    private CameraInfo cameraInfo;
    private SessionSurfaceView mSurfaceView;
    private boolean isFullscreen = false;
    private boolean isTimelineView = false;
    /**
     * Written from HTTP callbacks, session state callbacks and pause handling, so it is held in an
     * AtomicBoolean.
     */
    private AtomicBoolean isRecordingInProgress = new AtomicBoolean(false);
    /**
     * True only while a startRecord or stopRecord request is awaiting its response. It is cleared
     * whether that request succeeds or fails.
     */
    private boolean isSendingRecordCommand = false;
    private boolean isSendingSnapshotCommand = false;
    /**
     * When set, replaces the camera's device id as the stream id passed to the action listener.
     */
    private String mId = null;
    private IjkPlayerControllerActionListener listener;
    private OnSnapshotRequestedListener mOnSnapshotRequestedListener;
    /**
     * Kept on the controller rather than the session so the choice carries over when setSession
     * installs a new session.
     */
    private boolean isMuted = false;
    private OnVideoPlayerControlClickListener mVideoPlayerControlListener;
    private BasePlayerSession mSession;
    private long currentUtcCreatedDate;
    private String currentOutputFilename;


    /**
     * Leaves cameraInfo null; setCameraInfo supplies it later.
     */
    public IjkPlayerController(SessionSurfaceView playerView, boolean isPlaybackView, boolean isTimeLine) {
        isTimelineView = isTimeLine;
        mSurfaceView = playerView;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    /**
     * A null value is accepted and only logged, so later calls that read cameraInfo will fail.
     */
    public void setCameraInfo(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
        if (cameraInfo == null) {
            Log.e("IjkPlayerController", "Camera Info is Set To NULL in IjkPlayerController");
        }
    }

    public void setActionListener(IjkPlayerControllerActionListener listener) {
        this.listener = listener;
    }

    /**
     * Sends a record or snapshot command for this camera. While the request is out it raises the
     * matching in-flight flag, and when the response arrives it lowers that flag. Only a
     * successful startRecord or stopRecord changes the recording state. Exceptions thrown by the
     * caller's processor are caught and logged, so they do not escape this callback.
     */
    protected void onRecordClicked(final Context context, final HttpApi.VIDEO_COMMAND cmd, final IAsyncResponseProcessor processor) {
        if (cmd == HttpApi.VIDEO_COMMAND.takeSnapshot && mOnSnapshotRequestedListener != null) {
            mOnSnapshotRequestedListener.snapshotRequested();
        }
        // Only the two record commands and takeSnapshot touch an in-flight flag. Any other command
        // sets neither flag.
        if (cmd == HttpApi.VIDEO_COMMAND.startRecord || cmd == HttpApi.VIDEO_COMMAND.stopRecord) isSendingRecordCommand = true;
        else if (cmd == HttpApi.VIDEO_COMMAND.takeSnapshot) isSendingSnapshotCommand = true;

        HttpApi.getInstance().recordCamera(context, cameraInfo, cmd, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean result, int responseCode, String responseStr) {
                // The flag is cleared before the result is checked, so a failed request also
                // releases it.
                if (cmd == HttpApi.VIDEO_COMMAND.startRecord || cmd == HttpApi.VIDEO_COMMAND.stopRecord) isSendingRecordCommand = false;
                else if (cmd == HttpApi.VIDEO_COMMAND.takeSnapshot) isSendingSnapshotCommand = false;
                if (result) {
                    // Passes today's date, formatted in the camera's own time zone, to
                    // setDayInSync with false.
                    VuezoneModel.getLibrary().setDayInSync(DateTimeUtils.getFormattedDate(System.currentTimeMillis(), cameraInfo.getActualTimeZone()), false);
                    if (cmd == HttpApi.VIDEO_COMMAND.startRecord) {
                        setRecordingInProgress(true);
                    } else if (cmd == HttpApi.VIDEO_COMMAND.stopRecord) {
                        setRecordingInProgress(false);
                    }
                }
                try {
                    if (processor != null) {
                        processor.onHttpFinished(result, responseCode, responseStr);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception in recordCamera callback: " + e.getMessage());
                }
            }
        });
    }


    /**
     * Besides storing the flag, this reports the RECORDING busy state to StreamUtils under the
     * camera's device id. It therefore needs cameraInfo to be set.
     */
    public void setRecordingInProgress(boolean recordingInProgress) {
        this.isRecordingInProgress.set(recordingInProgress);
        StreamUtils.getInstance().onPlayerBusyStateChanged(cameraInfo.getDeviceId(), StreamUtils.UserPlayerAction.RECORDING, recordingInProgress);
    }


    protected void setFullscreen(boolean fullscreen) {
        isFullscreen = fullscreen;
    }

    protected boolean isFullscreen() {
        return isFullscreen;
    }

    /**
     * The local flag is updated even when no listener is registered.
     */
    public void onFullscreenRequest(boolean fullscreen) {
        this.isFullscreen = fullscreen;
        if (listener != null) {
            // If mId is null, the device id is used, which requires cameraInfo.
            final String id = mId != null ? mId : cameraInfo.getDeviceId();
            listener.onFullscreenRequest(fullscreen, id);
        }
    }

    protected void onPTTRequest(boolean enabled) {
        if (listener != null) {
            listener.onPTTRequest(enabled, cameraInfo.getDeviceId());
        }
    }

    /**
     * A null session counts as not playing. The same holds for isPreparing.
     */
    public boolean isPlaying() {
        return mSession != null && mSession.getState() == BasePlayerSession.State.PLAYING;
    }

    public boolean isPreparing() {
        return mSession != null && mSession.getState() == BasePlayerSession.State.PREPARING;
    }


    @Override
    public void onVideoSizeChanged(BasePlayerSession session, int width, int height) {
        if (listener != null) {
            final String id = mId != null ? mId : cameraInfo.getDeviceId();
            listener.onVideoSizeChanged(id, width, height);
        }
    }


    @Override
    public void onPlayerSessionBufferingUpdate(BasePlayerSession session, boolean buffering) {
    }


    @Override
    public void onPlayerSessionError(BasePlayerSession session, @NonNull com.torvilor.android.stream.error.Error error) {
    }

    /**
     * Any state other than PLAYING clears the recording flag. It writes the AtomicBoolean directly
     * rather than calling setRecordingInProgress, so StreamUtils is not told here.
     */
    @Override
    public void onPlayerSessionStateChanged(BasePlayerSession session, BasePlayerSession.State state) {
        if (isRecordingInProgress() && state != BasePlayerSession.State.PLAYING) {
            this.isRecordingInProgress.set(false);
        }

        // A null state means the session is gone. setSession(null) removes this listener from it
        // and unbinds the surface view.
        if (state == null){
            setSession(null);
        }
    }


    /**
     * Success is reported only when the response object contains properties.brightness. That value
     * is first stored in cameraInfo's properties data. A missing "properties" object throws a
     * JSONException, which is caught and reported as false.
     */
    protected void changeBrightness(int value, final IAsyncResponseProcessor responseProcessor) {
        HttpApi.getInstance().setCameraBrightness(cameraInfo, value, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(JSONObject jsonObject) {
                try {
                    final JSONObject properties = jsonObject.getJSONObject("properties");

                    if (properties.has("brightness")) {
                        int brightness = properties.getInt("brightness");
                        cameraInfo.getPropertiesData().setBrightness(brightness);
                        if (responseProcessor != null) responseProcessor.onHttpFinished(true, 0, null);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (responseProcessor != null) responseProcessor.onHttpFinished(false, 0, null);
            }

            @Override
            public void parseJsonResponseArray(JSONArray jsonArray) {
                // Goes through this processor's own onHttpFinished, so the caller receives (false,
                // 0, null).
                onHttpFinished(false, 0, null);
            }

            @Override
            public void onHttpSSEFailed(boolean result, int responseCode, String responseStr, String url) {
                onHttpFinished(false, 0, null);
            }

            @Override
            public void onHttpFinished(boolean result, int responseCode, String responseStr) {
                if (responseProcessor != null) {
                    responseProcessor.onHttpFinished(result, responseCode, responseStr);
                }
            }
        });
    }

    /**
     * Sends {"spotlight":{"enabled":enable}} and reports through responseProcessor only from the
     * parse and failure callbacks.
     */
    protected void enableSpotlight(boolean enable, final IAsyncResponseProcessor responseProcessor) {
        JSONObject changes = new JSONObject();
        try {
            JSONObject spotlight = new JSONObject();
            spotlight.put("enabled", enable);
            changes.put("spotlight", spotlight);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        HttpApi.getInstance().setCamera(changes, cameraInfo, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(JSONObject jsonObject) {
                try {
                    final JSONObject properties = jsonObject.getJSONObject("properties");

                    if (properties.has("spotlight")) {
                        JSONObject spotlight = properties.getJSONObject("spotlight");

                        // optBoolean yields false when "enabled" is absent. Mode and intensity are
                        // copied only when the response includes them.
                        cameraInfo.getPropertiesData().setSpotlightRunning(spotlight.optBoolean("enabled"));
                        if (spotlight.has("mode")) {
                            cameraInfo.getPropertiesData().setSpotlightMode(spotlight.optString("mode"));
                        }
                        if (spotlight.has("intensity")) {
                            cameraInfo.getPropertiesData().setSpotlightIntensity(spotlight.optInt("intensity"));
                        }
                        if (responseProcessor != null) responseProcessor.onHttpFinished(true, 0, null);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (responseProcessor != null) responseProcessor.onHttpFinished(false, 0, null);
            }

            @Override
            public void parseJsonResponseArray(JSONArray jsonArray) {
                if (responseProcessor != null) responseProcessor.onHttpFinished(false, 0, null);
            }

            @Override
            public void onHttpSSEFailed(boolean result, int responseCode, String responseStr, String url) {
                if (responseProcessor != null) {
                    // The server's response text is passed on, but the response code is always
                    // reported as 0.
                    responseProcessor.onHttpFinished(false, 0, responseStr);
                }
            }

            // Left empty because, for this request, outcomes are delivered through the parse
            // methods and onHttpSSEFailed.
            @Override
            public void onHttpFinished(boolean result, int responseCode, String responseStr) {

            }
        });
    }

    /**
     * Always sends enabled true together with the intensity. For example, value 60 becomes
     * {"spotlight":{"enabled":true,"intensity":60}}, so changing the intensity also switches the
     * light on.
     */
    protected void changeSpotlight(int value, final IAsyncResponseProcessor responseProcessor) {
        JSONObject changes = new JSONObject();
        try {
            JSONObject spotlight = new JSONObject();
            spotlight.put("enabled", true);
            spotlight.put("intensity", value);
            changes.put("spotlight", spotlight);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        HttpApi.getInstance().setCamera(changes, cameraInfo, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(JSONObject jsonObject) {
                try {
                    final JSONObject properties = jsonObject.getJSONObject("properties");

                    if (properties.has("spotlight")) {
                        JSONObject spotlight = properties.getJSONObject("spotlight");

                        cameraInfo.getPropertiesData().setSpotlightRunning(spotlight.optBoolean("enabled"));
                        // Unlike enableSpotlight, the mode is not read back from this response.
                        if (spotlight.has("intensity")) {
                            cameraInfo.getPropertiesData().setSpotlightIntensity(spotlight.optInt("intensity"));
                        }
                        if (responseProcessor != null) responseProcessor.onHttpFinished(true, 0, null);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (responseProcessor != null) responseProcessor.onHttpFinished(false, 0, null);
            }

            @Override
            public void parseJsonResponseArray(JSONArray jsonArray) {
                if (responseProcessor != null) responseProcessor.onHttpFinished(false, 0, null);
            }

            @Override
            public void onHttpSSEFailed(boolean result, int responseCode, String responseStr, String url) {
                if (responseProcessor != null) {
                    responseProcessor.onHttpFinished(false, 0, responseStr);
                }
            }

            @Override
            public void onHttpFinished(boolean result, int responseCode, String responseStr) {

            }
        });
    }

    public void setOnSnapshotRequestedListener(OnSnapshotRequestedListener mOnSnapshotRequestedListener) {
        this.mOnSnapshotRequestedListener = mOnSnapshotRequestedListener;
    }

    /**
     * True when the camera lacks a last image URL or a last image drawable, reports the available
     * connection state, and this is not a timeline view. Any exception, such as a null cameraInfo,
     * yields false.
     */
    public boolean getDisplayNeverStreamedState() {
        try {
            return ((!cameraInfo.isNonNullLastImageUrl() || !cameraInfo.hasLastImageDrawable()) && (cameraInfo.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available) && !isTimelineView);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isRecordingInProgress() {
        return this.isRecordingInProgress.get();
    }

    public SessionSurfaceView getPlayerSurfaceView() {
        return this.mSurfaceView;
    }


    /**
     * With no session, the toggled value is only stored, and setSession applies it later.
     * AudioStreamManager is told of a manual volume change whenever cameraInfo is set.
     */
    public void onMuteClicked() {
        isMuted = !isMuted;
        if (mSession != null)
            mSession.setMuted(isMuted);
        if (cameraInfo != null)
            AudioStreamManager.getInstance().onManualVolumeChange(cameraInfo.getDeviceId());
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void onPlayClicked() {
        if (mVideoPlayerControlListener != null)
            mVideoPlayerControlListener.onVideoPlayerPlayClicked(this);
    }

    /**
     * For IjkStreamSession only, this blocks play for 1000 ms and clears the recording flag. When
     * streaming locally while recording, it also sends stopRecord with no context or processor. It
     * then leaves fullscreen before notifying the pause listener.
     */
    public void onPauseClicked() {
        if (mSession != null && mSession instanceof IjkStreamSession){
            cameraInfo.setPlayAvailable(false);
            cameraInfo.countDownDelayForPlayAvailable(1000L);
            // Read before setRecordingInProgress(false) clears it, so the stop command depends on
            // the state from before the pause.
            boolean wasRecording = isRecordingInProgress.get();
            setRecordingInProgress(false);
            if (((IjkStreamSession) mSession).isLocalStreaming() && wasRecording) {
                onRecordClicked(null, HttpApi.VIDEO_COMMAND.stopRecord, null);
            }
        }
        if (isFullscreen)
            onFullscreenRequest(false);
        if (mVideoPlayerControlListener != null)
            mVideoPlayerControlListener.onVideoPlayerPauseClicked(this);
    }

    public void setOnVideoPlayerControlClickListener(OnVideoPlayerControlClickListener videoPlayerControlListener) {
        this.mVideoPlayerControlListener = videoPlayerControlListener;
    }

    public BasePlayerSession getSession() {
        return mSession;
    }

    /**
     * The equals checks mean that passing the same session again neither removes nor re-adds the
     * state listener. addVideoSizeChangedListener is still called every time.
     */
    public void setSession(BasePlayerSession session) {
        if (mSession != null && !mSession.equals(session)) {
            mSession.removeListener(this);
        }
        if (session != null && !session.equals(mSession)) {
            session.addListener(this);
        }

        // Assigned only after the old session's listener is removed, because that removal reads
        // mSession.
        mSession = session;

        if (session != null) {
            session.setMuted(isMuted);
            session.addVideoSizeChangedListener(this);
            mSurfaceView.bindPlayerSession(session);
        } else {
            mSurfaceView.unbindPlayerSession();
        }
    }

    public boolean isSendingRecordCommand() {
        return isSendingRecordCommand;
    }

    public boolean isSendingSnapshotCommand() {
        return isSendingSnapshotCommand;
    }

    /**
     * Converts a percentage into a seek position. For example, progress 25 with duration 200000
     * seeks to round(0.25 × 200000) = 50000. Sessions of other types, and sessions reporting a
     * duration of 0 or less, are ignored.
     */
    public void onSeek(int progress) {
        if (mSession instanceof IjkPlayerSession){
            IjkPlayerSession session = (IjkPlayerSession) mSession;
            if (session != null && session.getDuration() > 0){
                // progress is a percentage of the total duration
                session.seekTo(Math.round((progress/100f) * session.getDuration()));
            }
        }
    }


    /**
     * Every streamId passed to this listener is mId, or the device id when mId is null.
     */
    public interface IjkPlayerControllerActionListener {
        void onFullscreenRequest(boolean goingFullscreen, String streamId);

        void onPTTRequest(boolean enabled, String deviceId);

        void onVideoSizeChanged(String streamId, int width, int height);
    }

    public interface OnSnapshotRequestedListener {
        void snapshotRequested();
    }

    /**
     * Sends stopRecord only while the flag is set. The flag clears only when that request succeeds
     * or the session leaves PLAYING.
     */
    public void stopRecording() {
        if (isRecordingInProgress()) {
            onRecordClicked(null, HttpApi.VIDEO_COMMAND.stopRecord, null);
        }
    }

    /**
     * Each callback receives the controller itself, so one listener can serve several players.
     */
    public interface OnVideoPlayerControlClickListener {
        void onVideoPlayerPlayClicked(IjkPlayerController playerController);

        void onVideoPlayerPauseClicked(IjkPlayerController playerController);
    }
}
