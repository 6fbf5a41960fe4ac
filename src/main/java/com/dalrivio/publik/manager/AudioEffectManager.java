package com.dalrivio.publik.manager;

/**
 * The sound-effect state shared by the screens of one edit; release/recycle drop it when the edit
 * ends.
 */
public class AudioEffectManager {

    private static AudioEffectManager instance;

    public static synchronized AudioEffectManager getInstance() {
        if (instance == null) {
            instance = new AudioEffectManager();
        }
        return instance;
    }

    private AudioEffectManager() {
    }

    public static synchronized void release() {
        instance = null;
    }

    public static synchronized void recycle() {
        instance = null;
    }
}
