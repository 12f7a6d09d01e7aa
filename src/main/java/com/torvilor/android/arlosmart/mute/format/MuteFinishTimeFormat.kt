package com.torvilor.android.arlosmart.mute.format

import android.content.Context
import java.util.Date

/**
 * Formats the time at which muted notifications come back on.
 */
abstract class MuteFinishTimeFormat(protected val context: Context) {

    abstract fun format(date: Date): String
}
