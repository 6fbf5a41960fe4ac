package com.alvaza.base.downfile.utils;

/**
 * Download callbacks, on the main thread. A failed download ends in Canceled here; see
 * {@link IDownListener} for a listener told of failures.
 */
public interface IDownFileListener {

    /**
     * @param progress 0..100
     */
    void onProgress(long id, int progress);

    /**
     * @param path the downloaded file
     */
    void Finished(long id, String path);

    void Canceled(long id);
}
