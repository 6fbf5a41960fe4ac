package com.dalrivio.publik.tts;

/**
 * Play state of a voice preview.
 */
public interface TtsPlayListener {

    void onPlayStart();

    void onPlayStop();
}
