/*
 * Builds the settings-screen label for when a mute ends. If the end is today, the label is the
 * short locale time alone. Otherwise a string resource is filled with a day label and the short
 * time.
 */
package com.torvilor.android.arlosmart.mute.format

import android.content.Context
import com.torvilor.android.R
import com.torvilor.android.utils.extension.date.isToday
import com.torvilor.android.utils.extension.date.isTomorrow
import java.text.DateFormat
import java.util.Date

class SettingsMuteFinishTimeFormat(context: Context) : MuteFinishTimeFormat(context) {

    override fun format(date: Date) =
        if (date.isToday()) {
            formatTime(date)
        } else {
            // The format resource takes the day label as its first argument and the time as its
            // second.
            context.getString(
                R.string.a484127a33cbd613b87798e6dc391dd44,
                formatDate(date),
                formatTime(date)
            )
        }

    /**
     * Uses the default locale's SHORT time style, which gives hours and minutes.
     */
    private fun formatTime(date: Date) =
        DateFormat.getTimeInstance(DateFormat.SHORT).format(date)

    private fun formatDate(date: Date) =
        when {
            date.isToday() ->
                context.getString(R.string.common_word_cap_today).toLowerCase()
            // Tomorrow gets a fixed resource string. Any later day falls through to the MEDIUM
            // locale date.
            date.isTomorrow() ->
                context.getString(R.string.a76677b36aca6194139c5deab2db1db1c)
            else ->
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
        }
}
