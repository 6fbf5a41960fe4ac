package com.dalrivio.publik;

/**
 * Pauses the screen's preview while a panel works on it.
 */
public interface PlaybackController {

    void pause();

    boolean isPlaying();
}
