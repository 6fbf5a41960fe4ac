package com.alvaza.internal.editor.modal;

import com.alvaza.graphics.Canvas;

/**
 * A layer the app draws itself: the editor asks it for each frame through
 * {@link com.alvaza.internal.editor.EnhanceVideoEditor.DrawListener}.
 */
public class CustomDrawM extends VisualM {
    private int drawDuration;

    /**
     * @param duration how long the layer draws, in ms
     */
    public CustomDrawM(int duration) {
        drawDuration = duration;
        setType(duration);
        setTimelineRange(0, duration);
    }

    public CustomDrawM(CustomDrawM other) {
        super(other);
        drawDuration = other.drawDuration;
    }

    @Override
    public Clip copy() {
        return new CustomDrawM(this);
    }

    @Override
    protected int getType() {
        return 5;
    }

    /**
     * Draws the layer's frame; the engine calls it for every frame the layer shows.
     *
     * @param timeScale position inside the layer, 0 at its start and 1 at its end
     */
    public void draw(Canvas canvas, float timeScale) {
    }

    public int getDrawDuration() {
        return drawDuration;
    }
}
