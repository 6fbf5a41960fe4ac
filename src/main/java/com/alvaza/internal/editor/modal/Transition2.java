package com.alvaza.internal.editor.modal;

/**
 * A transition clip: the filter that blends the end of one clip into the next, over a duration.
 */
public class Transition2 extends Clip {
    private VisualM filter;

    public Transition2(int duration, VisualM filter) {
        setType(duration);
        this.filter = filter;
    }

    public Transition2(Transition2 other) {
        super(other);
        filter = other.filter;
    }

    @Override
    public Clip copy() {
        return new Transition2(this);
    }

    @Override
    protected int getType() {
        return 8;
    }

    public VisualM getFilter() {
        return filter;
    }

    public void setFilter(VisualM filter) {
        this.filter = filter;
    }

    @Override
    public void release() {
        filter = null;
        super.release();
    }
}
