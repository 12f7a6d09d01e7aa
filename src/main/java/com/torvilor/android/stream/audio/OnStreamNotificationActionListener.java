/*
 * Callbacks for notification dismissal and for play and pause taps, each keyed by device id, plus
 * removal of the app's task.
 */
package com.torvilor.android.stream.audio;

public interface OnStreamNotificationActionListener {
    void onStreamNotificationRemoved(String deviceId);
    void onTaskRemoved();
    void onStreamNotificationPlay(String deviceId);
    void onStreamNotificationPause(String deviceId);
}
