package com.alvaza.internal.editor.modal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of every object placed on the editor's timeline: an id, a timeline range in ms and a
 * layer order.
 */
public abstract class TimelineM {
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private int id = sNextId.getAndIncrement();
    private int timelineStart;
    private int timelineEnd;
    private int zOrder;
    private boolean released;

    public int getId() {
        return id;
    }

    protected void setId(int id) {
        this.id = id;
    }

    /**
     * An end of 0 or less means the object lasts to the end of the timeline.
     */
    public void setTimelineRange(int start, int end) {
        timelineStart = Math.max(0, start);
        timelineEnd = end;
    }

    public void setTimeline(int start, int end) {
        setTimelineRange(start, end);
    }

    public int getTimelineStart() {
        return timelineStart;
    }

    public int getTimelineEnd() {
        return timelineEnd;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public int getZOrder() {
        return zOrder;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Frees what the object holds. It may not be used afterwards.
     */
    public void release() {
        released = true;
    }

    /**
     * Gives the object back once the timeline no longer uses it.
     */
    public void recycle() {
        release();
    }
}
