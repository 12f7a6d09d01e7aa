/*
 * Holds one timeline event read from a JSON object. "d" gives the duration (1 if missing) and "u"
 * the UTC time in milliseconds (0 if missing). Each field is read in its own try, so one missing
 * field does not block the other. startTime and the coordinate fields are filled in later by their
 * owners, such as TimelineDayPlaylists.
 */
package com.torvilor.android.timeline;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineEvent {
    public static final String TAG = TimelineEvent.class.getName();

    public enum EventType {motionStart, audioStart, recording, startStream, stopStream}
    public enum ActionType {recordVideo, recordSnapshot}

    private EventType eventType;
    private ActionType actionType = ActionType.recordVideo;
    /**
     * Seconds from the start of the day; can be negative when the event precedes midnight.
     */
    private int startTime;
    private int duration = 1;//default duration of one second
    /**
     * Fractions of the day length, set by updatePlaylistsFloatCoords or updateActionFloatCoords.
     */
    private float startCoord;
    private float endCoord;
    private float lengthPortion;
    /**
     * Milliseconds; TimelineDayPlaylists subtracts the playlist's "u" from it to place the event.
     */
    private long utcTime;

    public TimelineEvent(EventType eventType, JSONObject jsonObject) {
        // eventType is assigned before parsing so a failure log can name the event kind.
        this.eventType = eventType;
        parseJSONObject(jsonObject);
    }

    private void parseJSONObject(JSONObject jsonObject) {
        try {
            duration = jsonObject.getInt("d");
        } catch (JSONException e) {
            Log.e(TAG, "EventType: " + eventType.name() + ". Exception when reading field d: " + e.getMessage());
        }

        try {
            // Catches any exception, not only JSONException, so a bad "u" never stops
            // construction.
            utcTime = jsonObject.getLong("u");
        } catch (Exception e) {
            Log.e(TAG, "Exception when getting utcTime: " + e.getMessage());
        }
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getStartCoord() {
        return startCoord;
    }

    public void setStartCoord(float startCoord) {
        this.startCoord = startCoord;
    }

    public float getEndCoord() {
        return endCoord;
    }

    public void setEndCoord(float endCoord) {
        this.endCoord = endCoord;
    }

    public long getUtcTime() {
        return utcTime;
    }

    public float getLengthPortion() {
        return lengthPortion;
    }

    public void setLengthPortion(float lengthPortion) {
        this.lengthPortion = lengthPortion;
    }
}
