package com.alvaza.internal.editor.modal;

import android.graphics.RectF;

/**
 * An effect over a time range of the timeline (a filter effect, a watermark area, a move
 * between two rectangles), optionally tied to one picture.
 */
public class AnimationEffects extends VisualM {
    private final int effectId;
    private int effectType;
    private final EffectParams params;
    private AnimationType animationType;
    private ImageObject bindedImageObject;
    private final RectF showFrom = new RectF();
    private final RectF showTo = new RectF();
    private final RectF clipFrom = new RectF();
    private final RectF clipTo = new RectF();
    private int fadeIn;
    private int fadeOut;
    private int grayFlag;
    private boolean global;

    public AnimationEffects(int effectId, int start, int end) {
        this(effectId, null, start, end);
    }

    /**
     * A builder's own time range wins when start and end are both 0.
     */
    public AnimationEffects(int effectId, EffectParams params, int start, int end) {
        this.effectId = effectId;
        this.params = params;
        if (start == 0 && end == 0 && params != null) {
            setTimelineRange(params.getStart(), params.getEnd());
        } else {
            setTimelineRange(start, end);
        }
    }

    /**
     * @param effectType variant of the effect
     */
    public AnimationEffects(int effectId, int effectType, int start, int end) {
        this(effectId, null, start, end);
        this.effectType = effectType;
    }

    public AnimationEffects(AnimationType type, int start, int end) {
        this(0, null, start, end);
        animationType = type;
    }

    public AnimationEffects(AnimationEffects other) {
        super(other);
        effectId = other.effectId;
        effectType = other.effectType;
        params = other.params;
        animationType = other.animationType;
        bindedImageObject = other.bindedImageObject;
        showFrom.set(other.showFrom);
        showTo.set(other.showTo);
        clipFrom.set(other.clipFrom);
        clipTo.set(other.clipTo);
        fadeIn = other.fadeIn;
        fadeOut = other.fadeOut;
        grayFlag = other.grayFlag;
        global = other.global;
    }

    @Override
    public Clip copy() {
        return new AnimationEffects(this);
    }

    @Override
    protected int getType() {
        return 6;
    }

    public int getEffectType() {
        return effectType;
    }

    /**
     * Limits the effect to one picture; null applies it to the whole frame.
     */
    public void setBindedImageObject(ImageObject imageObject) {
        bindedImageObject = imageObject;
    }

    public ImageObject getBindedImageObject() {
        return bindedImageObject;
    }

    public void setShowRect(RectF from, RectF to) {
        if (from != null) {
            showFrom.set(from);
        }
        if (to != null) {
            showTo.set(to);
        }
    }

    /**
     * Source part shown at the start and at the end of the effect.
     */
    public void setClipRect(RectF from, RectF to) {
        if (from != null) {
            clipFrom.set(from);
        }
        if (to != null) {
            clipTo.set(to);
        }
    }

    /**
     * Replaces the effect's filter while it is shown.
     */
    public void updateFilter(int id, EffectParams params) {
        setFilter(id, params, true);
    }

    public void setFade(int fadeIn, int fadeOut) {
        this.fadeIn = Math.max(0, fadeIn);
        this.fadeOut = Math.max(0, fadeOut);
    }

    public void setFadeInOut(int fadeIn, int fadeOut) {
        setFade(fadeIn, fadeOut);
    }

    public void setGrayFlag(int flag) {
        grayFlag = flag;
    }

    /**
     * A global effect covers the whole output instead of the layers below it only.
     */
    public void setGlobal(boolean global) {
        this.global = global;
    }

    @Override
    public void release() {
        bindedImageObject = null;
        super.release();
    }
}
