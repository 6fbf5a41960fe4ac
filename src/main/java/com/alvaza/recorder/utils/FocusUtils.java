/*
 * Turns a touch on the preview view into a camera focus (and, where supported, metering) area and
 * starts an auto focus, reporting the outcome to the given callback. Early exits and exceptions
 * report false instead.
 */
package com.alvaza.recorder.utils;

import android.graphics.Rect;
import android.hardware.Camera;

import com.alvaza.recorder.api.AutoFocusCallback;

import java.util.Collections;

/**
 * Focus on a touched point of the preview.
 */
public class FocusUtils {
    /**
     * Half the side of the square area in the -1000..1000 space, so the area spans 200 units.
     */
    private static final int AREA_SIZE = 100;

    /**
     * Maps (x, y) of a viewWidth x viewHeight view onto the camera's -1000..1000 area, sets it as
     * focus (and metering) area and starts an auto focus. Without focus areas the callback hears
     * false at once.
     */
    public static void focusAt(Camera camera, int x, int y, int viewWidth, int viewHeight,
                               int previewWidth, int previewHeight, final AutoFocusCallback callback) {
        if (camera == null || viewWidth <= 0 || viewHeight <= 0) {
            if (callback != null)
                callback.onAutoFocus(false);
            return;
        }
        try {
            Camera.Parameters param = camera.getParameters();
            if (param.getMaxNumFocusAreas() <= 0) {
                if (callback != null)
                    callback.onAutoFocus(false);
                return;
            }
            // Scales view pixels onto -1000..1000; for example x=540 on a 1080-wide view gives
            // 540*2000/1080-1000 = 0, the centre.
            int cx = clamp(x * 2000 / viewWidth - 1000);
            int cy = clamp(y * 2000 / viewHeight - 1000);
            // Each edge is clamped on its own, so a touch near a border gives a smaller rectangle:
            // cx=950 yields left 850, right 1000.
            Rect area = new Rect(clamp(cx - AREA_SIZE), clamp(cy - AREA_SIZE),
                    clamp(cx + AREA_SIZE), clamp(cy + AREA_SIZE));
            param.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            if (param.getMaxNumMeteringAreas() > 0)
                param.setMeteringAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            if (CameraUtils.isSupported(Camera.Parameters.FOCUS_MODE_AUTO, param.getSupportedFocusModes()))
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            // Stops any focus still running before the new areas take effect.
            camera.cancelAutoFocus();
            camera.setParameters(param);
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (callback != null)
                        callback.onAutoFocus(success);
                }
            });
        } catch (Exception e) {
            RecorderLog.error("focusAt->" + e.getMessage());
            if (callback != null)
                callback.onAutoFocus(false);
        }
    }

    /**
     * Keeps a value inside the camera's -1000..1000 area range.
     */
    private static int clamp(int v) {
        return Math.max(-1000, Math.min(1000, v));
    }
}
