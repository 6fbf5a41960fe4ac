package com.alvaza.utils.aefragment;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.models.EffectResourceStore;

import java.util.List;

/**
 * Turns one effect over a time range (in seconds) into the engine's animation effects.
 */
interface EffectBuilder {
    List<AnimationEffects> build(float startTime, float endTime, EffectResourceStore resourceStore);
}
