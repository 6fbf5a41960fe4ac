package com.alvaza.base.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.alvaza.base.http.MD5;
import com.alvaza.base.lib.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A two-level bitmap cache: a memory LRU sized as a share of the app's heap, and a folder of
 * compressed files (in the app's cache directory) that outlives the process.
 */
public class ImageCache {

    /**
     * How a cache is set up.
     */
    public static class ImageCacheParams {
        private final File mDiskCacheDir;
        private int mMemCacheSize = 5 * 1024;
        private Bitmap.CompressFormat mFormat = Bitmap.CompressFormat.JPEG;
        private int mQuality = 70;

        /**
         * @param uniqueName the cache folder's name under the app's cache directory
         */
        public ImageCacheParams(Context context, String uniqueName) {
            File root = context.getExternalCacheDir();
            if (root == null) {
                root = context.getCacheDir();
            }
            mDiskCacheDir = new File(root, uniqueName);
        }

        /**
         * The memory cache takes this share (0.01 .. 0.8) of the app's maximum heap.
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            mMemCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }

        /**
         * The format the disk cache stores bitmaps in (JPEG by default; PNG keeps transparency).
         */
        public void setFormat(Bitmap.CompressFormat format) {
            mFormat = format;
            mQuality = format == Bitmap.CompressFormat.PNG ? 100 : 70;
        }
    }

    private final ImageCacheParams mParams;
    private final LruCache<String, Bitmap> mMemoryCache;

    ImageCache(ImageCacheParams params) {
        mParams = params;
        mMemoryCache = new LruCache<String, Bitmap>(params.mMemCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // In KB.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Reads the disk cache; call off the main thread.
     */
    Bitmap getBitmapFromDiskCache(String key) {
        File file = getDiskFile(key);
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Puts the bitmap in memory and, when not already there, on disk; call off the main thread.
     */
    void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        mMemoryCache.put(key, bitmap);
        File file = getDiskFile(key);
        if (file.exists()) {
            return;
        }
        FileUtils.buildFile(mParams.mDiskCacheDir, true);
        File temp = new File(file.getAbsolutePath() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                bitmap.compress(mParams.mFormat, mParams.mQuality, out);
            } finally {
                out.close();
            }
            temp.renameTo(file);
        } catch (IOException e) {
            temp.delete();
        }
    }

    /**
     * Empties the memory cache; the files stay for the next time.
     */
    void clearMemory() {
        mMemoryCache.evictAll();
    }

    private File getDiskFile(String key) {
        return new File(mParams.mDiskCacheDir, MD5.getMD5(key));
    }
}
