/*
 * Static wrappers over android.util.Log. debug forwards to d and error to e, while warning calls
 * Log.w directly, so each level has one path to Log.
 */
package com.alvaza.internal.editor.utils;

import android.util.Log;

/**
 * Engine log output.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }
}
