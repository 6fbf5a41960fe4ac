/*
 * Receives a changed effect list, plus reset and confirm notifications.
 */
package com.dalrivio.publik.listener;

import com.alvaza.models.EffectInfo;

import java.util.ArrayList;

public interface EffectSelectionListener {
    void onEffectsChanged(ArrayList<EffectInfo> effects);
    void onReset();
    void onConfirm();
}
