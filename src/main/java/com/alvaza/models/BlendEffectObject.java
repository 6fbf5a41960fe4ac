package com.alvaza.models;

/**
 * 混合特效 (MV effect): a video blended over the timeline by screen, chroma key or mask. Times are
 * in seconds.
 */
public class BlendEffectObject {
    private final String mMediaPath;
    private final EffectObjectType mEffectObjectType;
    private final EffectMaskClipType mMaskClipType;
    /**
     * 抠色颜色 (ARGB), used by CHROMA; opaque green by default
     */
    private int mChromaColor = 0xff00ff00;
    private float mTimelineFrom;
    private float mTimelineTo;
    /**
     * 截取媒体的开始/结束时间, 0/0 uses the whole media
     */
    private float mTrimStart;
    private float mTrimEnd;
    private boolean mForceSWDecoder;

    /**
     * @param mediaPath    特效媒体路径
     * @param type         混合方式
     * @param maskClipType where the mask sits in the media, for MASK; may be null otherwise
     */
    public BlendEffectObject(String mediaPath, EffectObjectType type, EffectMaskClipType maskClipType) {
        mMediaPath = mediaPath;
        mEffectObjectType = type;
        mMaskClipType = maskClipType;
    }

    public BlendEffectObject copy() {
        BlendEffectObject copy = new BlendEffectObject(mMediaPath, mEffectObjectType, mMaskClipType);
        copy.mChromaColor = mChromaColor;
        copy.mTimelineFrom = mTimelineFrom;
        copy.mTimelineTo = mTimelineTo;
        copy.mTrimStart = mTrimStart;
        copy.mTrimEnd = mTrimEnd;
        copy.mForceSWDecoder = mForceSWDecoder;
        return copy;
    }

    public String getMediaPath() {
        return mMediaPath;
    }

    public EffectObjectType getEffectObjectType() {
        return mEffectObjectType;
    }

    public EffectMaskClipType getMaskClipType() {
        return mMaskClipType;
    }

    /**
     * True when the mask is read from the effect's own media (a MASK effect split left-right or
     * top-bottom), so colour and mask come from the same file.
     */
    public boolean isSameMediaPath() {
        return mEffectObjectType == EffectObjectType.MASK && mMaskClipType != null;
    }

    public int getChromaColor() {
        return mChromaColor;
    }

    public BlendEffectObject setChromaColor(int chromaColor) {
        mChromaColor = chromaColor;
        return this;
    }

    /**
     * 在时间线上的位置
     */
    public void setTimelineRange(float from, float to) {
        mTimelineFrom = from;
        mTimelineTo = to;
    }

    public float getTimelineFrom() {
        return mTimelineFrom;
    }

    public float getTimelineTo() {
        return mTimelineTo;
    }

    /**
     * 时间线上的时长
     */
    public float getDuration() {
        return mTimelineTo - mTimelineFrom;
    }

    /**
     * 截取媒体的一段
     */
    public BlendEffectObject setTimeRange(float start, float end) {
        mTrimStart = start;
        mTrimEnd = end;
        return this;
    }

    public float getTrimStart() {
        return mTrimStart;
    }

    public float getTrimEnd() {
        return mTrimEnd;
    }

    public boolean isForceSWDecoder() {
        return mForceSWDecoder;
    }

    /**
     * 强制软解码
     */
    public BlendEffectObject setForceSWDecoder(boolean forceSWDecoder) {
        mForceSWDecoder = forceSWDecoder;
        return this;
    }

    @Override
    public String toString() {
        return "BlendEffectObject{" +
                "mediaPath='" + mMediaPath + '\'' +
                ", type=" + mEffectObjectType +
                ", maskClipType=" + mMaskClipType +
                ", timeline=" + mTimelineFrom + "-" + mTimelineTo +
                ", trim=" + mTrimStart + "-" + mTrimEnd +
                '}';
    }

    /**
     * 混合方式
     */
    public enum EffectObjectType {
        /**
         * 滤色
         */
        SCREEN,
        /**
         * 抠色
         */
        CHROMA,
        /**
         * 遮罩
         */
        MASK
    }

    /**
     * Where the mask sits in a MASK effect's media.
     */
    public enum EffectMaskClipType {
        /**
         * 左右: colour left, mask right
         */
        MASK_CLIP_LR,
        /**
         * 上下: colour top, mask bottom
         */
        MASK_CLIP_TB
    }
}
