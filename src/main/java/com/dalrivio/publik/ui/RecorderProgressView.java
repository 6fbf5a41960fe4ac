package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The record button: a ring that fills with the recorded time over the total time, with a mark
 * at the end of each finished segment. Times are progress values (ms).
 */
public class RecorderProgressView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final List<Float> mSegments = new ArrayList<>();
    private float mTotalTime;
    private float mDuration;
    private float mProgress = -1;
    private boolean mPause;
    /**
     * 0 video, 1 photo, 2 template
     */
    private int mStatue;

    public RecorderProgressView(Context context) {
        this(context, null);
    }

    public RecorderProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setTotalTime(float totalTime) {
        mTotalTime = totalTime;
        invalidate();
    }

    /**
     * Time recorded in the finished segments.
     */
    public void setDuration(float duration) {
        mDuration = duration;
        invalidate();
    }

    /**
     * Time recorded in the running segment; a negative value clears the segments.
     */
    public void setProgress(float progress) {
        mProgress = progress;
        if (progress < 0) {
            mSegments.clear();
            mDuration = 0;
        }
        invalidate();
    }

    public void setPause(boolean pause) {
        mPause = pause;
        invalidate();
    }

    public void setStatue(int statue) {
        mStatue = statue;
        invalidate();
    }

    /**
     * Marks the end of the running segment.
     */
    public void finishSegment() {
        if (mProgress > 0) {
            mDuration = mProgress;
            mSegments.add(mProgress);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(4, getWidth() / 16f);
        mPaint.setStrokeWidth(stroke);
        mRect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setColor(mPause ? Color.LTGRAY : Color.WHITE);
        canvas.drawOval(mRect, mPaint);
        if (mTotalTime > 0 && mStatue != 1) {
            float done = Math.max(mDuration, mProgress);
            mPaint.setColor(Color.RED);
            canvas.drawArc(mRect, -90, 360 * Math.min(1, done / mTotalTime), false, mPaint);
            mPaint.setColor(Color.WHITE);
            for (float segment : mSegments) {
                canvas.drawArc(mRect, -90 + 360 * segment / mTotalTime - 1, 2, false, mPaint);
            }
        }
    }
}
