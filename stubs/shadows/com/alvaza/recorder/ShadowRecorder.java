// Robolectric shadow standing in for the native camera encoder / muxer behind
// com.alvaza.recorder.Recorder (the engine's .so is not built here). It keeps what the Java side
// hands over (features, frame and audio counts, recording / paused state) and writes no file.
// Like the real encoder it checks the licence when a recording starts: while
// com.alvaza.base.auth.AlvaZaAuth refuses the editor base, start answers the packed native error
// 401, which NativeErrorInfo turns into -401 "auth failed".
package com.alvaza.recorder;

import com.alvaza.base.auth.AlvaZaAuth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@Implements(value = Recorder.class, isInAndroidSdk = false)
public class ShadowRecorder {
    /**
     * Native errors are packed as -(line << 16 | errno); the line is where the check sits.
     */
    private static final int AUTH_CHECK_LINE = 1;
    private static final int NATIVE_AUTH_FAILED = 401;

    @RealObject
    private Recorder realRecorder;
    private final Map<Integer, Object> features = new HashMap<>();
    private boolean hardwareEncoding;
    private int type;
    private boolean recording;
    private boolean paused;
    private boolean transmitting;
    private int framesQueued;
    private int framesEncoded;
    private int audioFrames;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object recorderWeakReference, boolean hardwareEncoding, int type) {
        this.hardwareEncoding = hardwareEncoding;
        this.type = type;
        ReflectionHelpers.setField(realRecorder, "m_lNativeContext", 1L);
    }

    /**
     * Keeps the last value of each feature (1 flip + video, 2 audio, 3 HW, 4 orientation, 5 mute,
     * 6 music type, 7 frame rate, 8 music, 9 surface, 10 output file and speed).
     */
    @Implementation
    protected Object native_applyFeature(int feature, int type, int val, Object obj) {
        features.put(feature, obj != null ? obj : type);
        return null;
    }

    /**
     * @return 1 (queued) while recording with frames, else 0
     */
    @Implementation
    protected int native_setRecordFrames(Object[] frames, long ns) {
        if (!recording || frames == null || frames.length == 0) {
            return 0;
        }
        framesQueued++;
        return 1;
    }

    @Implementation
    protected void native_encodeFrames() {
        if (recording && !paused) {
            framesEncoded++;
        }
    }

    @Implementation
    protected int native_audioMixEncodeAndTransmit(int type, byte[] data, float rate, int len, int timer) {
        return countAudio(data != null ? data.length : 0);
    }

    @Implementation
    protected int audioEncodeAndTransmit(short[] data, int length) {
        return countAudio(length);
    }

    private int countAudio(int length) {
        if (!recording || length <= 0) {
            return 0;
        }
        audioFrames++;
        return length;
    }

    @Implementation
    protected int native_initializeTransmit(long eglContext) {
        transmitting = true;
        return 0;
    }

    @Implementation
    protected int uninitializeTransmit() {
        transmitting = false;
        return 0;
    }

    @Implementation
    protected int native_startRecord() {
        if (AlvaZaAuth.enableEditorBase() != 0) {
            return -((AUTH_CHECK_LINE << 16) | NATIVE_AUTH_FAILED);
        }
        recording = true;
        paused = false;
        return 1;
    }

    @Implementation
    protected int native_stopRecord() {
        if (!recording) {
            return -1;
        }
        recording = false;
        paused = false;
        return 1;
    }

    @Implementation
    protected int native_pauseRecord() {
        paused = true;
        return 0;
    }

    @Implementation
    protected int native_continueRecord() {
        paused = false;
        return 0;
    }

    @Implementation
    protected void native_release() {
        recording = false;
        ReflectionHelpers.setField(realRecorder, "m_lNativeContext", 0L);
    }

    /**
     * No file is encrypted here: 0, not encrypted.
     */
    @Implementation
    protected static int apiIsRDEncyptVideo(String path) {
        return 0;
    }

    /**
     * @return -1: encryption is not available
     */
    @Implementation
    protected static int apiRDVideoEncypt(String path) {
        return -1;
    }
}
