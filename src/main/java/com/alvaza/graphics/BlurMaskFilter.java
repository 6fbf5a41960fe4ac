package com.alvaza.graphics;

import android.graphics.MaskFilter;

/**
 * Blurs what a paint draws, with separate radii along x and y. Drawn by the engine's renderer.
 */
public class BlurMaskFilter extends MaskFilter {
    private final boolean mInner;
    private final float mRadiusX;
    private final float mRadiusY;

    /**
     * @param inner   true blurs only inside the shape
     * @param radiusX blur radius along x, in pixels
     * @param radiusY blur radius along y, in pixels
     */
    public BlurMaskFilter(boolean inner, float radiusX, float radiusY) {
        mInner = inner;
        mRadiusX = radiusX;
        mRadiusY = radiusY;
    }
}
