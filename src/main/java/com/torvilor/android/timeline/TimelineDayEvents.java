/*
 * Holds one device's timeline events for one day, split into four lists by kind. parseJSONObject
 * appends events from four named JSON arrays. Each array is parsed in its own try block, so a
 * missing or malformed array logs an error and skips only that kind. updateActionFloatCoords then
 * turns each event's startTime, in seconds, into fractions of the day's length. The shown JSON
 * parse never sets startTime, so it must be set before that call.
 */
package com.torvilor.android.timeline;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimelineDayEvents {
    public static final String TAG = TimelineDayEvents.class.getName();

    private String date;
    private String deviceId;

    /**
     * Getters return these live lists and setters replace them without copying, so callers share
     * the same objects.
     */
    private ArrayList<TimelineEvent> listMotionEvents = new ArrayList<>();
    private ArrayList<TimelineEvent> listAudioEvents = new ArrayList<>();
    private ArrayList<TimelineEvent> listStartStreamEvents = new ArrayList<>();
    private ArrayList<TimelineEvent> listStopStreamEvents = new ArrayList<>();

    public TimelineDayEvents(String deviceId, String date) {
        this.deviceId = deviceId;
        this.date = date;
    }

    /**
     * Appends and never clears, so parsing the same object twice duplicates every event. Reads the
     * keys "motionStart", "audioStart", "startStream" and "stopStream".
     */
    public void parseJSONObject(JSONObject jsonObject) {
        try {
            // getJSONArray throws if the key is missing or not an array; the catch below turns
            // that into a log line.
            JSONArray jsonMotionStart = jsonObject.getJSONArray("motionStart");
            for (int i = 0; i < jsonMotionStart.length(); i++) {
                // If element i is not an object the loop stops there, but events already added
                // from this array stay.
                listMotionEvents.add(new TimelineEvent(TimelineEvent.EventType.motionStart, jsonMotionStart.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception when parsing motion events: " + ex.getMessage());
        }

        try {
            // Independent of the motion block, so audio events still load when motion parsing
            // failed.
            JSONArray jsonAudioStart = jsonObject.getJSONArray("audioStart");
            for (int i = 0; i < jsonAudioStart.length(); i++) {
                listAudioEvents.add(new TimelineEvent(TimelineEvent.EventType.audioStart, jsonAudioStart.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception when parsing audio events: " + ex.getMessage());
        }

        try {
            JSONArray jsonStartStream = jsonObject.getJSONArray("startStream");
            for (int i = 0; i < jsonStartStream.length(); i++) {
                listStartStreamEvents.add(new TimelineEvent(TimelineEvent.EventType.startStream, jsonStartStream.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception when parsing startStream events: " + ex.getMessage());
        }

        try {
            JSONArray jsonStopStream = jsonObject.getJSONArray("stopStream");
            for (int i = 0; i < jsonStopStream.length(); i++) {
                listStopStreamEvents.add(new TimelineEvent(TimelineEvent.EventType.stopStream, jsonStopStream.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception when parsing stopStream events: " + ex.getMessage());
        }
    }

    /**
     * totalDaySeconds must be nonzero; the division is in float, so zero gives infinity or NaN
     * instead of an exception. Example: startTime 43200, duration 60 and totalDaySeconds 86400
     * give start 0.5 and end 43260 / 86400 ≈ 0.50069.
     */
    public void updateActionFloatCoords(int totalDaySeconds) {
        //for motion/audio events start and end coords are float fractions of the total day length
        for (TimelineEvent timelineEvent : listMotionEvents) {
            timelineEvent.setStartCoord((float) timelineEvent.getStartTime() / totalDaySeconds);
            // The cast comes first so the sum and the division are done in float, not truncated
            // integer division.
            timelineEvent.setEndCoord(((float) timelineEvent.getStartTime() + timelineEvent.getDuration()) / totalDaySeconds);
        }

        for (TimelineEvent timelineEvent : listAudioEvents) {
            timelineEvent.setStartCoord((float) timelineEvent.getStartTime() / totalDaySeconds);
            timelineEvent.setEndCoord(((float) timelineEvent.getStartTime() + timelineEvent.getDuration()) / totalDaySeconds);
        }

        //for the startStream/stopStream events only the startCoord is set
        for (TimelineEvent timelineEvent : listStartStreamEvents) {
            // Stream events are treated as points, so their endCoord keeps its earlier value, 0 on
            // a fresh event.
            timelineEvent.setStartCoord((float) timelineEvent.getStartTime() / totalDaySeconds);
        }

        for (TimelineEvent timelineEvent : listStopStreamEvents) {
            timelineEvent.setStartCoord((float) timelineEvent.getStartTime() / totalDaySeconds);
        }
    }

    /**
     * Day key given at construction; nothing here parses or checks it.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public ArrayList<TimelineEvent> getListMotionEvents() {
        return listMotionEvents;
    }

    public void setListMotionEvents(ArrayList<TimelineEvent> listMotionEvents) {
        this.listMotionEvents = listMotionEvents;
    }

    public ArrayList<TimelineEvent> getListAudioEvents() {
        return listAudioEvents;
    }

    public void setListAudioEvents(ArrayList<TimelineEvent> listAudioEvents) {
        this.listAudioEvents = listAudioEvents;
    }

    public ArrayList<TimelineEvent> getListStartStreamEvents() {
        return listStartStreamEvents;
    }

    public void setListStartStreamEvents(ArrayList<TimelineEvent> listStartStreamEvents) {
        this.listStartStreamEvents = listStartStreamEvents;
    }

    public ArrayList<TimelineEvent> getListStopStreamEvents() {
        return listStopStreamEvents;
    }

    public void setListStopStreamEvents(ArrayList<TimelineEvent> listStopStreamEvents) {
        this.listStopStreamEvents = listStopStreamEvents;
    }
}
