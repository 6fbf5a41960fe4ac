package com.alvaza.internal.editor.modal;

/**
 * A piece of a caption shown over a time range of the timeline.
 */
public abstract class SubtitleSegment extends VisualM {

    protected SubtitleSegment() {
    }

    protected SubtitleSegment(SubtitleSegment other) {
        super(other);
    }
}
