// Stand-in for com.anim.core.util.ColorUtils of the renamed animation renderer (not served by any
// registry). Written from its caller (KeylightEffect).
package com.anim.core.util;

public class ColorUtils {

    /**
     * Packs colour parts in 0..1 into an ARGB int; 1, 1, 0, 0 gives opaque red.
     */
    public static int toColor(float a, float r, float g, float b) {
        int alpha = clamp(Math.round(a * 255));
        int red = clamp(Math.round(r * 255));
        int green = clamp(Math.round(g * 255));
        int blue = clamp(Math.round(b * 255));
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
