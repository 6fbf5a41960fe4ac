package com.dalrivio.publik.model;

import android.content.Context;

import com.alvaza.models.EffectType;

/**
 * The time effect (slow, repeat, reverse) applied to the video, and its range in seconds.
 * EffectType.NONE when there is none.
 */
public class EffectTimeState {
    private EffectType type = EffectType.NONE;
    private float startTime;
    private float endTime;

    public EffectTimeState(Context context) {
    }

    public EffectType getType() {
        return type;
    }

    public void setType(EffectType type) {
        this.type = type;
    }

    public float getStartTime() {
        return startTime;
    }

    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    public float getEndTime() {
        return endTime;
    }

    public void setEndTime(float endTime) {
        this.endTime = endTime;
    }

    public float getDuration() {
        return endTime - startTime;
    }
}
