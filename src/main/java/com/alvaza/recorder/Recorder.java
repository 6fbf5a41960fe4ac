/*
 * Java side of a native encoder. The constructor registers a weak reference with native code and
 * starts a dedicated HandlerThread; its Handler runs start, stop and per-frame encoding, so the
 * native start, stop and encode calls happen on that thread while callers return at once.
 * Configuration goes through native_applyFeature as a feature code, two ints and an object:
 * setupFeatures and prepareRecord are sent before startRecord, and handleStart applies music type
 * and frame rate just before native_startRecord. Native code reports back through the static
 * postEventFromNative, which routes errors to handleError and progress into state. The recording,
 * starting, stopRequested and paused flags are shared between caller threads and the handler
 * thread, mostly under the instance lock.
 */
package com.alvaza.recorder;

import android.content.Context;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.internal.editor.SurfaceRenderer;
import com.alvaza.internal.editor.modal.Clip;
import com.alvaza.models.MusicFilterType;
import com.alvaza.utils.Log;

import java.lang.ref.WeakReference;

class Recorder implements Handler.Callback {
    private static final int EVENT_ERROR = 1;
    private static final int EVENT_PROGRESS = 2;
    private RecordListener listener;
    private HandlerThread handlerThread;
    private boolean recording;
    private boolean stopRequested;
    private boolean simulate;
    private Handler handler;
    private boolean starting;
    /**
     * release calls native_release only while this is non-zero.
     */
    private long m_lNativeContext;

    private boolean paused;
    private boolean videoEnabled;

    private boolean muted;
    /**
     * Latest progress value (arg1 of EVENT_PROGRESS) from native code, reset to 0 by startRecord;
     * RecorderPreviewUtil adds it to the manager's start time to time frames while recording.
     */
    private int state;

    static native void native_init();

    /**
     * native_setup runs before the thread exists and reads the hardware-encoding flag from the
     * current size config; the type also goes into the thread name.
     */
    public Recorder(Context context, int type) {
        native_setup(new WeakReference<Recorder>(this), RecorderManager
                .getInstance().getSizeConfig().isEnableHW(), type);
        handlerThread = new HandlerThread("RecorderThread-" + hashCode() + "(" + type + ")");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    private native void native_setup(Object recorderWeakReference,
                                     boolean hardwareEncoding, int type);

    private native int native_setRecordFrames(Object[] frames, long ns);

    /**
     * Frames are dropped without notice while a stop is pending, while not recording, while video
     * is disabled or while paused. A native result of 1 or more means frames were taken, and a
     * MSG_PROCESS_FRAME is posted so encoding runs on the handler thread. Several such messages
     * can queue up; pauseRecord, handleStop and release remove the pending ones.
     */
    public void pushFrames(Clip[] frames, long timeNs) {
        if (stopRequested) {
            return;
        }
        if (!recording) {
            return;
        }
        if (!videoEnabled) {
            return;
        }
        if (paused) {
            return;
        }
        int ret = native_setRecordFrames(frames, timeNs);
        if (ret < 1) {
            return;
        }
        if (handler != null) {
            handler.obtainMessage(MSG_PROCESS_FRAME).sendToTarget();

        }

    }

    private native int native_audioMixEncodeAndTransmit(int type, byte[] data, float rate, int len, int timer);

    /**
     * Mix types must be positive, because audioEncode uses 0 for plain audio at rate 1.0; any
     * other type returns -1 without reaching native code.
     */
    int audioMixEncode(int type, byte[] data, float rate, int len, int timer) {
        if (type > 0) {
            return native_audioMixEncodeAndTransmit(type, data, rate, len, timer);
        }
        return -1;
    }

    int audioEncode(byte[] data) {
        return native_audioMixEncodeAndTransmit(0, data, 1.0f, 0, 0);
    }

    /**
     * Returns false when CoreUtils.hasJELLY_BEAN_MR2 is false. From Lollipop the long native
     * handle is passed; before that, the int getHandle value is widened to long.
     */
    boolean initializeTransmit(EGLContext EGLContext) {
        if (!CoreUtils.hasJELLY_BEAN_MR2()) {
            return false;
        }
        int retValue;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            retValue = native_initializeTransmit(EGLContext.getNativeHandle());
        } else {
            retValue = native_initializeTransmit(EGLContext.getHandle());
        }
        return retValue >= RESULT_OK;// >=0: ok, <0: error.
    }

