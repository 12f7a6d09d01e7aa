/*
 * Builds one day's timeline from a JSON array of playlist entries. Entries are sorted by "u", and
 * each becomes a TimelinePlaylistItem whose startTime is seconds from the start of the day. Nested
 * motion and sound entries become TimelineEvents offset from their own playlist's startTime. The
 * first playlist anchors the chain, either at its clock time or at a negative offset if it began
 * before the day's midnight. Each later playlist is placed by its UTC gap from the one before.
 * updatePlaylistsFloatCoords then scales these seconds to fractions of the day length for drawing.
 */
package com.torvilor.android.timeline;

import com.torvilor.android.asyncbitmaps.ImageWorker;
import com.torvilor.android.logger.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineDayPlaylists {
    public static final String TAG = TimelineDayPlaylists.class.getName();

    private ArrayList<TimelinePlaylistItem> listPlaylists = new ArrayList<>();
    private ArrayList<TimelineEvent> listMotionEvents = new ArrayList<>();
    private ArrayList<TimelineEvent> listAudioEvents = new ArrayList<>();
    /**
     * Becomes true when the playlists carry more than one distinct time zone id.
     */
    private boolean isDifferentTimezones = false;

    /**
     * Seconds by which the first playlist starts before midnight of the day; 0 if it starts on the
     * day.
     */
    private int extraSeconds = 0;

    /**
     * Shared by every getStartTime call, which resets its zone each time.
     */
    private GregorianCalendar mCalendar;

    /**
     * "yyyyMMdd" key, parsed in the first playlist's zone to find the day's start.
     */
    private String date;

    public TimelineDayPlaylists(String date, JSONArray jsonArrayPlaylist) {
        this.date = date;
        mCalendar = (GregorianCalendar) GregorianCalendar.getInstance();

        parseJSONArray(jsonArrayPlaylist);
    }

    /**
     * Parses in UTC order, so each playlist's "previous" entry is the one just before it in time.
     */
    private void parseJSONArray(JSONArray jsonArrayPlaylist) {
        HashSet<String> hashSetTimezones = new HashSet<>();
        JSONArray jsonSorted = sortJsonArray(jsonArrayPlaylist);

        for (int i = 0; i < jsonSorted.length(); i++) {
            try {
                JSONObject jsonPlaylist = jsonSorted.getJSONObject(i);

                TimelinePlaylistItem newPlaylist = new TimelinePlaylistItem(jsonPlaylist);

                String timeZoneId = newPlaylist.getTimeZoneId();

                // Chaining by UTC gap keeps offsets continuous across a zone change: previous
                // startTime 3600 and a gap of 90,000 ms give 3690. Integer division drops partial
                // seconds, so a gap of 1,500 ms adds 1.
                if (listPlaylists.size() > 0) {//if there are other playlists before
                    TimelinePlaylistItem playlistItemBefore = listPlaylists.get(listPlaylists.size() - 1);
                    newPlaylist.setStartTime(playlistItemBefore.getStartTime() + (int) ((newPlaylist.getUtcTime() - playlistItemBefore.getUtcTime()) / 1000));
                } else {
                    //playlist[0] and dayUtcStartTime
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                    // Parsing the day key in the playlist's own zone yields the UTC millis of that
                    // zone's midnight.
                    formatter.setTimeZone(newPlaylist.getTimeZone());
                    try {
                        long mills = formatter.parse(date).getTime();
                        // Example: a playlist beginning 300,000 ms before that midnight gets
                        // extraSeconds 300 and startTime -300.
                        if (newPlaylist.getUtcTime() < mills) {
                            extraSeconds = Math.round((mills - newPlaylist.getUtcTime()) / 1000);
                            newPlaylist.setStartTime(-extraSeconds);
                        } else {
                            // Otherwise the offset is its clock time in its zone, seconds since
                            // midnight.
                            newPlaylist.setStartTime(getStartTime(timeZoneId, newPlaylist.getUtcTime()));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // If the day key cannot be parsed, the first playlist falls back to its
                        // clock time.
                        newPlaylist.setStartTime(getStartTime(timeZoneId, newPlaylist.getUtcTime()));
                    }
                }

                // Recorded per accepted entry; the set's size decides isDifferentTimezones.
                hashSetTimezones.add(timeZoneId);
                listPlaylists.add(newPlaylist);

                //parse motion/audio events
                if (jsonPlaylist.has("events")) {
                    JSONObject jsonEvents = jsonPlaylist.getJSONObject("events");
                    if (jsonEvents.has("motions")) {
                        JSONArray jsonMotions = jsonEvents.getJSONArray("motions");

                        for (int j = 0; j < jsonMotions.length(); j++) {
                            TimelineEvent timelineEvent = new TimelineEvent(TimelineEvent.EventType.motionStart, jsonMotions.getJSONObject(j));
                            //set the timelineEvent startTime offset in relation with the playlist startTime
                            timelineEvent.setStartTime(newPlaylist.getStartTime() + (int) ((timelineEvent.getUtcTime() - newPlaylist.getUtcTime()) / 1000));
                            listMotionEvents.add(timelineEvent);
                        }
                    }

                    if (jsonEvents.has("sounds")) {
                        JSONArray jsonSound = jsonEvents.getJSONArray("sounds");
                        for (int k = 0; k < jsonSound.length(); k++) {
                            TimelineEvent timelineEvent = new TimelineEvent(TimelineEvent.EventType.audioStart, jsonSound.getJSONObject(k));
                            //set the timelineEvent startTime offset in relation with the playlist startTime
                            timelineEvent.setStartTime(newPlaylist.getStartTime() + (int) ((timelineEvent.getUtcTime() - newPlaylist.getUtcTime()) / 1000));
                            listAudioEvents.add(timelineEvent);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.i(TAG, "Exception when getting item at index " + i + ": " + e.getMessage());
            }
        }

        // Compares zone ids as strings.
        if (hashSetTimezones.size() > 1){
            isDifferentTimezones = true;
        }
    }

    /**
     * Entries that are not objects are dropped. Ordering is by "u" in milliseconds; equal items, or
     * items missing "u", compare equal. Collections.sort is stable, so those keep their input
     * order.
     */
    public static JSONArray sortJsonArray(JSONArray array) {
        List<JSONObject> jsons = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                jsons.add(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        Collections.sort(jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    // Long.compare avoids the overflow that subtracting two millisecond values
                    // could cause.
                    return Long.compare(o1.getLong("u"), o2.getLong("u"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        });
        // Rebuilds a new array; the input array is left in its original order.
        return new JSONArray(jsons);
    }

    /**
     * Seconds since local midnight of utcTime in the given zone, e.g. 14:05:30 gives 50730.
     * TimeZone.getTimeZone falls back to GMT for an unknown id, and any exception makes the result
     * -1.
     */
    private int getStartTime(String timeZoneId, long utcTime) {
        int startTime;
        try {
            mCalendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            mCalendar.setTimeInMillis(utcTime);
            startTime = mCalendar.get(Calendar.HOUR_OF_DAY) * 3600;
            startTime += mCalendar.get(Calendar.MINUTE) * 60;
            startTime += mCalendar.get(Calendar.SECOND);
        } catch (Exception e) {
            Log.e(TAG, "Exception when getting startTime for playlist/event");
            startTime = -1;
        }

        return startTime;
    }

    /**
     * Durations are added to startTime, so both are taken as seconds. Negative starts give
     * negative coordinates, e.g. -300 / 86400 ≈ -0.0035. lengthPortion is the duration alone as a
     * fraction, e.g. 60 / 86400 ≈ 0.00069.
     */
    public void updatePlaylistsFloatCoords(int totalDaySeconds) {
        //for playlist/event start and end coords are float fractions of the total day length
        for (TimelinePlaylistItem playlistItem : listPlaylists) {
            playlistItem.setStartCoord((float) playlistItem.getStartTime() / totalDaySeconds);
            playlistItem.setEndCoord(((float) playlistItem.getStartTime() + playlistItem.getDuration()) / totalDaySeconds);
        }

        for (TimelineEvent timelineEvent : listMotionEvents) {
            timelineEvent.setStartCoord((float) timelineEvent.getStartTime() / totalDaySeconds);
            timelineEvent.setLengthPortion((float) timelineEvent.getDuration() / totalDaySeconds);
            timelineEvent.setEndCoord(((float) timelineEvent.getStartTime() + timelineEvent.getDuration()) / totalDaySeconds);
        }

        for (TimelineEvent timelineEvent : listAudioEvents) {
            timelineEvent.setStartCoord((float) timelineEvent.getStartTime() / totalDaySeconds);
            timelineEvent.setLengthPortion((float) timelineEvent.getDuration() / totalDaySeconds);
            timelineEvent.setEndCoord(((float) timelineEvent.getStartTime() + timelineEvent.getDuration()) / totalDaySeconds);
        }
    }

    public ArrayList<TimelinePlaylistItem> getListPlaylists() {
        return listPlaylists;
    }

    public ArrayList<TimelineEvent> getListMotionEvents() {
        return listMotionEvents;
    }

    public ArrayList<TimelineEvent> getListAudioEvents() {
        return listAudioEvents;
    }

    public String getDate() {
        return date;
    }

    /**
     * Reaches only the playlists parsed in the constructor, since nothing adds to the list
     * afterwards.
     */
    public void setOnThumbnailsLoadedListener(ImageWorker.OnImageLoadedListener listener) {
        for (TimelinePlaylistItem playlistItem : listPlaylists) {
            playlistItem.setCustomOnThumbnailLoadedListener(listener);
        }
    }

    public boolean isDifferentTimezones() {
        return isDifferentTimezones;
    }

    /**
     * Recomputes the same midnight anchor used for the first playlist; returns -1 with no
     * playlists or an unparseable date.
     */
    public long getDayUtcStartTime() {
        if (listPlaylists.size() > 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            formatter.setTimeZone(listPlaylists.get(0).getTimeZone());
            try {
                return formatter.parse(date).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                return -1;
            }
        } else
            return -1;
    }

    /**
     * Because entries are sorted by "u", this is the latest playlist of the day, or null if none
     * parsed.
     */
    public TimelinePlaylistItem getLastDayPlaylist() {
        if (listPlaylists.size() > 0)
            return listPlaylists.get(listPlaylists.size() - 1);
        else
            return null;
    }

    public int getExtraSeconds() {
        return extraSeconds;
    }
}
