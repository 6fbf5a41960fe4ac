/*
 * Holds audio export settings in one AudioConfiguration created with the object. The setter writes
 * all three values into it, the getters read back from it, and getAudioConfiguration hands out
 * that same instance.
 */
package com.alvaza.models;

import com.alvaza.internal.editor.modal.AudioConfiguration;

/**
 * 音频导出参数: channels, sample rate and bit rate.
 */
public class AudioConfig {
    private final AudioConfiguration audioConfiguration = new AudioConfiguration();

    /**
     * 设置音频编码参数
     *
     * @param channels   声道数
     * @param sampleRate 采样率(Hz)
     * @param bitrate    码率(bps)
     */
    public void setAudioEncodingParameters(int channels, int sampleRate, int bitrate) {
        audioConfiguration.setChannels(channels);
        audioConfiguration.setSampleRate(sampleRate);
        audioConfiguration.setBitrate(bitrate);
    }

    public int getAudioNumChannels() {
        return audioConfiguration.getChannels();
    }

    public int getAudioSampleRate() {
        return audioConfiguration.getSampleRate();
    }

    /**
     * Returns the held instance itself, so changes made through it show up in this object's
     * getters and toString.
     */
    public AudioConfiguration getAudioConfiguration() {
        return audioConfiguration;
    }

    @Override
    public String toString() {
        return "AudioConfig{" + audioConfiguration + '}';
    }
}
