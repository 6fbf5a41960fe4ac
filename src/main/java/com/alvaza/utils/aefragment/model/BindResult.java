package com.alvaza.utils.aefragment.model;

/**
 * Result of binding a media to its group: full scale means the group's keyframes place the media
 * completely, so no extra scale is linked.
 */
public class BindResult {
    protected boolean animated;

    public boolean isFullScale() {
        return animated;
    }
}
