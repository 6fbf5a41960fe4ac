/*
 * Holds one immutable point of a speed curve, made of a time factor and a speed, and parcels both
 * floats in that order.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.annotation.Keep;

/**
 * 变速曲线点。速度限制在0.1-100之间。
 *
 */
@Keep
public class SpeedCurvePoint implements Parcelable {

     public final float timeFactor;

     public final float speed;

    public SpeedCurvePoint(float timeFactor, float speed) {
        this.timeFactor = timeFactor;
        // Clamps the speed into 0.1 to 100, so 0 becomes 0.1 and 250 becomes 100. timeFactor is
        // stored as given.
        this.speed = Math.max(0.1f, Math.min(100.0f,
                speed));
    }


    protected SpeedCurvePoint(Parcel in) {
        // Reads the stored values without clamping them again.
        timeFactor = in.readFloat();
        speed = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(timeFactor);
        dest.writeFloat(speed);
    }

    public static final Creator<SpeedCurvePoint> CREATOR = new Creator<SpeedCurvePoint>() {
        @Override
        public SpeedCurvePoint createFromParcel(Parcel source) {
            return new SpeedCurvePoint(source);
        }

        @Override
        public SpeedCurvePoint[] newArray(int size) {
            return new SpeedCurvePoint[size];
        }
    };
}
