package com.dalrivio.publik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Panel at the bottom of a screen that takes a default fraction of its parent's height, or all of
 * it while full-parent is enabled (the gallery in it switches between the two).
 */
public class ScrollLayout extends FrameLayout {
    private boolean mFullParent;
    /**
     * Fraction (0..1) of the parent height used when not full; 0 keeps the layout's own height.
     */
    private float mDefaultHeight;

    public ScrollLayout(Context context) {
        super(context);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableFullParent(boolean fullParent) {
        mFullParent = fullParent;
        requestLayout();
    }

    public boolean isFullParent() {
        return mFullParent;
    }

    public void setDefaultHeight(float defaultHeight) {
        mDefaultHeight = defaultHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentHeight = getParent() instanceof View ? ((View) getParent()).getHeight() : 0;
        if (parentHeight > 0) {
            float fraction = mFullParent ? 1f : mDefaultHeight;
            if (fraction > 0 && fraction <= 1) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (parentHeight * fraction), MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
