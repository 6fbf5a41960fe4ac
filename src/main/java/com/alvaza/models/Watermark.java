package com.alvaza.models;

import android.graphics.RectF;
import android.view.Gravity;

/**
 * 水印: a picture over the video. It is placed either by a show rectangle (fractions of the
 * output) or by gravity moved in by x/y adjustments (fractions of the output size). Times are in
 * seconds; an empty range covers the whole video.
 */
public class Watermark {
    private final String mPath;
    private RectF mShowRect;
    private int mGravity = Gravity.TOP | Gravity.LEFT;
    private float mXAdj;
    private float mYAdj;
    private float mStartTime;
    private float mEndTime;

    /**
     * @param path 水印图片路径
     */
    public Watermark(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public RectF getShowRect() {
        return mShowRect;
    }

    public Watermark setShowRect(RectF showRect) {
        mShowRect = showRect;
        return this;
    }

    /**
     * android.view.Gravity flags
     */
    public int getGravity() {
        return mGravity;
    }

    public Watermark setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    public float getXAdj() {
        return mXAdj;
    }

    public Watermark setXAdj(float xAdj) {
        mXAdj = xAdj;
        return this;
    }

    public float getYAdj() {
        return mYAdj;
    }

    public Watermark setYAdj(float yAdj) {
        mYAdj = yAdj;
        return this;
    }

    public float getStartTime() {
        return mStartTime;
    }

    public Watermark setStartTime(float startTime) {
        mStartTime = startTime;
        return this;
    }

    public float getEndTime() {
        return mEndTime;
    }

    public Watermark setEndTime(float endTime) {
        mEndTime = endTime;
        return this;
    }
}
