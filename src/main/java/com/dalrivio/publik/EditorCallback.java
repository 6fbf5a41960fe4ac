package com.dalrivio.publik;

import android.widget.FrameLayout;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.models.EffectInfo;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.publik.utils.GraffitiListHolder;

import java.util.ArrayList;

/**
 * The full editor's side of {@link EditorHost} and {@link EditorHost2}: the editor names its members
 * its own way, and the host members the panels call lead to them.
 */
public interface EditorCallback extends EditorHost, EditorHost2 {

    void play();

    void pausePlayback();

    void stopPlayback();

    void seekToTime(int time);

    int getDurationSeconds();

    int getCurrentTime();

    void registerListener(PlayerListener listener);

    void unregisterListener(PlayerListener listener);

    VirtualVideoView getEditorView();

    VirtualVideo getExportVirtualVideo();

    FrameLayout getPreviewContainer();

    void rebuildVideo(boolean onlyMusic);

    void onEditSure();

    void onEditCancel();

    void setMvMusicEnabled(boolean enabled);

    ExportConfiguration getExportConfiguration();

    /**
     * Takes the new preview proportion (width / height).
     */
    void onPreviewSeek(float proportion);

    /**
     * Takes the mix factor of the media's own sound.
     */
    void onIndexChanged(int factor);

    GraffitiListHolder getGraffitiListHolder();

    int[] getPreviewViewSize();

    int getExportMode();

    void setExportModeValue(int mode);

    ArrayList<EffectInfo> getEffectInfos();

    @Override
    default void start() {
        play();
    }

    @Override
    default void pause() {
        pausePlayback();
    }

    @Override
    default void stop() {
        stopPlayback();
    }

    @Override
    default void seekTo(int position) {
        seekToTime(position);
    }

    @Override
    default int getDuration() {
        return getDurationSeconds();
    }

    @Override
    default int getCurrentPosition() {
        return getCurrentTime();
    }

    @Override
    default void registerPlayerListener(PlayerListener listener) {
        registerListener(listener);
    }

    @Override
    default void unregisterPlayerListener(PlayerListener listener) {
        unregisterListener(listener);
    }

    @Override
    default VirtualVideoView getEditor() {
        return getEditorView();
    }

    @Override
    default VirtualVideo getSnapshotVideo() {
        return getExportVirtualVideo();
    }

    @Override
    default FrameLayout getContainer() {
        return getPreviewContainer();
    }

    @Override
    default void reload(boolean onlyMusic) {
        rebuildVideo(onlyMusic);
    }

    @Override
    default void onSure() {
        onEditSure();
    }

    @Override
    default void onBack() {
        onEditCancel();
    }

    @Override
    default void onCancel() {
        onEditCancel();
    }

    /**
     * The doodle panel ends with these: its list saved (refreshTimeline) or put back
     * (notifyChanged).
     */
    @Override
    default void refreshTimeline() {
        onEditSure();
    }

    @Override
    default void notifyChanged() {
        onEditCancel();
    }

    @Override
    default void setRemoveMVMusic(boolean remove) {
        setMvMusicEnabled(remove);
    }

    @Override
    default ExportConfiguration getExportConfig() {
        return getExportConfiguration();
    }

    @Override
    default void setProportion(float ratio) {
        onPreviewSeek(ratio);
    }

    /**
     * The panel's own buttons leave it as the editor's do.
     */
    @Override
    default void exitFilter() {
        onEditCancel();
    }

    @Override
    default void confirmFilter() {
        onEditSure();
    }

    /**
     * The editor's filter is the one the panel hands to changeFilterLookup ("none" included), so
     * there is nothing more to take off or reset.
     */
    @Override
    default void removeFilter() {
    }

    @Override
    default void resetFilter() {
    }
}
