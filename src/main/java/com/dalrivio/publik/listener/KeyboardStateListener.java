package com.dalrivio.publik.listener;

/**
 * Soft keyboard shown (true) or hidden (false), from SubtitleKeyboardListener.
 */
public interface KeyboardStateListener {
    void onKeyboardStateChanged(boolean state);
}
