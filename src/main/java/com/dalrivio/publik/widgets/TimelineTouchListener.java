package com.dalrivio.publik.widgets;

/**
 * Touch listener of the timeline scroll views. Callers name the three events in three ways
 * (onTouchDown/Move/Up, onActionDown/Move/Up, onTouchStart/Move/End); each has an empty default,
 * and the scroll view calls every name, so a listener implements the set it uses.
 */
public interface TimelineTouchListener extends ViewTouchListener {
    @Override
    default void onTouchDown() {
    }

    @Override
    default void onTouchMove() {
    }

    @Override
    default void onTouchUp() {
    }

    default void onActionDown() {
    }

    default void onActionMove() {
    }

    default void onActionUp() {
    }

    default void onTouchStart() {
    }

    default void onTouchEnd() {
    }
}
