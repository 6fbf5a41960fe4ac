package com.alvaza.utils.aefragment;

import android.graphics.RectF;

import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.models.MediaObject;

/**
 * Applies a media's own settings to the group that holds it.
 */
class MediaGroupHelper {

    /**
     * The group runs 0..duration ms; a non-empty clip rect clips it, and the media's show angle is
     * applied only when applyAngle is set (otherwise the image already carries it).
     */
    static void applyToGroup(MediaObject obj, int duration, MGroup group, RectF clipRect, boolean applyAngle) {
        group.setTimeline(0, duration);
        if (clipRect != null && !clipRect.isEmpty()) {
            group.setClipRect(clipRect);
        }
        if (applyAngle) {
            group.setAngle(obj.getShowAngle());
        }
        applyAttributes(group, obj);
    }

    /**
     * Blending and opacity of the media.
     */
    static void applyAttributes(MGroup group, MediaObject obj) {
        MediaHelper.applyAlphaToGroup(obj, group);
    }
}
