/*
 * Keeps at most one live-view and one position-view player session per camera id, and decides for
 * each whether it plays a local RTSP url, a SIP session, or a url fetched over HTTPS. start/stop
 * and startPosition/stopPosition funnel into startSession/stopSession; fetched urls come back
 * through onStreamingUrlFetched, player errors through onPlayerSessionError, and server-sent
 * notifications through onNotification. A failure either disables local or SIP streaming for the
 * camera and rebuilds the session with replaceSession, or schedules a delayed retry on a
 * background HandlerThread that exists only while a retry is pending. Replacements run on the main
 * looper and are reported to the replaced listeners, and reset() tears down all shared per-camera
 * state.
 */
package com.torvilor.android.stream;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.annimon.stream.Stream;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.IPermissionChecker;
import com.torvilor.android.stream.audio.AudioStreamManager;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.stream.error.BasestationError;
import com.torvilor.android.stream.error.MessageError;
import com.torvilor.android.stream.error.MotionAlertError;
import com.torvilor.android.stream.local.LocalStreamingUtils;
import com.torvilor.android.stream.sip.SipStreamSession;
import com.torvilor.android.stream.sip.SipStreamingUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.danmaku.ijk.media.player.IjkPlayerSession;

/**
 * Utility class for starting and returning streaming sessions with cameras
 */
