/*
 * Room entity for table videoList that describes one media item by path, creation time, duration
 * and a type tag, and is also Parcelable so the same row can be passed between components. The
 * type tag holds one of the AUDIO, VIDEO or SCREEN constants, and the context-taking constructor
 * infers AUDIO or VIDEO from an mp3 suffix. The Parcel order is Id, path, time, duration, type,
 * and both directions must keep it.
 */
package com.ve.demo.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.ve.demo.dbhelper.UriUtils;

@Keep
@Entity(tableName = "videoList")
public class VideoInfo implements Parcelable {
    /**
     * With autoGenerate on an int key, Room assigns a new id on insert while the field is still 0,
     * so new items need no id set.
     */
    @ColumnInfo(name = "Id")
    @PrimaryKey(autoGenerate = true)
    private int Id;
    @ColumnInfo(name = "mPath")
    private String mPath;
    @ColumnInfo(name = "createTime")
    private long createTime;
    @ColumnInfo(name = "duration")
    private int duration;
    /**
     * Objects built with the no-arg constructor start as VIDEO until setType or Room overwrites
     * the value.
     */
    @ColumnInfo(name = "mType")
    private String mType = VIDEO;

    public static final String AUDIO = "_audio";
    public static final String VIDEO = "_video";
    public static final String SCREEN = "_sr";

    public VideoInfo() {
    }

    @Ignore
    public VideoInfo(String path, long createTime, int duration, String type) {
        mPath = path;
        this.createTime = createTime;
        this.duration = duration;
        this.mType = type;
    }

    @Ignore
    public VideoInfo(Context context, String path, long createTime, int duration) {
        mPath = path;
        this.createTime = createTime;
        this.duration = duration;
        // A plain path is typed by its lowercased suffix, so "/x/Song.MP3" becomes "/x/song.mp3"
        // and yields AUDIO. A content URI is first resolved to a file path, and that suffix is
        // compared without lowercasing. The path must not be null.
        if (context == null || !path.startsWith("content")) {
            mType = path.toLowerCase().endsWith("mp3") ? AUDIO : VIDEO;
        } else {
            mType = UriUtils.getAbsolutePath(context, Uri.parse(path)).endsWith("mp3") ? AUDIO : VIDEO;
        }
    }

    protected VideoInfo(Parcel in) {
        Id = in.readInt();
        mPath = in.readString();
        createTime = in.readLong();
        duration = in.readInt();
        mType = in.readString();
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    public int getId() {
        return Id;
    }

    public String getPath() {
        return mPath;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getDuration() {
        return duration;
    }

    public String getType() {
        return mType;
    }


    public void setId(int id) {
        Id = id;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setType(String type) {
        this.mType = type;
    }

    @Override
    public String toString() {
        return "VideoInfo{" +
                "Id=" + Id +
                ", mPath='" + mPath + '\'' +
                ", createTime=" + createTime +
                ", duration=" + duration +
                ", mType='" + mType + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(mPath);
        dest.writeLong(createTime);
        dest.writeInt(duration);
        dest.writeString(mType);
    }
}
