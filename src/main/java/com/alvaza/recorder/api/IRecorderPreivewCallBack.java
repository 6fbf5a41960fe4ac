package com.alvaza.recorder.api;

/**
 * Receives each camera preview frame (NV21).
 */
public interface IRecorderPreivewCallBack {
    /**
     * @param data NV21 bytes, or null with a size of 0x0
     */
    void onPreviewFrame(byte[] data, int width, int height);
}
