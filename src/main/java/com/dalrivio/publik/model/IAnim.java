package com.dalrivio.publik.model;

import android.graphics.RectF;

/**
 * One segment of a caption's animation: over its timeline range (ms) the caption goes from the
 * first to the second show rectangle, scale and angle.
 */
public class IAnim {
    private int timelineFrom;
    private int timelineTo;
    private float scaleFrom = 1.0f;
    private float scaleTo = 1.0f;
    private RectF showRectFrom;
    private RectF showRectTo;
    private int angleFrom;
    private int angleTo;

    public void setTimelineRange(int from, int to) {
        timelineFrom = from;
        timelineTo = to;
    }

    public int getDuration() {
        return timelineTo - timelineFrom;
    }

    public void setScale(float from, float to) {
        scaleFrom = from;
        scaleTo = to;
    }

    public void setShowRectangle(RectF from, RectF to) {
        showRectFrom = from == null ? null : new RectF(from);
        showRectTo = to == null ? null : new RectF(to);
    }

    public void setShowAngle(int from, int to) {
        angleFrom = from;
        angleTo = to;
    }
}
