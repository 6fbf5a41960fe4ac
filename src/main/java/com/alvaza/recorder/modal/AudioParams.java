/*
 * Holds audio encoder settings in a seven-slot int array: slot 1 sample rate, 2 channels, 3
 * profile, 4 codec, 5 bitrate, 6 frame size. No method here writes slot 0, and equals compares
 * only the six named settings. getValues returns the backing array itself, so writes through it
 * change this object.
 */
package com.alvaza.recorder.modal;

import java.io.Serializable;

public class AudioParams implements Serializable {
    private int[] values = new int[7];

    public AudioParams() {
    }

    /**
     * Copies values.length entries, so more than seven throws ArrayIndexOutOfBoundsException and
     * fewer leave the remaining slots at 0.
     */
    public AudioParams(int[] values) {
        System.arraycopy(values, 0, this.values, 0, values.length);
    }


    public int getFrameSize() {
        return values[6];
    }

    public int getCodec() {
        return values[4];
    }

    public void setProfile(int profile) {
        values[3] = profile;
    }

    public void setDefaults() {

        // 设置采样率
        setSampleRate(44100);
        // 64 * 1024 = 65536.
        setBitrate(64 * 1024);
        setProfile(100);
        setChannels(1);
        setFrameSize(16);
        setCodec(0);
    }

    public void setSampleRate(int sampleRate) {

        values[1] = sampleRate;
    }

    public int getChannels() {
        return values[2];
    }

    public void setFrameSize(int frame_size) {
        values[6] = frame_size;
    }

    public int getBitrate() {
        return values[5];
    }

    public void setChannels(int channels) {
        values[2] = channels;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AudioParams) {
            AudioParams compare = (AudioParams) o;
            return getSampleRate() == compare.getSampleRate() &&
                    getChannels() == compare.getChannels() &&
                    getFrameSize() == compare.getFrameSize() &&
                    getBitrate() == compare.getBitrate() &&
                    getCodec() == compare.getCodec() &&
                    getProfile() == compare.getProfile();
        }
        return false;
    }

    public int getProfile() {
        return values[3];
    }

    public int getSampleRate() {
        return values[1];
    }

    public void setCodec(int codec) {
        values[4] = codec;
    }

    public void setBitrate(int bitrate) {
        // Bitrate has a floor of 8192. Example: 4000 is stored as 8192, while 65536 is kept as it
        // is.
        values[5] = Math.max(8 * 1024, bitrate);
    }

    public int[] getValues() {
        return values;
    }

    @Override
    public String toString() {
        return String.format("bitrate:%d,sample rate:%d,channels:%d", getBitrate(), getSampleRate(), getChannels());
    }
}
