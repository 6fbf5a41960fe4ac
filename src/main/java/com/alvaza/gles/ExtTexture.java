package com.alvaza.gles;

/**
 * A texture made elsewhere (e.g. a camera's external OES texture) drawn by a
 * {@link GLES20Canvas}. It is not owned: recycle only drops it, the GL texture stays.
 */
public class ExtTexture {
    private final GLES20Canvas mCanvas;
    private final int mTarget;
    private int mId;
    private boolean mOpaque = true;
    private boolean mFlipVertically;

    /**
     * @param canvas the canvas it is drawn with
     * @param target GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES
     * @param id     GL texture name
     */
    public ExtTexture(GLES20Canvas canvas, int target, int id) {
        mCanvas = canvas;
        mTarget = target;
        mId = id;
    }

    int getTarget() {
        return mTarget;
    }

    public int getId() {
        return mId;
    }

    boolean isOpaque() {
        return mOpaque;
    }

    /**
     * A texture that is not opaque is drawn with blending.
     */
    public void setOpaque(boolean opaque) {
        mOpaque = opaque;
    }

    boolean isFlippedVertically() {
        return mFlipVertically;
    }

    /**
     * Draws the texture upside down.
     */
    public void setFlipperVertically(boolean flip) {
        mFlipVertically = flip;
    }

    public void recycle() {
        mId = 0;
    }
}
