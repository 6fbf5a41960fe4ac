/*
 * Holds a drawable resource id and a string resource id as a fixed pair that can be passed through
 * a Parcel, with the two ints written and read back in the same order.
 */
package com.ve.demo.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.StringRes;

@Keep
public class FunctionResultBean implements Parcelable {
    @DrawableRes
    private int iconDrawable;
    @StringRes
    private int textId;

    public FunctionResultBean(int iconDrawable, int textId) {
        this.iconDrawable = iconDrawable;
        this.textId = textId;
    }

    /**
     * Reads iconDrawable and then textId, mirroring writeToParcel; swapping either order would
     * silently exchange the two resource ids.
     */
    protected FunctionResultBean(Parcel in) {
        iconDrawable = in.readInt();
        textId = in.readInt();
    }

    public static final Creator<FunctionResultBean> CREATOR = new Creator<FunctionResultBean>() {
        @Override
        public FunctionResultBean createFromParcel(Parcel in) {
            return new FunctionResultBean(in);
        }

        @Override
        public FunctionResultBean[] newArray(int size) {
            return new FunctionResultBean[size];
        }
    };

    public int getIconDrawable() {
        return iconDrawable;
    }

    public int getTextId() {
        return textId;
    }

    /**
     * Returns 0 because only two ints are written and no file descriptors are involved.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iconDrawable);
        dest.writeInt(textId);
    }
}
