/*
 * Holds the user's recording-library filter as four lists: camera IDs, favorite states, trigger
 * types and smart object types. An empty list places no limit on its dimension. Callers fill the
 * lists through the add and remove methods, then ask isFiltered about one recording; it ORs the
 * per-dimension checks, so a single failing dimension hides the recording. isFilterSet reports
 * whether any list has an entry, and the static getFilterName overloads map each enum value to a
 * localized label from resources. copy builds a new instance with its own lists holding the same
 * entries, so edits to the copy leave this one untouched.
 */
package com.torvilor.android.camera;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torvilor.android.R;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.recordings.DayRecordingItem.RECORDING_STATE;
import com.torvilor.android.recordings.DayRecordingItem.RECORDING_TRIGGER_TYPE;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class representing features of library search
 */
public class LibFilter implements Serializable {
    private static final String TAG_LOG = LibFilter.class.getName();

    //the cameras and streaming devices to search videos from
    ArrayList<String> listShowCamerasUniqueIds = new ArrayList<>(3);
    /**
     * Favorite-state selection read by isFilteredByState; only FAVORITE and NON_FAVORITE entries
     * let a recording through there.
     */
    ArrayList<RECORD_TYPE> listShowRecordTypes = new ArrayList<>();
    ArrayList<RECORDING_TRIGGER_TYPE> listShowTriggerTypes = new ArrayList<>();
    /**
     * Smart object types to show; when non-empty, isFilteredBySmartType hides recordings whose
     * object, or its trigger-based fallback, is not in this list.
     */
    ArrayList<CameraInfo.ANALYTICS_OBJECT> listShowSmartTypes = new ArrayList<>();
    public static final String STRING_ALL = "all";

    /**
     * reset replaces the lists created by the field initializers, so a new filter starts with
     * every list empty and hides nothing.
     */
    public LibFilter() {
        reset();
    }

    /**
     * Get the list of cameras whose videos are shown
     *
     * @return String List (actually ArrayList) of camera IDs
     */
    public ArrayList<String> getCamerasShowFilter() {
        // Returns the live list rather than a copy, so changes the caller makes to it alter this
        // filter directly; the other list getters behave the same.
        return listShowCamerasUniqueIds;
    }

    /**
     * Empty the list of cameras whose videos are shown
     */
    public void clearCamerasShowFilter() {
        listShowCamerasUniqueIds.clear();
    }

    /**
     * Removes the selected camera from the list
     *
     * @param cameraUniqueId ID of camera to be removed from search
     */
    public void removeCamera(String cameraUniqueId) {
        // ArrayList.remove(Object) drops only the first equal entry, and addCamera does not check
        // for duplicates, so an ID added twice stays in the list after one removal.
        listShowCamerasUniqueIds.remove(cameraUniqueId);
    }

    /**
     * Adds the selected camera to the list
     *
     * @param cameraUniqueId ID of camera to be addded to search list
     */
    public void addCamera(String cameraUniqueId) {
        listShowCamerasUniqueIds.add(cameraUniqueId);
    }

    /**
     * Clears all the filters, leaving the state of a newly constructed {@link LibFilter}
     */
    public void reset() {
        // Assigns new lists instead of clearing the old ones, so lists already handed out by the
        // getters keep their old contents and no longer affect this filter.
        listShowCamerasUniqueIds = new ArrayList<>();
        listShowRecordTypes = new ArrayList<>();
        listShowTriggerTypes = new ArrayList<>();
        listShowSmartTypes = new ArrayList<>();
    }

    /**
     * Copies the filter and returns as as new object
     */
    public LibFilter copy() {
        // Each entry goes through the add methods into the new instance's own lists, so the two
        // filters share no list, though they share the strings and enum values themselves.
        LibFilter filter = new LibFilter();

        for (String cameraUniqueId : listShowCamerasUniqueIds) {
            filter.addCamera(cameraUniqueId);
        }

        for (RECORD_TYPE recordType : listShowRecordTypes) {
            filter.addRecordTypeToShow(recordType);
        }

        for (RECORDING_TRIGGER_TYPE triggerType : listShowTriggerTypes) {
            filter.addTriggerTypeToShow(triggerType);
        }

        for (CameraInfo.ANALYTICS_OBJECT smartRecordType : listShowSmartTypes) {
            filter.addSmartTypeToShow(smartRecordType);
        }

        return filter;
    }

