package com.dalrivio.publik.model;

import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.alvaza.models.caption.CaptionLiteObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A drawing (graffiti) over the video: the picture saved from the paint view, shown over the whole
 * frame from timelineFrom to timelineTo (ms) by an engine object made from it.
 */
public class GraffitiInfo extends EditItem {
    private static final AtomicInteger sNextId = new AtomicInteger(1);
    private String path;
    private CaptionLiteObject liteObject;

    public GraffitiInfo(int timelineFrom, int timelineTo) {
        id = sNextId.getAndIncrement();
        start = timelineFrom;
        end = timelineTo;
    }

    private GraffitiInfo(GraffitiInfo info) {
        id = info.id;
        start = info.start;
        end = info.end;
        path = info.path;
        liteObject = info.liteObject == null ? null : info.liteObject.copy();
    }

    public GraffitiInfo copy() {
        return new GraffitiInfo(this);
    }

    public int getTimelineFrom() {
        return start;
    }

    public int getTimelineTo() {
        return end;
    }

    public void setTimelineTo(int timelineTo) {
        updateTimeline(start, timelineTo);
    }

    public void updateTimeline(int timelineFrom, int timelineTo) {
        start = timelineFrom;
        end = timelineTo;
        if (liteObject != null) {
            liteObject.setTimelineRange(start / 1000f, end / 1000f);
        }
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Makes the engine object for the saved picture, covering the whole frame.
     */
    public void createObject() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        liteObject = new CaptionLiteObject(path, options.outWidth, options.outHeight);
        liteObject.setShowRectF(new RectF(0, 0, 1, 1));
        liteObject.setTimelineRange(start / 1000f, end / 1000f);
    }

    public CaptionLiteObject getLiteObject() {
        return liteObject;
    }
}
