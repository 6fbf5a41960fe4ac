package com.dalrivio.publik.model;

import android.graphics.RectF;

/**
 * One cell of a splice (grid) layout: its rectangle in the frame, in fractions (0..1) of the
 * frame's width and height.
 */
public class GridInfo {
    private final RectF rectF;

    public GridInfo(RectF rectF) {
        this.rectF = rectF;
    }

    public RectF getRectF() {
        return rectF;
    }
}
