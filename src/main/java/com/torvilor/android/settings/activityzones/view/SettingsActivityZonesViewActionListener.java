/*
 * Callbacks through which the activity zones fragment reports add, swipe-delete and select
 * actions.
 */
package com.torvilor.android.settings.activityzones.view;

public interface SettingsActivityZonesViewActionListener {
    void onAddZoneButtonClicked();
    void onActivityZoneDeleteRequested(int index);
    void onNewActivityZoneSelected(int index);
}
