package com.alvaza;

/**
 * Helper types of the core.
 */
public final class AlvaZaHelper {

    private AlvaZaHelper() {
    }

    /**
     * Downloads the segments of an HLS (m3u8) playlist into one file.
     */
    public interface M3U8Downloader {
        /**
         * @return true when the playlist was read
         */
        boolean OpenM3U8(String url);

        boolean IsOpened();

        /**
         * Length of segment i, in seconds.
         */
        double Duration(int i);

        /**
         * True when the playlist is complete (no more segments will be added).
         */
        boolean PlaylistEof();

        /**
         * Saves the part from..to (seconds) to path.
         *
         * @return true when the download started
         */
        boolean StartDownload(String path, double from, double to);

        void StopDownload();

        void CloseM3U8();

        void setOnDownloadListener(DownloadListener listener);
    }

    public interface DownloadListener {
        /**
         * @param event progress or end of the download, as reported by the engine
         */
        void onDownload(int event);
    }
}
