package com.alvaza.recorder;

/**
 * A media source played with the recording.
 */
interface PlaybackSource {

    /**
     * An effect that plays its media through a source.
     */
    interface Owner {
        PlaybackSource getPlaybackSource();
    }
}
