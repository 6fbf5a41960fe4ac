/*
 * decodeBitmap reads a picture's bounds first, then decodes it with a power-of-two sample size
 * picked from those bounds. saveBitmap and saveBytes create any missing parent folders, write to
 * the path and report success as a boolean. Both close the stream on every path, and they print
 * I/O errors rather than throw them.
 */
package com.dalrivio.publik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads pictures at a size and writes bitmaps and bytes to files.
 */
public class BitmapLoader {

    /**
     * Decodes the picture at path scaled down (by powers of two) to about width x height.
     *
     * @return null when the file cannot be decoded
     */
    public static Bitmap decodeBitmap(Context context, String path, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // In this bounds-only pass only outWidth and outHeight are filled and no pixels are
        // allocated, so the sample can be picked before the real decode.
        opts.inJustDecodeBounds = true;
        MediaUtils.decodeBitmap(context, path, opts);
        int sample = 1;
        if (width > 0 && height > 0) {
            // Doubles the sample while the halved picture still covers both targets. Example:
            // 4000x3000 for 1000x700 passes at 2000x1500 and at 1000x750, then fails at 500, so
            // sample 4 gives 1000x750, never smaller than asked.
            while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return MediaUtils.decodeBitmap(context, path, opts);
    }

    /**
     * @param isPng PNG (keeps transparency) when true, JPEG otherwise
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, boolean isPng) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 matters for JPEG only; PNG is lossless and ignores it.
            return bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and on failure alike; an error while closing does not change the
            // returned result.
            close(out);
        }
    }

    public static boolean save(Bitmap bitmap, String path, boolean isPng) {
        return saveBitmap(bitmap, path, isPng);
    }

    public static boolean saveBytes(byte[] data, String path) {
        if (data == null || path == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    private static void close(FileOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
