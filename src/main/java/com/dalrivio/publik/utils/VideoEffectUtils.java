package com.dalrivio.publik.utils;

import com.alvaza.VirtualVideo;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.EffectInfo;

import java.util.List;

/**
 * Adds the edit's special effects to a video.
 */
public class VideoEffectUtils {

    /**
     * An effect the video refuses is left out.
     */
    public static void addEffects(VirtualVideo video, List<EffectInfo> effects) {
        if (video == null || effects == null) {
            return;
        }
        for (EffectInfo info : effects) {
            try {
                video.addEffect(info);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
