package com.alvaza.models;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvaza.annotation.Keep;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 视频或图像的转场效果
 */
@Keep
public class Transition implements Parcelable {
    /**
     * 未知
     */
    public static final int Unknown = -1;
    /**
     * Markers written just before the tag payload so the reader knows how to read it back.
     * TAG_OTHER has no payload, so a tag that is neither Parcelable nor Serializable comes back as
     * null.
     */
    private static final int TAG_PARCEL = -200;
    private static final int TAG_SERIALIZABLE = -201;
    private static final int TAG_OTHER = -202;
    private static final int VER = 1;
    /**
     * Written first in every parcel. A parcel that does not start with this string is read in the
     * shorter layout: title, type, gray-alpha path, duration.
     */
    private static final String VER_TAG = "190220Transition";
    private float mDuration = 1f;
    private String mTitle;
    private int nFilterId = -1;
    private TransitionType mType;
    private String mGrayAlphaPath;
    private boolean mIsError = false;
    private Object mTag;
    private HashMap<String, Object> param = new HashMap<>();

    public Transition(TransitionType type) {
        mType = type;
    }

    public Transition(TransitionType type, String grayAlphaPath) {
        mType = type;
        mGrayAlphaPath = grayAlphaPath;
    }

    public Transition(int filterId) {
        nFilterId = filterId;
        mType = TransitionType.TRANSITION_CUSTOM_FILTER_ID;
    }

    private Transition() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. The parameter map and
     * mIsError are never read here, so they keep their defaults.
     */
    protected Transition(Parcel in) {

        // Start position saved so the reader can rewind when the first string is not the version
        // tag.
        final int p = in.dataPosition();

        final boolean hasVersion = VER_TAG.equals(in.readString());
        if (hasVersion) {
            // version
            in.readInt();
            nFilterId = in.readInt();
            final int tagType = in.readInt();
            if (tagType == TAG_PARCEL) {
                mTag = in.readParcelable(getClass().getClassLoader());
            } else if (tagType == TAG_SERIALIZABLE) {
                mTag = in.readSerializable();
            } else {
                mTag = null;
            }
        } else
            in.setDataPosition(p);

        mTitle = in.readString();
        final int v = in.readInt();
        // -1 stands for a null type. Any other value is an enum ordinal, so reordering
        // TransitionType changes what existing parcels decode to. An ordinal beyond values()
        // throws.
        mType = v == -1 ? null : TransitionType.values()[v];
        mGrayAlphaPath = in.readString();
        mDuration = in.readFloat();
    }

    /**
     * The copy shares the same tag object. It starts with an empty parameter map and mIsError
     * false, because neither is carried over.
     */
    public Transition copy() {
        Transition transition = new Transition(mType);
        transition.setTitle(mTitle);
        transition.setGrayAlphaPath(mGrayAlphaPath);
        transition.setFilterId(nFilterId);
        transition.setDuration(mDuration);
        transition.setTag(mTag);
        transition.setType(mType);
        return transition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getDuration() {
        return mDuration;
    }

    public int getFilterId() {
        return nFilterId;
    }

    public String getGrayAlphaPath() {
        return mGrayAlphaPath;
    }

    /**
     * Returns the live map. Changes made through it apply to this transition.
     */
    public HashMap<String, Object> getParameter() {
        return param;
    }

    public Object getTag() {
        return mTag;
    }

    public String getTitle() {
        return mTitle;
    }

    public TransitionType getType() {
        return mType;
    }

    public boolean isIsError() {
        return mIsError;
    }

    /**
     * Put float parameter.
     * <p/>
     * You can override the parameters of the transition filter.
     *
     * @param key   The key
     * @param value The value
     * @return the transition
     */
    public Transition put(String key, float value) {
        param.put(key, value);
        return this;
    }

    /**
     * Put int parameter.
     * <p/>
     * You can override the parameters of the transition filter.
     *
     * @param key   The key
     * @param value The value
     * @return the transition
     */
    public Transition put(String key, int value) {
        param.put(key, value);
        return this;
    }

    /**
     * Put Point parameter.
     * <p/>
     * You can override the parameters of the transition filter.
     *
     * @param key   The key
     * @param value The value
     * @return the transition
     */
    public Transition put(String key, Point value) {
        param.put(key, value);
        return this;
    }

    /**
     * Put PointF parameter.
     * <p/>
     * You can override the parameters of the transition filter.
     *
     * @param key   The key
     * @param value The value
     * @return the transition
     */
    public Transition put(String key, PointF value) {
        param.put(key, value);
        return this;
    }

    /**
     * Put Rect parameter.
     * <p/>
     * You can override the parameters of the transition filter.
     *
     * @param key   The key
     * @param value The value
     * @return the transition
     */
    public Transition put(String key, Rect value) {
        param.put(key, value);
        return this;
    }

    /**
     * Put RectF parameter.
     * <p/>
     * You can override the parameters of the transition filter.
     *
     * @param key   The key
     * @param value The value
     * @return the transition
     */
    public Transition put(String key, RectF value) {
        param.put(key, value);
        return this;
    }

    /**
     * A null or empty key is ignored.
     */
    public void remove(String key) {
        if (!TextUtils.isEmpty(key)) {
            param.remove(key);
        }
    }

    public Transition setDuration(float duration) {
        mDuration = duration;
        return this;
    }

    public void setFilterId(int filterId) {
        nFilterId = filterId;
    }

    public Transition setGrayAlphaPath(String grayAlphaPath) {
        mGrayAlphaPath = grayAlphaPath;
        return this;
    }

    public void setIsError(boolean mIsError) {
        this.mIsError = mIsError;
    }

    public void setTag(Object object) {
        mTag = object;
    }

    public void setTitle(String title) {
        mTitle = title;
    }


    public Transition setType(TransitionType type) {
        mType = type;
        return this;
    }

    @Override
    public String toString() {
        return "Transition{" +
                "mTitle='" + mTitle + '\'' +
                ", mType=" + mType +
                ", mGrayAlphaPath='" + mGrayAlphaPath + '\'' +
                ", mDuration=" + mDuration +
                ", nFilterId=" + nFilterId +
                ", mTag=" + mTag +
                ", param=" + param +
                '}';
    }

    /**
     * Field order here must match the Parcel constructor. The parameter map and mIsError are not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(VER_TAG);
        dest.writeInt(VER);

        dest.writeInt(nFilterId);
        // Parcelable is checked first, so a tag that is both Parcelable and Serializable is
        // written as Parcelable.
        if (mTag instanceof Parcelable) {
            dest.writeInt(TAG_PARCEL);
            dest.writeParcelable((Parcelable) mTag, flags);
        } else if (mTag instanceof Serializable) {
            dest.writeInt(TAG_SERIALIZABLE);
            dest.writeSerializable((Serializable) mTag);
        } else {
            dest.writeInt(TAG_OTHER);
        }

        dest.writeString(mTitle);
        dest.writeInt(mType == null ? -1 : mType.ordinal());
        dest.writeString(mGrayAlphaPath);
        dest.writeFloat(mDuration);

    }

    public static final Creator<Transition> CREATOR = new Creator<Transition>() {
        @Override
        public Transition createFromParcel(Parcel in) {
            return new Transition(in);
        }

        @Override
        public Transition[] newArray(int size) {
            return new Transition[size];
        }
    };


}
