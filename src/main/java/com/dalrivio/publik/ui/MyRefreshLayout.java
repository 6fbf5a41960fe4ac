package com.dalrivio.publik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout that also loads more: a swipe up when its list cannot scroll further down
 * calls OnLoadListener.onLoad once, and no more until setLoading(false) / finishLoad. After
 * setNoMoreData it stops asking until enableLoadMore or reset.
 */
public class MyRefreshLayout extends SwipeRefreshLayout {
    private final int mTouchSlop;
    private OnLoadListener mLoadListener;
    private boolean mLoading;
    private boolean mLoadMoreEnabled = true;
    private float mDownY;
    private float mLastY;

    public MyRefreshLayout(Context context) {
        this(context, null);
    }

    public MyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mLoadListener = listener;
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    public void finishLoad() {
        setLoading(false);
    }

    public void setNoMoreData() {
        mLoadMoreEnabled = false;
    }

    public void enableLoadMore() {
        mLoadMoreEnabled = true;
    }

    /**
     * Back to the first state: not loading or refreshing, loading more enabled.
     */
    public void reset() {
        mLoading = false;
        mLoadMoreEnabled = true;
        setRefreshing(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mLastY = mDownY;
                break;
            case MotionEvent.ACTION_MOVE:
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                mLastY = ev.getY();
                if (canLoad()) {
                    mLoading = true;
                    mLoadListener.onLoad();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean canLoad() {
        if (mLoadListener == null || mLoading || !mLoadMoreEnabled || isRefreshing()) {
            return false;
        }
        View list = getChildCount() > 0 ? findList() : null;
        return list != null && !list.canScrollVertically(1) && mDownY - mLastY > mTouchSlop;
    }

    /**
     * The list is the child that is not the refresh circle.
     */
    private View findList() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof ImageView)) {
                return child;
            }
        }
        return null;
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
