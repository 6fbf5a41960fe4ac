/*
 * A process-wide singleton that sits between an app and a camera recording preview. attachTo
 * checks camera and microphone permission, then builds a RecorderPreview inside a container view.
 * Most public setters store a value and pass it on to that preview once one exists. An int state
 * field chooses between the camera-preview path and the custom-source path, and canRecord,
 * addSource and isRecordingActive branch on it. Package-level notify methods let the preview
 * report events to the registered IRecorderCallBack, through the main-thread handler or the
 * preview's own queue. A registry maps media paths to short string ids, and reset or release tear
 * the session down.
 */
package com.alvaza.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alvaza.Music;
import com.alvaza.base.auth.LiveUtils;
import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.base.ireader.ExImageReader;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.CpuInfoReader;
import com.alvaza.base.lib.utils.DeviceSupportUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.Watermark;
import com.alvaza.recorder.api.AutoFocusCallback;
import com.alvaza.recorder.api.ICameraZoomHandler;
import com.alvaza.recorder.api.IRecorderCallBack;
import com.alvaza.recorder.api.IRecorderCallBackShot;
import com.alvaza.recorder.api.IRecorderExtSourceCallBack;
import com.alvaza.recorder.api.IRecorderInfoCallBack;
import com.alvaza.recorder.api.IRecorderPreivewCallBack;
import com.alvaza.recorder.api.IRecorderSourceCustom;
import com.alvaza.recorder.api.IRecorderTextureCallBack;
import com.alvaza.recorder.api.OSDBuilder;
import com.alvaza.recorder.api.RecorderAEFragmentCtrl;
import com.alvaza.recorder.api.RecorderBlendEffectCtrl;
import com.alvaza.recorder.api.RecorderConfig;
import com.alvaza.recorder.api.RecorderCore;
import com.alvaza.recorder.api.RecorderFilterEffectCtrl;
import com.alvaza.recorder.api.RecorderMediaObjectCtrl;
import com.alvaza.recorder.api.ShotPictureCallBack;
import com.alvaza.recorder.internal.ExposureHelper;
import com.alvaza.recorder.RecorderLogger;
import com.alvaza.recorder.modal.VideoConfiguration;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.aefragment.SettingKeys;
import com.alvaza.utils.aefragment.StorageInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * All members are plain fields that are read and written without any locking.
 */
public class RecorderManager {

    /**
     * The single instance keeps appContext, the preview view and the container alive for the life
     * of the process, which is why the lint warning is suppressed. reset drops the view
     * references, but the instance itself stays.
     */
    @SuppressLint("StaticFieldLeak")
    private static RecorderManager sInstance;
    private Context appContext;
    /**
     * setOutputPath hands this to the preview's setVisualFilter, and each notifyPrepared applies
     * it again. reset sets it back to null.
     */
    private String outputPath;
    /**
     * cancelDelay sets this when recording is possible. notifyRecordEnd later clears it and calls
     * cancelDelay again, so the delay is cleared once the record has ended.
     */
    private boolean resetPending;
    /**
     * setVolume keeps this within 0..1, and the preview receives it as its preview rate.
     */
    private float volume = 1f;
    private RecorderPreview preview;
    private OSDBuilder osdBuilder;
    /**
     * Milliseconds. setDelay multiplies seconds by 1000 and truncates, so 1.5 gives 1500 and
     * 0.0004 gives 0.
     */
    private long delayMs;
    private boolean torchEnabled = true;
    /**
     * isTextureReady reports true only when this is set and textureCallback is non-null.
     */
    private boolean textureReady;
    private boolean micEnabled = true;
    /**
     * When this is false, setAudioEnabled detaches the music group from the preview's recorder by
     * passing null.
     */
    private boolean mixAudio = true;
    /**
     * Holds frame rate, size, hardware-encode, beautify and exposure settings. getSizeConfig
     * recreates it if it is ever null.
     */
    private RecorderSizeConfig sizeConfig = new RecorderSizeConfig();
    private boolean readyFlag;
    private long startTime;
    private boolean syncStart;

    /*
     * -1: cleared / reset
     * 0: camera preview
     * 2: custom recorder source
     * 3: camera preview with external source callback
     */
    private int state = -1;
    private int mode = 3;
    private MusicFilterType musicFilterType = null;
    private String authPath;
    private Watermark watermark;
    /**
     * Maps id to path in insertion order. hashToId is the reverse index, keyed by the path's
     * String.hashCode. registerPath, removeSourcePath and clearRegistry keep the two maps in step.
     */
    private LinkedHashMap<String, String> idToPath = new LinkedHashMap<>();

