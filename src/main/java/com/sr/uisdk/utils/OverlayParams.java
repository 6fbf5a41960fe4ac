package com.sr.uisdk.utils;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Factory for creating base LayoutParams for floating windows.
 *
 * <pre>
 * WindowManager.LayoutParams params = OverlayParams.createOverlayParams();
 * params.width = 200;
 * windowManager.addView(view, params);
 * </pre>
 */
public class OverlayParams {

    /** Shared params instance used by the floating button window */
    public static final WindowManager.LayoutParams defaultParams = new WindowManager.LayoutParams();

    /**
     * Creates new params with overlay flags applied.
     *
     * @return a new LayoutParams with overlay flags set
     */
    public static WindowManager.LayoutParams createOverlayParams() {
        // Returns a fresh instance each time, unlike the shared defaultParams.
        return applyOverlayParams(new WindowManager.LayoutParams());
    }

    /**
     * Applies overlay flags to the given LayoutParams.
     *
     * @param params the LayoutParams to modify
     * @return the same LayoutParams with overlay flags set
     */
    public static WindowManager.LayoutParams applyOverlayParams(WindowManager.LayoutParams params) {
        // From API 26, app overlay windows must use TYPE_APPLICATION_OVERLAY. Older releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        params.format = PixelFormat.RGBA_8888;

        // Keys stay with the app underneath, and touches outside the window pass through to the
        // windows behind it. Outside touches are also reported as ACTION_OUTSIDE.
        params.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // With LEFT|TOP, x and y are pixel offsets from the top-left corner, which the window
        // position maths relies on.
        params.gravity = Gravity.LEFT | Gravity.TOP;

        return params;
    }
}
