/*
 * Callbacks a host implements to react to smart actions bar events.
 */
package com.torvilor.android.smartanalytics;

public interface SmartActionsLayoutListener {
    void onDisplaySoundSirenPanel(boolean isVisible);
    void onAlarmClicked();
    void onCallFriendClicked();
    void onCallE911Clicked();

}