    private native int native_initializeTransmit(long handlerNative);

    /**
     * Pending encode messages are removed before the native pause, so queued frames are not
     * encoded after pausing. Returns -1 when not recording.
     */
    public int pauseRecord() {
        int ret = -1;
        if (isRecording()) {
            if (handler != null) {
                handler.removeMessages(MSG_PROCESS_FRAME);
            }
            paused = true;
            ret = native_pauseRecord();
        }
        return ret;
    }

    private native int native_pauseRecord();

    public int resumeRecord() {
        int ret = -1;
        if (isPaused()) {
            paused = false;
            ret = native_continueRecord();
        }
        return ret;
    }

    private native int native_continueRecord();

    synchronized boolean isPaused() {
        return paused;

    }

    synchronized boolean isStarting() {
        return starting;
    }

    /**
     * While a stop is pending, further calls return false. The stop message carries waitNotify in
     * arg1 as 1 or 0, and handleStop uses it to decide whether to post notifyRecordEnd.
     */
    public synchronized boolean requestStop(boolean waitNotify) {
        if (stopRequested) {
            return false;
        }
        stopRequested = true;
        if (handler != null) {
            handler.removeMessages(MSG_STOP_RECORD);
            handler.obtainMessage(MSG_STOP_RECORD,
                    waitNotify ? 1 : 0, 0).sendToTarget();
        }
        return true;
    }

    public void flush() {

    }

    public void setTimestamp(long ns) {
    }

    public void setSize(int receivedSizeWidth, int receivedSizeHeight) {
    }

    /**
     * Starting is asynchronous: starting is set and MSG_START_RECORD is queued, but recording
     * becomes true only when handleStart gets a positive native result. A second call before then
     * does not throw, and removeMessages keeps only one start pending.
     */
    public void startRecord() throws RecorderRemoteException {
        if (isRecording()) {
            throw new RecorderRemoteException(-4,
                    "Recording...");
        }
        synchronized (this) {
            setStarting(true);
            handler.removeMessages(MSG_START_RECORD);
            handler.obtainMessage(MSG_START_RECORD
            ).sendToTarget();
        }
        state = 0;
    }

    /**
     * Skipped while recording. It sends mirror plus video configuration, then audio values, then
     * the hardware flag, then the renderer object, which may be null.
     */
    void setupFeatures(SurfaceRenderer renderer) {
        if (isRecording()) {
            return;
        }
        // front mirror and video configuration
        native_applyFeature(FEATURE_FLIP, getConfig()
                .isEnableFrontMirror() ? 1 : 0, 0, getConfig()
                .getVideoConfiguration().toNative());
        // audio
        native_applyFeature(FEATURE_AUDIO, 0, 0,
                getConfig().getAudioConfig().getValues());
        // hardware
        native_applyFeature(FEATURE_HW,
                getConfig().isEnableHW() ? 1 : 0, 0, null);
        native_applyFeature(FEATURE_SURFACE, 0, 0, renderer);


    }

    /**
     * The file to record to (path, or outPath when given) and the recording speed, sent before
     * startRecord. The speed goes to native code scaled by 10000, so 0.5 becomes 5000.
     */
    void prepareRecord(String path, String outPath, double speed) {
        native_applyFeature(FEATURE_OUTPUT, (int) (speed * 10000), 0, new Object[]{path, outPath});
    }

    public void setMusicType(int ordinal) {
        native_applyFeature(FEATURE_MUSICTYPE, ordinal, 0, null);
    }

