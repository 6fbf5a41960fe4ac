/*
 * Stores one frame of a frame-by-frame sequence as a time value and a material path, both public
 * and writable. Parcel support writes time then path, and the Parcel constructor reads them back
 * in that same order.
 */
package com.alvaza.models.caption;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.annotation.Keep;

/**
 * 逐帧帧信息
 */
@Keep
public class FrameInfo implements Parcelable {
    /**
     * 时间节点
     */
    public int time;
    /**
     * Path of material
     */
    public String path;

    public FrameInfo(int time, String path) {
        this.time = time;
        this.path = path;
    }

    protected FrameInfo(Parcel in) {
        time = in.readInt();
        path = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "FrameInfo{" +
                "time=" + time +
                ", path='" + path + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the order the Parcel constructor reads: time first, then path.
        dest.writeInt(time);
        dest.writeString(path);
    }

    public static final Creator<FrameInfo> CREATOR = new Creator<FrameInfo>() {
        @Override
        public FrameInfo createFromParcel(Parcel in) {
            return new FrameInfo(in);
        }

        @Override
        public FrameInfo[] newArray(int size) {
            return new FrameInfo[size];
        }
    };
}
