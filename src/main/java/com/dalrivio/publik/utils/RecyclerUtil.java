package com.dalrivio.publik.utils;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Scrolls a horizontal list so that an item stands in the middle.
 */
public class RecyclerUtil {

    public static void scrollTo(int position, LinearLayoutManager layoutManager, Context context, boolean smooth) {
        if (layoutManager == null || position < 0) {
            return;
        }
        if (smooth) {
            smoothScrollTo(position, layoutManager, context);
            return;
        }
        int width = context.getResources().getDisplayMetrics().widthPixels;
        View item = layoutManager.findViewByPosition(position);
        if (item == null) {
            // Bring the item into the layout first, then centre it once it has a width.
            layoutManager.scrollToPosition(position);
            layoutManager.postOnAnimation(() -> layoutManager.postOnAnimation(() -> {
                View laid = layoutManager.findViewByPosition(position);
                int laidWidth = laid != null ? laid.getWidth() : 0;
                layoutManager.scrollToPositionWithOffset(position, Math.max(0, (width - laidWidth) / 2));
            }));
            return;
        }
        int itemWidth = item.getWidth();
        layoutManager.scrollToPositionWithOffset(position, Math.max(0, (width - itemWidth) / 2));
    }

    public static void smoothScrollTo(int position, LinearLayoutManager layoutManager, Context context) {
        if (layoutManager == null || position < 0) {
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(context) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // The item's centre goes to the list's centre.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }
}
