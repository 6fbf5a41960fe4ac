/*
 * Screen capture entry point: startRecording stores the MediaProjection and callback, and
 * startPipeline builds a new Recorder, applies audio, video, crop, watermark and split-output
 * settings, and starts an AudioRecordThread. RecordEventHandler takes the Recorder's events,
 * creates the mirroring virtual display and queues frames, while mainHandler on the main looper
 * starts the recorder and turns audio failures into a stop and a failure report. With a clip rect,
 * a configuration receiver switches between the start-time crop and precomputed rotated rects.
 * Pause, resume and stop act on the recorder and audio thread that a start creates, and track
 * recorded time in startTimeMs and elapsedMs.
 */
package com.welnelin.screen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.welnelin.api.CaptureInfo;
import com.alvaza.models.MusicFilterType;
import com.welnelin.api.StateListener;
import com.welnelin.utils.AudioConfig2;
import com.welnelin.utils.ClipPathProvider;
import com.welnelin.utils.CropUtil;
import com.welnelin.utils.NativeUtil;
import com.welnelin.utils.ServiceException;
import com.welnelin.utils.VideoConfig2;
import com.alvaza.base.lib.utils.LogUtil;

/**
 * 录屏接口
 */
public class ScreenRecorder {
    private Context context;

    /**
     * Real display size and density, read only in the constructor; they size the virtual display
     * when clipping and set aspectRatio.
     */
    int screenWidth;

    int screenHeight;

    int screenDpi;
    //audio
    private AudioRecordThread audioThread;

    StateListener stateListener;

    CaptureCallback recordListener;
    /**
     * Created on each start on the caller's looper; message 1 stops the audio thread.
     */
    Handler handler;

    VirtualDisplay virtualDisplay;
    MediaProjection projection;

    Recorder recorder;

    // video
    int videoWidth;
    int videoHeight;

    private boolean muted = false;
    MusicFilterType filterType = MusicFilterType.MUSIC_FILTER_NORMAL;
    /**
     * startTimeMs marks the last start or resume, and elapsedMs banks time before the last pause;
     * progress reports add the two.
     */
    long startTimeMs = 0;
    long elapsedMs = 0;

    // clip rect used after the screen is rotated
    private RectF fullRect = new RectF(0, 0, 1, 1);

    // show rect used after the screen is rotated
    private RectF letterboxRect = new RectF(0, 0, 1, 1);

    // full->clip
    private RectF clipRect =null;

    /**
     * Normalized region of the video frame that the clipped screen fills, fitted to the clip's
     * aspect.
     */
    private RectF cropRect;

    boolean clipEnabled = false;

    /**
     * Screen width over height at start; the configuration receiver compares the current ratio
     * with it to detect rotation.
     */
    private float aspectRatio;

    private Recorder.Listener frameListener = new RecordEventHandler(this);
    private ConfigReceiver2 configReceiver;
   /**
    * ready is passed to requestStop; it is set on start success and texture ready and cleared on
    * failure. stopping keeps onSegmentReady from queuing frames once a stop begins.
    */
   boolean ready = true;
   boolean stopping = false;





    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScreenRecorder(Context context, StateListener callback) {
        this.stateListener = callback;
        this.context = context;
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = window.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
        this.screenDpi = displayMetrics.densityDpi;

        LogUtil.i("LLScreen", "LLScreen: " + displayMetrics);

    }

    /**
     * Returns the part of a width x height area that CropUtil.fitAspectRect picks for the aspect,
     * normalized; for example, a fitted rect (0,140)-(1280,580) in 1280x720 becomes (0, 0.194)-(1,
     * 0.806).
     */
    private RectF getProjectionRect(int clipRangeWidth, int clipRangeHeight, float aspectRatio) {
        Rect rect = new Rect(0, 0, clipRangeWidth, clipRangeHeight);
        CropUtil.fitAspectRect(aspectRatio, clipRangeWidth, clipRangeHeight, rect);
        return new RectF(rect.left / (float) clipRangeWidth, rect.top / (float) clipRangeHeight,
                rect.right / (float) clipRangeWidth, rect.bottom / (float) clipRangeHeight);
    }

