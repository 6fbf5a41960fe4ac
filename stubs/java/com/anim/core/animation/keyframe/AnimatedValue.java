// Stand-in for com.anim.core.animation.keyframe.AnimatedValue of the renamed animation renderer
// (not served by any registry). Written from its callers (KeylightEffect, MosaicEffect): a value
// that follows the animation progress. The stand-in has no keyframes, so the value stays the
// one it was made with.
package com.anim.core.animation.keyframe;

public class AnimatedValue<K, A> {
    private final A value;
    private float progress;

    public AnimatedValue(A value) {
        this.value = value;
    }

    public A getValue() {
        return value;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
