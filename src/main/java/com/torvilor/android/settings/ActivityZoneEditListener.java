package com.torvilor.android.settings;

/**
 * Told by the activity zones list when the user selects, renames or deletes a zone.
 */
public interface ActivityZoneEditListener {
    void onActivityZoneSelected(String activityZoneId);

    void onActivityZoneEdit(String name, String activityZoneId);

    void onActivityZoneDelete(String activityZoneId, int position);
}
