/*
 * Holds one day's recordings. parseRecordings turns a server JSON array into DayRecordingItem
 * objects, stamps each one with this day's date and its time of day in milliseconds, and replaces
 * the stored list with the result. getRecordingsList gives back a freshly sorted copy, so callers
 * may reorder or trim it without touching the stored list. removeRecording and clearLibrary change
 * the stored list itself.
 */
package com.torvilor.android.recordings;

import android.util.Log;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DayRecording {


    private static String TAG_LOG = DayRecording.class.getName();
    String dateFrom = null;
    String dateTo = null;
    private Date currentDate = null;
    /**
     * Replaced as a whole on each parseRecordings call; it starts empty so getRecordingsList works
     * before any parse.
     */
    ArrayList<DayRecordingItem> listCloudRecordings;


    /**
     * currentDate is set onto every item parsed later, so it must be given here before
     * parseRecordings is called.
     */
    public DayRecording(Set<CameraInfo> subset, Date currentDate, String dateFrom) {
        listCloudRecordings = new ArrayList<>();

        this.currentDate = currentDate;
        this.dateFrom = dateFrom;

    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public Date getCurrentDate() {
        return currentDate;
    }


    /**
     * Method is going to return sorted ArrayList<> of recordings for one day
     */
    public ArrayList<DayRecordingItem> getRecordingsList() {
        // The copy is shallow: the same item objects in a new list, sorted by
        // DayRecordingItem.compareTo with the latest time of day first.
        ArrayList<DayRecordingItem> tempList = new ArrayList<>();
        if (!listCloudRecordings.isEmpty()) {
            tempList.addAll(listCloudRecordings);
        }

        Collections.sort(tempList);
        return tempList;
    }

    public void clearLibrary() {
        listCloudRecordings.clear();
    }

    private ArrayList<DayRecordingItem> parseRecordingsJsonArray(JSONArray jsonArray) {
        // A null array yields an empty list, so parseRecordings then clears the day rather than
        // failing.
        if (jsonArray == null) {
            return new ArrayList<>();
        }
        int numberOfRecordings = jsonArray.length();


        Log.d(TAG_LOG, "Number of recordings:" + numberOfRecordings);

        ArrayList<DayRecordingItem> tempRecordingList = new ArrayList<>();
        for (int i = 0; i < numberOfRecordings; ++i) {

            JSONObject jsonObject = null;

            // An entry that is not a JSON object is printed and skipped, so the result can be
            // shorter than the array.
            try {
                jsonObject = jsonArray.getJSONObject(i);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (jsonObject != null) {
                DayRecordingItem parsedRecording = new DayRecordingItem();
                parsedRecording.parseJsonResponseObject(jsonObject);
                parsedRecording.setCurrentDate(currentDate);
                // Zone choice: the recording's own timeZone ID if the server sent one, else the
                // zone of the camera looked up by deviceId, else the phone's default zone. An ID
                // that TimeZone does not recognise yields GMT.
                TimeZone timeZone;
                if (parsedRecording.getTimeZone() != null) {
                    timeZone = TimeZone.getTimeZone(parsedRecording.getTimeZone());
                } else {
                    CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(parsedRecording.getDeviceId());
                    timeZone = (cameraInfo != null) ?
                            cameraInfo.getActualTimeZone() : TimeZone.getDefault();
                }
                // Converts the local creation instant into milliseconds since midnight in the
                // chosen zone; 14:05:30.250 gives 14*3600000 + 5*60000 + 30*1000 + 250 = 50730250,
                // the value compareTo orders by.
                Date recordingDate = new Date(parsedRecording.getLocalCreatedDate());
                Calendar gmtTime = GregorianCalendar.getInstance();
                gmtTime.setTimeZone(timeZone);
                gmtTime.setTime(recordingDate);
                parsedRecording.msecondsInDay =
                        gmtTime.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 +
                        gmtTime.get(Calendar.MINUTE) * 60 * 1000 +
                        gmtTime.get(Calendar.SECOND) * 1000 +
                        gmtTime.get(Calendar.MILLISECOND);
                tempRecordingList.add(parsedRecording);
            }
        }
        // Sorted here as well, so the stored list itself is ordered and not only the copies handed
        // out.
        Collections.sort(tempRecordingList);
        return tempRecordingList;
    }




    public void parseRecordings(JSONArray jsonArrayResults) {
        listCloudRecordings = parseRecordingsJsonArray(jsonArrayResults);
    }

    /**
     * ArrayList.remove matches with equals, and DayRecordingItem defines none, so only the very
     * same instance is removed; an absent item leaves the list unchanged.
     */
    public void removeRecording(DayRecordingItem recordingItem) {
        listCloudRecordings.remove(recordingItem);
    }
}
