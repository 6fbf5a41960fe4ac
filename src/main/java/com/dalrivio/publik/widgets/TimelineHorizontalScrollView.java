package com.dalrivio.publik.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.dalrivio.publik.ui.edit.OSDThumbNailLines;
import com.dalrivio.publik.ui.edit.ThumbNailLines;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal scroll view that holds a timeline line. The time under the centre of the screen is
 * getProgress(), in milliseconds: with setDuration and setLineWidth it is scrollX * duration /
 * lineWidth, otherwise the thumbnail line inside tells it. Scroll listeners get begin, progress
 * and end, with whether the user's finger drove the scroll; the touch listener gets down, move
 * and up.
 */
public class TimelineHorizontalScrollView extends HorizontalScrollView {
    /**
     * Milliseconds without a scroll change after which the scroll counts as ended.
     */
    private static final int SCROLL_END_DELAY = 100;
    private static final String TAG = "TimelineScrollView";

    private final List<TimelineScrollListener> mScrollListeners = new ArrayList<>();
    private ViewTouchListener mTouchListener;
    private View.OnLongClickListener mLongListener;
    private String mCaller;
    private int mHalfParentWidth = -1;
    protected int mLineWidth;
    protected int mDuration;
    private int mPreScrollX = -1;
    private boolean mCanTouch = true;
    private boolean mScrollEnabled = true;
    private boolean mScrolling;
    private boolean mTouching;
    private int mLastScrollX;
    private float mDownX;
    /**
     * True while a scroll started by code (appScrollTo and kin) runs; a finger down clears it.
     */
    protected boolean mAppScroll;

    public TimelineHorizontalScrollView(Context context) {
        this(context, null);
    }

    public TimelineHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Names the screen that uses this view (for logs).
     */
    public void setCaller(String caller) {
        mCaller = caller;
    }

    public void addScrollListener(TimelineScrollListener listener) {
        if (listener != null && !mScrollListeners.contains(listener)) {
            mScrollListeners.add(listener);
        }
    }

    public void removeScrollListener(TimelineScrollListener listener) {
        mScrollListeners.remove(listener);
    }

    /**
     * Makes listener the only scroll listener.
     */
    public void setScrollListener(TimelineScrollListener listener) {
        mScrollListeners.clear();
        addScrollListener(listener);
    }

    public void setViewTouchListener(ViewTouchListener listener) {
        mTouchListener = listener;
    }

    public void setLongListener(View.OnLongClickListener listener) {
        mLongListener = listener;
    }

    public void setHalfParentWidth(int halfParentWidth) {
        mHalfParentWidth = halfParentWidth;
    }

    /**
     * Half the width of the parent, which is the padding before time 0 on the line.
     */
    public int getHalfParentWidth() {
        if (mHalfParentWidth < 0) {
            View parent = (View) getParent();
            return parent != null ? parent.getWidth() / 2 : getWidth() / 2;
        }
        return mHalfParentWidth;
    }

    /**
     * Width in px of the line from time 0 to the end.
     */
    public void setLineWidth(int lineWidth) {
        mLineWidth = lineWidth;
    }

    /**
     * Length of the line in milliseconds.
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * Scroll x to apply at the next layout (before layout, scrollTo is clamped to nothing).
     */
    public void setPreScrollX(int scrollX) {
        mPreScrollX = scrollX;
        scrollTo(scrollX, 0);
        requestLayout();
    }

    public void setCanTouch(boolean canTouch) {
        mCanTouch = canTouch;
    }

