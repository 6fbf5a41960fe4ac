/*
 * Holds the settings for a screen capture: audio source, clip rectangle, size, frame rate, bit
 * rate, mute, output and watermark paths, split size, music filter and noise-suppression level.
 * Setters clamp or reject values: frame rate, noise level and bit rate have upper caps, and the
 * audio source and split size depend on the platform version. It implements Parcelable. The parcel
 * constructor reads fields in the exact order that writeToParcel writes them, so the two must be
 * changed together.
 */
package com.welnelin.api;

import com.alvaza.models.MusicFilterType;
import android.graphics.RectF;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class CaptureInfo implements Parcelable {
    /**
     * The defaults are no audio, 540×960, 30 fps and 4,096,000 bps.
     */
    public static final boolean DEFAULT_VALUE_REC_AUDIO = false;
    public static final int DEFAULT_VALUE_FPS = 30;

    public static final int CAPTURE_AUDIO_NONE = 0;
    public static final int CAPTURE_AUDIO_MICROPHONE = 1;
    public static final int CAPTURE_AUDIO_ALL = 2;
    public static final int CAPTURE_AUDIO_MICROPHONE_AND_ALL = 3;

    private int audioSource = CAPTURE_AUDIO_NONE;
    /**
     * The clip rectangle defaults to the unit rectangle (0,0)–(1,1).
     */
    private RectF clipRectF = new RectF(0, 0, 1, 1);
    /**
     * -1 is the noise-suppression level when none has been set.
     */
    private int nsLevel = -1;

    private int width = 540;
    private int height = 960;
    private int frameRate = 30;
    private int videoEncodingBitRate = 4096 * 1000;

    private boolean muted = false;
    private String videoPath;
    private String watermarkPath;
    private RectF waterRectF;
    private int splitFileSize = 3500;
    private MusicFilterType filterType;

    public CaptureInfo() {
        this.videoPath = null;
        this.audioSource = CAPTURE_AUDIO_NONE;
        // From Android R the default split size is 100000. Below R it is 3500, which is also the
        // cap used by setSplitSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            splitFileSize = 100000;
        } else {
            splitFileSize = 3500;
        }
    }

    /**
     * The read order must match writeToParcel field by field. A mismatch would shift every later
     * value.
     */
    protected CaptureInfo(Parcel in) {
        audioSource = in.readInt();
        width = in.readInt();
        height = in.readInt();
        frameRate = in.readInt();
        videoEncodingBitRate = in.readInt();
        muted = in.readByte() != 0;
        videoPath = in.readString();
        watermarkPath = in.readString();
        waterRectF = in.readParcelable(RectF.class.getClassLoader());
        splitFileSize = in.readInt();
        clipRectF = in.readParcelable(RectF.class.getClassLoader());
        // The filter is stored as an ordinal, and 0 is written when it is null.
        filterType = MusicFilterType.valueOf(in.readInt());
        nsLevel = in.readInt();
    }

    public static final Creator<CaptureInfo> CREATOR = new Creator<CaptureInfo>() {
        @Override
        public CaptureInfo createFromParcel(Parcel in) {
            return new CaptureInfo(in);
        }

        @Override
        public CaptureInfo[] newArray(int size) {
            return new CaptureInfo[size];
        }
    };

    public int getAudioSource() {
        return audioSource;
    }

    public RectF getClipRectF() {
        return clipRectF;
    }

    public MusicFilterType getFilterType() {
        return filterType;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getHeight() {
        return height;
    }

    public int getNsLevel() {
        return nsLevel;
    }

    public int getSplitFileSize() {
        return splitFileSize;
    }

    public int getVideoEncodingBitRate() {
        return videoEncodingBitRate;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public RectF getWaterRectF() {
        return waterRectF;
    }

    public String getWatermarkPath() {
        return watermarkPath;
    }

    public int getWidth() {
        return width;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setAudioSource(int audioSource) {
        // Values other than the four CAPTURE_AUDIO_ constants are ignored and the current source
        // is kept.
        if (audioSource == CAPTURE_AUDIO_NONE || audioSource == CAPTURE_AUDIO_MICROPHONE || audioSource == CAPTURE_AUDIO_ALL || audioSource == CAPTURE_AUDIO_MICROPHONE_AND_ALL) {
            // Below Android Q, the two sources that include all audio fall back to microphone
            // only.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (audioSource == CAPTURE_AUDIO_ALL || audioSource == CAPTURE_AUDIO_MICROPHONE_AND_ALL)) {
                audioSource = CAPTURE_AUDIO_MICROPHONE;
            }
            this.audioSource = audioSource;
        }
    }

    public void setClipRectF(RectF clipRectF) {
        // A null or empty rectangle resets the clip to the full unit rectangle. Otherwise a copy
        // is stored, so later changes by the caller do not affect it.
        if (clipRectF == null || clipRectF.isEmpty()) {
            this.clipRectF = new RectF(0, 0, 1, 1);
        } else {
            this.clipRectF = new RectF(clipRectF);
        }
    }

    public void setFilterType(MusicFilterType filterType) {
        this.filterType = filterType;
    }

    public void setFrameRate(int frameRate) {
        // Only an upper cap applies: for example, 120 becomes 60, while 0 or negative values pass
        // unchanged.
        this.frameRate = Math.min(60, frameRate);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public void setNsLevel(int nsLevel) {
        // Capped at 3, with no lower bound.
        this.nsLevel = Math.min(3, nsLevel);
    }

    public void setSplitSize(int splitSize) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On R and later only a minimum of 10 applies. Below R the value is clamped to
            // 10–3500, so for example 5000 becomes 3500 and 4 becomes 10.
            splitFileSize = Math.max(10, splitSize);
        } else {
            splitFileSize = Math.max(10, splitSize);
            splitFileSize = Math.min(3500, splitFileSize);
        }
    }

    public void setVideoEncodingBitRate(int videoEncodingBitRate) {
        // Capped at 50 × 1024 × 1024 = 52,428,800.
        this.videoEncodingBitRate = Math.min(50 * 1024 * 1024, videoEncodingBitRate);
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setWatermark(String watermarkPath, RectF waterRectF) {
        this.watermarkPath = watermarkPath;
        // The rectangle is copied rather than kept by reference.
        this.waterRectF = new RectF(waterRectF);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        // The filter type and noise level are not part of this text.
        return "CaptureInfo{" +
                "mAudioSource=" + audioSource +
                ", mClipRectF=" + clipRectF +
                ", nWidth=" + width +
                ", nHeight=" + height +
                ", nFrameRate=" + frameRate +
                ", nVideoEncodingBitRate=" + videoEncodingBitRate +
                ", muted=" + muted +
                ", mVideoPath='" + videoPath + '\'' +
                ", mWatermarkPath='" + watermarkPath + '\'' +
                ", mWaterRectF=" + waterRectF +
                ", mSplitSize=" + splitFileSize +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(audioSource);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(frameRate);
        dest.writeInt(videoEncodingBitRate);
        dest.writeByte((byte) (muted ? 1 : 0));
        dest.writeString(videoPath);
        dest.writeString(watermarkPath);
        dest.writeParcelable(waterRectF, flags);
        dest.writeInt(splitFileSize);
        dest.writeParcelable(clipRectF, flags);
        // A null filter is written as 0.
        dest.writeInt(filterType != null ? filterType.ordinal() : 0);
        dest.writeInt(nsLevel);
    }
}
