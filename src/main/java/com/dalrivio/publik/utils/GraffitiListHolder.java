package com.dalrivio.publik.utils;

import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.GraffitiInfo;

import java.util.ArrayList;

/**
 * The edit settings the panels read and change through the host (EditorConfig): volumes,
 * drawings, watermark, sound effect, pitch, proportion and the filter.
 */
public interface GraffitiListHolder extends FilterStateHolder {

    /**
     * Volume of the media's own sound, 0-100.
     */
    int getFactor();

    void setFactor(int factor);

    void setMixFactor(int factor);

    ArrayList<GraffitiInfo> getGraffitiList();

    void setGraffitiList(ArrayList<GraffitiInfo> list);

    CollageInfo getWatermark();

    void setWatermark(CollageInfo watermark);

    int getSoundEffectId();

    void setSoundEffectId(int id);

    float getMusicPitch();

    void setMusicPitch(float pitch);

    float getProportionAsp();
}
