/*
 * A plain holder of one edit's settings, filled from a reopened draft by restoreFrom and then
 * changed by the panels through the setters, many of them declared by GraffitiListHolder. Some
 * pairs of methods (getFactor and getMixFactor, getLookupConfig and getFilterInfo, getBgColor and
 * getBackgroundColor, setDuration and setTotalTime) read or write one field, so a change through
 * either shows in both. The play position is the only value the class changes on its own:
 * setActive(true) resets it and setDuration clamps it.
 */
package com.dalrivio.publik.utils;

import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionLiteObject;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.GraffitiInfo;
import com.dalrivio.publik.model.ShortVideoInfoImp;

import java.util.ArrayList;

/**
 * The settings of one edit: volumes (media, music, MV), sound effect and pitch, filter, MV,
 * proportion, background, cover caption, watermark and drawings, and the edit's duration (ms).
 * They go into the draft (SceneEditor.exportDraft) and come back from it (restoreFrom).
 */
public class EditParams implements GraffitiListHolder {

    /**
     * Volume of the media's own sound, starting at 100; getMixFactor and setMixFactor share this
     * field with getFactor and setFactor.
     */
    private int factor = 100;
    private int musicFactor = 50;
    private int mvFactor = 50;
    private boolean mediaMute;
    private boolean removeMvMusic;
    private int soundEffectId;
    private float musicPitch = 0.5f;
    private int filterIndex;
    private String filterSortId;
    private VisualFilterConfig lookupConfig;
    private int mvId;
    private String mvUrl;
    /**
     * Written only by setMv; restoreFrom leaves it at whatever value it held before.
     */
    private float mvAspectRatio;
    private float proportion;
    private boolean zoomOut;
    private boolean backgroundEnabled;
    private int bgColor;
    /**
     * Derived from bgColor in setBgColor and never set on its own, so the two cannot disagree.
     */
    private boolean hasBgColor;
    private CaptionLiteObject coverCaption;
    private CollageInfo watermark;
    private ArrayList<GraffitiInfo> graffitiList = new ArrayList<>();
    private boolean enableImageAnimation;
    private boolean active;
    private int duration;
    /**
     * Play position in ms, the same unit as duration; setActive(true) puts it back to 0 and
     * setDuration lowers it to the new duration when it lies past it.
     */
    private int currentTime;

    /**
     * Takes the settings of a draft being reopened.
     */
    public void restoreFrom(ShortVideoInfoImp info) {
        soundEffectId = info.getSoundEffectId();
        zoomOut = info.isZoomOut();
        backgroundEnabled = info.isBackgroundEnabled();
        removeMvMusic = info.isRemoveMvMusic();
        factor = info.getFactor();
        musicFactor = info.getMusicFactor();
        mvFactor = info.getMvFactor();
        mediaMute = info.isMediaMute();
        musicPitch = info.getMusicPitch();
        proportion = info.getCurProportion();
        filterSortId = info.getFilterGroupId();
        filterIndex = info.getFilterIndex();
        lookupConfig = info.getLookupConfig();
        mvId = info.getMvId();
        mvUrl = info.getMvUrl();
        coverCaption = info.getCoverCaption();
        watermark = info.getWatermark();
        // Goes through setBgColor rather than a plain assignment so that hasBgColor follows the
        // restored color.
        setBgColor(info.getBgColor());
        // A copy: the doodle panel edits this list; the draft takes it when the panel is confirmed.
        graffitiList = info.getGraffitiList() != null ? new ArrayList<>(info.getGraffitiList()) : new ArrayList<GraffitiInfo>();
    }

    @Override
    public int getFactor() {
        return factor;
    }

    @Override
    public void setFactor(int factor) {
        this.factor = factor;
    }

    /**
     * Same value as getFactor: the mix volume of the media's own sound.
     */
    public int getMixFactor() {
        return factor;
    }

    @Override
    public void setMixFactor(int factor) {
        this.factor = factor;
    }

    public int getMusicFactor() {
        return musicFactor;
    }

    /**
     * Same value as getMusicFactor.
     */
    public int getMusicMixFactor() {
        return musicFactor;
    }

