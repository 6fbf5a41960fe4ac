/*
 * Holds the video settings of a source or an export. An encoder or decoder can read them through
 * plain getters. The defaults are 4,000,000 bit rate, 30 fps, key frame time 1, a black background
 * and both hardware codecs enabled. softDecoder overrides the hardware-decoder flag on read, and
 * toString formats the settings in one line.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Color;

import java.util.Locale;

/**
 * Video parameters of a source or of an export: size, bit rate, frame rate, key frame interval,
 * encoder and decoder choices.
 */
public class VideoConfiguration {
    private int width;
    private int height;
    /**
     * 4000 * 1000 gives 4,000,000.
     */
    private int bitRate = 4000 * 1000;
    private int frameRate = 30;
    private int keyFrameTime = 1;
    private int encoderType;
    private int profile;
    private int level;
    private int backgroundColor = Color.BLACK;
    private boolean enableHWDecoder = true;
    private boolean enableHWEncoder = true;
    private boolean optimizeForNet;
    private boolean softDecoder;

    public VideoConfiguration() {
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * getVideoWidth and getVideoHeight return the same fields as getWidth and getHeight.
     */
    public int getVideoWidth() {
        return width;
    }

    public int getVideoHeight() {
        return height;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    /**
     * Same field as getBitRate, under a second spelling.
     */
    public int getBitrate() {
        return bitRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setKeyFrameTime(int keyFrameTime) {
        this.keyFrameTime = keyFrameTime;
    }

    public int getKeyFrameTime() {
        return keyFrameTime;
    }

    public void setEncoderType(int encoderType) {
        this.encoderType = encoderType;
    }

    public int getEncoderType() {
        return encoderType;
    }

    /**
     * Profile and level are set only together, so neither can be changed alone.
     */
    public void setProfile(int profile, int level) {
        this.profile = profile;
        this.level = level;
    }

    public int getProfile() {
        return profile;
    }

    public int getLevel() {
        return level;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setEnableHWDecoder(boolean enable) {
        this.enableHWDecoder = enable;
    }

    public boolean isEnableHWDecoder() {
        // softDecoder wins: with enableHWDecoder true and softDecoder true, this returns false,
        // and the stored flag is kept.
        return enableHWDecoder && !softDecoder;
    }

    public void setEnableHWEncoder(boolean enable) {
        this.enableHWEncoder = enable;
    }

    public boolean isEnableHWEncoder() {
        return enableHWEncoder;
    }

    public void setOptimizeForNet(boolean optimizeForNet) {
        this.optimizeForNet = optimizeForNet;
    }

    public boolean isOptimizeForNet() {
        return optimizeForNet;
    }

    /**
     * Forces software decoding whatever the hardware-decoder flag says.
     */
    public void setSoftDecoder(boolean softDecoder) {
        this.softDecoder = softDecoder;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII on any device locale. The defaults with a 1280x720 size
        // give "1280x720,bitrate(4000000),fps(30),gop(1),encoder(0),profile(0/0)". The background
        // and the boolean flags are not printed.
        return String.format(Locale.US, "%dx%d,bitrate(%d),fps(%d),gop(%d),encoder(%d),profile(%d/%d)",
                width, height, bitRate, frameRate, keyFrameTime, encoderType, profile, level);
    }
}
