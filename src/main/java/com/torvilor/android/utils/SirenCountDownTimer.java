package com.torvilor.android.utils;

/**
 * Countdown of a sounding siren until it stops by itself.
 */
public class SirenCountDownTimer {

    /**
     * Told the time left each tick; minutes and seconds are both -1 when the countdown is over.
     */
    public interface SirenCountDownTimerListener {
        void onTick(long minutes, long seconds);
    }
}
