package com.alvaza.internal.editor.utils;

/**
 * Debug log output of the editor.
 */
public class LogUtil {

    public static void debug(String tag, String msg) {
        Logger.debug(tag, msg);
    }
}
