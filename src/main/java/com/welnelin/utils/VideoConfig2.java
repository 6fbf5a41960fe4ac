package com.welnelin.utils;

/**
 * Video format for the screen recorder's native encoder, made by NativeUtil.createVideoConfig.
 */
public class VideoConfig2 {
    private int videoWidth;
    private int videoHeight;
    private int previewWidth;
    private int previewHeight;
    private int frameRate;
    private int bitrate;

    VideoConfig2(int videoWidth, int videoHeight, int frameRate, int bitrate) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.previewWidth = videoWidth;
        this.previewHeight = videoHeight;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Size of the frames handed to the encoder (the texture the virtual display fills).
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * The values in the order native initialize(3, ...) reads them: output width, height,
     * preview width, height, frame rate, bitrate.
     */
    public int[] getValues() {
        return new int[]{videoWidth, videoHeight, previewWidth, previewHeight, frameRate, bitrate};
    }
}
