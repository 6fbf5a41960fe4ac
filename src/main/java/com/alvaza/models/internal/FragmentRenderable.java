package com.alvaza.models.internal;

import com.alvaza.graphics.Canvas;

/**
 * An AE fragment placed on the timeline that can draw itself. Times are in seconds.
 */
public interface FragmentRenderable {

    float getDuration();

    float getEndTime();

    float getStartTime();

    /**
     * Draws the fragment at progress onto canvas.
     */
    void render(Canvas canvas, float progress);
}
