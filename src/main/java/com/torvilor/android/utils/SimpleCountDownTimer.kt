/*
 * Adapts CountDownTimer to one listener: every tick reports the milliseconds left, and finishing
 * reports exactly 0.
 */
package com.torvilor.android.utils

import android.os.CountDownTimer

class SimpleCountDownTimer(durationMillis: Long, tickMillis: Long, private val listener: OnTimeLeftChangeListener) : CountDownTimer(durationMillis, tickMillis) {

    override fun onFinish() {
        // Reports 0 explicitly, because the last tick need not arrive at zero.
        listener.onTimeLeftChange(0)
    }

    override fun onTick(millisUntilFinished: Long) {
        listener.onTimeLeftChange(millisUntilFinished)
    }
}