    /**
     * For a clip given on the unrotated screen, computes where that region sits after a quarter
     * turn. The rotated screen is placed as a centred band in the same W x H frame, the clip's x
     * range comes from its top and bottom and its y range from its right and left reversed, and
     * the normalized result goes into fullRect; letterboxRect is the video region fitted to the
     * rotated clip.
     */
    private void updateCropRects(RectF clipRect, int inputWidth, int inputHeigth) {
        // This local is the incoming clip rect; the field fullRect is written through this below.
        RectF fullRect = clipRect;
        RectF rotatedClipRect = new RectF(fullRect);
        rotatedClipRect.left *= inputWidth;
        rotatedClipRect.right *= inputWidth;
        rotatedClipRect.top *= inputHeigth;
        rotatedClipRect.bottom *= inputHeigth;

        RectF lbRect = new RectF();

        if (inputHeigth > inputWidth) {

            // Portrait: the band is W*W/H rows tall and centred. For 1080x2340 it is 498 rows with
            // a 921-row margin, and a clip with left 0.25, right 0.75, top 0 and bottom 0.5 maps
            // to x 0..540 and y 1045.5..1294.5, so fullRect becomes (0, 0.447)-(0.5, 0.553).
            int lbHeight = (int) (inputWidth / (1f * inputHeigth / inputWidth));
            int lbMargin = (int) ((inputHeigth - lbHeight) / 2f);

            lbRect.left = fullRect.top * inputWidth; // l' = t * W
            lbRect.right = fullRect.bottom * inputWidth; // r' = b * W
            lbRect.top = (lbMargin + lbHeight * (1f - fullRect.right));
            lbRect.bottom = (lbMargin + lbHeight * (1f - fullRect.left));
        } else {
            // landscape

            int lbWidth = (int) (1f * inputHeigth / inputWidth * inputHeigth);
            // Landscape mirrors this with a centred column H*H/W wide.
            int lbMargin = (inputWidth - lbWidth) / 2;

            lbRect.left = (lbMargin + lbWidth * (1f - fullRect.bottom));
            lbRect.right = (lbMargin + lbWidth * (1f - fullRect.top));
            lbRect.top = fullRect.left*inputHeigth;
            lbRect.bottom = fullRect.right*inputHeigth;
        }

        this.fullRect.left = (lbRect.left / inputWidth);
        this.fullRect.right = (lbRect.right / inputWidth);
        this.fullRect.top = (lbRect.top / inputHeigth);
        this.fullRect.bottom = (lbRect.bottom / inputHeigth);

        Rect projectionRect = new Rect();
        // Passing height over width, the inverse of the clip's pixel aspect, fits the clip as it
        // looks after a quarter turn.
        CropUtil.fitAspectRect(rotatedClipRect.height() / rotatedClipRect.width(), videoWidth, videoHeight, projectionRect);
        letterboxRect.set(
                projectionRect.left / (float) videoWidth,
                projectionRect.top / (float) videoHeight,
                projectionRect.right / (float) videoWidth,
                projectionRect.bottom / (float) videoHeight);
    }

