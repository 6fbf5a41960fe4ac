package com.dalrivio.lite.model;

import com.alvaza.models.AEFragmentInfo;

/**
 * One AE template fragment placed on the music-album timeline, from startTime to endTime in
 * seconds.
 */
public class BlendInfo {
    private float startTime;
    private float endTime;
    private AEFragmentInfo fragmentInfo;

    public BlendInfo(float startTime, float endTime, AEFragmentInfo fragmentInfo) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.fragmentInfo = fragmentInfo;
    }

    public float getStartTime() {
        return startTime;
    }

    public float getDuration() {
        return endTime - startTime;
    }

    public AEFragmentInfo getFragmentInfo() {
        return fragmentInfo;
    }
}
