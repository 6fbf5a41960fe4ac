/*
 * A ruler view whose touch handling and drawing map between x position and progress with the same
 * formula. Both use left() and rulerWidth(), so the pointer lands under the finger. Each touch
 * event turns x into a progress value and stores it through setProgress, which clamps it and
 * redraws. The listener is told only after that, so it always gets the stored value in 0..mMax.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ruler with a tick for every unit from 0 to max (every tenth one long) and a pointer at the
 * progress. The user drags the pointer along the ruler; the listener gets the value under it
 * (0..max, fractional) when the drag starts, while it moves, and when it ends.
 */
public class RulerSeekbar extends View {
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSeekListener mListener;
    private int mMax = 100;
    private float mProgress;
    /**
     * Screen density, used to turn dp into px for the stroke widths and the 2dp inset at both
     * ends.
     */
    private final float mDensity;

    public RulerSeekbar(Context context) {
        this(context, null);
    }

    public RulerSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mTickPaint.setColor(0x99FFFFFF);
        mTickPaint.setStrokeWidth(mDensity);
        mPointerPaint.setColor(Color.WHITE);
        mPointerPaint.setStrokeWidth(2 * mDensity);
    }

    public void setOnSeekListener(OnSeekListener listener) {
        mListener = listener;
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public int getMax() {
        return mMax;
    }

    public void setProgress(float progress) {
        mProgress = Math.max(0, Math.min(mMax, progress));
        invalidate();
    }

    /**
     * The ruler starts 2dp inside the left padding, and rulerWidth() leaves the same inset before
     * the right padding.
     */
    private float left() {
        return getPaddingLeft() + 2 * mDensity;
    }

    private float rulerWidth() {
        return getWidth() - getPaddingRight() - 2 * mDensity - left();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With mMax at 0 or below, nothing is drawn, so the step and the pointer formula never
        // divide by zero.
        if (mMax <= 0) {
            return;
        }
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - getPaddingTop();
        // For example, a 300px ruler with mMax 100 gives a 3px step; i = 0, 10, … 100 get
        // half-height ticks and the rest get quarter-height ones.
        float step = rulerWidth() / mMax;
        for (int i = 0; i <= mMax; i++) {
            float x = left() + i * step;
            float tick = i % 10 == 0 ? height / 2 : height / 4;
            canvas.drawLine(x, bottom - tick, x, bottom, mTickPaint);
        }
        float x = left() + rulerWidth() * mProgress / mMax;
        canvas.drawLine(x, getPaddingTop(), x, bottom, mPointerPaint);
    }

    private float xToProgress(float x) {
        float width = rulerWidth();
        // Before layout the width is 0 or less, so this returns 0 rather than dividing by it.
        if (width <= 0) {
            return 0;
        }
        // For example, x = left() + 150 on a 300px ruler with mMax 100 gives 50; x before or past
        // the ruler clamps to 0 or mMax.
        return Math.max(0, Math.min(mMax, (x - left()) / width * mMax));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the parent from taking over the gesture while the pointer is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                setProgress(xToProgress(event.getX()));
                if (mListener != null) {
                    mListener.onSeekStart(mProgress, mMax);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(xToProgress(event.getX()));
                if (mListener != null) {
                    mListener.onSeeking(mProgress, mMax);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setProgress(xToProgress(event.getX()));
                if (mListener != null) {
                    mListener.onSeekEnd(mProgress, mMax);
                }
                return true;
            default:
                // Returning true for every other action keeps the rest of the gesture coming to
                // this view.
                return true;
        }
    }

    public interface OnSeekListener {
        void onSeekStart(float progress, int max);

        void onSeeking(float progress, int max);

        void onSeekEnd(float progress, int max);
    }
}
