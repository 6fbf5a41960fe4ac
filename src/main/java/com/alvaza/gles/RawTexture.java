package com.alvaza.gles;

import android.opengl.GLES20;

/**
 * An empty RGBA texture that a {@link GLES20Canvas} renders into (a render target). The GL
 * texture is made on the GL thread the first time it is bound.
 */
public class RawTexture {
    private final int mWidth;
    private final int mHeight;
    private final boolean mOpaque;
    private int mId;

    public RawTexture(int width, int height, boolean opaque) {
        mWidth = width;
        mHeight = height;
        mOpaque = opaque;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    boolean isOpaque() {
        return mOpaque;
    }

    /**
     * Makes the GL texture if there is none yet. Call on the GL thread.
     */
    void prepare() {
        if (mId != 0) {
            return;
        }
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mId);
        GLES20Canvas.setTextureParameters(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    }

    /**
     * GL texture name, 0 before the texture was first rendered into.
     */
    public int getId() {
        return mId;
    }

    /**
     * Frees the texture; the GL texture is deleted by the next
     * {@link GLES20Canvas#deleteRecycledResources()}.
     */
    public void recycle() {
        GLES20Canvas.recycleTexture(mId);
        mId = 0;
    }
}
