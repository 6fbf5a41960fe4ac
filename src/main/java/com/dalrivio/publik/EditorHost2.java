package com.dalrivio.publik;

import com.alvaza.VirtualVideoView;

/**
 * What the filter and sound-effect panels ask of their screen.
 */
public interface EditorHost2 {

    /**
     * The preview, which hands the sound effect on to the video it plays.
     */
    VirtualVideoView getEditor();

    void onSure();

    void onCancel();

    /**
     * The filter panel is left without keeping its choice.
     */
    void exitFilter();

    /**
     * The filter panel's choice is kept.
     */
    void confirmFilter();

    /**
     * The filter is taken off the video.
     */
    void removeFilter();

    /**
     * The filter settings go back to their defaults.
     */
    void resetFilter();
}
