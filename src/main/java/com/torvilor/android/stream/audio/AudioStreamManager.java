/*
 * Singleton that keeps a per-device StreamModel (state and always-listening flag) for audio
 * streams. Every change is saved to the database, and the models are restored on the first
 * getInstance. Streams start and stop through StreamUtils. Devices stopped for suspension, focus
 * loss or a paused display go into pendingSessions, and startAllPending restarts them once
 * canStartStream allows. Each model change recomputes audio focus and notifications: the
 * foreground AudioStreamService gets an update or stop intent, and paused always-listening models
 * get direct notifications. Focus callbacks and push-to-talk changes adjust volume and muting on
 * all sessions.
 */
package com.torvilor.android.stream.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.stream.IjkStreamSession;
import com.torvilor.android.stream.StreamModel;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ConnectionChangeReceiver;
import com.torvilor.android.utils.ConnectionStatus;
import com.torvilor.android.utils.IConnectionChangeListener;
import com.torvilor.android.utils.Preferences;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.compat.ServiceCompat;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class AudioStreamManager implements  IConnectionChangeListener, OnStreamNotificationActionListener, OnAudioStreamActionListener, AudioStreamNotificationManager.OnNotificationStateChangeListener {
    /**
     * Volume applied to every session while a duck is requested; otherwise 100 is used.
     */
    private static final int VOLUME_DUCK = 30;

    private static AudioStreamManager instance; //singleton

    /**
     * Models keyed by device id. A device without a model has no stream tracked here.
     */
    private Map<String, StreamModel> streamModels = new ConcurrentHashMap<>();

    private AudioStreamNotificationManager audioNotificationManager; //audio stream notifications

    /**
     * streaming sessions muted automatically because another device holds push-to-talk
     */
    private CopyOnWriteArraySet<String> volumeAdjustedSessions = new CopyOnWriteArraySet<>();

    /**
     * sessions waiting to be started, e.g. after suspension, audio focus loss or missing network
     */
    private CopyOnWriteArraySet<String> pendingSessions = new CopyOnWriteArraySet<>();

    /**
     * True while the app is not topmost. Focus loss and notifications only take effect in this
     * state.
     */
    private boolean isBackground;
    private boolean isNetworkAvailable;
    /**
     * Mirrors whether focus is currently requested, so that setAudioFocusEnabled only acts on a
     * change.
     */
    private boolean isAudioFocusEnabled = false;
    private boolean isAudioFocusDuckRequested = false;
    /**
     * Set by focus loss in the background. While set, canStartStream blocks starts until focus is
     * regained.
     */
    private boolean isAudioFocusLossRequested = false;
    private boolean isSuspended;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = focusChange -> {
        Log.d(TAG, "onAudioFocusChange: " + focusChange);
        switch (focusChange){
            // Any kind of focus gain lifts both the duck and loss flags, restores volume and
            // retries pending streams.
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                isAudioFocusLossRequested = false;
                isAudioFocusDuckRequested = false;
                updateVolume();
                startAllPending();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Focus loss is ignored in the foreground. In the background, every stream except
                // the timeline device is stopped, its model kept as PAUSED and its id queued as
                // pending.
                if(isBackground) {
                    Stream.of(streamModels.keySet())
                            .filterNot(id -> id.equals(StreamUtils.getInstance().getTimelineId()))
                            .forEach(deviceId -> stop(deviceId, true, true));
                    isAudioFocusLossRequested = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking only lowers volume; streams keep playing.
                isAudioFocusDuckRequested = true;
                updateVolume();
                break;
        }
    };

    public static AudioStreamManager getInstance(){
        // The instance is assigned before restoreState runs. restoreState reaches
        // clearUnusedNotifications, which calls getInstance, and this ordering stops that call
        // from building a second manager.
        if(instance == null){
            instance = new AudioStreamManager();
            instance.restoreState();
        }
        return instance;
    }

    private AudioStreamManager() {
        // The initial background and network state are read once here; later changes arrive
        // through setBackground and onConnectionChanged.
        isBackground = !VuezoneModel.IsAppTopMost();
        isNetworkAvailable = !ConnectionChangeReceiver.getConnectionStatus().isNoConnectivity();
        audioNotificationManager = new AudioStreamNotificationManager(AppSingleton.getInstance());
        // Notification ids shown in an earlier run are handed back to the notification manager
        // from preferences.
        audioNotificationManager.setDisplayingDeviceIds(Preferences.getAudioStreamDisplayingDeviceIds());
        audioNotificationManager.setNotificationStateChangeListener(this);
        ConnectionChangeReceiver.addConnectionChangeListener(this);
    }

    /**
     * Set manager state to be suspended and stop all streams
     * or set it to not be suspended and start pending streams
     *
     * @param suspended true to suspend and stop all streams
     */
    public void setSuspended(boolean suspended){
        // Repeated calls with the same value do nothing. Suspending stops all streams but keeps
        // their models and queues them as pending; resuming retries the queue.
        if(isSuspended != suspended) {
            isSuspended = suspended;
            if(suspended)
                stopAll(true, true);
            else startAllPending();
        }
    }

    private IjkStreamSession start(String deviceId){
        Log.d(TAG, "start: " + deviceId);
        // A started device is no longer pending, whatever triggered the start.
        pendingSessions.remove(deviceId);
        final boolean isAlwaysListening = streamModels.get(deviceId) != null && streamModels.get(deviceId).isAlwaysListening();
        // The model's always-listening flag is pushed into StreamUtils before starting. Without a
        // model the flag is false.
        StreamUtils.getInstance().setAlwaysListening(deviceId, isAlwaysListening);
        IjkStreamSession session = (IjkStreamSession) StreamUtils.getInstance().start(deviceId);
        // Creates a PLAYING model if none exists, then reapplies the flag so both are saved.
        setStreamModelState(deviceId, StreamModel.State.PLAYING);
        setStreamModelAlwaysListening(deviceId, isAlwaysListening);
        return session;
    }

    private void stopAll(boolean keepModels, boolean displayPausedStream){
        for (String deviceId : streamModels.keySet()) {
            stop(deviceId, keepModels, displayPausedStream);
        }
    }

    private void stop(String deviceId, boolean keepModel, boolean displayPausedStream){
        Log.d(TAG, "stop: " + deviceId);
        // There are three outcomes. displayPausedStream marks the model PAUSED and queues it.
        // keepModel alone marks it PAUSED without queueing. With neither, always-listening is
        // turned off and the model is deleted. The session is stopped in every case.
        if(displayPausedStream) pendingSessions.add(deviceId);
        else pendingSessions.remove(deviceId);
        if(keepModel || displayPausedStream)
            setStreamModelState(deviceId, StreamModel.State.PAUSED);
        else {
            StreamUtils.getInstance().setAlwaysListening(deviceId, false);
            clearStreamModel(deviceId);
        }
        StreamUtils.getInstance().stop(deviceId);
    }

    private void restoreState(){
        DatabaseModelController controller = new DatabaseModelController();
        // Devices and camera properties are restored first so that getDevices below returns the
        // saved cameras.
        controller.restoreDevices();
        controller.restoreCamerasProperties();

        final Set<StreamModel> savedStreamModels = controller.getSavedStreamModels();
        controller.CloseDatabase();

        // With nothing saved, the in-memory models are left as they are, and only focus and
        // notifications are recomputed.
        if(!savedStreamModels.isEmpty()) {
            streamModels.clear();
            for(StreamModel model : savedStreamModels){
                streamModels.put(model.getDeviceId(), model);
                StreamUtils.getInstance().setAlwaysListening(model.getDeviceId(), model.isAlwaysListening());
            }
            // Only models whose device is a known camera are started or queued. Saved models for
            // other devices stay in the map untouched, and cameras without a model get
            // always-listening turned off.
            for(CameraInfo camera : DeviceUtils.getInstance().getDevices(CameraInfo.class)) {
                if(streamModels.containsKey(camera.getDeviceId())) {
                    StreamModel model = streamModels.get(camera.getDeviceId());
                    switch (model.getState()) {
                        case PLAYING:
                            final TelephonyManager telephony = (TelephonyManager) AppSingleton.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                            // A PLAYING model restarts at once only if the phone is idle and the
                            // network is up; otherwise it waits in pendingSessions.
                            if (telephony != null && telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE && isNetworkAvailable)
                                start(camera.getDeviceId());
                            else
                                pendingSessions.add(camera.getDeviceId());
                            break;
                        case PAUSED:
                            StreamUtils.getInstance().setAlwaysListening(camera.getDeviceId(), model.isAlwaysListening());
                            break;
                    }
                } else {
                    StreamUtils.getInstance().setAlwaysListening(camera.getDeviceId(), false);
                }
            }
        }

        setAudioFocusEnabled(isAudioFocusShouldBeEnabled());
        updateNotifications();
    }

    private void onStreamModelChanged(String deviceId, StreamModel model){
        Log.d(TAG, deviceId + ": " + model);
        DatabaseModelController controller = new DatabaseModelController();
        // A null model deletes the saved row. Each change opens and closes its own database
        // controller.
        if(model != null)
            controller.saveStreamModel(deviceId, model);
        else
            controller.removeStreamModel(deviceId);
        controller.CloseDatabase();
        setAudioFocusEnabled(isAudioFocusShouldBeEnabled());
        updateNotifications();
    }

    private boolean canStartStream(){
        return !isSuspended && !isAudioFocusLossRequested && isNetworkAvailable;
    }

    private void setAudioFocusEnabled(boolean enabled){
        // Skips repeat requests so focus is requested or abandoned once per transition.
        if(enabled == isAudioFocusEnabled) return;
        isAudioFocusEnabled = enabled;
        final AudioManager audioManager = (AudioManager) AppSingleton.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if(audioManager == null) return;
        if(enabled) audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        else audioManager.abandonAudioFocus(mAudioFocusListener);
    }

    /**
     * Focus is wanted while any model is PLAYING or any device is still pending restart.
     */
    private boolean isAudioFocusShouldBeEnabled(){
        return Stream.of(streamModels.values()).anyMatch(model -> model.getState() == StreamModel.State.PLAYING)
                || !pendingSessions.isEmpty();
    }

    private void updateVolume(){
        // Runs over every StreamUtils session, not only those with models here, and sets each to
        // 30 or 100.
        for(BasePlayerSession session : StreamUtils.getInstance().getSessions().values()){
            if(shouldDuck()){
                session.setVolume(VOLUME_DUCK);
            } else {
                session.setVolume(100);
            }

            // Example: with device A holding push-to-talk, session B is muted and recorded. When
            // push-to-talk ends or moves to B, B is unmuted and removed from the set. A session
            // that was already muted is never recorded.
            if(shouldMute(session.getDeviceId()) && !session.isMuted()){
                session.setMuted(true);
                volumeAdjustedSessions.add(session.getDeviceId());
            } else if(!shouldMute(session.getDeviceId()) && volumeAdjustedSessions.contains(session.getDeviceId())) {
                session.setMuted(false);
                volumeAdjustedSessions.remove(session.getDeviceId());
            }
        }
    }

    private boolean shouldMute(String deviceId){
        // Without a push-to-talk device, no session is muted.
        return StreamUtils.getInstance().getPttDeviceId() != null
                && !StreamUtils.getInstance().getPttDeviceId().equals(deviceId);
    }

    private boolean shouldDuck(){
        return isAudioFocusDuckRequested;
    }

    /**
     * A null state deletes the model instead. A new model always counts as a change, and an
     * existing one only when its state differs, so saving and notification updates run only on
     * real changes.
     */
    private void setStreamModelState(String deviceId, StreamModel.State state){
        if(state == null) clearStreamModel(deviceId);
        else {
            StreamModel model = streamModels.get(deviceId);
            boolean isChanged = true;

            if (model == null) {
                model = new StreamModel(deviceId, state);
                streamModels.put(deviceId, model);
            } else {
                isChanged = model.getState() != state;
                model.setState(state);
            }

            if (isChanged) onStreamModelChanged(deviceId, model);
        }
    }

    /**
     * Only changes an existing model, and only when the flag actually differs.
     */
    private void setStreamModelAlwaysListening(String deviceId, boolean isListening){
        StreamModel model = streamModels.get(deviceId);
        if(model != null && model.isAlwaysListening() != isListening) {
            model.setAlwaysListening(isListening);
            onStreamModelChanged(deviceId, model);
        }
    }

    private void clearStreamModel(String deviceId){
        streamModels.remove(deviceId);
        onStreamModelChanged(deviceId, null);
    }

    private void startAllPending(){
        // Nothing starts while suspended, after background focus loss or offline. The
        // copy-on-write set iterates over a snapshot, so start removing each id does not disturb
        // the loop.
        if(canStartStream())
            for (String deviceId : pendingSessions) {
                start(deviceId);
            }
    }

    /**
     * Set manager state to be background and starts or stops streams appropriately
     *
     * @param isBackground should set streams manager to be in background
     */
    public void setBackground(boolean isBackground){
        // Notifications are recomputed on both transitions. On return to the foreground, paused or
        // pending streams that are not always-listening are stopped and forgotten, and the
        // remaining pending ones are restarted.
        if(this.isBackground != isBackground) {
            this.isBackground = isBackground;
            updateNotifications();
            if(!isBackground) {
                Stream.of(streamModels.keySet())
                        .filter(deviceId ->
                                streamModels.get(deviceId).getState() == StreamModel.State.PAUSED
                                        || pendingSessions.contains(deviceId))
                        .filterNot(deviceId -> StreamUtils.getInstance().isAlwaysListening(deviceId))
                        .forEach(deviceId -> stop(deviceId, false, false));
                startAllPending();
            }
        }
    }

    private void updateNotifications(){
        Intent intent = new Intent(AppSingleton.getInstance(), AudioStreamService.class);
        // The service is told to stop when no model is background, always-listening and PLAYING;
        // otherwise it refreshes its notifications. It is started as a foreground service either
        // way.
        if(Stream.of(streamModels.values()).noneMatch(this::shouldDisplayNotificationToService))
            intent.setAction("com.torvilor.android.AudioStreamService.ACTION_STOP");
        else
            intent.setAction("com.torvilor.android.AudioStreamService.ACTION_UPDATE_NOTIFICATIONS");
        ServiceCompat.startForegroundService(AppSingleton.getInstance(), intent);

        // Always-listening models shown in the background but not playing get their notification
        // from the manager directly instead of the service.
        Stream.of(streamModels.values())
                .filter(this::shouldDisplayNotification)
                .filterNot(this::shouldDisplayNotificationToService)
                .forEach(
                        model -> audioNotificationManager.notify(model, audioNotificationManager.getNotificationId(model.getDeviceId()))
        );
        clearUnusedNotifications();
    }

    void clearUnusedNotifications(){
        // Cancels every notification except those for always-listening models while in the
        // background.
        getInstance().getAudioNotificationManager()
                .cancelAllExcept(
                        Stream.of(streamModels.values())
                                .filter(this::shouldDisplayNotification)
                                .map(StreamModel::getDeviceId)
                                .toList()
                );
    }

    private boolean shouldDisplayNotification(StreamModel model){
        // Notifications exist only in the background and only for always-listening devices.
        return isBackground && model.isAlwaysListening();
    }

    /**
     * Models the foreground service shows: background, always-listening and PLAYING.
     */
    List<StreamModel> getStreamModelsForService(){
        return Stream.of(streamModels.values()).filter(this::shouldDisplayNotificationToService).toList();
    }

    private boolean shouldDisplayNotificationToService(StreamModel model){
        return shouldDisplayNotification(model) && model.getState() == StreamModel.State.PLAYING;
    }

    public AudioStreamNotificationManager getAudioNotificationManager() {
        return audioNotificationManager;
    }

    //IConnectionChangeListener
    @Override
    public void onConnectionChanged(ConnectionStatus connectionStatus) {
        isNetworkAvailable = !connectionStatus.isNoConnectivity();
        // Every connectivity change retries the pending queue; canStartStream rejects it while
        // offline.
        startAllPending();
    }

    //OnStreamNotificationActionListener
    @Override
    public void onStreamNotificationPlay(String deviceId) {
        start(deviceId);
    }

    @Override
    public void onStreamNotificationPause(String deviceId) {
        // A pause from the notification keeps the model PAUSED but does not queue it, so it is not
        // restarted automatically.
        stop(deviceId, true, false);
    }

    @Override
    public void onStreamNotificationRemoved(String deviceId) {
        // Removing the notification forgets the device entirely: the flag is turned off, the model
        // is deleted and the stream is stopped.
        StreamUtils.getInstance().setAlwaysListening(deviceId, false);
        clearStreamModel(deviceId);
        StreamUtils.getInstance().stop(deviceId);
        audioNotificationManager.onNotificationRemoved(deviceId);
    }

    @Override
    public void onTaskRemoved() {
        for (String deviceId : streamModels.keySet()) {
            final StreamModel model = streamModels.get(deviceId);
            // Always-listening streams survive task removal. Other streams are stopped and their
            // models deleted.
            if(model == null || !model.isAlwaysListening())
                stop(deviceId, false, false);
        }
    }

    //OnAudioStreamActionListener
    @Override
    public void onAudioStreamPlay(String deviceId) {
        // Mirrors a stream started elsewhere into its model, taking the always-listening flag from
        // StreamUtils.
        setStreamModelState(deviceId, StreamModel.State.PLAYING);
        setStreamModelAlwaysListening(deviceId, StreamUtils.getInstance().isAlwaysListening(deviceId));
    }

    @Override
    public void onAudioStreamStop(String deviceId) {
        // Stops made by this manager mark the model PAUSED or queue it first, so those models are
        // kept. Any other stop of a tracked stream deletes its model.
        if(deviceId != null && streamModels.get(deviceId) != null
                && streamModels.get(deviceId).getState() != StreamModel.State.PAUSED
                && !pendingSessions.contains(deviceId)){
            Log.d(TAG, "Clearing: " + streamModels.get(deviceId));
            clearStreamModel(deviceId);
        }
    }

    @Override
    public void onPttDeviceChange(String deviceId) {
        updateVolume();
    }

    @Override
    public void onManualVolumeChange(String deviceId) {
        // After a manual volume change, the device is no longer auto-unmuted by updateVolume.
        if(deviceId != null)
            volumeAdjustedSessions.remove(deviceId);
    }

    @Override
    public void onNotificationDisplayed(String deviceId) {
        // The displayed ids are saved on every show and remove, so a new manager can restore them
        // in its constructor.
        storeDisplayingDeviceIds(audioNotificationManager.getDisplayingDeviceIds());
    }

    @Override
    public void onNotificationRemoved(String deviceId) {
        storeDisplayingDeviceIds(audioNotificationManager.getDisplayingDeviceIds());
    }

    private void storeDisplayingDeviceIds(Set<String> deviceIds){
        Preferences.setAudioStreamDisplayingDeviceIds(deviceIds);
    }

    private static final String TAG = "AudioStreamManager";
}