    /**
     * Returns true when the state should be hidden. With an empty type list nothing is hidden;
     * otherwise a FAVORITE state passes only if FAVORITE is listed, and any other state passes
     * only if NON_FAVORITE is listed. For example, with only NON_FAVORITE selected, a FAVORITE
     * recording returns true. A list holding only ALL matches neither branch.
     */
    public boolean isFilteredByState(RECORDING_STATE recording_state) {
        //if no filters set - not filtered
        if (listShowRecordTypes.isEmpty()) {
            return false;
            //if type is favorite and favorites are enabled - not filtered
        } else if (this.listShowRecordTypes.contains(RECORD_TYPE.FAVORITE) && recording_state == RECORDING_STATE.FAVORITE) {
            return false;
            //if type is non favorties and non favorites are enabled - not filtered
        } else if (this.listShowRecordTypes.contains(RECORD_TYPE.NON_FAVORITE) && recording_state != RECORDING_STATE.FAVORITE) {
            return false;
        }
        return true;
    }

    /**
     * Check if this recording is filtered
     *
     * @param recordingItem
     * @return true if type is filtered, false otherwise
     */
    public boolean isFiltered(DayRecordingItem recordingItem) {
        // Short-circuit OR: the first dimension that rejects the item ends the check, so the later
        // getters on the item are not called.
        return isFilteredByState(recordingItem.getCurrentState())
                || isFilteredByTrigger(recordingItem.getTriggerType())
                || (isFilteredByCamera(recordingItem))
                || isFilteredBySmartType(recordingItem);
    }

    /**
     * Check if this trigger type is filtered
     *
     * @return true if type is filtered, false otherwise
     */
    public boolean isFilteredByTrigger(RECORDING_TRIGGER_TYPE trigger_type) {
        // An empty list shows every trigger type; otherwise the type must be listed, so the list
        // [motion] hides a sound recording.
        return !listShowTriggerTypes.isEmpty() && !listShowTriggerTypes.contains(trigger_type);
    }

    /**
     * Check if this camera is filtered
     *
     * @return true if camera is filtered, false otherwise
     */
    public boolean isFilteredByCamera(String uniqueID) {
        return !listShowCamerasUniqueIds.isEmpty() && !listShowCamerasUniqueIds.contains(uniqueID);
    }

    /**
     * Same rule as the String overload, applied to the item's unique ID.
     */
    public boolean isFilteredByCamera(DayRecordingItem recordingItem) {
        return !listShowCamerasUniqueIds.isEmpty() && !listShowCamerasUniqueIds.contains(recordingItem.getUniqueId());
    }

    public boolean isFilteredBySmartType(DayRecordingItem recordingItem) {
        //if no filters set - not filtered
        if (listShowSmartTypes.isEmpty()) {
            return false;
        }
        // Items without a smart object fall back by trigger: sound counts as otherAudio and motion
        // as otherMotion, while other triggers keep null.
        CameraInfo.ANALYTICS_OBJECT smartObject = recordingItem.getSmartObject();
        if (smartObject == null) {
            switch (recordingItem.getTriggerType()) {
                case sound:
                    smartObject = CameraInfo.ANALYTICS_OBJECT.otherAudio;
                    break;
                case motion:
                    smartObject = CameraInfo.ANALYTICS_OBJECT.otherMotion;
                    break;
            }
        }
        // A null object here, such as a manual recording with no smart object, is hidden whenever
        // any smart type is selected.
        return smartObject == null || !listShowSmartTypes.contains(smartObject);
    }

    /**
     * Trigger types without their own case share the manual label through the default branch.
     */
    public static String getFilterName(@NonNull Context context, RECORDING_TRIGGER_TYPE recording_trigger_type) {
        String filterText;
        switch (recording_trigger_type) {
            case sound:
                filterText = context.getString(R.string.filter_label_sound);
                break;
            case motion:
                filterText = context.getString(R.string.filter_label_motion);
                break;
            case ifttt:
                filterText = context.getString(R.string.filter_label_ifttt);
                break;
            case acceptedCall:
                filterText = context.getString(R.string.cw_accepted);
                break;
            case missedCall:
                filterText = context.getString(R.string.cw_missed);
                break;
            case manual:
            default:
                filterText = context.getString(R.string.filter_label_manual);
                break;
        }
        return filterText;
    }

