package com.alvaza.models;

/**
 * A registered MV template: its id, aspect ratio, and the lengths of its head and tail parts
 * (seconds).
 */
public class MVInfo {
    private final int mId;
    private final float mAspectRatio;
    private final float mHeadDuration;
    private final float mLastDuration;

    public MVInfo(int id, float aspectRatio, float headDuration, float lastDuration) {
        mId = id;
        mAspectRatio = aspectRatio;
        mHeadDuration = headDuration;
        mLastDuration = lastDuration;
    }

    public int getId() {
        return mId;
    }

    public float getAspectRatio() {
        return mAspectRatio;
    }

    /**
     * 片头时长(秒)
     */
    public float getHeadDuration() {
        return mHeadDuration;
    }

    /**
     * 片尾时长(秒)
     */
    public float getLastDuration() {
        return mLastDuration;
    }
}
