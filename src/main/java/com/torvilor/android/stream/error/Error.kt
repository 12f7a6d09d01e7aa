/*
 * Base error that carries a severity level, limited by the Level annotation to normal or fatal;
 * createEmpty builds one with nothing else.
 */
package com.torvilor.android.stream.error

import android.support.annotation.IntDef

open class Error protected constructor(@Level val level: Int) {

    companion object {
        const val LEVEL_NORMAL = 0
        const val LEVEL_FATAL = 1

        @JvmStatic
        fun createEmpty(level: Int): Error = Error(level)
    }

    /**
     * SOURCE retention means only lint checks the allowed values; at runtime any Int is accepted.
     */
    @IntDef(LEVEL_NORMAL, LEVEL_FATAL)
    @Retention(AnnotationRetention.SOURCE)
    annotation class Level
}
