/*
 * Turns a remaining mute duration in milliseconds into localized hour and minute text.
 */
package com.torvilor.android.arlosmart.mute.format

import android.content.Context
import com.torvilor.android.R
import java.util.concurrent.TimeUnit

class MuteRemainingTimeFormat(private val context: Context) {

    fun format(millisLeft: Long): String {
        val hoursLeft = TimeUnit.MILLISECONDS.toHours(millisLeft)
        val hoursMillis = TimeUnit.HOURS.toMillis(hoursLeft)
        // One minute is always added, so the minutes round up. For example, 90,000 ms gives 2
        // minutes, and 3,600,000 ms gives 1 hour and 1 minute, because the leftover is 0 minutes
        // plus 1.
        val minutesLeft = TimeUnit.MILLISECONDS.toMinutes(millisLeft - hoursMillis) + 1
        // The hour part is left out only when less than one full hour remains.
        return if (hoursLeft == 0L) {
            "$minutesLeft ${context.getString(R.string.cwc_minutes)}"
        } else {
            "$hoursLeft ${context.getString(R.string.settings_mute_notifications_hours)} $minutesLeft ${context.getString(R.string.cwc_minutes)}"
        }
    }

}
