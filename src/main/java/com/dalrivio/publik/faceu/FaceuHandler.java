/*
 * Drives the faceunity native library for a recorder preview. It keeps each preview frame's bytes
 * from onPreviewFrame. In onDrawFrame it feeds them, together with the incoming texture, to
 * fuDualInputToTexture and returns either the processed texture or the input texture unchanged.
 * Bundle files are read and turned into item handles on a background HandlerThread; the new
 * handles are swapped into itemHandles on the drawing thread by tasks that applyPendingParams
 * drains from pendingTasks. BeautyPanel supplies slider values and the selected effect bundle path
 * through callbacks, and start must run before bindCallbacks and rendering, while releaseItems or
 * destroy shuts the library down again.
 */
package com.dalrivio.publik.faceu;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import com.faceunity.wrapper.faceunity;
import com.alvaza.recorder.api.IRecorderPreivewCallBack;
import com.alvaza.recorder.api.IRecorderTextureCallBack;
import com.alvaza.recorder.api.RecorderCore;
import com.dalrivio.api.manager.FaceuConfig;
import com.dalrivio.api.manager.FaceuInfo;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FaceuHandler implements IRecorderPreivewCallBack, IRecorderTextureCallBack {
    private final String tag = "FaceuHandler";

    private Handler workerHandler;

    private Context context;
    private BeautyPanel beautyPanel;
    private FaceuConfig faceuConfig;

    private byte[] previewData;

    private int previewWidth;
    private int previewHeight;

    /**
     * Frame counter passed to fuDualInputToTexture; start, setPaused(false) and onCameraSwitched
     * reset it to 0, and each rendered frame adds one.
     */
    private int frameIndex;

    /**
     * Handles of loaded library items, indexed by the ITEM_* constants and passed whole to the
     * renderer every frame; 0 marks an empty slot, and the worker thread never writes here
     * directly, only through queued tasks.
     */
    private final int[] itemHandles;

    private int maxFaces = 1;

    private boolean paused;

    /**
     * Set at the end of start whether or not the library was set up; onDrawFrame posts effect
     * bundle loads only while it is true.
     */
    private boolean ready;

    private boolean loadBeautyOnStart = true;
    private boolean initialized = false;
    private boolean useFrontCamera = false;
    private boolean useAiProcessor = false;
    private boolean useFxaa = false;

    private int isFrontCamera = 1;
    private int cameraOrientation = 90;
    private int rotationMode = 1;
    private int displayOrientation = 270;
    private int deviceOrientation = -1;

    private volatile int cameraRotation = 270;
    private volatile int imageRotation = 270;

    private int maxHumans = 1;

    /**
     * Path the current effect item was built for; onDrawFrame compares it with bundlePath to
     * notice a new selection from the panel.
     */
    private String lastBundlePath = "";
    private String bundlePath = "";

    private boolean beautyEnabled;
    /**
     * Tasks handed from other threads to the drawing thread, created by initWorker as a
     * synchronized list, so queueTask drops tasks until start has run.
     */
    private List<Runnable> pendingTasks;
    /**
     * Set when slider values or the beauty item change, and cleared only once the values reach a
     * loaded beauty item, so changes made before the item loads are applied when it arrives.
     */
    private boolean paramsDirty;
    /**
     * True between a successful start and releaseItems; onDrawFrame makes no library calls while
     * it is false.
     */
    private boolean itemsLoaded;
    private byte[] authData;

    /**
     * The native library is loaded only when authData is non-empty, and the panel is told the same
     * result. The panel's bundle callback just records the path and leaves loading to onDrawFrame,
     * and its ready callback marks the beauty values for resending.
     */
    public FaceuHandler(Context context,
                        RadioGroup radioGroup,
                        View bottomView,
                        View beautyLayout,
                        byte[] authData,
                        FaceuConfig faceuConfig,
                        LinearLayout leftLayout, LinearLayout topLayout, LinearLayout rootLayout, FaceuPanelConfig config) {
        this.itemHandles = new int[ITEM_COUNT];
        this.context = context;
        for (int i = 0; i < itemHandles.length; i++) {
            itemHandles[i] = 0;
        }
        this.faceuConfig = faceuConfig;
        this.authData = authData;
        boolean authOk = this.authData != null && this.authData.length > 0;
        if (authOk) {
            faceunity.loadLibrary();
        }
        beautyPanel = new BeautyPanel(radioGroup, bottomView, beautyLayout, authOk, this.faceuConfig, new BundleListener() {
            @Override
            public void onBundleChanged(String bundlePath, int type) {
                FaceuHandler.this.bundlePath = bundlePath;
            }
        }, leftLayout, topLayout, rootLayout, config, new BeautyPanel.ReadyCallback() {
            @Override
            public void onReady() {
                FaceuHandler.this.paramsDirty = true;
            }
        });

    }

    /**
     * Runs on the FUItemWorker thread: each message reads a bundle and creates its item here, then
     * queues a task so the old handle is destroyed and the new one stored on the drawing thread
     * between frames.
     */
    class WorkerHandler extends Handler {

        WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FxaaEnable:// 加载FXAA
                    final int fxaaItem = loadItemFromPath("faceu/graphics/fxaa.bundle");
                    // A non-positive handle means the read or the creation failed, so the current
                    // FXAA item is kept.
                    if (fxaaItem <= 0) {
                        com.alvaza.utils.Log.w(tag, "create Animoji3D item failed: " + fxaaItem);
                        return;
                    }
                    queueTask(new Runnable() {
                        @Override
                        public void run() {
                            if (itemHandles[ITEM_FXAA_INDEX] > 0) {
                                faceunity.fuDestroyItem(itemHandles[ITEM_FXAA_INDEX]);
                                itemHandles[ITEM_FXAA_INDEX] = 0;
                            }
                            itemHandles[ITEM_FXAA_INDEX] = fxaaItem;
                        }
                    });
                    break;
                case LoadBeauty:// 加载美颜包
                    final int beautyItem = loadItem(context, "faceu/graphics/face_beautification.bundle");
                    if (beautyItem <= 0) {
                        Log.w(tag, "create face beauty item failed: " + beautyItem);
                        return;
                    }
                    queueTask(new Runnable() {
                        @Override
                        public void run() {
                            if (itemHandles[ITEM_BEAUTY_INDEX] > 0) {
                                faceunity.fuDestroyItem(itemHandles[ITEM_BEAUTY_INDEX]);
                                itemHandles[ITEM_BEAUTY_INDEX] = 0;
                            }
                            itemHandles[ITEM_BEAUTY_INDEX] = beautyItem;
                            // A freshly created beauty item has none of the panel's values yet, so
                            // the next frame resends them.
                            paramsDirty = true;
                        }
                    });
                    break;
                case LoadBundle:// 加载道具包
                    // msg.obj is the path captured by onDrawFrame; the resulting handle, 0 on
                    // failure, replaces the effect slot either way.
                    final int itemHandle = loadItem(context, (String) msg.obj);
                    queueTask(new Runnable() {
                        @Override
                        public void run() {
                            if (itemHandles[ITEM_ARRAYS_EFFECT_INDEX] > 0) {
                                faceunity.fuDestroyItem(itemHandles[ITEM_ARRAYS_EFFECT_INDEX]);
                                itemHandles[ITEM_ARRAYS_EFFECT_INDEX] = 0;
                            }
                            itemHandles[ITEM_ARRAYS_EFFECT_INDEX] = itemHandle;
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @param context    上下文
     * @param bundlePath 道具包路径
     * @return 道具句柄，失败时为 0
     */
    private int loadItem(Context context, String bundlePath) {
        // Returns 0 without calling the library when the path is empty or neither the assets nor
        // the file system yield the file.
        int item = 0;
        byte[] data;
        if (!TextUtils.isEmpty(bundlePath) && (data = readFile(bundlePath)) != null) {
            item = faceunity.fuCreateItemFromPackage(data);
        }
        Log.d(tag, "loadItem. bundlePath: " + bundlePath + ", itemHandle: " + item);
        return item;
    }

    /**
     * 加载 AI 能力
     *
     * @param bundlePath AI 能力道具包路径
     * @param type       AI 能力类型
     */
    private void loadAiModel(String bundlePath, final int type) {
        // Nothing is loaded or logged when the file cannot be read; fuLoadAIModelFromPackage
        // reports success as 1.
        byte[] data = readFile(bundlePath);
        if (data != null) {
            int isLoaded = faceunity.fuLoadAIModelFromPackage(data, type);
            com.alvaza.utils.Log.d(tag, "loadAiModel. type: " + type + ", isLoaded: " + (isLoaded == 1 ? "yes" : "no"));
        }
    }

    /**
     * 读取bundle等文件，先从assets读取，失败时按文件路径读取
     *
     * @param filePath bundle路径
     * @return 文件内容
     */
    private byte[] readFile(String filePath) {
        // Tries the app's assets first, then treats the same string as a file system path; null is
        // returned when both opens fail or the read throws.
        InputStream is = null;
        try {
            is = context.getAssets().open(filePath);
        } catch (IOException e) {
            Log.w(tag, "readFile: e1", e);
            try {
                is = new FileInputStream(filePath);
            } catch (IOException e1) {
                Log.w(tag, "readFile: e2", e1);
                is = null;
            }
        }

        if (null != is) {
            try {
                // The buffer is sized from available(), and readFully fills exactly that many
                // bytes.
                byte[] buffer = new byte[is.available()];
                new DataInputStream(is).readFully(buffer);
                is.close();
                return buffer;
            } catch (IOException e) {
                Log.e(tag, "readFile: e3", e);
            } finally {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as loadItem, returning 0 for an empty path or an unreadable file, but without
     * logging.
     */
    private int loadItemFromPath(String bundlePath) {
        if (TextUtils.isEmpty(bundlePath)) return 0;
        byte[] data;
        if ((data = readFile(bundlePath)) != null) {
            return faceunity.fuCreateItemFromPackage(data);
        }
        return 0;
    }

    private void releaseAiModel(int aiType) {
        // Only models that the library reports as loaded are released.
        if (faceunity.fuIsAIModelLoaded(aiType) == 1) {
            faceunity.fuReleaseAIModel(aiType);
        }
    }

    /**
     * Creates the task list before anything queues into it and replaces an earlier worker by
     * quitting its looper. setMaxHumans runs after the list exists so its task is kept, and the
     * beauty bundle load is posted last.
     */
    private void initWorker() {
        pendingTasks = Collections.synchronizedList(new ArrayList<Runnable>(16));
        if (workerHandler != null) {
            workerHandler.getLooper().quit();
        }
        HandlerThread handlerThread = new HandlerThread("FUItemWorker");
        handlerThread.start();
        workerHandler = new WorkerHandler(handlerThread.getLooper());
        // With the default fields (deviceOrientation -1, displayOrientation 270, front camera,
        // cameraOrientation 90) this yields 90 / 90 = 1, the field's initial value.
        int rotationMode = computeRotationMode();
        faceunity.fuSetDefaultRotationMode(rotationMode);
        this.rotationMode = rotationMode;
        setMaxHumans(maxHumans);
        if (loadBeautyOnStart) {
            workerHandler.sendEmptyMessage(LoadBeauty);
        }
    }

    /**
     * 判断SDK鉴权授权结果
     *
     * @return true 授权成功 false 授权失败
     */
    private boolean isLibraryInit() {
        return faceunity.fuIsLibraryInit() == 1;
    }

    /**
     * Runs inside onDrawFrame before rendering, so item swaps and parameter changes never land
     * mid-render. Tasks are removed one at a time from the synchronized list, so tasks added while
     * draining still run in this pass.
     */
    private void applyPendingParams() {
        int beautyItem = itemHandles[ITEM_BEAUTY_INDEX];
        if (paramsDirty && beautyItem > 0) {
            faceunity.fuItemSetParam(beautyItem, "color_level", beautyPanel.getColorLevel());
            faceunity.fuItemSetParam(beautyItem, "blur_level", beautyPanel.getBlurLevel());
            faceunity.fuItemSetParam(beautyItem, "cheek_thinning", beautyPanel.getCheekThinning());
            faceunity.fuItemSetParam(beautyItem, "eye_enlarging", beautyPanel.getEyeEnlarging());
            paramsDirty = false;
        }
        while (!pendingTasks.isEmpty()) {
            pendingTasks.remove(0).run();
        }
    }

    /**
     * Guard used before most library calls: true only while the panel exists and reports faceu
     * enabled.
     */
    private boolean isBeautyReady() {
        return beautyPanel != null && beautyPanel.isFaceuEnabled();
    }

    /**
     * 根据设备方向、显示方向与相机方向计算默认旋转模式（0~3）
     */
    private int computeRotationMode() {
        // deviceOrientation 0 gives mode 0, and 1 depends on the display orientation alone; any
        // other value lets the display and camera orientations decide.
        int rotMode = 0;

        if (deviceOrientation == 0) {
            return rotMode;
        }
        if (deviceOrientation == 1) {
            if (displayOrientation == 90) {
                rotMode = 3;
            } else if (displayOrientation == 270) {
                rotMode = 1;
            }
            return rotMode;
        }
        if (displayOrientation == 270) {
            if (isFrontCamera == 1) {
                return cameraOrientation / 90;
            }
            if (cameraOrientation == 180) {
                return 0;
            }
            if (cameraOrientation == 0) {
                return 2;
            }
            return cameraOrientation / 90;
        }
        // For example, display 90 with a back camera at 90 yields 3, and a front camera at 180
        // yields 0.
        if (displayOrientation == 90) {
            if (isFrontCamera == 0) {
                if (cameraOrientation == 90) {
                    rotMode = 3;
                } else if (cameraOrientation == 270) {
                    rotMode = 1;
                } else {
                    rotMode = cameraOrientation / 90;
                }
            } else {
                if (cameraOrientation == 0) {
                    rotMode = 2;
                } else if (cameraOrientation == 90) {
                    rotMode = 3;
                } else if (cameraOrientation == 180) {
                    rotMode = 0;
                } else {
                    rotMode = 1;
                }
            }
        }

        return rotMode;
    }

    /**
     * Message codes handled by WorkerHandler; onDrawFrame removes still-queued LoadBundle messages
     * before posting a new one.
     */
    private static final int LoadBundle = 1;
    private static final int LoadBeauty = 0;
    private static final int FxaaEnable = 3;

    /**
     * Releases each listed AI model type that is currently loaded; the type codes are passed to
     * the library as they stand.
     */
    private void releaseAiModels() {
        releaseAiModel(2);
        releaseAiModel(4);
        releaseAiModel(8);
        releaseAiModel(32768);
    }

    /**
     * Before start has created the list, the task is silently dropped.
     */
    public void queueTask(Runnable task) {
        if (pendingTasks == null) {
            return;
        }
        pendingTasks.add(task);
    }

    /**
     * The library is told about the change only while items are loaded; frame counting restarts
     * and rendering unpauses, and the effect item gets angle 90 for the front camera and 270
     * otherwise.
     */
    public void onCameraSwitched(boolean isFront) {
        if (itemsLoaded) {
            faceunity.fuOnCameraChange();
        }
        frameIndex = 0;
        paused = false;
        if (isBeautyReady()) {
            faceunity.fuItemSetParam(itemHandles[ITEM_ARRAYS_EFFECT_INDEX], "isAndroid", 1.0);
            faceunity.fuItemSetParam(itemHandles[ITEM_ARRAYS_EFFECT_INDEX], "rotationAngle", isFront ? 90 : 270);
        }
    }

    public boolean isPanelVisible() {
        return beautyPanel.isVisible();
    }

    /**
     * The extra is added only while the panel exists, so after destroy the intent is left
     * unchanged.
     */
    public void putInfoToIntent(Intent intent) {
        FaceuInfo faceuInfo = new FaceuInfo();
        if (beautyPanel != null) {
            faceuInfo.setBlur_level(beautyPanel.getBlurLevel());
            faceuInfo.setColor_level(beautyPanel.getColorLevel());
            faceuInfo.setEye_enlarging(beautyPanel.getEyeEnlarging());
            faceuInfo.setCheek_thinning(beautyPanel.getCheekThinning());
            intent.putExtra("intent_key_faceu", faceuInfo);
        }
    }

    public void setBeautyLevel(int level) {
        beautyPanel.setBeautyLevel(level);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = true;
        if (isBeautyReady()) {
            frameIndex = 0;
            releaseItems();
        }
    }

    /**
     * When faceu is enabled, this sets up the library with authData, caps faces, loads the face AI
     * model, clears the handles and starts the worker. Rendering stays paused until
     * setPaused(false) or onCameraSwitched, and ready is set even when faceu is disabled.
     */
    public void start() {
        if (isBeautyReady()) {
            ready = false;
            paused = true;
            frameIndex = 0;
            previewData = null;
            itemsLoaded = false;
            faceunity.fuSetLogLevel(1);
            faceunity.fuSetup(new byte[0], authData);
            faceunity.fuSetMaxFaces(maxFaces);
            loadAiModel("faceu/model/ai_face_processor.bundle", 1024);
            isLibraryInit();// 判断鉴权结果
            Arrays.fill(itemHandles, 0);
            initWorker();
            itemsLoaded = true;
        }
        ready = true;
    }

    /**
     * itemsLoaded is cleared first so onDrawFrame stops using handles. After each positive handle
     * is destroyed and the slots are zeroed, fuDone shuts the library down, so start must run
     * again before rendering.
     */
    public void releaseItems() {
        itemsLoaded = false;
        if (isBeautyReady()) {
            releaseAiModels();
            for (int itemHandle : itemHandles) {
                if (itemHandle > 0) faceunity.fuDestroyItem(itemHandle);
            }
            Arrays.fill(itemHandles, 0);
            faceunity.fuDestroyAllItems();
            faceunity.fuDone();
            faceunity.fuOnDeviceLost();
        }
    }

    /**
     * Once the panel is dropped, isBeautyReady is false, so later start and releaseItems calls do
     * no library work and bindCallbacks only unbinds.
     */
    public void destroy() {
        if (isBeautyReady()) {
            paused = true;
        }
        releaseItems();
        if (beautyPanel != null) {
            beautyPanel.release();
            beautyPanel = null;
        }
        previewData = null;
    }

    /**
     * Unpausing restarts frame counting at 0.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!this.paused) {
            frameIndex = 0;
        }
    }

    /**
     * 设置最大可识别人体数
     *
     * @param maxHumans 大于 0 时生效
     */
    public void setMaxHumans(final int maxHumans) {
        // Non-positive values are ignored; the count is stored for the next initWorker and also
        // queued for the drawing thread, where it is dropped if start has not run.
        if (maxHumans > 0) {
            this.maxHumans = maxHumans;
            queueTask(new Runnable() {
                @Override
                public void run() {
                    Log.d(tag, "setMaxHumans() called with: maxHumans = [" + maxHumans + "]");
                    faceunity.fuHumanProcessorSetMaxHumans(maxHumans);
                }
            });
        }
    }

    /**
     * The panel is updated only on a real change and only while faceu is enabled, while the flag
     * follows the argument regardless.
     */
    public void setBeautyEnabled(boolean enable) {
        if (this.beautyEnabled != enable) {
            this.beautyEnabled = enable;
            if (isBeautyReady()) {
                beautyPanel.setBeautyEnabled(beautyEnabled);
            }
        }
    }

    /**
     * Registers for both preview bytes and textures only when faceu is enabled; otherwise it
     * clears both so frames pass through untouched.
     */
    public void bindCallbacks() {
        if (isBeautyReady()) {
            RecorderCore.setPreviewCallBack(this);
            RecorderCore.setTextureCallBack(this);
        } else {
            unbindCallbacks();
        }
    }

    public void unbindCallbacks() {
        RecorderCore.setPreviewCallBack(null);
        RecorderCore.setTextureCallBack(null);
    }

    public boolean isBeautyEnabled() {
        return beautyEnabled;
    }

    @Override
    public int onDrawFrame(int textureId, float[] texMatrix, int texFormat) {
        // Returns the input texture unchanged until items are loaded, rendering is unpaused and a
        // preview frame has arrived.
        if (!itemsLoaded) return textureId;
        if (paused) return textureId;
        if (previewData == null) return textureId;
        int arrayItem = itemHandles[ITEM_ARRAYS_EFFECT_INDEX];
        // A new path from the panel destroys the current effect item here on the drawing thread,
        // and recording the path makes this happen once per change.
        if (!lastBundlePath.equals(bundlePath)) {// 道具包更换
            if (arrayItem != 0) {
                faceunity.fuDestroyItem(arrayItem);
                itemHandles[ITEM_ARRAYS_EFFECT_INDEX] = 0;
                arrayItem = 0;
            }
            lastBundlePath = bundlePath;
        }
        // While the slot is empty, each frame re-posts the load and removes still-queued requests
        // so the worker handles the newest path; an empty path leaves the slot empty, which
        // removes the effect.
        if (!TextUtils.isEmpty(bundlePath)) {
            if (itemHandles[ITEM_ARRAYS_EFFECT_INDEX] == 0 && ready) {
                workerHandler.removeMessages(LoadBundle);// 更换素材，取消之前的创建请求
                workerHandler.sendMessage(Message.obtain(workerHandler, LoadBundle, bundlePath));
            }
        }
        faceunity.fuItemSetParam(arrayItem, "isAndroid", 1.0);
        // Queued swaps and pending beauty values are applied before rendering, so this frame
        // already uses them.
        applyPendingParams();
        // A texFormat of 1 is passed as texture type 1, and any other value becomes 0.
        int type = texFormat == 1 ? 1 : 0;
        // The preview bytes and the texture are rendered together with every slot of itemHandles,
        // where empty slots hold 0.
        return faceunity.fuDualInputToTexture(previewData, textureId, type, previewWidth, previewHeight, frameIndex++, itemHandles);
    }

    @Override
    public void onPreviewFrame(byte[] bytes, int w, int h) {
        // Keeps a reference to the latest frame and its size for the next onDrawFrame; no copy is
        // made here.
        this.previewWidth = w;
        this.previewHeight = h;
        this.previewData = bytes;
    }

    /**
     * Size of itemHandles; the indexes below pick the slots this class fills, and the remaining
     * slots stay 0.
     */
    private static final int ITEM_COUNT = 11;

    private static final int ITEM_BEAUTY_INDEX = 0;
    private static final int ITEM_ARRAYS_EFFECT_INDEX = 1;
    private static final int ITEM_FXAA_INDEX = 3;
}
