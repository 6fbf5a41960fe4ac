/*
 * Holds the entry and exit animation settings of a caption and carries them between components as
 * a Parcelable. setMoveIn, setZoomIn and setExpandIn all write the one entry duration, and their
 * Out counterparts the one exit duration, so the last call of each group decides the length. None
 * of these setters changes the animation type, which is set on its own. Fade lengths are kept
 * apart from both durations. The copy constructor and the parcel round trip both carry every field
 * over.
 */
package com.alvaza.models.caption;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 字幕入场/出场动画. Durations are in seconds; push points are the caption centre in 0..1 of the
 * canvas.
 */
public class CaptionAnimation implements Parcelable {
    public static final Creator<CaptionAnimation> CREATOR = new Creator<CaptionAnimation>() {
        @Override
        public CaptionAnimation createFromParcel(Parcel in) {
            return new CaptionAnimation(in);
        }

        @Override
        public CaptionAnimation[] newArray(int size) {
            return new CaptionAnimation[size];
        }
    };
    /**
     * 入场动画类型, null: none
     */
    private CaptionAnimationType mAnimationType;
    /**
     * 出场动画类型, null: none
     */
    private CaptionAnimationType mAnimationTypeOut;
    /**
     * Shared by move, zoom and expand: setZoomIn(0.5, 1) then setMoveIn(p, 2) leaves the entry
     * duration at 2 while the zoom start stays 0.5.
     */
    private float mInDuration;
    private float mOutDuration;
    /**
     * Fade lengths are separate from the in/out durations and start at 0.
     */
    private float mFadeIn;
    private float mFadeOut;
    /**
     * 入场缩放起始比例
     */
    private float mZoomIn = 1f;
    /**
     * 出场缩放结束比例
     */
    private float mZoomOut = 1f;
    /**
     * Null until a move is set; the setters keep the caller's PointF itself, so later changes to
     * that object show here.
     */
    private PointF mPushStartPointF;
    private PointF mPushEndPointF;
    private boolean mExpandInReverse;
    private boolean mExpandOutReverse;

    /**
     * The type is used for both the entry and the exit.
     */
    public CaptionAnimation(CaptionAnimationType type) {
        // Both directions start with the same type; setAnimationTypeIn or setAnimationTypeOut can
        // make them differ.
        mAnimationType = type;
        mAnimationTypeOut = type;
    }

    public CaptionAnimation(CaptionAnimation src) {
        mAnimationType = src.mAnimationType;
        mAnimationTypeOut = src.mAnimationTypeOut;
        mInDuration = src.mInDuration;
        mOutDuration = src.mOutDuration;
        mFadeIn = src.mFadeIn;
        mFadeOut = src.mFadeOut;
        mZoomIn = src.mZoomIn;
        mZoomOut = src.mZoomOut;
        // Points are copied into new PointF objects, so changing the source's points later leaves
        // this copy as it is.
        mPushStartPointF = src.mPushStartPointF != null ? new PointF(src.mPushStartPointF.x, src.mPushStartPointF.y) : null;
        mPushEndPointF = src.mPushEndPointF != null ? new PointF(src.mPushEndPointF.x, src.mPushEndPointF.y) : null;
        mExpandInReverse = src.mExpandInReverse;
        mExpandOutReverse = src.mExpandOutReverse;
    }

    protected CaptionAnimation(Parcel in) {
        // -1 marks a null type and any other value is an ordinal, so reordering
        // CaptionAnimationType changes how earlier parcels are read, and a value outside the enum
        // throws ArrayIndexOutOfBoundsException.
        int type = in.readInt();
        mAnimationType = type == -1 ? null : CaptionAnimationType.values()[type];
        type = in.readInt();
        mAnimationTypeOut = type == -1 ? null : CaptionAnimationType.values()[type];
        mInDuration = in.readFloat();
        mOutDuration = in.readFloat();
        mFadeIn = in.readFloat();
        mFadeOut = in.readFloat();
        mZoomIn = in.readFloat();
        mZoomOut = in.readFloat();
        // PointF's class loader lets readParcelable find PointF's CREATOR; a null point written by
        // writeParcelable comes back null.
        mPushStartPointF = in.readParcelable(PointF.class.getClassLoader());
        mPushEndPointF = in.readParcelable(PointF.class.getClassLoader());
        // Each boolean travels as one byte, 1 for true and 0 for false.
        mExpandInReverse = in.readByte() != 0;
        mExpandOutReverse = in.readByte() != 0;
    }

    /**
     * 入场动画类型
     */
    public CaptionAnimationType getAnimationType() {
        return mAnimationType;
    }

