package com.alvaza.utils.aefragment.anim;

import android.graphics.RectF;

import com.alvaza.utils.aefragment.result.GroupBuildResult;

/**
 * What ImageObjectBuilder gives back after writing a media's animation onto its group.
 */
public class AnimResult extends GroupBuildResult {

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setClipRect(RectF clipRect) {
        this.clipRect = clipRect;
    }
}
