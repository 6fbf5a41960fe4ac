/*
 * Holds four corner points exactly as passed; the PointF objects are stored, not copied, so later
 * edits to them show here.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.PointF;

/**
 * Four corner points, in the order given.
 */
public class Quad {
    public final PointF p1;
    public final PointF p2;
    public final PointF p3;
    public final PointF p4;

    public Quad(PointF p1, PointF p2, PointF p3, PointF p4) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
    }
}
