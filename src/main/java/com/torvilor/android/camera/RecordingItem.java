/*
 * Groups a list of day recordings; only the list constructor points each recording's parent back
 * to this item.
 */
package com.torvilor.android.camera;

import com.torvilor.android.recordings.DayRecordingItem;

import java.io.Serializable;
import java.util.ArrayList;

public class RecordingItem implements Serializable {

    /**
     * Null after the no-argument constructor or clear, so add, remove and size calls throw until
     * setRecordings is called.
     */
    ArrayList<DayRecordingItem> recordings;

    public RecordingItem() {
    }

    public RecordingItem(ArrayList<DayRecordingItem> recordings) {
        this.recordings = recordings;
        for (int i = 0; i < recordings.size(); i++)
            recordings.get(i).setParentItem(this);
    }

    /**
     * Stores the list as given and does not set the recordings' parent, unlike the constructor.
     */
    public void setRecordings(ArrayList<DayRecordingItem> recordings) {
        this.recordings = recordings;
    }

    public ArrayList<DayRecordingItem> getRecordings() {
        return recordings;
    }

    public void addRecording(DayRecordingItem recording) {
        recordings.add(recording);
    }

    /**
     * Returns how many remain; removing an absent item returns the unchanged size.
     */
    public int removeRecording(DayRecordingItem recording) {
        recordings.remove(recording);
        return recordings.size();
    }

    public int getRecordingSize() {
        return recordings.size();
    }

    /**
     * Empties the stored list, which is the caller's own list object, before dropping the
     * reference.
     */
    public void clear() {
        if (recordings != null) {
            recordings.clear();
            recordings = null;
        }
    }
}
