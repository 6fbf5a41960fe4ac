package com.alvaza.models.internal;

import com.alvaza.models.AEFragmentInfo;

/**
 * Looks up the AE layer that an image asset id belongs to.
 */
public interface if_ {

    AEFragmentInfo.LayerInfo This(String id);
}
