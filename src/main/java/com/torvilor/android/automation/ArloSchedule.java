package com.torvilor.android.automation;

import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.schedule.Schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity class for holding properties for Arlo Schedule.
 * Apart from just holding properties for schedule class also has methods
 * for converting schedule into data structure equivalent to old Schedule class.
 */

public class ArloSchedule {
    private static String TAG_LOG = "ArloSchedule";
    private ArrayList<ArloScheduleInfo> schedules;
    private String scheduleName,scheduleId;
    private boolean enabled;
    /**
     * Used as the end mode when an item has no end action. Legacy items in this mode only mark
     * gaps and never become schedule items.
     */
    private final String DISARMED_MODE_ID = "mode0";
    /**
     * Built lazily and then reused. Later changes to schedules do not rebuild it; only
     * setLegacySchedule replaces it.
     */
    private Schedule legacySchedule;

    public ArloSchedule() {
        scheduleName = "";
        scheduleId = "";
        enabled = true;
        schedules = new ArrayList<ArloScheduleInfo>();
        legacySchedule = null;
    }

    public ArrayList<ArloScheduleInfo> getSchedules() {
        return schedules;
    }

    public void setSchedules(ArrayList<ArloScheduleInfo> schedules) {
        this.schedules = schedules;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    /**
     * Parse received schedules in json format into ArloSchedule and ArloScheduleInfo objects
     * @param scheduleResponse json with schedule information
     */
    public void parseJSON(JSONObject scheduleResponse) {
        // Keys absent from the response keep their previous values. Any exception is only logged,
        // so parsing stops part way and leaves whatever was set before the failure.
        try {
            schedules.clear();
            if(scheduleResponse.has("name"))
                scheduleName = scheduleResponse.getString("name");

            if(scheduleResponse.has("id"))
                scheduleId = scheduleResponse.getString("id");

            if(scheduleResponse.has("enabled"))
                enabled = scheduleResponse.getBoolean("enabled");

            if(scheduleResponse.has("schedule"))
                parseScheduleInfo(scheduleResponse.getJSONArray("schedule"));

        } catch (Exception e) {
            Log.d(TAG_LOG, "APD exception while parsing schedule for Arlo Automation: " + e.getMessage());
        }
    }

    /**
     * Parse schedules from json format into array of ArloScheduleInfo objects
     * @param scheduleArray json with schedule information
     * @throws JSONException when there is a problem with array property names of array structure
     */
    private void parseScheduleInfo(JSONArray scheduleArray) throws JSONException {
        // On a JSONException the items parsed so far stay in the list and the exception goes to
        // the caller.
        schedules.clear();
        for(int i=0 ; i < scheduleArray.length(); i++) {
            JSONObject scheduleInfoJson = scheduleArray.getJSONObject(i);
            ArloScheduleInfo scheduleInfo = new ArloScheduleInfo();
            scheduleInfo.parseIntoDataStructure(scheduleInfoJson);
            schedules.add(scheduleInfo);
        }
    }


    /**
     * The "schedule" key is written only when schedules is non-null. A failure is logged and the
     * partly filled object is still returned.
     */
    public JSONObject getJSONObject() {
        JSONObject scheduleJson = new JSONObject();
        JSONArray scheduleArray = new JSONArray();
        try {
            scheduleJson.put("id",scheduleId);
            scheduleJson.put("name",scheduleName);
            scheduleJson.put("enabled",enabled);
            if(schedules != null) {
                for(ArloScheduleInfo schedule : schedules) {
                    scheduleArray.put(schedule.getJSONObject());
                }
                scheduleJson.put("schedule",scheduleArray);
            }

        } catch (Exception e) {
            Log.d(TAG_LOG, "APD Exception in getJSONObject: " + e.getMessage());
        }
        return scheduleJson;
    }

    /**
     * Get Schedule from this implementation of json structure into implementation of old legacy Schedule
     * @param location information about user location
     * @return cached instance of Schedule object from old implementation
     */
    public Schedule getLegacySchedule(BaseLocation location) {
        // Converted only on the first call, from the schedules at that moment.
        if(legacySchedule == null)
            legacySchedule = new Schedule(getLegacyJSONArray(),true,location);
        return legacySchedule;
    }

    /**
     * Set legacy schedule for this new implementation
     * @param schedule schedule from legacy implementation that needs to be converted to new implementation
     */
    public void setLegacySchedule(Schedule schedule) {
        try {
            legacySchedule = schedule;
            // legacySchedule is assigned before conversion. If the conversion throws, the cache
            // holds the new schedule while schedules keep their old items.
            JSONArray newScheduleArray = convertLegacyJSON(legacySchedule.getScheduleJSONObject().getJSONArray("schedule"));
            Log.d(TAG_LOG,"scheduleArray: " + newScheduleArray);
            parseScheduleInfo(newScheduleArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get schedules in legacy structure: [{"modeId":"mode1","startTime":3600000},{"modeId":"mode0","startTime":7200000},...]
     * Beside just converting schedule info in legacy fields this method also splits items that run past the end of the week,
     * continuing them from the start of the week (legacy schedule covers only 7 days)
     * @return schedules in legacy structure
     */
    public JSONArray getLegacyJSONArray() {
        ArrayList<JSONObject> schedulesInfo = new ArrayList<>();

        for (ArloScheduleInfo scheduleInfo : schedules) {
            // values in milliseconds for whole day
            final int msPerDay = 24 * 60 * 60 * 1000;
            // 7 days in milliseconds - used for splitting items that run past the end of the week
            final int msPerWeek = msPerDay * 7;
            // get start time and duration for this schedule info in milliseconds
            int startTimeInMs = scheduleInfo.getSchedulePropertyByType(ArloProperty.Property.startTime).getInteger() * 60 * 1000;
            // Every item must have startTime and duration, both in minutes; unlike the mode
            // lookups below, a missing one is not caught here. For example, startTime 600 gives
            // 36,000,000 ms.
            int durationMs = scheduleInfo.getSchedulePropertyByType(ArloProperty.Property.duration).getInteger() * 60 * 1000;

            ///////////////////////////
            // Get enable mode id for the start of schedule
            String enableModeId = null;
            try {
                // Only the first enableModes entry is used. Items with no start mode are skipped
                // entirely by the continue below.
                JSONArray modeIdStartArray = scheduleInfo.getSchedulePropertyByType(ArloProperty.Property.startActions).getProperty(ArloProperty.Property.enableModes).getArray();
                if (modeIdStartArray.length() > 0)
                    enableModeId = modeIdStartArray.getString(0);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            if (enableModeId == null) continue;
            ///////////////////////////

            ///////////////////////////
            // get mode id that will be used when schedule finishes
            // (if there is no end action use disarmed mode id)
            String endActionModeId = null;
            try {
                if (scheduleInfo.getSchedulePropertyByType(ArloProperty.Property.endActions).getProperty(ArloProperty.Property.enableModes).getArray().length() > 0) {
                    endActionModeId = scheduleInfo.getSchedulePropertyByType(ArloProperty.Property.endActions).getProperty(ArloProperty.Property.enableModes).getArray().getString(0);
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            if(endActionModeId == null)
                endActionModeId = DISARMED_MODE_ID;
            ///////////////////////////

            ///////////////////////////
            // prepare enable and end items for legacy schedule for every selected day
            JSONArray days = scheduleInfo.getSchedulePropertyByType(ArloProperty.Property.days).getArray();
            // Each listed day adds at least one enable item and one end item. A day that wraps
            // past the week end adds two more.
            int numberOfDays = days.length();
            for (int i = 0; i < numberOfDays; i++) {
                try {
                    String day = days.getString(i);
                    // find day offset in milliseconds (unknown days count as Monday)
                    int dayStartInMs = 0;
                    switch (day) {
                        case "Mo": dayStartInMs = 0; break;
                        case "Tu": dayStartInMs = msPerDay; break;
                        case "We": dayStartInMs = 2 * msPerDay; break;
                        case "Th": dayStartInMs = 3 * msPerDay; break;
                        case "Fr": dayStartInMs = 4 * msPerDay; break;
                        case "Sa": dayStartInMs = 5 * msPerDay; break;
                        case "Su": dayStartInMs = 6 * msPerDay; break;
                    }
                    // -- add start time to legacy element array of schedule items
                    JSONObject enableLegacyItem = new JSONObject();
                    enableLegacyItem.put("modeId", enableModeId);
                    // For example, "Tu" with startTime 600 gives 86,400,000 + 36,000,000 =
                    // 122,400,000 ms.
                    enableLegacyItem.put("startTime", dayStartInMs + startTimeInMs);
                    schedulesInfo.add(enableLegacyItem);
                    // ----

                    int dayEndInMs = dayStartInMs + startTimeInMs + durationMs;
                    // if the item runs past the end of the week, its remainder is placed at the start of the week
                    if(dayEndInMs > msPerWeek) {
                        // enable mode from the start of the week
                        JSONObject wrappedEnableLegacyItem = new JSONObject();
                        // For example, "Su" at 1380 min lasting 120 min ends at 608,400,000 ms,
                        // which is past 604,800,000. It re-enables at 0 here and ends at 3,600,000
                        // below.
                        wrappedEnableLegacyItem.put("modeId", enableModeId);
                        wrappedEnableLegacyItem.put("startTime", 0);
                        schedulesInfo.add(wrappedEnableLegacyItem);

                        // go to end mode when the remainder of the item is over
                        JSONObject wrappedEndLegacyItem = new JSONObject();
                        wrappedEndLegacyItem.put("modeId", endActionModeId);
                        wrappedEndLegacyItem.put("startTime", dayEndInMs - msPerWeek);
                        schedulesInfo.add(wrappedEndLegacyItem);

                        // Clamped so the regular end item below lands exactly on the week
                        // boundary. A week in ms fits comfortably in an int.
                        dayEndInMs = msPerWeek;
                    }
                    // go to end mode when schedule item time is over
                    JSONObject endLegacyItem = new JSONObject();
                    endLegacyItem.put("modeId", endActionModeId);
                    endLegacyItem.put("startTime", dayEndInMs);
                    schedulesInfo.add(endLegacyItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ///////////////////////////
        }

        // schedule items are mixed in legacy schedule so they need to be sorted by time
        Collections.sort(schedulesInfo, (o1, o2) -> {
            // The values were put as ints, so the Integer cast holds. Subtracting is overflow-free
            // while times stay non-negative and within about one week. Collections.sort is stable,
            // so equal times keep their insertion order.
            int startTime1 = 0, startTime2 = 0;
            try {
                startTime1 = (Integer) o1.get("startTime");
                startTime2 = (Integer) o2.get("startTime");
            } catch (JSONException e) {
                Log.e(TAG_LOG, "Exception when sorting json objects");
                e.printStackTrace();
                startTime2 = 0;
            }
            return startTime1 - startTime2;
        });

        // skip items whose mode is the same as the mode of the previous item
        JSONArray ret = new JSONArray();
        JSONObject prevItem = null;
        for (JSONObject item : schedulesInfo) {
            try {
                // The first item is always kept. Any item with the same mode as the one just
                // before it is dropped, which merges back-to-back periods of one mode.
                if (prevItem == null || !prevItem.getString("modeId").equals(item.getString("modeId"))) {
                    ret.put(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            prevItem = item;
        }
        Log.d(TAG_LOG, "schedule legacy json array: " + ret.toString());
        return ret;
    }

    /**
     * Converts old implementation of schedule (json) which looks like: [{"modeId":"mode1","startTime":3600000},{"modeId":"mode0","startTime":7200000},...]
     * into schedule items of new implementation
     *
     * @param array legacy Schedule json in form of [{"modeId":"mode1","startTime":3600000},{"modeId":"mode0","startTime":7200000},...]
     * @return schedule items of new structure in form of json which looks like this:
     * [{"startActions": {"disableModes":["mode0"],"enableModes":["mode1"]},"endActions": {"disableModes":["mode1"],"enableModes":["mode0"]},"type":"weeklyAction","startTime":600,"duration":30,"days":["Mo","Tu","We","Th","Fr","Sa","Su"]}]
     */
    private JSONArray convertLegacyJSON(JSONArray array) {
        // Legacy times are milliseconds from the week start; the new items use minutes, hence the
        // divisions by 60000.
        HashMap<ScheduleItemIdentifier, ArrayList<ScheduleItemIdentifier>> itemHashMap = new HashMap<>();
        JSONObject zeroObj = null;
        int zeroObjOffset = 0;
        JSONArray modifiedArray = null;

        // check if first item only continues the last one. Do not do it if there are no more than 1 element in array
        if(array.length() > 1) {
            try {
                // If the week starts at 0 in the same mode as the last item, the first item only
                // continues the last one. It is dropped, and its length in minutes is added to the
                // last item. For example, an item at 0 followed by one at 3,600,000 gives an
                // offset of 60.
                zeroObj = array.getJSONObject(0);
                JSONObject lastObj = array.getJSONObject(array.length() - 1);
                // if first and last item is in same mode then first item needs to be removed
                // Also schedule needs to be shifted with that offset
                if ((zeroObj.getInt("startTime") == 0) && (lastObj.getString("modeId").equals(zeroObj.getString("modeId")))) {
                    zeroObjOffset = array.getJSONObject(1).getInt("startTime") / 60000;
                    // copy array except first item
                    modifiedArray = new JSONArray();
                    for (int i = 1; i < array.length(); i++) {
                        modifiedArray.put(array.get(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (modifiedArray != null) {
            array = modifiedArray;
        }

        // Collect schedule items grouped by mode, start time in day and duration
        for(int i=0; i< array.length();i++) {
            try {
                ScheduleItemIdentifier itemIdentifier = new ScheduleItemIdentifier();
                JSONObject item = array.getJSONObject(i);
                JSONObject prevItem = null;
                if(i > 0) {
                    prevItem = array.getJSONObject(i-1);
                }
                JSONObject nextItem = null;
                if(i < (array.length() - 1) ) {
                    nextItem = array.getJSONObject(i + 1);
                }
                // Disarmed periods produce no item. They appear only as another item's
                // start-disable or end-enable mode.
                if(item.getString("modeId").equals(DISARMED_MODE_ID))
                    continue;

                int startTime = item.getInt("startTime") / 60000;
                itemIdentifier.setStartTime(startTime);
                int duration = 0;
                if(nextItem != null) {
                    // The item runs until the next legacy item starts, in minutes.
                    duration = (nextItem.getInt("startTime") / 60000) - startTime;
                } else {
                    // The last item runs to the week end (10080 min) plus any wrapped offset. For
                    // example, a start of 10020 with offset 60 gives 120.
                    duration = 60 * 24 * 7 - startTime + zeroObjOffset;
                }
                itemIdentifier.setDuration(duration);
                if(prevItem != null) {
                    itemIdentifier.setStartDisableModeId(prevItem.getString("modeId"));
                } else {
                    itemIdentifier.setStartDisableModeId(DISARMED_MODE_ID);
                }
                itemIdentifier.setModeId(item.getString("modeId"));
                if(nextItem != null) {
                    itemIdentifier.setEndEnableModeId(nextItem.getString("modeId"));
                } else {
                    itemIdentifier.setEndEnableModeId(DISARMED_MODE_ID);
                }

                // For example, 2040 min (Tuesday) gives 600. The day itself is recovered later
                // from startTime.
                int startTimeInDay = startTime % (60 * 24);
                itemIdentifier.setStartTimeInDay(startTimeInDay);
                // Items with the same mode, time of day and duration share one key, so the same
                // slot on different days merges into one item. HashMap keeps the first equal key,
                // so that key's values are the ones written out.
                ArrayList<ScheduleItemIdentifier> items = itemHashMap.get(itemIdentifier);
                if(items == null)
                    items = new ArrayList<>();
                items.add(itemIdentifier);
                itemHashMap.put(itemIdentifier,items);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reverse the process by going through repeating items
        return getSchedulesArray(itemHashMap);
    }

    /**
     * Create json structure for Schedule items from itemHashMap with key being new ScheduleItemIdentifier
     * [{"startActions": {"disableModes":["mode0"],"enableModes":["mode1"]},"endActions": {"disableModes":["mode1"],"enableModes":["mode0"]},"type":"weeklyAction","startTime":600,"duration":30,"days":["Mo","Tu","We","Th","Fr","Sa","Su"]}]
     *
     * @param itemHashMap converted schedules in form of ScheduleItemIdentifier
     * @return new Schedule structure in form of json
     */
    private JSONArray getSchedulesArray(HashMap<ScheduleItemIdentifier, ArrayList<ScheduleItemIdentifier>> itemHashMap) {
        // Iterates a HashMap and fills days from HashSets, so neither item order nor day order is
        // fixed.
        JSONArray jsonArray = new JSONArray();
        String[] daysOfWeek = {"Mo","Tu","We","Th","Fr","Sa","Su"};
        for(ScheduleItemIdentifier identifier : itemHashMap.keySet()) {
            JSONObject scheduleItem = new JSONObject();
            try {
                scheduleItem.put("startTime",identifier.getStartTimeInDay());
                scheduleItem.put("duration",identifier.getDuration());
                scheduleItem.put("type","weeklyAction");
                Set<String> daysSet = new HashSet<>();
                Set<String> disableModesSet = new HashSet<>();
                Set<String> enableModesSet = new HashSet<>();
                for (ScheduleItemIdentifier item : itemHashMap.get(identifier)) {
                    // Values of 7 or more would fall outside daysOfWeek, so they are skipped.
                    int dayNumber = item.getStartTime() / (60 * 24);
                    if (dayNumber < 7) {
                        daysSet.add(daysOfWeek[dayNumber]);
                    }
                    // When merged days have different neighbouring modes, the start-disable and
                    // end-enable lists hold all of them.
                    disableModesSet.add(item.getStartDisableModeId());
                    enableModesSet.add(item.getEndEnableModeId());
                }
                scheduleItem.put("days", new JSONArray(daysSet));
                // start actions: disable previous modes and enable this mode
                JSONObject startActionJson = new JSONObject();
                startActionJson.put("disableModes", new JSONArray(disableModesSet));
                JSONArray disabledActionsJsonArray = new JSONArray();
                disabledActionsJsonArray.put(identifier.getModeId());
                startActionJson.put("enableModes", disabledActionsJsonArray);
                scheduleItem.put("startActions",startActionJson);
                JSONObject endActionJson = new JSONObject();
                JSONArray enabledActionsJsonArray = new JSONArray();
                enabledActionsJsonArray.put(identifier.getModeId());
                endActionJson.put("disableModes", enabledActionsJsonArray);
                endActionJson.put("enableModes", new JSONArray(enableModesSet));
                scheduleItem.put("endActions",endActionJson);
                scheduleItem.put("type", "weeklyAction");
                jsonArray.put(scheduleItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Helper class used for converting legacy schedules into new implementation of schedules.
     * This class is used for calculating corespondence of legacy start and end times in new schedule structure.
     * Class overrides equals in order to compare items on mode id, start time in day and duration (these items do not need to be
     * unique for every schedule item because same time every day has same duration)
     */
    private class ScheduleItemIdentifier{
        private String modeId;
        private String startDisableModeId;
        private String endEnableModeId;
        /**
         * -1 marks a value that has not been set.
         */
        private int startTimeInDay = -1;
        private int startTime = -1;
        private int duration = -1;

        public String getModeId() {
            return modeId;
        }

        public void setModeId(String modeId) {
            this.modeId = modeId;
        }

        public String getStartDisableModeId() {
            return startDisableModeId;
        }

        public void setStartDisableModeId(String startDisableModeId) {
            this.startDisableModeId = startDisableModeId;
        }

        public String getEndEnableModeId() {
            return endEnableModeId;
        }

        public void setEndEnableModeId(String endEnableModeId) {
            this.endEnableModeId = endEnableModeId;
        }

        public int getStartTime() {
            return startTime;
        }

        public void setStartTime(int startTime) {
            this.startTime = startTime;
        }

        public int getStartTimeInDay() {
            return startTimeInDay;
        }

        public void setStartTimeInDay(int startTimeInDay) {
            this.startTimeInDay = startTimeInDay;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        /**
         * Equality ignores startTime and the neighbouring modes, so items on different days group
         * together. startTime and the neighbouring modes are kept per item for building the day
         * list and action sets.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj instanceof ScheduleItemIdentifier) {
                ScheduleItemIdentifier identifier = (ScheduleItemIdentifier)obj;
                return (modeId != null && modeId.equals(identifier.getModeId()) &&
                        duration == identifier.getDuration() &&
                        startTimeInDay == identifier.getStartTimeInDay());
            } else {
                return false;
            }
        }

        /**
         * Hash consistent with equals
         *
         * @return calculated integer for hash
         */
        @Override
        public int hashCode() {
            // modeId must be non-null here or this throws. convertLegacyJSON always sets it before
            // the map lookup.
            int result = 17;
            result = 31 * result + modeId.hashCode();
            result = 31 * result + startTimeInDay;
            result = 31 * result + duration;
            return result;
        }
    }

    /**
     * Get string containing schedules info in json format.
     *
     * @return always an empty string
     */
    public String getJSON(){
        return "";
    }

    /**
     * Get all mode ids that are used in this schedule
     * @return Set of strings where each string is a mode id used in this schedule.
     */
    public Set<String> getUsedModesIds() {
        // Only the first enableModes entry of each action is read. Unlike getLegacyJSONArray, a
        // missing end action does not add the disarmed mode.
        Set<String> modeIds = new HashSet<>();
        // go through all internal schedules
        for(ArloScheduleInfo scheduleInfo : schedules) {
            // get start mode id from property structure
            try {
                JSONArray enableModeActions = scheduleInfo.getSchedulePropertyByType(ArloProperty.Property.startActions).
                        getProperty(ArloProperty.Property.enableModes).getArray();
                if (enableModeActions.length() > 0)
                    modeIds.add(enableModeActions.getString(0));
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            // get end mode id from property structure
            try {
                JSONArray enableModeActions = scheduleInfo.getSchedulePropertyByType(ArloProperty.Property.endActions).
                        getProperty(ArloProperty.Property.enableModes).getArray();
                if (enableModeActions.length() > 0)
                    modeIds.add(enableModeActions.getString(0));
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        return modeIds;
    }
}
