package com.welnelin.utils;

import android.graphics.Rect;

public class CropUtil {

    /**
     * Sets out to the largest rect of the given aspect (width / height) centred in a width x
     * height box. Example: aspect 1 in 1080x1920 gives (0, 420, 1080, 1500).
     */
    public static void fitAspectRect(float aspectRatio, int width, int height, Rect out) {
        int w = width;
        int h = height;
        if (aspectRatio > 0) {
            if (width / (float) height > aspectRatio) {
                w = (int) (height * aspectRatio);
            } else {
                h = (int) (width / aspectRatio);
            }
        }
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        out.set(left, top, left + w, top + h);
    }
}
