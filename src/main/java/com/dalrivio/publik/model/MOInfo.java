/*
 * Keeps the edit-side state of one mosaic or blur area next to the engine object that draws it.
 * The timeline range, area and strength setters update both the fields and the engine object,
 * while setStyleId only updates the field. Every setter raises the changed flag, set copies it,
 * and resetChanged is the only place that clears it. The copy constructor copies the engine object
 * first and then takes the remaining fields through set.
 */
package com.dalrivio.publik.model;

import android.graphics.RectF;

import com.alvaza.models.DewatermarkObject;

/**
 * A mosaic / blur area on the timeline: the engine object drawing it, the style it uses, the area
 * it covers and its strength (0..1). Times in ms.
 */
public class MOInfo extends EditItem {
    /**
     * Owned by this item. recycle passes on to it, and copies get their own object through its
     * copy().
     */
    private DewatermarkObject object;
    private int styleId;
    /**
     * Starts as an empty rectangle. set can leave it null when the source area is null.
     */
    private RectF showRectF = new RectF();
    private float value;
    /**
     * Raised by every setter and cleared only by resetChanged.
     */
    private boolean changed;

    public MOInfo() {
        // Only the engine object is created here. Style and strength stay 0 until their setters
        // run.
        object = new DewatermarkObject();
    }

    public MOInfo(MOInfo info) {
        // The engine object must be copied before set runs, because set never touches object.
        object = info.object.copy();
        set(info);
    }

    public MOInfo copy() {
        return new MOInfo(this);
    }

    /**
     * Takes over the id, range, style, area and strength of info.
     */
    public void set(MOInfo info) {
        // Only the Java fields are taken over, the changed flag included. The engine object keeps
        // its own state, so it only follows these values if the setters are called.
        id = info.id;
        start = info.start;
        end = info.end;
        styleId = info.styleId;
        // A new RectF, so later edits to info's area do not show up here.
        showRectF = info.showRectF == null ? null : new RectF(info.showRectF);
        value = info.value;
        changed = info.changed;
    }

    public DewatermarkObject getObject() {
        return object;
    }

    @Override
    public void setTimelineRange(int start, int end) {
        // The plain override always redraws the engine object at once.
        setTimelineRange(start, end, true);
    }

    /**
     * @param update whether the engine object redraws at once
     */
    public void setTimelineRange(int start, int end, boolean update) {
        this.start = start;
        this.end = end;
        changed = true;
        // The engine works in seconds, so each millisecond value is divided by 1000f. For example,
        // 1500..4000 ms becomes 1.5..4.0 s.
        object.setTimelineRange(start / 1000f, end / 1000f, update);
    }

    @Override
    public void setEnd(int end) {
        setEnd(end, true);
    }

    public void setEnd(int end, boolean update) {
        // Keeps the current start and moves only the end.
        setTimelineRange(start, end, update);
    }

    @Override
    public void setStart(int start) {
        // Always redraws. Unlike setEnd, there is no variant that leaves out the redraw.
        setTimelineRange(start, end, true);
    }

    public int getStyleId() {
        return styleId;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
        // Only stored and flagged. The engine object is not told about the style here.
        changed = true;
    }

    public RectF getShowRectF() {
        return showRectF;
    }

    public void setShowRectF(RectF showRectF) {
        // Stored without a copy, so later changes the caller makes to this RectF also change the
        // area here.
        this.showRectF = showRectF;
        changed = true;
        object.setShowRectF(showRectF);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        changed = true;
        object.setValue(value);
    }

    public void resetChanged() {
        changed = false;
    }

    public void recycle() {
        object.recycle();
    }
}
