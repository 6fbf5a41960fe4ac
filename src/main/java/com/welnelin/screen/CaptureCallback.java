package com.welnelin.screen;

/**
 * Callbacks from ScreenRecorder to CaptureManager, called on the recorder's threads.
 */
public interface CaptureCallback {
    void onBegin();

    /**
     * Recorded time in ms.
     */
    void onGetRecordStatus(int status);

    /**
     * A fatal failure of the recorder (live push or local recording); the recorder is dropped.
     */
    void onPush();

    /**
     * A recording failure that is not fatal to the recorder, with its result code.
     */
    void onError(int code, String msg);
}
