package com.alvaza.listener;

import com.alvaza.models.ExtraDrawFrame;

/**
 * Lets the caller draw into each frame of a media before it is composed.
 */
public interface ExtraDrawFrameListener {

    /**
     * @param frame  the frame to draw into
     * @param time   the frame time
     * @param object the object the frame belongs to
     * @return the texture id to show for the frame (the frame's own textureId when nothing was
     * drawn), or 0 when the frame could not be handled
     */
    long onDrawFrame(ExtraDrawFrame frame, long time, Object object);
}
