package com.alvaza.recorder.api;

import com.alvaza.models.EffectInfo;
import com.alvaza.models.VisualFilterConfig;

/**
 * Control of a filter effect applied to the camera preview for a range of the recording.
 */
public interface RecorderFilterEffectCtrl {

    EffectInfo getEffectInfo();

    boolean isVisibility();

    void setVisibility(boolean visible);

    EffectInfo setFilterConfig(VisualFilterConfig filterConfig);

    void setFilterId(int filterId);

    EffectInfo setTimelineRange(float start, float total);
}
