package com.dalrivio.publik.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvaza.models.caption.CaptionLiteObject;

/**
 * The cover of an edit, passed to and back from the cover screen: the cover picture (path), the
 * engine object showing it, whether it is a frame of the video and at which time (seconds), and
 * whether the cover screen changed it.
 */
public class MediaCoverInfo implements Parcelable {
    private String path;
    private CaptionLiteObject cover;
    private boolean videoCover;
    private float coverTime;
    private boolean modified;

    public MediaCoverInfo() {
    }

    protected MediaCoverInfo(Parcel in) {
        path = in.readString();
        cover = in.readParcelable(CaptionLiteObject.class.getClassLoader());
        videoCover = in.readByte() != 0;
        coverTime = in.readFloat();
        modified = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeParcelable(cover, flags);
        dest.writeByte((byte) (videoCover ? 1 : 0));
        dest.writeFloat(coverTime);
        dest.writeByte((byte) (modified ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaCoverInfo> CREATOR = new Creator<MediaCoverInfo>() {
        @Override
        public MediaCoverInfo createFromParcel(Parcel in) {
            return new MediaCoverInfo(in);
        }

        @Override
        public MediaCoverInfo[] newArray(int size) {
            return new MediaCoverInfo[size];
        }
    };

    /**
     * Takes over everything of info (nothing for null).
     */
    public void copyFrom(MediaCoverInfo info) {
        if (info == null) {
            return;
        }
        path = info.path;
        cover = info.cover;
        videoCover = info.videoCover;
        coverTime = info.coverTime;
        modified = info.modified;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public CaptionLiteObject getCover() {
        return cover;
    }

    public void setCover(CaptionLiteObject cover) {
        this.cover = cover;
    }

    public boolean isVideoCover() {
        return videoCover;
    }

    public void setVideoCover(boolean videoCover) {
        this.videoCover = videoCover;
    }

    public float getCoverTime() {
        return coverTime;
    }

    public void setCoverTime(float coverTime) {
        this.coverTime = coverTime;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * The cover picture, null when there is none.
     */
    public Bitmap getBitmap() {
        return TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
    }
}
