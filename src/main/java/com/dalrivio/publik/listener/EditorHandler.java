package com.dalrivio.publik.listener;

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
}
