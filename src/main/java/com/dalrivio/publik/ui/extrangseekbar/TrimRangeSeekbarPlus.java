package com.dalrivio.publik.ui.extrangseekbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The range bar of the trim screens (media trim, extract sound): the ExtRangeSeekbarPlus range
 * and progress handles over the frame strip.
 */
public class TrimRangeSeekbarPlus extends ExtRangeSeekbarPlus {
    public TrimRangeSeekbarPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
