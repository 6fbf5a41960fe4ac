package com.dalrivio.publik.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Playback positions the editing screens keep per media while the editor is open; the editor
 * clears them when it closes.
 */
public class PlaybackCache {

    private static PlaybackCache instance;

    public static synchronized PlaybackCache getInstance() {
        if (instance == null) {
            instance = new PlaybackCache();
        }
        return instance;
    }

    private final Map<String, Integer> mPositions = new HashMap<>();

    private PlaybackCache() {
    }

    public synchronized void clear() {
        mPositions.clear();
    }
}
