package com.dalrivio.publik.utils;

import com.alvaza.models.VisualFilterConfig;

/**
 * The look of one clip: its filter (index, sort, lookup), the toning values and the skin beauty.
 * A toning value of NaN is not set.
 */
public class IMediaParamImp implements FilterStateHolder {

    private int filterIndex;
    private String filterSortId;
    private VisualFilterConfig lookupConfig;
    private float brightness = Float.NaN;
    private float contrast = Float.NaN;
    private float saturation = Float.NaN;
    private float sharpen = Float.NaN;
    private float white = Float.NaN;
    private float vignette = Float.NaN;
    private int vignetteId = -1;
    private VisualFilterConfig.SkinBeauty beauty;

    public IMediaParamImp() {
    }

    public IMediaParamImp(int filterIndex, VisualFilterConfig lookupConfig) {
        this.filterIndex = filterIndex;
        this.lookupConfig = lookupConfig;
    }

    public IMediaParamImp copy() {
        IMediaParamImp imp = new IMediaParamImp(filterIndex, lookupConfig);
        imp.filterSortId = filterSortId;
        imp.brightness = brightness;
        imp.contrast = contrast;
        imp.saturation = saturation;
        imp.sharpen = sharpen;
        imp.white = white;
        imp.vignette = vignette;
        imp.vignetteId = vignetteId;
        imp.beauty = beauty;
        return imp;
    }

    public int getFilterIndex() {
        return filterIndex;
    }

    public void setFilterIndex(int filterIndex) {
        this.filterIndex = filterIndex;
    }

    public String getFilterSortId() {
        return filterSortId;
    }

    public void setFilterSortId(String filterSortId) {
        this.filterSortId = filterSortId;
    }

    public VisualFilterConfig getLookupConfig() {
        return lookupConfig;
    }

    public void setLookupConfig(VisualFilterConfig lookupConfig) {
        this.lookupConfig = lookupConfig;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public float getContrast() {
        return contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getSharpen() {
        return sharpen;
    }

    public void setSharpen(float sharpen) {
        this.sharpen = sharpen;
    }

    public float getWhite() {
        return white;
    }

    public void setWhite(float white) {
        this.white = white;
    }

    public float getVignette() {
        return vignette;
    }

    public void setVignette(float vignette) {
        this.vignette = vignette;
    }

    public int getVignetteId() {
        return vignetteId;
    }

    public void setVignetteId(int vignetteId) {
        this.vignetteId = vignetteId;
    }

    public VisualFilterConfig.SkinBeauty getBeauty() {
        return beauty;
    }

    public void setBeauty(VisualFilterConfig.SkinBeauty beauty) {
        this.beauty = beauty;
    }
}
