package com.alvaza.models;

import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;

/**
 * 动态水印: a view drawn into a picture at path when the video is exported, then used as a
 * {@link Watermark}. Placed by gravity (with x/y adjustments, fractions of the output size) or by
 * a show rectangle (fractions of the output). Times are in seconds.
 */
public class WatermarkBuilder {
    private final View mView;
    private final String mPath;
    private boolean mGravityMode = true;
    private int mGravity = Gravity.TOP | Gravity.LEFT;
    private float mXAdj;
    private float mYAdj;
    private RectF mShowRect;
    private float mStartTime;
    private float mEndTime;

    /**
     * @param view the view shown as the watermark
     * @param path where its picture is saved
     */
    public WatermarkBuilder(View view, String path) {
        mView = view;
        mPath = path;
    }

    public View getView() {
        return mView;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Places the watermark by gravity.
     */
    public WatermarkBuilder setGravity(int gravity, float xAdj, float yAdj) {
        mGravityMode = true;
        mGravity = gravity;
        mXAdj = xAdj;
        mYAdj = yAdj;
        return this;
    }

    /**
     * Places the watermark in a show rectangle.
     */
    public WatermarkBuilder setShowRect(RectF showRect) {
        mGravityMode = false;
        mShowRect = showRect;
        return this;
    }

    public WatermarkBuilder setTimeRange(float startTime, float endTime) {
        mStartTime = startTime;
        mEndTime = endTime;
        return this;
    }

    public boolean isGravityMode() {
        return mGravityMode;
    }

    public int getGravity() {
        return mGravity;
    }

    public float getXAdj() {
        return mXAdj;
    }

    public float getYAdj() {
        return mYAdj;
    }

    public RectF getShowRect() {
        return mShowRect;
    }

    public float getStartTime() {
        return mStartTime;
    }

    public float getEndTime() {
        return mEndTime;
    }
}