    public void setMusicFilter(String path, String accompanimentPath, double decVolume) {
        // decVolume is scaled by 10000 like the speed in prepareRecord, so 0.8 becomes 8000; the
        // cast truncates, so 0.00005 becomes 0.
        native_applyFeature(FEATURE_MUSIC, (int) (decVolume * 10000), 0, new Object[]{path, accompanimentPath});

    }

    private native Object native_applyFeature(int feature, int type, int val, Object obj);

    private static final int RESULT_OK = 0;

    private static final int FEATURE_FLIP = 1;
    private static final int FEATURE_AUDIO = 2;
    private static final int FEATURE_HW = 3;
    private static final int FEATURE_ORIENTATION = 4;
    private static final int FEATURE_MUTE = 5;
    private static final int FEATURE_FRAME_RATE = 7;
    private static final int FEATURE_MUSIC = 8;
    private int FEATURE_MUSICTYPE = 6;
    private static final int FEATURE_SURFACE = 9;
    private static final int FEATURE_OUTPUT = 10;

    /**
     * Handler message codes, a separate space from the feature codes above.
     */
    private static final int MSG_STOP_RECORD = 2;
    private static final int MSG_PROCESS_FRAME = 3;
    private static final int MSG_START_RECORD = 1;


    public boolean canPause() {
        return false;
    }

    void setOrientation(int orientation) {
        native_applyFeature(FEATURE_ORIENTATION, orientation, 0, null);
    }

    public void onRecordIdle() {
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        native_applyFeature(FEATURE_MUTE, muted ? 1 : 0, 0, null);
    }

    /**
     * Removes pending encode messages and drops the handler, so pushFrames and requestStop stop
     * posting. It then quits the thread (quitSafely where available lets messages already due
     * finish) and releases native state. finalize calls this too; a second call finds
     * handlerThread null and skips both blocks.
     */
    public void release() {
        if (handlerThread != null) {
            handler.removeMessages(MSG_PROCESS_FRAME);
            handler = null;
        }
        if (handlerThread != null) {
            if (CoreUtils.hasJELLY_BEAN_MR2()) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
        }
        if (m_lNativeContext != 0) {
            native_release();
        }
    }

    public native int audioEncodeAndTransmit(short[] data, int length);

    public native int uninitializeTransmit();

    private native void native_release();

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    public void setFrameRate(int frameRate) {
        native_applyFeature(FEATURE_FRAME_RATE, frameRate, 0, null);
    }

    synchronized void setVideoEnabled(boolean b) {
        videoEnabled = b;
    }

    public synchronized void setSimulate(boolean simulate) {
        this.simulate = simulate;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;

    }

    synchronized Recorder setStarting(boolean starting) {
        this.starting = starting;
        return this;
    }

    int getState() {
        return state;
    }

    /**
     * Receives the weak reference that was handed to native_setup, and does nothing once the
     * Recorder has been collected. EVENT_ERROR goes to handleError with arg1; EVENT_PROGRESS
     * stores arg1 as state and forwards arg1 and arg2 to sendStatus; other codes are ignored.
     */
    private static Object postEventFromNative(Object weakThiz, int what,
                                              int arg1, int arg2, Object obj) {
        Recorder recorder = (Recorder) ((WeakReference<?>) weakThiz).get();
        if (recorder == null) {
            return null;
        }
        if (what == EVENT_ERROR) {
            recorder.handleError(arg1);
        } else if (what == EVENT_PROGRESS) {
            recorder.state = arg1;
            RecorderManager.getInstance().sendStatus(arg1, arg2);
        }
        return null;
    }

    /**
     * The native code is mapped through NativeErrorInfo to an app result and message. A final code
     * of 0 is forced to -1, so an error is never reported as 0. The recording is stopped with
     * notification first, then the listener and RecorderManager.notifyRecordFailed are told.
     */
    void handleError(int err) {
        String info = "";
        NativeErrorInfo r = NativeErrorInfo.fromCode(err);
        if (r != null) {
            info = r.errorInfo;
            err = r.appResult;
        }
        RecorderLogger.Logger.log("Recorder got error:" + err + ",info:"
                + info);
        if (err == 0) {
            err = -1;
        }

        handleStop(true);
        if (listener != null) {
            listener.onRecordEvent(err, info);
        }
        RecorderManager.getInstance().notifyRecordFailed(err, info);
    }

