/*
 * Formats a mute duration as the count followed by the localized hours or minutes word, e.g. 3
 * hours for 10,800,000 ms.
 */
package com.torvilor.android.arlosmart.mute;

import android.content.Context;

import com.torvilor.android.R;

public class MuteDurationFormatter extends BaseMuteDurationFormatter {

  @Override
  String getTextRepresentationForHours(Context context, long hours) {
    return hours + " " + context.getString(R.string.settings_mute_notifications_hours);
  }

  @Override
  String getTextRepresentationForMinutes(Context context, long minutes) {
    return minutes + " " + context.getString(R.string.cwc_minutes);
  }
}
