package com.dalrivio.lite.ae.model;

import com.alvaza.models.MediaObject;

/**
 * A media a template plays behind its fragments, over the whole recording.
 */
public class BackgroundMedia {
    private final MediaObject mediaObject;

    public BackgroundMedia(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public MediaObject getMediaObject() {
        return mediaObject;
    }
}
