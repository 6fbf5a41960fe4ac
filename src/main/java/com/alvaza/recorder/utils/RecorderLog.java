package com.alvaza.recorder.utils;

import android.util.Log;

/**
 * Log of the camera recorder's preview.
 */
public class RecorderLog {
    private static final String TAG = "RecorderCore";

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void printError(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
