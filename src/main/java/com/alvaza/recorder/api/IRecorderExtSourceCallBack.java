package com.alvaza.recorder.api;

import android.graphics.SurfaceTexture;

/**
 * A recording callback that also receives the camera's SurfaceTexture once prepared.
 */
public interface IRecorderExtSourceCallBack extends IRecorderCallBack {
    void onPrepared(int result, String resultInfo, SurfaceTexture texture);
}
