package com.dalrivio.publik.model;

/**
 * An item placed on the editor's timeline (caption, sticker, collage): its id and its range in ms.
 * Items sort by their start.
 */
public abstract class EditItem implements Comparable<EditItem> {
    public int id;
    protected int start;
    protected int end;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setTimelineRange(int start, int end) {
        setStart(start);
        setEnd(end);
    }

    /**
     * Moves the item along the timeline by offset ms.
     */
    public void offTimeLine(int offset) {
        setTimelineRange(getStart() + offset, getEnd() + offset);
    }

    @Override
    public int compareTo(EditItem o) {
        return Integer.compare(getStart(), o.getStart());
    }
}
