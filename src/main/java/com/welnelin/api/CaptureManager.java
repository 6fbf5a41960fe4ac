/*
 * Runs screen captures behind a licence gate and passes recorder events to a StateListener. start
 * checks the API level and AlvaZaAuth before creating a ScreenRecorder, which is kept and reused.
 * The recorder's callbacks post Messages to a Handler, so listener methods run on the Looper of
 * the thread that built this object. Pause, resume, mute, filter and audio-switch calls go to the
 * current recorder. They do nothing, or return false, when there is no recorder.
 */
package com.welnelin.api;

import com.alvaza.models.MusicFilterType;
import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welnelin.screen.CaptureCallback;
import com.welnelin.screen.ScreenRecorder;
import com.welnelin.utils.NativeUtil;
import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.LogUtil;

public class CaptureManager {
    public static final String TAG = "CaptureManager";
    public static final String SR_AUTH_BUNDLE = "sr_auth_bundle";
    public static final String SR_AUTH_RESULT = "sr_auth_result";
    public static final int RESULT_AUTH_FAILED = -1;

    /**
     * A no-argument Handler binds to the Looper of the thread that creates this manager.
     */
    private ListenerHandler handler = new ListenerHandler();
    private StateListener listener;
    private Context context;
    private ScreenRecorder recorder;

    public CaptureManager(Context context) {
        this.context = context;
    }

    private void startCapture(CaptureInfo captureInfo, StateListener stateListener, MediaProjection mediaProjection) {
        listener = stateListener;
        // An existing recorder is reused; onPush sets it back to null so the next start makes a
        // new one.
        if (recorder == null) {
            recorder = new ScreenRecorder(context, stateListener);
        }
        recorder.startRecording(captureInfo, new CaptureCallback() {
            @Override
            public void onBegin() {
                // Message 8 becomes onRecordBegin.
                handler.sendEmptyMessage(8);
            }

            @Override
            public void onGetRecordStatus(int status) {
                // Message 10 carries the status in arg1.
                Message message = handler.obtainMessage(10, status, 0);
                message.sendToTarget();
            }

            @Override
            public void onPush() {
                // The recorder is dropped here. Any pending -9 is removed and one is posted again
                // after 1000 ms, so pushes less than a second apart give a single onPushFailed.
                recorder = null;
                handler.removeMessages(-9);
                handler.sendEmptyMessageDelayed(-9, 1000);
            }

            @Override
            public void onError(int code, String msg) {
                // Message -11 carries the error code in arg1 and the text in obj.
                handler.obtainMessage(-11, code, 0, msg).sendToTarget();
            }
        }, mediaProjection);
    }

    /**
     * Result 0 means enabled, 1 expired and -1 not available. Any other result returns true.
     */
    public static boolean checkAppKey(Context context) {
        int result = AlvaZaAuth.enableScreenBase();
        if (result == 0) {
            return true;
        }
        if (result == 1) {
            Log.e(TAG, "This feature has expired, please contact us!");
            return false;
        }
        if (result == -1) {
            Log.e(TAG, "This feature is not yet available!");
            return false;
        }
        return true;
    }

    /**
     * Loads native code, sets debug logging, then initializes AlvaZaAuth, which both checkAppKey
     * and start query.
     */
    public static void initilize(Context context, String appKey, String licenseKey, String licenseSecurity, boolean debug) {
        NativeUtil.initialize();
        LogUtil.enableDebug(debug);
        AlvaZaAuth.init(context, appKey, licenseKey, licenseSecurity);
    }

    public boolean continueCapture() {
        if (recorder != null) {
            return recorder.resumeRecording();
        }
        return false;
    }

    public boolean pause() {
        if (recorder != null) {
            return recorder.pauseRecording();
        }
        return false;
    }

    public void setAudioMute(boolean muted) {
        if (recorder != null) {
            recorder.setMuted(muted);
        }
    }

    public void setMusicFilter(MusicFilterType filterType) {
        if (recorder != null) {
            recorder.setFilterType(filterType);
        }
    }

    public void start(CaptureInfo captureInfo, StateListener stateListener, MediaProjection mediaProjection) {
        this.listener = stateListener;
        // The API 21 check runs before the licence check. Failures are posted with codes -201,
        // -100 and -200, and arg2 is 1.
        if (!CoreUtils.hasL()) {
            handler.obtainMessage(-11, -201, 1, "Low API level, need 21+.").sendToTarget();
            return;
        }
        // enableScreenBase is queried a second time to tell an expired licence (1) from any other
        // non-zero result.
        if (AlvaZaAuth.enableScreenBase() != 0) {
            if (AlvaZaAuth.enableScreenBase() == 1) {
                handler.obtainMessage(-11, -100, 1, "This feature has expired, please contact us!").sendToTarget();
            } else {
                handler.obtainMessage(-11, -200, 1, "This feature is not yet available!").sendToTarget();
            }
            return;
        }
        startCapture(captureInfo, stateListener, mediaProjection);
    }

    public void stop(boolean mediaSave, boolean success) {
        if (recorder != null) {
            recorder.stopRecording(mediaSave, success);
        }
    }

    public boolean swtichAudioSource(int audioSource) {
        // Only allowed while recording, and only with one of the four CAPTURE_AUDIO_ constants.
        if (recorder != null && recorder.isRecording()) {
            if (audioSource != CaptureInfo.CAPTURE_AUDIO_NONE
                    && audioSource != CaptureInfo.CAPTURE_AUDIO_MICROPHONE
                    && audioSource != CaptureInfo.CAPTURE_AUDIO_ALL
                    && audioSource != CaptureInfo.CAPTURE_AUDIO_MICROPHONE_AND_ALL) {
                return false;
            }
            return recorder.switchAudioSource(audioSource);
        }
        return false;
    }

    private class ListenerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // start failed: arg1 is the error code, obj the message
                case -11:
                    listener.onFailed(msg.arg1, (String) msg.obj);
                    break;
                // recording began
                case 8:
                    listener.onRecordBegin();
                    break;
                // push failed
                case -9:
                    listener.onPushFailed();
                    break;
                // record status update
                case 10:
                    // Status updates are dropped once the recorder is gone, for example after
                    // onPush, or when it is no longer recording.
                    if (recorder != null && recorder.isRecording()) {
                        listener.onGetRecordStatus(msg.arg1);
                    }
                    break;
                default:
                    // Unknown message codes are only logged.
                    Log.e(TAG, "handleMessage: " + msg.what);
            }
        }
    }
}
