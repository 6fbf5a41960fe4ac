/*
 * Drives a camera preview drawn through a GL view, and on top of it takes still shots and records
 * audio with video. Opening, switching, drawing and closing the camera all run as messages on a
 * private HandlerThread. The renderer callbacks set up in onCreateRenderer feed surface-size,
 * snapshot and texture events back into that queue. The expected order is: the renderer applies a
 * size, EVENT_START_PREVIEW marks the preview ready, scheduleRefresh opens the camera, and each
 * camera frame then posts EVENT_DRAW_FRAME. Shots are queued under shotLock, held back for mirror
 * requests until focus ends, taken by the renderer's snapshot listener and encoded on a pool
 * thread; recording pairs the Recorder with an AudioRecordThread that pushes PCM through
 * onAudioData.
 */
package com.alvaza.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;

import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.internal.editor.SurfaceRenderer;
import com.alvaza.internal.editor.utils.Logger;
import com.alvaza.internal.view.GL2ViewBase;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.recorder.api.AutoFocusCallback;
import com.alvaza.recorder.api.ICameraZoomHandler;
import com.alvaza.recorder.api.IRecorderTextureCallBackEx;
import com.alvaza.recorder.api.RecorderAEFragmentCtrl;
import com.alvaza.recorder.api.RecorderBlendEffectCtrl;
import com.alvaza.recorder.api.RecorderFilterEffectCtrl;
import com.alvaza.recorder.api.RecorderMediaObjectCtrl;
import com.alvaza.recorder.api.ShotPictureCallBack;
import com.alvaza.recorder.modal.CameraMedia;
import com.alvaza.recorder.modal.VideoConfiguration;
import com.alvaza.recorder.modal.VisualGroup;
import com.alvaza.recorder.modal.PreviewVisual;
import com.alvaza.recorder.utils.CameraUtils;
import com.alvaza.recorder.utils.FocusUtils;
import com.alvaza.recorder.utils.RecorderLog;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.aefragment.StorageInitializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * openCamera is called only from handleMessage, so the camera is opened on the handler thread and
 * its preview callbacks arrive there. onPreviewFrame and the EVENT_DRAW_FRAME case both touch
 * frameDelay and frameCallbackPaused inside synchronized(this).
 */
class RecorderPreview extends GL2ViewBase implements Camera.PreviewCallback, Handler.Callback, AudioRecordThread.AudioRecordListener {

    /**
     * These are message codes dispatched by handleMessage, and the values only need to be
     * distinct. EVENT_SET_VISUAL_ENABLED carries its on/off flag in arg1.
     */
    private static final int EVENT_OPEN_CAMERA = 2;
    private static final int EVENT_DRAW_FRAME = 4;
    private static final int EVENT_SWITCH_CAMERA = 3;
    private static final int EVENT_START_PREVIEW = 1;
    private static final int EVENT_SET_VISUAL_ENABLED = 5;
    private static final int EVENT_PRE_RESUME = 6;
    private static final int EVENT_RESUME = 7;

    /**
     * Posted by scheduleRelease, so the camera is released on the handler thread after whatever
     * message is already running there.
     */
    private static final int EVENT_CLOSE = 8;

    /**
     * Holds the render layers, visual filter, blend group and surface texture of the preview; most
     * public effect methods delegate to it once previewReady is true.
     */
    private final RecorderPreviewUtil previewUtil;
    /**
     * Null when simulated recording is enabled at construction; the simulation branches in
     * startRecord and startRecording never reach it.
     */
    private Recorder recorder;
    /**
     * Assigned in onCreateRenderer and set back to null by release.
     */
    private SurfaceRenderer renderer;
    /**
     * Taken from previewUtil once the renderer applies a size. The camera streams into it, and the
     * custom event handler reads its transform matrix.
     */
    private SurfaceTexture surfaceTexture;

    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    /**
     * Changed through setDisplayOrientation only while not recording; getDisplayRotation derives
     * the recorder orientation from it.
     */
    private int displayOrientation;
    /**
     * Index passed to Camera.open. It stays 0 or 1, because cameraCount caps the count at two and
     * switching wraps modulo that count.
     */
    private int cameraId;
    private ICameraZoomHandler zoomHandler;
    /**
     * Kept even while no camera is open, so configureCameraParams writes it again after every open
     * or switch.
     */
    private boolean flashOn;
    /**
     * Volatile because switchCamera sets it on the caller's thread and openCamera clears it on the
     * handler thread, whether the open succeeds or fails. A second switch is refused until then.
     */
    private volatile boolean switching;

    /**
     * Guards shotRequest and shotRequested across the request methods, the focus callbacks and the
     * renderer's frame and snapshot callbacks.
     */
    private final Object shotLock = new Object();
    /**
     * Stays true from a request until processShot finishes on the pool thread. A new request is
     * refused while the previous picture is still being written, even though shotRequest is
     * cleared earlier.
     */
    private boolean shotRequested;
    private ShotRequest shotRequest;

    /**
     * Set when startRecord runs before the camera is previewing; openCamera then starts audio and
     * the recorder right after startPreview.
     */
    private boolean audioStartPending;
    private AudioRecordThread audioThread;

    /**
     * True only between a successful startPreview in openCamera and closeCamera; closeCamera does
     * nothing while it is false.
     */
    private boolean previewRunning;
    /**
     * Set by a successful EVENT_START_PREVIEW and cleared on every renderer size change. While it
     * is false, the effect and layer methods return null or false.
     */
    private boolean previewReady;

    /**
     * Non-zero only after an effect, fragment or media object is added, and then it is 100 ms.
     * EVENT_DRAW_FRAME resets it to 0, so only the next draw is delayed.
     */
    private int frameDelay;   // 预览帧渲染间隔
    /**
     * Makes openCamera report notifyPrepared once per successful EVENT_START_PREVIEW. It is
     * cleared on a size change, so a camera reopened mid-resize does not report.
     */
    private boolean previewStartPending;
    private boolean frameCallbackPaused;   //暂停帧回调

    /**
     * Created lazily by getCameraMedia, and reset by restartPreview before previewUtil sets up the
     * camera with it again.
     */
    private CameraMedia cameraMedia;

    /**
     * The hash code gives each instance's thread its own name; release quits and joins the thread
     * and then nulls this field.
     */
    private HandlerThread handlerThread = new HandlerThread("RecorderPThread-" + hashCode());
    private final Handler handler;

