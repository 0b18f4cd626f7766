/*
 * Locale.US keeps ASCII digits whatever the device language.
 */
package com.mivorio.dev614087.app993736;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the screens show it: m:ss, or h:mm:ss from an hour up.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        // Negative times count as 0 and the part below a second is dropped: 3,725,400 ms is 3725
        // s, shown as 1:02:05, and 59,999 ms shows as 0:59.
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
