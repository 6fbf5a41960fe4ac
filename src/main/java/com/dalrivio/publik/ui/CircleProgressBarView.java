/*
 * Draws a square-fitted, centred ring in faint white with a white arc over it for the progress.
 * setProgress holds the value between 0 and 100 and redraws, and onDraw works out the oval from
 * the current view size each time.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round download progress: a faint ring and an arc for the progress (0..100), from the top
 * clockwise.
 */
public class CircleProgressBarView extends View {
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mProgress;

    public CircleProgressBarView(Context context) {
        this(context, null);
    }

    public CircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 2 * getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(stroke);
        // White at about 30% alpha, so the full ring shows faintly behind the arc.
        mRingPaint.setColor(0x4DFFFFFF);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(stroke);
        mArcPaint.setColor(Color.WHITE);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, e.g. 130 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mRingPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        // The square of the smaller side is centred, then both rects are inset by half a stroke so
        // the stroke stays inside the view.
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        mRect.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawOval(mRect, mRingPaint);
        // The arc starts at -90°, which is the top, and sweeps clockwise, e.g. 25 gives 90° and
        // 100 gives a full circle.
        canvas.drawArc(mRect, -90, 360f * mProgress / 100, false, mArcPaint);
    }
}