    public void addTriggerTypeToShow(RECORDING_TRIGGER_TYPE triggerType) {
        listShowTriggerTypes.add(triggerType);
    }

    public void removeTriggerTypeToShow(RECORDING_TRIGGER_TYPE triggerType) {
        listShowTriggerTypes.remove(triggerType);
    }

    public ArrayList<RECORDING_TRIGGER_TYPE> getTriggerTypesToShow() {
        return listShowTriggerTypes;
    }

    public void addRecordTypeToShow(RECORD_TYPE recordType) {
        listShowRecordTypes.add(recordType);
    }

    public void removeRecordTypeToShow(RECORD_TYPE recordType) {
        listShowRecordTypes.remove(recordType);
    }

    public ArrayList<RECORD_TYPE> getRecordTypesToShow() {
        return listShowRecordTypes;
    }

    /**
     * ALL and any record type without its own case map to the all label.
     */
    public static String getFilterName(@NonNull Context context, RECORD_TYPE recordType) {
        String filterText;
        switch (recordType) {
            case FAVORITE:
                filterText = context.getString(R.string.filter_label_favorites);
                break;
            case NON_FAVORITE:
                filterText = context.getString(R.string.filter_label_non_favorites);
                break;
            case ALL:
            default:
                filterText = context.getString(R.string.filter_label_all);
                break;
        }
        return filterText;
    }

    /**
     * Object types without their own case fall back to the people label, the same one person uses.
     */
    public static String getFilterName(@NonNull Context context, CameraInfo.ANALYTICS_OBJECT recordType) {
        String filterText;
        switch (recordType) {
            case person:
                filterText = context.getString(R.string.filter_label_people);
                break;
            case packages:
                filterText = context.getString(R.string.cw_package);
                break;
            case animal:
                filterText = context.getString(R.string.filter_label_animals);
                break;
            case vehicle:
                filterText = context.getString(R.string.filter_label_vehicles);
                break;
            case smokeAlarm:
                filterText = context.getString(R.string.smart_settings_label_smoke_co_alarm);
                break;
            case otherAudio:
                filterText = context.getString(R.string.smart_setup_tittle_all_other_audio);
                break;
            case otherMotion:
                filterText = context.getString(R.string.smart_onboarding_tittle_all_other_motion);
                break;
            default:
                filterText = context.getString(R.string.filter_label_people);
                break;
        }
        return filterText;
    }


    public enum RECORD_TYPE {ALL, FAVORITE, NON_FAVORITE}

    public void addSmartTypeToShow(CameraInfo.ANALYTICS_OBJECT smartRecordType) {
        this.listShowSmartTypes.add(smartRecordType);
    }

    public void removeSmartTypeToShow(CameraInfo.ANALYTICS_OBJECT smartRecordType) {
        this.listShowSmartTypes.remove(smartRecordType);
    }

    public ArrayList<CameraInfo.ANALYTICS_OBJECT> getSmartTypesToShow() {
        return this.listShowSmartTypes;
    }

    public boolean isFilterSet() {
        // True as soon as any one of the four lists has an entry;
        // LibraryMetadataCameraDayObject.isComplies uses this to accept every day when nothing is
        // selected.
        return !this.listShowRecordTypes.isEmpty()
                || !this.listShowTriggerTypes.isEmpty()
                || !this.listShowCamerasUniqueIds.isEmpty()
                || !this.listShowSmartTypes.isEmpty();
    }
    public boolean isFilterByStateEnabled(){
        // True only when a favorite-state selection exists, which is the case where
        // isFilteredByState can return true.
        return !listShowRecordTypes.isEmpty();
    }
//------------------------------------- listener -----------------------------------------

    public interface OnFilterUpdateListener {
        void onFilterUpdate();

        void onShowFilter();

        void onHideFilter();
    }
}
