package com.alvaza.models.internal.animation;

/**
 * An object that can carry simple (appear / disappear) animations.
 */
public interface SimpleAnimatable extends AnimationConfig {

    boolean hasSimpleAnimation();
}
