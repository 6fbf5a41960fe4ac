/*
 * Holds the text, text colour and background colour of a generated text picture, and carries them
 * between components as a Parcelable.
 */
package com.dalrivio.publik.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a text picture made in ExtPhotoActivity is drawn from, kept so it can be edited again.
 */
public class ExtPicInfo implements Parcelable {
    private String mText;
    private int mTextColor;
    private int mBgColor;

    public ExtPicInfo(String text, int textColor, int bgColor) {
        mText = text;
        mTextColor = textColor;
        mBgColor = bgColor;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them: the string, then the two
     * ints. Changing one order without the other would mix up the values.
     */
    protected ExtPicInfo(Parcel in) {
        mText = in.readString();
        mTextColor = in.readInt();
        mBgColor = in.readInt();
    }

    public String getText() {
        return mText;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getBgColor() {
        return mBgColor;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mText);
        dest.writeInt(mTextColor);
        dest.writeInt(mBgColor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is the static field Android looks up to rebuild the object from a Parcel.
     */
    public static final Creator<ExtPicInfo> CREATOR = new Creator<ExtPicInfo>() {
        @Override
        public ExtPicInfo createFromParcel(Parcel in) {
            return new ExtPicInfo(in);
        }

        @Override
        public ExtPicInfo[] newArray(int size) {
            return new ExtPicInfo[size];
        }
    };
}
