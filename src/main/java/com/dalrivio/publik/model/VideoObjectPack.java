/*
 * Carries a reversed clip's counterpart across Android parcels, so it can travel inside a VideoOb,
 * which writes it with writeParcelable. The Parcel constructor reads the fields back in exactly
 * the order writeToParcel writes them: the media, the reverse flag as one byte, then the start and
 * end of the window as floats. Changing the order or type on one side without the other would
 * shift every field read after it.
 */
package com.dalrivio.publik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.models.MediaObject;

/**
 * The counterpart of a reversed clip: the media of the other direction, whether that media is the
 * reversed one, and the window (seconds, on the source) the reverse was made for.
 */
public class VideoObjectPack implements Parcelable {
    public MediaObject mediaObject;
    public boolean isReverse;
    public float originReverseStartTime;
    public float originReverseEndTime;

    public VideoObjectPack(MediaObject mediaObject, boolean isReverse, float originReverseStartTime, float originReverseEndTime) {
        this.mediaObject = mediaObject;
        this.isReverse = isReverse;
        this.originReverseStartTime = originReverseStartTime;
        this.originReverseEndTime = originReverseEndTime;
    }

    protected VideoObjectPack(Parcel in) {
        mediaObject = in.readParcelable(MediaObject.class.getClassLoader());
        // Any non-zero byte reads back as true; the writer only ever sends 1 or 0.
        isReverse = in.readByte() != 0;
        originReverseStartTime = in.readFloat();
        originReverseEndTime = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The media goes first, so it must also be read first; readParcelable needs MediaObject's
        // class loader to find its creator.
        dest.writeParcelable(mediaObject, flags);
        dest.writeByte((byte) (isReverse ? 1 : 0));
        dest.writeFloat(originReverseStartTime);
        dest.writeFloat(originReverseEndTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's parcel code looks up this static CREATOR field to rebuild the object;
     * readParcelable in VideoOb depends on it.
     */
    public static final Creator<VideoObjectPack> CREATOR = new Creator<VideoObjectPack>() {
        @Override
        public VideoObjectPack createFromParcel(Parcel in) {
            return new VideoObjectPack(in);
        }

        @Override
        public VideoObjectPack[] newArray(int size) {
            return new VideoObjectPack[size];
        }
    };
}