    private SparseArray<String> hashToId = new SparseArray<>();
    private boolean debugEnabled;
    /**
     * Stays -1 until setFilterMode is called; the preview reads it through getFilterMode.
     */
    private int filterMode = -1;
    /**
     * Bound to the main looper, so sendStatus can be called from any thread. A message with what 1
     * carries the status in arg1 and the progress in arg2, and both go to onGetRecordStatus with 0
     * as the third argument.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 1) {
                        if (recordCallback != null) {
                            recordCallback.onGetRecordStatus(msg.arg1,
                                    msg.arg2, 0);
                        }
                    }
                    return false;
                }
            });
    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private RecorderManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards. Neither
     * reset nor release clears it.
     */
    public static RecorderManager getInstance() {
        if (sInstance == null)
            sInstance = new RecorderManager();
        return sInstance;
    }

    /**
     * Maps the result of AlvaZaAuth.enableEditorBase. 0 allows the feature, 1 and -1 log a message
     * and deny it, and any other value allows it.
     */
    static boolean checkFeature() {
        int support = AlvaZaAuth.enableEditorBase();
        if (support == 0)
            return true;
        if (support == 1) {
            Log.e("RecorderCore", "This feature has expired, please contact us!");
            return false;
        }
        if (support == -1) {
            Log.e("RecorderCore", "This feature is not yet available!");
            return false;
        }
        return true;
    }

