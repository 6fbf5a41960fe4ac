/*
 * Adapts a media object for the recorder preview with an image layer sized to the resource and
 * given the object's clip rectangle and angle. A playback controller decodes the media into that
 * layer, and its video type depends on whether the object is a background. Timeline and visibility
 * calls are forwarded to the controller so the model and the playback stay aligned.
 */
package com.alvaza.recorder;

import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.models.MediaObject;
import com.alvaza.recorder.api.RecorderMediaObjectCtrl;
import com.alvaza.recorder.modal.PreviewVisual;

import java.io.IOException;

class MediaObjectEx extends MediaObject implements RecorderMediaObjectCtrl, PlaybackSource.Owner {
    private final RecordPlaybackController playback;
    private boolean background;

    public MediaObjectEx(RecorderPreviewUtil previewUtil, MediaObject resource, boolean background) throws IOException {
        super(resource);
        this.background = background;
        PreviewVisual visual = PreviewVisual.createImageLayer(resource.getWidth(), resource.getHeight(), previewUtil);
        visual.getVisual().setClipRect(getClipRect());
        ((ImageObject) visual.getVisual()).setAngle(getAngle());
        // A background object passes video type 2; any other passes 1.
        int videoType = background ? 2 : 1;
        playback = new RecordPlaybackController("RecorderCore(mediaObject)", previewUtil, getMediaPath(), visual, videoType, resource.isForceSWDecoder());
        // This call has to follow the assignment of playback, because the override dereferences
        // it.
        setTimelineRange(resource.getTimelineFrom(),resource.getTimelineTo());
    }

    @Override
    public PlaybackSource getPlaybackSource() {
        return playback;
    }

    @Override
    public MediaObject getMediaObject() {
        return this;
    }

    @Override
    public boolean isBackground() {
        return background;
    }

    @Override
    public boolean isVisibility() {
        // Visibility lives in the playback controller.
        return playback.isVisibility();
    }

    @Override
    public MediaObject setTimelineRange(float start, float total) {
        super.setTimelineRange(start, total);
        playback.setTimeRange(start, total);
        // The scale is taken from getDuration() after the base range has been updated.
        playback.setScale(getDuration());
        return this;
    }

    @Override
    public void setVisibility(boolean visible) {
        playback.setVisibility(visible);
    }
}
