package com.alvaza.base.lib.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Writes a JPEG of the given quality.
     */
    public static void saveBitmapToFile(Bitmap bitmap, int quality, String path) throws IOException {
        saveBitmapToFile(bitmap, false, quality, path);
    }

    /**
     * Writes a PNG when isPng is set, else a JPEG of the given quality. Missing parent directories
     * are created.
     */
    public static void saveBitmapToFile(Bitmap bitmap, boolean isPng, int quality, String path) throws IOException {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IOException("bitmap is null or recycled");
        }
        File file = FileUtils.buildFile(new File(path), false);
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("compress failed: " + path);
            }
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Draws the drawable into a new ARGB bitmap of width x height. A BitmapDrawable of that size
     * gives its own bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable == null || width <= 0 || height <= 0) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
            if (bmp != null && bmp.getWidth() == width && bmp.getHeight() == height) {
                return bmp;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
