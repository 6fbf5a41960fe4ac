package com.alvaza.models;

/**
 * A video frame the engine hands to an extra-draw listener: a GL texture with its size, rotation
 * and texture transform. Filled in by the native renderer.
 */
public class ExtraDrawFrame {
    /**
     * GL texture name of the frame
     */
    public int textureId;
    public int width;
    public int height;
    /**
     * 旋转角度 (0, 90, 180, 270)
     */
    public int degress;
    /**
     * 1: the texture is an external (OES) texture, 0: a 2D texture
     */
    public int flags;
    /**
     * 4x4 texture transform matrix
     */
    public float[] transforms;
}
