// Stand-in for com.anim.core.model.property.AnimatableFloatValue of the renamed animation
// renderer (not served by any registry). Written from its callers (KeylightEffect, MosaicEffect).
package com.anim.core.model.property;

import com.anim.core.animation.keyframe.AnimatedValue;

public class AnimatableFloatValue {
    private final Float value;

    public AnimatableFloatValue(Float value) {
        this.value = value;
    }

    public AnimatedValue<Float, Float> createAnimation() {
        return new AnimatedValue<>(value);
    }
}
