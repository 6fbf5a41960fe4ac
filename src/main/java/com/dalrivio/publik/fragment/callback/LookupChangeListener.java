/*
 * Callback that passes a chosen filter config, its position and a string.
 */
package com.dalrivio.publik.fragment.callback;

import com.alvaza.models.VisualFilterConfig;

public interface LookupChangeListener {
    void changeFilterLookup(VisualFilterConfig filter, int position, String str);
}
