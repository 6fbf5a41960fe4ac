package com.alvaza.models;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 动画关键帧: where (and how) a media is shown at one time of its animation. The place is either
 * a rectangle in 0..1 of the canvas with a rotation, or a quadrilateral (four corners).
 */
public class AnimationObject implements Parcelable {
    public static final Creator<AnimationObject> CREATOR = new Creator<AnimationObject>() {
        @Override
        public AnimationObject createFromParcel(Parcel in) {
            return new AnimationObject(in);
        }

        @Override
        public AnimationObject[] newArray(int size) {
            return new AnimationObject[size];
        }
    };
    /**
     * 时间点(秒), relative to the media's start
     */
    private float mAtTime;
    private RectF mRectPosition;
    private Rect mClipRect;
    private int mRotate;
    /**
     * 透明度 0~1
     */
    private float mAlpha = 1f;
    private PointF mLt;
    private PointF mRt;
    private PointF mLb;
    private PointF mRb;
    /**
     * true: shown by mRectPosition, false: shown by the four corners
     */
    private boolean mShowByRectF = true;
    private AnimationInterpolation mAnimationInterpolation;
    private List<VisualFilterConfig> mFilterList;

    public AnimationObject() {
    }

    /**
     * @param atTime 时间点(秒)
     */
    public AnimationObject(float atTime) {
        mAtTime = atTime;
    }

    protected AnimationObject(Parcel in) {
        mAtTime = in.readFloat();
        mRectPosition = in.readParcelable(RectF.class.getClassLoader());
        mClipRect = in.readParcelable(Rect.class.getClassLoader());
        mRotate = in.readInt();
        mAlpha = in.readFloat();
        mLt = in.readParcelable(PointF.class.getClassLoader());
        mRt = in.readParcelable(PointF.class.getClassLoader());
        mLb = in.readParcelable(PointF.class.getClassLoader());
        mRb = in.readParcelable(PointF.class.getClassLoader());
        mShowByRectF = in.readByte() != 0;
        final int interpolation = in.readInt();
        mAnimationInterpolation = interpolation == -1 ? null : AnimationInterpolation.values()[interpolation];
        mFilterList = in.createTypedArrayList(VisualFilterConfig.CREATOR);
    }

    /**
     * A copy of this key frame; its filter list is copied, the filters are shared.
     */
    public AnimationObject copy() {
        AnimationObject copy = new AnimationObject(mAtTime);
        copy.mRectPosition = mRectPosition != null ? new RectF(mRectPosition) : null;
        copy.mClipRect = mClipRect != null ? new Rect(mClipRect) : null;
        copy.mRotate = mRotate;
        copy.mAlpha = mAlpha;
        copy.mLt = mLt != null ? new PointF(mLt.x, mLt.y) : null;
        copy.mRt = mRt != null ? new PointF(mRt.x, mRt.y) : null;
        copy.mLb = mLb != null ? new PointF(mLb.x, mLb.y) : null;
        copy.mRb = mRb != null ? new PointF(mRb.x, mRb.y) : null;
        copy.mShowByRectF = mShowByRectF;
        copy.mAnimationInterpolation = mAnimationInterpolation;
        copy.mFilterList = mFilterList != null ? new ArrayList<>(mFilterList) : null;
        return copy;
    }

    public float getAtTime() {
        return mAtTime;
    }

    public AnimationObject setAtTime(float atTime) {
        mAtTime = atTime;
        return this;
    }

    public RectF getRectPosition() {
        return mRectPosition;
    }

    /**
     * 显示位置, in 0..1 of the canvas. The key frame is then shown by this rectangle.
     */
    public AnimationObject setRectPosition(RectF rectPosition) {
        mRectPosition = rectPosition;
        mShowByRectF = true;
        return this;
    }

    /**
     * Shows the key frame by four corners (pixels of the media's show rectangle) instead of a
     * rectangle.
     */
    public AnimationObject setQuad(PointF lt, PointF rt, PointF lb, PointF rb) {
        mLt = lt;
        mRt = rt;
        mLb = lb;
        mRb = rb;
        mShowByRectF = false;
        return this;
    }

    public boolean isShowByRectF() {
        return mShowByRectF;
    }

    public PointF getLt() {
        return mLt;
    }

    public PointF getRt() {
        return mRt;
    }

    public PointF getLb() {
        return mLb;
    }

    public PointF getRb() {
        return mRb;
    }

    /**
     * 裁剪区域, in pixels of the media
     */
    public AnimationObject setClipRect(Rect clipRect) {
        mClipRect = clipRect;
        return this;
    }

    public int getRotate() {
        return mRotate;
    }

    /**
     * @param rotate 旋转角度
     */
    public AnimationObject setRotate(int rotate) {
        mRotate = rotate;
        return this;
    }

    public float getAlpha() {
        return mAlpha;
    }

    /**
     * @param alpha 透明度 0~1
     */
    public AnimationObject setAlpha(float alpha) {
        mAlpha = alpha;
        return this;
    }

    /**
     * How the animation moves from the previous key frame to this one.
     */
    public AnimationObject setAnimationInterpolation(AnimationInterpolation interpolation) {
        mAnimationInterpolation = interpolation;
        return this;
    }

    /**
     * Adds a filter used at this key frame.
     */
    public AnimationObject addVisualFilterConfig(VisualFilterConfig config) {
        if (mFilterList == null) {
            mFilterList = new ArrayList<>();
        }
        mFilterList.add(config);
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mAtTime);
        dest.writeParcelable(mRectPosition, flags);
        dest.writeParcelable(mClipRect, flags);
        dest.writeInt(mRotate);
        dest.writeFloat(mAlpha);
        dest.writeParcelable(mLt, flags);
        dest.writeParcelable(mRt, flags);
        dest.writeParcelable(mLb, flags);
        dest.writeParcelable(mRb, flags);
        dest.writeByte((byte) (mShowByRectF ? 1 : 0));
        dest.writeInt(mAnimationInterpolation == null ? -1 : mAnimationInterpolation.ordinal());
        dest.writeTypedList(mFilterList);
    }

    @Override
    public String toString() {
        return "AnimationObject{" +
                "atTime=" + mAtTime +
                ", rectPosition=" + mRectPosition +
                ", rotate=" + mRotate +
                ", alpha=" + mAlpha +
                ", showByRectF=" + mShowByRectF +
                '}';
    }

    /**
     * 插值方式
     */
    public enum AnimationInterpolation {
        /**
         * 加速
         */
        ACCELERATE,
        /**
         * 减速
         */
        DECELERATE
    }
}
