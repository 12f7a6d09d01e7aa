/*
 * Turns a duration in milliseconds into display text, choosing whole hours or whole minutes and
 * leaving the wording to subclasses.
 */
package com.torvilor.android.arlosmart.mute;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public abstract class BaseMuteDurationFormatter {

  /**
   * Both units truncate, so 90 minutes gives hours 1 and the hours branch yields one hour with the
   * extra 30 minutes dropped; only durations under one hour use minutes, e.g. 30 minutes.
   */
  public String getTextRepresentation(Context context, long timeMillis) {
    long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMillis);
    long hours = TimeUnit.MILLISECONDS.toHours(timeMillis);

    if (hours > 1) {
      return getTextRepresentationForHours(context, hours);
    } else if (hours == 0) {
      return getTextRepresentationForMinutes(context, minutes);
    } else {
      return getTextRepresentationForHours(context, hours);
    }
  }

  abstract String getTextRepresentationForHours(Context context, long hours);

  abstract String getTextRepresentationForMinutes(Context context, long minutes);
}
