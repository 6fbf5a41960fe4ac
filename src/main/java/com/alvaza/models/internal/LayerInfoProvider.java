package com.alvaza.models.internal;

import com.alvaza.models.AEFragmentInfo;

/**
 * Looks up the AE layer that an image asset id belongs to.
 */
public interface LayerInfoProvider {

    AEFragmentInfo.LayerInfo getLayerInfo(String id);
}
