package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组动画关键帧 ({@link AnimationObject}), played in list order over the media.
 */
public class AnimationGroup implements Parcelable {
    public static final Creator<AnimationGroup> CREATOR = new Creator<AnimationGroup>() {
        @Override
        public AnimationGroup createFromParcel(Parcel in) {
            return new AnimationGroup(in);
        }

        @Override
        public AnimationGroup[] newArray(int size) {
            return new AnimationGroup[size];
        }
    };
    private List<AnimationObject> mAnimationObjectList;

    /**
     * The list is copied, so later changes to it do not reach the group; the key frames are
     * shared.
     */
    public AnimationGroup(List<AnimationObject> list) {
        mAnimationObjectList = list != null ? new ArrayList<>(list) : new ArrayList<AnimationObject>();
    }

    protected AnimationGroup(Parcel in) {
        mAnimationObjectList = in.createTypedArrayList(AnimationObject.CREATOR);
    }

    public List<AnimationObject> getAnimationObjectList() {
        return mAnimationObjectList;
    }

    /**
     * 动画时长(秒): the time of the latest key frame, 0 without key frames.
     */
    public float getLineDuration() {
        float duration = 0;
        if (mAnimationObjectList != null) {
            for (AnimationObject object : mAnimationObjectList) {
                duration = Math.max(duration, object.getAtTime());
            }
        }
        return duration;
    }

    /**
     * A group needs at least one key frame.
     */
    public boolean isValid() {
        return mAnimationObjectList != null && mAnimationObjectList.size() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mAnimationObjectList);
    }
}
