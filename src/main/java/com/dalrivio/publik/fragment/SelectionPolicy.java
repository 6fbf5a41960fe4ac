package com.dalrivio.publik.fragment;

/**
 * What the album host allows: implemented by the activity that holds PhotoSelectFragment.
 */
public interface SelectionPolicy {

    /**
     * True when the grid must not offer the picture-making cell at position 0.
     */
    boolean isCameraDisabled();
}
