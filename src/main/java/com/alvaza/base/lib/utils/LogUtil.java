/*
 * Static gate over android.util.Log. One process-wide flag, set by enableDebug, decides whether
 * debug and i reach the log, while w and e always pass straight through.
 */
package com.alvaza.base.lib.utils;

import android.util.Log;

/**
 * The engine's log. Info and debug lines are written only after enableDebug(true); warnings and
 * errors always.
 */
public class LogUtil {

    private static final String TAG = "AlvaZa";
    /**
     * Shared by every caller and off until enableDebug(true), so debug output is silent by
     * default.
     */
    private static boolean mDebug = false;

    public static void enableDebug(boolean enable) {
        mDebug = enable;
    }

    public static void debug(String tag, String msg) {
        if (mDebug) {
            // String.valueOf turns a null msg into the text "null" before it reaches Log.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (mDebug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    /**
     * The one-argument form logs under the fixed TAG.
     */
    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
