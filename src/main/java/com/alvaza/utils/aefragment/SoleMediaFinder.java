/*
 * Decides whether the whole output is one media object that can be used as it is, and returns it
 * or null. Any effect param, custom draw, rotation, global color filter, music, watermark or
 * trailer rules this out at once. Otherwise the candidate is the single media object of a single
 * scene, provided its internal object reports that it can skip rendering. The candidate is still
 * dropped if its size or ratio differs from the output, if its duration differs from a non-zero
 * scene duration, or if any caption, dewatermark, blend, animation effect, effect resource or
 * fragment is present.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.Music;
import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.CustomDrawObject;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.Trailer;
import com.alvaza.models.WatermarkBuilder;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.models.internal.EffectResourceImpl;
import com.alvaza.models.internal.FragTimeLineInfo;

import java.util.List;

public class SoleMediaFinder {

    /**
     * scenes must be non-null; every other list may be null, which counts the same as empty.
     */
    public static MediaObject find(float aspectRatio,
                                                   int outputWidth,
                                                   int rotate,
                                                   boolean globalColorFilterEnabled,
                                                   List<Music> musicList,
                                                   WatermarkBuilder watermarkBuilder,
                                                   Trailer trailer,
                                                   List<Scene> scenes,
                                                   int sceneDuration,
                                                   List<CaptionLiteObject> captionLiteList,
                                                   List<CaptionLiteObject> extCaptionList,
                                                   List<CaptionObject> captionObjects,
                                                   List<DewatermarkObject> dewatermarkObjects,
                                                   List<BlendEffectObject> blendEffectObjects,
                                                   List<AnimationEffects> animationEffectsList,
                                                   List<EffectResourceImpl> effectResourceList,
                                                   List<FragTimeLineInfo> aeFragmentList,
                                                   List<CustomDrawObject> customDrawObjects,
                                                   List<EffectResourceImpl> effectParamList
    ) {
        MediaObject soleMediaObject = null;
        if (effectParamList != null && effectParamList.size() > 0) {
            return soleMediaObject;
        }
        if (customDrawObjects != null && customDrawObjects.size() > 0) {
            return soleMediaObject;
        }
        if (rotate != 0) {
            return soleMediaObject;
        }
        if (globalColorFilterEnabled) {
            return soleMediaObject;
        }
        if (musicList != null && musicList.size() > 0) {
            return soleMediaObject;
        }
        if (watermarkBuilder != null) {
            return soleMediaObject;
        }
        if (trailer != null) {
            return soleMediaObject;
        }

        // Exactly one scene holding exactly one media object is required; anything else leaves the
        // result null.
        if (scenes.size() == 1) {
            List<MediaObject> mediaObjects = scenes.get(0).getAllMedia();
            if (mediaObjects != null && mediaObjects.size() == 1) {
                MediaObject mediaObject = mediaObjects.get(0);
                if (mediaObject.getInternalObj().canSkipRendering()) {
                    soleMediaObject = mediaObject;
                }

            }
        }
        if (soleMediaObject != null) {

            // The width must equal outputWidth, and the ratio is compared exactly as floats:
            // 1920x1080 gives 1.7777778f, and only an aspectRatio equal to that value passes.
            if (soleMediaObject.getWidth() != outputWidth
                    || soleMediaObject.getWidth() / (float) soleMediaObject.getHeight() != aspectRatio) {
                return null;
            }
            // A sceneDuration of 0 skips the duration check.
            if (sceneDuration != 0 && sceneDuration != soleMediaObject.getIntrinsicDuration()) {
                return null;
            }
            if (captionLiteList != null && captionLiteList.size() > 0) {
                return null;
            }
            if (extCaptionList != null && extCaptionList.size() > 0) {
                return null;
            }
            if (captionObjects != null && captionObjects.size() > 0) {
                return null;
            }
            if (dewatermarkObjects != null && dewatermarkObjects.size() > 0) {
                return null;
            }
            if (blendEffectObjects != null && blendEffectObjects.size() > 0) {
                return null;
            }
            if (animationEffectsList != null && animationEffectsList.size() > 0) {
                return null;
            }
            if (effectResourceList != null && effectResourceList.size() > 0) {
                return null;
            }
            if (aeFragmentList != null && aeFragmentList.size() > 0) {
                return null;
            }
        }
        return soleMediaObject;
    }
}
