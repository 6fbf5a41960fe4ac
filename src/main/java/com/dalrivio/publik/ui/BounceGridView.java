/*
 * GridView that always allows overscroll but limits how far it goes vertically to a fixed 60 dp.
 * That distance is turned into px once, in the constructor, from the display density.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that springs back a little when scrolled past its ends.
 */
public class BounceGridView extends GridView {
    private static final int MAX_OVERSCROLL_DP = 60;
    private int mMaxOverScroll;

    public BounceGridView(Context context) {
        this(context, null);
    }

    public BounceGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public BounceGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The cast truncates, e.g. 60 × 2.75 = 165 px, and 60 × 1.33 = 79.8 becomes 79.
        mMaxOverScroll = (int) (MAX_OVERSCROLL_DP * context.getResources().getDisplayMetrics().density);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only the vertical limit is replaced; the horizontal limit the framework passes goes
        // through unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, mMaxOverScroll, isTouchEvent);
    }
}
