package com.alvaza.models;

/**
 * How the media of a scene are arranged.
 */
public enum PermutationMode {
    /**
     * 线性: the media follow each other
     */
    LINEAR_MODE,
    /**
     * 组合: the media play at once, each by its own timeline
     */
    COMBINATION_MODE
}