public class StreamUtils implements IjkPlayerSession.OnPlayerSessionChangeListener,
        OnStreamingUrlFetchedCallback, INotificationListener {
    /**
     * Also used as the name of the retry HandlerThread created in initializeRetryHandler.
     */
    private static final String TAG = StreamUtils.class.getSimpleName();
    /**
     * Width in pixels compared by is4K, so a 3840 by 2160 stream counts as 4K and a 2560 by 1440
     * one does not.
     */
    private static final int MIN_4K_RESOLUTION_WIDTH = 3840;
    /**
     * Kinds of user activity recorded per camera in mActivePlayerActions; while any is recorded
     * the camera is busy and a local hostname change does not replace its session.
     */
    public enum UserPlayerAction {
        RECORDING,
        PTT
    }
    /**
     * Created lazily by getInstance and set back to null by reset(), so the next getInstance
     * builds a fresh instance that registers for notifications again.
     */
    private static StreamUtils instance;
    /**
     * Upper bound on other live sessions playing 4K: with two other 4K sessions, a new local url
     * gets the "/avc" path instead of "/hevc".
     */
    private final int MAX_4K_STREAMS = 2;

    // live view player sessions, indexed by cameraId
    private Map<String, BasePlayerSession> mSessions = new ConcurrentHashMap<>();

    // position view player sessions, indexed by cameraId
    private Map<String, BasePlayerSession> mPositionSessions = new ConcurrentHashMap<>();

    // async tasks for retrieving live view stream urls
    private Map<String, AsyncTask> mUrlTasks = new ConcurrentHashMap<>();

    // async tasks for retrieving position view stream urls
    private Map<String, AsyncTask> mPositionUrlTasks = new ConcurrentHashMap<>();

    // cameraId-s for which the view is enabled
    private CopyOnWriteArraySet<String> mVideoSessions = new CopyOnWriteArraySet<>();

    // cameraId-s for which there is always listening
    private CopyOnWriteArraySet<String> mAlwaysListeningSessions = new CopyOnWriteArraySet<>();

    // cameraId-s for which local streaming is disabled (because it failed)
    private CopyOnWriteArraySet<String> mLocalStreamDisabledSessions = new CopyOnWriteArraySet<>();

    /**
     * cameraId-s for which SIP streaming is disabled after a SIP session error; stop() removes the
     * id again once a non-SIP session for that camera is stopped.
     */
    private CopyOnWriteArraySet<String> mSIPStreamDisabledSessions = new CopyOnWriteArraySet<>();

    // current timeline id
    private String mTimelineId;

    // deviceId that is currently in ptt state
    private String mPttDeviceId;

    /**
     * Copy-on-write, so notifyStreamSessionReplaced can iterate while a listener adds or removes
     * itself.
     */
    private CopyOnWriteArraySet<OnStreamSessionReplacedListener> mReplacedListeners = new CopyOnWriteArraySet<>();

    // cameraId-s for which some user action is currently active (ptt, recording)
    private Map<String, HashSet<UserPlayerAction>> mActivePlayerActions = new ConcurrentHashMap<>();

    /**
     * Background thread whose looper runs the delayed retry runnables; both fields stay null while
     * no retry is pending.
     */
    private HandlerThread mRetryThread;
    private Handler mRetryHandler;
    /**
     * Holds at most one pending retry runnable per camera id: its presence makes scheduleRestart
     * ignore further errors and lets stopSession cancel the retry.
     */
    private Map<String, Runnable> mRetryRunnables = new ConcurrentHashMap<>();

    /**
     * Handed to each SipStreamSession built by createSession; if setPermissionChecker was never
     * called, those sessions receive null.
     */
    private IPermissionChecker mPermissionChecker;

    /**
     * Registering here means the instance receives notifications from creation until resetInstance
     * unregisters it.
     */
    private StreamUtils() {
        SseUtils.addSSEListener(this);
    }

    /**
     * The first call creates the instance, which also subscribes it to server-sent notifications.
     */
    public static StreamUtils getInstance() {
        if (instance == null) {
            instance = new StreamUtils();
        }
        return instance;
    }

    /**
     * Called on the main thread after replaceSession swapped sessions, so holders of the old
     * session can switch to newSession; oldSession is null when no session existed.
     */
    public interface OnStreamSessionReplacedListener {
        void onStreamSessionReplaced(String deviceId, BasePlayerSession oldSession, BasePlayerSession newSession);
    }

    /**
     * Start a live view session
     * @param deviceId - cameraId
     */
    public BasePlayerSession start(String deviceId) {
        final BasePlayerSession session = startSession(deviceId, false);
        AudioStreamManager.getInstance().onAudioStreamPlay(deviceId);
        return session;
    }

    /**
     * Besides stopping, re-enables the fallback modes: a stopped session that was not local
     * re-enables local streaming, and one that was not SIP re-enables SIP, so a disabled mode
     * stays off only while the session that replaced it keeps running.
     */
    public BasePlayerSession stop(String deviceId) {
        final BasePlayerSession session = stopSession(deviceId, false);
        if (session != null) {
            if (!session.isLocalStreaming()) {
                setLocalStreamingAllowed(deviceId, true);
            }

            if (!(session instanceof SipStreamSession)) {
                setSIPStreamingAllowed(deviceId, true);
            }
        }

        AudioStreamManager.getInstance().onAudioStreamStop(deviceId);
        return session;
    }

    /**
     * The cast holds because createSession builds an IjkStreamSession for every position view.
     */
    public IjkStreamSession startPosition(String deviceId) {
        return (IjkStreamSession) startSession(deviceId, true);
    }

    public BasePlayerSession stopPosition(String deviceId) {
        return stopSession(deviceId, true);
    }

    /**
     * Reuses the camera's session from the matching map or creates and stores a new one, then
     * starts it only if it is not already PLAYING, so repeated calls are cheap and return the same
     * object.
     */
    private BasePlayerSession startSession(String deviceId, boolean isPositionView) {
        BasePlayerSession session;
        if (isPositionView) {
            session = getPositionSession(deviceId);
            if (session == null) {
                session = createSession(deviceId, true);
                mPositionSessions.put(deviceId, session);
            }
        } else {
            session = getSession(deviceId);
            if (session == null) {
                session = createSession(deviceId, false);
                mSessions.put(deviceId, session);
            }
        }

        // A PAUSED session or an Ijk session that already has a data source is resumed without
        // fetching a url again.
        if (session.getState() != BasePlayerSession.State.PLAYING) {
            if (session.getState() == BasePlayerSession.State.PAUSED ||
                    session instanceof IjkPlayerSession &&
                            ((IjkPlayerSession) session).getDataSource() != null) {
                // we have a session with existing data source - use it
                session.start();
            } else {
                // for new or released media player session retrieve the url (local or https)
                CameraInfo camera = DeviceUtils.getInstance().getCamera(deviceId);
                // For an unknown camera the new session stays in the map but is never started.
                if (camera != null) {
                    // Eligibility is checked again here, so a local url is built synchronously and
                    // no fetch task is needed.
                    if (isCameraEligibleForLocalStreaming(camera.getDeviceId())) {
                        // use the local streaming url
                        ((IjkStreamSession) session).start(getLocalStreamingUrl(camera));
                    } else {
                        // SIP sessions start without a url; other sessions fetch one
                        // asynchronously and are started later by onStreamingUrlFetched.
                        if (!(session instanceof SipStreamSession)) {
                            // do https request for stream url
                            startLoadingStreamUrl(deviceId, isPositionView);
                        } else {
                            session.start();
                        }
                    }
                }
            }
        }
        return session;
    }

    /**
     * Removes the session from its map first, so isPlaying and the retry runnable see it as gone,
     * then cancels any pending url fetch and any pending retry for the camera.
     */
    private BasePlayerSession stopSession(String deviceId, boolean isPositionView) {
        BasePlayerSession session;
        if (isPositionView) {
            session = mPositionSessions.remove(deviceId);
        } else {
            session = mSessions.remove(deviceId);
        }
        if (session != null) {
            // Released before the listener is removed, so any error the release reports still
            // reaches onPlayerSessionError, which finds the map entry already gone.
            session.release();
            session.removeListener(this);
        }
        stopLoadingStreamUrl(deviceId, isPositionView);
        // Synchronized with scheduleRestart and the retry runnable, so the handler is not released
        // while a runnable is being posted to it.
        synchronized (this) {
            if (mRetryHandler != null && mRetryRunnables.containsKey(deviceId)) {
                // remove the runnable for retrying session
                mRetryHandler.removeCallbacks(mRetryRunnables.get(deviceId));
                mRetryRunnables.remove(deviceId);
                // Quits the retry thread when this was the last pending retry.
                releaseRetryHandlerIfPossible();
            }
        }

        return session;
    }

    /**
     * Returns null when no live session was started for the camera or it has been stopped.
     */
    public BasePlayerSession getSession(String deviceId) {
        return mSessions.get(deviceId);
    }

    public BasePlayerSession getPositionSession(String deviceId) {
        return mPositionSessions.get(deviceId);
    }

    /**
     * Chooses SIP only for a live view of a camera that is not eligible for local streaming and
     * passes canDoSipStreaming; e.g. a position view on a SIP-capable camera still gets an
     * IjkStreamSession.
     */
    private BasePlayerSession createSession(String deviceId, boolean isPositionView) {
        BasePlayerSession session;
        if (isCameraEligibleForLocalStreaming(deviceId) || isPositionView || !canDoSipStreaming(deviceId)) {
            session = new IjkStreamSession(deviceId, isPositionView);
        } else {
            session = new SipStreamSession(deviceId, mPermissionChecker);
        }

        // restart is not allowed for position sessions
        session.setRestartAllowed(!isPositionView);
        // Routes this session's errors and state changes to this instance until stopSession
        // removes the listener.
        session.addListener(this);
        return session;
    }

    /**
     * True as soon as start has stored a session, even before playback begins or while its url is
     * still loading.
     */
    public boolean isPlaying(String deviceId) {
        return mSessions.containsKey(deviceId);
    }

    /**
     * At most one url fetch per camera and view kind; a second request while one is running is
     * dropped.
     */
    private void startLoadingStreamUrl(String deviceId, boolean isPositionView) {
        // first check that we don't have an existing task running for that camera
        if (mUrlTasks.containsKey(deviceId) && !isPositionView) {
            return;
        }
        if (mPositionUrlTasks.containsKey(deviceId) && isPositionView) {
            return;
        }

        CameraInfo camera = DeviceUtils.getInstance().getCamera(deviceId);
        if (camera != null) {
            if (isPositionView) {
                final AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> positionTask = HttpApi.getInstance()
                        .getStreamUrl(camera, this, true);

                // When getStreamUrl returns no task, nothing is recorded and the session is not
                // marked as loading.
                if (positionTask != null) {
                    mPositionUrlTasks.put(deviceId, positionTask);
                    if (getPositionSession(deviceId) != null) {
                        getPositionSession(deviceId).setLoadingUrl(true);
                    }
                }
            } else {
                final AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> task = HttpApi.getInstance()
                        .getStreamUrl(camera, this, false);

                if (task != null) {
                    mUrlTasks.put(deviceId, task);
                    if (getSession(deviceId) != null) {
                        getSession(deviceId).setLoadingUrl(true);
                    }
                }
            }
        }
    }

    /**
     * Clears the session's loading flag even when no fetch task was running.
     */
    private void stopLoadingStreamUrl(String deviceId, boolean isPositionView) {
        AsyncTask task;
        if (isPositionView) {
            task = mPositionUrlTasks.remove(deviceId);
            if (getPositionSession(deviceId) != null) {
                getPositionSession(deviceId).setLoadingUrl(false);
            }
        } else {
            task = mUrlTasks.remove(deviceId);
            if (getSession(deviceId) != null) {
                getSession(deviceId).setLoadingUrl(false);
            }
        }
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Returns the live map itself, so callers see sessions added or removed later.
     */
    public Map<String, BasePlayerSession> getSessions() {
        return mSessions;
    }

    /**
     * Each session goes through stop/stopPosition so fetch tasks, retries, the fallback flags and
     * the audio manager are updated before the maps are cleared.
     */
    private void resetInstance() {
        // stop all live view sessions
        for (String cameraId : mSessions.keySet()) {
            stop(cameraId);
        }
        // stop all position view sessions
        for (String cameraId : mPositionSessions.keySet()) {
            stopPosition(cameraId);
        }
        // clean up the async task for fetching live view stream urls
        for (AsyncTask task : mUrlTasks.values()) {
            task.cancel(true);
        }
        // clean up the async task for fetching position view stream urls
        for (AsyncTask task : mPositionUrlTasks.values()) {
            task.cancel(true);
        }

        // Drops every pending retry at once, whatever is still left in mRetryRunnables.
        releaseRetryHandler();

        mSessions.clear();
        mPositionSessions.clear();
        mUrlTasks.clear();
        mPositionUrlTasks.clear();

        mRetryRunnables.clear();
        mActivePlayerActions.clear();

        // After this the discarded instance no longer receives notifications.
        SseUtils.removeSSEListener(this);
    }

    /**
     * Does nothing when no instance exists; otherwise the next getInstance creates a new one.
     */
    public static void reset() {
        if (instance == null) {
            return;
        }
        instance.resetInstance();
        instance = null;
    }

    /**
     * State changes need no handling here; errors arrive separately through onPlayerSessionError.
     */
    @Override
    public void onPlayerSessionStateChanged(BasePlayerSession session, BasePlayerSession.State state) {

    }

    /**
     * Picks one of four outcomes: a failed local session disables local streaming and is rebuilt,
     * a failed SIP session disables SIP and is rebuilt, another restartable session waits and
     * retries, and anything else is stopped.
     */
    @Override
    public void onPlayerSessionError(BasePlayerSession session,
                                     @NonNull com.torvilor.android.stream.error.Error error) {
        // Position sessions have restart disabled by createSession, so their errors fall through
        // to stopSession.
        if (session.isRestartAllowed() && isRestartPossibleForError(error)) {
            if (session.isLocalStreaming()) {
                // local streaming has failed - disable it for this device and replace the session
                setLocalStreamingAllowed(session.getDeviceId(), false);
                // The rebuilt session re-evaluates eligibility in createSession, so with local
                // streaming now disabled it fetches a cloud url or goes over SIP.
                replaceSession(session.getDeviceId(), isPositionSession(session));
            } else if (session instanceof SipStreamSession) {
                setSIPStreamingAllowed(session.getDeviceId(), false);
                replaceSession(session.getDeviceId(), isPositionSession(session));
            } else {
                // Marked before the delay, so the session can show that a retry is coming.
                session.setWaitingForRestart(true);
                scheduleRestart(session);
            }
        } else {
            // Removes and releases the failed session, so a later start builds a fresh one.
            stopSession(session.getDeviceId(), isPositionSession(session));
        }
    }

    @Override
    public void onPlayerSessionBufferingUpdate(BasePlayerSession session, boolean isBuffering) {

    }

    /**
     * Completion callback for a url fetch started by startLoadingStreamUrl; it may find the
     * session gone if stop ran meanwhile.
     */
    @Override
    public void onStreamingUrlFetched(String cameraId, String streamUrl, String errorMessage, boolean isPositionView) {
        // The cast holds because fetches are started only for sessions that are not SIP sessions.
        IjkStreamSession session;
        if (isPositionView) {
            // Removing the task entry lets a later startLoadingStreamUrl for this camera fetch
            // again.
            mPositionUrlTasks.remove(cameraId);
            session = (IjkStreamSession) getPositionSession(cameraId);
        } else {
            mUrlTasks.remove(cameraId);
            session = (IjkStreamSession) getSession(cameraId);
        }

        if (session != null) {
            // if we have a stream url - start the session, otherwise display error
            if (streamUrl != null) {
                session.setLoadingUrl(false);
                session.start(streamUrl);
            } else {
                // A restartable session keeps its loading flag and is retried after its restart
                // timeout instead of showing the error.
                if (session.isRestartAllowed()) {
                    scheduleRestart(session);
                } else {
                    session.setLoadingUrl(false);
                    // The server message becomes a level-0 MessageError before the session is
                    // stopped and removed.
                    session.setFailed(new MessageError(errorMessage, 0));

                    if (isPositionView) {
                        stopPosition(cameraId);
                    } else {
                        stop(cameraId);
                    }
                }
            }
        }
    }

    /**
     * Levels below 1 are restartable: level 0 gives true, level 1 or higher gives false.
     */
    private boolean isRestartPossibleForError(com.torvilor.android.stream.error.Error error) {
        return error.getLevel() < 1;
    }

    /**
     * Retries a failed session after getRestartTimeoutSeconds, keeping at most one pending retry
     * per camera.
     */
    private void scheduleRestart(BasePlayerSession session) {
        final StreamUtils utils = this;
        final String deviceId = session.getDeviceId();

        // a retry is already scheduled for this device, ignore other errors
        if (mRetryRunnables.containsKey(deviceId)) {
            return;
        }

        // Runs on the retry thread but posts the real work to the main looper, where sessions are
        // started and stopped.
        final Runnable runnable = () -> {
            new Handler(Looper.getMainLooper()).post(() -> {
                // If the session is still in its map it is replaced with a fresh one; if it was
                // removed meanwhile a new session is started.
                if (utils.isPositionSession(session)) {
                    // check if the session is currently active (replaced)
                    if (utils.mPositionSessions.containsKey(deviceId)) {
                        utils.replaceSession(deviceId, true);
                    } else {
                        utils.startPosition(deviceId);
                    }
                } else {
                    if (utils.mSessions.containsKey(deviceId)) {
                        utils.replaceSession(deviceId, false);
                    } else {
                        utils.start(deviceId);
                    }
                }
            });

            // Synchronized with stopSession so the entry and the handler are not released twice.
            synchronized (utils) {
                utils.mRetryRunnables.remove(deviceId);
                utils.releaseRetryHandlerIfPossible();
            }
        };

        // The runnable is stored before posting, so a second error during the delay is ignored; a
        // 5 second timeout posts with a 5000 ms delay.
        synchronized (this) {
            mRetryRunnables.put(deviceId, runnable);
            initializeRetryHandler();
            mRetryHandler.postDelayed(runnable, session.getRestartTimeoutSeconds() * 1000);
        }
    }

    /**
     * Creates the thread and handler only when missing, so repeated scheduling reuses one looper.
     */
    private void initializeRetryHandler() {
        if (mRetryThread == null) {
            mRetryThread = new HandlerThread(TAG);
            mRetryThread.start();
        }
        if (mRetryHandler == null) {
            mRetryHandler = new Handler(mRetryThread.getLooper());
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending retry before the thread is quit.
     */
    private void releaseRetryHandler() {
        if (mRetryHandler != null) {
            mRetryHandler.removeCallbacksAndMessages(null);
            mRetryHandler = null;
        }
        if (mRetryThread != null) {
            try {
                mRetryThread.quit();
            } catch (Exception e) {
                // ignore failures while stopping the thread
            }
            mRetryThread = null;
        }
    }

    /**
     * Keeps the thread alive while any retry is still pending.
     */
    private void releaseRetryHandlerIfPossible() {
        if (mRetryRunnables.isEmpty()) {
            releaseRetryHandler();
        }
    }

    /**
     * Motion alerts arrive as error codes but do not mark players as failed.
     */
    private boolean shouldHandleBasestationError(BasestationError error) {
        return !(error instanceof MotionAlertError);
    }

    /**
     * Error notifications mark the affected sessions failed; other notifications about a known
     * camera may stop or replace its session through handleStreamingStatusChange.
     */
    @Override
    public void onNotification(IBSNotification baseNotification) {
        // handle camera errors - mark the player that is playing that camera as failed
        if (baseNotification.getType() == IBSNotification.NotificationType.error) {
            // Error notifications are cast to DeviceNotification to read the code; codes fromCode
            // does not map give null and are ignored.
            BasestationError error = BasestationError.fromCode(((DeviceNotification) baseNotification).getErrorCode());
            if (error != null && shouldHandleBasestationError(error)) {

                // handle error for camera
                if (baseNotification.getSmartDevice() != null
                        && baseNotification.getSmartDevice() instanceof CameraInfo ||
                    baseNotification.getDeviceId() != null &&
                            DeviceUtils.getInstance().getCamera(baseNotification.getDeviceId()) != null) {
                    String deviceId;

                    // The camera object carried by the notification takes precedence over the raw
                    // device id.
                    if (baseNotification.getSmartDevice() != null
                            && baseNotification.getSmartDevice() instanceof CameraInfo) {
                        deviceId = baseNotification.getSmartDevice().getDeviceId();
                    } else {
                        deviceId = baseNotification.getDeviceId();
                    }

                    if (getSession(deviceId) != null) {
                        getSession(deviceId).setFailed(error);
                    }
                    if (getPositionSession(deviceId) != null) {
                        getPositionSession(deviceId).setFailed(error);
                    }
                } else if (baseNotification.getGatewayDevice() != null
                        && baseNotification.getGatewayDevice() instanceof BaseStation) {
                    // handle error for base station - set it to all the cameras
                    for (CameraInfo camera : DeviceUtils.getInstance()
                            .getDevicesByParentId(baseNotification.getGatewayDevice().getDeviceId(), CameraInfo.class)) {
                        // A base station error fails the live and position sessions of each camera
                        // whose parent is that base station.
                        if (getSession(camera.getDeviceId()) != null) {
                            getSession(camera.getDeviceId()).setFailed(error);
                        }
                        if (getPositionSession(camera.getDeviceId()) != null) {
                            getPositionSession(camera.getDeviceId()).setFailed(error);
                        }
                    }
                }
            }
        } else if (baseNotification.getSmartDevice() != null
                && baseNotification.getSmartDevice() instanceof CameraInfo ||
                baseNotification.getDeviceId() != null &&
                        DeviceUtils.getInstance().getCamera(baseNotification.getDeviceId()) != null) {

            // The device id may be null when the notification carries a camera object;
            // handleStreamingStatusChange then takes the camera from the notification.
            handleStreamingStatusChange(baseNotification.getDeviceId(), baseNotification);
        }
    }

    /**
     * Re-checks one camera's session against its current state: a non-streamable camera is
     * stopped, and a session on the wrong url is replaced.
     */
    private void handleStreamingStatusChange(String deviceId, @Nullable IBSNotification baseNotification) {
        CameraInfo camera;

        if (baseNotification != null && baseNotification.getSmartDevice() != null
                && baseNotification.getSmartDevice() instanceof CameraInfo) {
            camera = (CameraInfo) baseNotification.getSmartDevice();
        } else {
            camera = DeviceUtils.getInstance().getCamera(deviceId);
        }

        if (camera == null) {
            return;
        }

        BasePlayerSession session = null;
        // A live session is checked before a position session of the same camera.
        if (mSessions.containsKey(camera.getDeviceId())) {
            session = mSessions.get(camera.getDeviceId());
        } else if (mPositionSessions.containsKey(camera.getDeviceId())) {
            session = mPositionSessions.get(camera.getDeviceId());
        }
        if (session != null) {
            // A non-streamable state stops the camera's live-view session.
            if (camera.isNonStreamableState()) {
                stop(camera.getDeviceId());
            } else {
                // change the URI of the source if:
                // - the local streaming hostname has changed or the camera became eligible for local streaming
                // - we were streaming over local, but the camera is no longer eligible for local streaming
                // - the camera has reconnected
                if (needToSwitchToUpdatedLocalStreamingHostname(session, camera)
                        || needToSwitchToCloudStreaming(session, camera)
                        || (baseNotification != null &&
                        "com.torvilor.android.RESOURCE_CAMERA_RECONNECTED".equals(baseNotification.getResource()))) {
                    // restart the session
                    replaceSession(camera.getDeviceId(), isPositionSession(session));
                }
            }
        }
    }

    private boolean needToSwitchToUpdatedLocalStreamingHostname(BasePlayerSession session, CameraInfo camera) {
        return (session.getState() == BasePlayerSession.State.PREPARING ||
                session.getState() == BasePlayerSession.State.PLAYING) &&
                isCameraEligibleForLocalStreaming(camera.getDeviceId()) &&
                getBaseHostnameLocalStreamingUrl(camera) != null &&
                (session.getDataSource() == null ||
                !session.getDataSource().startsWith(getBaseHostnameLocalStreamingUrl(camera))) &&
                !isCameraBusy(camera.getDeviceId());
    }

    /**
     * True when a preparing or playing local session's camera is no longer eligible, for example
     * after its smart tracking was switched on.
     */
    private boolean needToSwitchToCloudStreaming(BasePlayerSession session, CameraInfo camera) {
        return (session.getState() == BasePlayerSession.State.PREPARING ||
                session.getState() == BasePlayerSession.State.PLAYING) &&
                session.isLocalStreaming() &&
                !isCameraEligibleForLocalStreaming(camera.getDeviceId());
    }

    /**
     * Posted to the main looper: stops the old session and starts a new one, which re-runs
     * createSession so disabled local or SIP modes are not chosen again, then notifies listeners.
     */
    private void replaceSession(String cameraId, boolean isPositionView) {
        final StreamUtils utils = this;
        new Handler(Looper.getMainLooper()).post(() -> {
            BasePlayerSession old;
            BasePlayerSession replacement;

            if (isPositionView) {
                old = utils.stopPosition(cameraId);
                replacement = utils.startPosition(cameraId);
            } else {
                old = utils.stop(cameraId);
                replacement = utils.start(cameraId);
            }

            // Carries the restart policy across the swap; with no old session the replacement
            // keeps createSession's defaults.
            if (old != null) {
                replacement.setRestartAllowed(old.isRestartAllowed());
                replacement.setRestartTimeoutSeconds(old.getRestartTimeoutSeconds());
            }

            utils.notifyStreamSessionReplaced(cameraId, old, replacement);
        });
    }

    /**
     * Tracks whether the camera's video view is enabled; adding an id already present changes
     * nothing.
     */
    public void setVideoEnabled(String cameraId, boolean viewEnabled) {
        if (viewEnabled && !mVideoSessions.contains(cameraId)) {
            mVideoSessions.add(cameraId);
        } else if (!viewEnabled) {
            mVideoSessions.remove(cameraId);
        }
    }

    public boolean isVideoEnabled(String cameraId) {
        return mVideoSessions.contains(cameraId);
    }

    public String getPttDeviceId() {
        return mPttDeviceId;
    }

    /**
     * Also notifies the audio manager of the new push-to-talk device.
     */
    public void setPttDeviceId(String pttDeviceId) {
        this.mPttDeviceId = pttDeviceId;

        AudioStreamManager.getInstance().onPttDeviceChange(pttDeviceId);
    }

    public String getTimelineId() {
        return mTimelineId;
    }

    public void setTimelineId(String mTimelineId) {
        this.mTimelineId = mTimelineId;
    }

    /**
     * Adds or removes the camera from the always-listening set; reading it is done through
     * isAlwaysListening.
     */
    public void setAlwaysListening(String cameraId, boolean alwaysListening) {
        if (alwaysListening) {
            mAlwaysListeningSessions.add(cameraId);
        } else {
            mAlwaysListeningSessions.remove(cameraId);
        }
    }

    public boolean isAlwaysListening(String cameraId) {
        return mAlwaysListeningSessions.contains(cameraId);
    }

    /**
     * When local streaming is not allowed (e.g. after a local streaming failure),
     * the deviceId is kept in the disabled sessions set until it is allowed again.
     */
    private void setLocalStreamingAllowed(String deviceId, boolean allowed) {
        // Logs each change, including calls that do not change the set.
        Log.d(TAG, "Local stream allowed for " + deviceId + ": " + allowed);
        if (allowed) {
            mLocalStreamDisabledSessions.remove(deviceId);
        } else {
            if (!mLocalStreamDisabledSessions.contains(deviceId)) {
                mLocalStreamDisabledSessions.add(deviceId);
            }
        }
    }

    /**
     * Allowed unless a local streaming failure added the id and no non-local session has been
     * stopped since.
     */
    private boolean isLocalStreamingAllowed(String deviceId) {
        return !mLocalStreamDisabledSessions.contains(deviceId);
    }

    /**
     * Same bookkeeping as setLocalStreamingAllowed, for SIP sessions.
     */
    private void setSIPStreamingAllowed(String deviceId, boolean allowed) {
        Log.d(TAG, "SIP stream allowed for " + deviceId + ": " + allowed);
        if (allowed) {
            mSIPStreamDisabledSessions.remove(deviceId);
        } else {
            if (!mSIPStreamDisabledSessions.contains(deviceId)) {
                mSIPStreamDisabledSessions.add(deviceId);
            }
        }
    }

    private boolean isSIPStreamingAllowed(String deviceId) {
        return !mSIPStreamDisabledSessions.contains(deviceId);
    }


    /**
     * Requires that local streaming is not disabled for the id, that LocalStreamingUtils reports
     * the camera ready, that the camera is known, and that its properties allow local streaming.
     */
    public boolean isCameraEligibleForLocalStreaming(String deviceId) {
        CameraInfo camera = DeviceUtils.getInstance().getCamera(deviceId);

        return  isLocalStreamingAllowed(deviceId) &&
                LocalStreamingUtils.getInstance().isCameraReadyForLocalStreaming(deviceId) &&
                camera != null &&
                isCameraInLocalStreamableState(camera);
    }

    /**
     * A camera without capabilities is treated as locally streamable.
     */
    private boolean isCameraInLocalStreamableState(CameraInfo camera) {
        if (camera.getDeviceCapabilities() == null) {
            return true;
        }

        DeviceCapabilities capabilities = camera.getDeviceCapabilities();

        // Smart tracking blocks local streaming unless the camera lacks it or has it set to off.
        boolean noSmartTracking = !capabilities.hasSmartTracking() ||
                camera.getPropertiesData().getSmartTracking() == CameraInfo.SMART_TRACKING.off;

        // The camera needs the LocalStreaming capability; if that capability reports a best image
        // quality, the best-local-streaming setting must also be on.
        boolean bestLocalStreamingOnOrDontHaveThisCapability =
                capabilities.getStreaming(DeviceCapabilities.VideoStreamingType.LocalStreaming) != null &&
                        (capabilities.getStreaming(DeviceCapabilities.VideoStreamingType.LocalStreaming)
                                .getBestImageQuality() == null ||
                                camera.getPropertiesData().getBestLocalLiveStreaming() ==
                                        CameraInfo.BEST_LOCAL_STREAMING.on);

        return noSmartTracking && bestLocalStreamingOnOrDontHaveThisCapability;
    }

    /**
     * Busy while at least one user action is recorded; an emptied set left behind counts as not
     * busy.
     */
    private boolean isCameraBusy(String deviceId) {
        return mActivePlayerActions.get(deviceId) != null &&
                !mActivePlayerActions.get(deviceId).isEmpty();
    }

    /**
     * Ignores a listener that is already registered.
     */
    public void addStreamSessionReplacedListener(OnStreamSessionReplacedListener listener) {
        if (!mReplacedListeners.contains(listener)) {
            mReplacedListeners.add(listener);
        }
    }

    public void removeStreamSessionReplacedListener(OnStreamSessionReplacedListener listener) {
        mReplacedListeners.remove(listener);
    }

    /**
     * Runs on the main thread because replaceSession calls it from its posted block.
     */
    private void notifyStreamSessionReplaced(String deviceId, BasePlayerSession oldSession,
                                             BasePlayerSession newSession) {
        for (OnStreamSessionReplacedListener listener : mReplacedListeners) {
            listener.onStreamSessionReplaced(deviceId, oldSession, newSession);
        }
    }

    /**
     * Records or clears one user action, then re-checks the camera, so a hostname switch skipped
     * while busy happens once the last action ends.
     */
    public void onPlayerBusyStateChanged(String deviceId, UserPlayerAction action, boolean isBusy) {
        HashSet<UserPlayerAction> actions = mActivePlayerActions.get(deviceId);
        if (isBusy) {
            if (actions == null) {
                actions = new HashSet<>(2);
            }
            actions.add(action);
            mActivePlayerActions.put(deviceId, actions);
        } else {
            if (actions != null) {
                actions.remove(action);
            }
        }
        handleStreamingStatusChange(deviceId, null);
    }

    /**
     * SIP needs the SIP stack ready to call, SIP not disabled for this camera, a camera with the
     * SIP streaming capability, and a parent base station whose model id matches one fixed model
     * string, ignoring case.
     */
    private boolean canDoSipStreaming(String deviceId) {
        CameraInfo camera = DeviceUtils.getInstance().getCamera(deviceId);
        return SipStreamingUtils.getInstance().canMakeSipCall() &&
                isSIPStreamingAllowed(deviceId) &&
                camera != null &&
                camera.getDeviceCapabilities() != null &&
                camera.getDeviceCapabilities().hasStreamingSIP() &&
                camera.getParentBasestation() != null &&
                "VMB5000".equalsIgnoreCase(camera.getParentBasestation().getModelId());
    }

    /**
     * Position sessions are IjkStreamSession objects created with position mode on.
     */
    private boolean isPositionSession(BasePlayerSession session) {
        return session instanceof IjkStreamSession && ((IjkStreamSession) session).isPositionMode();
    }

    /**
     * Must be set before the first SIP session is created for it to reach that session.
     */
    public void setPermissionChecker(IPermissionChecker permissionChecker) {
        this.mPermissionChecker = permissionChecker;
    }

    /**
     * Return local streaming URL for the base station of the camera.
     */
    public String getLocalStreamingUrl(CameraInfo camera) {
        final String baseHostname = getBaseHostnameLocalStreamingUrl(camera);
        if (baseHostname != null) {
            StringBuilder builder = new StringBuilder(baseHostname);

            if (!camera.isCameraBuiltInBasestation()) {
                builder.append("/" + camera.getDeviceId());

                // The transport segment follows the camera's TCP local streaming setting.
                if (camera.isTCPLocalStreamingEnabled()) {
                    builder.append("/tcp");
                } else {
                    builder.append("/udp");
                }

                // HEVC is requested only with best local streaming on and fewer than two other 4K
                // live sessions.
                if (camera.getPropertiesData().getBestLocalLiveStreaming() == CameraInfo.BEST_LOCAL_STREAMING.on &&
                        is4kStreamAllowed(camera)) {
                    builder.append("/hevc");
                } else {
                    builder.append("/avc");
                }
            }

            return builder.toString();
        }
        return null;
    }

    private String getBaseHostnameLocalStreamingUrl(CameraInfo camera) {
        final String localHostname = LocalStreamingUtils.getInstance().getLocalStreamingHostname(camera);
        if (localHostname != null) {
            return "rtsp://" + localHostname + ":554";
        }
        return null;
    }


    /**
     * Counts only live sessions, excluding this camera's own, so restarting a camera's own 4K
     * stream does not count against it.
     */
    private boolean is4kStreamAllowed(CameraInfo camera) {
        final long other4kStreams = Stream.of(mSessions.values())
                .filter(session -> !session.getDeviceId().equals(camera.getDeviceId()) &&
                        session.is4k())
                .count();
        return other4kStreams < MAX_4K_STREAMS;
    }

    /**
     * Decided by width alone: 3840 by 1600 is 4K, 3000 by 2160 is not.
     */
    public static boolean is4K(int width, int height) {
        return width >= MIN_4K_RESOLUTION_WIDTH;
    }
}
