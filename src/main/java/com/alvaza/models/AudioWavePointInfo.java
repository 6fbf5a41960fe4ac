package com.alvaza.models;

/**
 * 音频波形: the wave heights of an audio range, one per point asked for.
 */
public class AudioWavePointInfo {
    private final float[] mPoints;

    /**
     * @param points wave heights, 0~1
     */
    public AudioWavePointInfo(float[] points) {
        mPoints = points;
    }
}
