package com.dalrivio.publik.utils;

import com.alvaza.models.VisualFilterConfig;

/**
 * The filter chosen in the editor: its index in the list, its sort and its lookup config.
 */
public interface FilterStateHolder {

    int getFilterIndex();

    void setFilterIndex(int index);

    String getFilterSortId();

    void setFilterSortId(String sortId);

    VisualFilterConfig getLookupConfig();

    void setLookupConfig(VisualFilterConfig config);
}
