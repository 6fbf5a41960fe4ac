package com.dalrivio.publik.listener;

/**
 * Playback control of the editor preview. Times are in milliseconds.
 */
public interface PlaybackListener {
    void play();

    void pausePlayback();

    void stopPlayback();

    boolean isPlaying();

    void seekToTime(int time);
}
