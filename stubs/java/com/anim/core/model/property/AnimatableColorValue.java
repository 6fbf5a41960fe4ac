// Stand-in for com.anim.core.model.property.AnimatableColorValue of the renamed animation
// renderer (not served by any registry). Written from its caller (KeylightEffect); the colour is
// r, g, b, a in 0..1.
package com.anim.core.model.property;

import com.anim.core.animation.keyframe.AnimatedValue;

public class AnimatableColorValue {
    private final float[] value;

    public AnimatableColorValue(float[] value) {
        this.value = value;
    }

    public AnimatedValue<float[], float[]> createAnimation() {
        return new AnimatedValue<>(value);
    }
}
