package com.alvaza.models.internal;

import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.listener.ExtraDrawFrameListener;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectType;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.utils.aefragment.ExtraDrawDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine side of a {@link MediaObject} (MediaObject for public, ExtMediaObject for internal):
 * the groups it was built into, the rectangles of the last build and its effect resources.
 */
public class ExtMediaObject {
    /**
     * Placement modes, as MediaPlacer reads them.
     */
    private static final int PLACE_FILL = 0;
    private static final int PLACE_FIT = 1;
    private static final int PLACE_COVER = 2;
    /**
     * Bind modes: 0 a keyframed bind group, 1 a bind group for the flip, 2 the single image.
     */
    private static final int BIND_ANIMATED = 0;
    private static final int BIND_FLIP = 1;
    private static final int BIND_IMAGE = 2;

    private final MediaObject mOwner;

    /**
     * The group the media was built into, or one bound to it from outside (then locked).
     */
    private MGroup mGroup;
    private boolean mGroupLocked;
    private boolean mGroupComplete = true;
    private boolean mGrouped;
    /**
     * The group holding the media's image for flip and animation.
     */
    private MGroup mBindGroup;
    /**
     * The group of the whole scene, when the media is the scene's first.
     */
    private MGroup mSceneGroup;

    private Rect mCropRect;
    private Rect mDisplayRect;
    private RectF mClipRect;
    private RectF mNormalizedShowRect;
    private int mMixFactor;
    private int mTimelineOffset;
    /**
     * 时间线位置(秒) of the last build
     */
    private float mTimelineStart;
    private float mTimelineEnd;

    private boolean mHasAnimation;
    private boolean mFullScale;
    private boolean mPrepared;
    private boolean mModified;
    private boolean mSpeedChanged;

    private final List<EffectResourceImpl> mEffectResources = new ArrayList<>();
    private List<AnimationEffects> mAnimationEffects;
    private ExtraDrawFrameListener mExtraDrawListener;

    public ExtMediaObject(MediaObject owner) {
        mOwner = owner;
    }

    /**
     * Called when the media joins a scene: its next build starts afresh.
     */
    public void onAddToScene() {
        resetBuild();
    }

    /**
     * The media's bound image changed, so its placement is done again.
     */
    public void notifyBindChanged() {
        mModified = true;
        mPrepared = false;
    }

    /**
     * Copies effects into target (the media's stored list) and keeps an effect resource for each.
     * The bound image, when there is one, is rebuilt with them on the next build.
     */
    public void applyEffectInfos(ArrayList<EffectInfo> effects, ArrayList<EffectInfo> target,
                                 ImageObject bindedImage) {
        mEffectResources.clear();
        if (effects != null) {
            for (EffectInfo info : effects) {
                if (info == null) {
                    continue;
                }
                EffectInfo copy = info.copy();
                target.add(copy);
                mEffectResources.add(new EffectResourceImpl(copy));
            }
        }
        if (bindedImage != null) {
            bindedImage.setDirty(true);
        }
        mModified = true;
    }

    /**
     * All effect resources of the media.
     */
    public List<EffectResourceImpl> getEffectResources() {
        return mEffectResources;
    }

