package com.alvaza.models.internal;

import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.models.ExtraDrawFrame;

/**
 * One extra-draw request of the engine: the clip and frame to draw, the time, and the answer of
 * whoever handled it.
 */
public class ExtraDrawIntent {
    public TimelineM clip;
    public ExtraDrawFrame frame;
    /**
     * 时间(毫秒)
     */
    public long time;
    /**
     * The handler's answer, 0 when nothing was drawn.
     */
    public long result;

    /**
     * Sets the clip and frame and clears the last answer.
     */
    public void setup(TimelineM clip, ExtraDrawFrame frame) {
        this.clip = clip;
        this.frame = frame;
        result = 0;
    }
}
