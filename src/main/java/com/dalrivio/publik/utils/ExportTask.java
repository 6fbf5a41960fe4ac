package com.dalrivio.publik.utils;

import android.content.Context;

import com.alvaza.VirtualVideo;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.VideoConfig;

/**
 * Exports the edit: the video built for export is written to a new file in the save folder, and
 * the end (result code, extra, info, output path) goes to the listener.
 */
public class ExportTask {

    public interface Listener {
        void onExportEnd(int what, int rate, String info, String outputPath);
    }

    private final Context mContext;
    private final Listener mListener;

    public ExportTask(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
    }

    public void start(VirtualVideo video) {
        final String path = StoragePaths.newVideoFilePath();
        video.export(mContext, path, new VideoConfig(), new ExportListener() {
            @Override
            public void onExportStart() {
            }

            @Override
            public boolean onExporting(int progress, int max) {
                return true;
            }

            @Override
            public void onExportEnd(int result, int extra, String info) {
                if (mListener != null) {
                    mListener.onExportEnd(result, extra, info, path);
                }
            }
        });
    }
}
