package com.dalrivio.lite;

import com.alvaza.VirtualVideo;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.fragment.callback.LookupChangeListener;

/**
 * Host of the template (AE) music editors: the music-album screen and the dewatermark screen.
 * The template list (MusicAEFragment) hands its pick here, and the panels drive the player.
 */
public interface MusicEditorHost extends LookupChangeListener {

    /**
     * A template was picked in the list; null drops the template.
     */
    void onTemplateSelected(AETemplateInfo template);

    void registerPlayerListener(EditorHost.PlayerListener listener);

    void unregisterPlayerListener(EditorHost.PlayerListener listener);

    boolean isPlaying();

    void seekTo(int ms);

    int getCurrentPosition();

    int getDuration();

    VirtualVideo getEditorVideo();

    VirtualVideo getSnapshotVideo();

    ExportConfiguration getExportConfig();

    void onBack();
}
