package com.dalrivio.lite;

import android.widget.FrameLayout;

import com.alvaza.VirtualVideo;
import com.alvaza.models.Scene;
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

    // The music album screen's own members; the other hosts keep these defaults.

    default void startPlay() {
    }

    default void pausePlay() {
    }

    default void stopPlay() {
    }

    default void onProgress(float progress) {
    }

    default void dismissLoading() {
    }

    default void startExport() {
    }

    default void removeMvMusic(boolean isMusic) {
    }

    default Scene getCurrentScene() {
        return null;
    }

    default FrameLayout getSubtitleLayout() {
        return null;
    }

    default boolean isDirectEdit() {
        return false;
    }

    /**
     * Forgets the filter picked but not yet confirmed.
     */
    default void resetFilterIndex() {
    }
}
