package com.dalrivio.publik.media;

import android.graphics.RectF;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.MediaObject;

/**
 * Copies how a media is shown and heard onto another media of the same clip (e.g. its reversed
 * copy): crop, placement, angle, flip, alpha, speed, volume, mute and filters. The time ranges
 * stay as they are.
 */
public class MediaCopyUtils {

    public static void copyParams(MediaObject from, MediaObject to) {
        if (from == null || to == null) {
            return;
        }
        if (from.getClipRectF() != null) {
            to.setClipRectF(new RectF(from.getClipRectF()));
        }
        if (from.getShowRectF() != null) {
            to.setShowRectF(new RectF(from.getShowRectF()));
        }
        to.setShowAngle(from.getShowAngle());
        to.setFlipType(from.getFlipType());
        to.setAlpha(from.getAlpha());
        to.setSpeed(from.getSpeed());
        to.setMixFactor(from.getMixFactor());
        to.setAudioMute(from.isAudioMute());
        to.setBackgroundVisiable(from.isBackgroundVisiable());
        try {
            to.changeFilterList(from.getFilterList());
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }
}
