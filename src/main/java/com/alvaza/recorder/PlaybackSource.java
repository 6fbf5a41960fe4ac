package com.alvaza.recorder;

/**
 * A media source played with the recording, driven by the preview clock.
 */
interface PlaybackSource {
    void setSpeed(double speed);

    /**
     * @param time recording time in ms, on each preview frame
     */
    void update(long time);

    void setPaused(boolean pause, boolean seek);

    void release();

    void reset();

    /**
     * An effect that plays its media through a source.
     */
    interface Owner {
        PlaybackSource getPlaybackSource();
    }
}
