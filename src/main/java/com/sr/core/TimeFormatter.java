package com.sr.core;

import java.util.Locale;

/**
 * Time labels for recordings, players and timelines. Times are milliseconds unless a name says
 * otherwise; negative times count as 0.
 */
public class TimeFormatter {

    /**
     * mm:ss, with hours in front (HH:mm:ss) when there are any or when hoursIfNeeded is false, and
     * tenths (.S) when showTenths. Example: 65400 gives "01:05.4" with (true, true) and "01:05"
     * with (false, true); 3723000 gives "01:02:03" with (false, true).
     */
    public static String format(long ms, boolean showTenths, boolean hoursIfNeeded) {
        return formatTime(ms, showTenths, hoursIfNeeded, false, true);
    }

    public static String formatTime(long ms, boolean showTenths, boolean hoursIfNeeded) {
        return formatTime(ms, showTenths, hoursIfNeeded, false, true);
    }

    /**
     * The full form of format. roundUp counts a started second (or tenth) as a whole one, e.g.
     * 1200 ms shows "00:02"; padFirst writes the first field with two digits ("01:05" rather than
     * "1:05").
     */
    public static String formatTime(long ms, boolean showTenths, boolean hoursIfNeeded,
                                    boolean roundUp, boolean padFirst) {
        ms = Math.max(0, ms);
        long unit = showTenths ? 100 : 1000;
        long units = roundUp ? (ms + unit - 1) / unit : ms / unit;
        long totalSeconds = showTenths ? units / 10 : units;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        String first = padFirst ? "%02d" : "%d";
        String text;
        if (hours > 0 || !hoursIfNeeded) {
            text = String.format(Locale.US, first + ":%02d:%02d", hours, minutes, seconds);
        } else {
            text = String.format(Locale.US, first + ":%02d", minutes, seconds);
        }
        if (showTenths) {
            text += "." + (units % 10);
        }
        return text;
    }

    public static String formatDuration(long ms, boolean showTenths, boolean hoursIfNeeded) {
        return format(ms, showTenths, hoursIfNeeded);
    }

    /**
     * A media duration given in seconds, as mm:ss. Example: 65.4 gives "01:05".
     */
    public static String formatDuration(float seconds) {
        return format((long) (seconds * 1000), false, true);
    }

    public static String formatMillis(long ms) {
        return formatMillis(ms, true);
    }

    public static String formatMillis(long ms, boolean showTenths) {
        return format(ms, showTenths, true);
    }

    /**
     * ms as seconds with one decimal, for labels like "2.5S". Example: 2540 gives "2.5".
     */
    public static String formatSeconds(long ms) {
        return String.format(Locale.US, "%.1f", Math.max(0, ms) / 1000f);
    }
}
