/*
 * Describes one still image in a theme and builds its ImageObject. ThemeInfo uses enabled to give
 * the clip a z-order and trimEnabled to leave it out of the result list, while cropMode picks the
 * left or right half of the image.
 */
package com.alvaza.models.theme;

import android.graphics.Rect;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.utils.Log;

class ThemeVideoInfo {
    private String src;
    private int beginTime;
    private int duration;
    private String music;
    private boolean enabled;
    private boolean trimEnabled;
    private int cropMode;

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * src must yield an ImageObject; any other TimelineM type throws ClassCastException here. Returns
     * null, after logging, when creation fails.
     */
    public TimelineM toMediaObject() {

        ImageObject imageObj = (ImageObject) EnhanceVideoEditor.createMediaObject(src);
        if (imageObj != null) {

            imageObj.setStaticImage(true);
            imageObj.setShowMode(2);
            // The trim range is always beginTime to beginTime plus duration; the timeline range is
            // set to the same span only when trimEnabled is true.
            if (trimEnabled)
                imageObj.setTimelineRange(beginTime, beginTime + duration);
            imageObj.setTrimRange(beginTime, beginTime + duration);
            // Mode 1 keeps the left half and mode 2 the right half; integer division means a width
            // of 1081 splits at 540, so the right half is one pixel wider. Other modes set no crop
            // rect here.
            if (cropMode == 1) {
                Rect rect = new Rect(0, 0, imageObj.getWidth() / 2, imageObj.getHeight());
                imageObj.setCropRect(rect, rect);
            } else if (cropMode == 2) {
                Rect rect = new Rect(imageObj.getWidth() / 2, 0, imageObj.getWidth(), imageObj.getHeight());
                imageObj.setCropRect(rect, rect);
            }
        } else {
            Log.w("AlvaZa", "Media path" + src + " create object failed.");
        }
        return imageObj;
    }

    public void setCropMode(int cropMode) {
        this.cropMode = cropMode;
    }

    public boolean isTrimEnabled() {
        return trimEnabled;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    public void setTrimEnabled(boolean trim) {
        trimEnabled = trim;
    }

    @Override
    public String toString() {
        return "ThemeVideoInfo [src=" + src + ", begintime=" + beginTime
                + ", duration=" + duration + ", music=" + music + "]";
    }
}
