/*
 * Holds the display title for one mute option row; setTitle returns the item so calls can be
 * chained.
 */
package com.torvilor.android.arlosmart.mute;

public class MuteNotificationItem {

  private String title;

  public MuteNotificationItem(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public MuteNotificationItem setTitle(String title) {
    this.title = title;
    return this;
  }
}
