package com.dalrivio.publik;

import com.alvaza.models.Transition;
import com.dalrivio.api.manager.ExportConfiguration;

import java.util.ArrayList;

/**
 * What the transition panel asks of the editor. Durations are in seconds.
 */
public interface EditorCallback2 {

    /**
     * Puts the transitions on the scenes: several pair with the scenes by index, one goes to the
     * current scene.
     */
    void applyTransitions(ArrayList<Transition> transitions, boolean applyToAll);

    void applyTransitionDuration(float duration, boolean applyToAll);

    ExportConfiguration getExportConfiguration();

    void onEditSure();

    void onEditCancel();

    default void onTransitionChanged(ArrayList<Transition> transitions, boolean applyToAll) {
        applyTransitions(transitions, applyToAll);
    }

    default void onDurationChanged(float duration, boolean applyToAll) {
        applyTransitionDuration(duration, applyToAll);
    }

    default ExportConfiguration getEditorConfig() {
        return getExportConfiguration();
    }

    default void onTransitionSure() {
        onEditSure();
    }

    default void onTransitionCancel() {
        onEditCancel();
    }
}
