package com.alvaza.recorder.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.alvaza.recorder.RecorderManager;

import java.util.List;

/**
 * Camera parameter helpers of the recorder: preview size, frame rate, exposure and rotation.
 */
public class CameraUtils {

    public static boolean isSupported(String value, List<String> supported) {
        return supported != null && supported.contains(value);
    }

    /**
     * Picks the supported fps range that holds fps (in 1/1000 frames per second) with the
     * narrowest span; with none, the range whose top is closest.
     */
    public static void setPreviewFrameRate(Camera.Parameters param, int fps) {
        List<int[]> ranges = param.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty())
            return;
        int[] best = null;
        for (int[] range : ranges) {
            if (range[0] <= fps && fps <= range[1]) {
                if (best == null || range[1] - range[0] < best[1] - best[0])
                    best = range;
            }
        }
        if (best == null) {
            for (int[] range : ranges) {
                if (best == null || Math.abs(range[1] - fps) < Math.abs(best[1] - fps))
                    best = range;
            }
        }
        param.setPreviewFpsRange(best[0], best[1]);
    }

    /**
     * The value is clamped to the camera's exposure range; a camera without exposure
     * compensation is left as it is.
     */
    public static void setExposureCompensation(Camera camera, int exposure) {
        if (camera == null)
            return;
        Camera.Parameters param = camera.getParameters();
        int min = param.getMinExposureCompensation();
        int max = param.getMaxExposureCompensation();
        if (min == 0 && max == 0)
            return;
        param.setExposureCompensation(Math.max(min, Math.min(max, exposure)));
        camera.setParameters(param);
    }

    /**
     * Degrees to rotate the camera frames by to show them upright on the display.
     */
    public static int getDisplayRotation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The smallest supported preview size with a side of at least 480, or null with none.
     */
    public static RecorderManager.IntPair getLowPreviewSize(Camera camera, List<Camera.Size> sizes) {
        if (sizes == null)
            return null;
        Camera.Size low = null;
        for (Camera.Size s : sizes) {
            if (Math.min(s.width, s.height) >= 480
                    && (low == null || s.width * s.height < low.width * low.height))
                low = s;
        }
        return low == null ? null : new RecorderManager.IntPair(low.width, low.height);
    }

    /**
     * Replaces size by the supported size closest in area to it, preferring the same shape.
     */
    public static void choosePreviewSize(Camera.Size size, List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty())
            return;
        int w = Math.max(size.width, size.height);
        int h = Math.min(size.width, size.height);
        Camera.Size best = null;
        long bestScore = Long.MAX_VALUE;
        for (Camera.Size s : sizes) {
            long score = Math.abs((long) s.width * s.height - (long) w * h);
            // the same width to height ratio wins over area
            if (s.width * h != s.height * w)
                score += (long) w * h;
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        size.width = best.width;
        size.height = best.height;
    }

    /**
     * Chooses a size that can be cropped to ratio (width / height of the output, as shown after
     * rotate degrees) with the least loss, at least as large as size.
     */
    public static void chooseClipPreviewSize(float ratio, int rotate, Camera.Size size, List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty() || !(ratio > 0)) {
            choosePreviewSize(size, sizes);
            return;
        }
        // camera sizes are landscape; a portrait output compares with the inverse ratio
        float target = rotate % 180 != 0 ? 1f / ratio : ratio;
        int w = Math.max(size.width, size.height);
        int h = Math.min(size.width, size.height);
        Camera.Size best = null;
        float bestLoss = Float.MAX_VALUE;
        for (Camera.Size s : sizes) {
            if (s.width < w || s.height < h)
                continue;
            float r = (float) s.width / s.height;
            float loss = Math.abs(r - target) / Math.max(r, target);
            if (loss < bestLoss) {
                bestLoss = loss;
                best = s;
            }
        }
        if (best == null) {
            choosePreviewSize(size, sizes);
            return;
        }
        size.width = best.width;
        size.height = best.height;
    }
}
