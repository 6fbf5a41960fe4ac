/*
 * Builds a timeline of animation effects that alternates a 100 ms segment of type 0 with a 200 ms
 * segment of a random type, fading the random segments in and out over 100 ms each and adding one
 * more type-0 segment if time remains. Random types are generated once per store and saved into
 * it, so later builds with the same store reuse them.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.models.EffectResourceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class RandomEffectBuilder implements EffectBuilder {

  private static Random random;
  private int firstDuration = 100;
  private int secondDuration = 200;

  public RandomEffectBuilder() {
    random = new Random();
  }

  /**
   * Zero is drawn again, so results lie in 1 to 31, apart from the type 0 of the plain segments.
   */
  private short nextRandomType() {
    short effectType;
    do {
      effectType = (short) random.nextInt(32);
    } while (effectType == 0);
    return effectType;
  }

  @Override
  public List<AnimationEffects> build(float startTime, float endTime, EffectResourceStore resourceStore) {
    List<AnimationEffects> effects = new ArrayList<>();
    // Times become whole milliseconds separately; 1.5 s to 2.7 s gives 1500 and 2700, so duration
    // is 1200.
    int duration = (int) (endTime * 1000.0f) - (int) (startTime * 1000.0f);
    int currentTime = (int) (startTime * 1000.0f);
    int endMs = currentTime + duration;
    short[] type = null;
    try {
      if (resourceStore != null) {
        type = (short[]) resourceStore.getData();
      }
    } catch (Exception e) {
      // stored data is unusable; new types are generated below
    }
    if (type == null) {
      // One type per 300 ms pair: 1200 ms gives 4 types, and under 300 ms gives an empty list.
      // Stored types are used at any count, with endMs cutting the loop short.
      int count = duration / (firstDuration + secondDuration);
      if (count <= 0) {
        return effects;
      }
      type = new short[count];
      for (int i = 0; i < count; i++) {
        type[i] = nextRandomType();
      }
      if (resourceStore != null) {
        resourceStore.setData(type);
      }
    }

    for (int i = 0; i < type.length; i++) {
      if (currentTime >= endMs) {
        break;
      }
      effects.add(new AnimationEffects(65552, 0, currentTime, Math.min(currentTime + firstDuration, endMs)));
      currentTime += firstDuration;

      if (currentTime < endMs) {
        AnimationEffects effect = new AnimationEffects(65552, type[i], currentTime,
                Math.min(currentTime + secondDuration, endMs));
        effect.setFadeInOut(secondDuration / 2, secondDuration / 2);
        effects.add(effect);
        currentTime += secondDuration;
      }
    }

    if (type.length > 0 && currentTime < endMs) {
      effects.add(new AnimationEffects(65552, 0, currentTime, Math.min(currentTime + firstDuration, endMs)));
    }

    return effects;
  }
}
