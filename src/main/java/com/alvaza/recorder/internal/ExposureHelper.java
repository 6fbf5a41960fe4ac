package com.alvaza.recorder.internal;

import android.hardware.Camera;

/**
 * Exposure compensation of the open camera.
 */
public class ExposureHelper {

    /**
     * @return false with no camera, no exposure range, or a value the camera refuses
     */
    public static boolean applyExposure(Camera camera, int exposure) {
        if (camera == null)
            return false;
        try {
            Camera.Parameters param = camera.getParameters();
            int min = param.getMinExposureCompensation();
            int max = param.getMaxExposureCompensation();
            if (min == 0 && max == 0)
                return false;
            param.setExposureCompensation(Math.max(min, Math.min(max, exposure)));
            camera.setParameters(param);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
