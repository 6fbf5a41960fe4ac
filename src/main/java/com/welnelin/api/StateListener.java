package com.welnelin.api;

import java.util.List;

/**
 * Recording state reported by CaptureManager and ScreenRecorder, on the main thread.
 */
public interface StateListener {
    /**
     * Recorded time in ms, about once per encoded frame.
     */
    void onGetRecordStatus(int recordStatus);

    /**
     * The recording stopped and saved; the list holds the main output and its split segments.
     */
    void onSuccess(List<String> list);

    /**
     * Start or recording failed: -3 audio, -4 busy, -10 push, -100 expired, -200 not available,
     * -201 low API, other negative codes from the encoder.
     */
    void onFailed(int error, String errorMsg);

    /**
     * Path (or content uri) for the next split segment; null if none.
     */
    String getClipPath();

    void onRecordBegin();

    void onPushFailed();
}
