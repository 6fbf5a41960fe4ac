/*
 * Callback receiving the filter list once face adjustments are added.
 */
package com.dalrivio.lite;

import com.alvaza.models.VisualFilterConfig;

import java.util.List;

interface FilterListCallback {
    void onFiltersReady(List<VisualFilterConfig> filters);
}
