/*
 * Carries a rotation angle, a flip type and a crop rectangle through a Parcel. In the shown code
 * an instance is only created from a Parcel, by the protected constructor that CREATOR calls. A
 * null flip is written as -1 and any other flip as its enum ordinal, and the read side turns these
 * back in the same field order.
 */
package com.dalrivio.publik.model;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.models.FlipType;

/**
 * Rotation, flip and crop chosen on the crop screen, to put on every clip ("apply to all"). The
 * crop is a part (0..1) of the frame.
 */
public class RCInfo implements Parcelable {

    private int angle;
    private FlipType flipType;
    private RectF clipRectF;

    protected RCInfo(Parcel in) {
        angle = in.readInt();
        int flip = in.readInt();
        // Any value of -1 or below means no flip. Any other value indexes FlipType.values(), so
        // the writer and reader must see the same enum order.
        flipType = flip < 0 ? null : FlipType.values()[flip];
        // RectF is itself Parcelable. Its class loader is passed so that it can be rebuilt.
        clipRectF = in.readParcelable(RectF.class.getClassLoader());
    }

    public int getAngle() {
        return angle;
    }

    public FlipType getFlipType() {
        return flipType;
    }

    public RectF getClipRectF() {
        return clipRectF;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(angle);
        // Null is encoded as -1, which the constructor maps back to null.
        dest.writeInt(flipType == null ? -1 : flipType.ordinal());
        dest.writeParcelable(clipRectF, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RCInfo> CREATOR = new Creator<RCInfo>() {
        @Override
        public RCInfo createFromParcel(Parcel in) {
            return new RCInfo(in);
        }

        @Override
        public RCInfo[] newArray(int size) {
            return new RCInfo[size];
        }
    };
}
