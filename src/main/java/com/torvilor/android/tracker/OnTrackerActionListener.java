/*
 * Callback for the actions a user can take on a tracker, each carrying the tracker's device ID.
 */
package com.torvilor.android.tracker;

public interface OnTrackerActionListener {
    void onTrackerHistoryClicked(String deviceId);

    void onTrackerLiveTrackingClicked(String deviceId);

    void onTrackerActivityClicked(String deviceId);

    void onTrackerTemperatureClicked(String deviceId);

    void onTrackerDeviceSettingsClicked(String deviceId);

    void onTrackerRefreshClicked(String deviceId);

    void onTrackerVirtualLeashClicked(String deviceId);
}
