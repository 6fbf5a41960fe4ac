package com.dalrivio.lite.animation;

import android.graphics.PointF;

import com.alvaza.models.AnimationObject;

/**
 * One entry of AnimationLoader's keyframe list, read by Gson: "d" whether the frame is shown, "t"
 * its duration in seconds, "c" its four corners in pixels as x, y pairs in the order left-top,
 * right-top, left-bottom, right-bottom.
 */
class Keyframe {
    private boolean d;
    private float t;
    private float[] c;

    float getDuration() {
        return t;
    }

    /**
     * The frame is placed by its corners; a hidden frame is fully transparent.
     */
    void applyTo(AnimationObject animation) {
        if (c != null && c.length >= 8) {
            animation.setQuad(new PointF(c[0], c[1]), new PointF(c[2], c[3]),
                    new PointF(c[4], c[5]), new PointF(c[6], c[7]));
        }
        animation.setAlpha(d ? 1f : 0f);
    }
}
