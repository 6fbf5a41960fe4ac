package com.dalrivio.api.manager;

import android.graphics.RectF;

/**
 * One media to open in the editor: its path, the part of the picture to keep (null for all) and
 * the range to use, in seconds.
 */
public class EditObject {
    private String objectPath;
    private RectF cropRect;
    private float startTime;
    private float endTime;

    public EditObject(String objectPath, RectF cropRect, float startTime, float endTime) {
        this.objectPath = objectPath;
        this.cropRect = cropRect;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getObjectPath() {
        return objectPath;
    }

    public RectF getCropRect() {
        return cropRect;
    }

    public float getStartTime() {
        return startTime;
    }

    public float getEndTime() {
        return endTime;
    }
}
