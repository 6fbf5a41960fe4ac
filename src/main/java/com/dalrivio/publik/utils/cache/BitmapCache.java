/*
 * Keeps one shared cache of thumbnails: entries live in an in-memory LRU keyed by string, and
 * bitmaps can also be written as JPEG files named after the key's hash. getBitmap tries memory
 * first, then the file, and puts a decoded file back into memory. Files are only read or written
 * after setCacheDir (or init) has given a non-empty folder.
 */
package com.dalrivio.publik.utils.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

import com.dalrivio.publik.model.CacheEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The timeline thumbnails: entries (a bitmap, or the task loading it) in memory, and the bitmaps
 * also as files in the cache folder unless they are kept in memory only.
 */
public class BitmapCache {

    private static BitmapCache instance;

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /**
     * Records each entry's size by object identity, so the amount the LRU adds on put equals what
     * it subtracts on removal, even if the entry's bitmap changes in between.
     */
    private final Map<CacheEntry, Integer> mSizes = new IdentityHashMap<>();
    private final LruCache<String, CacheEntry> mMemory;
    private String mCacheDir;

    private BitmapCache() {
        // The budget is in bytes, since sizeOf returns byte counts: a 256 MiB heap gives 32 MiB,
        // and a 1 GiB heap is capped at 64 MiB.
        int size = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 64 * 1024 * 1024);
        mMemory = new LruCache<String, CacheEntry>(size) {
            @Override
            protected int sizeOf(String key, CacheEntry value) {
                synchronized (mSizes) {
                    Integer size = mSizes.get(value);
                    if (size == null) {
                        Bitmap bitmap = value.getBitmap();
                        // An entry with no bitmap yet, or a recycled one, counts as 1 byte, and
                        // that size stays fixed for the entry's life.
                        size = bitmap == null || bitmap.isRecycled() ? 1 : bitmap.getByteCount();
                        mSizes.put(value, size);
                    }
                    return size;
                }
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, CacheEntry oldValue, CacheEntry newValue) {
                // Re-putting the same entry under its key must keep its recorded size, because
                // that entry is still in the cache.
                if (oldValue != newValue) {
                    synchronized (mSizes) {
                        mSizes.remove(oldValue);
                    }
                }
            }
        };
    }

    public void init(String cacheDir) {
        setCacheDir(cacheDir);
    }

    public synchronized void setCacheDir(String cacheDir) {
        mCacheDir = cacheDir;
        if (!TextUtils.isEmpty(cacheDir)) {
            new File(cacheDir).mkdirs();
        }
    }

    public CacheEntry getEntry(String key) {
        return key == null ? null : mMemory.get(key);
    }

    public void putEntry(String key, CacheEntry entry) {
        if (key != null && entry != null) {
            mMemory.put(key, entry);
        }
    }

    /**
     * The bitmap from memory, else from the cache folder (then kept in memory again).
     */
    public Bitmap getBitmap(String key) {
        CacheEntry entry = getEntry(key);
        // A recycled bitmap counts as missing, so the file is tried instead.
        if (entry != null && entry.getBitmap() != null && !entry.getBitmap().isRecycled()) {
            return entry.getBitmap();
        }
        File file = toFile(key);
        if (file != null && file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                mMemory.put(key, new CacheEntry(bitmap));
                return bitmap;
            }
        }
        return null;
    }

    public Bitmap get(String key) {
        return getBitmap(key);
    }

    public void putBitmap(String key, Bitmap bitmap, boolean justMemory) {
        if (key == null || bitmap == null) {
            return;
        }
        mMemory.put(key, new CacheEntry(bitmap));
        // No file is written when justMemory is set or no cache folder is set.
        File file = justMemory ? null : toFile(key);
        if (file != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the memory; the files stay.
     */
    public void clear() {
        mMemory.evictAll();
    }

    private synchronized File toFile(String key) {
        if (TextUtils.isEmpty(mCacheDir)) {
            return null;
        }
        // The name is the hex of key.hashCode(), so "a" (hash 97) becomes "61.jpg"; keys with
        // equal hashes share one file.
        return new File(mCacheDir, Integer.toHexString(key.hashCode()) + ".jpg");
    }
}
