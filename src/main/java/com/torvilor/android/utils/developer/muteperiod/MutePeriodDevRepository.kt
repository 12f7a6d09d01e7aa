/*
 * Keeps a developer mute period as an integer in private shared preferences and caches it after
 * the first read, with zero meaning unset.
 */
package com.torvilor.android.utils.developer.muteperiod

import android.content.Context
import android.content.SharedPreferences

import com.torvilor.android.logger.Log
import com.torvilor.android.utils.AppSingleton

object MutePeriodDevRepository {
    private const val NOT_SET = 0
    /**
     * Null only until the first read from preferences; after that it always holds a value, so
     * later reads skip storage.
     */
    private var minutes: Int? = null

    private val TAG = javaClass.simpleName
    private val PREFERENCE_NAME = "$TAG.DEV_MUTE_PERIOD"

    fun isSet(): Boolean {
        initializeFromMemoryIfNeeded()
        // Once initialized, minutes is never null, so this is true exactly when the value is not
        // zero: 0 gives false and 5 gives true.
        return minutes == null || minutes != NOT_SET
    }

    fun getPeriod(): Int {
        initializeFromMemoryIfNeeded()
        // Both branches yield the cached value, so an unset period reads as 0.
        return if (isSet()) minutes!! else NOT_SET
    }

    fun setPeriod(seconds: Int) {
        // Negative values are logged and dropped, while zero passes and clears the period.
        if (!isValidValue(seconds)) {
            Log.e(TAG, "Mute period should be a positive number of minutes")
            return
        }
        // The cache is updated before the asynchronous preference write, so reads see the new
        // value at once.
        minutes = seconds
        storeInMemory(seconds)
    }

    private fun initializeFromMemoryIfNeeded() {
        if (minutes == null) {
            minutes = getSharedPreferences().getInt(PREFERENCE_NAME, NOT_SET)
        }
    }

    private fun storeInMemory(seconds: Int) {
        getSharedPreferences().edit().putInt(PREFERENCE_NAME, seconds).apply()
    }

    private fun getSharedPreferences(): SharedPreferences {
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
    }

    private fun isValidValue(seconds: Int): Boolean = seconds >= NOT_SET
}
