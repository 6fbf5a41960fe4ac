package com.alvaza.internal.editor;

import com.alvaza.internal.editor.modal.Clip;
import com.alvaza.internal.editor.modal.TimelineM;

/**
 * Something that plays a timeline: the editor itself or its preview view.
 */
public interface Playable {

    /**
     * Adds a clip to the timeline before it is prepared.
     *
     * @return false when the clip was not taken
     */
    boolean addClip(Clip clip);

    void setMute(boolean mute);

    void setExtraDrawListener(EnhanceVideoEditor.DrawListener listener);

    /**
     * Length of the timeline in ms.
     */
    int getDuration();

    /**
     * Switches the extra draw callbacks of the whole frame on or off; a playable without such a
     * switch keeps drawing through its listener.
     */
    default void setExtraDrawEnabled(boolean enabled) {
    }

    /**
     * Adds a timeline object; anything that is a clip goes through {@link #addClip(Clip)}.
     */
    default boolean add(TimelineM m) {
        return m instanceof Clip && addClip((Clip) m);
    }
}
