/*
 * Pairs a start time in milliseconds with an image path and carries the pair through an Android
 * Parcel. Both values are set once and are only read through getters.
 */
package com.alvaza.models.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One frame of a frame-by-frame caption: the image shown from atTime (ms) on.
 */
public class IFrame implements Parcelable {
    public static final Creator<IFrame> CREATOR = new Creator<IFrame>() {
        @Override
        public IFrame createFromParcel(Parcel in) {
            return new IFrame(in);
        }

        @Override
        public IFrame[] newArray(int size) {
            return new IFrame[size];
        }
    };
    /**
     * 开始时间(毫秒)
     */
    private int mAtTime;
    private String mPath;

    public IFrame(int atTime, String path) {
        mAtTime = atTime;
        mPath = path;
    }

    /**
     * The int is read before the string, matching writeToParcel.
     */
    protected IFrame(Parcel in) {
        mAtTime = in.readInt();
        mPath = in.readString();
    }

    public int getAtTime() {
        return mAtTime;
    }

    public String getPath() {
        return mPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in the Parcel constructor.
        dest.writeInt(mAtTime);
        dest.writeString(mPath);
    }

    @Override
    public String toString() {
        return "IFrame{" +
                "atTime=" + mAtTime +
                ", path='" + mPath + '\'' +
                '}';
    }
}