    public CaptionAnimation setAnimationTypeIn(CaptionAnimationType type) {
        // Sets the same field that getAnimationType returns.
        mAnimationType = type;
        return this;
    }

    public CaptionAnimationType getAnimationTypeOut() {
        return mAnimationTypeOut;
    }

    public CaptionAnimation setAnimationTypeOut(CaptionAnimationType type) {
        mAnimationTypeOut = type;
        return this;
    }

    public float getInDuration() {
        return mInDuration;
    }

    public float getOutDuration() {
        return mOutDuration;
    }

    public float getFadeIn() {
        return mFadeIn;
    }

    /**
     * 淡入
     *
     * @param duration 时长(秒)
     */
    public CaptionAnimation setFadeIn(float duration) {
        mFadeIn = duration;
        return this;
    }

    public float getFadeOut() {
        return mFadeOut;
    }

    /**
     * 淡出
     *
     * @param duration 时长(秒)
     */
    public CaptionAnimation setFadeOut(float duration) {
        mFadeOut = duration;
        return this;
    }

    /**
     * 移入: from start (the caption centre, 0..1 of the canvas) to the caption's place.
     */
    public CaptionAnimation setMoveIn(PointF start, float duration) {
        mPushStartPointF = start;
        mInDuration = duration;
        return this;
    }

    /**
     * 移出: from the caption's place to end (the caption centre, 0..1 of the canvas).
     */
    public CaptionAnimation setMoveOut(PointF end, float duration) {
        mPushEndPointF = end;
        mOutDuration = duration;
        return this;
    }

    public PointF getPushStartPointF() {
        return mPushStartPointF;
    }

    public PointF getPushEndPointF() {
        return mPushEndPointF;
    }

    /**
     * 放大入场: grows from zoom times its size.
     */
    public CaptionAnimation setZoomIn(float zoom, float duration) {
        // Example: setZoomIn(0.5f, 0.3f) starts the caption at half size and makes the entry 0.3 s
        // long, replacing any move or expand entry duration.
        mZoomIn = zoom;
        mInDuration = duration;
        return this;
    }

    /**
     * 缩小出场: shrinks to zoom times its size.
     */
    public CaptionAnimation setZoomOut(float zoom, float duration) {
        mZoomOut = zoom;
        mOutDuration = duration;
        return this;
    }

    public float getZoomIn() {
        return mZoomIn;
    }

    public float getZoomOut() {
        return mZoomOut;
    }

    /**
     * 展开入场
     *
     * @param reverse true runs the expansion backwards
     */
    public CaptionAnimation setExpandIn(float duration, boolean reverse) {
        mInDuration = duration;
        mExpandInReverse = reverse;
        return this;
    }

    /**
     * 收起出场
     *
     * @param reverse true runs the expansion backwards
     */
    public CaptionAnimation setExpandOut(float duration, boolean reverse) {
        mOutDuration = duration;
        mExpandOutReverse = reverse;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nulls go out as -1 and types as ordinals, followed by the rest in the order the Parcel
        // constructor reads them; changing one side means changing the other.
        dest.writeInt(mAnimationType == null ? -1 : mAnimationType.ordinal());
        dest.writeInt(mAnimationTypeOut == null ? -1 : mAnimationTypeOut.ordinal());
        dest.writeFloat(mInDuration);
        dest.writeFloat(mOutDuration);
        dest.writeFloat(mFadeIn);
        dest.writeFloat(mFadeOut);
        dest.writeFloat(mZoomIn);
        dest.writeFloat(mZoomOut);
        // writeParcelable also writes the class name, which readParcelable uses with the class
        // loader to rebuild the point.
        dest.writeParcelable(mPushStartPointF, flags);
        dest.writeParcelable(mPushEndPointF, flags);
        dest.writeByte((byte) (mExpandInReverse ? 1 : 0));
        dest.writeByte((byte) (mExpandOutReverse ? 1 : 0));
    }

    @Override
    public String toString() {
        return "CaptionAnimation{" +
                "in=" + mAnimationType +
                ", out=" + mAnimationTypeOut +
                ", inDuration=" + mInDuration +
                ", outDuration=" + mOutDuration +
                ", fadeIn=" + mFadeIn +
                ", fadeOut=" + mFadeOut +
                '}';
    }

    /**
     * 动画类型
     */
    public enum CaptionAnimationType {
        /**
         * 移动
         */
        MO_ANIMATION_TYPE_MOVE,
        /**
         * 缩放
         */
        MO_ANIMATION_TYPE_ZOOM,
        /**
         * 展开
         */
        MO_ANIMATION_TYPE_EXPAND,
        /**
         * 淡入淡出
         */
        MO_ANIMATION_TYPE_FADE
    }
}
