/*
 * Renders a mute duration as extension text by filling the add-hours or add-minutes format string
 * with the count that BaseMuteDurationFormatter chose.
 */
package com.torvilor.android.arlosmart.mute;

import android.content.Context;

import com.torvilor.android.R;

public class AddMuteDurationFormatter extends BaseMuteDurationFormatter {

  @Override
  String getTextRepresentationForHours(Context context, long hours) {
    return String.format(context.getString(R.string.settings_mute_notification_add_n_hours), hours);
  }

  @Override
  String getTextRepresentationForMinutes(Context context, long minutes) {
    return String.format(context.getString(R.string.settings_mute_notification_add_n_minutes), minutes);
  }
}
