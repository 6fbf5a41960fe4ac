package com.synerel;

/**
 * Kind of a material. Stored and parceled by ordinal, which matches the catalogue's material type
 * (1 text, 2 picture, 3 video, 4 audio), so the constant order must not change.
 */
public enum MenuType {
    NONE,
    TEXT,
    PICTURE,
    VIDEO,
    AUDIO
}
