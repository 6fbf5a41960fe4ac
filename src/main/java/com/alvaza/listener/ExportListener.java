package com.alvaza.listener;

/**
 * Export callbacks.
 */
public interface ExportListener {

    void onExportStart();

    /**
     * @return false to cancel the export
     */
    boolean onExporting(int progress, int max);

    /**
     * @param result    a result code (negative on failure or cancel)
     * @param extra     extra information on the result
     * @param info      a message, or null
     */
    void onExportEnd(int result, int extra, String info);
}
