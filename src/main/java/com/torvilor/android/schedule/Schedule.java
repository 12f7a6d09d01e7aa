package com.torvilor.android.schedule;

import android.util.Log;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.Mode;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.utils.DateTimeUtils;
import com.torvilor.android.utils.LocaleUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents schedule for one location .
 * isActive is indicating if schedule is active at a time being received.
 * It is either set to true or false.
 * listScheduleDays list of schedule items created for every day.
 * location basestation that schedule is linked to.
 **/
public class Schedule {
    /** Constant used for representing number of seconds in one day. */
    public static final int SECONDS_IN_DAY = 86400;
    /** Constant used for representing number of seconds in one hour. */
    public static final int SECONDS_IN_HOUR = 3600;
    /** Constant used for representing number of seconds in one week. */
    public static final int SECONDS_IN_WEEK = 604800;
    /**Default tag for logger */
    public static final String TAG = Schedule.class.getName();
    /** List of ScheduleItems available at Schedule */
    private ArrayList<ArrayList<ScheduleItem>> listScheduleDays;

    /**Map of modes available at basestation.*/
    private HashMap<String, BaseMode> mapModes;
    /** Boolean indicating if schedule is active.*/
    private boolean isActive;
    /**Basestation schedule belongs to.*/
    BaseLocation location;
    /** Boolean that tells whether selected schedule is modified. */
    private boolean isModified;
    /** Schedule day on which week starts. */
    private int startDay;

    private static boolean bIs24HourFormat;

