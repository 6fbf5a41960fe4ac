package com.alvaza.models.internal.animation;

import com.alvaza.models.internal.SimpleAnimation;

/**
 * Gives the simple animations of an object by type (1: appear, 2: disappear).
 */
public interface AnimationConfig {

    /**
     * @return the animation of that type, or null when none is set
     */
    SimpleAnimation getAnimation(int type);
}
