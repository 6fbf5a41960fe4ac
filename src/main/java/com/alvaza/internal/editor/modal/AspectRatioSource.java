package com.alvaza.internal.editor.modal;

/**
 * Something that has an aspect ratio of its own.
 */
public interface AspectRatioSource {

    /**
     * @param fallback returned when no ratio can be found
     * @return width / height as displayed
     */
    float getDisAspectRatio(float fallback);
}