    /**
     * Constructs Schedule by using array of JSON objects, representation of schedule items on one station for week.
     *
     * @param arrayJSON      array of schedule items in JSON array object
     * @param isActive       boolean stating is schedule active at moment
     * @param location       reference to basestation
     */
    public Schedule(JSONArray arrayJSON, boolean isActive, BaseLocation location) {
        listScheduleDays = new ArrayList<>();
        mapModes = new HashMap<>();
        isModified = false;
        startDay = -1; // Invalid value, will be initialized later
        this.location = location;
        Calendar calendar = Calendar.getInstance(LocaleUtils.getDefaultFormatLocale());
        startDay = calendar.getFirstDayOfWeek(); //1 - Sunday, 2 - Monday
        // Only an empty array with a location that has modes gets the single item at time 0. It is
        // put into the caller's array, which is then parsed like server data.
        if (arrayJSON.length() == 0 && location != null && location.getModes().size() > 0) { // empty schedule gets a single item for the whole week
            Iterator<BaseMode> baseModeIterator = location.getModes().values().iterator();
            // The first mode in the map's iteration order is the starting choice.
            BaseMode baseMode = baseModeIterator.next();
            String modeId = baseMode.getModeId();

            // a mode being deleted is replaced by the next one, otherwise the disarmed mode is preferred
            boolean deletingModeReplaced = false;
            if (location instanceof BaseStation) {
                BaseStation baseStation = (BaseStation) location;
                // The mode being deleted is swapped for the next one only if another mode exists,
                // and the deleting id is then cleared. With a single mode it stays, and the
                // disarmed rule below applies.
                if (modeId.equals(baseStation.getDeletingModeId())) {
                    if (baseModeIterator.hasNext()) {
                        baseMode = baseModeIterator.next();
                        modeId = baseMode.getModeId();
                        baseStation.setDeletingModeId(null);
                        deletingModeReplaced = true;
                    }
                }
            }
            if (!deletingModeReplaced) {
                // The disarmed mode is preferred only when the location has automation.
                if (location.hasAutomation() && location.getDisarmedMode() != null) {
                    modeId = location.getDisarmedMode().getModeId();
                }
            }
            JSONObject object = new JSONObject();
            try {
                object.put("startTime", 0);
                object.put("modeId", modeId);
                arrayJSON.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        parseForEachDay(arrayJSON);
        this.isActive = isActive;
        // Replaces the empty map made above. The cast throws ClassCastException if getModes
        // returns another Map type.
        mapModes = (HashMap<String, BaseMode>) location.getModes();
        // Static, so the last Schedule built sets the time format every ScheduleItem uses.
        bIs24HourFormat = VuezoneModel.is24HourFormat();
    }



    /**
     * Method used on constructing Schedule used for parsing JSONArray which contains Schedule items.
     *
     * @param arrayJSON array of schedule items in JSON array object
     * @return true if JSON is successfully parsed, otherwise return false
     */
    public boolean parseForEachDay(JSONArray arrayJSON) {
        // Entries are expected in ascending start order. An entry beyond day 6 stops the loop,
        // keeps what was built and still returns true. A JSONException returns false, with the day
        // lists partly built and stop times not updated.
        try {
            //Clear local day list and initialize for each day
            listScheduleDays.clear();
            for(int i = 0; i < 7; i++)
                listScheduleDays.add(new ArrayList<>());

            for (int i = 0; i < arrayJSON.length(); i++) {
                JSONObject objectSchedule = arrayJSON.getJSONObject(i);

                // The server sends milliseconds, read as an int, which holds a full week since
                // 604800000 is below 2147483647. Example: 90000000 ms gives 90000 s, day index 1.
                int nCurrentStartTime = objectSchedule.getInt("startTime") / 1000;//convert back to seconds(DB tells us milliseconds)
                int nIndexDay  = nCurrentStartTime/SECONDS_IN_DAY;
                if(nIndexDay > 6 ) {
                    Log.d(TAG, "Error in Schedule -- goes beyond day 6");
                    break;
                }

                String modeIdCurrent = objectSchedule.getString("modeId");
                //in reality the day 0 data may actually start on day 1
                if (i == 0 && nCurrentStartTime > 0){
                    JSONObject objectLastSchedule = arrayJSON.getJSONObject(arrayJSON.length()-1);
                    String modeIdLast = objectLastSchedule.getString("modeId");
                    if(!modeIdCurrent.equals(modeIdLast)) {
                        // Example: a first start of 100000 s is day 1 with a remainder, so days 0
                        // and 1 get fillers at 0 and 86400.
                        int nDaysOffset = nCurrentStartTime/SECONDS_IN_DAY;
                        if(nCurrentStartTime != nDaysOffset*SECONDS_IN_DAY)
                            nDaysOffset++; // need to fill the following day

                        if(nDaysOffset>0) {
                            for (int ii = 0; ii < nDaysOffset; ii++) {
                                ScheduleItem scheduleItemAdditional = new ScheduleItem(
                                        ii*SECONDS_IN_DAY, modeIdLast
                                        , listScheduleDays.get(ii).size()/*index*/);
                                listScheduleDays.get(ii).add(scheduleItemAdditional);
                            }
                        }
                    }
                    else{//treat the edge case
                        nCurrentStartTime = 0;//0 is pretty much nDayIndex*SECONDS_IN_DAY as well
                        nIndexDay = 0;
                    }
                }


                ScheduleItem scheduleItem = new ScheduleItem(
                        nCurrentStartTime, modeIdCurrent
                        , listScheduleDays.get(nIndexDay).size()/*index*/);

                //fill the days up to the start of the next item with the current mode
                if(i<arrayJSON.length()-1){// not last item
                    JSONObject objectNextSchedule = arrayJSON.getJSONObject(i+1);
                    int nNextStartTime = objectNextSchedule.getInt("startTime") / 1000;//convert back to seconds(DB tells us milliseconds)

                    int nDaysToFill = (nNextStartTime / SECONDS_IN_DAY) - nIndexDay;
                    if(nNextStartTime % SECONDS_IN_DAY ==0)//Exactly for some number of days
                        nDaysToFill--;

                    if(nDaysToFill>0){
                        for(int ii = 0; ii < nDaysToFill; ii++){
                            ScheduleItem scheduleItemAdditional = new ScheduleItem(
                                    (nIndexDay+ii+1)*SECONDS_IN_DAY, modeIdCurrent
                                    , listScheduleDays.get(nIndexDay+ii+1).size()/*index*/);
                            listScheduleDays.get(nIndexDay+ii+1).add(scheduleItemAdditional);
                        }
                    }
                }else{
                    // The last entry's mode runs to the end of the week, so the days after it get
                    // midnight fillers.
                    int nDaysToFill = (6 - nIndexDay);//actually filling the end to the end of the week
                    if(nDaysToFill>0){
                        for(int ii = 0; ii < nDaysToFill; ii++){
                            ScheduleItem scheduleItemAdditional = new ScheduleItem(
                                    (nIndexDay+ii+1)*SECONDS_IN_DAY, modeIdCurrent
                                    , listScheduleDays.get(nIndexDay+ii+1).size()/*index*/);
                            listScheduleDays.get(nIndexDay+ii+1).add(scheduleItemAdditional);
                        }
                    }
                }
                //The order is important because of the items index
                listScheduleDays.get(nIndexDay).add(scheduleItem);
            }

            updateStopTimesNew();
            return true;

        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Each item stops where the next one starts. The last item of a day stops at the first start
     * of the following day. The week's last item stops at 604800. If the following day is empty,
     * that item's stop time is left as it was.
     */
    private void updateStopTimesNew() {
        //update current day
        for(int nDayIndex = 0; nDayIndex < listScheduleDays.size(); nDayIndex++){
            ArrayList<ScheduleItem> list = listScheduleDays.get(nDayIndex);
            //update the stop time of all the modes regular style
            for(int nModeIndex = 0; nModeIndex < list.size(); nModeIndex++) {
                if (nModeIndex< list.size() - 1){//don't check the last one
                    list.get(nModeIndex).
                            setStopTime(list.get(nModeIndex + 1).getStartTime());
                }else if(nDayIndex < (listScheduleDays.size()-1)){//this requires next day to take care
                    ArrayList<ScheduleItem> listNextDay =
                            listScheduleDays.get(nDayIndex+1);
                    if(listNextDay.size()>0)
                        list.get(nModeIndex).
                                setStopTime(listNextDay.get(0).getStartTime());
                }

            }
        }

        //the last item of the week ends at the end of the week
        ArrayList<ScheduleItem> list = listScheduleDays.get(listScheduleDays.size() - 1);
        if (list.size() > 0)
            list.get(list.size() - 1).setStopTime(SECONDS_IN_WEEK);
    }

    /**
     * Setter for modes map.
     *
     * @param modes array of modes to be put into map where map must be in the form of dictionary
     */
    public void setModes(ArrayList<Mode> modes) {
        for (Mode mode : modes) {
            mapModes.put(mode.getModeName(), mode);
        }
    }

    public ArrayList<ScheduleItem> getScheduleForDayNew(int nDay){
        return listScheduleDays.get(nDay);
    }
    
    /**
     * Deleting keeps the item and gives it the disarmed mode. The round trip through JSON then
     * merges it with neighbours of the same mode. Any exception, such as a bad index or no
     * disarmed mode, is only logged, and the mode may already have changed.
     */
    public void deleteScheduleItemNew(int dayIndex, int itemIndex){
        try{
            ScheduleItem scheduleItem = listScheduleDays.get(dayIndex).get(itemIndex);

            if (scheduleItem!=null) {
                scheduleItem.setModeId(location.getDisarmedMode().getModeId());
            }
            JSONObject schedule = getScheduleJSONObject();
            parseForEachDay(schedule.getJSONArray("schedule"));
        }catch (Exception e){
            Log.e(TAG,"Exception in schedule item delete: "+e.getMessage());
        }

    }

    /**
     * scheduleItem holds week-based seconds for dayIndex and replaces the item at itemIndex. The
     * neighbours are trimmed, merged or removed, and every item's index is set to its position.
     */
    public void updateScheduleItem(int dayIndex, int itemIndex, ScheduleItem scheduleItem){
        ArrayList<ScheduleItem>listDay = listScheduleDays.get(dayIndex);
        String disarmedMode = location.getDisarmedMode() != null ? location.getDisarmedMode().getModeId() : null;
        if (disarmedMode == null) {
            Log.d(TAG, "Error, no default disarmed mode exists");
            return;
        }

        //set beginnign of the day to disarmed if start != 0
        if(itemIndex == 0 && scheduleItem.getStartTime() != dayIndex*SECONDS_IN_DAY){
            listDay.add(0, new ScheduleItem(dayIndex*SECONDS_IN_DAY, disarmedMode, 0));
            itemIndex = 1;
        }

        //delete the modes that have been shortened completely
        int nFirstCovered = getFirstFullyCoveredScheduleItemIndexV2(dayIndex, scheduleItem);

        int nDeleteCount = 0;
        if(nFirstCovered!=-1){
            // Removing at nFirstCovered each time works because the list shifts left. Nothing is
            // removed when nFirstCovered is not below itemIndex.
            for(int ii=nFirstCovered;ii<itemIndex; ii++){
                listDay.remove(nFirstCovered);
                nDeleteCount++;
            }
        }
        //When we modify an existing schedule item, the item at the index should always be the one modified
        itemIndex  = itemIndex - nDeleteCount;
        // A previous item with the same mode is merged: the edited item takes its start, the old
        // entry at itemIndex is dropped, and the merged item replaces the previous one.
        if(itemIndex > 0) { // not the first one - check start time
            if (listDay.get(itemIndex-1).getModeId().equals(scheduleItem.getModeId())) {
                scheduleItem.setStartTime(listDay.get(itemIndex-1).getStartTime());
                listDay.remove(itemIndex);
                itemIndex--;
            }
        }

        listDay.set(itemIndex, scheduleItem);
        for(int nModeIndex = 0; nModeIndex < listDay.size(); nModeIndex ++){
            listDay.get(nModeIndex).setIndex(nModeIndex);
        }

        //remove the items after the updated one that it covers completely
        int nLastCovered = getLasttFullyCoveredScheduleItemIndexV2(dayIndex, scheduleItem);
        if(nLastCovered!=-1){
            for(int ii=itemIndex+1;ii<=nLastCovered; ii++)
                listDay.remove(itemIndex+1);
        }

        // A following item with the same mode is absorbed and its stop time taken over.
        if(itemIndex+1 < listDay.size()) {
            if ((listDay.get(itemIndex + 1).getModeId().equals(scheduleItem.getModeId()))) {
                scheduleItem.setStopTime(listDay.get(itemIndex + 1).getStopTime());
                listDay.remove(itemIndex + 1);
            }
        }

        for(int nIndex = 0; nIndex<listDay.size(); nIndex++)
            listDay.get(nIndex).setIndex(nIndex);

        //the item after starts where the updated one stops
        if(itemIndex != listDay.size() - 1) {
            // Trimmed neighbours with zero or negative duration are removed rather than kept.
            ScheduleItem nextItem = listDay.get(itemIndex + 1);
            nextItem.setStartTime(scheduleItem.getStopTime());
            if(nextItem.getDuration() > 0)
                listDay.set(itemIndex + 1, nextItem);
            else
                listDay.remove(itemIndex + 1);
        }

        //the item before stops where the updated one starts
        if(itemIndex != 0) {
            itemIndex--;
            ScheduleItem prevItem = listDay.get(itemIndex);
            prevItem.setStopTime(scheduleItem.getStartTime());
            if(prevItem.getDuration() > 0)
                listDay.set(itemIndex, prevItem);
            else
                listDay.remove(itemIndex);
        }
        
        for(int nIndex = 0; nIndex<listDay.size(); nIndex++)
            listDay.get(nIndex).setIndex(nIndex);
        int nCount = listDay.size();
        //make sure end is filled
        ScheduleItem lastItem = listDay.get(nCount -1);
        // The gap to the next midnight is filled with disarmed from the last item's stop, unless
        // the last item is on day 6 and already disarmed. Example: a stop of 208800 on day 2 gives
        // a filler at 208800. A filler whose start falls past day 6 is not added.
        if(lastItem.getStopTime() != (dayIndex+1)*SECONDS_IN_DAY) {//end of the day not covered
            if(lastItem.getStartDayIndex() == 6 && lastItem.getModeId().contentEquals(disarmedMode)){
                Log.d(TAG, "Last mode is mode0 already");
            }
            else{
                int nDay = lastItem.getStopTime()/SECONDS_IN_DAY;//used for checking bounds
                if(nDay >=0 && nDay <=6) {

                    ScheduleItem scheduleItemAdditionalToTheEnd = new ScheduleItem
                            (lastItem.getStopTime(), disarmedMode,  nCount /*Index*/);
                    scheduleItemAdditionalToTheEnd.setIndex(listDay.size());
                    listDay.add(scheduleItemAdditionalToTheEnd);//fill the bubbles
                }
            }
        }

        //reindex the items of the day
        for(int nIndex = 0; nIndex<listDay.size(); nIndex++) {
            listDay.get(nIndex).setIndex(nIndex);
        }
    }

    /**
     *
     * Check if the updated item calls for the removal of other distinct schedule items and return the first item index
     *
     * @param dayIndex the index in Schedule to look for the mode to be deleted
     * @param scheduleItem reference to item that is being added/modified
     * @return the index of the first schedule item to be removed, -1 if nothing needs to be removed
     */
    private int getFirstFullyCoveredScheduleItemIndexV2(int dayIndex, ScheduleItem scheduleItem) {
        // The edited item is skipped by comparing indexes. For the week end, a stop of 604800
        // becomes 518400 here, because the stop day is capped at 6.
        ScheduleItem currItem;
        for(int nIndexCurr = 0; nIndexCurr < getModesOnDayCountNew(dayIndex); nIndexCurr++) {
            currItem = getScheduleItemAtNew(dayIndex, nIndexCurr);
            if(currItem.getIndex()!=scheduleItem.getIndex()){
                int nStopCleanupCurr = currItem.getStopTime();
                int nStopCleanUpParam = scheduleItem.getStopTime();
                if(currItem.getStopHour()==0&&currItem.getStopMinute()==0)
                    nStopCleanupCurr = (currItem.getStopDayIndex())*SECONDS_IN_DAY;
                if(scheduleItem.getStopHour()==0&&scheduleItem.getStopMinute()==0)
                    nStopCleanUpParam = (scheduleItem.getStopDayIndex())*SECONDS_IN_DAY;
                //a stop at midnight is taken as the start of its stop day

            if((currItem.getStartTime()>=scheduleItem.getStartTime()&& nStopCleanupCurr<=nStopCleanUpParam))
                return nIndexCurr;
            }
        }
        return -1;//no to be deleted
    }

    /**
     *
     * Check if the updated item calls for the removal of other distinct schedule items and return the last item index
     *
     * @param dayIndex the index in Schedule to look for the mode to be deleted
     * @param scheduleItem reference to item that is being added/modified
     * @return the index of the last schedule item to be removed, -1 if nothing needs to be removed
     */
    private int getLasttFullyCoveredScheduleItemIndexV2(int dayIndex, ScheduleItem scheduleItem) {
        ScheduleItem currItem;
        int nStopCleanUpParam = scheduleItem.getStopTime();
        // The bound below 604800 keeps the week end from being folded to 518400 by the capped stop
        // day.
        if(scheduleItem.getStopHour()==0&&scheduleItem.getStopMinute()==0&&nStopCleanUpParam < SECONDS_IN_WEEK)
            nStopCleanUpParam = (scheduleItem.getStopDayIndex())*SECONDS_IN_DAY;
        int nLastCovered = -1;
        for(int nIndexCurr = 0; nIndexCurr < getModesOnDayCountNew(dayIndex); nIndexCurr++) {
            currItem = getScheduleItemAtNew(dayIndex, nIndexCurr);
            if(currItem.getIndex()!=scheduleItem.getIndex()){
                int nStopCleanupCurr = currItem.getStopTime();
                if(currItem.getStopHour()==0&&currItem.getStopMinute()==0&&nStopCleanupCurr<SECONDS_IN_WEEK)
                    nStopCleanupCurr = (currItem.getStopDayIndex())*SECONDS_IN_DAY;
                //a stop at midnight is taken as the start of its stop day

                if((currItem.getStartTime()>=scheduleItem.getStartTime()&& nStopCleanupCurr<=nStopCleanUpParam))
                    nLastCovered = nIndexCurr;
            }
        }

        return nLastCovered;
    }


    /**
     *
     * Finds the index of the first item of the day that is covered from the given start time on
     * @param nDayIndex the day to look in
     * @param nStartTimeParam start time in seconds
     * @return the index of the first covered item, -1 if none
     */
    private int getFirstFullyCoveredScheduleItemIndex(int nDayIndex, int nStartTimeParam) {
        // Throws on an empty day. Every later item is compared against item 0's start, not against
        // its own predecessor.
        ArrayList<ScheduleItem> list = listScheduleDays.get(nDayIndex);
        ScheduleItem currItem = list.get(0);;
        if(currItem.getStartTime()==nStartTimeParam)
            return 0;//if the overlay completely covers the original start time
        for(int ii=1;ii<list.size();ii++){
            ScheduleItem nextItem = list.get(ii);
            if((currItem.getStartTime()<nStartTimeParam&&nStartTimeParam<=nextItem.getStartTime()))
                return ii;
        }

        return -1;//no to be deleted
    }

    /**
     * @param nDayIndex the index in schedule to look for the mode to be deleted
     * @param nFirstItemIndex index after which to start looking
     * @param nStopTimeParam stop time in seconds the items must not exceed
     * @return the index of the last schedule item to be removed, -1 if nothing needs to be removed
     */
    private int getLastFullyCoveredScheduleItemIndex(int nDayIndex, int nFirstItemIndex, int nStopTimeParam) {
        ArrayList<ScheduleItem> list = listScheduleDays.get(nDayIndex);
        int nIndexLastCovered = -1;
        // The result is the last qualifying item after nFirstItemIndex, even if items between them
        // stop later.
        for(int ii=nFirstItemIndex+1;ii<list.size();ii++){
            ScheduleItem nextItem = list.get(ii);
            if(nextItem.getStopTime()<=nStopTimeParam)
                nIndexLastCovered = ii;
        }
        return nIndexLastCovered;
    }
    public void addScheduleItem(int dayIndex, ScheduleItem scheduleItem) {
        // The day searched comes from the item's start time, not from dayIndex. When no item
        // contains the start, nothing is added.
        int nInsertionIndex = getInsertionIndex(scheduleItem.getStartTime(), scheduleItem.getStopTime());

        ArrayList<ScheduleItem> list = listScheduleDays.get(dayIndex);
        ScheduleItem currItem;
        if(nInsertionIndex!=-1) {
            currItem = list.get(nInsertionIndex-1);
            // A new item sharing the containing item's start goes in front of it; otherwise it
            // goes right after it.
            if(currItem.getStartTime()== scheduleItem.getStartTime()) {
                list.add(nInsertionIndex-1, scheduleItem);
                currItem.setIndex(nInsertionIndex);
            }
            else {

                scheduleItem.setIndex(nInsertionIndex);
                list.add(nInsertionIndex, scheduleItem);
            }

            // When the containing item ran past the new item's stop, its remainder is added behind
            // the new item with the same mode. Example: adding 3600–7200 to a day holding 0–86400
            // puts the new item at index 1 and a 7200–86400 remainder at index 2.
            // updateScheduleItem then stops the first item at 3600.
            if(currItem.getStopTime()>scheduleItem.getStopTime()){
                String currModeId = currItem.getModeId();
                ScheduleItem trailingItem = new ScheduleItem(scheduleItem.getStopTime(),currModeId,currItem.getIndex());
                trailingItem.setStopTime(currItem.getStopTime());
                list.add(nInsertionIndex+1, trailingItem);
            }

            for(int ii=0;ii<list.size();ii++)
                list.get(ii).setIndex(ii);

            updateScheduleItem(dayIndex, nInsertionIndex, scheduleItem);
        }
    }

    /**
     * Determines the insertion index of the item based on the start and stop time
     *
     * @param nInsertionStartTime new schedule item start time
     * @param nInsertionStopTime new schedule item stop time
     * @return the index of the insertion of the item in the day, -1 if no item of the day contains the start time
     */
    private int getInsertionIndex(int nInsertionStartTime, int nInsertionStopTime) {
        // Returns one past the index of the item whose span [start, stop) holds the start time.
        // Example: a start of 90000 searches day 1.
        int nInsertionDay = nInsertionStartTime / SECONDS_IN_DAY;
        ArrayList<ScheduleItem> list = listScheduleDays.get(nInsertionDay);


        ScheduleItem currItem = null;
        for(int nIndexCurr=0;nIndexCurr<list.size(); nIndexCurr++){
            currItem = list.get(nIndexCurr);
            if(nInsertionStartTime>=currItem.getStartTime() &&nInsertionStartTime<currItem.getStopTime())
                return nIndexCurr+1;
        }
        return -1;
    }


    /**
     * Get the number of modes on specific day.
     *
     * @param dayIndex the index of day to process
     * @return number of modes on specified day
     */
    public int getModesOnDayCountNew(int dayIndex) {
        // An out-of-range dayIndex throws from get; -1 is returned only for a null day list.
        ArrayList<ScheduleItem> listScheduleItemsForDay = listScheduleDays.get(dayIndex);
        if (listScheduleItemsForDay == null)
            return -1;
        return listScheduleItemsForDay.size();
    }

    /**
     * Returns an item for requested day and item index
     *
     * @param dayIndex  to look up item from
     * @param itemIndex item index within a day
     * @return schedule item or null if nothing
     */
    public ScheduleItem getScheduleItemAtNew(int dayIndex, int itemIndex) {
        ArrayList<ScheduleItem> list = listScheduleDays.get(dayIndex);
        // Returns null for an index at or past the end; a negative index throws.
        if (list.size() > itemIndex)
            return list.get(itemIndex);
        return null;
    }

    /**
     * Getter for isActive
     *
     * @return boolean stating is mode active
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Setter for isActive
     *
     * @param val boolean stating is mode active
     */
    public void setActive(boolean val) {
        isActive = val;
    }
    /**
     * Returns Schedule items in JSON object, to send them to server.
     *
     * @return JSON object containing an array of schedule items at key "schedule"
     */
    public JSONObject getScheduleJSONObject(){
        // Consecutive items with the same mode, across days too, become one entry with the first
        // start, so the midnight fillers made by parsing are not sent back. Starts go out as long
        // milliseconds. Returns null on JSONException.
        JSONObject schedule = new JSONObject();
        JSONObject scheduleItem;
        JSONArray modeArray = new JSONArray();

        try {
            ScheduleItem scheduleItemOld = null;
            for(ArrayList<ScheduleItem> listDaily:listScheduleDays){
                for(ScheduleItem scheduleItemCurr: listDaily){
                    scheduleItem = new JSONObject();
                    if ((scheduleItemOld == null) || !scheduleItemOld.getModeId().equals(scheduleItemCurr.getModeId())) {
                        int nDayIndex = scheduleItemCurr.getStartTime() / SECONDS_IN_DAY;
                        if(nDayIndex>=0&&nDayIndex<=6) {
                            scheduleItem.put("modeId", scheduleItemCurr.getModeId());
                            scheduleItem.put("startTime", scheduleItemCurr.getStartTime() * 1000L);
                            modeArray.put(scheduleItem);
                        }else{
                            Log.d(TAG,"Schedule Item out of Range");
                        }
                    }
                    // An item skipped as out of range still counts as the previous mode for
                    // merging.
                    scheduleItemOld = scheduleItemCurr;
                }
            }
            schedule.put("schedule", modeArray);
            return schedule;

        }catch(JSONException jsone) {
            jsone.printStackTrace();
        }

        return null;
    }



    /**
     * Getter for isModified
     *
     * @return isModified modified state
     */
    public boolean isModified() {
        return isModified;
    }

    /**
     * Setter for isModified
     *
     * @param isModified boolean that tells if something is modified on schedule
     */
    public void setModified(boolean isModified) {
        this.isModified = isModified;
    }

    /**
     * Getter for basestation
     *
     * @return  basestation linked to current schedule
     */
    public BaseLocation getBasestation() {
        return location;
    }

    /**
     * Setter for basestation
     *
     * @param location new basestation linked to current schedule
     */
    public void setLocation(BaseLocation location) {
        this.location = location;
    }



    /**
     * Uses Calendar constants, 1 for Sunday and 2 for Monday, taken from the default format
     * locale.
     */
    public static int getStartDay() {
        Calendar calendar = Calendar.getInstance(LocaleUtils.getDefaultFormatLocale());
        return calendar.getFirstDayOfWeek(); //1 - Sunday, 2 - Monday
    }

    /**
     * Entries 0–5 take source entries 2–7 and entry 6 takes source entry 1, so the source needs at
     * least 8 entries.
     */
    public static String[] getWeekdayNamesArray() {
        String[] weekdayNamesOld = DateTimeUtils.getWeekdayNames();
        String[] weekdayNamesNew = new String[7];
        for (int i = 0; i < 6; i++) {
            weekdayNamesNew[i] = weekdayNamesOld[i + 2];
        }
        weekdayNamesNew[6] = weekdayNamesOld[1];
        return weekdayNamesNew;
    }

    public static String[] getWeekdayShortNamesArray() {
        String[] weekdayShortNamesOld = DateTimeUtils.getWeekShortNames();
        String[] weekdayShortNamesNew = new String[7];
        for (int i = 0; i < 6; i++) {
            weekdayShortNamesNew[i] = weekdayShortNamesOld[i + 2];
        }
        weekdayShortNamesNew[6] = weekdayShortNamesOld[1];
        return weekdayShortNamesNew;
    }

    /**
     * A week starting on Sunday (1) gives {6, 0, 1, 2, 3, 4, 5}; any other start gives 0–6 in
     * order.
     */
    public static int[] getDayIndexesArray() {
        int[] indexesWeekFromMonday = {0, 1, 2, 3, 4, 5, 6};
        int[] indexesWeekFromSunday = {6, 0, 1, 2, 3, 4, 5};
        return getStartDay() == 1 ? indexesWeekFromSunday : indexesWeekFromMonday;
    }

    /**
     * False until a Schedule has been constructed.
     */
    public static boolean Is24HourFormat() {
        return bIs24HourFormat;
    }
/*
Not implemented, always returns -1
 */
    public int getActiveScheduleItemIndex() {
        return -1;
    }

    /**
     * Example: day 2, 13 h, 30 min give 172800 + 46800 + 1800 = 221400.
     */
    public static int getTimeInSeconds(int daysIndex, int hoursIndex, int minutesIndex) {
        return (daysIndex * SECONDS_IN_DAY) + (hoursIndex * SECONDS_IN_HOUR) + (minutesIndex * 60);
    }
}
