/*
 * Callback receiving a detection failure and the filter list to apply instead.
 */
package com.dalrivio.lite;

import androidx.annotation.NonNull;

import com.alvaza.models.VisualFilterConfig;

import java.util.List;

interface FilterFailureCallback {
    void onFailed(@NonNull Exception e, List<VisualFilterConfig> configList);
}
