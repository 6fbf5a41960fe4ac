package com.alvaza.recorder.api;

import com.alvaza.models.AEFragmentInfo;

/**
 * Control of an AE fragment drawn over the camera preview.
 */
public interface RecorderAEFragmentCtrl {

    AEFragmentInfo getAEFragmentInfo();

    boolean isVisibility();

    void setVisibility(boolean visible);

    /**
     * Options given when the fragment is added; a null one is replaced by the defaults.
     */
    class Parameters {
    }
}
