/*
 * Recorder runs a native screen-recording and streaming encoder on its own HandlerThread, and it
 * is also that thread's message callback. Callers configure it through setters that either call
 * native initialize directly or store fields. startRecord then queues a start message, and the
 * worker thread makes the native start call and reports the outcome through Listener. Frames
 * queued from any thread collapse to the newest one and are encoded on the worker; a failing
 * result is decoded through ERROR_INFOS, stops recording and is reported to callbackHandler and
 * Listener. The recording, starting, stopping and paused flags, guarded by the instance monitor,
 * coordinate caller threads with the worker.
 */
package com.welnelin.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvaza.models.MusicFilterType;
import com.welnelin.utils.AudioConfig2;
import com.welnelin.utils.ClipPathProvider;
import com.welnelin.utils.ServiceException;
import com.welnelin.utils.UriUtils2;
import com.welnelin.utils.VideoConfig2;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

class Recorder implements Handler.Callback {
    /**
     * Message codes for workHandler; all the values are distinct, so start, stop, frame,
     * keep-alive and segment messages can be removed or dispatched independently in handleMessage.
     */
    private static final int
            MSG_START_RECORD = 0x05,
            MSG_STOP_RECORD = 0x06,
            EVENT_APP_NO_ERROR = 0x01,
            EVENT_ENCODE_VIDEO_FRAME = 0x07,
            EVENT_MEDIA_PROJECTION_CALL = 0x04,
            EVENT_KEEP_RECORDING = 0X09,
            EVENT_VIDEO_FILE_ROLLING = 0X0A;
    private static final String TAG = "Recorder";
    /**
     * Lookup table for native error numbers. getNativeErrorInfo returns the entry whose
     * nativeErrorNo equals the decoded error number, and callers then take its appResult and
     * errorInfo as the code and message to report.
     */
    private static final NativeErrorInfo[] ERROR_INFOS = {
            new NativeErrorInfo(2, -8, "录制失败！"),
            new NativeErrorInfo(3, -10, "推送直播数据失败！"),
            new NativeErrorInfo(4, -11, "打开视频编码器失败！"),
            new NativeErrorInfo(5, -12, "打开音频编码器失败！"),
            new NativeErrorInfo(6, -13, "打开视频解码器失败！"),
            new NativeErrorInfo(7, -14, "打开音频编码器失败！"),
            new NativeErrorInfo(8, -15, "视频编码失败！"),
            new NativeErrorInfo(9, -16, "音频编码失败！"),
            new NativeErrorInfo(10, -17, "视频解码失败！"),
            new NativeErrorInfo(11, -18, "音频编码失败！"),
            new NativeErrorInfo(14, -19, "无效参数！")

    };
    private final String separator = "*";
    private Context context;
    private ClipPathProvider segmentProvider;
    private int sessionId = 0;
    private int textureId;
    private Handler workHandler, callbackHandler;
    private int recordType = 2;
    private Bitmap osdBitmap;
    private RectF osdRect;
    private String outputPath = null;
    private int videoBitrate = 3500;
    private int colorFormat = 17;
    private int audioSourceType = -1;
    /**
     * Holds the primary output from setOutput, followed by every segment path handed out by
     * getSplitVideoPath, in the order it was issued.
     */
    private List<String> outputPaths = new ArrayList<String>();
    private Listener listener;
    /**
     * recording is true only between a native start returning 0 and doStopRecord. starting and
     * stopping are true while a start or stop message is queued, which rejects duplicate requests.
     * All three are read and written under the instance monitor.
     */
    private boolean recording, starting, stopping;
    private int frameRate = 0;
    /**
     * Sent as the videoEncode argument of startStreamTransmission. It is recomputed only when the
     * output is a content URI and otherwise keeps its last value.
     */
    private boolean alvazaAbsent = false;
    private boolean paused = false;
    private int encodedFrames = 0;
    private HandlerThread workerThread;
    private long m_nNativeHandle;

