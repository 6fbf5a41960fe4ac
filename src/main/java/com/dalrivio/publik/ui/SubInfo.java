package com.dalrivio.publik.ui;

import android.graphics.Rect;

import com.dalrivio.publik.model.EditItem;

/**
 * One sub (segment) on a thumbnail line: its id, its text, its place on the line in px (the rect;
 * start and end are its left and right) and its time range on the timeline in ms.
 */
public class SubInfo {
    private int id;
    private String str;
    private Rect rect = new Rect();
    private int timelineFrom;
    private int timelineTo;

    /**
     * A sub known by its time range (ms); the line computes its rect.
     */
    public SubInfo(int timelineFrom, int timelineTo, int id) {
        this.timelineFrom = timelineFrom;
        this.timelineTo = timelineTo;
        this.id = id;
    }

    /**
     * A sub placed from start to end px, height px high.
     */
    public SubInfo(int start, int end, int height, String str, int id) {
        rect.set(start, 0, end, height);
        this.str = str;
        this.id = id;
    }

    /**
     * A copy of info with the given height.
     */
    public SubInfo(SubInfo info, int height) {
        this(info.rect.left, info.rect.right, height, info.str, info.id);
        timelineFrom = info.timelineFrom;
        timelineTo = info.timelineTo;
    }

    /**
     * A sub for an edit item: its id and its time range.
     */
    public SubInfo(EditItem item) {
        this(item.getStart(), item.getEnd(), item.getId());
    }

    public SubInfo copy() {
        SubInfo info = new SubInfo(this, rect.height());
        info.rect.top = rect.top;
        info.rect.bottom = rect.bottom;
        return info;
    }

    public int getId() {
        return id;
    }

    public String getStr() {
        return str;
    }

    public void setStr(String str) {
        this.str = str;
    }

    public Rect getRect() {
        return rect;
    }

    public int getStart() {
        return rect.left;
    }

    public void setStart(int start) {
        rect.left = start;
    }

    public int getEnd() {
        return rect.right;
    }

    public void setEnd(int end) {
        rect.right = end;
    }

    /**
     * Moves the sub along the line by px, keeping its length.
     */
    public void offset(float px) {
        rect.offset((int) px, 0);
    }

    public int getTimelinefrom() {
        return timelineFrom;
    }

    public void setTimelinefrom(int timelineFrom) {
        this.timelineFrom = timelineFrom;
    }

    public int getTimelineTo() {
        return timelineTo;
    }

    public void setTimelineTo(int timelineTo) {
        this.timelineTo = timelineTo;
    }

    public void setTimeLine(int timelineFrom, int timelineTo) {
        this.timelineFrom = timelineFrom;
        this.timelineTo = timelineTo;
    }
}
