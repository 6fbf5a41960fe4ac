package com.alvaza.recorder.api;

/**
 * A recording callback that also hears of still pictures saved to a file.
 */
public interface IRecorderCallBackShot extends IRecorderCallBack {
    /**
     * @param result 1 when saved, -7 on failure
     * @param path   the saved file, or the failure message
     */
    void onScreenShot(int result, String path);
}