    private RecorderSizeConfig getConfig() {
        return RecorderManager.getInstance().getSizeConfig();
    }

    private native int native_stopRecord();

    private native void native_encodeFrames();

    private native int native_startRecord();

    /**
     * Runs on RecorderThread; returning false for unknown codes lets the Handler fall through to
     * its own handling.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case MSG_START_RECORD:
                handleStart();
                break;
            case MSG_STOP_RECORD:
                boolean wait = msg.arg1 == 1;
                handleStop(wait);
                break;
            case MSG_PROCESS_FRAME:
                native_encodeFrames();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * When not recording, this only clears stopRequested, so a later requestStop can post again.
     * Otherwise it calls native stop. With postNotify, a result of 0 or below is mapped through
     * NativeErrorInfo or else forced to -1, while positive results go to notifyRecordEnd
     * unchanged. recording is cleared last, after the flags are reset.
     */
    private void handleStop(boolean postNotify) {
        synchronized (this) {
            if (!recording) {
                stopRequested = false;
                return;
            }
        }
        String info = "";
        if (handler != null) {
            handler.removeMessages(MSG_PROCESS_FRAME);
        }
        int ret = native_stopRecord();
        if (postNotify) {
            if (ret <= 0) {
                NativeErrorInfo r = NativeErrorInfo.fromCode(ret);
                if (r != null) {
                    info = r.errorInfo;
                    ret = r.appResult;
                } else {
                    ret = -1;
                }
            }
            RecorderManager.getInstance().notifyRecordEnd(ret, info);
        }

        synchronized (this) {
            setStarting(false);
            stopRequested = false;
        }

        setRecording(false);
    }

    private synchronized void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * In simulate mode native start is skipped and ret is 0, which takes the non-positive branch.
     * recording stays false, the listener gets the mapped code, and requestStop(false) is queued,
     * whose handleStop only clears stopRequested.
     */
    private void handleStart() {
        String info = "";
        int ret;
        if (!simulate) {
            MusicFilterType musicFilterType = RecorderManager.getInstance()
                    .getMusicFilter();
            if (musicFilterType != null) {
                setMusicType(musicFilterType.ordinal());
            }
            int frameRate = RecorderManager.getInstance()
                    .getSizeConfig().getVideoFrameRate();
            if (frameRate > 0) {
                setFrameRate(frameRate);
            }
            ret = native_startRecord();
        } else {
            ret = 0;
        }
        // 1 tells postRecordBegin the start succeeded; on a native failure it is replaced by the
        // mapped code.
        int err = 1;
        if (ret <= 0) {
            NativeErrorInfo r = NativeErrorInfo.fromCode(ret);
            if (r != null) {
                info = r.errorInfo;
                ret = r.appResult;
                RecorderLogger.Logger.log("onStartRecord:" + ret + "," + info);
                Log.e("RecorderCore(R)", "onStartRecord:" + ret + "," + info);
            } else {
                RecorderLogger.Logger.log("onStartRecord:" + ret);
            }
            err = ret;
            if (listener != null) {
                listener.onRecordEvent(err, info);
            }
        } else {
            setRecording(true);
        }

        synchronized (this) {
            setStarting(false);
        }

        if (simulate) {// stop trigger
            requestStop(false);
        } else {
            RecorderManager.getInstance().postRecordBegin(err, info);
        }

    }
    public synchronized boolean isRecording() {
        return recording;
    }

    public interface RecordListener {
        void onRecordEvent(int code, String message);

    }

    public static native int apiIsRDEncyptVideo(String path);

    public static native int apiRDVideoEncypt(String path);
}
