package com.dalrivio.publik.listener;

/**
 * Preview progress: seeking to a proportion (0 to 1) of the total length, and a refresh request.
 */
public interface ProgressListener {
    void onPreviewSeek(float proportion);

    void onRefresh();
}
