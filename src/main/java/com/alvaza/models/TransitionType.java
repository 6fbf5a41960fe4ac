/*
 * Lists the transition kinds; TRANSITION_NULL means none, and the last one draws the change
 * through a custom filter id.
 */
package com.alvaza.models;

/**
 * 转场类型
 */
public enum TransitionType {
    /**
     * 无转场
     */
    TRANSITION_NULL,
    TRANSITION_TO_UP,
    TRANSITION_TO_DOWN,
    TRANSITION_TO_LEFT,
    TRANSITION_TO_RIGHT,
    TRANSITION_BLINK_BLACK,
    TRANSITION_BLINK_WHITE,
    TRANSITION_OVERLAP,
    /**
     * 自定义滤镜转场, see {@link Transition#getFilterId()}
     */
    TRANSITION_CUSTOM_FILTER_ID
}