    public RecorderPreview(Context context) {
        super(context);
        // The thread must be running before getLooper, because the Handler built next binds to
        // that Looper and handles messages through this class.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        if (!getConfig().isEnableSimulateRecord()) {
            recorder = new Recorder(context, RecorderManager.getInstance().getState());
            // Any record event, whatever its code or message, stops and drops the audio thread, so
            // audio capture ends with every recorder state report.
            recorder.setListener(new Recorder.RecordListener() {
                @Override
                public void onRecordEvent(int event, String msg) {
                    if (audioThread != null) {
                        audioThread.stopCapture();
                        audioThread = null;
                    }
                }
            });
        }
        previewUtil = new RecorderPreviewUtil(getContext(), RecorderPreview.this.renderer, recorder, handler);
    }

    /**
     * Unmutes, enables video and then takes one of two paths. If an audio config exists and no
     * thread is running, it creates an AudioRecordThread and calls startRecord; if a running
     * thread already exists, it only calls startRecord again. With no audio config and no thread,
     * neither path runs and only the pending flag is cleared.
     */
    private void startAudioRecord() {
        if (recorder == null) {
            return;
        }
        recorder.setMuted(false);
        recorder.setVideoEnabled(true);
        if (RecorderManager.getInstance().getSizeConfig().getAudioConfig() != null && audioThread == null) {
            try {
                audioThread = new AudioRecordThread(RecorderManager.getInstance().getSizeConfig().getAudioConfig(), this);
                audioThread.startCapture();
                recorder.startRecord();
            } catch (Exception e) {
                recorder.setVideoEnabled(false);
                recorder.requestStop(false);
                audioThread = null;
                RecorderManager.getInstance().notifyRecordFailed(-3, "Audio recorder start failed," + e.getMessage());
                RecorderLog.printError(e);
            }
        } else if (audioThread != null && audioThread.isRunning()) {
            try {
                recorder.startRecord();
            } catch (RecorderRemoteException e) {
                RecorderManager.getInstance().notifyRecordFailed(-4, "Audio recorder start failed," + e.getMessage());
            }
        }
        // Cleared on every path, so a later reopen in openCamera does not start audio a second
        // time.
        audioStartPending = false;
    }

    @SuppressLint("WrongThread")
    private void processShot(final ShotRequest request, final Bitmap bitmap) {
        Bitmap bitmap2 = null, bmp = bitmap;
        try {
            // Rotating 180 degrees about the centre maps (x, y) to (w−x, h−y); scaling by (−1, 1)
            // gives (x−w, h−y); translating by w gives (x, h−y). The net effect is a vertical
            // flip, so for a 100-pixel-tall bitmap, row 0 becomes row 99.
            Matrix m = new Matrix();
            m.postRotate(180, (float) bmp.getWidth() / 2, (float) bmp.getHeight() / 2);
            m.postScale(-1, 1);
            m.postTranslate(bmp.getWidth(), 0);

            bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            // The source is recycled once the flipped copy exists; from here bmp is the only live
            // image.
            bitmap.recycle();

            // The callback takes ownership of bmp. In finally, bitmap2 is still null, and the
            // second check needs a null callback, so bmp is not recycled.
            if (request.shotCallback != null) {
                request.shotCallback.onShotPicture(bmp);
                return;
            }

            // onShotBitmap fills width and height from the bitmap when the request gave 0. This
            // branch therefore runs only when the caller asked for a different size.
            if (request.width != bmp.getWidth() || request.height != bmp.getHeight()) {
                // output center crop.
                bitmap2 = Bitmap.createBitmap(request.width, request.height, bmp.getConfig());
                Canvas c = new Canvas(bitmap2);
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setFilterBitmap(true);

                Rect rect = new Rect();
                var ratio = (float) bitmap2.getWidth() / bitmap2.getHeight();
                // The target ratio, for example 1.0 for a 720x720 output, and the source size go
                // to fixClipRect, which fills rect. That source region is then scaled into the
                // whole output.
                MiscUtils.fixClipRect(ratio, bmp.getWidth(), bmp.getHeight(), rect);

                c.drawBitmap(bmp, rect, new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight()), p);
            } else
                bitmap2 = bmp;

            // The stream is closed in its own finally so a failed compress still closes the file;
            // the error itself still reaches the outer catch and reports -7.
            FileOutputStream out = new FileOutputStream(request.filePath);
            try {
                bitmap2.compress(Bitmap.CompressFormat.JPEG, request.quality, out);
            } finally {
                out.close();
            }

            RecorderManager.getInstance().notifyScreenShot(1, request.filePath);
        } catch (Exception | OutOfMemoryError e) {
            if (request.shotCallback != null)
                request.shotCallback.onShotFailed(-7, e.getMessage());
            else
                RecorderManager.getInstance().notifyScreenShot(-7, e.getMessage());
        } finally {
            // bitmap2 is either the cropped copy or the same object as bmp.
            if (bitmap2 != null) {
                try {
                    bitmap2.recycle();
                } catch (Exception ignored) {
                }
            }
            // bmp is recycled only when a separate crop was made. When bitmap2 is bmp it was
            // recycled just above, and with a callback the bitmap belongs to the caller.
            if (null == request.shotCallback && bmp != null && bitmap2 != null && bitmap2 != bmp) {
                try {
                    bmp.recycle();
                } catch (Exception ignored) {
                }
            }
            // next request.
            shotRequest = null;
            // Reached after the picture is written or has failed, which lets requestShot and
            // requestFileShot accept the next request.
            shotRequested = false;
        }
    }

    /**
     * Called from the autofocus callbacks, from the 2-second fallback, and directly when no focus
     * is possible. Marking a mirror request captured lets onBeforeFrame and the snapshot listener
     * accept the next frame; once the request is gone, the call has no effect.
     */
    private void onFocusDone() {
        synchronized (shotLock) {
            if (shotRequest != null) {
                if (shotRequest.mirror)
                    shotRequest.captured = true;
            }
        }
    }

    @SuppressLint("NewApi")
    private boolean configureCameraParams() {
        if (camera == null) {
            Logger.d("RecorderCore(Preview)", "The Camera is closed the time!");
            return false;
        }
        try {
            Camera.Parameters param = camera.getParameters();
            // The camera API counts preview frame rates in thousandths, so 30 fps becomes 30000.
            CameraUtils.setPreviewFrameRate(param, getConfig().getPreviewFrameRate() * 1000);

            //对焦模式
            List<String> focusModes = param.getSupportedFocusModes();
            // Continuous video focus is preferred. focusAt's plain autoFocus path runs only when
            // the chosen mode ends up FOCUS_MODE_AUTO.
            if (CameraUtils.isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, focusModes)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (CameraUtils.isSupported(Camera.Parameters.FOCUS_MODE_AUTO, focusModes)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            param.setRecordingHint(RecorderManager.getInstance().getSizeConfig().isEnableRecordingHint());
            param.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

            if (isFrontFacing()) {
                // This key returns the supported metering options as a string. Spot metering is
                // set only when that string mentions it, and only for the front camera.
                String auto = param.get("auto-exposure-values");
                if (auto != null && auto.contains("spot-metering"))
                    param.set("auto-exposure", "spot-metering");
            }
            // The zoom handler's current value is written into each freshly opened camera.
            if (param.isZoomSupported() && zoomHandler != null) {
                param.setZoom(zoomHandler.getZoomValue());
            }
            // 设置闪光灯的模式
            if (CameraUtils.isSupported(Camera.Parameters.FLASH_MODE_TORCH, param.getSupportedFlashModes()))
                param.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);

            // Flash is written from flashOn whenever torch is supported, so a torch turned on
            // earlier stays on after a reopen or a camera switch.
            if (getConfig().isToggleVideoStabilization())
                param.setVideoStabilization(true);

            CameraUtils.setExposureCompensation(camera, getConfig().getExposureCompensation());

            camera.setParameters(param);
            return true;
        } catch (Exception e) {
            RecorderLog.error("setCameraParameters->" + e.getMessage() + "..");
        }
        return false;
    }

    /**
     * Does nothing until the preview is ready. In manager state 3 no camera is opened and a draw
     * is requested instead. Otherwise any queued open is removed first, so repeated calls collapse
     * into a single openCamera.
     */
    private void scheduleRefresh() {
        if (previewReady) {
            if (RecorderManager.getInstance().getState() == 3) {
                handler.sendEmptyMessage(EVENT_DRAW_FRAME);
            } else {
                handler.removeMessages(EVENT_OPEN_CAMERA);
                handler.obtainMessage(EVENT_OPEN_CAMERA).sendToTarget();
            }
        }
    }

    /**
     * Clamps the device count into the range 1 to 2: zero cameras gives 1 and three cameras give
     * 2, so a switch only ever alternates between ids 0 and 1.
     */
    private int cameraCount() {
        return Math.max(1, Math.min(2, Camera.getNumberOfCameras()));
    }

    /**
     * Removes pending draws and closes first, so however often this runs, at most one EVENT_CLOSE
     * is queued.
     */
    private void scheduleRelease() {
        handler.removeMessages(RecorderPreview.EVENT_DRAW_FRAME);
        handler.removeMessages(RecorderPreview.EVENT_CLOSE);
        handler.obtainMessage(EVENT_CLOSE).sendToTarget();
    }

    /**
     * Synchronized with openCamera. The preview is stopped and the texture and both callbacks
     * detached before release, so no frame callback reaches the released camera. A camera that is
     * open but not previewing is left untouched.
     */
    private synchronized void closeCamera() {
        if (previewRunning && camera != null) {
            camera.stopPreview();
            try {
                camera.setPreviewTexture(null);
            } catch (IOException ignored) {
            }
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            previewRunning = false;
            camera.release();
            camera = null;
        }
    }

    /**
     * Needs an open camera. It picks a supported preview size and writes it both to the camera and
     * to the VideoConfiguration, which later supplies the frame size in onPreviewFrame. The normal
     * path seeds a Camera.Size with the configured size, passes it to the helper, and reads width
     * and height back. Auto-clip uses the display rotation and preview ratio, but is skipped while
     * the recording hint is enabled.
     */
    private void preparePreview() {
        int rotate = CameraUtils.getDisplayRotation(getContext(), cameraId);
        try {
            Camera.Parameters param = camera.getParameters();
            if (getConfig().isEnableLowPreview()) {
                RecorderManager.IntPair p = CameraUtils.getLowPreviewSize(camera, param.getSupportedPreviewSizes());
                param.setPreviewSize(p.first, p.second);
                getConfig().getVideoConfiguration().setSize(p.first, p.second);
            } else {

                Camera.Size size = camera.new Size(getConfig().getVideoConfiguration().getWidth(), getConfig().getVideoConfiguration().getHeight());
                if (getConfig().isEnableCameraAutoClip() && !getConfig().isEnableRecordingHint())
                    CameraUtils.chooseClipPreviewSize(getConfig().getPreviewRatio(), rotate, size, param.getSupportedPreviewSizes());
                else
                    CameraUtils.choosePreviewSize(size, param.getSupportedPreviewSizes());
                getConfig().getVideoConfiguration().setSize(size.width, size.height);
                param.setPreviewSize(size.width, size.height);
            }
            camera.setParameters(param);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("RecorderCore(Preview)", "preparePreview->" + e.getMessage());
            // The fallback makes the same low-preview or nearest-size choice, seeded with 640x480.
            // Here a null low-preview result falls through to the nearest size instead of failing.
            Camera.Size size = camera.new Size(640, 480);
            Camera.Parameters param = camera.getParameters();
            if (getConfig().isEnableLowPreview()) {
                RecorderManager.IntPair p = CameraUtils.getLowPreviewSize(camera, param.getSupportedPreviewSizes());
                if (p != null) {
                    param.setPreviewSize(p.first, p.second);
                    getConfig().getVideoConfiguration().setSize(p.first, p.second);
                } else {
                    CameraUtils.choosePreviewSize(size, param.getSupportedPreviewSizes());
                    param.setPreviewSize(size.width, size.height);
                    getConfig().getVideoConfiguration().setSize(size.width, size.height);
                }
            } else {
                CameraUtils.choosePreviewSize(size, param.getSupportedPreviewSizes());
                param.setPreviewSize(size.width, size.height);
                getConfig().getVideoConfiguration().setSize(size.width, size.height);
            }
            camera.setParameters(param);
        }
        // Runs after either path, so the facing flag matches the camera just opened.
        updateVideoFacing(cameraId);
    }

    /**
     * Stores the facing of the given camera id in the config. isFrontFacing reads only this flag,
     * so it can describe a camera about to open rather than the current one.
     */
    private void updateVideoFacing(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        getConfig().getVideoConfiguration().setFrontFacing(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Ends any recording through startRecording, which asks the recorder to stop. Then it drops
     * every queued message and runnable and queues a single close, so no earlier draw or open runs
     * afterwards.
     */
    private synchronized void stopCapture() {
        if (isCaptureBusy())
            startRecording();
        this.handler.removeCallbacksAndMessages(null);
        scheduleRelease();
    }

    /**
     * Caps the renderer size at the smallest of: the larger screen side, 1280, getMaxSize and
     * getMaxSide. For a 1080x2400 screen with getMaxSize 1920 and getMaxSide 1080: max gives 2400,
     * min(1920, min(2400, 1280)) gives 1280, and min(1080, 1280) gives 1080.
     */
    private void applyMaxSize() {
        int size = Math.max(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
        //取小，
        size = Math.min(getConfig().getMaxSize(), Math.min(size, 1280));
        size = Math.min(getConfig().getMaxSide(), size);
        this.renderer.setMaxSize(size);
    }

    private RecorderSizeConfig getConfig() {
        return RecorderManager.getInstance().getSizeConfig();
    }

    /**
     * Runs on the handler thread for EVENT_OPEN_CAMERA and EVENT_SWITCH_CAMERA. Size and
     * parameters are set before the texture and startPreview; zoom is initialized after the
     * parameters; focus, pending audio and previewUtil's camera setup follow the started preview.
     * Any exception releases the camera, reports camera event -2 and clears switching.
     */
    private synchronized void openCamera() {
        try {
            camera = Camera.open(cameraId);
            if (camera == null)
                return;

            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (zoomHandler != null) {
                zoomHandler.setMainCamera(camera);
            }
            preparePreview();
            configureCameraParams();
            if (zoomHandler != null) {
                zoomHandler.initializeZoom();
            }

            int rotate = CameraUtils.getDisplayRotation(getContext(), cameraId);
            try {
                camera.setPreviewTexture(surfaceTexture);
                camera.setPreviewCallback(this);
            } catch (IOException ex) {
                ex.printStackTrace();
                // Rethrown so the outer catch releases the camera and reports the failure.
                throw ex;
            }
            camera.startPreview();
            focusCenter();
            // Set only after startPreview has returned, which is the condition closeCamera needs
            // before it will close this camera.
            previewRunning = true;
            switching = false;
            // Auto start audio.
            if (audioStartPending) {
                startAudioRecord();
            }
            previewUtil.setupCamera(rotate, cameraMedia);

            String cameraMsg = String.format(Locale.getDefault(), "Use camera %d ,facing front:%s", cameraId, isFrontFacing());
            // Only the first open after the preview becomes ready reports notifyPrepared; later
            // reopens and switches report only the camera event below. A failed feature check
            // reports -401 with no texture.
            if (previewStartPending) {
                if (RecorderManager.checkFeature())
                    RecorderManager.getInstance().notifyPrepared(1, cameraMsg, surfaceTexture);
                else
                    RecorderManager.getInstance().notifyPrepared(-401, "Auth failed", null);
                previewStartPending = false;
            }
            // Texture callbacks of the extended type also learn the preview size and the display
            // rotation used for this camera.
            if (RecorderManager.getInstance().getTextureCallback() instanceof IRecorderTextureCallBackEx) {
                ((IRecorderTextureCallBackEx) RecorderManager.getInstance().getTextureCallback()).onGetCameraPreviewSize(getConfig().getPreviewWidth(), getConfig().getPreviewHeight(), rotate);
            }
            RecorderManager.getInstance().notifyCameraEvent(1, cameraMsg);
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
            RecorderManager.getInstance().notifyCameraEvent(-2, e.getMessage());
            Logger.e("RecorderCore(Preview)", "Camera open failed," + e.getMessage());
            e.printStackTrace();
            switching = false;
        }
    }

    /**
     * Posts arg1 1, which handleMessage turns into previewUtil.setActive(true); startRecording
     * posts the same code with arg1 0.
     */
    public void startRecordingPreview() {
        handler.obtainMessage(EVENT_SET_VISUAL_ENABLED, 1, 0).sendToTarget();
    }

    /**
     * Like isFilterReady and isEffectsReady, it returns false before the preview is ready and
     * otherwise returns what clear() on its layer returns.
     */
    public boolean isVisualReady() {
        if (previewUtil == null || !previewReady)
            return false;
        return previewUtil.getLayerX().clear();
    }

    public int getRecordState() {
        if (recorder != null)
            return recorder.getState();
        return -1;
    }

    /**
     * Cancels pending draws and, when includeFilterVisual is true, stops onPreviewFrame from
     * posting more. If a visual group exists, it is hidden, the camera media reset, and
     * previewUtil's camera setup redone on the handler thread with the current rotation. Returns
     * whether the render layer cleared its controllers.
     */
    public synchronized boolean restartPreview(boolean includeFilterVisual) {
        if (previewUtil == null || !previewReady)
            return false;
        handler.removeMessages(EVENT_DRAW_FRAME);
        frameCallbackPaused = includeFilterVisual;
        VisualGroup group = previewUtil.getVisualFilter().getGroup();
        if (group != null) {
            group.setVisible(false);
            if (cameraMedia != null)
                cameraMedia.reset();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int rotate = CameraUtils.getDisplayRotation(getContext(), cameraId);
                    previewUtil.setupCamera(rotate, cameraMedia);
                }
            });
        }
        return previewUtil.getRenderLayer().clearControllers();
    }

    public boolean isFilterReady() {
        if (previewUtil == null || !previewReady)
            return false;
        return previewUtil.getCameraLayer().clear();
    }

    /**
     * Returns true when recording must wait. In state 3 it waits for the preview to be ready; in
     * other states it waits until the preview is ready and the camera running; in both it also
     * waits while the recorder is starting. startRecord then only sets audioStartPending.
     */
    public boolean canStartRecording() {
        boolean ready = false;
        if (RecorderManager.getInstance().getState() == 3) {
            if (!previewReady)
                ready = true;
            else if (recorder != null && recorder.isStarting())
                ready = true;
        } else {
            if (!previewReady || !previewRunning)
                ready = true;
            else if (recorder != null && recorder.isStarting())
                ready = true;
        }
        return ready;
    }

    public void initPreview() {
        previewUtil.setupWatermark(getContext());
    }

    /**
     * @return 相机的角度
     */
    public int getDisplayRotation() {
        // Quarter turns are swapped with their opposite: 90 gives 270 and 270 gives 90, while 0
        // and 180 pass through. A negative −90 stays −90 after % 360, then +180 gives 90.
        var rotate = displayOrientation % 360;
        if (rotate % 180 != 0) {
            rotate += 180;
            rotate %= 360;
        }
        return rotate;
    }

    /**
     * Re-enables frame callbacks and sets frameDelay to 100, so the next camera frame schedules
     * its draw 100 ms later; addBlendEffect and addMediaObject do the same, while addFilterEffect
     * leaves scheduling unchanged. Returns null before the preview is ready.
     */
    public synchronized RecorderAEFragmentCtrl addAEFragment(AEFragmentInfo info, RecorderAEFragmentCtrl.Parameters parameters) {
        if (previewUtil == null || !previewReady)
            return null;
        frameCallbackPaused = false;
        handler.removeMessages(EVENT_DRAW_FRAME);
        frameDelay = 100;
        return previewUtil.getRenderLayer().getOrCreateController(getContext(), info, parameters);
    }

    public RecorderBlendEffectCtrl addBlendEffect(BlendEffectObject blend) {
        if (previewUtil == null || !previewReady)
            return null;
        frameCallbackPaused = false;
        handler.removeMessages(EVENT_DRAW_FRAME);
        frameDelay = 100;
        return previewUtil.getBlendGroup().getOrCreateEffect(blend);
    }

    public RecorderFilterEffectCtrl addFilterEffect(EffectInfo info, int duration) {
        if (previewUtil == null || !previewReady)
            return null;
        return previewUtil.getCameraLayer().createEffect(info, duration);
    }

    public RecorderMediaObjectCtrl addMediaObject(MediaObject mediaObject, boolean overlay) {
        if (previewUtil == null || !previewReady)
            return null;
        frameCallbackPaused = false;
        handler.removeMessages(EVENT_DRAW_FRAME);
        frameDelay = 100;
        return previewUtil.getLayerX().getOrCreate(mediaObject, overlay);
    }

    public void setPreviewRate(float rate) {
        if (previewUtil != null) {
            previewUtil.getVisualFilter().setFilterIntensity(rate);
        }
    }

    /**
     * Changes only while a recorder exists and is not recording, so the orientation handed to the
     * recorder in startRecord holds for the whole recording. In simulation, where the recorder is
     * null, it is never updated.
     */
    public void setDisplayOrientation(int orientation) {
        if (recorder != null && !recorder.isRecording())
            if (this.displayOrientation != orientation)
                this.displayOrientation = orientation;
    }

    public void onTimeUpdate(int vetaId, int duration, double position) {

    }

    /**
     * 处理截取到的预览帧
     */
    void onShotBitmap(final Bitmap bitmap) {
        // Called by the snapshot listener while it holds shotLock. A width or height of 0 means
        // the frame size is used, which also makes processShot skip the crop. The request is kept
        // in a local before the field is cleared.
        final RecorderPreview.ShotRequest request = shotRequest;
        if (shotRequest.height == 0 || shotRequest.width == 0) {
            shotRequest.width = bitmap.getWidth();
            shotRequest.height = bitmap.getHeight();
        }

        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                processShot(request, bitmap);
            }
        });
        // Clearing the request at once makes onBeforeFrame return 0 and stops later snapshots
        // from starting the same shot twice. The request object itself travels on to the pool
        // thread.
        shotRequest = null;
    }

    public void setFaceAdjustment(VisualFilterConfig.FaceAdjustment ex) {
        var filter = previewUtil.getVisualFilter();
        if (filter != null)
            filter.setFaceAdjustment(ex);
    }

    public void setSkinBeauty(VisualFilterConfig.SkinBeauty vetaSkinBeauty) {
        var filter = previewUtil.getVisualFilter();
        if (filter != null && vetaSkinBeauty != null)
            filter.setSkinBeauty(vetaSkinBeauty);
    }

    public void setZoomHandler(ICameraZoomHandler handler) {
        this.zoomHandler = handler;
    }

    public void setVisualFilter(String filter) {
        if (previewUtil != null) {
            previewUtil.getVisualFilter().setFilterPath(getContext(), filter);
        }
    }

    /**
     * Refuses with -4 while previewUtil reports recording, and applies the speed as the time scale
     * on every path. Simulation only flags previewUtil and reports a begin. Otherwise recording
     * either waits for openCamera through audioStartPending, or prepares the recorder with the
     * current display rotation and starts audio now.
     */
    public void startRecord(String name, String outPath, double speed) throws RecorderRemoteException {
        if (isCaptureBusy())
            throw new RecorderRemoteException(-4, "Recording...");
        Logger.i("RecorderCore(Preview)", "startRecord(" + speed + "): " + name);
        previewUtil.setTimeScale(speed);
        if (getConfig().isEnableSimulateRecord()) {
            RecorderManager.getInstance().notifyRecordBegin(1, null);
            previewUtil.setSimulating(true);
        } else if (canStartRecording()) {
            audioStartPending = true;
        } else {
            recorder.prepareRecord(name, outPath, speed);
            recorder.setOrientation(getDisplayRotation());
            startAudioRecord();
        }
    }

    public void setMuted(boolean muted) {
        if (recorder != null)
            recorder.setMuted(muted);
    }

    @Override
    protected void onCreateRenderer(boolean sRGB, final int version, int depth) {
        if (!StorageInitializer.isInitialized())
            throw new IllegalStateException("RecorderCore not initialized!");

        setEGLContextClientVersion(3);

        setupEGL(sRGB, version, depth);
        renderer = new SurfaceRenderer(this);
        AspectRatioFitMode aspectMode = getConfig().getAspectRatioFitMode();
        if (aspectMode == AspectRatioFitMode.IGNORE_ASPECTRATIO)
            renderer.setScaleMode(0);
        else if (aspectMode == AspectRatioFitMode.KEEP_ASPECTRATIO)
            renderer.setScaleMode(1);
        else if (aspectMode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING)
            renderer.setScaleMode(2);

        renderer.setAspectRatio(getConfig().getPreviewRatio());
        applyMaxSize();

        renderer.setFrameCallback(new SurfaceRenderer.FrameCallback() {
            @Override
            public void onSizeApplied(SurfaceRenderer renderer) {
                // A missing texture is reported as state −6 through EVENT_START_PREVIEW. With a
                // texture, the recorder gets the renderer's features and, on API 17 and later
                // where EGL14 exists, the current EGL context for transmitting frames.
                surfaceTexture = previewUtil.getSurfaceTexture();
                boolean creating = surfaceTexture != null;
                int state = creating ? 1 : -6;
                if (state == 1 && !getConfig().isEnableSimulateRecord() && recorder != null) {
                    recorder.setupFeatures(renderer);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        recorder.initializeTransmit(EGL14.eglGetCurrentContext());
                    }
                }
                handler.obtainMessage(RecorderPreview.EVENT_START_PREVIEW, state, 0).sendToTarget();
            }

            @Override
            public void onSizeChanging(SurfaceRenderer renderer, int width, int height) {
                // Clears readiness, so effect calls fail until the following onSizeApplied sends
                // EVENT_START_PREVIEW again.
                previewReady = false;
                previewStartPending = false;
                previewUtil.setupPreview(width, height);
                LogUtil.i("RecorderCore(Preview)", String.format("onInitializing size:(%d,%d)", width, height));
            }

            @Override
            public void onFrameRendered(SurfaceRenderer renderer, long frameTimeNanos) {
                if (RecorderManager.getInstance().getTextureCallback() instanceof IRecorderTextureCallBackEx)
                    ((IRecorderTextureCallBackEx) RecorderManager.getInstance().getTextureCallback()).onDrawFrameEnd();
            }

            @Override
            public void onSurfaceLost(SurfaceRenderer renderer) {
                // Detaches the frame listener and the recorder's transmit side, which
                // onSizeApplied sets up again for a new surface.
                if (surfaceTexture != null)
                    surfaceTexture.setOnFrameAvailableListener(null);
                if (!getConfig().isEnableSimulateRecord() && recorder != null) {
                    recorder.uninitializeTransmit();
                }
            }

            @Override
            public int onBeforeFrame(SurfaceRenderer renderer) {
                // Returns 1 while a shot is waiting and, for a mirror request, focus has finished;
                // 0 otherwise. It uses the same test as the snapshot listener.
                synchronized (shotLock) {
                    if (shotRequest != null && (!shotRequest.mirror || shotRequest.captured))
                        return 1;
                    return 0;
                }
            }
        });
        renderer.setEventListener(new SurfaceRenderer.EventListener() {
            @Override
            public void onEvent(SurfaceRenderer renderer, int what, int stringId, Object message) {
                RecorderManager.getInstance().notifyInfo(what, stringId, message);
            }
        });
        renderer.setCustomEventHandler(new SurfaceRenderer.CustomEventHandler() {

            // One array is reused for every event, so no matrix is allocated per frame.
            private float[] matrix = new float[16];

            @Override
            public long onCustomEvent(SurfaceRenderer renderer, int code, int param, Object message) {
                // The texture id arrives as code and goes to the external callback with the
                // texture transform. A positive id different from the input means the callback
                // produced another texture, and glFinish blocks until GL work is complete before
                // that id is returned. Returns 0 when no callback is set.
                if (RecorderManager.getInstance().getTextureCallback() != null) {
                    surfaceTexture.getTransformMatrix(matrix);
                    int newTexture = RecorderManager.getInstance().getTextureCallback().onDrawFrame(code, matrix, param);
                    if (newTexture > 0 && newTexture != code) {
                        GLES20.glFinish();
                    }
                    return newTexture;
                }
                return 0;
            }
        });

        renderer.setSnapshotListener(new SurfaceRenderer.SnapshotListener() {
            @Override
            public void onSnapshot(SurfaceRenderer renderer, Bitmap bitmap) {
                // Holding shotLock keeps the request from being replaced between the check and
                // onShotBitmap.
                synchronized (shotLock) {
                    if (shotRequest != null) {
                        // Uses the same rule as onBeforeFrame, so a snapshot that arrives before
                        // focus is done for a mirror request is dropped.
                        if (!shotRequest.mirror || shotRequest.captured)
                            onShotBitmap(bitmap);
                    }
                }
            }
        });
        setRenderer(renderer);
    }

    /**
     * Focuses only the back camera; with the front camera or no camera, onFocusDone runs at once,
     * so mirror shots never wait there. With autoFocus requested and mode FOCUS_MODE_AUTO, the
     * whole frame focuses and x, y are unused. Otherwise FocusUtils gets the point with the view
     * and preview sizes. Either way a 2-second fallback calls onFocusDone.
     */
    public void focusAt(boolean autoFocus, int x, int y, final AutoFocusCallback callback) {
        if (!isFrontFacing() && camera != null) {
            if (autoFocus && Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode())) {
                try {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (callback != null) {
                                callback.onAutoFocus(success);
                            }
                            onFocusDone();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //兼容可能存在的onAutoFocus方法不回调问题
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onFocusDone();
                    }
                }, 2000);
            } else {
                int w = getConfig().getPreviewWidth();
                int h = getConfig().getPreviewHeight();
                FocusUtils.focusAt(camera, x, y, getWidth(), getHeight(), w, h, new AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success) {
                        if (callback != null) {
                            callback.onAutoFocus(success);
                        }
                        onFocusDone();
                    }
                });
                //兼容可能存在的onAutoFocus方法不回调问题
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onFocusDone();
                    }
                }, 2000);
            }
        } else {
            onFocusDone();
        }
    }

    /**
     * 请求截屏
     */
    public void requestShot(boolean mirror, final ShotPictureCallBack callBack) {
        // A request made while another shot is in flight is dropped silently; requestFileShot
        // reports the same case as false. Because the lock is reentrant, a front-camera
        // focusCenter calls onFocusDone on this thread at once and marks the new mirror request
        // captured.
        synchronized (shotLock) {
            if (shotRequested)
                return;
            shotRequest = new ShotRequest();
            if (mirror) {
                shotRequest.mirror = true;
                focusCenter();
            } else {
                shotRequest.mirror = false;
            }
            shotRequest.shotCallback = callBack;
            shotRequested = true;
        }
    }

    /**
     * The visual is shown when either flag is set; the two flags are not applied separately.
     */
    public void setVisualOptions(boolean applyFilter, boolean applyMediaObject) {
        PreviewVisual visual = previewUtil.getVisualFilter();
        visual.setVisible(applyFilter || applyMediaObject);
    }

    /**
     * 开始编码
     */
    @Override
    public void onAudioData(short[] buf, int length) {
        // Called by the audio thread with each PCM buffer; a zero or negative encoder result goes
        // to handleError.
        int result = recorder.audioEncodeAndTransmit(buf, length);
        if (result <= 0) {
            recorder.handleError(result);
        }
    }

    /**
     * Reports previewUtil's recording state, which startRecord and stopCapture check; the
     * Recorder's own state is read by isEncoding.
     */
    public boolean isCaptureBusy() {
        if (previewUtil != null)
            return previewUtil.isRecording();
        return false;
    }

    public synchronized boolean applyAEFragment(final AEFragmentInfo info) {
        if (previewUtil == null || !previewReady)
            return false;
        return previewUtil.getRenderLayer().getOrCreateController(getContext(), info, null) != null;
    }

    public boolean applyEffect(final EffectInfo info) {
        if (previewUtil == null || !previewReady)
            return false;
        return previewUtil.getCameraLayer().createEffect(info, 0) != null;
    }

    public boolean applyMediaObject(MediaObject object) {
        if (previewUtil == null || !previewReady)
            return false;
        return previewUtil.getLayerX().getOrCreate(object, false) != null;
    }

    /**
     * Works like requestShot but writes a JPEG to fileName. A width or height of 0 means the frame
     * size; quality goes to Bitmap.compress, which accepts 0 to 100.
     */
    public boolean requestFileShot(boolean mirror, String fileName, int width, int height, int quality) {
        synchronized (shotLock) {
            if (shotRequested)
                return false;
            shotRequest = new ShotRequest();
            if (mirror) {
                shotRequest.mirror = true;
                focusCenter();
            } else {
                shotRequest.mirror = false;
            }
            shotRequest.filePath = fileName;
            shotRequest.width = width;
            shotRequest.height = height;
            shotRequest.quality = quality;
            shotRequested = true;
        }
        return true;
    }

    /**
     * 检查录制状态
     */
    public boolean isRecordPaused() {
        if (recorder != null)
            return recorder.isPaused();
        return false;
    }

    /**
     * Wraps previewUtil's visual on first call and returns the same object afterwards, until
     * restartPreview resets it.
     */
    public MediaObject getCameraMedia() {
        if (cameraMedia == null)
            cameraMedia = new CameraMedia(previewUtil.getVisualFilter().getVisual());
        return cameraMedia;
    }

    public Camera.Parameters getCameraParameters() {
        if (camera != null)
            return camera.getParameters();
        return null;
    }

    public int getRecorderCode() {
        if (recorder != null)
            return recorder.getState();
        return -1;
    }

    public Recorder getRecorder() {
        return recorder;
    }

    public void setVisualEnabled(boolean enabled) {
        PreviewVisual visual = previewUtil.getVisualFilter();
        if (visual != null) {
            visual.setVisible(enabled);
        }
    }

    /**
     * Ends a recording: resets the time scale to 1 and posts EVENT_SET_VISUAL_ENABLED with arg1 0
     * so previewUtil goes inactive. It then either ends the simulation, returning true, or stops
     * audio capture before returning the recorder's requestStop result.
     */
    public boolean startRecording() {
        previewUtil.setTimeScale(1D);
        handler.sendEmptyMessage(RecorderPreview.EVENT_SET_VISUAL_ENABLED);
        if (getConfig().isEnableSimulateRecord()) {
            previewUtil.setSimulating(false);
            RecorderManager.getInstance().notifyRecordEnd(1, null);
            return true;
        } else {
            if (audioThread != null) {
                audioThread.stopCapture();
                audioThread = null;
            }
            return recorder.requestStop(true);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case EVENT_START_PREVIEW: {
                // A repeated success after readiness returns before initPreview. On the first
                // success in manager state 0, the camera id follows the facing flag; for example,
                // front facing with two cameras picks id 1.
                if (message.arg1 == 1) {
                    if (previewReady)
                        return true;
                    previewReady = true;
                    // Auto start preview.
                    previewStartPending = true;
                    if (RecorderManager.getInstance().getState() == 0) {
                        if (isFrontFacing() && cameraCount() > 1)
                            cameraId = 1;
                        else
                            cameraId = 0;
                    }
                    scheduleRefresh();
                } else {
                    //初始化失败的原因
                    String stringId = message.obj != null ? message.obj.toString() : null;
                    // arg1 carries the failure code, such as −6 from onSizeApplied; obj is null
                    // there, so no reason text is passed.
                    RecorderManager.getInstance().notifyPrepared(message.arg1, stringId, surfaceTexture);
                }
                initPreview();
                break;
            }
            case EVENT_OPEN_CAMERA: {
                openCamera();
                break;
            }
            case EVENT_SWITCH_CAMERA: {
                closeCamera();
                // With two cameras, id 0 becomes 1 and 1 becomes 0; with one camera it stays 0.
                cameraId = (cameraId + 1) % cameraCount();
                openCamera();
                break;
            }
            case EVENT_DRAW_FRAME: {
                synchronized (this) {
                    // Reset here so only the first draw after an effect is added waits the 100 ms.
                    this.frameDelay = 0;
                    this.previewUtil.captureFrame();
                    if (RecorderManager.getInstance().getState() == 3) {
                        // In state 3 no camera drives frames, so the draw re-posts itself every 16
                        // ms, about 60 per second, while the view is attached. isAttachedToWindow
                        // exists only from API 19, so older devices always loop until stopCapture
                        // clears the queue.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || isAttachedToWindow())
                            handler.sendEmptyMessageDelayed(EVENT_DRAW_FRAME, 16);
                    }
                }
                break;
            }
            case EVENT_SET_VISUAL_ENABLED: {
                if (previewUtil != null) {
                    previewUtil.setActive(message.arg1 == 1);
                }
                break;
            }
            case EVENT_PRE_RESUME: {
                if (previewUtil != null)
                    previewUtil.flushLayers();
                break;
            }
            case EVENT_RESUME: {
                if (previewUtil != null)
                    previewUtil.setActive(true);
                break;
            }
            case EVENT_CLOSE: {
                closeCamera();
                break;
            }
        }
        return false;
    }

    public void focusCenter() {
        // Focuses at the view centre with autoFocus requested, which is also how mirror shots
        // trigger onFocusDone.
        focusAt(true, getWidth() / 2, getHeight() / 2, null);
    }

    /**
     * 刷新
     */
    void requestPreviewRefresh() {
        handler.sendEmptyMessage(RecorderPreview.EVENT_PRE_RESUME);
    }

    /**
     * 判断闪光灯是否开启
     */
    public boolean isFlashOn() {
        return flashOn;
    }

    /**
     * 状态
     */
    public boolean isEncoding() {
        if (recorder != null)
            return recorder.isRecording();
        return false;
    }

    /**
     * Applies the renderer's features to the recorder again and mutes it when the manager reports
     * the mic disabled.
     */
    public void applyRecorderConfig() {
        if (recorder != null) {
            recorder.setupFeatures(renderer);
            recorder.setMuted(!RecorderManager.getInstance().isMicEnabled());
        }
    }

    /**
     * 请求恢复
     */
    public void requestResume() {
        handler.sendEmptyMessage(RecorderPreview.EVENT_RESUME);
    }

    public int getOrientation() {
        // Returns the current camera's sensor orientation, or 0 while not previewing.
        if (previewRunning && cameraInfo != null) {
            return cameraInfo.orientation;
        }
        return 0;
    }

    public void release() {
        // stopCapture ends recording and queues the close; then the recorder is released and the
        // handler thread is quit and joined. quitSafely on API 18+ still delivers messages already
        // due, but plain quit discards them. closeCamera is called directly afterwards, so the
        // camera is closed either way; renderer and previewUtil are released last.
        stopCapture();
        if (recorder != null) {
            recorder.release();
        }
        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            try {
                handlerThread.join();
            } catch (InterruptedException e) {
            }
            handlerThread = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        closeCamera();
        if (previewUtil != null) {
            previewUtil.getBlendGroup().clear();
            previewUtil.release();
        }
    }

    /**
     * Mirrors the front camera in the recording; the encoder takes it at once.
     */
    public boolean setPreviewMirror(boolean mirror) {
        // Always returns true; the change reaches the encoder through setupFeatures only when a
        // recorder exists.
        getConfig().setEnableFrontMirror(mirror);
        if (recorder != null)
            recorder.setupFeatures(renderer);
        return true;
    }

    public void setBeautify(boolean enabled) {
        previewUtil.getVisualFilter().setSkinBeautyEnabled(enabled);
    }

    public boolean setFlash(boolean on) {
        // Stored first, so configureCameraParams applies it to the next camera. Returns false with
        // no camera or on an error. Returns true otherwise, even when torch is unsupported and
        // nothing changed.
        this.flashOn = on;
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                List<String> flashModes = params.getSupportedFlashModes();
                if (CameraUtils.isSupported(Camera.Parameters.FLASH_MODE_TORCH, flashModes)) {
                    // 设置闪光灯的模式
                    params.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                }
                return true;
            } catch (Exception e) {
                Logger.e("RecorderCore(Preview)", "setFlashMode->" + e.getMessage() + "..");
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 传输预览帧给外部使用
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arriving after the camera field is cleared are ignored. The NV21 bytes are
        // forwarded with the configured size, or 0x0 for null data. Then, unless paused, one
        // EVENT_DRAW_FRAME is posted per camera frame, delayed when frameDelay is positive.
        if (this.camera != null) {
            if (RecorderManager.getInstance().getPreviewCallback() != null) {
                //此参数 data,是NV21
                VideoConfiguration vC = getConfig().getVideoConfiguration();
                if (data != null)
                    RecorderManager.getInstance().getPreviewCallback().onPreviewFrame(data, vC.getWidth(), vC.getHeight());
                else
                    RecorderManager.getInstance().getPreviewCallback().onPreviewFrame(null, 0, 0);
            }
            // Shares the lock with EVENT_DRAW_FRAME, which resets frameDelay, and with
            // restartPreview and addAEFragment, which change these fields.
            synchronized (this) {
                if (!frameCallbackPaused) {
                    if (frameDelay > 0)
                        handler.sendEmptyMessageDelayed(EVENT_DRAW_FRAME, frameDelay);
                    else
                        handler.sendEmptyMessage(RecorderPreview.EVENT_DRAW_FRAME);
                }
            }
        }
    }

    /**
     * 捕获相机
     */
    public Camera getCamera() {
        return camera;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            stopCapture();
            if (renderer != null) {
                renderer.onSurfaceDestroyed(null);
            }
            super.surfaceDestroyed(holder);
        }
    }


    public boolean isEffectsReady() {
        // Returns false before the preview is ready, otherwise whatever clear() on the blend group
        // returns.
        if (previewUtil == null || !previewReady)
            return false;
        return previewUtil.getBlendGroup().clear();
    }

    public boolean isFrontFacing() {
        // Reads the config flag that updateVideoFacing maintains, so it may be set for a camera
        // that is still being opened.
        return getConfig().getVideoConfiguration().isFrontFacing();
    }

    /**
     * Audio frames are encoded only while the recorder records.
     */
    @Override
    public boolean isRecordingEnabled() {
        return recorder != null && recorder.isRecording() && !recorder.isPaused();
    }

    @Override
    public void onRecordingState(boolean state) {
    }

    @Override
    public void onStopped() {
        // Called when the audio thread stops: the recorder is muted, video disabled and a stop
        // requested, and −3 is reported. Audio threads are created only when a recorder exists.
        recorder.setMuted(true);
        recorder.setVideoEnabled(false);
        recorder.requestStop(false);
        audioThread = null;
        RecorderManager.getInstance().notifyRecordFailed(-3, "Audio recorder start failed,");
    }

    public void setAudioMuted(boolean muted) {
        if (recorder != null)
            recorder.setMuted(muted);
    }

    public boolean applyBlend(BlendEffectObject blend) {
        if (previewUtil == null || !previewReady)
            return false;
        return previewUtil.getBlendGroup().getOrCreateEffect(blend) != null;
    }

    /**
     * 拍照
     */
    public synchronized boolean isShotInProgress() {
        // True from a shot request until processShot finishes.
        return shotRequested;
    }

    /**
     * 切换摄像头
     * 只有两个视频头
     */
    public boolean switchCamera() {
        // Allowed only in manager state 0 and when no switch is running. The facing flag moves to
        // the next camera before the message is queued, so isFrontFacing reports the new side at
        // once.
        if (handler != null && RecorderManager.getInstance().getState() == 0) {
            if (switching) {
                Logger.d("RecorderCore(Preview)", "Camera switching...");
                return false;
            }
            switching = true;
            updateVideoFacing((cameraId + 1) % cameraCount());
            handler.obtainMessage(EVENT_SWITCH_CAMERA).sendToTarget();
            return true;
        }
        return false;
    }

    /**
     * 用在静帧拍摄中
     */
    private static class ShotRequest {
        /**
         * A non-null callback receives the flipped bitmap; otherwise the picture is written as
         * JPEG to filePath. captured is set by onFocusDone and matters only when mirror is true.
         */
        ShotPictureCallBack shotCallback;
        String filePath;
        boolean captured;
        int width;
        int height;
        int quality;
        boolean mirror;
    }
}
