/*
 * Base View for the range seek bars. It holds a few fixed pixel constants and a padding value. It
 * also declares the listener interfaces, of which OnRangSeekBarChangeListener receives
 * ExtRangeSeekbarPlus's move-mode handle touches, drags and releases.
 */
package com.dalrivio.publik.ui.extrangseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RangSeekBarBase extends View {
    protected final int sliderWidth = 120;
    protected final int thumbOffset = 5;
    protected int padding = 5;

    public RangSeekBarBase(Context context) {
        super(context);
    }

    public RangSeekBarBase(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public RangSeekBarBase(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // The two- and three-argument constructors both end here with padding 30; only the
        // one-argument one keeps 5.
        padding = 30;
    }

    public int getpadding() {
        return padding;
    }

    public interface OnRangSeekBarChangeListener {
        boolean onHandleTouched(int handleType);

        void onRangeChanged(long min, long max, long progress);

        void onSingleValueChanged(long value);
    }

    public interface OnRangeAdjustListener {
        void onRangeAdjusted(long startValue, long endValue, int handleType);
    }

    public interface OnTouchReleaseListener {
        void onTouchReleased();
    }
}
