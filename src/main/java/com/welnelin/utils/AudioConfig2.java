package com.welnelin.utils;

/**
 * Audio format for the screen recorder: the capture thread opens AudioRecord with it and the
 * native encoder receives it through getValues.
 */
public class AudioConfig2 {
    private int sampleRate;
    private int channels;
    /**
     * Bits per sample: 8 or 16.
     */
    private int frameSize;
    private int bitrate;

    public AudioConfig2() {
        reset();
    }

    /**
     * Back to 44100 Hz, mono, 16 bit, 65536 bit/s.
     */
    public void reset() {
        sampleRate = 44100;
        channels = 1;
        frameSize = 16;
        bitrate = 65536;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * The values in the order native initialize(2, ...) reads them: sample rate, channels, bits
     * per sample, bitrate.
     */
    public int[] getValues() {
        return new int[]{sampleRate, channels, frameSize, bitrate};
    }
}
