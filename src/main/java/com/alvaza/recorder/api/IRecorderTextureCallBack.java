package com.alvaza.recorder.api;

/**
 * Draws over the camera texture on the GL thread before the frame is composed.
 */
public interface IRecorderTextureCallBack {
    /**
     * @param textureId     the camera texture
     * @param matrix        its transform
     * @param textureFormat texture type of textureId
     * @return the texture to compose instead, or textureId / 0 to keep the camera texture
     */
    int onDrawFrame(int textureId, float[] matrix, int textureFormat);
}
