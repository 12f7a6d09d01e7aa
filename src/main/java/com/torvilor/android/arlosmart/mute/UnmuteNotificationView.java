/*
 * Extends the mute view with a live remaining-time display and a separate listener for the unmute
 * row.
 */
package com.torvilor.android.arlosmart.mute;

public interface UnmuteNotificationView extends MuteNotificationView{
  void setTimeRemaining(long timeRemaining);

  void setOnUnmuteOptionClickedListener(OnUnmuteOptionClickedListener onUnmuteOptionClickedListener);

  interface OnUnmuteOptionClickedListener {
    void onUnmuteOptionClicked();
  }
}
