/*
 * Holds the reverb settings for music: a wet level, two arrays of reverb options and a filter
 * type, set through set and setFilterType and cleared by reset.
 */
package com.alvaza.models.internal;

import com.alvaza.models.MusicFilterType;

public class MusicReverbConfig {


    private MusicFilterType.MusicReverbOption[] reverbOptions;
    private MusicFilterType.MusicReverbOption[] extraReverbOptions;

    /**
     * 0.5 by default and after reset.
     */
    private float wetLevel = 0.5f;

    private MusicFilterType filterType;

    public MusicReverbConfig() {

    }

    public MusicFilterType.MusicReverbOption[] getExtraReverbOptions() {
        return extraReverbOptions;
    }

    public void reset() {

        this.reverbOptions = null;
        this.extraReverbOptions = null;
        this.filterType = null;
        this.wetLevel = 0.5f;
    }

    public void set(float wetLevel, MusicFilterType.MusicReverbOption[] reverbOptions, MusicFilterType.MusicReverbOption[] extraReverbOptions) {
        // Stores the arrays as given, without copying, and leaves the filter type unchanged.
        this.wetLevel = wetLevel;
        this.reverbOptions = reverbOptions;
        this.extraReverbOptions = extraReverbOptions;
    }

    public void setFilterType(MusicFilterType filterType) {
        this.filterType = filterType;
    }

    public MusicFilterType.MusicReverbOption[] getReverbOptions() {
        return reverbOptions;
    }

    public float getWetLevel() {
        return wetLevel;
    }

    public MusicFilterType getFilterType() {
        return filterType;
    }
}
