// Stand-in for com.animation.core.AnimationComposition of the renamed animation renderer (not
// served by any registry): a parsed animation. Written from its callers (FragmentInfoImpl). The
// stand-in parses nothing: it holds the size, duration and frame rate its parser (AEFragmentUtils)
// read from the animation's JSON.
package com.animation.core;

import android.graphics.Rect;

public class AnimationComposition {
    private final Rect bounds;
    private final float duration;
    private final float frameRate;

    /**
     * @param duration in ms
     */
    public AnimationComposition(int width, int height, float duration, float frameRate) {
        bounds = new Rect(0, 0, width, height);
        this.duration = duration;
        this.frameRate = frameRate;
    }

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
