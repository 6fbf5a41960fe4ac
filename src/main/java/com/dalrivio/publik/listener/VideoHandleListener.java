package com.dalrivio.publik.listener;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;

/**
 * Access to the video the editor builds: the preview video, its view, and the video used for
 * export. rebuildVideo rebuilds the preview from the scenes.
 */
public interface VideoHandleListener {
    VirtualVideo getVirtualVideo();

    VirtualVideoView getVideoView2();

    VirtualVideo getExportVirtualVideo();

    void rebuildVideo(boolean param);
}
