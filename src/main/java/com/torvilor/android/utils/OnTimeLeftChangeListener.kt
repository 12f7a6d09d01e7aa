/*
 * Receives the remaining countdown time in milliseconds.
 */
package com.torvilor.android.utils

interface OnTimeLeftChangeListener {

    fun onTimeLeftChange(millisLeft: Long)

}
