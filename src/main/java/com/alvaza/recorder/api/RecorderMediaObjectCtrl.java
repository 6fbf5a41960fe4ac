package com.alvaza.recorder.api;

import com.alvaza.models.MediaObject;

/**
 * Control of a media object played with the camera preview, over it or as its background.
 */
public interface RecorderMediaObjectCtrl {

    MediaObject getMediaObject();

    boolean isBackground();

    boolean isVisibility();

    void setVisibility(boolean visible);

    MediaObject setTimelineRange(float start, float total);
}
