package com.alvaza.recorder.api;

import android.hardware.Camera;
import android.view.ViewGroup;

import com.alvaza.Music;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.recorder.RecorderManager;

/**
 * The camera recorder as the screens use it: one recorder per process, driven through static
 * calls that go to {@link RecorderManager}.
 */
public class RecorderCore {
    private static RecorderManager manager() {
        return RecorderManager.getInstance();
    }

    /**
     * Puts the camera preview into parent; the callback hears onPrepared once the camera runs
     * (-401 when the licence refuses the camera recorder).
     */
    public static void prepare(ViewGroup parent, IRecorderCallBack callBack) {
        manager().attachTo(parent, callBack);
    }

    /**
     * Drops the preview and the callbacks; prepare must run again.
     */
    public static void resetPrepared() {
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

    /**
     * Whether the music (addMusic) is mixed into the recording; it needs the microphone on too
     * (see setMute).
     */
    public static void enableMixAudio(boolean mix) {
        manager().setMixAudio(mix);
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

    /**
     * Orientation of the recorded video, in degrees; kept while a recording runs.
     */
    public static void setOrientation(int degrees) {
        manager().setMode(degrees);
    }

    /**
     * The lookup (LUT) filter picture of the camera; a missing file removes it.
     */
    public static void setLookupFilter(String path) {
        manager().setOutputPath(path);
    }

    /**
     * Strength of the lookup filter, 0..1.
     */
    public static void setFilterValue(float value) {
        manager().setVolume(value);
    }

    /**
     * Time already recorded in the segments kept so far, in ms.
     */
    public static void setRecordTime(int time) {
        manager().setStartTime(time);
    }

    /**
     * @param path    the file to record to
     * @param outPath a second output, or null
     * @param speed   recording speed, 1 for normal (0.1..10)
     */
    public static void startRecord(String path, String outPath, double speed) {
        manager().addSource(path, outPath, speed);
    }

    public static void stopRecord() {
        manager().stopRecording();
    }

    public static boolean isRecording() {
        return manager().isRecordingActive();
    }

    /**
     * Saves a still picture of the preview as JPEG at width x height (centre crop). A callback
     * that implements IRecorderCallBackShot hears onScreenShot(1, path), or -7 on failure.
     */
    public static void shotPicture(boolean mirror, String path, int width, int height, int quality) {
        manager().startRecording(mirror, path, quality, width, height);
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
     * @param keepFilter a template follows: keep the filter effects, and hold the camera frames
     *                   until its layers are added
     */
    public static void clearAllResource(boolean keepFilter) {
        // restartPreview drops the AE fragments; the is*Ready calls empty the media, blend and
        // music groups; isFilterAvailable the filter effects.
        manager().restartPreview(keepFilter);
        manager().isMediaReady();
        manager().isEffectsReady();
        manager().isMusicReady();
        if (!keepFilter)
            manager().isFilterAvailable();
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
