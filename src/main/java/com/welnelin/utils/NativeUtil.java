package com.welnelin.utils;

import com.welnelin.api.CaptureInfo;

/**
 * Loads the native screen encoder and builds the configs it is given.
 */
public class NativeUtil {
    private static boolean loaded = false;

    /**
     * Loads the encoder library once; later calls do nothing.
     */
    public static synchronized void initialize() {
        if (!loaded) {
            System.loadLibrary("welnelin_screen");
            loaded = true;
        }
    }

    /**
     * The output size is rounded down to even numbers, which video encoders need. Example:
     * 721x1601 gives 720x1600.
     */
    public static VideoConfig2 createVideoConfig(CaptureInfo info) {
        int width = info.getWidth() & ~1;
        int height = info.getHeight() & ~1;
        return new VideoConfig2(width, height, info.getFrameRate(), info.getVideoEncodingBitRate());
    }
}