    public void setScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }

    public void setEnableScroll(boolean enabled) {
        setScrollEnabled(enabled);
    }

    public void enableUserScroll(boolean enabled) {
        setScrollEnabled(enabled);
    }

    /**
     * Time in milliseconds under the centre line.
     */
    public int getProgress() {
        if (mDuration > 0 && mLineWidth > 0) {
            return (int) ((long) getScrollX() * mDuration / mLineWidth);
        }
        View line = findLine(this);
        if (line instanceof ThumbNailLines) {
            ThumbNailLines lines = (ThumbNailLines) line;
            return lines.xToTime(getScrollX() + lines.getpadding());
        } else if (line instanceof OSDThumbNailLines) {
            OSDThumbNailLines lines = (OSDThumbNailLines) line;
            return lines.xToTime(getScrollX() + lines.getpadding());
        }
        return 0;
    }

    private View findLine(View view) {
        if (view instanceof ThumbNailLines || view instanceof OSDThumbNailLines) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View line = findLine(group.getChildAt(i));
                if (line != null) {
                    return line;
                }
            }
        }
        return null;
    }

    /**
     * Scrolls by code to x; listeners get the scroll as not driven by the user.
     */
    public void appScrollTo(int x, boolean smooth) {
        mAppScroll = true;
        if (smooth) {
            smoothScrollTo(x, 0);
        } else {
            scrollTo(x, 0);
        }
    }

    public void scrollToX(int x, boolean smooth) {
        appScrollTo(x, smooth);
    }

    public void scrollToPosition(int x, boolean smooth) {
        appScrollTo(x, smooth);
    }

    public void scrollToProgress(int x, boolean smooth) {
        appScrollTo(x, smooth);
    }

    public void scrollByDelta(int dx, boolean smooth) {
        appScrollTo(getScrollX() + dx, smooth);
    }

    /**
     * Stops a running fling or smooth scroll where it is.
     */
    public void stopScroll() {
        fling(0);
    }

    public void abortScroll() {
        stopScroll();
    }

    public void stopFling() {
        stopScroll();
    }

    /**
     * Stops the scroll and reports its end now.
     */
    public void finishScroll() {
        stopScroll();
        removeCallbacks(mScrollEndCheck);
        notifyScrollEnd();
    }

    /**
     * Clears the touch state after the finger is up, so later scrolls count as from code.
     */
    public void resetTouch() {
        mTouching = false;
        mAppScroll = false;
    }

    public void resetScroll() {
        resetTouch();
    }

    public void resetScrollState() {
        resetTouch();
    }

    /**
     * The flag listeners get: true when the finger drove the scroll.
     */
    protected boolean scrollFlag() {
        return !mAppScroll;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mPreScrollX >= 0 && getChildCount() > 0 && getChildAt(0).getWidth() > 0) {
            scrollTo(mPreScrollX, 0);
            mPreScrollX = -1;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mCanTouch || !mScrollEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mCanTouch) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouching = true;
                mAppScroll = false;
                mDownX = ev.getX();
                if (mLongListener != null) {
                    postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                }
                if (mTouchListener != null) {
                    mTouchListener.onTouchDown();
                    if (mTouchListener instanceof TimelineTouchListener) {
                        ((TimelineTouchListener) mTouchListener).onActionDown();
                        ((TimelineTouchListener) mTouchListener).onTouchStart();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    removeCallbacks(mLongPress);
                }
                if (mTouchListener != null) {
                    mTouchListener.onTouchMove();
                    if (mTouchListener instanceof TimelineTouchListener) {
                        ((TimelineTouchListener) mTouchListener).onActionMove();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                removeCallbacks(mLongPress);
                if (mTouchListener != null) {
                    mTouchListener.onTouchUp();
                    if (mTouchListener instanceof TimelineTouchListener) {
                        ((TimelineTouchListener) mTouchListener).onActionUp();
                        ((TimelineTouchListener) mTouchListener).onTouchEnd();
                    }
                }
                // A scroll may have ended with the finger: check once after the delay.
                removeCallbacks(mScrollEndCheck);
                postDelayed(mScrollEndCheck, SCROLL_END_DELAY);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mScrollEnabled) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        boolean flag = scrollFlag();
        if (!mScrolling) {
            mScrolling = true;
            for (int i = 0; i < mScrollListeners.size(); i++) {
                mScrollListeners.get(i).onScrollBegin(this, l, oldl, flag);
                mScrollListeners.get(i).onScrollStart(this, l, oldl, flag);
            }
        }
        for (int i = 0; i < mScrollListeners.size(); i++) {
            mScrollListeners.get(i).onScrollProgress(this, l, oldl, flag);
            mScrollListeners.get(i).onScroll(this, l, oldl, flag);
        }
        onScrollMoved(l, flag);
        mLastScrollX = l;
        removeCallbacks(mScrollEndCheck);
        postDelayed(mScrollEndCheck, SCROLL_END_DELAY);
    }

    /**
     * Called on every scroll change, after the listeners.
     */
    protected void onScrollMoved(int scrollX, boolean flag) {
    }

    /**
     * Called once a scroll has ended, after the listeners.
     */
    protected void onScrollEnded(int scrollX, boolean flag) {
    }

    private void notifyScrollEnd() {
        boolean flag = scrollFlag();
        mScrolling = false;
        int scrollX = getScrollX();
        Log.d(TAG, mCaller + ": scroll end at " + scrollX);
        for (int i = 0; i < mScrollListeners.size(); i++) {
            mScrollListeners.get(i).onScrollEnd(this, scrollX, mLastScrollX, flag);
        }
        onScrollEnded(scrollX, flag);
        mAppScroll = false;
    }

    private final Runnable mScrollEndCheck = new Runnable() {
        @Override
        public void run() {
            // The scroll ends when the finger is up and the offset has stopped changing.
            if (!mTouching && mScrolling && getScrollX() == mLastScrollX) {
                notifyScrollEnd();
            } else if (mScrolling) {
                mLastScrollX = getScrollX();
                postDelayed(this, SCROLL_END_DELAY);
            }
        }
    };

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            if (mTouching && mLongListener != null) {
                mLongListener.onLongClick(TimelineHorizontalScrollView.this);
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mScrollEndCheck);
        removeCallbacks(mLongPress);
        super.onDetachedFromWindow();
    }
}
