package com.dalrivio.publik.tts;

/**
 * Result of a dubbing (synthesis saved as audio).
 */
public interface TtsListener {

    void onSuccess();

    /**
     * code is one TtsErrorMapper knows.
     */
    void onError(int code);

    /**
     * A synthesis starts (true) or ends (false).
     */
    void onStateChanged(boolean isStart);
}
