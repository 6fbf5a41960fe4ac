// Stand-in for com.animation.core.AnimationComposition of the renamed animation renderer (not
// served by any registry): a parsed animation. Written from its callers (FragmentInfoImpl). The
// stand-in parses nothing, so its bounds are empty and its duration and frame rate are 0.
package com.animation.core;

import android.graphics.Rect;

public class AnimationComposition {
    private final Rect bounds = new Rect();
    private float duration;
    private float frameRate;

    public Rect getBounds() {
        return bounds;
    }

    /**
     * In ms.
     */
    public float getDuration() {
        return duration;
    }

    public float getFrameRate() {
        return frameRate;
    }
}
