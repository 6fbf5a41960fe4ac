/*
 * Reports paging events from one RecyclerView. The snap helper and a child attach listener are
 * hooked up when the manager is attached to a window, and the listener is unhooked on detach. Each
 * scroll call records its delta in mDrift, which the detach callback reads to give the direction.
 * An idle scroll state and the first attached child both report the page in view through
 * onStateChanged. No events go out until setSelectionStateListener is called.
 */
package com.dalrivio.publik.layoutmanager;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.listener.SelectionStateListener;

/**
 * Page-by-page LinearLayoutManager: a PagerSnapHelper keeps one item in view. When scrolling
 * settles, onStateChanged gets the snapped position and whether it is the last item; when an item
 * leaves the screen, onSelectionChanged gets the scroll direction (true = forward) and its position.
 */
public class LinearManager extends LinearLayoutManager {
    private PagerSnapHelper mSnapHelper;
    private SelectionStateListener mListener;
    private RecyclerView mRecyclerView;
    /**
     * Sign of the last scroll: positive forward, negative back.
     */
    private int mDrift;

    public LinearManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        mSnapHelper = new PagerSnapHelper();
    }

    public void setSelectionStateListener(SelectionStateListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        mRecyclerView = view;
        mSnapHelper.attachToRecyclerView(view);
        // Removed again on detach, so attaching once more does not register it twice.
        view.addOnChildAttachStateChangeListener(mChildListener);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeOnChildAttachStateChangeListener(mChildListener);
        mRecyclerView = null;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE && mListener != null) {
            // Null when nothing is laid out, and then nothing is reported.
            View snapView = mSnapHelper.findSnapView(this);
            if (snapView != null) {
                int position = getPosition(snapView);
                // With 5 items, settling on position 4 reports it as the last.
                mListener.onStateChanged(position, position == getItemCount() - 1);
            }
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Stored before the scroll is applied; only its sign is used later.
        mDrift = dy;
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        mDrift = dx;
        return super.scrollHorizontallyBy(dx, recycler, state);
    }

    private final RecyclerView.OnChildAttachStateChangeListener mChildListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    // The first item attached is the first page: it is reported as settled.
                    if (mListener != null && getChildCount() == 1) {
                        int position = getPosition(view);
                        mListener.onStateChanged(position, position == getItemCount() - 1);
                    }
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                    if (mListener != null) {
                        // A delta of 0, as before any scroll, counts as forward.
                        mListener.onSelectionChanged(mDrift >= 0, getPosition(view));
                    }
                }
            };
}