    /**
     * The speed effects (slow, reverse ...), applied while building; null without any.
     */
    public List<EffectResourceImpl> getEffectParams() {
        List<EffectResourceImpl> result = null;
        for (EffectResourceImpl effect : mEffectResources) {
            EffectType type = effect.getEffectType();
            if (type != null && type != EffectType.NONE) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(effect);
            }
        }
        return result;
    }

    public List<AnimationEffects> getAnimationEffects() {
        return mAnimationEffects;
    }

    public void setAnimationEffects(List<AnimationEffects> animationEffects) {
        mAnimationEffects = animationEffects;
    }

    public void setExtraDrawListener(ExtraDrawFrameListener listener) {
        mExtraDrawListener = listener;
        if (mGroup != null) {
            ExtraDrawDispatcher.getInstance().register(mGroup, listener);
        }
    }

    public void setSpeedChanged(boolean speedChanged) {
        mSpeedChanged = speedChanged;
    }

    /**
     * True once the media was edited beyond its source (bound image, effects, speed).
     */
    public boolean isModified() {
        return mModified || mSpeedChanged;
    }

    public MGroup getGroup() {
        return mGroup;
    }

    /**
     * The group drawn for this media.
     */
    public MGroup getMGroup() {
        return mGroup;
    }

    public void setGroup(MGroup group) {
        mGroup = group;
        mGroupLocked = false;
        if (group != null && mExtraDrawListener != null) {
            ExtraDrawDispatcher.getInstance().register(group, mExtraDrawListener);
        }
    }

    /**
     * Binds a group made elsewhere (e.g. an AE template layer). Its attributes stay its owner's:
     * the group is locked.
     */
    public void bindGroup(MGroup group) {
        setGroup(group);
        mGroupLocked = group != null;
    }

    public boolean isGroupLocked() {
        return mGroupLocked;
    }

    /**
     * False when the build could not place the whole group.
     */
    public void setGroupComplete(boolean complete) {
        mGroupComplete = complete;
    }

    public void setGrouped(boolean grouped) {
        mGrouped = grouped;
    }

    /**
     * The group the media's image is rendered in: its own group, else its scene's.
     */
    public MGroup getRenderGroup() {
        return mGroup != null ? mGroup : mSceneGroup;
    }

    public MGroup getBindGroup() {
        return mBindGroup;
    }

    public void setBindGroup(MGroup bindGroup) {
        mBindGroup = bindGroup;
    }

    /**
     * Whether the bind group is placed relative to the render group (true once the media was
     * put in a group of its own).
     */
    public boolean isBindRenderBaseGroup() {
        return mGrouped && mGroup != null;
    }

    public void setSceneGroup(MGroup sceneGroup) {
        mSceneGroup = sceneGroup;
    }

    public int getBindMode() {
        if (mHasAnimation) {
            return BIND_ANIMATED;
        }
        if (mOwner.getFlipType() != null && mOwner.getFlipType() != FlipType.FLIP_TYPE_NONE) {
            return BIND_FLIP;
        }
        return BIND_IMAGE;
    }

    /**
     * How the media fits its show rectangle, from its aspect-ratio fit mode.
     */
    public int getPlacementMode() {
        AspectRatioFitMode mode = mOwner.getAspectRatioFitMode();
        if (mode == AspectRatioFitMode.KEEP_ASPECTRATIO) {
            return PLACE_FIT;
        } else if (mode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
            return PLACE_COVER;
        }
        return PLACE_FILL;
    }

    /**
     * A media built in a group of its own (picture-in-picture, watermark) is shown on the whole
     * canvas, which is then its display rect.
     */
    public void setCanvasRect(Rect canvasRect) {
        mDisplayRect = canvasRect;
    }

    /**
     * The part of the media shown (its crop, pixels of the media).
     */
    public void setCropRect(Rect cropRect) {
        mCropRect = cropRect;
    }

    public Rect getImageRect() {
        return mCropRect;
    }

    /**
     * Where the media is shown (pixels of the canvas).
     */
    public void setDisplayRect(Rect displayRect) {
        mDisplayRect = displayRect;
    }

    public Rect getDisplayRect() {
        return mDisplayRect;
    }

    public void setClipRect(RectF clipRect) {
        mClipRect = clipRect;
    }

    /**
     * The show rectangle the engine used, in 0..1 of the media's source.
     */
    public void setNormalizedShowRect(RectF rect) {
        mNormalizedShowRect = rect;
    }

    public RectF getCoreShowRectF() {
        return mNormalizedShowRect;
    }

    public void setMixFactor(int mixFactor) {
        mMixFactor = mixFactor;
    }

    public void setTimelineOffset(int offset) {
        mTimelineOffset = offset;
    }

    /**
     * 时间线位置(秒) the media got in the last build.
     */
    public void setTimeline(float start, float end) {
        mTimelineStart = start;
        mTimelineEnd = end;
    }

    public void setHasAnimation(boolean hasAnimation) {
        mHasAnimation = hasAnimation;
    }

    /**
     * Whether the angle is applied to the image itself rather than to its group: so for media
     * without animation, whose image is placed on its own.
     */
    public boolean isAngleApplied() {
        return !mHasAnimation && mBindGroup == null;
    }

    public void setFullScale(boolean fullScale) {
        mFullScale = fullScale;
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    /**
     * Re-applies the placement to the bound group.
     */
    public void refresh() {
        MGroup group = mGroup;
        if (group != null) {
            group.setDirty(true);
        }
    }

    /**
     * Marks the media built; later refreshes keep its angle and flip.
     */
    public void finishBuild() {
        mPrepared = true;
    }

    /**
     * Forgets the groups and rectangles of an earlier build.
     */
    public void resetBuild() {
        mGroup = null;
        mGroupLocked = false;
        mGroupComplete = true;
        mGrouped = false;
        mBindGroup = null;
        mSceneGroup = null;
        mDisplayRect = null;
        mCropRect = null;
        mClipRect = null;
        mTimelineOffset = 0;
        mHasAnimation = false;
        mFullScale = false;
        mPrepared = false;
    }

    /**
     * Like resetBuild, and the media counts as unmodified again.
     */
    public void reset() {
        resetBuild();
        mModified = false;
        mSpeedChanged = false;
    }

    /**
     * Drops everything built for the media, its effect animations included.
     */
    public void release() {
        if (mAnimationEffects != null) {
            for (AnimationEffects animation : mAnimationEffects) {
                animation.recycle();
            }
            mAnimationEffects = null;
        }
        reset();
    }

    /**
     * True when export may copy the media's file as it is: a video without any edit, effect,
     * filter, animation, flip or rotation.
     */
    public boolean canSkipRendering() {
        return mOwner.getMediaType() == MediaType.MEDIA_VIDEO_TYPE
                && !isModified()
                && mEffectResources.isEmpty()
                && (mOwner.getFilterList() == null || mOwner.getFilterList().isEmpty())
                && (mOwner.getAnimGroupList() == null || mOwner.getAnimGroupList().isEmpty())
                && !mOwner.hasSimpleAnimation()
                && (mOwner.getFlipType() == null || mOwner.getFlipType() == FlipType.FLIP_TYPE_NONE)
                && mOwner.getShowAngle() == 0 && mOwner.getAngle() == 0
                && mOwner.getSpeed() == 1f;
    }
}
