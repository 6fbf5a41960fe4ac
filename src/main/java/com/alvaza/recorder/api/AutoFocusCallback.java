package com.alvaza.recorder.api;

/**
 * Result of a camera focus request.
 */
public interface AutoFocusCallback {
    void onAutoFocus(boolean success);
}
