package com.dalrivio.publik.listener;

/**
 * Timeline state of the editor: the selected track and the total length.
 */
public interface TimelineListener {
    void onTrackIndexChanged(int index);

    int getDurationSeconds();
}
