package com.alvaza.internal.editor.modal;

import android.graphics.PointF;

/**
 * The four corners of a shown area: left-top, right-top, left-bottom, right-bottom.
 */
public class QuadPoints {
    public final PointF lt;
    public final PointF rt;
    public final PointF lb;
    public final PointF rb;

    public QuadPoints(PointF lt, PointF rt, PointF lb, PointF rb) {
        this.lt = lt;
        this.rt = rt;
        this.lb = lb;
        this.rb = rb;
    }
}
