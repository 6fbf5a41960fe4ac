/*
 * Holds the keyframe animation of a media as a list of IFrame and carries it through a Parcel.
 * Each IFrame pairs an engine animation object with the angle it was made at and a second angle,
 * dstAngle, which is the only value that can change after construction. Both classes read fields
 * back in exactly the order writeToParcel writes them, and their CREATOR fields are what Parcel
 * uses to rebuild them.
 */
package com.dalrivio.publik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.models.AnimationObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyframe animation of a media, kept in its tag: one IFrame per keyframe.
 */
public class MediaAnimParam implements Parcelable {
    /**
     * This empty list is replaced by both constructors, so it only matters if another constructor
     * is added later.
     */
    private List<IFrame> list = new ArrayList<>();

    public MediaAnimParam(List<IFrame> list) {
        // Stored as given, without a copy. Changes made through getList reach the caller's list,
        // and a null argument leaves the list null.
        this.list = list;
    }

    protected MediaAnimParam(Parcel in) {
        // Mirrors writeTypedList in writeToParcel. IFrame.CREATOR rebuilds each element.
        list = in.createTypedArrayList(IFrame.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(list);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaAnimParam> CREATOR = new Creator<MediaAnimParam>() {
        @Override
        public MediaAnimParam createFromParcel(Parcel in) {
            return new MediaAnimParam(in);
        }

        @Override
        public MediaAnimParam[] newArray(int size) {
            return new MediaAnimParam[size];
        }
    };

    /**
     * Returns the live list, not a copy.
     */
    public List<IFrame> getList() {
        return list;
    }

    /**
     * One keyframe: where the media is at that time (the animation object), the angle it was made
     * with and the angle it has after the last move on screen (dstAngle).
     */
    public static class IFrame implements Parcelable {
        private AnimationObject animationObject;
        private float angle;
        private float dstAngle;

        public IFrame(AnimationObject animationObject, float angle) {
            this.animationObject = animationObject;
            this.angle = angle;
            // A new keyframe starts unmoved, with dstAngle equal to angle. For example, new
            // IFrame(obj, 90) has both angles at 90 until setDstAngle is called.
            this.dstAngle = angle;
        }

        protected IFrame(Parcel in) {
            // Reads the animation object, then angle, then dstAngle. This must match the write
            // order below, or the floats would swap.
            animationObject = in.readParcelable(AnimationObject.class.getClassLoader());
            angle = in.readFloat();
            dstAngle = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The class name travels with the object, so readParcelable can find the
            // AnimationObject type with its class loader.
            dest.writeParcelable(animationObject, flags);
            dest.writeFloat(angle);
            dest.writeFloat(dstAngle);
        }

        @Override
        public int describeContents() {
            return 0;
        }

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

        public AnimationObject getAnimationObject() {
            return animationObject;
        }

        public float getAngle() {
            return angle;
        }

        public float getDstAngle() {
            return dstAngle;
        }

        /**
         * The only mutator of a keyframe. The animation object and angle stay fixed once it is
         * built.
         */
        public void setDstAngle(float dstAngle) {
            this.dstAngle = dstAngle;
        }
    }
}
