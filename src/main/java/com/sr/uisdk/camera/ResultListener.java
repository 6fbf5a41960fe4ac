package com.sr.uisdk.camera;

/**
 * Told once the face-cam preview has started (or failed to).
 */
public interface ResultListener {
    /**
     * @param size the preview's long side in pixels, 0 when no camera could be opened
     */
    void onResult(int size);
}
