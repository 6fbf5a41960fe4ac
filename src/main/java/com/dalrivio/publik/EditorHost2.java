package com.dalrivio.publik;

import com.alvaza.VirtualVideo;

/**
 * What the filter and sound-effect panels ask of their screen.
 */
public interface EditorHost2 {

    /**
     * The video the preview plays.
     */
    VirtualVideo getEditor();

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
