package com.alvaza.models.internal.animation;

/**
 * A public model whose simple animations the engine applies.
 *
 * @param <T> the model type
 */
public interface AnimationInterface<T> extends SimpleAnimatable {
}