    /**
     * The native layer is configured with key 7 before the worker thread exists. The worker is
     * then started and bound to a Handler whose callback is this object, so every queued message
     * is handled in handleMessage on that one thread.
     */
    public Recorder(Context context, int sessionId, Handler callbackHandler) {
        LogUtil.i(TAG, "Recorder: " + Thread.currentThread().getName());
        this.context = context;
        this.sessionId = sessionId;
        this.callbackHandler = callbackHandler;
        initialize(7, new int[]{1});
        workerThread = new HandlerThread("ScreenRecorderThread" + this.sessionId);
        workerThread.start();
        workHandler = new Handler(workerThread.getLooper(), this);
    }

    /**
     * Runs on the worker thread. Frames that arrive while not recording or while paused are
     * dropped without any result handling.
     */
    private void encodeFrame(final Message msg) {
        if (!isRecording() || isPaused()) {
            return;
        }
        int iResult = 0;
        if (msg.what == EVENT_ENCODE_VIDEO_FRAME) {
            // Rebuilds the 64-bit timestamp that queueVideoFrame split into two ints. The mask
            // stops a negative low half from sign-extending over the high bits: arg1 1 and arg2 -1
            // give 0x1FFFFFFFF, not -1.
            long timestamp = ((long) msg.arg1 << 32) | ((long) msg.arg2 & 0xFFFFFFFFL);
            FrameData data = (FrameData) msg.obj;

            iResult = videoTextureEncodeAndTransmit(textureId, timestamp, data.values);

            // The OSD image goes to the native layer after each encoded frame, but only while the
            // bitmap is live and its rectangle has a non-zero area.
            if (osdBitmap != null && !osdBitmap.isRecycled() && osdRect != null && !osdRect.isEmpty()) {
                updateOSD(osdBitmap, osdRect.left, osdRect.top, osdRect.right, osdRect.bottom);
            }
            encodedFrames++;
        }

        handleEncodeResult(iResult);
    }

    /**
     * Runs on the worker thread. fileUri is the star-separated string built in startRecord, not a
     * bare path.
     */
    private void doStartRecord(final String fileUri) {
        encodedFrames = 0;

        int result = 0;
        String resultString = "";
        try {
            setFrameRateConfig();
            // A native return of 0 means success; any other value is mapped below to an app code
            // before Listener is told.
            result = startStreamTransmission(fileUri,
                    getColorFormat(),
                    0, 0, 4, null,
                    videoBitrate, audioSourceType,
                    alvazaAbsent);
        } catch (Exception e) {
            e.printStackTrace();
            resultString = e.getMessage();
        }

        String cause = "";
        if (result != 0) {
            NativeErrorInfo errorInfo = getNativeErrorInfo(result);
            if (errorInfo != null) {
                Log.e(TAG, "onStartRecord: " + result + " >" + errorInfo);
                cause = errorInfo.errorInfo;
                result = errorInfo.appResult;
            } else {
                if (recordType == 1) {
                    result = -8;
                    Log.e(TAG, "onStartRecord failed" + result + " >>" + resultString);
                } else {
                    Log.e(TAG, "onStartRecord failed" + result + ">" + resultString);
                }
            }
        } else {
            // recording becomes true only here. From this point queueVideoFrame accepts frames and
            // postSegmentReady posts events.
            setRecording(true);
            result = EVENT_APP_NO_ERROR;
        }
        if (result == EVENT_APP_NO_ERROR) {
            if (listener != null) {
                listener.onStartSuccess();
            }
        } else {
            if (listener != null) {
                listener.onRecordFailed(isLiveRecord(), result, "录制失败！");
            }
        }
        // starting is cleared last, after the listener callback, so a second startRecord is
        // rejected until this outcome has been reported.
        synchronized (this) {
            starting = false;
        }
    }

