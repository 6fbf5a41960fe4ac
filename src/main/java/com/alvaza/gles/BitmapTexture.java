package com.alvaza.gles;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A texture holding a bitmap's pixels, uploaded on the GL thread when first drawn. The bitmap
 * stays the caller's.
 */
public class BitmapTexture {
    private Bitmap mBitmap;
    private int mId;

    public BitmapTexture(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Uploads the bitmap if that was not done yet and returns the GL texture name (0 without a
     * usable bitmap). Call on the GL thread.
     */
    int prepare() {
        if (mId == 0 && mBitmap != null && !mBitmap.isRecycled()) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            mId = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mId);
            GLES20Canvas.setTextureParameters(GLES20.GL_TEXTURE_2D);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
        }
        return mId;
    }

    /**
     * Frees the texture; the GL texture is deleted by the next
     * {@link GLES20Canvas#deleteRecycledResources()}. The bitmap is not recycled.
     */
    public void recycle() {
        GLES20Canvas.recycleTexture(mId);
        mId = 0;
        mBitmap = null;
    }
}
