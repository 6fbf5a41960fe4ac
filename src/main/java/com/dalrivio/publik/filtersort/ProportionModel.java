/*
 * Reapplies a proportion value to the first media object of a scene, updating its animation
 * parameters and its crop-based display rectangle.
 */
package com.dalrivio.publik.filtersort;

import android.content.Context;
import android.graphics.RectF;

import com.alvaza.models.AnimationGroup;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.publik.model.MediaAnimParam;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.List;

public class ProportionModel {
    private final String TAG = "ProportionFragmentModel";

    /**
     * Only the first media of the scene is touched, so the scene must hold at least one. Animation
     * is reapplied only when the media's tag is a VideoOb with an anim param and at least one
     * animation group.
     */
    public void applyProportion(Context context, Scene scene, float value) {
        MediaObject mediaObject = scene.getAllMedia().get(0);
        Object tag = mediaObject.getTag();
        if (tag instanceof VideoOb) {
            VideoOb videoOb = (VideoOb) tag;
            MediaAnimParam animParam = videoOb.getAnimParam();
            List<AnimationGroup> groupList = mediaObject.getAnimGroupList();
            if (animParam != null && groupList != null && groupList.size() >= 1) {
                TimeUtils.applyAnimParam(context, mediaObject, animParam, value);
            }
        }

        RectF rectF = mediaObject.getClipRectF();
        // With no crop, or a zero-area crop, the show rectangle is cleared instead of being
        // recomputed from value.
        if (rectF == null || rectF.isEmpty()) {
            mediaObject.setShowRectF(null);
        } else {
            TimeUtils.applyClipRect(mediaObject, value);
        }
    }
}
