/*
 * Holds one effect placement: filter id and config, effect type, start and end time, apply range,
 * an optional picture-in-picture media object and extra arguments. Data reads and writes go
 * through a nested EffectResourceStore, which only the varargs constructor can set, from its first
 * extra argument. duplicate copies every field into a new instance that shares the same referenced
 * objects.
 */
package com.alvaza.models.internal;

import com.alvaza.annotation.EffectApplyRange;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectResourceStore;
import com.alvaza.models.EffectType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VisualFilterConfig;

import java.util.Arrays;

public final class EffectResourceImpl implements EffectResourceStore {

    private int filterId = -1;
    private VisualFilterConfig filterConfig;
    private float startTime;
    private float endTime;
    private EffectType effectType;

    @EffectApplyRange
    private int applyRange = 1;


    private Object[] extraArgs;

    private MediaObject pipMediaObject;

    /**
     * Used only by duplicate, which fills every field afterwards.
     */
    private EffectResourceImpl() {
    }

    /**
     * 从效果信息创建。
     */
    public EffectResourceImpl(EffectInfo effectInfo) {
        // Leaves extraArgs and resourceStore null, so getData then returns null and setData does
        // nothing.
        this.filterId = effectInfo.getFilterId();
        this.filterConfig = effectInfo.getFilterConfig();
        this.effectType = effectInfo.getEffectType();
        this.startTime = effectInfo.getStartTime();
        this.endTime = effectInfo.getEndTime();
        this.applyRange = effectInfo.getApplyRange();
        this.pipMediaObject = effectInfo.getPIPMediaobject();
    }

    public EffectResourceImpl(VisualFilterConfig filterConfig, int filterId, EffectType effectType, float startTime
            , float endTime, MediaObject pipMediaObject, @EffectApplyRange int applyRange, Object... obj) {
        this.filterConfig = filterConfig;
        this.filterId = filterId;
        this.effectType = effectType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.extraArgs = obj;
        this.applyRange = applyRange;
        this.pipMediaObject = pipMediaObject;

        // Only the first extra argument is checked. When it is an EffectResourceStore it becomes
        // the delegate for getData and setData, while the other arguments stay in extraArgs only.
        if (extraArgs != null && extraArgs.length > 0) {
            if (extraArgs[0] != null && extraArgs[0] instanceof EffectResourceStore) {
                this.resourceStore = (EffectResourceStore) extraArgs[0];
            }
        }
    }

    private EffectResourceStore resourceStore;

    public float getStartTime() {
        return startTime;
    }

    public EffectType getEffectType() {
        return effectType;
    }

    public float getEndTime() {
        return endTime;
    }

    public int getFilterId() {
        return filterId;
    }

    public MediaObject getPipMediaObject() {
        return pipMediaObject;
    }

    public EffectResourceImpl duplicate() {
        // Shallow copy: filterConfig, the extraArgs array, resourceStore and pipMediaObject are
        // the same objects in both instances, so a change made through either one is seen by both.
        EffectResourceImpl copyEffect = new EffectResourceImpl();
        copyEffect.effectType = this.effectType;
        copyEffect.filterConfig = this.filterConfig;
        copyEffect.filterId = this.filterId;
        copyEffect.startTime = this.startTime;
        copyEffect.endTime = this.endTime;
        copyEffect.resourceStore = this.resourceStore;
        copyEffect.extraArgs = this.extraArgs;
        copyEffect.applyRange = this.applyRange;
        copyEffect.pipMediaObject = this.pipMediaObject;

        return copyEffect;
    }

    @Override
    public Object getData() {
        // Delegates to the nested store; without one there is no data, so null is returned.
        if (resourceStore != null) {
            return resourceStore.getData();
        }
        return null;
    }

    @EffectApplyRange
    public int getApplyRange() {
        return applyRange;
    }

    public Object[] getExtraArgs() {
        return extraArgs;
    }

    @Override
    public void setData(Object data) {
        // Without a nested store the value is dropped without any signal to the caller.
        if (resourceStore != null) {
            resourceStore.setData(data);
        }
    }

    public VisualFilterConfig getFilterConfig() {
        return filterConfig;
    }

    @Override
    public String toString() {
        return "EffectResource{" +
                "mEffectType=" + effectType +
                ", nFilterId=" + filterId +
                ", mTimeStart=" + startTime +
                ", mTimeEnd=" + endTime +
                ", mResourceStore=" + resourceStore +
                ", extraArgs=" + Arrays.toString(extraArgs) +
                '}';
    }
}
