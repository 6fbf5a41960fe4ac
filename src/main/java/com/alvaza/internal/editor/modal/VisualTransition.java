package com.alvaza.internal.editor.modal;

/**
 * A transition placed on the timeline between two visuals.
 */
public class VisualTransition extends Transition2 {
    private VisualM from;
    private VisualM to;
    private final int transitionId;

    /**
     * @param transitionId the transition kind or the id of its custom filter
     * @param duration     length in ms
     */
    public VisualTransition(int transitionId, int duration, VisualM from, VisualM to) {
        super(duration, null);
        this.transitionId = transitionId;
        this.from = from;
        this.to = to;
    }

    public VisualTransition(VisualTransition other) {
        super(other);
        transitionId = other.transitionId;
        from = other.from;
        to = other.to;
    }

    @Override
    public Clip copy() {
        return new VisualTransition(this);
    }

    @Override
    public void release() {
        from = null;
        to = null;
        super.release();
    }
}