    /**
     * On API 23 and above, the preview is built only when both CAMERA and RECORD_AUDIO are granted
     * (checkSelfPermission returns 0). Otherwise recordCallback receives onPermissionFailed with
     * -101 and the missing names, and preview keeps its previous value. recordCallback must
     * already be set for this report to arrive, which attachTo does before calling here.
     */
    @TargetApi(23)
    private void createPreview(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StringBuilder requested = new StringBuilder();
            requested.append("Request permission ");
            boolean hasMissing = false;
            if (MiscUtils.checkSelfPermission(context,
                    "android.permission.CAMERA") != 0) {
                requested.append("android.permission.CAMERA");
                hasMissing = true;
            }
            if (MiscUtils.checkSelfPermission(context,
                    "android.permission.RECORD_AUDIO") != 0) {
                // A comma is added only between names. With both permissions missing the message
                // reads "Request permission
                // android.permission.CAMERA,android.permission.RECORD_AUDIO".
                if (hasMissing) {
                    requested.append(",");
                }
                requested.append("android.permission.RECORD_AUDIO");
                hasMissing = true;
            }
            if (hasMissing) {
                if (recordCallback != null) {
                    recordCallback.onPermissionFailed(
                            -101,
                            requested.toString());
                }
            } else {
                preview = new RecorderPreview(context);
            }

        } else {
            preview = new RecorderPreview(context);
        }
    }

    /**
     * Returns 0 when there is no preview or the camera parameters are not available yet.
     * getMinExposure follows the same rule.
     */
    public int getMaxExposure() {
        if (null != preview && preview.getCameraParameters() != null) {
            return preview.getCameraParameters().getMaxExposureCompensation();
        }
        return 0;
    }

    /**
     * The preview counts as ready when its canStartRecording returns false. canRecord,
     * getEncodeStatus and getFps use the same inverted sense.
     */
    public boolean isPreviewReady() {
        if (preview != null)
            return !preview.canStartRecording();
        return false;
    }

    /**
     * States 0 and 3 ask the camera preview and state 2 asks the custom source. State -1, or a
     * missing preview or source, gives false.
     */
    public boolean canRecord() {
        if (state == 0 || state == 3) {
            if (null != preview) {
                return !preview.canStartRecording();
            }
        } else if (state == 2 && null != customSource) {
            return customSource.isReady();
        }
        return false;
    }

    /**
     * Returns -1 when no preview exists.
     */
    public int getRecordStatus() {
        if (null != preview) {
            return preview.getRecordState();
        }
        return -1;

    }

    /**
     * Queued on the preview's message queue, unlike notifyRecordBegin, which calls the callback
     * directly. The Runnable checks the callback again because reset may clear it before the
     * Runnable runs. A code of 1 or more also asks the preview to refresh. Nothing happens unless
     * both the callback and the preview are present.
     */
    void postRecordBegin(final int code, final String msg) {
        if (null != recordCallback && preview != null) {
            preview.post(new Runnable() {
                @Override
                public void run() {
                    if (null != recordCallback)
                        recordCallback.onRecordBegin(code, msg);
                }
            });
            if (code >= 1) {
                preview.requestPreviewRefresh();
            }
        }
    }

    /**
     * @param audioEnabled access to the microphone
     */
    public void setAudioEnabled(boolean audioEnabled) {
        // The music group, created on demand, is routed into the preview's recorder when mixAudio
        // is true and detached otherwise. addSource and isMicEnabled read the stored flag.
        micEnabled = audioEnabled;
        if (preview != null)
            getMusicGroup().setRecorder(mixAudio ? preview.getRecorder() : null);
    }

    /**
     * @param mix whether the music players' sound goes into the recording with the microphone
     */
    public void setMixAudio(boolean mix) {
        mixAudio = mix;
        // Runs setAudioEnabled again with the current microphone flag, so the new mix setting
        // reaches the music group at once.
        setAudioEnabled(micEnabled);
    }

    /**
     * Removes both directions of a registry entry, finding the reverse entry through the path's
     * hashCode as registerPath does. Empty or unknown ids return false.
     */
    public boolean removeSourcePath(String id) {
        if (!TextUtils.isEmpty(id) && idToPath.containsKey(id)) {
            String s = idToPath.get(id);
            idToPath.remove(id);
            if (s != null && !TextUtils.isEmpty(s))
                hashToId.remove(s.hashCode());
            return true;
        }
        return false;
    }

    public boolean isStarted() {
        if (null != preview) {
            return preview.isEncoding();
        }
        return false;
    }

    /**
     * Calls clear on the music group, creating the group first if needed, and returns clear's
     * result.
     */
    public boolean isMusicReady() {
        return getMusicGroup().clear();
    }

    public boolean isFilterAvailable() {
        if (null != preview) {
            return preview.isFilterReady();
        }
        return false;
    }

    public List<String> getPaths() {
        return null;
    }

    /**
     * Package-level access for the preview, which reads the callback set through
     * setTextureCallback.
     */
    IRecorderTextureCallBack getTextureCallback() {
        return this.textureCallback;
    }

    public boolean isTorchOn() {
        if (preview != null)
            return preview.isFlashOn();
        return false;
    }


    /**
     * Switches the manager to state 2. In a camera state (0 or 3) the call is refused:
     * notifyPrepared receives -202 and the method returns null. The first switch from -1 also
     * reports onPrepared with 1 from the finally block, which runs after the source is created. A
     * repeat call while already in state 2 returns the same source without another onPrepared.
     */
    public IRecorderSourceCustom getCustomSource(Context context) {
        if (state != -1 && state != 2) {
            notifyPreparedSimple(-202, null);
            return null;
        }
        boolean ready = false;
        if (state == -1) {
            ready = true;
        }
        state = 2;
        try {
            if (null == customSource) {
                customSource = new CustomRecorderSource(context);
            }
            return customSource;
        } finally {
            if (ready) {
                notifyPreparedSimple(1, null);
            }
        }

    }

    /**
     * Created by getCustomSource and released and dropped by reset.
     */
    private CustomRecorderSource customSource;

    /**
     * Same as notifyPrepared, without a SurfaceTexture.
     */
    private void notifyPreparedSimple(int state, String msg) {
        notifyPrepared(state, msg, null);
    }

    /**
     * This and the three create methods that follow pass their arguments to the preview and return
     * the controller it hands back. They return null before attachTo has built a preview.
     */
    public RecorderAEFragmentCtrl createAEFragmentCtrl(AEFragmentInfo info, RecorderAEFragmentCtrl.Parameters params) {
        if (preview != null)
            return preview.addAEFragment(info, params);
        return null;
    }

    public RecorderBlendEffectCtrl createBlendEffectCtrl(
            com.alvaza.models.BlendEffectObject blendInfo) {
        if (preview != null)
            return preview.addBlendEffect(blendInfo);
        return null;
    }

    public RecorderFilterEffectCtrl createFilterEffectCtrl(EffectInfo info) {
        if (preview != null)
            return preview.addFilterEffect(info, 0);
        return null;
    }

    public RecorderMediaObjectCtrl createMediaObjectCtrl(MediaObject info,
                                                         boolean mute) {
        if (preview != null)
            return preview.addMediaObject(info, mute);
        return null;
    }

    /**
     * Registers a readable media file or asset path.
     *
     * @param filePath the path of the media, or an asset:// path
     * @return null if error; else the id of media
     */
    public String registerPath(Context context, String filePath) {
        // The same path always returns its existing id, looked up by hashCode. A new id is "111"
        // plus the current registry size, moved past ids still in use, so with an empty registry
        // the first id is "111" and the second "112". An empty or unreadable source gives null.
        InputStream inputStream = null;
        try {
            if (TextUtils.isEmpty(filePath))
                return null;
            // A known path gets its cached id without the source being opened again. A path
            // registered earlier therefore still resolves even if the file is gone now.
            if (!TextUtils.isEmpty(hashToId.get(filePath.hashCode())))
                return hashToId.get(filePath.hashCode());
            if (filePath.startsWith("asset://") && context != null) {
                String assetPath;
                if (filePath.startsWith("asset:///"))
                    assetPath = filePath.replace("asset:///", "");
                else
                    assetPath = filePath.replace("asset://", "");
                inputStream = context.getAssets().open(assetPath);
            } else {
                inputStream = new FileInputStream(filePath);
            }
            // A source that reports no available bytes is not registered, and the method falls
            // through to return null.
            if (inputStream.available() > 0) {
                // Example: with 111 and 113 registered after 112 was removed, the size is 2. The
                // search starts at 113, finds it taken, and returns 114.
                int next = 111 + idToPath.size();
                while (idToPath.containsKey(String.valueOf(next)))
                    next++;
                String key = String.valueOf(next);
                idToPath.put(key, filePath);
                hashToId.put(filePath.hashCode(), key);
                return key;
            }

        } catch (FileNotFoundException e) {
            // unreadable source: returns null
        } catch (IOException e) {
            // unreadable source: returns null
        } finally {
            // Errors while closing are ignored; the return value has already been chosen.
            if (null != inputStream)
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
        }
        return null;
    }

    /**
     * Clamps before storing, so 1.4 becomes 1.0 and -0.2 becomes 0. The value is kept even without
     * a preview, and notifyPrepared applies it again later.
     */
    public void setVolume(float volume) {
        volume = Math.max(0, Math.min(volume, 1.0f));
        this.volume = volume;
        if (preview != null)
            preview.setPreviewRate(volume);
    }

    /**
     * The value goes straight to the preview's setDisplayOrientation and is not stored, so a call
     * made before attachTo has no effect.
     */
    public void setMode(int mode) {
        if (preview != null)
            preview.setDisplayOrientation(mode);
    }

    /**
     * Can be called from any thread. The message is handled on the main looper, which passes
     * status and progress to onGetRecordStatus.
     */
    void sendStatus(int status, int progress) {

        uiHandler.obtainMessage(1, status, progress).sendToTarget();
    }

    /**
     * The exposure is truncated to int (1.9 becomes 1) and applied through ExposureHelper. Unlike
     * setExposure, the value is not stored in the size config, so getExposure does not change.
     */
    public void setCameraParam(int index, int isoIndex, double exposure) {
        if (preview != null) {
            ExposureHelper.applyExposure(preview.getCamera(), (int) exposure);
        }
    }

    public void focusAt(int x, int y, AutoFocusCallback autoFocusCallback) {
        if (preview != null) {
            preview.focusAt(false, x, y,
                    autoFocusCallback);
        }
    }

    /**
     * Calls the info callback synchronously on the caller's thread, unlike the notify methods that
     * post to uiHandler.
     */
    void notifyInfo(int what, int extra, Object arg) {
        if (infoCallback != null) {
            infoCallback.onInfo(what, extra, arg);
        }

    }

    /**
     * Posted to the main thread. The callback is checked again inside the Runnable in case reset
     * cleared it in between.
     */
    void notifyRecordFailed(final int reason, final String msg) {
        if (recordCallback != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (recordCallback != null)
                        recordCallback.onRecordFailed(reason, msg);
                }
            });
        }

    }

    /**
     * Applies the stored outputPath and volume again first, so values set before the preview
     * existed reach it. Callbacks that implement IRecorderExtSourceCallBack also receive the
     * SurfaceTexture; other callbacks get only the state and message.
     */
    void notifyPrepared(final int state, final String msg, final SurfaceTexture texture) {
        setOutputPath(outputPath);
        setVolume(volume);
        if (null != recordCallback && null != uiHandler) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (recordCallback != null) {
                        if (recordCallback instanceof IRecorderExtSourceCallBack) {
                            ((IRecorderExtSourceCallBack) recordCallback).onPrepared(
                                    state, msg, texture);
                        } else {
                            recordCallback.onPrepared(state, msg);
                        }
                    }
                }
            });
        }

    }

    private IRecorderTextureCallBack textureCallback;

    /**
     * Set by attachTo and cleared by reset. Every notify method checks it for null, and the posted
     * Runnables check it again because reset can run between posting and delivery.
     */
    private IRecorderCallBack recordCallback;

    private IRecorderInfoCallBack infoCallback;
    /**
     * The parent view that holds the preview. attachTo empties it before adding the preview, and
     * reset empties and drops it.
     */
    private ViewGroup container;

    private IRecorderPreivewCallBack previewCallback;

    /**
     * Stores the callback and container, empties the container, then builds the preview and adds
     * it at full size. The state becomes 3 for IRecorderExtSourceCallBack callbacks and 0
     * otherwise. This happens even when a permission check failed and no preview was built, in
     * which case canRecord returns false.
     */
    public void attachTo(ViewGroup container, IRecorderCallBack callBack) {
        if (container == null)
            throw new NullPointerException("RecorderCore got null parent.");
        this.recordCallback = callBack;
        this.container = container;

        this.container.removeAllViews();

        createPreview(container.getContext());
        if (preview != null)
            this.container.addView(preview, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (callBack instanceof IRecorderExtSourceCallBack) {
            state = 3;
        } else {
            state = 0;
        }
    }

    /**
     * Stored for getMusicFilter, after which the preview's applyRecorderConfig is called.
     */
    public void setMusicFilter(MusicFilterType type) {
        this.musicFilterType = type;
        if (preview != null)
            preview.applyRecorderConfig();
    }

    /**
     * Set face adjustment
     *
     * @param faceAdjustment face adjustment params
     */
    public void setFaceAdjustment(VisualFilterConfig.FaceAdjustment faceAdjustment) {
        if (preview != null)
            preview.setFaceAdjustment(faceAdjustment);
    }

    /**
     * Set skin beauty
     *
     * @param skinBeauty skin beauty params
     */
    public void setSkinBeauty(VisualFilterConfig.SkinBeauty skinBeauty) {
        if (preview != null)
            preview.setSkinBeauty(skinBeauty);
    }

    /**
     * Stored for getWatermark, after which the preview's initPreview is called.
     */
    public void setWatermark(Watermark watermark) {
        this.watermark = watermark;
        if (preview != null)
            preview.initPreview();
    }

    public void setZoomHandler(ICameraZoomHandler zoomHandler) {
        if (preview != null)
            preview.setZoomHandler(zoomHandler);
    }

    public void setInfoCallback(IRecorderInfoCallBack callback) {
        this.infoCallback = callback;

    }

    public void setPreviewCallback(IRecorderPreivewCallBack callback) {
        this.previewCallback = callback;
    }

    /**
     * textureReady records whether a callback is present, and readyFlag holds the caller's flag.
     * The preview is then asked to refresh.
     */
    private void setTextureState(boolean callBack, boolean ready) {
        this.textureReady = callBack;
        this.readyFlag = ready;
        if (preview != null)
            preview.requestPreviewRefresh();
    }

    public void setTextureCallback(IRecorderTextureCallBack callBack, boolean ready) {
        this.textureCallback = callBack;
        setTextureState(textureCallback != null, ready);
    }

    public void setOsdBuilder(OSDBuilder builder) {
        this.osdBuilder = builder;
    }

    /**
     * Copies the config into the size config, then caps the frame rate at 30: 60 becomes 30 and 25
     * stays 25.
     */
    public void applyConfig(RecorderConfig config) {
        if (null != config) {
            getSizeConfig().applyChange(config);
            int fps = config.getVideoFrameRate();
            getSizeConfig().setVideoFrameRate(Math.min(30, fps));
            final int width = config.getVideoWidth();
            final int height = config.getVideoHeight();
            VideoConfiguration vc = getSizeConfig().getVideoConfiguration();
            // From Jelly Bean MR2 on, a non-square request defaults to 1280x720 on KitKat or later
            // and to 640x480 before KitKat, a square request defaults to 1280x960, and the
            // requested size is then set. On older versions the default is 1280x960 and the
            // existing size is set again in place of the requested one.
            if (CoreUtils.hasJELLY_BEAN_MR2()) {
                if (height != width) {
                    if (CoreUtils.hasKitKat()) {
                        vc.setDefaultSize(1280, 720);
                    } else {
                        vc.setDefaultSize(640, 480);
                    }
                } else {
                    vc.setDefaultSize(1280, 960);
                }
                vc.setSize(width, height);
            } else {
                vc.setDefaultSize(1280, 960);
                vc.setSize(vc.getWidth(), vc.getHeight());
            }
            // Hardware encoding is turned off when the key frame time is 0 and the device lacks
            // all-key-frame support. Otherwise it requires Jelly Bean MR2 as well as the config's
            // own flag.
            if (sizeConfig.getKeyFrameTime() == 0
                    && !DeviceSupportUtils.checkSupportAllKeyFrame()) {
                sizeConfig.setEnableHW(false);
            } else {
                sizeConfig.setEnableHW(CoreUtils.hasJELLY_BEAN_MR2() && config.isEnableHW());
            }
        }
    }

    /**
     * Only the name "none", in any letter case, has an effect: it clears the preview's visual
     * filter by passing null.
     */
    public void setFilterName(String name) {
        if (null != preview && "none".equalsIgnoreCase(name)) {
            preview.setVisualFilter(null);
        }
    }

    /**
     * Clamps the duration to 0.1..10, so 12 becomes 10 and 0 becomes 0.1. In a camera state the
     * microphone routing is refreshed and recording starts on the preview, with a null id turned
     * into an empty string. In state 2 the custom source receives the path, id and duration. Any
     * other state does nothing.
     */
    public void addSource(String path, String id, double duration) {
        duration = Math.max(0.1, Math.min(10, duration));
        if (state == 0 || (state == 3 && preview != null)) {
            try {
                if (null == id)
                    id = "";
                setAudioEnabled(micEnabled);
                preview.startRecord(path, id, duration);
            } catch (RecorderRemoteException e) {
                notifyRecordFailed(e.getCode(), e.getMessage());
                RecorderLogger.logError(e);
            } catch (Exception e) {
                RecorderLogger.logError(e);
            }
        } else if (state == 2 && null != customSource) {
            try {
                customSource.setMusic(path, id, duration);
            } catch (RecorderRemoteException e) {
                if (null != recordCallback)
                    notifyRecordFailed(e.getCode(), e.getMessage());
            }
        }
    }

    public void setDebug(boolean debug) {
        this.debugEnabled = debug;
        LogUtil.enableDebug(debugEnabled);
    }

    public boolean isDebug() {
        return debugEnabled;
    }

    /**
     * SettingKeys.setup with workPath must succeed first; if it throws, false is returned before
     * anything else is set. Next come the context and CPU info. The storage and ExImageReader
     * setup runs only when system is false and the platform is recent enough. The three
     * native_init calls follow, and the result of initAuth is returned.
     */
    public boolean init(Context context, String appKey, String appSecret, String workPath, String authPath, boolean system) {

        try {
            SettingKeys.setup(context, new File(workPath));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }
        appContext = context.getApplicationContext();
        this.authPath = authPath;
        CoreUtils.init(appContext);
        CpuInfoReader.readCpuAllInfo();
        if (CoreUtils.hasJellyBean() && !system)
            StorageInitializer.initialize(context, null);
        if (CoreUtils.hasKitKat() && !system) {
            ExImageReader.native_init();
        }
        RecorderPreviewUtil.native_init();
        Recorder.native_init();
        RecordMediaPlayer.native_init();
        return initAuth(appKey, appSecret);
    }

    /**
     * Only the key is checked: an empty appKey returns false, while an empty secret is accepted.
     * AlvaZaAuth receives the full secret. LiveUtils receives at most its first 32 characters, so
     * a 40-character secret is passed as characters 0 to 31.
     */
    private boolean initAuth(String appKey, String appSecret) {
        if (TextUtils.isEmpty(appKey)) {
            Log.e("RecorderCore", "appkey or appSecret is null");
            return false;
        }

        String shortSecret = appSecret;
        if (!TextUtils.isEmpty(appSecret) && appSecret.length() > 32)
            shortSecret = appSecret.substring(0, 32);
        AlvaZaAuth.init(appContext, appKey, appSecret,
                authPath);

        // LiveUtils is only initialised when OkHttp is on the classpath
        try {
            // LiveUtils is set up only if this class can be loaded. A failed lookup or any other
            // exception is swallowed, and init still returns true.
            Class.forName("okhttp3.z");
            LiveUtils.initApp(appContext, appKey, shortSecret);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Same effect as setMusicGroup: the music is added to the group, which is created on demand.
     */
    public boolean setMusic(Music object) {
        return getMusicGroup().addMusic(object);
    }

    public boolean addAEFragment(AEFragmentInfo info) {
        if (null != preview)
            return preview.applyAEFragment(info);
        return false;
    }

    /**
     * Add media object
     *
     * @param mediaObject Media
     * @return true:success false:failed
     */
    public boolean addMediaObject(MediaObject mediaObject) {
        if (null != preview)
            return preview.applyMediaObject(mediaObject);
        return false;
    }

    /**
     * Queues r on the preview's message queue. Without a preview, r is dropped and false is
     * returned.
     */
    public boolean postRunnable(Runnable r) {
        if (null != preview) {
            preview.post(r);
            return true;
        }
        return false;
    }

    /**
     * If a shot is already in progress, the callback is told at once with code -7 and false is
     * returned. A null callback or a missing preview returns false without any callback.
     */
    public boolean takePicture(boolean mirror, final ShotPictureCallBack shotPictureCallBack) {
        if (null != preview && shotPictureCallBack != null) {
            if (preview.isShotInProgress()) {
                shotPictureCallBack.onShotFailed(-7, "shooting...");
                return false;
            }
            preview.requestShot(mirror, shotPictureCallBack);
            return true;
        }
        return false;
    }

    /**
     * Refused while a shot is in progress. Otherwise it asks the preview for a shot written to
     * filePath at the given size, with quantity passed last, and returns the preview's answer.
     */
    public boolean startRecording(boolean mirror, String filePath, int quantity, int width, int height) {
        if (null != preview) {
            if (preview.isShotInProgress()) {
                return false;
            }
            return preview.requestFileShot(mirror, filePath, width, height, quantity);
        }
        return false;
    }

    /**
     * The preview's startRecording ends the recording and stops the audio.
     */
    public boolean stopRecording() {
        if (preview != null)
            return preview.startRecording();
        return false;
    }

    public boolean hasOsd() {
        return this.osdBuilder != null;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Returns the manager to state -1. Callbacks and session settings go back to defaults, the
     * custom source and preview are released, and the container is emptied. Any exception is
     * swallowed, so a failure partway leaves the later fields unchanged. The path registry,
     * sizeConfig, micEnabled, mixAudio, watermark, filterMode and appContext are left as they are.
     */
    public void reset() {
        try {
            state = -1;
            // Done first, so Runnables already posted from the old session never reach callbacks
            // of a new one.
            uiHandler.removeCallbacksAndMessages(null);
            musicGroup = null;
            delayMs = 0;
            resetPending = false;
            outputPath = null;
            volume = 1.0f;
            previewCallback = null;
            // Goes through setTextureCallback so that textureReady and readyFlag are cleared too.
            // The preview still exists at this point and receives a refresh request.
            setTextureCallback(null, false);
            infoCallback = null;
            recordCallback = null;
            if (null != customSource) {
                customSource.releaseRecorder();
                customSource = null;
            }
            if (preview != null) {
                if (preview.getHandler() != null) {
                    // Drops work still queued on the preview's own handler, such as
                    // postRecordBegin or notifyRecordEnd Runnables, before the preview is
                    // released.
                    preview.getHandler().removeCallbacksAndMessages(null);
                }
                preview.release();
                preview = null;
            }
            osdBuilder = null;
            if (container != null) {
                container.removeAllViews();
                container = null;
            }
        } catch (Exception e) {

        }

    }

    /**
     * Same check as isStarted.
     */
    public boolean isPreviewRunning() {
        if (null != preview) {
            return preview.isEncoding();
        }
        return false;
    }

    /**
     * Posts onRecordEnd to the preview's queue, then carries out a delay clear that cancelDelay
     * had put off. cancelDelay checks canRecord again and may put it off once more.
     */
    void notifyRecordEnd(final int code, final String msg) {
        if (null != recordCallback && preview != null) {
            preview.post(new Runnable() {
                @Override
                public void run() {
                    if (null != recordCallback)
                        recordCallback.onRecordEnd(code, msg);
                }
            });
        }
        if (resetPending) {
            resetPending = false;
            cancelDelay();
        }
    }

    public void setTorchEnabled(boolean mTorchEnabled) {
        this.torchEnabled = mTorchEnabled;
    }

    public boolean isBeautifyEnabled() {
        return getSizeConfig().isEnableBeautify();
    }

    /**
     * Created on demand by getMusicGroup. reset drops it, while release only clears it.
     */
    private MusicRecorderGroup musicGroup;

    public MusicRecorderGroup getMusicGroup() {
        if (null == musicGroup) {
            musicGroup = new MusicRecorderGroup();
        }
        return musicGroup;
    }

    /**
     * Returns the stored value, not one read back from the camera.
     */
    public int getExposure() {
        return getSizeConfig().getExposureCompensation();
    }

    public boolean isMediaReady() {
        if (preview != null) {
            return preview.isVisualReady();
        }
        return false;
    }

    /**
     * Returns the preview's record state only when the preview is ready and not encoding.
     * Otherwise it returns -28, including when there is no preview.
     */
    public int getEncodeStatus() {
        if (null != preview) {
            if (!preview.canStartRecording() && !preview.isEncoding()) {
                return preview.getRecordState();
            }
        }
        return -28;
    }

    public boolean isReadyFlag() {
        return readyFlag;
    }

    public int getEncryptStatus(String pathSrc) {
        return Recorder.apiIsRDEncyptVideo(pathSrc);
    }

    /**
     * Calls onRecordBegin synchronously on the caller's thread, unlike postRecordBegin.
     */
    void notifyRecordBegin(int code, String msg) {
        if (null != recordCallback && preview != null) {
            recordCallback.onRecordBegin(code, msg);
        }
    }

    public void setFlash(boolean state) {
        if (preview != null)
            preview.setFlash(state);
    }

    public boolean switchCamera() {
        if (preview != null) {
            return preview.switchCamera();
        }
        return false;
    }

    public MediaObject getMediaObject() {
        if (preview != null)
            return preview.getCameraMedia();
        return null;
    }

    public void resumeRecording() {
        if (preview != null)
            preview.focusCenter();
    }

    /**
     * Package-level access for the preview, and the non-null source for every size, exposure and
     * beautify setting.
     */
    RecorderSizeConfig getSizeConfig() {
        if (null == sizeConfig) {
            sizeConfig = new RecorderSizeConfig();
        }
        return sizeConfig;
    }

    /**
     * In a camera state, canRecord has already confirmed the preview is non-null before isEncoding
     * is called.
     */
    public boolean isRecordingActive() {
        if (state == 0 || state == 3) {
            if (canRecord()) {
                return preview.isEncoding();
            }
        } else if (state == 2 && null != customSource) {
            return customSource.isRecording();
        }
        return false;
    }

    /**
     * Returns getRecorderCode only while the preview is ready and encoding, and -1 otherwise.
     */
    public int getFps() {
        if (null != preview && !preview.canStartRecording() && preview.isEncoding()) {
            return preview.getRecorderCode();
        }
        return -1;
    }

    public boolean isPaused() {
        if (preview != null)
            return preview.isRecordPaused();
        return false;
    }

    public boolean isJellyBeanMr2() {
        return CoreUtils.hasJELLY_BEAN_MR2();
    }

    public boolean restartPreview(boolean displaced) {
        if (preview != null)
            return preview.restartPreview(displaced);
        return false;
    }

    public boolean isMicEnabled() {
        return micEnabled;
    }

    public int encryptVideo(String path) {
        return Recorder.apiRDVideoEncypt(path);

    }

    /**
     * Unlike reset, this keeps the state, the callbacks and the container, and removes only the
     * preview view. It also clears all RecorderCore resources and empties the music group without
     * dropping it.
     */
    public void release() {
        if (null != preview) {
            container.removeView(preview);
            preview.release();
            preview = null;
        }
        RecorderCore.clearAllResource(false);
        if (musicGroup != null)
            musicGroup.clear();
    }

    /**
     * Posted to the main thread, with the callback checked again when the Runnable runs.
     */
    void notifyCameraEvent(final int what, final String msg) {
        if (null != recordCallback && uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (recordCallback != null)
                        recordCallback.onCamera(what, msg);
                }
            });
    }

    /**
     * A pair of ints whose equals and hashCode cover both values, so it can serve as a hash key.
     * For example, (1, 2) hashes to 1*32713+2 = 32715, and the product wraps on int overflow.
     * Because the fields are public and mutable, changing a pair that is already a key makes it
     * impossible to find.
     */
    public static class IntPair {
        public int first;
        public int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof IntPair))
                return false;
            IntPair other = (IntPair) o;
            return this.first == other.first && this.second == other.second;
        }

        @Override
        public int hashCode() {
            return first * 32713 + second;
        }
    }

    /**
     * Stores the mode, asks the preview to apply its recorder config again, and always returns
     * true.
     */
    public boolean setFilterMode(int id) {
        filterMode = id;
        if (preview != null)
            preview.applyRecorderConfig();
        return true;
    }

    public boolean setPreviewMirror(boolean mirror) {
        if (preview != null)
            return preview.setPreviewMirror(mirror);
        return false;
    }

    public int getMinExposure() {
        if (null != preview && preview.getCameraParameters() != null) {
            return preview.getCameraParameters().getMinExposureCompensation();
        }
        return 0;
    }

    /**
     * After clearing, the next registerPath id starts again at 111.
     */
    public boolean clearRegistry() {
        idToPath.clear();
        hashToId.clear();
        return true;
    }

    public boolean isEffectsReady() {
        if (null != preview) {
            return preview.isEffectsReady();
        }
        return false;
    }

    public RecorderConfig getRecorderConfig() {
        return getSizeConfig();
    }

    public long getDelay() {
        return delayMs;
    }

    int getState() {
        return state;
    }

    /**
     * Time already recorded before the running recording (earlier segments), in ms.
     */
    long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Recording position in ms: the earlier segments plus what the running recording reported.
     */
    public long getPosition() {
        // Example: a startTime of 4000 and a recorder reporting 1500 give 5500. Without a
        // recorder, only startTime is returned.
        Recorder recorder = getRecorder();
        return startTime + (recorder != null ? recorder.getState() : 0);
    }

    Recorder getRecorder() {
        return preview != null ? preview.getRecorder() : null;
    }

    /**
     * Media players keep the start time of the recording clock; nothing in the tree turns this on.
     */
    boolean isSyncStartEnabled() {
        return syncStart;
    }

    /**
     * Converts seconds to truncated milliseconds, so 2.5 gives 2500. Zero goes through
     * cancelDelay, which is put off while recording is possible. A nonzero value makes the preview
     * refresh. Returns this so calls can be chained.
     */
    public RecorderManager setDelay(float delay) {
        delayMs = (long) (delay * 1000);
        if (delayMs == 0) {
            cancelDelay();
        } else if (preview != null)
            preview.requestPreviewRefresh();
        return this;
    }

    /**
     * Posted even when no callback is set. The event reaches only callbacks that implement
     * IRecorderCallBackShot.
     */
    void notifyScreenShot(final int code, final String path) {
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                if (recordCallback != null)
                    if (recordCallback instanceof IRecorderCallBackShot) {
                        ((IRecorderCallBackShot) recordCallback).onScreenShot(code, path);
                    }
            }
        });
    }

    /**
     * The path is handed to the preview's setVisualFilter, the same method setFilterName calls
     * with null.
     */
    public void setOutputPath(String path) {
        this.outputPath = path;
        if (preview != null)
            preview.setVisualFilter(outputPath);
    }

    public void setBeautify(boolean state) {
        getSizeConfig().setEnableBeautify(state);
        if (preview != null)
            preview.setBeautify(state);
    }

    /**
     * Stored first, so getExposure reports the value even without a preview. Without a preview it
     * returns true; otherwise it returns whether ExposureHelper applied the value to the camera.
     */
    public boolean setExposure(int exposure) {
        getSizeConfig().setExposureCompensation(exposure);
        if (preview != null)
            return ExposureHelper.applyExposure(preview.getCamera(), exposure);
        return true;
    }

    public boolean setMusicGroup(Music music) {
        return getMusicGroup().addMusic(music);
    }

    public boolean addBlendEffect(BlendEffectObject object) {
        if (null != preview)
            return preview.applyBlend(object);
        return false;
    }

    public boolean addFilterEffect(EffectInfo effectInfo) {
        if (null != preview)
            return preview.applyEffect(effectInfo);
        return false;
    }

    public Watermark getWatermark() {
        return this.watermark;
    }

    public boolean isTextureReady() {
        return textureCallback != null && textureReady;
    }

    IRecorderPreivewCallBack getPreviewCallback() {
        return previewCallback;
    }

    /**
     * Clears the delay; while recording is possible this is deferred until the record ends.
     */
    public void cancelDelay() {
        // Restarting the preview with false applies the cleared delay. Without a preview only the
        // field is reset.
        if (canRecord()) {
            resetPending = true;
        } else {
            this.delayMs = 0;
            if (preview != null)
                preview.restartPreview(false);
        }
    }

    MusicFilterType getMusicFilter() {
        return musicFilterType;
    }

    int getFilterMode() {
        return filterMode;
    }

}
