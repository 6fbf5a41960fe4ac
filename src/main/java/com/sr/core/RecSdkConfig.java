/*
 * Collects recording settings by delegating every setter and getter to one wrapped CaptureInfo. It
 * is Parcelable so it can travel as an Intent extra to the recording service. The public
 * constructor starts from a fresh CaptureInfo, and the Parcel constructor restores the one written
 * by writeToParcel. Settings therefore cross the process boundary only as far as CaptureInfo
 * parcels them. Package code takes the wrapped object through getCaptureInfo and hands it to the
 * capture engine.
 */
package com.sr.core;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.welnelin.api.CaptureInfo;
import com.alvaza.models.MusicFilterType;

public class RecSdkConfig implements Parcelable {
    /**
     * The only store of settings; this class keeps no copies, so every getter reflects whatever
     * CaptureInfo holds.
     */
    private CaptureInfo captureInfo;

    public RecSdkConfig() {
        captureInfo = new CaptureInfo();
    }

    protected RecSdkConfig(Parcel in) {
        // Must read exactly what writeToParcel wrote, a single Parcelable. CaptureInfo's class
        // loader is passed so that type can be instantiated on the reading side.
        captureInfo = in.readParcelable(CaptureInfo.class.getClassLoader());
    }

    public String getVideoPath() {
        return captureInfo.getVideoPath();
    }

    public void setFrameRate(int frameRate) {
        captureInfo.setFrameRate(frameRate);
    }

    /**
     * Width and height are forwarded separately with no validation here; any range rules belong to
     * CaptureInfo or the engine.
     */
    public void setSize(int width, int height) {
        captureInfo.setWidth(width);
        captureInfo.setHeight(height);
    }

    public void setClipRect(RectF rectf) {
        captureInfo.setClipRectF(rectf);
    }

    public void setFilterType(MusicFilterType mft) {
        captureInfo.setFilterType(mft);
    }

    public void setVideoPath(String path) {
        captureInfo.setVideoPath(path);
    }

    public void setWatermark(String path, RectF rect) {
        captureInfo.setWatermark(path, rect);
    }

    public void setMuted(boolean muted) {
        captureInfo.setMute(muted);
    }

    /**
     * Package-private, so only code in com.sr.core reaches the live object; RecSdkService uses it
     * to start capture.
     */
    CaptureInfo getCaptureInfo() {
        return captureInfo;
    }

    /**
     * 设置录屏视频编码码率
     *
     * @param bitRate 码率
     */
    public void setVideoBitRate(int bitRate) {
        captureInfo.setVideoEncodingBitRate(bitRate);
    }

    public int getWidth() {
        return captureInfo.getWidth();
    }

    public void setAudioSource(int source) {
        captureInfo.setAudioSource(source);
    }

    public int getHeight() {
        return captureInfo.getHeight();
    }

    /**
     * 设置视频分包大小
     *
     * @param split 分包大小
     */
    public void setSplitSize(int split) {
        captureInfo.setSplitSize(split);
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parceled content holds no file descriptors.
        return 0;
    }

    /**
     * 设置音频处理降噪强度
     *
     * @param level 降噪等级
     */
    public void setNoiseSuppressionLevel(int level) {
        captureInfo.setNsLevel(level);
    }

    @Override
    public String toString() {
        return "RecSdkConfig{" +
                "m_ciInternal=" + captureInfo +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(captureInfo, flags);
    }

    /**
     * Parcelable requires this creator; createFromParcel routes to the protected Parcel
     * constructor so both directions stay in step.
     */
    public static final Creator<RecSdkConfig> CREATOR = new Creator<RecSdkConfig>() {
        @Override
        public RecSdkConfig createFromParcel(Parcel in) {
            return new RecSdkConfig(in);
        }

        @Override
        public RecSdkConfig[] newArray(int size) {
            return new RecSdkConfig[size];
        }
    };
}
