package com.alvaza.graphics;

import android.graphics.Bitmap;

/**
 * The engine's bitmap: holds an Android bitmap that its {@link Canvas} draws into and from.
 */
public class BitmapEx {
    private Bitmap mBitmap;

    /**
     * Wraps bitmap; recycling this BitmapEx recycles it.
     */
    public BitmapEx(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * A new, transparent bitmap.
     */
    public static BitmapEx createBitmap(int width, int height, Config config) {
        return new BitmapEx(Bitmap.createBitmap(width, height, config.toBitmapConfig()));
    }

    /**
     * The Android bitmap behind this one.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getWidth() {
        return mBitmap.getWidth();
    }

    public int getHeight() {
        return mBitmap.getHeight();
    }

    /**
     * Bytes of pixel memory, e.g. 4 * width * height for ARGB_8888.
     */
    public int getByteCount() {
        return mBitmap.getByteCount();
    }

    public boolean isRecycled() {
        return mBitmap.isRecycled();
    }

    public void recycle() {
        mBitmap.recycle();
    }

    /**
     * Pixel formats.
     */
    public enum Config {
        ARGB_8888(Bitmap.Config.ARGB_8888);

        private final Bitmap.Config mConfig;

        Config(Bitmap.Config config) {
            mConfig = config;
        }

        Bitmap.Config toBitmapConfig() {
            return mConfig;
        }
    }
}