    /**
     * Runs on the worker thread from MSG_STOP_RECORD. assist selects whether Listener.onStopped
     * fires; pause is passed straight to the native stop.
     */
    private void doStopRecord(final boolean assist, final boolean pause) {
        Log.i(TAG, "onStopRecord: " + assist + " >" + pause + " >" + recording);
        // With no recording active, only the stopping flag set by requestStop is cleared and no
        // callback fires.
        synchronized (this) {
            if (!recording) {
                stopping = false;
                return;
            }
        }
        int result = 0;
        String resultString = "";
        // Pending frame messages are dropped before the native stop, so no frame is encoded into a
        // stream that is closing.
        workHandler.removeMessages(EVENT_ENCODE_VIDEO_FRAME);
        workHandler.removeMessages(EVENT_MEDIA_PROJECTION_CALL);
        result = stopStreamTransmission(null, pause);
        setRecording(false);
        paused = false;
        // For non-assist stops the native result is mapped to an app code (1 on success, -1 when
        // unmapped), but it is only logged.
        if (!assist) {
            if (result != 0) {
                NativeErrorInfo errorInfo = getNativeErrorInfo(result);
                Log.e(TAG, "onStopRecord: " + result + " >" + errorInfo);
                if (errorInfo != null) {
                    resultString = errorInfo.errorInfo;
                    result = errorInfo.appResult;

                } else {
                    result = -1;
                }
            } else {
                result = EVENT_APP_NO_ERROR;
            }
        }
        LogUtil.i(TAG, "onStopRecord: > " + assist + " >" + result + " >" + resultString);
        synchronized (this) {
            stopping = false;
        }
        if (assist) {
            if (listener != null) {
                listener.onStopped();
            }
        }
        // The OSD bitmap is recycled after every stop, so setOsdImage must be called again before
        // the next recording shows one.
        if (null != osdBitmap) {
            if (!osdBitmap.isRecycled()) {
                osdBitmap.recycle();
            }
            osdBitmap = null;
            osdRect = null;
        }
    }

    /**
     * Positive results mean the frame went through and are ignored for every record type. Zero and
     * negative results are decoded, stop the recording without an assist callback, and are
     * reported to both callbackHandler and Listener.
     */
    private void handleEncodeResult(int result) {
        if (result > 0) {
            if (recordType == 2) {
                return;
            } else if (recordType == 1) {
                return;
            }
        } else {
            String content = "";
            Log.e(TAG, "handleVideoEncodeOrNotify--nEcodeResultOrNotifyStaus :" + result);
            NativeErrorInfo errorInfo = getNativeErrorInfo(result);
            if (errorInfo != null) {
                content = errorInfo.errorInfo;
                result = errorInfo.appResult;

                Log.e(TAG, "handleVideoEncodeOrNotify->" + errorInfo);
            } else {
                if (recordType == 1) {
                    result = -10;
                    content = "推送直播数据失败！";
                } else if (recordType == 2) {
                    content = "本地录制失败！";

                    result = -1;
                }
                Log.e(TAG, "handleVideoEncodeOrNotify-live " + result + "---kei" + content);
            }
            // A mapped code of 0 would read as neutral, so it is forced to -1 to make sure the
            // failure is reported as one.
            if (result == 0) {
                Log.e(TAG, "recorder.handleVideoEncodeOrNotify->" + result + "--" + content);
                result = -1;
            }
            Log.e(TAG, "handleVideoEncodeOrNotify: " + result + " >" + content);
            // The stop runs synchronously here because this code is already on the worker thread,
            // so recording is false before listeners hear of the failure.
            doStopRecord(false, false);
            notifyStatus(result);

            if (listener != null) {
                listener.onRecordFailed(isLiveRecord(), result, content);
            }
        }
    }


    private void notifyStatus(int result) {
        if (callbackHandler != null) {
            // Posts message code 1 to the owner's handler with the record type in arg1 and the
            // failure code in arg2.
            callbackHandler.obtainMessage(1, recordType, result).sendToTarget();
        }
    }

