/*
 * Fits its content to a ratio before FrameLayout measures. setAspectRatio stores the ratio and
 * asks for layout only when the value changes. onMeasure then sizes the area inside the padding
 * and hands FrameLayout exact specs, so children are measured against the fitted box.
 */
package com.alvaza.base.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that keeps a width / height ratio: it takes the largest size of that ratio inside the
 * space it is given. A ratio of 0 or less leaves the measure as it is.
 */
public class PreviewFrameLayout extends FrameLayout {

    private double mAspectRatio = 0;

    public PreviewFrameLayout(Context context) {
        super(context);
    }

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatio(double ratio) {
        if (mAspectRatio != ratio) {
            mAspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default, 0, keeps plain FrameLayout behaviour.
        if (mAspectRatio <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // The ratio applies to the area inside the padding; the padding is added back afterwards.
        width -= hPadding;
        height -= vPadding;
        if (width > 0 && height > 0) {
            // With 1000 x 500 and a ratio of 4/3, 1000 > 666.7, so the width becomes 667 and the
            // height stays 500. The + 0.5 rounds to the nearest pixel.
            if (width > height * mAspectRatio) {
                width = (int) (height * mAspectRatio + 0.5);
            } else {
                height = (int) (width / mAspectRatio + 0.5);
            }
        } else if (width > 0) {
            height = (int) (width / mAspectRatio + 0.5);
        } else if (height > 0) {
            width = (int) (height * mAspectRatio + 0.5);
        }
        width += hPadding;
        height += vPadding;
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
