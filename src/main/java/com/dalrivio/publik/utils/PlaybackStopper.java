package com.dalrivio.publik.utils;

/**
 * Stops a playback when the screen goes away.
 */
public interface PlaybackStopper {

    void stop();
}
