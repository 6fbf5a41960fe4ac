package com.alvaza.recorder;

/**
 * Playback of a media that follows the recording clock, with visibility and seeking.
 */
interface PlaybackControl extends PlaybackSource {
    /**
     * @param time recording time in ms
     */
    void seek(long time);

    boolean isVisibility();

    void setVisibility(boolean visible);
}
