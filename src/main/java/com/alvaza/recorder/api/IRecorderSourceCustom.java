package com.alvaza.recorder.api;

import android.opengl.GLSurfaceView;

/**
 * A recording source fed by the caller: GL frames from its own view, and raw audio.
 */
public interface IRecorderSourceCustom {
    /**
     * Binds the encoder to the EGL context of the calling GL thread.
     */
    boolean initialize(GLSurfaceView glView, int width, int height);

    boolean videoEncodeAndTransmitBegin();

    boolean videoEncodeAndTransmitEnd();

    boolean audioEncodeAndTransmit(byte[] data);

    boolean audioMixEncodeAndTransmit(int type, byte[] data, float rate, int len, int timer);

    void recycle();
}
