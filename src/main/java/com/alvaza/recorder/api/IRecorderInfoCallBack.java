package com.alvaza.recorder.api;

/**
 * Information events of the recorder and its renderer.
 */
public interface IRecorderInfoCallBack {
    void onInfo(int what, int extra, Object obj);
}
