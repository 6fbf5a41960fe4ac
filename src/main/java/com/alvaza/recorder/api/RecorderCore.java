package com.alvaza.recorder.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.alvaza.Music;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.recorder.RecorderManager;
import com.alvaza.utils.MiscUtils;

import java.io.FileOutputStream;

/**
 * The camera recorder as the screens use it: one recorder per process, driven through static
 * calls that go to {@link RecorderManager}.
 */
public class RecorderCore {
    private static IRecorderCallBack sCallBack;
    private static int sRecordTime;
    private static float sFilterValue = 1f;
    private static boolean sMixAudio = true;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static RecorderManager manager() {
        return RecorderManager.getInstance();
    }

    /**
     * Puts the camera preview into parent; the callback hears onPrepared once the camera runs
     * (-401 when the licence refuses the camera recorder).
     */
    public static void prepare(ViewGroup parent, IRecorderCallBack callBack) {
        sCallBack = callBack;
        manager().attachTo(parent, callBack);
    }

    /**
     * Drops the preview and the callbacks; prepare must run again.
     */
    public static void resetPrepared() {
        sCallBack = null;
        manager().reset();
    }

    public static void onDestory() {
        manager().release();
    }

    public static void setEncoderConfig(RecorderConfig config) {
        manager().applyConfig(config);
    }

    public static void setCameraZoomHandler(ICameraZoomHandler handler) {
        manager().setZoomHandler(handler);
    }

    public static void setMute(boolean mute) {
        manager().setAudioEnabled(!mute);
    }

    public static void enableMixAudio(boolean mix) {
        sMixAudio = mix;
    }

    public static boolean isRegistedOsd() {
        return manager().hasOsd();
    }

    public static void registerOSD(OSDBuilder builder) {
        manager().setOsdBuilder(builder);
    }

    /**
     * The beauty filter runs on GL ES 3 textures (API 18 and later).
     */
    public static boolean isSupportBeautify() {
        return manager().isJellyBeanMr2();
    }

    public static boolean isBeautyEnabled() {
        return manager().isBeautifyEnabled();
    }

    public static void enableBeauty(boolean enable) {
        manager().setBeautify(enable);
    }

    public static void enableBeauty(VisualFilterConfig.SkinBeauty skinBeauty) {
        manager().setSkinBeauty(skinBeauty);
    }

    public static void enableFaceAdjustment(VisualFilterConfig.FaceAdjustment faceAdjustment) {
        manager().setFaceAdjustment(faceAdjustment);
    }

    public static void setPreviewCallBack(IRecorderPreivewCallBack callBack) {
        manager().setPreviewCallback(callBack);
    }

    public static void setTextureCallBack(IRecorderTextureCallBack callBack) {
        setTextureCallBack(callBack, false);
    }

    /**
     * @param ready the callback draws its own frames from the first one on
     */
    public static void setTextureCallBack(IRecorderTextureCallBack callBack, boolean ready) {
        manager().setTextureCallback(callBack, ready);
    }

    public static boolean getFlashMode() {
        return manager().isTorchOn();
    }

    public static void setFlashMode(boolean on) {
        manager().setFlash(on);
    }

    public static boolean isFaceFront() {
        return manager().getRecorderConfig().getVideoConfiguration().isFrontFacing();
    }

    /**
     * Mounting angle of the camera in use, in degrees.
     */
    public static int getCameraOrientation() {
        boolean front = isFaceFront();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == front)
                return info.orientation;
        }
        return 0;
    }

    public static boolean switchCamera() {
        return manager().switchCamera();
    }

    public static void cameraFocus(int x, int y, AutoFocusCallback callback) {
        manager().focusAt(x, y, callback);
    }

    public static void setOrientation(int degrees) {
        manager().setOrientation(degrees);
    }

    public static void setLookupFilter(String path) {
        manager().setLookupFilter(path);
    }

    /**
     * Strength of the lookup filter, 0..1.
     */
    public static void setFilterValue(float value) {
        sFilterValue = Math.max(0, Math.min(1, value));
    }

    /**
     * Time already recorded in the segments kept so far, in ms.
     */
    public static void setRecordTime(int time) {
        sRecordTime = time;
    }

    /**
     * @param path  the file to record to
     * @param speed recording speed, 1 for normal
     */
    public static void startRecord(String path, String outPath, double speed) {
        RecorderConfig config = manager().getRecorderConfig();
        manager().startRecording(config.isEnableFrontMirror(), path, 0,
                config.getVideoWidth(), config.getVideoHeight());
    }

    public static void stopRecord() {
        manager().stopRecording();
    }

    public static boolean isRecording() {
        return manager().isRecordingActive();
    }

    /**
     * Saves a still picture of the preview as JPEG at width x height (centre crop). A callback
     * that implements IRecorderCallBackShot hears onScreenShot(1, path) or (-7, message).
     */
    public static void shotPicture(boolean mirror, final String path, final int width, final int height, final int quality) {
        manager().takePicture(mirror, new ShotPictureCallBack() {
            @Override
            public void onShotPicture(Bitmap bitmap) {
                try {
                    Bitmap out = bitmap;
                    if (width > 0 && height > 0 && (width != bitmap.getWidth() || height != bitmap.getHeight())) {
                        out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Rect rect = new Rect();
                        MiscUtils.fixClipRect((float) width / height, bitmap.getWidth(), bitmap.getHeight(), rect);
                        Paint p = new Paint();
                        p.setFilterBitmap(true);
                        new Canvas(out).drawBitmap(bitmap, rect, new Rect(0, 0, width, height), p);
                        bitmap.recycle();
                    }
                    FileOutputStream stream = new FileOutputStream(path);
                    out.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                    stream.close();
                    out.recycle();
                    notifyShot(1, path);
                } catch (Exception e) {
                    notifyShot(-7, e.getMessage());
                }
            }

            @Override
            public void onShotFailed(int code, String msg) {
                notifyShot(code, msg);
            }
        });
    }

    private static void notifyShot(final int code, final String msg) {
        final IRecorderCallBack callBack = sCallBack;
        if (callBack instanceof IRecorderCallBackShot) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((IRecorderCallBackShot) callBack).onScreenShot(code, msg);
                }
            });
        }
    }

    public static MediaObject getCameraMedia() {
        return manager().getMediaObject();
    }

    public static void clearAllResource() {
        clearAllResource(false);
    }

    /**
     * Removes the template's fragments, media and effects from the preview, and its music.
     *
     * @param keepFilter keep the filter layers
     */
    public static void clearAllResource(boolean keepFilter) {
        manager().restartPreview(keepFilter);
        manager().setMusic(null);
    }

    public static boolean addAEFragment(AEFragmentInfo info) {
        return manager().addAEFragment(info);
    }

    public static boolean addBackgroundMediaObject(MediaObject mediaObject) {
        return manager().addMediaObject(mediaObject);
    }

    public static boolean addBlendEffect(BlendEffectObject blendEffectObject) {
        return manager().addBlendEffect(blendEffectObject);
    }

    public static boolean addMusic(Music music) {
        return manager().setMusic(music);
    }
}
