/*
 * Keeps a local mirror of one base station's audio player (playlist, playback status, current
 * track id, position, shuffle, loop mode and sleep timer) and turns player UI events into HTTP
 * requests to that base station. JSON from the device or from request responses goes through
 * parseJsonResponseObject, which splits it into playlist, config and status sections and then
 * sends an IS notification for the audioPlayback resource. Play, pause, playTrack, shuffle, repeat
 * and volume change local state before the request goes out and undo it in the request's failure
 * callback. In every request callback here, onHttpFinished without success is routed into
 * onHttpSSEFailed, so failed and unfinished requests share one path. UI events arrive through the
 * SoundPlayerActionListener methods, are acted on here first and are then forwarded to an optional
 * listener, while volume lives on the camera entry found for the base station's device id.
 */
package com.torvilor.android.soundplayer;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundPlayerController implements SoundPlayerActionListener {
    private static final String TAG = SoundPlayerController.class.getSimpleName();
    /**
     * The same list instance is kept for the controller's lifetime; parsing clears and refills it,
     * so a reference handed out by getPlaylist keeps showing the current playlist.
     */
    private ArrayList<Sound> playlist = new ArrayList<>();
    /**
     * Null means no track is set, in which case getCurrentSound falls back to the first playlist
     * entry and getCurrentSoundNumber reports 1.
     */
    private String trackId;
    private BaseStation baseStation;
    /**
     * Null until a status is parsed or setStatus is called; isPlaying treats null as not playing.
     */
    private SoundPlaybackStatus status;
    private SoundPlayerActionListener mActionListener;
    private boolean isShuffleEnabled = false;
    /**
     * Absolute wall-clock time in milliseconds at which the sleep timer fires; 0 means the timer
     * is off.
     */
    private long sleepTime = 0;
    /**
     * Can be null when no camera is registered for the base station's device id; getVolume and
     * setVolume check for that.
     */
    private CameraInfo cameraInfo;
    private int position = 0;
    /**
     * System.currentTimeMillis() at the last position change, read by
     * timeElapsedFromPositionUpdate; both setPosition and the parsers stamp it together with
     * position.
     */
    private long positionUpdatedTime = 0;
    /**
     * Null until a config with a recognised loopbackMode arrives or repeat is set; only
     * singleTrack counts as repeat.
     */
    private SoundLoopbackMode loopbackMode;


    /**
     * The base station must not be null, because its device id is read here to look up the
     * matching camera entry.
     */
    public SoundPlayerController(BaseStation bs) {
        baseStation = bs;
        cameraInfo = DeviceUtils.getInstance().getCamera(bs.getDeviceId());
    }


    public void setActionListener(SoundPlayerActionListener mActionListener) {
        this.mActionListener = mActionListener;
    }

    public SoundPlayerActionListener getActionListener() {
        return mActionListener;
    }

    /**
     * Each section is parsed in its own try, so a malformed playlist does not stop config or
     * status from being read, and absent keys leave the matching state as it was. The notification
     * at the end is sent once per call, even when every section failed or none was present.
     */
    public void parseJsonResponseObject(JSONObject jsonObject) {
        if (jsonObject.has("playlist"))
            try {
                parseJsonResponseObjectPlaylist(jsonObject.getJSONArray("playlist"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (jsonObject.has("config")) {
            try {
                parseJsonResponseObjectConfig(jsonObject.getJSONObject("config"));
            } catch (JSONException e) {
                Log.e(TAG, "Exception while parsing config");
                e.printStackTrace();
            }
        }
        if (jsonObject.has("status")) {
            try {
                parseJsonResponseObjectStatus(jsonObject.getJSONObject("status"));
            } catch (JSONException e) {
                Log.e(TAG, "Exception while parsing status");
                e.printStackTrace();
            }
        }
        sendAudioPlaybackNotification();
    }

    public void parseJsonResponseObjectPlaylist(JSONArray jsonPlaylist) {
        try {
            // The new list is built completely before playlist is touched, so a JSONException part
            // way through leaves the old playlist intact.
            ArrayList<Sound> parsedPlaylist = new ArrayList<>(jsonPlaylist.length());
            for (int i = 0; i < jsonPlaylist.length(); i++) {
                Sound s = new Sound(jsonPlaylist.getJSONObject(i));
                //Reuse an existing sound with the same id
                Sound same = getSound(s.getId());
                // getSound still searches the old playlist here because it is only cleared after
                // the loop. Reusing means the incoming JSON for a known id is dropped: a sound
                // renamed locally to "Rain" keeps that title even if its entry in the new JSON
                // carries another; a repeated id in the JSON yields two references to one object.
                if (same != null) {
                    parsedPlaylist.add(same);
                }
                //If sound is not found, use the parsed one
                else {
                    parsedPlaylist.add(s);
                }
            }
            //Clear and add all to keep the same list reference
            playlist.clear();
            playlist.addAll(parsedPlaylist);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Exception while parsing playlist");
        }
    }

    public void parseJsonResponseObjectConfig(JSONObject jsonObject) {
        try {
            if (jsonObject.has("loopbackMode")) {
                try {
                    // valueOf needs the exact enum constant name; an unknown value is logged and
                    // the previous loopbackMode is kept.
                    loopbackMode = SoundLoopbackMode.valueOf(jsonObject.getString("loopbackMode"));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Unknown loopbackMode: " + jsonObject.getString("loopbackMode"));
                }
            }
            if (jsonObject.has("shuffleActive")) {
                isShuffleEnabled = jsonObject.getBoolean("shuffleActive");
            }
            //sleepTimeRel is relative in seconds, 0 disables the timer
            if (jsonObject.has("sleepTimeRel")) {
                // When both keys are present only sleepTimeRel is read. In the absolute branch the
                // value is seconds since the epoch, so a sleepTime of 120 becomes 120000 ms.
                long sleepTimeRel = jsonObject.getLong("sleepTimeRel");
                if (sleepTimeRel == 0) {
                    sleepTime = 0;
                } else {
                    // Example: sleepTimeRel 600 gives the current time plus 600000 ms, so the
                    // timer fires ten minutes from now.
                    sleepTime = System.currentTimeMillis() + sleepTimeRel * 1000;
                }
            }
            //otherwise sleepTime is an absolute time in seconds
            else if (jsonObject.has("sleepTime")) {
                // convert s to ms
                sleepTime = jsonObject.getLong("sleepTime") * 1000;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Exception while parsing status");
        }
    }

    public void parseJsonResponseObjectStatus(JSONObject statusObject) {
        try {
            if (statusObject.has("status")) {
                try {
                    // As with loopbackMode, a status string that matches no enum constant is
                    // logged and the previous status stays.
                    status = SoundPlaybackStatus.valueOf(statusObject.getString("status"));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Unknown status: " + statusObject.getString("status"));
                }
            }
            if (statusObject.has("trackId")) {
                String newTrackId = statusObject.getString("trackId");
                // A null current trackId counts as different, so the first track id ever received
                // also resets the position.
                if (!newTrackId.equals(trackId)) {
                    // a different track starts from position zero
                    setPosition(0);
                }
                trackId = newTrackId;

            }
            // Read after the track id check, so a position sent together with a new track id
            // overrides the reset to zero: trackId "b" with position 30 ends at 30, not 0.
            if (statusObject.has("position")) {
                position = statusObject.getInt("position");
                positionUpdatedTime = System.currentTimeMillis();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Exception while parsing status");
        }
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes the controller's
     * playlist.
     */
    public ArrayList<Sound> getPlaylist() {
        return playlist;
    }

    public String getTrackId() {
        return trackId;
    }

    public SoundPlaybackStatus getStatus() {
        return status;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
        positionUpdatedTime = System.currentTimeMillis();
    }

    public SoundLoopbackMode getLoopbackMode() {
        return loopbackMode;
    }

    /**
     * If exists return sound by id
     *
     * @param trackId id of the sound
     * @return sound or null
     */
    public Sound getSound(String trackId) {
        // Exact, case-sensitive match; when ids repeat, the first sound in playlist order is
        // returned.
        if (trackId != null) {
            for (Sound sound : playlist) {
                if (sound.getId().equals(trackId)) {
                    return sound;
                }
            }
        }
        return null;
    }

    /**
     * Returns the sound at the given index of the playlist
     *
     * @param index
     * @return sound or null
     */
    public Sound getSound(int index) {
        if (index < playlist.size()) {
            return playlist.get(index);
        }
        return null;
    }

    /**
     * Returns the sound of the current track id, or the first sound when no track id is set
     *
     * @return currentSound
     */
    public Sound getCurrentSound() {

        // A track id that is set but missing from the playlist gives null here rather than falling
        // back to the first sound.
        if (trackId != null) {
            return getSound(trackId);
        } else if (!playlist.isEmpty()) {
            return getSound(0);
        }
        return null;
    }

    /**
     * Gives the 1-based place of the first sound with this id, e.g. 1 for list index 0 and 3 for
     * index 2, or -1 when the id is null or absent.
     */
    public int getSoundNumber(String trackId) {
        if (trackId != null) {
            for (int i = 0; i < playlist.size(); i++) {
                if (playlist.get(i).getId().equals(trackId)) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    public boolean removeSound(String trackId) {
        if (trackId != null) {
            for (Sound sound : playlist) {
                if (sound.getId().equals(trackId)) {
                    // Returning straight after remove ends the for-each before its iterator
                    // advances again, which would throw ConcurrentModificationException.
                    playlist.remove(sound);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean renameSound(String trackId, String newName) {
        if (trackId != null) {
            for (Sound sound : playlist) {
                if (sound.getId().equals(trackId)) {
                    // Only the local Sound object changes and no request is sent; because playlist
                    // parsing reuses objects by id, the new title survives later playlist
                    // refreshes.
                    sound.setTitle(newName);
                    return true;
                }
            }
        }
        return false;
    }

    public void addSound(Sound sound) {
        // Null is ignored; no check is made for a sound with the same id already in the playlist.
        if (sound != null) {
            playlist.add(sound);
        }
    }

    /**
     * Retrieves currentSoundNumber using current sound track id
     *
     * @return 1-based number of the current sound, -1 if not found, or 1 if no track id is set
     */
    public int getCurrentSoundNumber() {
        if (trackId != null) {
            return getSoundNumber(trackId);
        }
        // With no track id this reports 1 even when the playlist is empty.
        return 1;
    }

    public int getPlaylistSize() {
        return playlist.size();
    }

    @Override
    public void onSoundPlayerPlayClicked(boolean isPlay) {
        if (isPlay) {
            // The stored int position is boxed to Integer, so play always sends a position from
            // here, never null.
            play(position);
        } else {
            pause();
        }
        // Forwarding comes after the request was issued, and only when a listener was set; the
        // same order holds in every handler below.
        if (mActionListener != null) {
            mActionListener.onSoundPlayerPlayClicked(isPlay);
        }
    }

    @Override
    public void onSoundPlayerPreviousClicked() {
        // No local state changes before the request; the new track and position arrive only
        // through the response.
        prevTrack();
        if (mActionListener != null) {
            mActionListener.onSoundPlayerPreviousClicked();
        }
    }

    @Override
    public void onSoundPlayerNextClicked() {
        nextTrack();
        if (mActionListener != null) {
            mActionListener.onSoundPlayerNextClicked();
        }
    }

    @Override
    public void onSoundPlayerPlaylistClicked() {
        // Playlist and timer clicks only forward; this controller has no state of its own to
        // change for them.
        if (mActionListener != null) {
            mActionListener.onSoundPlayerPlaylistClicked();
        }
    }

    @Override
    public void onSoundPlayerTimerClicked() {
        if (mActionListener != null) {
            mActionListener.onSoundPlayerTimerClicked();
        }
    }

    @Override
    public void onSoundPlayerShuffleClicked(boolean isShuffleEnabled) {
        // sendShuffleEnabled sends nothing when the value already matches local state, but the
        // listener is still told.
        sendShuffleEnabled(isShuffleEnabled);
        if (mActionListener != null) {
            mActionListener.onSoundPlayerShuffleClicked(isShuffleEnabled);
        }
    }

    @Override
    public void onSoundPlayerRepeatClicked(boolean isRepeatEnabled) {
        sendRepeatEnabled(isRepeatEnabled);
        if (mActionListener != null) {
            mActionListener.onSoundPlayerRepeatClicked(isRepeatEnabled);
        }
    }

    @Override
    public void onSoundPlayerVolumeChanged(int volume) {
        // Local camera state is changed and the notification sent before sendVolume issues the
        // request.
        setVolume(volume);
        sendVolume(volume);
        if (mActionListener != null) {
            mActionListener.onSoundPlayerVolumeChanged(volume);
        }
    }

    @Override
    public void onSoundPlayerMinimized() {
        if (mActionListener != null) {
            mActionListener.onSoundPlayerMinimized();
        }
    }

    @Override
    public void onSoundPlayerMaximized() {
        if (mActionListener != null) {
            mActionListener.onSoundPlayerMaximized();
        }
    }

    @Override
    public void onSoundPlayerProgressChanged(int position) {
        //Update position locally and restart playback from it while playing
        this.position = position;
        positionUpdatedTime = System.currentTimeMillis();
        // A seek while paused only stores the position; the next play click sends it to the
        // device.
        if (isPlaying()) {
            play(position);
        }
        if (mActionListener != null) {
            mActionListener.onSoundPlayerProgressChanged(position);
        }
    }

    public boolean isPlaying() {
        // A null status counts as not playing.
        return status == SoundPlaybackStatus.playing;
    }

    public void play(Integer newPosition) {
        // Status is switched to playing before the request; previousStatus keeps the prior value so a
        // failure can restore it.
        final SoundPlaybackStatus previousStatus = status;
        // A null newPosition leaves the stored position untouched and passes null on to
        // HttpApi.play.
        if (newPosition != null) {
            //Step back one from the very end of the track
            if (getCurrentSound() != null && newPosition == getCurrentSound().getDuration())
                newPosition--;

            // Example: a track of duration 180 with newPosition 180 is sent as 179, while every
            // other value is kept as given; setPosition also stamps positionUpdatedTime.
            setPosition(newPosition);
        }
            // setStatus sends the notification at once, so observers see playing before any
            // response arrives.
            setStatus(SoundPlaybackStatus.playing);
            HttpApi.getInstance().play(newPosition, baseStation, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseObject(JSONObject jsonObject) {
                    Log.d(TAG, "play response: " + jsonObject.toString());
                    if (jsonObject.has("properties")) {
                        try {
                            JSONObject properties = jsonObject.getJSONObject("properties");
                            // When properties holds a nested status object it is a full player
                            // state and goes through the section parser, which also notifies;
                            // otherwise properties itself is read as the status object and no
                            // notification is sent.
                            if (properties.optJSONObject("status") != null) {
                                SoundPlayerController.this.parseJsonResponseObject(properties);
                            } else {
                                parseJsonResponseObjectStatus(properties);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void parseJsonResponseArray(JSONArray jsonArray) {

                }

                @Override
                public void onHttpSSEFailed(boolean requestSent, int responseCode, String error, String otherId) {
                    // previousStatus was captured before the optimistic switch, so the status
                    // shown before the click comes back, null included.
                    Log.d(TAG, "play failed: " + error);
                    //Change status back
                    setStatus(previousStatus);

                }

                @Override
                public void onHttpFinished(boolean success, int responseCode, String error) {
                    if (!success) {
                        // requestSent is reported as false and otherId as null on this path, so
                        // the failure handler undoes the change without any further information
                        // about the request.
                        onHttpSSEFailed(false, responseCode, error, null);
                    }
                }
            });
    }

    public void pause() {
        // Captured before setStatus so the failure callback can restore exactly the earlier value.
        final SoundPlaybackStatus previousStatus = status;
        // Status is switched to paused before the request and restored from previousStatus on failure.
        setStatus(SoundPlaybackStatus.paused);
        HttpApi.getInstance().playbackAction(HttpApi.BS_ACTION.pause, baseStation, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(JSONObject jsonObject) {
                Log.d(TAG, "pause response: " + jsonObject.toString());
                if (jsonObject.has("properties")) {
                    try {
                        JSONObject properties = jsonObject.getJSONObject("properties");
                        // Unlike play, every properties object goes through the section parser, so
                        // a payload without playlist, config or status keys changes nothing but
                        // still sends the notification.
                        SoundPlayerController.this.parseJsonResponseObject(properties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void parseJsonResponseArray(JSONArray jsonArray) {

            }

            @Override
            public void onHttpSSEFailed(boolean requestSent, int responseCode, String error, String otherId) {
                Log.d(TAG, "pause failed: " + error);
                //Change status back
                setStatus(previousStatus);
            }

            @Override
            public void onHttpFinished(boolean success, int responseCode, String error) {
                if (!success) {
                    onHttpSSEFailed(false, responseCode, error, null);
                }
            }
        });
    }

    public void nextTrack() {
        HttpApi.getInstance().playbackAction(HttpApi.BS_ACTION.nextTrack, baseStation, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(JSONObject jsonObject) {
                Log.d(TAG, "nextTrack response: " + jsonObject.toString());
                if (jsonObject.has("properties")) {
                    try {
                        JSONObject properties = jsonObject.getJSONObject("properties");
                        SoundPlayerController.this.parseJsonResponseObject(properties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void parseJsonResponseArray(JSONArray jsonArray) {

            }

            @Override
            public void onHttpSSEFailed(boolean requestSent, int responseCode, String error, String otherId) {
                // Failure only logs, because nothing was changed locally before the request.
                Log.d(TAG, "nextTrack failed: " + error);
            }

            @Override
            public void onHttpFinished(boolean success, int responseCode, String error) {
                if (!success) {
                    onHttpSSEFailed(false, responseCode, error, null);
                }
            }
        });
    }

    public void prevTrack() {
        HttpApi.getInstance().playbackAction(HttpApi.BS_ACTION.prevTrack, baseStation, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(JSONObject jsonObject) {
                Log.d(TAG, "prevTrack response: " + jsonObject.toString());
                if (jsonObject.has("properties")) {
                    try {
                        JSONObject properties = jsonObject.getJSONObject("properties");
                        SoundPlayerController.this.parseJsonResponseObject(properties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void parseJsonResponseArray(JSONArray jsonArray) {

            }

            @Override
            public void onHttpSSEFailed(boolean requestSent, int responseCode, String error, String otherId) {
                Log.d(TAG, "prevTrack failed: " + error);
            }

            @Override
            public void onHttpFinished(boolean success, int responseCode, String error) {
                if (!success) {
                    onHttpSSEFailed(false, responseCode, error, null);
                }
            }
        });
    }

    public void playTrack(final String trackId) {
        // Only ids already in the playlist, matched case-sensitively, are requested; any other id
        // is logged and no request is made.
        if (getSound(trackId) != null) {
            // Kept in a final local so the anonymous callback can restore the earlier id, null
            // included.
            final String finalOldTrackID = this.trackId;
            setTrackId(trackId);
            HttpApi.getInstance().playTrack(trackId, null, baseStation, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseObject(JSONObject jsonObject) {
                    Log.d(TAG, "playTrack response: " + jsonObject.toString());
                    if (jsonObject.has("properties")) {
                        try {
                            JSONObject properties = jsonObject.getJSONObject("properties");
                            SoundPlayerController.this.parseJsonResponseObject(properties);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void parseJsonResponseArray(JSONArray jsonArray) {

                }

                @Override
                public void onHttpSSEFailed(boolean requestSent, int responseCode, String error, String otherId) {
                    //Revert back last id
                    setTrackId(finalOldTrackID);
                    Log.d(TAG, "playTrack failed: " + error);
                }

                @Override
                public void onHttpFinished(boolean success, int responseCode, String error) {
                    if (!success) {
                        onHttpSSEFailed(false, responseCode, error, null);
                    }
                }
            });
        } else {
            Log.e(TAG, "Track " + trackId + " not found to be played");
        }
    }

    public void sendShuffleEnabled(final boolean isShuffleEnabled) {
        //Enable or Disable shuffle
        if (this.isShuffleEnabled != isShuffleEnabled) {
            // Stored without a notification; the change is announced only by the response parse or
            // by the rollback.
            this.isShuffleEnabled = isShuffleEnabled;
            HttpApi.getInstance().setAudioPlaybackConfig(baseStation, null, isShuffleEnabled, null, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseObject(JSONObject jsonObject) {
                    Log.d(TAG, "sendShuffleEnabled response: " + jsonObject.toString());
                    if (jsonObject.has("properties")) {
                        try {
                            JSONObject properties = jsonObject.getJSONObject("properties");
                            SoundPlayerController.this.parseJsonResponseObject(properties);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void parseJsonResponseArray(JSONArray jsonArray) {

                }

                @Override
                public void onHttpSSEFailed(boolean requestSent, int responseCode, String error, String otherId) {
                    // The request is only sent when the value changed, so the negated argument
                    // equals the earlier value: enabling from false restores false, with a
                    // notification.
                    setShuffleEnabled(!isShuffleEnabled);
                    Log.d(TAG, "sendShuffleEnabled failed: " + error);
                }

                @Override
                public void onHttpFinished(boolean success, int responseCode, String error) {
                    if (!success) {
                        onHttpSSEFailed(false, responseCode, error, null);
                    }
                }
            });
        }
    }

    public void sendRepeatEnabled(final boolean isRepeatEnabled) {
        // Compares through isRepeatEnabled, so null and continuous both count as repeat off.
        if (isRepeatEnabled() != isRepeatEnabled) {
            // Set without a notification, as with shuffle; the response parse or the rollback
            // announces it.
            loopbackMode = (isRepeatEnabled ? SoundLoopbackMode.singleTrack : SoundLoopbackMode.continuous);
            HttpApi.getInstance().setAudioPlaybackConfig(baseStation, loopbackMode, null, null, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseObject(JSONObject jsonObject) {
                    Log.d(TAG, "sendRepeatEnabled response: " + jsonObject.toString());
                    if (jsonObject.has("properties")) {
                        try {
                            JSONObject properties = jsonObject.getJSONObject("properties");
                            SoundPlayerController.this.parseJsonResponseObject(properties);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void parseJsonResponseArray(JSONArray jsonArray) {

                }

                @Override
                public void onHttpSSEFailed(boolean requestSent, int responseCode, String error, String otherId) {
                    // The rollback maps through setRepeatEnabled, so a failed enable always lands
                    // on continuous, even when loopbackMode was null before.
                    setRepeatEnabled(!isRepeatEnabled);
                    Log.d(TAG, "sendRepeatEnabled failed: " + error);
                }

                @Override
                public void onHttpFinished(boolean success, int responseCode, String error) {
                    if (!success) {
                        onHttpSSEFailed(false, responseCode, error, null);
                    }
                }
            });
        }
    }

    /**
     * This setter and the three after it each change one value and then send the notification;
     * setPosition and setSleepTime do not notify.
     */
    public void setStatus(SoundPlaybackStatus status) {
        this.status = status;
        sendAudioPlaybackNotification();
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
        sendAudioPlaybackNotification();
    }

    public void setShuffleEnabled(boolean shuffleEnabled) {
        isShuffleEnabled = shuffleEnabled;
        sendAudioPlaybackNotification();
    }

    public void setRepeatEnabled(boolean enabled) {
        this.loopbackMode = (enabled ? SoundLoopbackMode.singleTrack : SoundLoopbackMode.continuous);
        sendAudioPlaybackNotification();
    }

    private void sendAudioPlaybackNotification() {
        // Every parse through parseJsonResponseObject and every notifying setter ends here,
        // announcing that the base station's audioPlayback state changed.
        SseUtils.sendTransactionSseNotification(baseStation,
                HttpApi.BS_RESOURCE.audioPlayback, IBSNotification.ACTION.IS);
    }

    public boolean isShuffleEnabled() {
        return isShuffleEnabled;
    }

    public long getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(long sleepTime) {
        // Expects an absolute time in milliseconds, like the parsed value; no notification is
        // sent.
        this.sleepTime = sleepTime;
    }

    public int getVolume() {
        // A muted speaker reports 0 whatever volume is stored, and so does a controller without a
        // camera entry.
        if (cameraInfo != null) {
            if (cameraInfo.getPropertiesData().isSpeakerMute()) {
                return 0;
            } else {
                return cameraInfo.getPropertiesData().getSpeakerVolume();
            }
        }
        return 0;
    }

    public void sendVolume(final int volume) {
        // Read before the request and kept for the failure callback to restore.
        final int oldVolume = getVolume();
        JSONObject propertiesJson = new JSONObject();
        try {
            JSONObject speakerObject = new JSONObject();
            speakerObject.put("volume", volume);
            //Mute when volume is zero, unmute otherwise
            speakerObject.put("mute", (volume == 0));
            propertiesJson.put("speaker", speakerObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpApi.getInstance().setCamera(propertiesJson, cameraInfo, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(JSONObject jsonObject) {
                Log.d(TAG, "sendVolume response: " + jsonObject.toString());
                if (jsonObject.has("properties")) {
                    try {
                        JSONObject properties = jsonObject.getJSONObject("properties");
                        // The response updates the camera entry directly and sends no
                        // audioPlayback notification.
                        cameraInfo.parsePropertiesJsonObject(properties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void parseJsonResponseArray(JSONArray jsonArray) {

            }

            @Override
            public void onHttpSSEFailed(boolean requestSent, int responseCode, String error, String otherId) {
                // setVolume reapplies the mute rule, so restoring 0 also restores mute.
                setVolume(oldVolume);
                Log.d(TAG, "sendVolume failed: " + error);
            }

            @Override
            public void onHttpFinished(boolean success, int responseCode, String error) {
                if (!success) {
                    onHttpSSEFailed(false, responseCode, error, null);
                }
            }
        });
    }

    public void setVolume(int volume) {
        // Without a camera entry nothing changes and no notification is sent.
        if (cameraInfo != null) {
            cameraInfo.getPropertiesData().setSpeakerVolume(volume);
            // Volume 0 and mute are kept in step, matching what sendVolume asks of the device.
            cameraInfo.getPropertiesData().setSpeakerMute(volume == 0);
            sendAudioPlaybackNotification();
        }
    }

    public long timeElapsedFromPositionUpdate() {
        // If no position was ever set, positionUpdatedTime is 0 and the result is the current
        // epoch time in milliseconds.
        return System.currentTimeMillis() - positionUpdatedTime;
    }

    public long timeLeftBeforeSleep() {
        // 0 means no timer; otherwise the result is milliseconds left, e.g. about 5000 when
        // sleepTime lies five seconds ahead.
        if (sleepTime == 0)
            return 0;

        // Turns negative once the time has passed; sleepTime itself is not cleared here.
        return sleepTime - System.currentTimeMillis();
    }

    public boolean isTimerEnabled() {
        // An expired timer and a disabled one both read as off.
        return timeLeftBeforeSleep() > 0;
    }

    public boolean hasTrackId(String trackId) {
        for (Sound sound : playlist) {
            // Case-insensitive, unlike getSound and getSoundNumber; a null trackId matches nothing
            // because equalsIgnoreCase(null) is false.
            if (sound.getId().equalsIgnoreCase(trackId))
                return true;
        }
        return false;
    }

    public JSONArray getPlaylistJSONArray() {
        JSONArray playlistArray = new JSONArray();
        if (playlist != null) {
            for (Sound sound : playlist) {
                // Each entry is the sound's own JSON form, in playlist order; an empty playlist
                // gives an empty array.
                playlistArray.put(sound.toJSONObject());
            }
        }
        return playlistArray;
    }

    public boolean isRepeatEnabled() {
        // Only singleTrack counts; continuous, null or any other mode gives false.
        return (loopbackMode == SoundLoopbackMode.singleTrack ? true : false);
    }

    public long getPlaylistBytes(){
        long playlistBytes  = 0;
        for (Sound sound : playlist){
            // Adds up each Sound's getSize in a long; an empty playlist gives 0.
            playlistBytes += sound.getSize();
        }
        return playlistBytes;
    }

}
