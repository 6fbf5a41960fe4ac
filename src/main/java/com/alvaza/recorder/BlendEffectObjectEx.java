/*
 * Adapts a blend effect for the recorder preview by copying the resource's path, effect type, mask
 * clip type and chroma color. It builds a blend preview layer and a playback controller that
 * decodes the media into that layer. Timeline and visibility calls are forwarded to the controller
 * so the inherited model and the playback stay in step. The object exposes itself both as the
 * effect and as the owner of its playback source.
 */
package com.alvaza.recorder;

import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.recorder.api.RecorderBlendEffectCtrl;
import com.alvaza.recorder.modal.PreviewVisual;

import java.io.IOException;

class BlendEffectObjectEx extends BlendEffectObject implements RecorderBlendEffectCtrl, PlaybackSource.Owner {
    private final RecordPlaybackController playback;

    public BlendEffectObjectEx(RecorderPreviewUtil previewUtil, BlendEffectObject resource) throws IOException {
        super(resource.getMediaPath(), resource.getEffectObjectType(), resource.getMaskClipType());
        setChromaColor(resource.getChromaColor());
        // Effect types other than SCREEN, CHROMA and MASK keep blendType and option at 0.
        int blendType = 0, option = 0;
        switch (resource.getEffectObjectType()) {
            case SCREEN:
                blendType = 2;
                break;
            case CHROMA:
                blendType = 8;
                break;
            case MASK:
                blendType = 4;
                // MASK_CLIP_TB gives option 2; any other mask clip type gives 1.
                option = (getMaskClipType() == EffectMaskClipType.MASK_CLIP_TB ? 2 : 1);
                break;

        }
        PreviewVisual visual = PreviewVisual.createBlend(blendType, option, getChromaColor(), previewUtil);
        // The software-decoder flag is copied from the resource.
        playback = new RecordPlaybackController("RecorderCore(blend)", previewUtil, getMediaPath(), visual, 0, resource.isForceSWDecoder());
        // This call has to follow the assignment of playback, because the override below
        // dereferences it.
        setTimelineRange(resource.getTimelineFrom(), resource.getTimelineTo());
    }

    @Override
    public PlaybackSource getPlaybackSource() {
        return playback;
    }

    @Override
    public BlendEffectObject getBlendEffect() {
        return this;
    }

    /**
     * Visibility is held by the playback controller, not by this object.
     */
    @Override
    public boolean isVisibility() {
        return playback.isVisibility();
    }

    @Override
    public void setFlexibleParam(AEFragmentInfo.FlexibleTimeParam flexibleTimeParam) {
        playback.setTimeParam(flexibleTimeParam);
    }

    @Override
    public void setTimelineRange(float start, float total) {
        // The base range is updated first, so getDuration() on the scale line reads the new range.
        super.setTimelineRange(start, total);
        playback.setTimeRange(start, total);
        playback.setScale(getDuration());

    }

    @Override
    public void setVisibility(boolean visible) {
        playback.setVisibility(visible);
    }
}
