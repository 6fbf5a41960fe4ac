/*
 * Process-wide static front end for the recording SDK. init must succeed before any command; until
 * then every command method throws IllegalStateException. Each command is an Intent to
 * RecSdkService carrying an integer message type. It is sent with startForegroundService on
 * Android O and later, or with startService below that. Replies return as local broadcasts decoded
 * by the shared messageReceiver, which updates the shooting flag and forwards to the callback from
 * the latest startRecord. The paused flag is set here when a command is sent, not from the
 * service's reply.
 */
package com.sr.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welnelin.api.CaptureManager;
import com.alvaza.models.MusicFilterType;
import com.alvaza.base.lib.utils.CoreUtils;

import java.util.ArrayList;

public class RecSdkManager {

    /**
     * Set once by a successful init and not reset anywhere in this class, so later init calls
     * return early.
     */
    private static boolean initialized;
    /**
     * Replaced by each startRecord and not cleared, so broadcasts after a recording still reach
     * the last listener.
     */
    private static RecSdkCallback callback;
    private static Context appContext;
    /**
     * Written by messageReceiver on begin, success and failure broadcasts, and by setShooting from
     * the service.
     */
    private static boolean shooting;
    private static boolean paused;

    /**
     * One static receiver, registered against the application context in init, so it keeps
     * receiving for the life of the process.
     */
    private static final MessageReceiver messageReceiver = new MessageReceiver() {

        @Override
        protected void onSuccess(ArrayList<String> pathList) {
            shooting = false;
            if (callback != null) {
                callback.onSuccess(pathList);
            }
        }

        @Override
        protected void onFailed(int errorCode, String msg) {
            shooting = false;
            if (callback != null) {
                callback.onFailed(errorCode, msg);
            }
        }

        @Override
        protected void onRecordBegin() {
            shooting = true;
            if (callback != null) {
                callback.onRecordBegin();
            }
        }

        @Override
        protected void onRecordDuration(int duration) {
            if (callback != null) {
                callback.onRecordDuration(duration);
            }
        }

        @Override
        protected void onShotSuccess(String url, int type) {
            // Screenshot results go out as a fresh local broadcast instead of a callback.
            // appContext is non-null here because the receiver is registered only after init
            // assigns it.
            Intent intent = new Intent("action_sr_shot_success");
            intent.putExtra("param_sr_path", url);
            intent.putExtra("action_sr_shot_type", type);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }

        @Override
        protected void onShotFailed(String msg) {
            // A failed screenshot is only logged; no callback or broadcast reports it.
            Log.e("RecSdkManager", "onShotFailed: " + msg);
        }
    };

    /**
     * 初始化录屏sdk
     *
     * @param context           应用上下文
     * @param isDebug           是否输出调试信息
     */
    public static boolean init(Context context, String shotDir,
                               String shotHistoryDir, String watermarkPathRoot, boolean isDebug) {
        // After one success, later calls skip everything and return true. If the level check
        // fails, nothing is set up and false is returned, and it is returned again on each retry.
        if (!initialized) {
            if (!CoreUtils.hasL()) {
                Log.e("RecSdkManager", "initilize: Low API level, need 21+.");
            } else {
                // Holding the application context keeps these long-lived static fields from
                // pinning an Activity.
                appContext = context.getApplicationContext();
                CaptureManager.initilize(appContext, shotDir, shotHistoryDir, watermarkPathRoot, isDebug);
                CoreUtils.init(appContext);
                // The filter matches the action that MessageReceiver checks again in onReceive, so
                // only SDK messages are decoded.
                LocalBroadcastManager.getInstance(appContext).
                        registerReceiver(messageReceiver, new IntentFilter("com.srsdk.ACTION_MSG"));
                initialized = true;
            }
        }
        return initialized;
    }

