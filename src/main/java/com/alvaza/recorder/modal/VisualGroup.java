/*
 * Combines several preview layers into one MGroup visual that is treated as a single layer. The
 * group starts hidden, and each member gets a back-reference to it through setGroup. refreshGroup
 * asks the MGroup to refresh on the handler's thread.
 */
package com.alvaza.recorder.modal;

import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.recorder.RecorderPreviewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 视觉元素组
 */

public class VisualGroup extends PreviewVisual {
    protected VisualGroup(VisualM visualM, RecorderPreviewUtil handler) {
        super(visualM, handler);
        // Groups start hidden until setVisible(true) is called.
        setVisible(false);
    }

    public static VisualGroup createGroup(RecorderPreviewUtil handler, PreviewVisual... items) {
        List<VisualM> visualMs = new ArrayList<>();
        for (PreviewVisual c : items)
            visualMs.add(c.getVisual());
        // The members' visuals are collected in argument order before the MGroup is built, so that
        // order is the order MGroup receives them in.
        VisualGroup group = new VisualGroup(new MGroup(visualMs), handler);
        for (PreviewVisual c : items)
            c.setGroup(group);

        return group;
    }

    public VisualGroup refreshGroup() {
        runOnHandler(new Runnable() {
            @Override
            public void run() {
                // Only an MGroup visual is refreshed; any other visual is left alone.
                if (visual instanceof MGroup)
                    ((MGroup) visual).refresh();
            }
        });

        return this;
    }
}
