/*
 * Produces one animation effect spanning startTime to endTime in whole milliseconds and ignores
 * the resource store. An apply range of 1 makes the effect global; any other value makes it local
 * and binds it to the media object's bound image when there is one.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.annotation.EffectApplyRange;
import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.models.EffectResourceStore;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VisualFilterConfig;

import java.util.ArrayList;
import java.util.List;

class SingleEffectBuilder implements EffectBuilder {

  private int effectId;
  private VisualFilterConfig config;
  @EffectApplyRange
  private int applyRange = 1;
  private MediaObject mediaObject;

  public SingleEffectBuilder(int id, VisualFilterConfig config, @EffectApplyRange int applyRange,
                             MediaObject mediaObject) {
    this.effectId = id;
    this.config = config;
    this.applyRange = applyRange;
    this.mediaObject = mediaObject;
  }

  @Override
  public List<AnimationEffects> build(float startTime, float endTime, EffectResourceStore resourceStore) {
    List<AnimationEffects> effects = new ArrayList<>();
    AnimationEffects effect;
    // A non-null config supplies both the id and the built parameters, so effectId is unused in
    // that case.
    if (config != null) {
      effect = new AnimationEffects(config.getId(), config.build(), (int) (startTime * 1000.0f),
              (int) (endTime * 1000.0f));
    } else {
      effect = new AnimationEffects(effectId, (int) (startTime * 1000.0f), (int) (endTime * 1000.0f));
    }

    if (applyRange == 1) {
      effect.setGlobal(true);
    } else {
      effect.setGlobal(false);
      if (mediaObject != null && mediaObject.getBindedImageObject() != null) {
        effect.setBindedImageObject(mediaObject.getBindedImageObject());
      }
    }

    effects.add(effect);
    return effects;
  }
}
