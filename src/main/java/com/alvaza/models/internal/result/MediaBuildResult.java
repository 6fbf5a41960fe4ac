package com.alvaza.models.internal.result;

import android.graphics.RectF;

/**
 * What building one media gives back: its length on the timeline in ms and its clip rect (null
 * when none).
 */
public class MediaBuildResult {
    private final int duration;
    private final RectF clipRect;

    public MediaBuildResult(int duration, RectF clipRect) {
        this.duration = duration;
        this.clipRect = clipRect;
    }

    public int getDuration() {
        return duration;
    }

    public RectF getClipRect() {
        return clipRect;
    }
}
