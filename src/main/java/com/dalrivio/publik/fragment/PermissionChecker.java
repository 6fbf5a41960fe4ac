package com.dalrivio.publik.fragment;

/**
 * Implemented by the activity that holds VideoSelectFragment.
 */
public interface PermissionChecker {

    /**
     * True when the grid must not offer the picture-making cell at position 0.
     */
    boolean isCameraHidden();
}
