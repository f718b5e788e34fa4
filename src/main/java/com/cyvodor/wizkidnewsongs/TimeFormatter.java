/*
 * Formats a millisecond count as minutes and zero-padded seconds.
 */
package com.cyvodor.wizkidnewsongs;

import java.util.Locale;

public class TimeFormatter {
    /**
     * Milliseconds as minutes and seconds, "m:ss"; 75000 gives "1:15".
     */
    public static String format(int milliseconds) {
        // Integer division drops leftover milliseconds, so 75999 still gives "1:15"; minutes never
        // roll over into hours, so 3600000 gives "60:00".
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
