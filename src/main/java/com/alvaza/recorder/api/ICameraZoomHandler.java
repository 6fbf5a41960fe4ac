package com.alvaza.recorder.api;

import android.hardware.Camera;

/**
 * Zoom of the camera preview: the recorder hands it each camera it opens and reads the zoom to
 * apply back from it.
 */
public interface ICameraZoomHandler {
    void setMainCamera(Camera camera);

    /**
     * Reads the zoom range of the camera set last.
     */
    void initializeZoom();

    /**
     * @return the zoom index to apply, 0 for none
     */
    int getZoomValue();
}
