/*
 * Holds a fixed span given by begin and end values, with no setters after construction, and
 * derives its length as end minus begin. It is Parcelable, writing begin then end, the same order
 * the Parcel constructor reads them back.
 */
package com.alvaza.models.caption;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.annotation.Keep;

/**
 * 时间段
 *
 */
@Keep
public class TimeArray implements Parcelable {
    /**
     * 起点时间
     */
    private int begin;
    /**
     * 终点时间
     */
    private int end;

    public TimeArray(int begin, int end) {
        this.begin = begin;
        this.end = end;
    }

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }

    /**
     * No check that end is not before begin, so the result can be negative; begin 1000 and end
     * 2500 give 1500.
     */
    public int getDuration() {
        return end - begin;
    }

    @Override
    public String toString() {
        return "TimeArray{" +
                "begin=" + begin +
                ", end=" + end +
                '}';
    }

    protected TimeArray(Parcel in) {
        begin = in.readInt();
        end = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(begin);
        dest.writeInt(end);
    }

    public static final Creator<TimeArray> CREATOR = new Creator<TimeArray>() {
        @Override
        public TimeArray createFromParcel(Parcel in) {
            return new TimeArray(in);
        }

        @Override
        public TimeArray[] newArray(int size) {
            return new TimeArray[size];
        }
    };
}
