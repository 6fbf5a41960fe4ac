package com.dalrivio.publik.utils;

import android.content.res.Resources;

/**
 * Sizes of the editor's timeline: one thumbnail is thumbWidth x thumbHeight px and stands for
 * scale seconds. The zoom changes the seconds a thumbnail stands for; the names below that hold
 * the same value (zoomScale, thumbDuration, frameDuration, frameIntervalUs) follow it.
 */
public class DisplayConfig {

    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    /**
     * Seconds and px of a thumbnail at the start zoom.
     */
    public static final float THUMB_DURATION = 1.0f;
    public static final int THUMB_WIDTH = (int) (50 * DENSITY);
    /**
     * Longest timeline range, seconds (an object shown over the whole video).
     */
    public static final float MAX_DURATION = 60 * 60 * 24f;

    public static int thumbWidth = THUMB_WIDTH;
    public static int thumbHeight = (int) (50 * DENSITY);
    public static int itemWidth = THUMB_WIDTH;
    public static int defaultItemWidth = THUMB_WIDTH;
    public static int padding = (int) (16 * DENSITY);
    public static int areaHeight = thumbHeight + padding;

    /**
     * Seconds one thumbnail stands for.
     */
    public static float scale = THUMB_DURATION;
    public static float zoomScale = THUMB_DURATION;
    public static float thumbDuration = THUMB_DURATION;
    public static float frameDuration = THUMB_DURATION;
    public static float frameIntervalUs = THUMB_DURATION;

    public static void setScale(float seconds) {
        scale = zoomScale = thumbDuration = frameDuration = frameIntervalUs = seconds;
        PlaybackConfig.secondsPerItem = PlaybackConfig.segmentSeconds = PlaybackConfig.frameStep = seconds;
    }

    public static void setZoomScale(float seconds) {
        setScale(seconds);
    }

    /**
     * The zoom against the start zoom.
     */
    public static float getScaleFactor() {
        return zoomScale / THUMB_DURATION;
    }
}
