package com.dalrivio.publik.widgets;

import android.view.View;

/**
 * Scroll of a timeline scroll view: begin, progress and end, with the new and old scroll x and
 * whether the user's finger drove it (TimeHorizontalScrollView passes the opposite: true when code
 * scrolled it). Callers name begin and progress in two ways (onScrollBegin/onScrollProgress,
 * onScrollStart/onScroll); both have empty defaults and the view calls both.
 */
public interface TimelineScrollListener {
    default void onScrollBegin(View view, int scrollX, int oldScrollX, boolean flag) {
    }

    default void onScrollProgress(View view, int scrollX, int oldScrollX, boolean flag) {
    }

    default void onScrollStart(View view, int scrollX, int oldScrollX, boolean flag) {
    }

    default void onScroll(View view, int scrollX, int oldScrollX, boolean flag) {
    }

    void onScrollEnd(View view, int scrollX, int oldScrollX, boolean flag);
}
