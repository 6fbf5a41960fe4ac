/*
 * Sends the camera recorder's log lines under one tag: throwables as their text at error level,
 * messages at info level.
 */
package com.alvaza.recorder;

import com.alvaza.base.lib.utils.LogUtil;

/**
 * Log of the camera recorder.
 */
class RecorderLogger {
    private static final String TAG = "RecorderCore";

    static void logError(Throwable e) {
        LogUtil.e(TAG, String.valueOf(e));
    }

    static class Logger {
        static void log(String msg) {
            LogUtil.i(TAG, msg);
        }
    }
}
