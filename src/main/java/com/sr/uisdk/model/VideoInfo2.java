package com.sr.uisdk.model;

/**
 * Duration (ms) and frame size of a recorded file, as read back from its metadata.
 */
public class VideoInfo2 {
    private int duration;
    private int width;
    private int height;

    public VideoInfo2(int duration, int width, int height) {
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    public int getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
