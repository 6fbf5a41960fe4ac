package com.dalrivio.publik.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked piece of music, handed back by the music picker ("musicinfo....." extra): its file,
 * its name, the trimmed range (ms) and the whole duration (ms).
 */
public class AudioMusicInfo implements Parcelable {
    private String path;
    private String name;
    private int start;
    private int end;
    private int duration;

    public AudioMusicInfo(String path, String name, int start, int end, int duration) {
        this.path = path;
        this.name = name;
        this.start = start;
        this.end = end;
        this.duration = duration;
    }

    protected AudioMusicInfo(Parcel in) {
        path = in.readString();
        name = in.readString();
        start = in.readInt();
        end = in.readInt();
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(start);
        dest.writeInt(end);
        dest.writeInt(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioMusicInfo> CREATOR = new Creator<AudioMusicInfo>() {
        @Override
        public AudioMusicInfo createFromParcel(Parcel in) {
            return new AudioMusicInfo(in);
        }

        @Override
        public AudioMusicInfo[] newArray(int size) {
            return new AudioMusicInfo[size];
        }
    };

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /**
     * Start of the trimmed range, ms.
     */
    public int getStart() {
        return start;
    }

    /**
     * End of the trimmed range, ms.
     */
    public int getEnd() {
        return end;
    }

    public int getTrimStart() {
        return start;
    }

    public int getTrimEnd() {
        return end;
    }

    public int getDuration() {
        return duration;
    }
}
