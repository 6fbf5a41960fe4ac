package com.dalrivio.publik.filtersort;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the catalogue models: requests run on pool threads, and results are posted through
 * handler (main thread) to previewView. After release, isDestroyed is set and pending posts are
 * dropped.
 */
public class ScrollDataModel {

    protected DataCallback previewView;
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected boolean isDestroyed = false;

    public ScrollDataModel(DataCallback previewView) {
        this.previewView = previewView;
    }

    public void release() {
        isDestroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
