package com.alvaza.recorder.modal;

import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.MediaObject;
import com.alvaza.models.internal.FragTimeLineInfo;
import com.alvaza.models.internal.LayerInfoImpl;

/**
 * The live camera picture used as a media of an AE fragment while recording: it puts the camera
 * layer into the fragment's timeline instead of a file.
 */
public class CameraMedia extends MediaObject {
    private final VisualM cameraVisual;
    private MGroup group;

    public CameraMedia(VisualM cameraVisual) {
        super();
        this.cameraVisual = cameraVisual;
    }

    /**
     * Puts the camera layer into the timeline as a group over the layer's time range (seconds
     * in the layer, ms in the group).
     */
    public void applyToTimeline(FragTimeLineInfo timeline, LayerInfoImpl layerInfo) {
        reset();
        group = new MGroup(cameraVisual);
        group.setRefId(layerInfo.getRefId());
        group.setTimelineRange((int) (layerInfo.getStartTime() * 1000), (int) (layerInfo.getEndTime() * 1000));
        group.setLoopEnabled(false);
        group.setReady(true);
        timeline.addGroup(group);
    }

    /**
     * Drops the group built by applyToTimeline; the camera layer itself stays.
     */
    public void reset() {
        if (group != null) {
            group.release();
            group = null;
        }
    }

    public void release() {
        reset();
    }
}
