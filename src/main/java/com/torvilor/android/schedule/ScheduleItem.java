/*
 * Holds one mode interval of the weekly schedule, with start and stop kept as seconds from the
 * start of the week, and caches the day index, hour and minute of each. The constructor and
 * setStartTime refresh the start fields, and only setStopTime refreshes the stop fields, so the
 * stop values stay at zero until Schedule calls setStopTime. Schedule creates items while parsing
 * JSON and then sets each stop to the next item's start, or to SECONDS_IN_WEEK for the week's last
 * item.
 */
package com.torvilor.android.schedule;

import java.io.Serializable;

public class ScheduleItem implements Serializable {

    private static final long serialVersionUID = 6588455917254662105L;

    private int startTime;

    /**
     * Seconds from week start; may equal SECONDS_IN_WEEK (604800) for the last item of the week.
     */
    private int stopTime;
    private String startTimeHours;

    private int startHour;
    private int startMinute;

    private int stopHour;
    private int stopMinute;

    private String modeId;

    private String endPostfix;

    //used to identify schedule item index in legit changes
    private int index;

    //used for internal things
    private int startDayIndex;

    /**
     * Derived from stopTime, but held to 0..6 so that a stop at the end of the week still maps to
     * a day list.
     */
    private int stopDayIndex;


    /**
     * Sets only start data; the caller must call setStopTime before relying on stop fields or
     * getDuration.
     */
    public ScheduleItem(int startTime, String modeId, int nIndex) {
        this.startTime = startTime;
        this.modeId = modeId;
        setIndex(nIndex);
        startDayIndex  = startTime/Schedule.SECONDS_IN_DAY;
        parseStartTime();

    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
        parseStartTime();
    }

    public String getModeId() {
        return modeId;
    }

    public void setModeInfo(String modeId, String mode_name) {
        this.modeId = modeId;
    }

    public void setModeId(String modeIdNew){
        modeId = modeIdNew;
    }

    private void parseStartTime() {
        // Example: 208800 gives dayTime 36000, so day 2, hour 10, minute 0.
        int dayTime  = startTime % Schedule.SECONDS_IN_DAY;
        startDayIndex  = startTime/Schedule.SECONDS_IN_DAY;
        int hours = (dayTime / Schedule.SECONDS_IN_HOUR);
        int minutes = ((dayTime % Schedule.SECONDS_IN_HOUR)/60);
        startHour = hours;
        startMinute = minutes;

    }

    private void parseStopTime() {
        int dayTime = stopTime % Schedule.SECONDS_IN_DAY;
        int hours = (dayTime / Schedule.SECONDS_IN_HOUR);
        int minutes = ((dayTime % Schedule.SECONDS_IN_HOUR)/60);

        if(hours>=12){
            setEndPostfix("pm");
        }else if(hours<12){
            setEndPostfix("am");
        }

        stopHour = hours;
        stopMinute = minutes;
        stopDayIndex = stopTime/Schedule.SECONDS_IN_DAY;
        // A stop at midnight on a later day, e.g. start day 1 and stop 172800 (hour 0, day 2), is
        // shown as "pm".
        if(stopHour == 0 && stopDayIndex>startDayIndex)
            setEndPostfix("pm");
        if(stopDayIndex==7)
            stopDayIndex = 6;
    }

    /**
     * Return the string representation of the time of day based on the time in seconds.
     *
     * @param timeInSeconds the time value in seconds to be converted to string
     * @param bStartTime true for a start time, false for a stop time
     * @param nComplement unused
     * @return the time string to represent this value
     */
    private String getStringTimeForSeconds(int timeInSeconds, boolean bStartTime, boolean nComplement) {
        String retval = null;

        // Also rewrites stopDayIndex from stopTime as a side effect, whichever time is being
        // formatted.
        int dayTime  = timeInSeconds % Schedule.SECONDS_IN_DAY;
        int hours = (dayTime / Schedule.SECONDS_IN_HOUR);
        int minutes = ((dayTime % Schedule.SECONDS_IN_HOUR)/60);

        stopDayIndex = stopTime/Schedule.SECONDS_IN_DAY;
        String endPostfix;
        // 12-hour form: hour 0 becomes 12 am unless in 24-hour mode, 12 stays 12 pm, and 13
        // becomes 1 pm.
        if(hours < 12) {
            endPostfix = "am";
            if(hours==0 && !Schedule.Is24HourFormat())
                hours = 12;

        }
        else {
            endPostfix = "pm";
            if (hours != 12)
                hours = hours - 12;
        }
        if(stopDayIndex == 7)// cheating to display properly
            stopDayIndex = 6;

        // Undoes the 12-hour shift, so 13 becomes 1 and then 13 again, while hour 0 stays 0 and
        // prints as "00".
        if(Schedule.Is24HourFormat()){
            int nHoursCurr = hours;
            if(endPostfix.contentEquals("pm")&&hours<12)
                nHoursCurr  = hours + 12;
            retval = String.format("%02d", nHoursCurr) + ":" + (minutes < 10 ? "0" : "") + minutes;
        }else{
            retval = hours + ":" + (minutes < 10 ? "0" : "") + minutes + " " + endPostfix;
        }
        return retval;
    }

    public String getStartTimeHours(boolean nComplement) {
        return getStringTimeForSeconds(startTime, true, nComplement);
    }

    /**
     * With nComplement, a minute is subtracted so a time exactly at midnight counts toward the
     * previous day: 172800 gives day 1. Without it, the start day is returned for both start and
     * stop.
     */
    private int getTimeIndexDay(int nTimeInSeconds, boolean nComplement){
        if(nComplement){
            return (nTimeInSeconds -60) / (Schedule.SECONDS_IN_DAY);
        }
        return startDayIndex;
    }

    public int getStartDayIndex(boolean nComplement){
        return getTimeIndexDay(startTime, nComplement);
    }

    public int getStopDayIndex(boolean nComplement){
        return getTimeIndexDay(stopTime, nComplement);
    }

    public String getStopTimeHours(boolean nComplement) {
        return getStringTimeForSeconds(stopTime, false,nComplement);
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getStopTime() {
        return stopTime;
    }

    public void setStopTime(int stopTime) {
        this.stopTime = stopTime;
        parseStopTime();
    }

    public int getStopHour() {
        return stopHour;
    }


    public int getStopMinute() {
        return stopMinute;
    }

    public String getEndPostfix() {
        return endPostfix;
    }

    public void setEndPostfix(String endPostfix) {
        this.endPostfix = endPostfix;
    }


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getStartDayIndex() {
        return startDayIndex;
    }


    public int getStopDayIndex() {
        return stopDayIndex;
    }

    /**
     * Seconds; Schedule drops a neighbouring item once its duration falls to zero or below.
     */
    public int getDuration() {
        return (stopTime - startTime);
    }
}