    /**
     * 停止屏幕录制
     *
     * @param context 应用上下文
     */
    public static void stopRecord(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Screen Record sdk not initialized!");
        }
        Intent intent = new Intent(context, RecSdkService.class);
        intent.putExtra("com.srsdk.messageType", 3);
        startServiceIntent(context, intent);
        // Pause state is cleared as soon as the stop is sent, without waiting for the service.
        paused = false;
    }

    /**
     * 切换录制音源
     */
    public static void switchAudioSource(Context context, int audioSource) {
        if (!initialized) {
            throw new IllegalStateException("Screen Record sdk not initialized!");
        }
        Intent intent = new Intent(context, RecSdkService.class);
        intent.putExtra("com.srsdk.messageType", 14);
        intent.putExtra("intent_extra_rec_audio_source", audioSource);
        startServiceIntent(context, intent);
    }

    /**
     * On O and later the started service must promptly call startForeground; RecSdkService does
     * this from onCreate.
     */
    private static void startServiceIntent(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 开始录屏
     *
     * @param context  应用上下文
     * @param cfg      配置类
     * @param callback 回调监听
     */
    public static void startRecord(Context context, RecSdkConfig cfg, RecSdkCallback callback) {
        if (!initialized) {
            throw new IllegalStateException("Screen Record sdk not initialized!");
        }
        // The callback is swapped before the intent is sent, so the begin and result broadcasts
        // for this start reach the new listener.
        RecSdkManager.callback = callback;
        Intent intent = new Intent(context, RecSdkService.class);
        intent.putExtra("com.srsdk.messageType", 2);
        // The config crosses to the service as a Parcelable, and the service reads it back with
        // getParcelableExtra.
        intent.putExtra("intent_extra_rec_config", cfg);
        startServiceIntent(context, intent);
        paused = false;
    }

    /**
     * 录音时设置音频效果
     */
    public static void setMusicFilter(Context context, MusicFilterType type) {
        if (!initialized) {
            throw new IllegalStateException("Screen Record sdk not initialized!");
        }
        Intent intent = new Intent(context, RecSdkService.class);
        intent.putExtra("com.srsdk.messageType", 13);
        // The service reads the ordinal as an int extra.
        intent.putExtra("intent_extra_rec_music_type",
                (type != null ? type : MusicFilterType.MUSIC_FILTER_NORMAL).ordinal());
        startServiceIntent(context, intent);
    }

    /**
     * 截取当前画面
     **/
    public static void takeShot(Context context, String requestId) {
        // Shot type 0 here and 1 in takeShotAlt are the only two values sent; the service passes
        // them unchanged to ScreenshotTask.
        sendShotRequest(context, requestId, 0);
    }

    private static void sendShotRequest(Context context, String requestId, int shotType) {
        if (!initialized) {
            throw new IllegalStateException("Screen Record sdk not initialized!");
        }
        Intent intent = new Intent(context, RecSdkService.class);
        intent.putExtra("com.srsdk.messageType", 100);
        intent.putExtra("intent_action", shotType);
        intent.putExtra("param_shot_path", requestId);
        startServiceIntent(context, intent);
    }

    /**
     * 静音
     *
     * @param context   应用上下文
     * @param isAudioMute 是否静音录制
     */
    public static void setAudioMute(Context context, boolean isAudioMute) {
        if (!initialized) {
            throw new IllegalStateException("Screen Record sdk not initialized!");
        }
        Intent intent = new Intent(context, RecSdkService.class);
        intent.putExtra("com.srsdk.messageType", 10);
        // Encoded as 1 or 0 because the service compares the int extra with 1.
        intent.putExtra("intent_extra_rec_muted", isAudioMute ? 1 : 0);
        startServiceIntent(context, intent);
    }

    /**
     * 暂停录制
     *
     * @param context 应用上下文
     */
    public static void pauseRecord(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Screen Record sdk not initialized!");
        }
        Intent intent = new Intent(context, RecSdkService.class);
        intent.putExtra("com.srsdk.messageType", 7);
        startServiceIntent(context, intent);
        // The flag is set on sending, not on confirmation. If the service refuses, it replies with
        // a type 6 broadcast carrying code -3, which reaches onFailed.
        paused = true;
    }

    /**
     * 继续录制
     *
     * @param context 应用上下文
     */
    public static void resumeRecord(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Screen Record sdk not initialized!");
        }
        Intent intent = new Intent(context, RecSdkService.class);
        intent.putExtra("com.srsdk.messageType", 8);
        startServiceIntent(context, intent);
        paused = false;
    }

    /**
     * Package-private hook that the service uses to clear shooting when capture ends or a push
     * fails.
     */
    static void setShooting(boolean shotCapturing) {
        shooting = shotCapturing;
    }

    /**
     * 录屏时进行截图
     *
     * @param context   应用上下文
     */
    public static void takeShotAlt(Context context, String requestId) {
        sendShotRequest(context, requestId, 1);
    }

    /**
     * 是否正在录制
     */
    public static boolean isShooting() {
        return shooting;
    }

    /**
     * 是否暂停
     */
    public static boolean isPaused() {
        return paused;
    }

    /**
     * 由回调提供的剪辑路径，未设置回调时为null
     */
    public static String getClipPath() {
        // The service's listener asks for the clip path through here, so it is null whenever no
        // startRecord has supplied a callback.
        if (callback != null) {
            return callback.getClipPath();
        }
        return null;
    }

    /**
     * 回调接口类
     */
    public interface RecSdkCallback {
        /**
         * 录制成功回调
         */
        void onSuccess(ArrayList<String> pathList);

        /**
         * 录制失败回调
         *
         * @param code     错误码
         * @param errorMsg 错误消息
         */
        void onFailed(int code, String errorMsg);

        /**
         * 获取剪辑路径
         */
        String getClipPath();

        /**
         * 开始录制回调
         */
        void onRecordBegin();

        /**
         * 录制时间回调
         */
        void onRecordDuration(int duration);
    }
}
