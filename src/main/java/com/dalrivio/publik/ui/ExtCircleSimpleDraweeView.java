/*
 * Adds a progress arc on top of whatever the parent class draws. setProgress clamps and stores the
 * value, then invalidates, and onDraw reads the parent's border paint on every frame, so the arc
 * follows any later change to the border colour or width.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Circular image of a list item that also shows a progress (0..100) as an arc of the border
 * colour, drawn from the top clockwise.
 */
public class ExtCircleSimpleDraweeView extends CircleImageView {
    private final RectF mArcRect = new RectF();
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mProgress;

    public ExtCircleSimpleDraweeView(Context context) {
        this(context, null);
    }

    public ExtCircleSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArcPaint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        // Clamps to 0..100: 150 is kept as 100 and -5 as 0, so the sweep never passes one full
        // turn.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mProgress > 0) {
            mArcPaint.setColor(mBorderPaint.getColor());
            mArcPaint.setStrokeWidth(mBorderPaint.getStrokeWidth() * 2);
            // The stroke is twice the border width, and insetting by half of it keeps the whole
            // stroke inside the circle of radius r.
            float inset = mArcPaint.getStrokeWidth() / 2;
            float r = radius();
            mArcRect.set(getWidth() / 2f - r + inset, getHeight() / 2f - r + inset,
                    getWidth() / 2f + r - inset, getHeight() / 2f + r - inset);
            // Starting at -90 degrees puts the start at the top, and progress 25 sweeps 360 * 25 /
            // 100 = 90 degrees clockwise, to the right side.
            canvas.drawArc(mArcRect, -90, 360f * mProgress / 100, false, mArcPaint);
        }
    }
}
