package com.dalrivio.publik.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Small helpers: seconds to milliseconds, and a short toast.
 */
public class CommonUtils {
    /**
     * Seconds to whole milliseconds, e.g. 12.3456 becomes 12345.
     */
    public static int secondsToMsTruncated(float seconds) {
        return (int) (seconds * 1000);
    }

    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
