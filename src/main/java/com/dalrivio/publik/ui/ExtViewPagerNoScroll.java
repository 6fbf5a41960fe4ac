/*
 * Returning false from both touch methods means the pager neither intercepts its children's
 * touches nor consumes any itself. Swipes therefore never move it, while touches still reach the
 * pages.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager the user can't swipe; pages change only through setCurrentItem.
 */
public class ExtViewPagerNoScroll extends ViewPager {

    public ExtViewPagerNoScroll(Context context) {
        super(context);
    }

    public ExtViewPagerNoScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

}
