package com.dalrivio.publik;

import android.widget.FrameLayout;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.publik.fragment.callback.LookupChangeListener;

/**
 * The editor screen as its panels see it: the preview player, the edited video and the
 * confirm/back of a panel. Times are in milliseconds. The panels call some of these under other
 * names; those forms lead to the same members.
 */
public interface EditorHost extends LookupChangeListener {

    void start();

    void pause();

    void stop();

    boolean isPlaying();

    void seekTo(int position);

    int getDuration();

    int getCurrentPosition();

    void registerPlayerListener(PlayerListener listener);

    void unregisterPlayerListener(PlayerListener listener);

    /**
     * The preview view.
     */
    VirtualVideoView getEditor();

    /**
     * The video the preview plays.
     */
    VirtualVideo getEditorVideo();

    /**
     * A copy of the edit for snapshots and thumbnails.
     */
    VirtualVideo getSnapshotVideo();

    FrameLayout getContainer();

    /**
     * Rebuilds the preview; true rebuilds only the music.
     */
    void reload(boolean onlyMusic);

    /**
     * The panel's change is kept.
     */
    void onSure();

    /**
     * The panel is left and its change dropped.
     */
    void onBack();

    void onCancel();

    boolean isMediaMute();

    void setRemoveMVMusic(boolean remove);

    ExportConfiguration getExportConfig();

    /**
     * The screen's export starts from a panel. Screens that export so override this.
     */
    default void onExport() {
    }

    /**
     * A loading state over the preview; type tells what loads. Screens that show one override
     * this and cancelLoading.
     */
    default void showLoading(int type) {
    }

    default void cancelLoading() {
    }

    default void hideLoading() {
        cancelLoading();
    }

    /**
     * The play menu over the preview gives way to a panel's own. Screens with one override this.
     */
    default void hidePlayMenu() {
    }

    /**
     * Where the edited section starts, in seconds. Screens that edit a section override this.
     */
    default void setSectionStartTime(float seconds) {
    }

    default void play() {
        start();
    }

    default void addPlayerListener(PlayerListener listener) {
        registerPlayerListener(listener);
    }

    default void setPlayerListener(PlayerListener listener) {
        registerPlayerListener(listener);
    }

    default void removePlayerListener(PlayerListener listener) {
        unregisterPlayerListener(listener);
    }

    default VirtualVideoView getPlayer() {
        return getEditor();
    }

    default VirtualVideoView getVideoView() {
        return getEditor();
    }

    default VirtualVideoView getEditorView() {
        return getEditor();
    }

    default VirtualVideoView getTimeline() {
        return getEditor();
    }

    default VirtualVideo getVirtualVideo() {
        return getEditorVideo();
    }

    default VirtualVideo getSubtitleEditor() {
        return getEditorVideo();
    }

    default void reloadAudio(boolean onlyMusic) {
        reload(onlyMusic);
    }

    /**
     * A panel changed what the preview shows; it is drawn again.
     */
    default void notifyChanged() {
        getEditor().refresh();
    }

    /**
     * A panel changed the timeline's items; the preview is rebuilt.
     */
    default void refreshTimeline() {
        reload(false);
    }

    default void confirm() {
        onSure();
    }

    default void confirmEdit() {
        onSure();
    }

    default void cancel() {
        onBack();
    }

    default void cancelEdit() {
        onBack();
    }

    default void exitEdit() {
        onBack();
    }

    /**
     * The original sound's mix factor was changed by a panel. Hosts that keep it override this.
     */
    default void onFactorChanged() {
    }

    /**
     * The preview got ready while a panel was open. Hosts that wait for it override this.
     */
    default void onPlayerPrepared() {
    }

    /**
     * The preview takes the aspect ratio (width / height). Hosts that crop to it override this.
     */
    default void setProportion(float ratio) {
    }

    default void onProportionConfirm() {
        onSure();
    }

    default void onProportionCancel() {
        onBack();
    }

    /**
     * Progress of the preview player. The player calls onPrepared, onProgress and onCompletion; a
     * panel overrides one form of each, the other forms are reached from those.
     */
    interface PlayerListener {

        default void onPrepared() {
            onStart();
            onPlayStart();
            onPlayerPrepared();
        }

        default void onProgress(int position, int duration) {
            onPositionChanged(position, duration);
            onPlayerProgress(position, duration);
        }

        default void onCompletion() {
            onCompleted();
            onComplete();
            onPlayEnd();
            onPlayerPaused();
        }

        default void onStart() {
        }

        default void onPlayStart() {
        }

        default void onPlayerPrepared() {
        }

        default void onPositionChanged(int position, int duration) {
        }

        default void onPlayerProgress(int position, int duration) {
        }

        default void onCompleted() {
        }

        default void onComplete() {
        }

        default void onPlayEnd() {
        }

        default void onPlayerPaused() {
        }

        /**
         * The host is going away.
         */
        default void release() {
        }
    }
}
