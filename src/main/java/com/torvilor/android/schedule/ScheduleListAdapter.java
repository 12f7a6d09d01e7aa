package com.torvilor.android.schedule;

import android.widget.ListAdapter;

/**
 * A ListAdapter for schedule items that is notified when an item is selected.
 *
 */
public interface ScheduleListAdapter extends ListAdapter {

    /**
     * Receives the selected ScheduleItem itself rather than its list position.
     */
    void onScheduleItemSelected(ScheduleItem scheduleItem);

}
