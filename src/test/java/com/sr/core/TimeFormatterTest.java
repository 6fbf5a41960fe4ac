package com.sr.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Time labels of recordings, players and timelines.
 */
public class TimeFormatterTest {

    @Test
    public void minutesAndSeconds() {
        assertEquals("00:00", TimeFormatter.format(0, false, true));
        assertEquals("01:05", TimeFormatter.format(65400, false, true));
        assertEquals("01:05.4", TimeFormatter.format(65400, true, true));
        assertEquals("00:00", TimeFormatter.format(-20, false, true));
    }

    @Test
    public void hoursWhenThereAreAnyOrWhenAsked() {
        assertEquals("01:02:03", TimeFormatter.format(3723000, false, true));
        assertEquals("00:01:05", TimeFormatter.format(65000, false, false));
    }

    @Test
    public void roundingAndPadding() {
        assertEquals("00:02", TimeFormatter.formatTime(1200, false, true, true, true));
        assertEquals("1:05", TimeFormatter.formatTime(65000, false, true, false, false));
    }

    @Test
    public void secondsAndMediaDurations() {
        assertEquals("2.5", TimeFormatter.formatSeconds(2540));
        assertEquals("01:05", TimeFormatter.formatDuration(65.4f));
        assertEquals("01:05", TimeFormatter.formatDuration(65400, false, true));
        assertEquals("00:05.0", TimeFormatter.formatMillis(5000));
        assertEquals("00:05", TimeFormatter.formatMillis(5000, false));
    }
}