    public int getMvFactor() {
        return mvFactor;
    }

    public boolean isMediaMute() {
        return mediaMute;
    }

    public boolean isRemoveMvMusic() {
        return removeMvMusic;
    }

    public void setRemoveMVMusic(boolean remove) {
        removeMvMusic = remove;
    }

    @Override
    public int getSoundEffectId() {
        return soundEffectId;
    }

    @Override
    public void setSoundEffectId(int id) {
        soundEffectId = id;
    }

    @Override
    public float getMusicPitch() {
        return musicPitch;
    }

    @Override
    public void setMusicPitch(float pitch) {
        musicPitch = pitch;
    }

    @Override
    public int getFilterIndex() {
        return filterIndex;
    }

    @Override
    public void setFilterIndex(int index) {
        filterIndex = index;
    }

    @Override
    public String getFilterSortId() {
        return filterSortId;
    }

    @Override
    public void setFilterSortId(String sortId) {
        filterSortId = sortId;
    }

    @Override
    public VisualFilterConfig getLookupConfig() {
        return lookupConfig;
    }

    @Override
    public void setLookupConfig(VisualFilterConfig config) {
        lookupConfig = config;
    }

    /**
     * The filter applied to the whole edit.
     */
    public VisualFilterConfig getFilterInfo() {
        return lookupConfig;
    }

    /**
     * Only the id and aspect ratio change here; mvUrl keeps the value restoreFrom gave it.
     */
    public void setMv(int id, float aspectRatio) {
        mvId = id;
        mvAspectRatio = aspectRatio;
    }

    public int getMvId() {
        return mvId;
    }

    public String getMvUrl() {
        return mvUrl;
    }

    public float getMvAspectRatio() {
        return mvAspectRatio;
    }

    @Override
    public float getProportionAsp() {
        return proportion;
    }

    public void setProportion(float proportion) {
        this.proportion = proportion;
    }

    public boolean isZoomOut() {
        return zoomOut;
    }

    public boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    public int getBgColor() {
        return bgColor;
    }

    private void setBgColor(int color) {
        bgColor = color;
        // Zero counts as no color: setBgColor(0) makes hasBackgroundColor false, while any other
        // int, opaque black 0xFF000000 included, makes it true.
        hasBgColor = color != 0;
    }

    public boolean hasBackgroundColor() {
        return hasBgColor;
    }

    public int getBackgroundColor() {
        return bgColor;
    }

    public CaptionLiteObject getCoverCaption() {
        return coverCaption;
    }

    public void setCoverCaption(CaptionLiteObject caption) {
        coverCaption = caption;
    }

    @Override
    public CollageInfo getWatermark() {
        return watermark;
    }

    @Override
    public void setWatermark(CollageInfo watermark) {
        this.watermark = watermark;
    }

    @Override
    public ArrayList<GraffitiInfo> getGraffitiList() {
        // Returns the held list itself, so a caller adding or removing drawings changes what the
        // draft later takes.
        return graffitiList;
    }

    @Override
    public void setGraffitiList(ArrayList<GraffitiInfo> list) {
        // Keeps the given reference without copying, unlike restoreFrom, so later edits to the
        // caller's list show here too.
        graffitiList = list;
    }

    public boolean isEnableImageAnimation() {
        return enableImageAnimation;
    }

    /**
     * Marks the edit as started; the play position goes back to the start.
     */
    public void setActive(boolean active) {
        this.active = active;
        // Only a true value resets the position; setActive(false) leaves currentTime as it is.
        if (active) {
            currentTime = 0;
        }
    }

    public int getCurrentTime() {
        return currentTime;
    }

    /**
     * Duration of the edit, ms.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        // Keeps the position within the edit: with currentTime 5000, setDuration(3000) lowers it
        // to 3000, while setDuration(8000) leaves it at 5000.
        if (currentTime > duration) {
            currentTime = duration;
        }
    }

    /**
     * Same as setDuration.
     */
    public void setTotalTime(int duration) {
        setDuration(duration);
    }
}
