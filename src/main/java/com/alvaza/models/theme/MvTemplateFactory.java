package com.alvaza.models.theme;

import android.graphics.Matrix;

import com.alvaza.models.BlendEffectObject;

import java.util.List;

/**
 * Builds MV themes. Holds one matrix the theme tracks share while mapping their key frames
 * (reset it before each use).
 */
public class MvTemplateFactory {
    private static MvTemplateFactory instance;

    public final Matrix matrix = new Matrix();

    private MvTemplateFactory() {
    }

    public static synchronized MvTemplateFactory getInstance() {
        if (instance == null) {
            instance = new MvTemplateFactory();
        }
        return instance;
    }

    /**
     * Adds one video effect to theme for every blend effect, with its blend mode, media trim and
     * place on the timeline (seconds turned into ms). Null entries are skipped.
     */
    public void applyBlendEffects(ThemeInfo theme, List<BlendEffectObject> blendEffects) {
        if (theme == null || blendEffects == null) {
            return;
        }
        for (BlendEffectObject blend : blendEffects) {
            if (blend == null) {
                continue;
            }
            ThemeEffectInfo effect = new ThemeEffectInfo();
            effect.setFilterType("video");
            effect.setPath(blend.getMediaPath());
            switch (blend.getEffectObjectType()) {
                case CHROMA:
                    effect.setFilter("chroma");
                    effect.setChromaColor(blend.getChromaColor());
                    break;
                case MASK:
                    effect.setFilter("mask");
                    // the mask is read from the same media
                    effect.setMaskPath(blend.getMediaPath());
                    break;
                default:
                    effect.setFilter("screen");
                    break;
            }
            effect.setTrim(toMs(blend.getTrimStart()), toMs(blend.getTrimEnd()));
            effect.setBeginTime(toMs(blend.getTimelineFrom()));
            effect.setDuration(toMs(blend.getDuration()));
            theme.getEffects().add(effect);
        }
    }

    private static int toMs(float seconds) {
        return (int) (seconds * 1000);
    }
}
