package com.welnelin.api;

/**
 * Voice effects of the screen recorder. The native encoder receives the ordinal, so the constant
 * order must stay as it is (it matches the engine's com.alvaza.models.MusicFilterType).
 */
public enum MusicFilterType {
    MUSIC_FILTER_NORMAL,
    MUSIC_FILTER_BOY,
    MUSIC_FILTER_GIRL,
    MUSIC_FILTER_MONSTER,
    MUSIC_FILTER_CARTOON,
    MUSIC_FILTER_REVERB,
    MUSIC_FILTER_ECHO,
    MUSIC_FILTER_ECHO2,
    MUSIC_FILTER_ECHO3,
    MUSIC_FILTER_ECHO4,
    MUSIC_FILTER_ROOM,
    MUSIC_FILTER_DANCE,
    MUSIC_FILTER_KTV,
    MUSIC_FILTER_FACTORY,
    MUSIC_FILTER_ARENA,
    MUSIC_FILTER_ELECTRI,
    MUSIC_FILTER_CUSTOM;

    /**
     * The constant at that ordinal; anything out of range gives MUSIC_FILTER_NORMAL.
     */
    public static MusicFilterType valueOf(int value) {
        if (value < 0 || value >= values().length) {
            return MUSIC_FILTER_NORMAL;
        }
        return values()[value];
    }
}
