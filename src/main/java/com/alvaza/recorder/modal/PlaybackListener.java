package com.alvaza.recorder.modal;

/**
 * Hears the recording clock: speed, start and stop of the recording, and the position.
 */
public interface PlaybackListener {
    default void setSpeed(double speed) {
    }

    default void onRecordStateChange(boolean recording, boolean restart) {
    }

    /**
     * @param position seconds
     */
    default void onPosition(double position) {
    }

    default void setPlaying(boolean playing, boolean isStart) {
    }
}
