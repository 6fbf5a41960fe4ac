/*
 * Clips the image to the largest circle centred in the view, and while checked draws a ring inside
 * that circle's edge. The clip path is rebuilt on every draw, so size changes need no extra step.
 * The border colour and weight setters only change the paint and redraw.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view cut to a circle. While checked, a ring of the border colour and weight (px) is drawn
 * round it.
 */
public class CircleImageView extends AppCompatImageView {
    private final Path mClipPath = new Path();
    /**
     * Protected so subclasses can reach it; its stroke width also decides how far the ring is
     * pulled in.
     */
    protected final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mChecked;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWeight(int weight) {
        mBorderPaint.setStrokeWidth(weight);
        invalidate();
    }

    protected float radius() {
        // The radius is half the smaller side, e.g. 120×80 gives 40.
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius(), Path.Direction.CW);
        // Saving and restoring around the clip limits it to the image, so the ring drawn
        // afterwards is not cut off.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (mChecked) {
            // The ring's centre line sits half a stroke inside the radius, so the whole stroke
            // stays within the circle. For example, a radius of 40 and a stroke of 4 give a ring
            // radius of 38.
            canvas.drawCircle(cx, cy, radius() - mBorderPaint.getStrokeWidth() / 2, mBorderPaint);
        }
    }
}
