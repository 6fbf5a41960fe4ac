/*
 * Holds the recorder's encoder and camera settings as plain fields, and keeps a VideoConfiguration
 * and an AudioParams that it owns for the whole life of the config. Five setters (frame rate,
 * bitrate, key frame time, front camera, hardware encoder) write both their field and the
 * VideoConfiguration, so the two stay in step; the other setters touch only their field. The
 * preview, camera and ratio getters read from the VideoConfiguration, not from fields. applyChange
 * copies another config through those same setters and leaves the video size alone.
 */
package com.alvaza.recorder.api;

import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.recorder.modal.AudioParams;
import com.alvaza.recorder.modal.VideoConfiguration;

/**
 * Encoder and camera settings of the camera recorder. The setters return this, so a config is
 * built in one chain and handed to {@link RecorderCore#setEncoderConfig(RecorderConfig)}.
 */
public class RecorderConfig {
    /**
     * Owned by this config and never replaced; getVideoConfiguration hands out this same object,
     * so changes made through it are seen by the preview and camera getters.
     */
    private final VideoConfiguration videoConfiguration = new VideoConfiguration();
    /**
     * Filled with defaults in the constructor; getAudioConfig returns this same object rather than
     * a copy.
     */
    private final AudioParams audioConfig = new AudioParams();
    /**
     * Zero until setVideoSize is called; applyChange never copies it.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * The field defaults (24 fps, 4000 * 1000 = 4,000,000 bitrate, 1 s between key frames, front
     * camera, hardware encoder) are not written into videoConfiguration at construction; only the
     * setters and applyChange put them there.
     */
    private int videoFrameRate = 24;
    private int videoBitrate = 4000 * 1000;
    private int keyFrameTime = 1;
    private boolean enableFront = true;
    private boolean enableBeautify;
    private int beautifyLevel;
    private boolean enableFrontMirror;
    private boolean enableAutoFocus = true;
    private boolean enableAutoFocusRecording;
    private boolean enableHW = true;
    private int exposureCompensation;
    private boolean enableSimulateRecord;
    private boolean enableRecordingHint;
    private boolean toggleVideoStabilization;
    private boolean enableLowPreview;
    private boolean enableCameraAutoClip;
    private int previewFrameRate = 30;
    private int maxSize = 1280;
    private AspectRatioFitMode aspectRatioFitMode = AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING;

    /**
     * Only the audio side gets defaults here; the video defaults stay in the fields until a setter
     * or applyChange pushes them on.
     */
    public RecorderConfig() {
        audioConfig.setDefaults();
    }

