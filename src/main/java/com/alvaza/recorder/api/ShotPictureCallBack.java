package com.alvaza.recorder.api;

import android.graphics.Bitmap;

/**
 * Receives a still picture of the preview; the bitmap belongs to the receiver.
 */
public interface ShotPictureCallBack {
    void onShotPicture(Bitmap bitmap);

    void onShotFailed(int code, String msg);
}
