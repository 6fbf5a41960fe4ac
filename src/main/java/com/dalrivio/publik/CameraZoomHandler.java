package com.dalrivio.publik;

import android.content.Context;
import android.hardware.Camera;

import com.alvaza.recorder.api.ICameraZoomHandler;

/**
 * Pinch zoom of the recorder's camera: the touch view hands it scale steps, and the recorder
 * gives it each camera it opens.
 */
public class CameraZoomHandler implements ICameraZoomHandler {
    private Camera mCamera;
    private int mMaxZoom;
    private int mZoom;

    /**
     * @param camera the camera when already open, or null
     */
    public CameraZoomHandler(Context context, Camera camera) {
        mCamera = camera;
    }

    @Override
    public void setMainCamera(Camera camera) {
        mCamera = camera;
    }

    @Override
    public void initializeZoom() {
        mMaxZoom = 0;
        if (mCamera == null)
            return;
        try {
            Camera.Parameters param = mCamera.getParameters();
            if (param.isZoomSupported())
                mMaxZoom = param.getMaxZoom();
        } catch (Exception ignored) {
        }
        mZoom = Math.min(mZoom, mMaxZoom);
    }

    @Override
    public int getZoomValue() {
        return mZoom;
    }

    /**
     * @param incrementScale change of the pinch span over the view's size; 1 goes the whole range
     */
    public void zoom(double incrementScale) {
        if (mCamera == null || mMaxZoom <= 0)
            return;
        int zoom = (int) Math.max(0, Math.min(mMaxZoom, mZoom + Math.round(incrementScale * mMaxZoom)));
        if (zoom == mZoom)
            return;
        mZoom = zoom;
        try {
            Camera.Parameters param = mCamera.getParameters();
            param.setZoom(mZoom);
            mCamera.setParameters(param);
        } catch (Exception ignored) {
        }
    }
}
