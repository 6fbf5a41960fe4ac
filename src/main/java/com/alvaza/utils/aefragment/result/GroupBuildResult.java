package com.alvaza.utils.aefragment.result;

import android.graphics.RectF;

import com.alvaza.utils.aefragment.model.BindResult;

/**
 * Result of building a media group: its clip rect, and whether the animation placed it
 * completely (otherwise a fallback placement is needed).
 */
public class GroupBuildResult extends BindResult {
    protected RectF clipRect;

    public RectF getContent() {
        return clipRect;
    }

    public boolean isComplete() {
        return animated;
    }
}