    private native int getRecordFps();

    /**
     * Decodes a packed native error. Values below -65535 are negated, the bits above 16 become the
     * type and the low 16 bits become the error number; for example -196612 gives 196612, type 3
     * and number 4. Values from -65535 upward leave the error number at 0. When no entry matches,
     * a new fallback object built from the negated number and the type is returned, so this method
     * never returns null.
     */
    private NativeErrorInfo getNativeErrorInfo(int appResult) {
        int type = 0;
        int errorNo = 0;

        if (appResult < -65535) {
            appResult = -appResult;
            errorNo = appResult;
        }
        if (errorNo != 0) {
            type = errorNo >> 16;
            errorNo = errorNo & 0x0000FFFF;

        }
        Log.e(TAG, "getNativeErrorInfo: " + type + " " + appResult + "--" + errorNo);
        for (int i = 0; i < ERROR_INFOS.length; i++) {
            if (ERROR_INFOS[i].nativeErrorNo == errorNo) {
                Log.e(TAG, String.format("errorLine:%d,errorNo:%d,appResult:%d", type, ERROR_INFOS[i].nativeErrorNo, ERROR_INFOS[i].appResult));
                return ERROR_INFOS[i];
            }
        }
        return new NativeErrorInfo(-errorNo, -errorNo, "", type);
    }

    private native int initialize(int key, int[] vals);

    /**
     * Sends key 9 to the native layer with the value from getFrameInterval; doStartRecord calls it
     * just before each native start.
     */
    private int setFrameRateConfig() {
        return initialize(9, new int[]{getFrameInterval()});
    }

    private boolean isLiveRecord() {
        return recordType == 1;
    }

    private void onTexturePrepared(final int textureID) {
        if (listener != null) {
            listener.onTextureReady(textureID);
        }
    }

    private native void setClipRectF(float left, float top, float right, float bottom);

    private native int setCountdownTime(long time);

    private native void setMixAudioFactor(double factor);


    /**
     * 设置音乐滤镜效果
     *
     * @param musicFilterType 音乐滤镜效果 {@link MusicFilterType}
     */
    private native void setMusicFilterType(int musicFilterType);

    /**
     * 设置显示区域
     *
     * @param left   显示区域的左坐标
     * @param top    显示区域的上坐标
     * @param right  显示区域的右坐标
     * @param bottom 显示区域的下坐标
     */
    private native void setShowRectF(float left, float top, float right, float bottom);

    private native int startStreamTransmission(String url, int videoColorFormat,
                                               long phoneHandle, long activity, int requestedCodecId,
                                               Object yuvConvertOps, long videoBitrate, int audioSourceType,
                                               boolean videoEncode);

    private native int stopStreamTransmission(Object surfaceOps, boolean bPause);

    private native int videoTextureEncodeAndTransmit(int nTextureId,
                                                     long timestamp, float[] pTransformMatrix);


    int getColorFormat() {
        return colorFormat;
    }

    public void setRecordType(int state) {
        this.recordType = state;
    }

    /**
     * May be called from any thread. Frames are ignored unless recording, and the check and the
     * enqueue run under one lock, so a concurrent stop cannot slip in between them.
     */
    void queueVideoFrame(final long timestamp, final float[] matrix) {
        synchronized (this) {
            if (!recording) {
                return;
            }
            if (workHandler != null) {
                // Any frame still waiting is discarded, so the queue holds at most one frame; when
                // the encoder falls behind it always encodes the newest one.
                workHandler.removeMessages(EVENT_ENCODE_VIDEO_FRAME);
                FrameData data = new FrameData(matrix);
                // A Message carries only two ints, so the 64-bit timestamp is split into its high
                // and low 32 bits and joined again in encodeFrame.
                workHandler.obtainMessage(EVENT_ENCODE_VIDEO_FRAME, (int) (timestamp >> 32), (int) timestamp, data).sendToTarget();
            }
        }
    }

