package com.sr.uisdk.model;

import com.alvaza.models.MusicFilterType;

/**
 * A voice effect offered in the recorder settings: its shown name and the filter it applies.
 */
public class EffectItem {
    private String name;
    private MusicFilterType filterType;

    public EffectItem(String name, MusicFilterType filterType) {
        this.name = name;
        this.filterType = filterType;
    }

    public String getName() {
        return name;
    }

    public MusicFilterType getFilterType() {
        return filterType;
    }
}
