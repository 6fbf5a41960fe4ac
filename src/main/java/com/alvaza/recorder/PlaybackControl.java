package com.alvaza.recorder;

/**
 * Playback of a media that follows the recording clock.
 */
interface PlaybackControl extends PlaybackSource {
    void release();

    void setSpeed(double speed);

    /**
     * @param time recording time in ms
     */
    void seek(long time);

    void setPaused(boolean pause, boolean seek);

    boolean isVisibility();

    void setVisibility(boolean visible);

    void reset();
}
