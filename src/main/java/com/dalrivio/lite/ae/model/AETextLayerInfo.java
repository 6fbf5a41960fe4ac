/*
 * Pairs a template text layer's name with its text so the two can travel between Android
 * components as a Parcelable, the parcel constructor reading both strings in the order
 * writeToParcel writes them.
 */
package com.dalrivio.lite.ae.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text layer of an AE template that the user may fill: its layer name and its text.
 */
public class AETextLayerInfo implements Parcelable {
    /**
     * Both fields are final and set once, by the public constructor or from a parcel; either may
     * be null.
     */
    private final String name;
    private final String text;

    public AETextLayerInfo(String name, String text) {
        this.name = name;
        this.text = text;
    }

    protected AETextLayerInfo(Parcel in) {
        name = in.readString();
        text = in.readString();
    }

    public static final Creator<AETextLayerInfo> CREATOR = new Creator<AETextLayerInfo>() {
        @Override
        public AETextLayerInfo createFromParcel(Parcel in) {
            return new AETextLayerInfo(in);
        }

        @Override
        public AETextLayerInfo[] newArray(int size) {
            return new AETextLayerInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(text);
    }
}
