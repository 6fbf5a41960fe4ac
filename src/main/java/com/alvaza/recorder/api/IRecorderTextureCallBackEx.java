package com.alvaza.recorder.api;

/**
 * A texture callback that also hears of the camera preview size and of each finished frame.
 */
public interface IRecorderTextureCallBackEx extends IRecorderTextureCallBack {
    /**
     * @param degrees rotation of the camera frames on the display
     */
    void onGetCameraPreviewSize(int width, int height, int degrees);

    void onDrawFrameEnd();
}
