package com.alvaza.utils.aefragment;

import android.graphics.Rect;

import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.models.MediaObject;

/**
 * Placement for a media group whose animation did not place it completely: the group is shown in
 * the media's display rect, with the media's blending.
 */
class GroupFallback {

    static void apply(MediaObject obj, MGroup group) {
        Rect displayRect = obj.getInternalObj().getDisplayRect();
        if (displayRect != null && !displayRect.isEmpty()) {
            group.setShowRect(displayRect);
        }
        MediaHelper.applyAlphaToGroup(obj, group);
    }
}
