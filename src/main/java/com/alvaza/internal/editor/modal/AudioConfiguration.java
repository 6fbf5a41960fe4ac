/*
 * Holds three audio parameters as plain mutable fields; the setters and the full constructor store
 * values as given, with no range checks.
 */
package com.alvaza.internal.editor.modal;

import java.util.Locale;

/**
 * Audio parameters of a source or of an export.
 */
public class AudioConfiguration {
    /**
     * The no-argument constructor keeps these defaults: two channels, 44100 samples per second and
     * a bitrate of 128000.
     */
    private int channels = 2;
    private int sampleRate = 44100;
    private int bitrate = 128000;

    public AudioConfiguration() {
    }

    public AudioConfiguration(int channels, int sampleRate, int bitrate) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitrate = bitrate;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII on any device locale; the defaults print as
        // channels(2),rate(44100),bitrate(128000).
        return String.format(Locale.US, "channels(%d),rate(%d),bitrate(%d)", channels, sampleRate, bitrate);
    }
}
