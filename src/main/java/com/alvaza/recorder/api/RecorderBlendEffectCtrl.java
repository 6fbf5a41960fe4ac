package com.alvaza.recorder.api;

import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;

/**
 * Control of a blend effect (screen, chroma key or mask media) played over the camera preview.
 */
public interface RecorderBlendEffectCtrl {

    BlendEffectObject getBlendEffect();

    boolean isVisibility();

    void setVisibility(boolean visible);

    void setFlexibleParam(AEFragmentInfo.FlexibleTimeParam flexibleTimeParam);

    /**
     * @param start seconds into the recording
     * @param total seconds shown
     */
    void setTimelineRange(float start, float total);
}
