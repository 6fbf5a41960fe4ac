package com.dalrivio.publik.utils;

/**
 * The thumbnail strip as the thumbnail lines draw it: one segment is segmentWidth x segmentHeight
 * px and stands for segmentSeconds seconds (the same sizes as DisplayConfig; DisplayConfig.setScale
 * keeps the seconds in step), and the play rate.
 */
public class PlaybackConfig {

    public static int segmentWidth = DisplayConfig.thumbWidth;
    public static int pixelsPerItem = DisplayConfig.thumbWidth;
    public static int segmentHeight = DisplayConfig.thumbHeight;
    public static float segmentSeconds = DisplayConfig.scale;
    public static float secondsPerItem = DisplayConfig.scale;
    public static float frameStep = DisplayConfig.scale;
    public static float playbackRate = 1;
}
