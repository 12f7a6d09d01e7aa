/*
 * Maps numeric base-station error codes to a closed set of error types, each with a level and a
 * message string resource.
 */
package com.torvilor.android.stream.error

import android.support.annotation.StringRes

sealed class BasestationError(@Level level: Int, @param:StringRes @field:StringRes
val stringResource: Int) : Error(level) {

    companion object {
        private const val ERROR_IN_USE = 4006
        private const val ERROR_MAX_STREAMS = 4011
        private const val ERROR_MOTION_ALERT = 4015
        private const val ERROR_CONNECTION = 4202

        @JvmStatic
        fun fromCode(code: Int): BasestationError? {
            // Each call builds a new instance; for example 4011 gives a fatal MaxStreamsError, and
            // any unlisted code gives null.
            return when(code) {
                ERROR_IN_USE -> InUseError()
                ERROR_MAX_STREAMS -> MaxStreamsError()
                ERROR_MOTION_ALERT -> MotionAlertError()
                ERROR_CONNECTION -> ConnectionError()
                else -> null
            }
        }

    }
}
