/*
 * Holds an animation id, a duration in seconds and a whole-screen flag, and carries them through
 * an Android Parcel. Each value is set once, in a constructor, and read only through getters.
 * writeToParcel and the Parcel constructor use the same order: int, float, then one byte.
 */
package com.alvaza.models.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A simple (appear / disappear) animation: a built-in animation id and how long it lasts.
 */
public class SimpleAnimation implements Parcelable {
    public static final Creator<SimpleAnimation> CREATOR = new Creator<SimpleAnimation>() {
        @Override
        public SimpleAnimation createFromParcel(Parcel in) {
            return new SimpleAnimation(in);
        }

        @Override
        public SimpleAnimation[] newArray(int size) {
            return new SimpleAnimation[size];
        }
    };
    private int mAnimId;
    /**
     * 时长(秒)
     */
    private float mDuration;
    /**
     * Erase mode: the animation covers the whole screen, not just the media.
     */
    private boolean mScreen;

    /**
     * The duration and id are stored as given, without any range check.
     */
    public SimpleAnimation(int animId, float duration, boolean screen) {
        mAnimId = animId;
        mDuration = duration;
        mScreen = screen;
    }

    protected SimpleAnimation(Parcel in) {
        mAnimId = in.readInt();
        mDuration = in.readFloat();
        // Any non-zero byte counts as true.
        mScreen = in.readByte() != 0;
    }

    public int getAnimId() {
        return mAnimId;
    }

    public float getDuration() {
        return mDuration;
    }

    public boolean isScreen() {
        return mScreen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order, id, duration, then flag, must match the reads in the Parcel constructor.
        dest.writeInt(mAnimId);
        dest.writeFloat(mDuration);
        // The flag is written as 1 or 0.
        dest.writeByte((byte) (mScreen ? 1 : 0));
    }

    @Override
    public String toString() {
        return "SimpleAnimation{" +
                "animId=" + mAnimId +
                ", duration=" + mDuration +
                ", screen=" + mScreen +
                '}';
    }
}
