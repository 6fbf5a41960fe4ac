package com.dalrivio.publik.utils;

import com.sr.core.TimeFormatter;

/**
 * Time text for a player position.
 */
public class i {
    /**
     * Milliseconds as text, as TimeFormatter.format gives it with the same flags.
     */
    public static String a(int timeMs, boolean showTenths, boolean hoursIfNeeded) {
        return TimeFormatter.format(timeMs, showTenths, hoursIfNeeded);
    }
}
