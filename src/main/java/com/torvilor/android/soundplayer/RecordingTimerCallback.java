/*
 * Callback that receives the number of seconds left in a recording.
 */
package com.torvilor.android.soundplayer;

public interface RecordingTimerCallback {
    void onRecordingTimeRemainingChanged(int secondsRemaining);
}
