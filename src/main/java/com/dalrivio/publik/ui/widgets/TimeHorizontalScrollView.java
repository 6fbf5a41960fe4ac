package com.dalrivio.publik.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalrivio.publik.listener.StateChangeListener;
import com.dalrivio.publik.widgets.TimelineHorizontalScrollView;

/**
 * Timeline scroll view of the main editor and the cover screen. Time and scroll x are tied by
 * setDuration and setLineWidth. Its scroll listeners get true when code scrolled the view (not
 * the user). The thumbnail line inside can hand a gesture over with setIntercept(true).
 */
public class TimeHorizontalScrollView extends TimelineHorizontalScrollView {
    private StateChangeListener mStateListener;
    private boolean mIntercept;

    public TimeHorizontalScrollView(Context context) {
        super(context);
    }

    public TimeHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Scroll x that puts the time (ms) under the centre line.
     */
    public int timeToScrollX(int time) {
        if (mDuration <= 0) {
            return 0;
        }
        return (int) ((long) time * mLineWidth / mDuration);
    }

    public int getScrollXForTime(int time) {
        return timeToScrollX(time);
    }

    /**
     * Scrolls by code so the time (ms) is under the centre line.
     */
    public void setProgress(int time) {
        appScrollTo(timeToScrollX(time), false);
    }

    public void scrollToOffset(int x, boolean smooth) {
        appScrollTo(x, smooth);
    }

    /**
     * Gets the scroll x, whether the user drove it, and true once the scroll has ended.
     */
    public void setScrollViewListener(StateChangeListener listener) {
        mStateListener = listener;
    }

    /**
     * With true, this view takes the current gesture from its children until the finger is up.
     */
    public void setIntercept(boolean intercept) {
        mIntercept = intercept;
    }

    @Override
    protected boolean scrollFlag() {
        return mAppScroll;
    }

    @Override
    protected void onScrollMoved(int scrollX, boolean flag) {
        if (mStateListener != null) {
            mStateListener.onChange(scrollX, !flag, false);
        }
    }

    @Override
    protected void onScrollEnded(int scrollX, boolean flag) {
        if (mStateListener != null) {
            mStateListener.onChange(scrollX, !flag, true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mIntercept) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIntercept = false;
        }
        return handled;
    }
}
