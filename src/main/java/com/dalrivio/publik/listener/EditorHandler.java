package com.dalrivio.publik.listener;

import android.widget.FrameLayout;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;

/**
 * Player side of a single-purpose editor screen: the player view and video, play state and
 * position. Times are in milliseconds.
 */
public interface EditorHandler {
    VirtualVideoView getPlayerView();

    VirtualVideo getEditorVideo();

    void play();

    void pause();

    void stop();

    boolean isPlaying();

    void seekTo(int time);

    int getCurrentPosition();

    int getDuration();

    void rebuildPreview(boolean isUser);

    void onRefresh();

    /**
     * The layer over the preview that holds the screen's words and marks.
     */
    FrameLayout getWordsContainer();

    void setTitleBarVisible(boolean visible);

    void setLandscape(boolean landscape);

    boolean isEditing();

    /**
     * The preview is built and ready to play.
     */
    void notifyReady();

    void onValueChanged(float value);

    void onIndexChanged(int index);
}
