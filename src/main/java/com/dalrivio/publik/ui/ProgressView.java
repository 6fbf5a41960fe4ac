package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Thin playback progress line over the preview. setDuration and setProgress are in ms. With
 * setScroll(true) the user drags along it to seek: the listener gets the drag start, the new
 * position (and the change in ms), the drag end, and a tap.
 */
public class ProgressView extends View {
    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ProgressListener mListener;
    private int mDuration;
    private int mProgress;
    private boolean mScroll;
    private boolean mDragging;
    private float mDownX;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackPaint.setColor(0x4DFFFFFF);
        mProgressPaint.setColor(Color.WHITE);
    }

    public void setListener(ProgressListener listener) {
        mListener = listener;
    }

    public void setDuration(int duration) {
        mDuration = duration;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    /**
     * Whether the user may drag the line to seek.
     */
    public void setScroll(boolean scroll) {
        mScroll = scroll;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(0, top, getWidth(), bottom, mBackPaint);
        if (mDuration > 0) {
            float right = getWidth() * Math.min(1f, mProgress / (float) mDuration);
            canvas.drawRect(0, top, right, bottom, mProgressPaint);
        }
    }

    private int xToProgress(float x) {
        if (getWidth() <= 0) {
            return 0;
        }
        float fraction = Math.max(0, Math.min(1, x / getWidth()));
        return (int) (fraction * mDuration);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mScroll || mListener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(event.getX() - mDownX)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDragging = true;
                    mListener.onDragStart();
                }
                if (mDragging) {
                    int progress = xToProgress(event.getX());
                    mListener.onOffsetChanged(progress - mProgress);
                    mProgress = progress;
                    mListener.onProgressChanged(progress);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    mListener.onDragEnd();
                    if (mListener instanceof OnProgressListener) {
                        ((OnProgressListener) mListener).onProgressEnd(mProgress);
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mListener.onTap();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Drag start and end, the position (ms) and its change while dragging, and a tap.
     */
    public interface ProgressListener {
        void onDragStart();

        void onOffsetChanged(int ms);

        void onDragEnd();

        void onProgressChanged(int progress);

        void onTap();
    }

    /**
     * The same events under the names the editor uses, plus the position when a drag ends.
     */
    public interface OnProgressListener extends ProgressListener {
        void onTouchStart();

        void onProgress(int progress);

        void onTouchEnd();

        void onProgressEnd(int progress);

        void onClick();

        @Override
        default void onDragStart() {
            onTouchStart();
        }

        @Override
        default void onOffsetChanged(int ms) {
        }

        @Override
        default void onDragEnd() {
            onTouchEnd();
        }

        @Override
        default void onProgressChanged(int progress) {
            onProgress(progress);
        }

        @Override
        default void onTap() {
            onClick();
        }
    }
}
