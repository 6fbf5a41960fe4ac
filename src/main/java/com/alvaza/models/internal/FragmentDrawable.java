package com.alvaza.models.internal;

import com.alvaza.graphics.Canvas;

/**
 * Something that draws an AE fragment at a given time.
 */
public interface FragmentDrawable {

    /**
     * @param time seconds on the drawable's own clock
     */
    void draw(Canvas canvas, float time);
}
