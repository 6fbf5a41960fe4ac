package com.alvaza.internal.editor.modal;

import com.alvaza.models.internal.animation.SimpleAnimatable;

/**
 * A media the editor can place on its timeline: its display aspect ratio and its in/out
 * animations (type 1 in, 2 out).
 */
public interface MediaItem extends AspectRatioSource, SimpleAnimatable {
}
