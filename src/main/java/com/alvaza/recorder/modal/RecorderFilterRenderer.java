package com.alvaza.recorder.modal;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.recorder.RecorderPreviewUtil;

/**
 * Builds the preview layer that renders a filter effect over the camera picture.
 */
public class RecorderFilterRenderer {

    /**
     * The layer's visual is an AnimationEffects of the filter, over the whole recording.
     */
    public static PreviewVisual create(int filterId, VisualM.FilterParams params, RecorderPreviewUtil handler) {
        AnimationEffects effects = new AnimationEffects(filterId, params, 0, Integer.MAX_VALUE);
        return new PreviewVisual(effects, handler);
    }
}
