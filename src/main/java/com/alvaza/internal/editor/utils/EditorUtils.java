package com.alvaza.internal.editor.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.utils.curve.SpeedCurveConverter;
import com.alvaza.models.SpeedCurvePoint;

import java.util.List;

/**
 * Editor helpers: device checks and speed-curve lengths.
 */
public class EditorUtils {

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * A device counts as high end with at least 4 cores and 2 GB of memory.
     */
    public static boolean isHighEndDevice() {
        if (Runtime.getRuntime().availableProcessors() < 4) {
            return false;
        }
        final Context context = EnhanceVideoEditor.getContext();
        if (context == null) {
            return true;
        }
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return true;
        }
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem <= 0 || info.totalMem >= 2L * 1024 * 1024 * 1024;
    }

    /**
     * Played length in ms of a span of duration ms under the speed curve.
     */
    public static long getCurveDuration(List<SpeedCurvePoint> points, long duration) {
        final long[] result = {duration};
        SpeedCurveConverter.convert(points, (int) duration, result, false);
        return result[0];
    }

    public static long computeSpeedCurveDuration(List<SpeedCurvePoint> points, long duration) {
        return getCurveDuration(points, duration);
    }

    /**
     * Gives the editor a folder for its temporary files.
     */
    public interface PathProvider {
        String getPath();
    }
}
