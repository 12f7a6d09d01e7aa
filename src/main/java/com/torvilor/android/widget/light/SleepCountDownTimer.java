/*
 * Counts a light's sleep time down once per second for LightWidget. Each tick, posted to the
 * widget's message queue, lowers the LightInfo's relative sleep time by one second (never below
 * zero) and rewrites the widget's timer text in minutes. When the timer finishes, it clears the
 * widget's timer reference so that a later refreshTimer starts from a clean state.
 */
package com.torvilor.android.widget.light;

import android.os.CountDownTimer;

class SleepCountDownTimer extends CountDownTimer {
    final LightWidget widget;

    SleepCountDownTimer(LightWidget widget, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.widget = widget;
    }

    @Override
    public void onTick(final long millisUntilFinished) {
        widget.post( () -> {
            long timeInSeconds = widget.mLightInfo.getSleepTimeRel();
            if (timeInSeconds > 0) {
                timeInSeconds--;
                widget.mLightInfo.setSleepTimeRel(timeInSeconds);
            }
            widget.mTimerTextView.setText(widget.formatTimerTime(timeInSeconds));
        });
    }

    @Override
    public void onFinish() {
        widget.mCountDownTimer = null;
    }
}