    /**
     * new Handler(Callback) binds to the calling thread's Looper, so startRecording must run on a
     * thread that has one.
     */
    @SuppressLint("NewApi")
    private void startPipeline(CaptureInfo info) {
        LogUtil.i("LLScreen", "doPush: " + info);


        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what==1){
                    if (audioThread!=null) {
                        audioThread.stopCapture();
                        audioThread=null;
                    }

                    return  true;
                }
               return  false;
            }
        });
        this.recorder = new Recorder(context, 0, handler);

        this.recorder.setListener(frameListener);
        recorder.setRecordType(info.getVideoPath().startsWith("rt") ? 1 : 2);

        // audio
        recorder.applyAudioParams(createAudioConfig(info.getAudioSource()));

        //video
        VideoConfig2 videoConfig = NativeUtil.createVideoConfig(info);
        videoWidth = videoConfig.getVideoWidth();
        videoHeight = videoConfig.getVideoHeight();
        aspectRatio = screenWidth / (float) screenHeight;
        recorder.setRotation(0);
        clipRect = info.getClipRectF();

        recorder.setClipRect(clipRect);
        clipEnabled = clipRect != null && !clipRect.isEmpty();
        if (clipEnabled) {
            // Any receiver from an earlier start is removed first so only one is registered; it is
            // registered on the application context, which unregisterConfigReceiver also uses.
            unregisterConfigReceiver();
            configReceiver = new ConfigReceiver2();
            // 注册广播接收者 接受系统状态改变消息
            context.getApplicationContext().registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

            // ratioRect is the clip in screen pixels, and its aspect picks cropRect; a clip of
            // (0,0)-(1,0.5) on 1080x2340 is 1080x1170, aspect about 0.92.
            RectF ratioRect = new RectF(clipRect);
            ratioRect.left *= screenWidth;
            ratioRect.right *= screenWidth;
            ratioRect.top *= screenHeight;
            ratioRect.bottom *= screenHeight;
            updateCropRects(clipRect, screenWidth, screenHeight);

            float ratioRectAspect = ratioRect.width() / ratioRect.height();
            cropRect = getProjectionRect(videoWidth, videoHeight, ratioRectAspect);
        } else {
            cropRect = new RectF(0, 0, 1, 1);
        }
        recorder.setShowRect(cropRect);

        recorder.setColorFormat(-1);

        // Split file paths are fetched from the state listener on each call; with no listener the
        // provider returns null.
        recorder.setOutput(info.getVideoPath(), info.getSplitFileSize(), new ClipPathProvider() {
            @Override
            public String getPath() {
                return stateListener != null ? stateListener.getClipPath() : null;
            }
        });

        recorder.setOsdImage(info.getWatermarkPath(), info.getWaterRectF());

        //initial audio state
        muted = info.isMuted();
        // These overwrite any values set by setMuted or setFilterType before the start; filterType
        // reaches the recorder in onStartSuccess.
        filterType = info.getFilterType();


        recorder.setAudioSourceType(info.getNsLevel());
        recorder.setAudioMute(muted);

        videoConfig.setPreviewSize(videoWidth, videoHeight);
        recorder.applyVideoParams(videoConfig);
        startAudioThread(info.getAudioSource());

    }

    /**
     * The source is ignored: the format is always 44100 Hz, 16-bit, mono, 65536 bitrate.
     */
    private AudioConfig2 createAudioConfig(int source) {
        AudioConfig2 audioConfig = new AudioConfig2();
        audioConfig.reset();
        audioConfig.setSampleRate(44100);
        audioConfig.setFrameSize(16);
        audioConfig.setBitrate(65536);
        audioConfig.setChannels(1);
        return audioConfig;
    }

    private void startAudioThread(int source) {
        // Message 100 is handled later on the main looper, where recorder.startRecord runs; it is
        // queued before the audio thread is built, and the audio thread reports its own failures
        // with -101 and -100.
        mainHandler.sendEmptyMessage(100);
        try {

            audioThread = new AudioRecordThread();
            audioThread.setRecorder(recorder);
            audioThread.setHandler(mainHandler);
            audioThread.configure(createAudioConfig(source), source, projection);
            audioThread.startCapture();


        } catch (Exception e) {
            e.printStackTrace();
            audioThread = null;
            mainHandler.sendEmptyMessage(-101);
        }
    }


    class ConfigReceiver2 extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //判断广播消息
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action) && clipEnabled) {
                WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
                Display defaultDisplay = windowManager.getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                defaultDisplay.getRealMetrics(displayMetrics);
                float newAspectRatio = displayMetrics.widthPixels / (float) displayMetrics.heightPixels;
                // Compares the current real aspect with the start value within 0.01. An unchanged
                // ratio (0.4615 both times for 1080x2340) keeps the original clip and crop, while
                // a rotation (2340/1080 = 2.17) switches to the precomputed fullRect and
                // letterboxRect.
                if (Math.abs(aspectRatio - newAspectRatio) < 0.01) {
                    recorder.setClipRect(clipRect);
                    recorder.setShowRect(cropRect);
                } else {
                    recorder.setClipRect(fullRect);
                    recorder.setShowRect(letterboxRect);
                }

            }
        }
    }

    /**
     * 设置滤镜类型
     *
     * @param musicFilterType 滤镜类型
     */
    public void setFilterType(MusicFilterType musicFilterType) {
        filterType = musicFilterType;
        if (recorder != null) {
            recorder.setMusicFilter(filterType);
        }
    }

    public void setMuted(boolean isEnable) {
        // The value is kept even when audio is not running, but startPipeline replaces it with the
        // capture info's setting.
        muted = isEnable;
        if (recorder != null && audioThread != null) {
            recorder.setAudioMute(muted);
        }
    }

    private void unregisterConfigReceiver() {
        if (configReceiver != null) {
            context.getApplicationContext().unregisterReceiver(configReceiver);
            configReceiver = null;
        }
    }


    /**
     * 暂停录制
     */
    public boolean pauseRecording() {
        // Elapsed time is banked even when pauseRecord returns non-zero and this returns false.
        if (recorder != null && recorder.isRecording() && !recorder.isPaused()) {
            recorder.cancelSegmentEvent();
            boolean result = recorder.pauseRecord() == 0;
            elapsedMs += (System.currentTimeMillis() - startTimeMs);
            return result;
        }
        return false;
    }

    /**
     * 切换声音源
     */
    public boolean switchAudioSource(int source) {
        if (audioThread != null) {
            audioThread.switchSource(source);
            return true;
        }
        return false;
    }
    /**
     * 开始录制
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean startRecording(CaptureInfo info, CaptureCallback listener, MediaProjection mediaProjection) {
        elapsedMs = 0;
        startTimeMs = System.currentTimeMillis();
        if (mediaProjection == null) {
            return false;
        }
        this.recordListener = listener;
        this.projection = mediaProjection;
        startPipeline(info);
        return true;
    }

    /**
     * 停止屏幕录制
     */
    public boolean stopRecording(boolean isSave, boolean isClearTask) {

        LogUtil.i("LLScreen", "stop: " + isSave + " isClearTask:" + isClearTask + " > " + ready);
        // stopping makes onSegmentReady skip queuing, and segment events are cancelled before the
        // stop request.
        stopping = true;
        if (recorder != null) {
            recorder.cancelSegmentEvent();
            recorder.requestStop(ready, isClearTask);
            // Each start builds a new recorder, so this one's worker ends after the stop.
            recorder.release();
        }
        if(this.handler!=null){
            // Message 1 stops and drops the audio thread on the handler's thread.
            handler.sendEmptyMessage(1);
        }

        unregisterConfigReceiver();
        LogUtil.i("LLScreen", "stop: " + this);
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        return true;
    }


    public boolean resumeRecording() {
        if (recorder != null && recorder.isRecording() && recorder.isPaused()) {
            // Restarts the elapsed clock and the frame events; the audio thread is woken after
            // resumeRecord, so it finds the recorder unpaused instead of waiting again.
            startTimeMs = System.currentTimeMillis();
            recorder.postSegmentReady();
            boolean result = recorder.resumeRecord() == 0;
            audioThread.wakeUp();
            return result;
        }
        return false;
    }



    /**
     * Runs on the main looper: 100 starts the recorder and reports a ServiceException to the state
     * listener, while -101 (audio setup failed) and -100 (audio read exception) stop the recorder,
     * drop the audio thread and report code -3.
     */
    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            LogUtil.i("LLScreen", "handleMessage: " + msg.what);
            switch (msg.what) {
                case -101:
                    recorder.requestStop(false, false);
                    audioThread = null;
                    if (stateListener != null) {
                        stateListener.onFailed(-3, "Audio recorder start failed!");
                    }
                    break;
                case -100:
                    recorder.requestStop(false, false);
                    audioThread = null;
                    if (stateListener != null) {
                        stateListener.onFailed(-3, "Audio recorder start failed!!");
                    }
                    break;
                case 100:
                    try {
                        startTimeMs = System.currentTimeMillis();
                        recorder.startRecord();
                    } catch (ServiceException e) {
                        e.printStackTrace();
                        if (stateListener != null) {
                            stateListener.onFailed(e.getCode(), e.getMessage());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public boolean isRecording() {
        return recorder != null ? recorder.isRecording() : false;
    }



}
