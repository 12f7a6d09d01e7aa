/*
 * Runs an Android service that keeps per-device audio stream sessions going while the app is in
 * the background. Each device's playing or paused state and always-listening flag live in a
 * concurrent map that is mirrored to the database. Control comes in through onStartCommand actions
 * (from the app and from notification buttons), onConnectionChanged, the audio-focus listener and
 * onTaskRemoved. These call start and stop, which drive StreamUtils sessions and update the map.
 * Every map change passes through onStreamModelChanged, which persists it and refreshes the
 * foreground notification, the per-device notification and audio focus. Sessions that cannot start
 * while suspended or offline wait in a pending set until startAllPending runs.
 */
package com.torvilor.android.stream;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ConnectionChangeReceiver;
import com.torvilor.android.utils.ConnectionStatus;
import com.torvilor.android.utils.IConnectionChangeListener;
import com.torvilor.android.utils.VuezoneModel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class AudioStreamService extends Service implements IConnectionChangeListener {
    /**
     * ACTION_PLAY and ACTION_PAUSE start or stop a session here. ACTION_ON_PLAY and ACTION_ON_STOP
     * only report that a stream changed elsewhere, so they update the model without touching any
     * session.
     */
    public static final String ACTION_PLAY = "com.torvilor.android.AudioStreamService.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.torvilor.android.AudioStreamService.ACTION_PAUSE";
    public static final String ACTION_REMOVED_NOTIFICATION = "com.torvilor.android.AudioStreamService.ACTION_REMOVED_NOTIFICATION";
    public static final String ACTION_BACKGROUND = "com.torvilor.android.AudioStreamService.ACTION_BACKGROUND";
    public static final String ACTION_ON_PLAY = "com.torvilor.android.AudioStreamService.ACTION_ON_PLAY";
    public static final String ACTION_ON_STOP = "com.torvilor.android.AudioStreamService.ACTION_ON_STOP";
    public static final String ACTION_SUSPEND = "com.torvilor.android.AudioStreamService.ACTION_SUSPEND";
    public static final String ACTION_RESUME = "com.torvilor.android.AudioStreamService.ACTION_RESUME";
    public static final String ACTION_PTT = "com.torvilor.android.AudioStreamService.ACTION_PTT";
    public static final String ACTION_MANUAL_VOLUME_CHANGE = "com.torvilor.android.AudioStreamService.ACTION_MANUAL_VOLUME_CHANGE";
    public static final String BUNDLE_BACKGROUND = "com.torvilor.android.AudioStreamService.BUNDLE_BACKGROUND";
    public static final String BUNDLE_ALWAYS_LISTENING = "com.torvilor.android.AudioStreamService.BUNDLE_ALWAYS_LISTENING";
    /**
     * Each constant is added to deviceId.hashCode() so one device's three pending intents get
     * distinct request codes. For example, a hash of 1000 gives 1001 for content, 1002 for delete
     * and 1003 for the play/pause button.
     */
    private static final int REQUEST_CODE_CONTENT_INTENT = 1;
    private static final int REQUEST_CODE_DELETE_INTENT = 2;
    private static final int REQUEST_CODE_PLAY_PAUSE_INTENT = 3;
    /**
     * updateVolume uses this value while audio focus asks for ducking, and 100 otherwise.
     */
    private static final int VOLUME_DUCK = 30;
    static final String TAG = AudioStreamService.class.getSimpleName();
    /**
     * Holds one model per device id. The presence of a key is what shouldDisplayNotification
     * checks, and an empty map after a start command makes the service stop itself.
     */
    ConcurrentHashMap<String, StreamModel> mStreamModels = new ConcurrentHashMap<>();
    /**
     * True while the app is not top-most. Per-device notifications and foreground mode exist only
     * in this state.
     */
    boolean isBackground = false;
    /**
     * canStartStream needs this to be true and isSuspended to be false.
     */
    private boolean isNetworkAvailable = false;
    private boolean isSuspended = false;
    /**
     * Tracks whether focus is currently requested, so setAudioFocusEnabled only requests or
     * abandons focus on a transition.
     */
    private boolean isAudioFocusEnabled = false;
    /**
     * Both flags are set by the focus listener and read by shouldDuck and shouldMute. Any gain
     * event clears both.
     */
    boolean isAudioFocusDuckRequested = false;
    boolean isAudioFocusLossRequested = false;
    /**
     * Device whose notification is passed to startForeground. It is kept for as long as that
     * device is still PLAYING.
     */
    private String mForegroundNotificationDeviceId;
    /**
     * Lists only the sessions that updateVolume itself muted, so it never unmutes a session the
     * user muted. ACTION_MANUAL_VOLUME_CHANGE drops an id so a later recomputation leaves the
     * user's choice alone.
     */
    private CopyOnWriteArraySet<String> mVolumeAdjustedSessions = new CopyOnWriteArraySet<>();
    /**
     * Devices to start once canStartStream allows it. The copy-on-write set lets startAllPending
     * iterate while start removes entries.
     */
    private CopyOnWriteArraySet<String> mPendingSessions = new CopyOnWriteArraySet<>();

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange: " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss stops sessions only in background mode, and it skips the
                    // timeline device. Each stopped device is marked both paused and pending, so a
                    // later gain restarts it.
                    if (isBackground) {
                        Stream.of(mStreamModels.keySet())
                                .filterNot(deviceId -> deviceId.equals(StreamUtils.getInstance().getTimelineId()))
                                .forEach(deviceId -> stop(deviceId, true, true));
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // A transient loss makes shouldMute true for every session, and updateVolume
                    // then mutes them.
                    isAudioFocusLossRequested = true;
                    updateVolume();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    isAudioFocusDuckRequested = true;
                    updateVolume();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    isAudioFocusLossRequested = false;
                    isAudioFocusDuckRequested = false;
                    updateVolume();
                    // After clearing both flags, volume goes back to 100 and only self-muted
                    // sessions are unmuted. Queued sessions are then restarted if the network is
                    // up and no call is active.
                    startAllPending();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Network and call state are re-read on every command. Any call state other than idle
        // (ringing or off-hook) counts as suspended, which blocks starting streams.
        isNetworkAvailable = !ConnectionChangeReceiver.getConnectionStatus().isNoConnectivity();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        isSuspended = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        ConnectionChangeReceiver.addConnectionChangeListener(this);

        // A START_STICKY service restarted by the system receives a null intent, so the persisted
        // models are reloaded instead of handling an action.
        if (intent == null || intent.getAction() == null) {
            Log.d(TAG, "restoreState()");
            restoreState();
        } else {
            Log.d(TAG, "onStartCommand: " + intent.getAction());
            switch (intent.getAction()) {
                case ACTION_BACKGROUND:
                    setBackground(intent.getBooleanExtra(BUNDLE_BACKGROUND, false));
                    break;
                case ACTION_ON_PLAY: {
                    String deviceId = intent.getStringExtra("com.torvilor.android.CAMERA_ID");

                    // The model is recorded as PLAYING without starting a session, and the
                    // always-listening flag is copied from StreamUtils.
                    if (deviceId != null) {
                        setStreamModelState(deviceId, StreamModel.State.PLAYING);
                        setStreamModelAlwaysListening(deviceId, StreamUtils.getInstance().isAlwaysListening(deviceId));
                    }
                    break;
                }
                case ACTION_ON_STOP: {
                    String deviceId = intent.getStringExtra("com.torvilor.android.CAMERA_ID");
                    // The model is cleared only if it is neither paused nor pending. A stop caused
                    // by a pause, a suspension or focus loss therefore keeps its entry and
                    // notification.
                    if (deviceId != null && mStreamModels.get(deviceId) != null && mStreamModels.get(deviceId).getState() != StreamModel.State.PAUSED && !mPendingSessions.contains(deviceId)) {
                        Log.d(TAG, "Clearing: " + mStreamModels.get(deviceId));
                        clearStreamModel(deviceId);
                    }
                    break;
                }
                case ACTION_PLAY: {
                    String deviceId = intent.getStringExtra("com.torvilor.android.CAMERA_ID");
                    if (deviceId != null) {
                        start(deviceId, intent.getBooleanExtra(BUNDLE_ALWAYS_LISTENING, false));
                    } else {
                        Log.e(TAG, "No CAMERA_ID for ACTION_PLAY intent");
                    }
                    break;
                }
                case ACTION_PAUSE: {
                    String deviceId = intent.getStringExtra("com.torvilor.android.CAMERA_ID");
                    if (deviceId != null) {
                        // Pause without pending, so the device stays paused until it is played
                        // again, even after resume or a network change.
                        stop(deviceId, true, false);
                    } else {
                        Log.e(TAG, "No CAMERA_ID for ACTION_PAUSE intent");
                    }
                    break;
                }
                case ACTION_REMOVED_NOTIFICATION:
                    final String deviceId = intent.getStringExtra("com.torvilor.android.CAMERA_ID");
                    // Fired when the user swipes away a notification. Only a paused one can be
                    // swiped, because playing ones are set ongoing.
                    onNotificationRemoved(deviceId);
                    break;
                case ACTION_SUSPEND:
                    // Pausing everything as pending lets ACTION_RESUME restart exactly those
                    // sessions.
                    isSuspended = true;
                    stopAll(true, true);
                    break;
                case ACTION_RESUME:
                    isSuspended = false;
                    startAllPending();
                    break;
                case ACTION_PTT:
                    // Mute state is recomputed for all sessions after the push-to-talk device
                    // changes.
                    updateVolume();
                    break;
                case ACTION_MANUAL_VOLUME_CHANGE:
                    String id = intent.getStringExtra("com.torvilor.android.CAMERA_ID");
                    if (id != null) {
                        mVolumeAdjustedSessions.remove(id);
                    }
                    break;
                default:
                    Log.w(TAG, "Unknown action: " + intent.getAction());
            }
        }

        // With no models left the service ends. Otherwise, if the app left the foreground without
        // sending ACTION_BACKGROUND, background mode is entered here.
        if (mStreamModels.isEmpty()) {
            Log.d(TAG, "stopSelf()");
            stopSelf();
        } else if (!isBackground && !VuezoneModel.IsAppTopMost()) {
            setBackground(true);
        }

        // Every notification is refreshed, because the action handled above may have changed any
        // model.
        Stream.of(mStreamModels.keySet()).forEach(this::updateNotification);

        return START_STICKY;
    }

    /**
     * The device is removed from pending first, so startAllPending's loop empties the set as it
     * goes. The always-listening flag is stored in StreamUtils before the session starts, and the
     * model, SSE listeners and notification are updated afterwards.
     */
    private StreamSession start(String deviceId, boolean isAlwaysListening) {
        Log.d(TAG, "start: " + deviceId);
        mPendingSessions.remove(deviceId);
        StreamUtils.getInstance().setAlwaysListening(deviceId, isAlwaysListening);
        StreamSession session = StreamUtils.getInstance().start(deviceId);
        setStreamModelState(deviceId, StreamModel.State.PLAYING);
        setStreamModelAlwaysListening(deviceId, isAlwaysListening);
        sendCameraNotification(deviceId);
        updateNotification(deviceId);
        return session;
    }

    private void stopAll(boolean isPause, boolean isPending) {
        for (String deviceId : mStreamModels.keySet()) {
            stop(deviceId, isPause, isPending);
        }
    }

    /**
     * The flags combine as follows. (true,true) pauses, queues the device and clears
     * always-listening. (true,false) pauses without queuing. (false,true) pauses and queues but
     * keeps always-listening. (false,false) removes the model entirely.
     */
    final void stop(String deviceId, boolean isPause, boolean isPending) {
        Log.d(TAG, "stop: " + deviceId);
        if (isPending) {
            mPendingSessions.add(deviceId);
        } else {
            mPendingSessions.remove(deviceId);
        }

        if (isPause) {
            StreamUtils.getInstance().setAlwaysListening(deviceId, false);
        }

        if (isPause || isPending) {
            setStreamModelState(deviceId, StreamModel.State.PAUSED);
        } else {
            // Only a full stop removes the model, which also deletes its saved row and hides its
            // notification.
            clearStreamModel(deviceId);
        }
        StreamUtils.getInstance().stop(deviceId);
        sendCameraNotification(deviceId);
        updateNotification(deviceId);
    }

    /**
     * Broadcasts a stream-resource device notification for this device to the app's SSE listeners,
     * so observers learn that its stream state changed.
     */
    private void sendCameraNotification(String deviceId) {
        DeviceNotification notification = new DeviceNotification();
        notification.setDeviceId(deviceId);
        notification.setResource("com.torvilor.android.RESOURCE_STREAM");
        AppSingleton.getInstance().notificateSSEListeners(notification);
    }

    final void updateNotification(String deviceId) {
        // A notification is shown only when the device still has a model and the service is in
        // background mode. In every other case it is cancelled.
        if (!shouldDisplayNotification(deviceId) || !isBackground) {
            hideNotification(deviceId);
        } else {
            showNotification(deviceId);
        }
    }

    private boolean shouldDisplayNotification(String deviceId) {
        return mStreamModels.get(deviceId) != null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification showNotification(String deviceId) {
        NotificationManager mNotificationManager =
                (NotificationManager) AppSingleton.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        final Notification notification = createNotification(deviceId);
        if (notification != null) {
            // The notification id is deviceId.hashCode(), the same id hideNotification cancels and
            // startForeground uses. The foreground notification is therefore the device's own
            // entry, not a second one.
            mNotificationManager.notify(deviceId.hashCode(), notification);
        }

        return notification;
    }

    /**
     * Returns null when DeviceUtils does not know the camera, and both callers then skip posting.
     */
    private Notification createNotification(String deviceId) {
        CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(deviceId);
        if (cameraInfo == null) {
            return null;
        }

        Context context = AppSingleton.getInstance().getApplicationContext();
        boolean isPlaying = mStreamModels.get(deviceId) != null && mStreamModels.get(deviceId).getState() == StreamModel.State.PLAYING;
        boolean isAlwaysListening = mStreamModels.get(deviceId) != null && mStreamModels.get(deviceId).isAlwaysListening();
        String text = context.getString(R.string.system_notification_label_camera_is_playing, cameraInfo.getDeviceName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Arlo")
                .setContentText(text)
                .setOngoing(isPlaying);

        Intent deleteIntent = new Intent(context, AudioStreamService.class);
        deleteIntent.putExtra("com.torvilor.android.CAMERA_ID", deviceId);
        deleteIntent.setAction(ACTION_REMOVED_NOTIFICATION);
        // Swiping the notification sends ACTION_REMOVED_NOTIFICATION back to this service with the
        // device id.
        builder.setDeleteIntent(PendingIntent.getService(context, deviceId.hashCode() + REQUEST_CODE_DELETE_INTENT, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent appIntent = new Intent("com.torvilor.android.AudioStreamActionReceiver.ACTION_RUN_APP");
        // Tapping the notification body broadcasts an action that opens the app. It carries no
        // device id.
        builder.setContentIntent(PendingIntent.getBroadcast(context, deviceId.hashCode() + REQUEST_CODE_CONTENT_INTENT, appIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        Intent intent = new Intent(context, AudioStreamService.class);
        // The button toggles the state. When a paused device was always-listening, ACTION_PLAY
        // carries that flag so playing again restores it.
        intent.setAction(isPlaying ? ACTION_PAUSE : ACTION_PLAY);
        if (!isPlaying && isAlwaysListening) {
            intent.putExtra(BUNDLE_ALWAYS_LISTENING, true);
        }
        intent.putExtra("com.torvilor.android.CAMERA_ID", deviceId);

        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.audio_streaming_notification);
        notificationView.setImageViewResource(R.id.button_play_pause, isPlaying ? R.drawable.ic_bbc_playlist_pause : R.drawable.ic_bbc_playlist_play);
        notificationView.setTextViewText(R.id.text, text);
        PendingIntent playButtonIntent =
                PendingIntent.getService(
                        context,
                        deviceId.hashCode() + REQUEST_CODE_PLAY_PAUSE_INTENT,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.button_play_pause, playButtonIntent);
        builder.setContent(notificationView);

        return builder.getNotification();
    }

    private void hideNotification(String deviceId) {
        NotificationManager mNotificationManager =
                (NotificationManager) AppSingleton.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(deviceId.hashCode());
    }

    private void showAllNotifications() {
        for (String deviceId : mStreamModels.keySet()) {
            showNotification(deviceId);
        }
    }

    private void hideAllNotifications() {
        // Cancels by the same hash ids used when posting. The models themselves are left in place.
        if (!mStreamModels.keySet().isEmpty()) {
            NotificationManager mNotificationManager =
                    (NotificationManager) AppSingleton.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            for (String deviceId : mStreamModels.keySet()) {
                mNotificationManager.cancel(deviceId.hashCode());
            }
        }
    }

    /**
     * If the user hides app from multitasking menu,
     * stop the playing streams except for always listening ones
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // A full stop (false,false) removes the model, clears pending and hides the notification.
        // Always-listening streams keep playing.
        for (String deviceId : mStreamModels.keySet()) {
            StreamModel model = mStreamModels.get(deviceId);
            if (model != null && model.isAlwaysListening()) {
                continue;
            }
            stop(deviceId, false, false);
        }
    }

    /**
     * Unlike stop, this does not notify SSE listeners or call updateNotification, since the
     * notification is already gone.
     */
    private void onNotificationRemoved(String deviceId) {
        StreamUtils.getInstance().setAlwaysListening(deviceId, false);
        clearStreamModel(deviceId);
        StreamUtils.getInstance().stop(deviceId);
    }

    /**
     * Reloads devices, camera properties and saved models from the database, then replays each
     * saved model for cameras DeviceUtils knows. Models for unknown devices stay in the map but
     * are not started.
     */
    private void restoreState() {
        DatabaseModelController dmc = new DatabaseModelController();
        dmc.restoreDevices();
        dmc.restoreCamerasProperties();
        Set<StreamModel> models = dmc.getSavedStreamModels();
        dmc.CloseDatabase();

        // An empty saved set leaves the current map untouched.
        if (!models.isEmpty()) {
            mStreamModels.clear();
            for (StreamModel model : models) {
                mStreamModels.put(model.getDeviceId(), model);
            }

            for (CameraInfo cameraInfo : DeviceUtils.getInstance().getDevices(CameraInfo.class)) {
                if (mStreamModels.containsKey(cameraInfo.getDeviceId())) {
                    StreamModel model = mStreamModels.get(cameraInfo.getDeviceId());
                    // Re-saving the model also refreshes the foreground state, the notification
                    // and audio focus for it.
                    onStreamModelChanged(model.getDeviceId(), model);

                    switch (model.getState()) {
                        case PLAYING:
                            // A model saved as PLAYING is restarted when allowed. Otherwise it
                            // waits in the pending set for a network or resume event.
                            if (canStartStream()) {
                                start(cameraInfo.getDeviceId(), model.isAlwaysListening());
                            } else {
                                mPendingSessions.add(cameraInfo.getDeviceId());
                            }
                            break;
                        case PAUSED:
                            StreamUtils.getInstance().setAlwaysListening(cameraInfo.getDeviceId(), model.isAlwaysListening());
                            break;
                    }
                } else {
                    // Cameras without a saved model lose any always-listening flag left in
                    // StreamUtils.
                    StreamUtils.getInstance().setAlwaysListening(cameraInfo.getDeviceId(), false);
                }
            }
        }
    }

    private void setBackground(boolean isBackground) {
        // Nothing happens unless the mode actually flips, so repeated ACTION_BACKGROUND intents
        // are cheap.
        boolean isChanged = isBackground != this.isBackground;
        this.isBackground = isBackground;
        if (isChanged) {
            updateForeground();
            if (isBackground) {
                showAllNotifications();
            } else {
                // On returning to the foreground, paused or pending devices that are not
                // always-listening are fully stopped, which also removes them from pending. Only
                // always-listening pending devices are left for startAllPending to restart.
                Stream.of(mStreamModels.keySet())
                        .filter(deviceId -> mStreamModels.get(deviceId).getState() == StreamModel.State.PAUSED || mPendingSessions.contains(deviceId))
                        .filterNot(deviceId -> StreamUtils.getInstance().isAlwaysListening(deviceId))
                        .forEach(deviceId -> stop(deviceId, false, false));
                hideAllNotifications();
                startAllPending();
            }
        }
    }

    private void updateForeground() {
        if (isBackground) {
            // The current foreground device is kept while it still exists and plays. Otherwise the
            // first PLAYING model found is chosen, or null if none is playing.
            if (mForegroundNotificationDeviceId == null || !mStreamModels.containsKey(mForegroundNotificationDeviceId) || mStreamModels.get(mForegroundNotificationDeviceId).getState() != StreamModel.State.PLAYING) {
                mForegroundNotificationDeviceId = findPlayingDeviceId();
            }

            if (mForegroundNotificationDeviceId != null) {
                Notification notification = createNotification(mForegroundNotificationDeviceId);
                if (notification != null) {
                    startForeground(mForegroundNotificationDeviceId.hashCode(), notification);
                }
            } else {
                // Passing false leaves the last notification posted while the service drops
                // foreground priority.
                stopForeground(false);
            }
        } else {
            mForegroundNotificationDeviceId = null;
            stopForeground(false);
        }
    }

    /**
     * A null model means the device was removed, so its saved row is deleted. The database is
     * opened and closed on every call.
     */
    private void onStreamModelChanged(String deviceId, StreamModel model) {
        Log.d(TAG, deviceId + ": " + model);
        DatabaseModelController dmc = new DatabaseModelController();
        if (model != null) {
            dmc.saveStreamModel(deviceId, model);
        } else {
            dmc.removeStreamModel(deviceId);
        }
        dmc.CloseDatabase();
        updateForeground();
        updateNotification(deviceId);
        // Audio focus is held exactly while at least one model is PLAYING.
        setAudioFocusEnabled(hasPlayingStreams());
    }

    @Override
    public void onConnectionChanged(ConnectionStatus connState) {
        isNetworkAvailable = !connState.isNoConnectivity();
        // Pending sessions are retried on every connectivity change. canStartStream lets them
        // through only when connected and no call is active.
        startAllPending();
    }

    final void startAllPending() {
        if (canStartStream()) {
            // The loop runs over a snapshot of the set, and start removes each id as it goes. A
            // pending device without a model starts without always-listening.
            for (String deviceId : mPendingSessions) {
                StreamModel model = mStreamModels.get(deviceId);
                start(deviceId, model != null && model.isAlwaysListening());
            }
        }
    }

    private boolean canStartStream() {
        return !isSuspended && isNetworkAvailable;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConnectionChangeReceiver.removeConnectionChangeListener(this);
    }

    private void setAudioFocusEnabled(boolean isEnabled) {
        if (isEnabled != isAudioFocusEnabled) {
            isAudioFocusEnabled = isEnabled;
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (isEnabled) {
                // Requests permanent focus on the music stream. The listener above then receives
                // the later loss and gain events.
                audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } else {
                audioManager.abandonAudioFocus(mAudioFocusListener);
            }
        }
    }

    @Nullable
    private String findPlayingDeviceId() {
        // Iteration order of the concurrent map is unspecified, so with several playing devices
        // any one of them may be picked.
        return Stream.of(mStreamModels.values()).filter(model -> model.getState() == StreamModel.State.PLAYING).map(StreamModel::getDeviceId).findFirst().orElse(null);
    }

    private boolean hasPlayingStreams() {
        return Stream.of(mStreamModels.values()).anyMatch(model -> model.getState() == StreamModel.State.PLAYING);
    }

    /**
     * Every session is set to duck volume or 100. A session is muted only if it is not already
     * muted, and is recorded in that case. Unmuting happens only for recorded sessions. For
     * example, during push-to-talk on A, session B is muted and recorded, and it is unmuted once
     * push-to-talk ends.
     */
    final void updateVolume() {
        for (StreamSession session : StreamUtils.getInstance().getSessions().values()) {
            if (shouldDuck()) {
                session.setVolume(VOLUME_DUCK);
            } else {
                session.setVolume(100);
            }

            if (shouldMute(session.getDeviceId()) && !session.isMuted()) {
                session.setMuted(true);
                mVolumeAdjustedSessions.add(session.getDeviceId());
            } else if (!shouldMute(session.getDeviceId()) && mVolumeAdjustedSessions.contains(session.getDeviceId())) {
                session.setMuted(false);
                mVolumeAdjustedSessions.remove(session.getDeviceId());
            }
        }
    }

    private boolean shouldMute(String deviceId) {
        // True for every session except the push-to-talk device while push-to-talk is active, and
        // for all sessions during a transient focus loss.
        return (StreamUtils.getInstance().getPttDeviceId() != null && !StreamUtils.getInstance().getPttDeviceId().equals(deviceId)) || isAudioFocusLossRequested;
    }

    private boolean shouldDuck() {
        return isAudioFocusDuckRequested;
    }

    private void setStreamModelState(String deviceId, StreamModel.State state) {
        // A null state is treated as a request to remove the model.
        if (state == null) {
            clearStreamModel(deviceId);
            return;
        }

        boolean isChanged;
        StreamModel model = mStreamModels.get(deviceId);
        if (model == null) {
            model = new StreamModel(deviceId, state);
            mStreamModels.put(deviceId, model);
            // Creating a model always counts as a change. An existing model counts only if its
            // state differs, which avoids needless database writes and notification updates.
            isChanged = true;
        } else {
            isChanged = model.getState() != state;
            model.setState(state);
        }

        if (isChanged) {
            onStreamModelChanged(deviceId, model);
        }
    }

    private void setStreamModelAlwaysListening(String deviceId, boolean isAlwaysListening) {
        StreamModel model = mStreamModels.get(deviceId);
        // Does nothing for a device without a model. The flag is only updated on a model that
        // already exists.
        if (model != null && model.isAlwaysListening() != isAlwaysListening) {
            model.setAlwaysListening(isAlwaysListening);
            onStreamModelChanged(deviceId, model);
        }
    }

    private void clearStreamModel(String deviceId) {
        mStreamModels.remove(deviceId);
        // Always persists the removal and refreshes notifications and focus, even if no model was
        // present.
        onStreamModelChanged(deviceId, null);
    }
}
