/*
 * Handles Recorder callbacks for a ScreenRecorder, reading and writing its package-visible state
 * directly. When the recorder's texture is ready, it wraps it in a SurfaceTexture and Surface,
 * mirrors the screen into a virtual display sized to the clip or video dimensions, and starts
 * recording. FrameAvailableListener then sets frameReady, and each segment event latches the
 * newest frame and queues it with a timestamp. Failures stop the recording and reach the capture
 * callback, start success records the start time and applies the filter, and stop passes the
 * output paths to the state listener.
 */
package com.welnelin.screen;

import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Surface;

import com.alvaza.base.lib.utils.LogUtil;

class RecordEventHandler implements Recorder.Listener{
    final ScreenRecorder screenRecorder;
    private long startNanos;
    boolean frameReady ;
    SurfaceTexture surfaceTexture;
    float[] transformMatrix ;
    private Surface surface;

    RecordEventHandler(ScreenRecorder screenRecorder) {
        this.screenRecorder = screenRecorder;
        frameReady = false;
        transformMatrix= new float[16];
    }

    @Override
    public void onSegmentReady() {
        // Locks the ScreenRecorder, as FrameAvailableListener does when setting frameReady; the
        // flag is cleared whether or not a frame was queued, so one segment event queues at most
        // one frame.
        synchronized (screenRecorder) {
            if (frameReady && !screenRecorder.stopping) {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(transformMatrix);
                // Timestamps are nanoseconds since the virtual display was created in
                // onTextureReady.
                screenRecorder.recorder.queueVideoFrame(System.nanoTime() - startNanos, transformMatrix);
                if (screenRecorder.recordListener != null) {
                    if (screenRecorder.recorder.isRecording()) {
                        // Adds time banked by earlier pauses to the time since the last start or
                        // resume; 5000 ms banked plus 2000 ms since resuming reports 7000.
                        long elapsed = (screenRecorder.elapsedMs + System.currentTimeMillis() - screenRecorder.startTimeMs);
                        screenRecorder.recordListener.onGetRecordStatus((int) elapsed);
                    }
                }
            }
            frameReady = false;
        }
    }

    @Override
    public void onTextureReady(int texture) {
        screenRecorder.stopping = false;
        screenRecorder.ready =true;
        surfaceTexture = new SurfaceTexture(texture);
        screenRecorder.recorder.setTextureId(texture);
        int w, h;
        // With a clip, the display captures at full screen size and the recorder's clip rect
        // selects the region; otherwise it renders straight at the video size.
        if (screenRecorder.clipEnabled) {
            w =  screenRecorder.screenWidth;
            h = screenRecorder.screenHeight;
        } else {
            w = screenRecorder.videoWidth;
            h = screenRecorder.videoHeight;
        }
        surfaceTexture.setDefaultBufferSize(w, h);
        frameReady = false;
        surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(this));
        // Releases the Surface from any earlier texture before making a new one.
        if (surface != null) {
            surface.release();
        }
        surface = new Surface(surfaceTexture);
        screenRecorder.virtualDisplay = screenRecorder.projection.createVirtualDisplay("ScreenRecord",
                w, h, screenRecorder.screenDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        // Recording and the first segment event start only when the display was created; otherwise
        // the new Surface is released.
        if (screenRecorder.virtualDisplay != null) {
            startNanos = System.nanoTime();
            screenRecorder.recorder.setRecording(true);
            screenRecorder.recorder.postSegmentReady();
        } else {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onRecordFailed( boolean fatal, final int code, final String msg) {
        Log.e("LLScreen", "onFailed: "+fatal+" code:"+code+" msg："+msg);
        screenRecorder.ready =false;
        // Stops the pipeline first. Fatal errors then call onPush directly, while other errors
        // post onError to the handler created in startPipeline.
        screenRecorder.stopRecording(true, false);
        if (fatal) {
            if (screenRecorder.recordListener != null){
                screenRecorder.recordListener.onPush();
            }
        } else {
            if (screenRecorder.recordListener != null){
                screenRecorder.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        screenRecorder.recordListener.onError(code, msg);
                    }
                });
            }
        }
    }

    @Override
    public void onStartSuccess() {
        LogUtil.i("LLScreen", "onRecordStart: " +this);
        screenRecorder.startTimeMs = System.currentTimeMillis();
        screenRecorder.ready =true;
        screenRecorder.recorder.setMusicFilter(screenRecorder.filterType);
        if (screenRecorder.recordListener != null){
            screenRecorder.recordListener.onBegin();
        }

    }

    @Override
    public void onStopped() {
        if (screenRecorder.stateListener != null) {
            screenRecorder.stateListener.onSuccess(screenRecorder.recorder.getOutputPaths());
        }
    }
}