    void setShowRect(@NonNull final RectF rectF) {
        setShowRectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
    }

    /**
     * A null type falls back to MUSIC_FILTER_NORMAL. The native layer receives the enum ordinal,
     * so reordering MusicFilterType changes which filter is selected.
     */
    public void setMusicFilter(MusicFilterType type) {
        if (type == null) {
            type = MusicFilterType.MUSIC_FILTER_NORMAL;
        }
        setMusicFilterType(type.ordinal());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Audio settings go to the native layer under key 2 and video settings under key 3. A non-zero
     * return is only logged; the recorder carries on.
     */
    void applyAudioParams(AudioConfig2 config) {
        if (config == null) {
            return;
        }
        if (0 != initialize(2, config.getValues())) {
            LogUtil.e(TAG, "配置了无效音频参数！");
        }
    }

    void applyVideoParams(VideoConfig2 config) {
        if (config == null) {
            return;
        }
        if (0 != initialize(3, config.getValues())) {
            LogUtil.e(TAG, "配置了无效视频参数！");
        }
    }

    /**
     * Must run before startRecord, which dereferences outputPath. It also resets outputPaths to
     * hold only this output, dropping segments from an earlier recording.
     */
    void setOutput(@NonNull String localFilePathOUri, int videoBitrate, @Nullable ClipPathProvider provider) {
        this.segmentProvider = provider;
        this.videoBitrate = videoBitrate;
        outputPath = localFilePathOUri;
        outputPaths.clear();
        outputPaths.add(outputPath);
    }

    /**
     * A missing file or a decode exception clears both the bitmap and the rectangle, so
     * encodeFrame's checks skip the overlay.
     */
    public void setOsdImage(String osdImagePath, RectF rect) {
        if (FileUtils.isExist(osdImagePath)) {
            try {
                osdBitmap = BitmapFactory.decodeFile(osdImagePath);
                osdRect = rect;
            } catch (Exception e) {
                e.printStackTrace();
                osdBitmap = null;
                osdRect = null;
            }
        } else {
            osdBitmap = null;
            osdRect = null;
        }
    }

    void setRecording(boolean recording) {
        synchronized (this) {
            this.recording = recording;
        }
    }

    /**
     * Returns false when a stop is already pending, so repeated calls queue only one
     * MSG_STOP_RECORD. Keep-alive messages are cancelled immediately; stopping is cleared later by
     * doStopRecord on the worker thread.
     */
    boolean requestStop(boolean assist, boolean pause) {
        synchronized (this) {
            if (stopping) {
                return false;
            }
            stopping = true;
            if (null != workHandler) {
                workHandler.removeMessages(EVENT_KEEP_RECORDING);
                workHandler.removeMessages(MSG_STOP_RECORD);
                workHandler.obtainMessage(MSG_STOP_RECORD, assist ? 1 : 0, pause ? 1 : 0).sendToTarget();
            } else {
                if (listener != null) {
                    listener.onStopped();
                }
            }
            return true;
        }
    }


    /* Audion Encode */
    public native int audioEncodeAndTransmit(short[] pAudioData, int nAudioFrameCnt);

    /**
     * 音频数据混合和编码发送
     *
     * @param pAudioData   音频数据
     * @param nAudioLength 音频数据长度
     * @return 操作结果的错误码
     */
    public native int audioMixEncodeAndTransmit(short[] pAudioData,
                                                int nAudioLength, int wavTotal,
                                                float defaultVolumeBGM,
                                                int guideShowCountDownNumber,
                                                int guideCountDownTime);

    public native void enableMixAudio(boolean isMute);


    /**
     * Accepts only 17, or -1 on API 18 and later; any other value throws and leaves colorFormat
     * unchanged.
     */
    void setColorFormat(int format) {
        boolean islumi_Format = (format == -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
        if (format == 17 || islumi_Format) {
            this.colorFormat = format;
        } else {
            throw new InvalidParameterException("颜色空间不支持");
        }
    }

    void setClipRect(@NonNull final RectF rectF) {
        setClipRectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
    }

    public boolean isRecording() {
        synchronized (this) {
            return recording;
        }
    }

    /**
     * Returns the live list rather than a copy, so it grows as getSplitVideoPath hands out
     * segments.
     */
    public List<String> getOutputPaths() {
        return outputPaths;
    }

    void setTextureId(int textureId) {
        synchronized (this) {
            this.textureId = textureId;
        }
    }

    public native int continueStreamTransmission(Object yuvConvertOps);

    /**
     * Clamps frameRate to 0 through 30 and scales it by 1,000,000: 25 gives 25,000,000, 60 gives
     * 30,000,000 and -5 gives 0. The largest result fits in an int.
     */
    int getFrameInterval() {
        return Math.min(30, Math.max(frameRate, 0)) * 1000000;
    }

    void setRotation(int rotation) {
        initialize(5, new int[]{rotation});
    }

    /**
     * Validates state and queues MSG_START_RECORD; the native start and the success or failure
     * callbacks happen later on the worker thread. It throws when already recording, when a start
     * is still pending, or when recordType is neither 1 nor 2.
     */
    @SuppressLint("DefaultLocale")
    public void startRecord() throws ServiceException {
        synchronized (Recorder.this) {
            if (isRecording()) {
                throw new ServiceException(-4, "录制进行中...");
            }
            synchronized (this) {
                LogUtil.i(TAG, "startRecord: " + recordType + " m_strLocalFilePathOUri:" + outputPath);
                String outputPath = this.outputPath, callPath = this.outputPath;
                // Content URIs are resolved to a file path before being passed to the native
                // layer; other outputs are passed unchanged.
                if (outputPath.startsWith("content://")) {
                    callPath = UriUtils2.getPath(context, outputPath);
                    try {
                        // Class.forName returns a class or throws, so the flag becomes true only
                        // through the ClassNotFoundException branch.
                        alvazaAbsent = Class.forName("com.alvaza.AlvaZa") == null;
                    } catch (ClassNotFoundException e) {
                        alvazaAbsent = true;
                    }
                }

                if (recordType == 2) {
                    if (starting) {
                        throw new ServiceException(-4, "本地录制正在准备...");
                    }

                    String msg = String.format("%d" + separator + "%s" + separator + "%s" + separator + "0",
                            sessionId, null, callPath
                    );
                    // starting is set before queueing, so a second call fails fast until
                    // doStartRecord clears it.
                    starting = true;
                    workHandler.removeMessages(MSG_START_RECORD);
                    workHandler.obtainMessage(MSG_START_RECORD, msg).sendToTarget();
                } else if (recordType == 1) {
                    if (starting) {
                        throw new ServiceException(-4, "直播正在准备...");
                    }

                    String msg = String.format("%d" + separator + "%s" + separator + "%s" + separator + "%s",
                            sessionId, null, callPath, 1000
                    );
                    starting = true;
                    workHandler.removeMessages(MSG_START_RECORD);
                    workHandler.obtainMessage(MSG_START_RECORD, msg).sendToTarget();
                } else {
                    throw new ServiceException(-1, "Start record  failed,wrong recording type!");
                }
            }
        }
    }

    void setAudioSourceType(int audioSourceType) {
        this.audioSourceType = audioSourceType;
    }

    public boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    /**
     * Returns -1 without touching native state when not recording; otherwise returns the native
     * pause result. Setting paused makes encodeFrame drop frames until resumeRecord.
     */
    int pauseRecord() {
        if (isRecording()) {
            workHandler.removeMessages(EVENT_MEDIA_PROJECTION_CALL);
            paused = true;
            return pauseStreamTransmission(null);
        }
        return -1;
    }

    public native int getRecordPushTime();

    public native int getRecordUploadedTime();

    /**
     * Keep stops code shrinking from removing or renaming this method, so it stays reachable by
     * name. Each call takes a new path from segmentProvider, records it in outputPaths, and
     * returns its file-system form; with no provider it returns null.
     */
    @Keep
    public String getSplitVideoPath() {
        if (segmentProvider != null) {
            String path = segmentProvider.getPath();
            outputPaths.add(path);
            return UriUtils2.getPath(context, path);
        }
        return null;
    }

    /**
     * Returns -1 when not paused; otherwise clears the flag and returns the native continue
     * result.
     */
    int resumeRecord() {
        if (isPaused()) {
            paused = false;
            return continueStreamTransmission(null);
        }
        return -1;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // Every exception is caught and true is always returned, so a failing step never escapes
        // into the worker Looper and later messages are still handled.
        try {
            if (workHandler != null) {
                switch (msg.what) {
                    case EVENT_MEDIA_PROJECTION_CALL:
                    case EVENT_ENCODE_VIDEO_FRAME:
                        encodeFrame(msg);
                        break;
                    case MSG_START_RECORD:
                        doStartRecord(String.valueOf(msg.obj));
                        break;
                    case MSG_STOP_RECORD:
                        doStopRecord(1 == msg.arg1, 1 == msg.arg2);
                        break;
                    // handleEncodeResult with a positive code does nothing. Each keep-alive
                    // reposts itself 500 ms later while recording, and the preceding
                    // removeMessages keeps at most one pending.
                    case EVENT_KEEP_RECORDING:
                        handleEncodeResult(EVENT_APP_NO_ERROR);
                        workHandler.removeMessages(EVENT_KEEP_RECORDING);
                        if (isRecording()) {
                            Message keep = workHandler.obtainMessage(EVENT_KEEP_RECORDING);
                            workHandler.sendMessageDelayed(keep, 500);
                        }
                        break;
                    /*
                    录制分段监听
                     */
                    case EVENT_VIDEO_FILE_ROLLING:
                        if (listener != null) {
                            listener.onSegmentReady();
                        }
                        break;
                    default:
                        Log.e(TAG, "handleMessage: " + msg.what);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Segment events are posted only while recording; cancelSegmentEvent drops any that are still
     * queued.
     */
    void postSegmentReady() {
        synchronized (this) {
            if (!recording || workHandler == null) {
                return;
            }
            workHandler.sendEmptyMessage(EVENT_VIDEO_FILE_ROLLING);
        }
    }

    void cancelSegmentEvent() {
        workHandler.removeMessages(EVENT_VIDEO_FILE_ROLLING);
    }

    /**
     * Ends the worker thread once the messages already queued, such as a pending stop, are
     * handled. The recorder takes no further work after this.
     */
    void release() {
        workerThread.quitSafely();
    }

    public void onGetNotifyStatus(int notifyStaus) {
        LogUtil.i(TAG, "onGetNotifyStatus: " + notifyStaus);
    }

    public native int pauseStreamTransmission(Object surfaceOps);

    /**
     * 静音
     */
    public native int setAudioMute(boolean mute);

    public native int updateOSD(Bitmap bitmap, float x, float y, float width, float height);


    /**
     * Callbacks from doStartRecord, doStopRecord, handleEncodeResult and handleMessage arrive on
     * the worker thread. The exceptions are onStopped from requestStop when there is no handler,
     * and onTextureReady, which come on the caller's thread.
     */
    interface Listener {
        void onTextureReady(int textureID);

        void onStartSuccess();

        void onRecordFailed(boolean isLiving, int errCode, String errMsg);

        void onStopped();

        void onSegmentReady();
    }

    /**
     * Wraps the transform matrix so it can travel as a Message's obj; the array is stored, not
     * copied.
     */
    private static class FrameData {
        float[] values;

        FrameData(float[] values) {
            this.values = values;
        }
    }
}
