/*
 * Adapts a Recorder of type 2 to the IRecorderSourceCustom interface, so a caller that owns a
 * GLSurfaceView can feed audio and mark where each video frame's encoding begins and ends.
 * initialize stores the view and size, writes the size into the shared RecorderManager size config
 * and binds the native encoder to the EGL context current on the calling thread; setMusic then
 * configures music and starts recording. Once releaseRecorder has cleared the recorder, every
 * entry point returns false or does nothing. recycle queues the native teardown onto the GL thread
 * under the same lock that releaseRecorder takes.
 */
package com.alvaza.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;

import com.alvaza.internal.editor.SurfaceRenderer;
import com.alvaza.recorder.api.IRecorderSourceCustom;

class CustomRecorderSource implements IRecorderSourceCustom {
    private GLSurfaceView glView;
    private Recorder recorder;
    private int width;
    private int height;

    CustomRecorderSource(Context context) {
        recorder = new Recorder(context, 2);
    }

    /**
     * setupFeatures reads the video configuration from the global size config, so the size must be
     * written there first. setupFeatures returns early while recording, so a size change has no
     * effect mid-recording.
     */
    private void applySize() {
        if (recorder != null) {
            RecorderManager.getInstance().getSizeConfig()
                    .setVideoSize(width, height);
            recorder.setupFeatures((SurfaceRenderer) null);
        }
    }

    /**
     * Size and feature setup must reach native code before startRecord queues its start message;
     * startRecord throws RecorderRemoteException with code -4 if recording is already under way.
     */
    public void setMusic(String path, String accompanimentPath, double decVolume) throws RecorderRemoteException {
        if (this.recorder == null) {
            return;
        }
        applySize();
        recorder.setMusicFilter(path, accompanimentPath, decVolume);
        recorder.startRecord();
    }

    /**
     * Ready once initialize has bound the encoder to a GL view.
     */
    boolean isReady() {
        return recorder != null && glView != null;
    }

    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    @Override
    public boolean audioEncodeAndTransmit(byte[] arg0) {
        return recorder != null && recorder.isRecording()
                && recorder.audioEncode(arg0) >= 0;
    }

    @Override
    public boolean audioMixEncodeAndTransmit(int type, byte[] data, float rate,
                                             int len, int timer) {
        // A non-positive type is rejected here, because type 0 is what audioEncodeAndTransmit uses
        // for plain audio.
        return recorder != null && recorder.isRecording() && type > 0
                && recorder.audioMixEncode(type, data, rate, len, timer) >= 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public boolean initialize(GLSurfaceView glView, int width, int height) {
        this.glView = glView;
        this.width = width;
        this.height = height;
        applySize();
        if (recorder != null && glView != null) {
            recorder.initializeTransmit(EGL14.eglGetCurrentContext());
            recorder.setSize(width, height);
        }
        return true;
    }

    void releaseRecorder() {
        // Takes the same lock as the queued teardown in recycle, so release and
        // uninitializeTransmit never run on the recorder at the same time.
        synchronized (this) {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }

    @Override
    public void recycle() {
        if (glView != null) {
            // runs on the GL thread
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    synchronized (CustomRecorderSource.this) {
                        if (recorder != null) {
                            recorder.onRecordIdle();
                            recorder.uninitializeTransmit();
                        }
                    }
                }
            });
            // Cleared right away rather than after the queued event runs, so isReady turns false
            // while the teardown may still be pending.
            glView = null;
        }

    }

    public boolean stopRecording() {
        return recorder != null && recorder.requestStop(true);
    }

    @Override
    public boolean videoEncodeAndTransmitBegin() {
        return recorder != null && recorder.isRecording() && recorder.canPause();
    }

    @Override
    public boolean videoEncodeAndTransmitEnd() {
        if (recorder != null && recorder.isRecording()) {
            recorder.flush();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // elapsedRealtimeNanos exists only from API 17, hence the version guard; on older
                // devices no timestamp is set.
                recorder.setTimestamp(SystemClock.elapsedRealtimeNanos());
            }
            return true;
        }
        return false;
    }
}
