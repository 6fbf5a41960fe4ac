package com.alvaza.models.theme;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.utils.Log;

/**
 * A theme title: a title image shown on the timeline from beginTime for duration (ms).
 */
class ThemeTitleInfo {
    private String src;
    private int beginTime;
    private int duration;
    /**
     * 0: placed under the media like the theme images (gets a z-order), other values: on top
     */
    private int mode;

    public void setSrc(String src) {
        this.src = src;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * src must yield an ImageObject. Returns null, after logging, when creation fails.
     */
    public TimelineM toMediaObject() {
        ImageObject imageObj = (ImageObject) EnhanceVideoEditor.createMediaObject(src);
        if (imageObj != null) {
            imageObj.setStaticImage(true);
            imageObj.setTimelineRange(beginTime, beginTime + duration);
        } else {
            Log.w("AlvaZa", "Title path" + src + " create object failed.");
        }
        return imageObj;
    }

    @Override
    public String toString() {
        return "ThemeTitleInfo [src=" + src + ", begintime=" + beginTime
                + ", duration=" + duration + ", mode=" + mode + "]";
    }
}
