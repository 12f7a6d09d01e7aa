package com.torvilor.android.utils;

import java.util.Locale;

/**
 * The date helpers of CalendarUtils (getDate, getWeekShortNames, getWeekdayNames, ...) under the
 * name the newer screens call, plus the player's elapsed-time text.
 */
public class DateTimeUtils extends CalendarUtils {

    /**
     * Elapsed seconds as the players show them: "m:ss", or "h:mm:ss" from one hour on. For example
     * 75 gives "1:15" and 3725 gives "1:02:05".
     */
    public static String generateTimeForPlayer(int totalSeconds) {
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The same text for a time in milliseconds, cut to whole seconds.
     */
    public static String generateTimeForPlayerFromMs(long timeMs) {
        return generateTimeForPlayer((int) (timeMs / 1000));
    }

    /**
     * A duration in milliseconds as "mm:ss", or "hh:mm:ss" from one hour on or when
     * alwaysShowHours is set. For example 65000 gives "01:05".
     */
    public static String generateTime(long timeMs, boolean alwaysShowHours) {
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0 || alwaysShowHours) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
