package com.dalrivio.publik.model;

import android.graphics.Bitmap;

/**
 * A thumbnail cache entry: the frame bitmap once it is there, or the load task still running for
 * it (loading).
 */
public class CacheEntry {
    private Bitmap bitmap;
    public boolean loading;
    private Runnable task;

    public CacheEntry(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public Runnable getTask() {
        return task;
    }

    public void setTask(FrameLoadTask task) {
        this.task = task;
    }
}
