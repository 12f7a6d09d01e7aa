/*
 * Builds the banner label for when a mute ends. The label is the short locale time, then a comma,
 * then a day label: the lowercased today string, the tomorrow string, or the medium locale date.
 */
package com.torvilor.android.arlosmart.mute.format

import android.content.Context
import com.torvilor.android.R
import com.torvilor.android.utils.extension.date.isToday
import com.torvilor.android.utils.extension.date.isTomorrow
import java.text.DateFormat
import java.util.Date

class BannerMuteFinishTimeFormat(context: Context) : MuteFinishTimeFormat(context) {

    /**
     * Empty parts are filtered out before joining, so an empty result from either part leaves no
     * stray comma.
     */
    override fun format(date: Date) =
        sequenceOf(formatTime(date), formatDate(date))
            .filterNot { it.isEmpty() }
            .joinToString(", ")

    private fun formatTime(date: Date) =
        DateFormat.getTimeInstance(DateFormat.SHORT).format(date)

    private fun formatDate(date: Date) =
        when {
            date.isToday() ->
                context.getString(R.string.common_word_cap_today).toLowerCase()
            date.isTomorrow() ->
                context.getString(R.string.a76677b36aca6194139c5deab2db1db1c)
            else ->
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
        }
}