    public RecorderConfig setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        return this;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Writes both the field and videoConfiguration, as setVideoBitrate, setKeyFrameTime,
     * setEnableFront and setEnableHW also do, so the getter and the encoder settings agree.
     */
    public RecorderConfig setVideoFrameRate(int frameRate) {
        videoFrameRate = frameRate;
        videoConfiguration.setFrameRate(frameRate);
        return this;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public RecorderConfig setVideoBitrate(int bitrate) {
        videoBitrate = bitrate;
        videoConfiguration.setBitRate(bitrate);
        return this;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    /**
     * Seconds between key frames; 0 asks for every frame to be a key frame.
     */
    public RecorderConfig setKeyFrameTime(int keyFrameTime) {
        this.keyFrameTime = keyFrameTime;
        videoConfiguration.setKeyFrameTime(keyFrameTime);
        return this;
    }

    public int getKeyFrameTime() {
        return keyFrameTime;
    }

    public RecorderConfig setEnableFront(boolean enableFront) {
        this.enableFront = enableFront;
        videoConfiguration.setFrontFacing(enableFront);
        return this;
    }

    /**
     * Only the field changes here, as in the other flag setters that make no videoConfiguration
     * call; nothing else in this class reacts to it.
     */
    public RecorderConfig setEnableBeautify(boolean enableBeautify) {
        this.enableBeautify = enableBeautify;
        return this;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public RecorderConfig setBeauitifyLevel(int level) {
        this.beautifyLevel = level;
        return this;
    }

    public RecorderConfig setEnableFrontMirror(boolean enableFrontMirror) {
        this.enableFrontMirror = enableFrontMirror;
        return this;
    }

    public boolean isEnableFrontMirror() {
        return enableFrontMirror;
    }

    public RecorderConfig setEnableAutoFocus(boolean enableAutoFocus) {
        this.enableAutoFocus = enableAutoFocus;
        return this;
    }

    public RecorderConfig setEnableAutoFocusRecording(boolean enable) {
        this.enableAutoFocusRecording = enable;
        return this;
    }

    public RecorderConfig setEnableHW(boolean enableHW) {
        this.enableHW = enableHW;
        videoConfiguration.setEnableHWEncoder(enableHW);
        return this;
    }

    public boolean isEnableHW() {
        return enableHW;
    }

    public RecorderConfig setExposureCompensation(int exposure) {
        this.exposureCompensation = exposure;
        return this;
    }

    public int getExposureCompensation() {
        return exposureCompensation;
    }

    /**
     * Simulated recording draws the preview without an encoder.
     */
    public boolean isEnableSimulateRecord() {
        return enableSimulateRecord;
    }

    public boolean isEnableRecordingHint() {
        return enableRecordingHint;
    }

    public boolean isToggleVideoStabilization() {
        return toggleVideoStabilization;
    }

    public boolean isEnableLowPreview() {
        return enableLowPreview;
    }

    public boolean isEnableCameraAutoClip() {
        return enableCameraAutoClip;
    }

    public int getPreviewFrameRate() {
        return previewFrameRate;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public AspectRatioFitMode getAspectRatioFitMode() {
        return aspectRatioFitMode;
    }

    /**
     * Width to height ratio of the recorded frame.
     */
    public float getPreviewRatio() {
        return getVideoConfiguration().getScale();
    }

    /**
     * Camera preview size, as chosen when the camera opened.
     */
    public int getPreviewWidth() {
        // Same value as getCameraWidth: both read the frame width of videoConfiguration, so this
        // config keeps no separate preview size.
        return getVideoConfiguration().getFrameWidth();
    }

    public int getPreviewHeight() {
        return getVideoConfiguration().getFrameHeight();
    }

    public int getCameraWidth() {
        return getVideoConfiguration().getFrameWidth();
    }

    public int getCameraHeight() {
        return getVideoConfiguration().getFrameHeight();
    }

    public AudioParams getAudioConfig() {
        return audioConfig;
    }

    public VideoConfiguration getVideoConfiguration() {
        return videoConfiguration;
    }

    /**
     * Takes every setting of config; the video size is left to the caller, which checks it
     * against the camera first.
     */
    public void applyChange(RecorderConfig config) {
        // Null or this config itself is a no-op; copying from itself would only rewrite each value
        // with its own.
        if (config == null || config == this)
            return;
        // The five mirrored settings go through their setters so that videoConfiguration takes the
        // new values too; the rest are plain field copies.
        setVideoFrameRate(config.videoFrameRate);
        setVideoBitrate(config.videoBitrate);
        setKeyFrameTime(config.keyFrameTime);
        setEnableFront(config.enableFront);
        enableBeautify = config.enableBeautify;
        beautifyLevel = config.beautifyLevel;
        enableFrontMirror = config.enableFrontMirror;
        enableAutoFocus = config.enableAutoFocus;
        enableAutoFocusRecording = config.enableAutoFocusRecording;
        setEnableHW(config.enableHW);
        exposureCompensation = config.exposureCompensation;
        enableSimulateRecord = config.enableSimulateRecord;
        enableRecordingHint = config.enableRecordingHint;
        toggleVideoStabilization = config.toggleVideoStabilization;
        enableLowPreview = config.enableLowPreview;
        enableCameraAutoClip = config.enableCameraAutoClip;
        previewFrameRate = config.previewFrameRate;
        maxSize = config.maxSize;
        aspectRatioFitMode = config.aspectRatioFitMode;
    }
}
