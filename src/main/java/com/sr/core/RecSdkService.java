/*
 * Foreground service that owns the capture engine and the MediaProjection. onStartCommand
 * dispatches the integer message types sent by RecSdkManager. Starting and screenshots need a
 * projection; without one they set pendingAction and launch VerifyActivity. A later intent with an
 * "sr_auth_bundle" extra builds the projection and runs the pending action, and an
 * "sr_auth_result" of -1 aborts. Engine events arrive on stateListener, which reports outcomes as
 * local broadcasts that MessageReceiver decodes. Stop, refusal, engine failure and destruction all
 * end in releaseCapture, which drops the CaptureManager.
 */
package com.sr.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sr.core.activity.VerifyActivity;
import com.sr.uisdk.ResourceIds;
import com.welnelin.api.CaptureInfo;
import com.welnelin.api.CaptureManager;
import com.alvaza.models.MusicFilterType;
import com.welnelin.api.StateListener;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.base.lib.utils.OSUtil;

import java.util.ArrayList;
import java.util.List;

@TargetApi(16)
public class RecSdkService extends Service {
    /**
     * The service's own view of the session, kept separately from RecSdkManager's static flags.
     */
    private boolean paused;
    private boolean recording;
    private boolean foregroundStarted;
    /**
     * Tags for pendingAction, which starts at -1 so that an auth bundle arriving with no request
     * in flight runs neither branch.
     */
    private final int pendingShotState = 1;
    private final int pendingStartState = 2;
    private int pendingAction = -1;
    private CaptureInfo pendingCaptureInfo;
    private CaptureManager captureManager;
    private MediaProjection mediaProjection;
    private RecSdkConfig config;
    /**
     * The last screenshot request is kept so it can run after authorization completes.
     */
    private int shotAction = 0;
    private String shotPath;

    /**
     * Last duration tick from the engine; RecordNotifier shows it.
     */
    private int recordStatus;

    /**
     * Pairs a key with either a String or a string list; broadcastMessage chooses the putExtra
     * overload by the value's runtime type.
     */
    static class Extra {
        public Object value;
        public String key;

        public Extra(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public Extra(String key, List<String> value) {
            this.key = key;
            this.value = value;
        }
    }

    private void updateNotification() {
        RecordNotifier.getInstance().show(this, recordStatus);
    }

    private StateListener stateListener = new StateListener() {

        //防止太过频繁的更新
        private long lastStatusTime = 0;

        @Override
        public void onGetRecordStatus(int recordStatus) {
            // Ticks are dropped while paused or idle, so neither the broadcast nor the
            // notification advances then.
            if (paused || !recording) {
                return;
            }
            broadcastRecordDuration(recordStatus);
            RecSdkService.this.recordStatus = recordStatus;
            // Every tick is broadcast, but the notification is redrawn at most every 600 ms. With
            // lastStatusTime starting at 0, ticks at t, t+300 and t+650 redraw at t and t+650
            // only.
            if (System.currentTimeMillis() - lastStatusTime >= 600) {
                lastStatusTime = System.currentTimeMillis();
                updateNotification();
            }
        }

        @Override
        public void onSuccess(List<String> list) {
            LogUtil.i("RecSdkService", "onSuccess: " + list);
            // stopSelf leads to onDestroy, which releases the capture manager without saving and
            // removes the foreground notification.
            RecSdkManager.setShooting(false);
            recording = false;
            // 录屏结束关闭通知
            stopSelf();
            LogUtil.i("RecSdkService", "onSuccess: >" + list);
            broadcastMessage(6, 0,
                    new Extra("intent_extra_rec_save_file_list", list));
        }

        @Override
        public void onFailed(int error, String errorMsg) {
            Log.e("RecSdkService", "onFailed: " + error + " >" + errorMsg);
            // releaseCapture clears recording only when released is set, which this path does not
            // do, so recording is cleared on the next line.
            stopCapture(false);
            recording = false;
            // Engine errors are remapped to SDK result codes: -3 becomes -11, -10 becomes -12, and
            // -100, -200 and -201 become -9. Any other error becomes -1 with a fixed message in
            // place of the engine's text.
            if (-3 == error) {
                broadcastFailure(-11, errorMsg);
            } else if (-10 == error) {
                broadcastFailure(-12, errorMsg);
            } else if (-100 == error
                    || -200 == error
                    || -201 == error) {
                broadcastFailure(-9, errorMsg);
            } else {
                broadcastFailure(-1, "未知错误，不能开始录制");
            }
            stopSelf();
        }

        @Override
        public String getClipPath() {
            return RecSdkManager.getClipPath();
        }

        @Override
        public void onRecordBegin() {
            // Broadcasts type 9 only once per start; startRecordingFromPath re-arms the flag.
            if (pendingBeginNotify) {
                broadcastMessage(9, 0);
                pendingBeginNotify = false;
            }
            updateNotification();
        }

        @Override
        public void onPushFailed() {
            Log.e("RecSdkService", "onPushFailed: " + String.valueOf(this));
            // No broadcast is sent here, so the registered callback hears nothing; the shooting
            // flag is cleared directly instead.
            recording = false;
            RecSdkManager.setShooting(false);
            stopSelf();
        }
    };

    private void broadcastFailure(int code, String errorMsg) {
        // "result_msg" is attached only when non-empty, so the receiver sees null for a missing or
        // empty message.
        if (!TextUtils.isEmpty(errorMsg)) {
            broadcastMessage(6, code,
                    new Extra("result_msg", errorMsg));
        } else {
            broadcastMessage(6, code);
        }
    }

    private void broadcastRecordDuration(int recordStatus) {
        // Duration ticks bypass broadcastMessage and carry no "result" extra; the receiver's type
        // 11 branch reads only the duration.
        Intent intent = new Intent("com.srsdk.ACTION_MSG");
        intent.putExtra("com.srsdk.messageType", 11);
        intent.putExtra("intent_extra_record_duration", recordStatus);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void launchVerifyActivity(Context context) {
        Intent smsIntent = new Intent(context, VerifyActivity.class);
        // A service context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(smsIntent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean released = false;

    @Override
    public void onCreate() {
        super.onCreate();
        released = false;
        // Entering the foreground right away meets the startForegroundService deadline before any
        // command is handled.
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        Log.i("RecSdkService", "onDestroy: " + this);
        // Stops the engine without saving, removes the foreground state and both notifications,
        // then stops and drops the projection.
        stopAndReset(false, false);
        stopForeground(true);
        foregroundStarted = false;
        RecordNotifier.getInstance().cancel(this);
        ShotNotifier.getInstance().cancel(this);

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent comes from a system restart. START_NOT_STICKY, returned on every path,
            // keeps the system from recreating the service with no work.
            return START_NOT_STICKY;
        }

        Bundle bundle = intent.getBundleExtra("sr_auth_bundle");
        if (bundle != null) {
            MediaProjectionManager projectionManager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            try {
                Intent data = new Intent();
                data.putExtras(bundle);
                // The bundle is rewrapped as result data and passed with RESULT_OK to obtain the
                // projection.
                mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, data);
                // Android 14 captures only with a callback registered. A stopped projection is
                // dropped, so the next capture asks for it again.
                if (mediaProjection != null) {
                    mediaProjection.registerCallback(new MediaProjection.Callback() {
                        @Override
                        public void onStop() {
                            mediaProjection = null;
                        }
                    }, null);
                }
                if (pendingAction == pendingShotState) {
                    performShot();
                } else if (pendingAction == pendingStartState) {
                    // Clearing released before starting means a later stopCapture alone leaves
                    // recording and paused for its caller to reset.
                    released = false;
                    captureManager.start(pendingCaptureInfo, stateListener, mediaProjection);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Only a failed start is reported to the app; a failed screenshot after
                // authorization is just printed.
                if (pendingAction == pendingStartState) {
                    recording = false;
                    broadcastFailure(-1, e.getMessage());
                }
            }
            return START_NOT_STICKY;
        }

        int result = intent.getIntExtra("sr_auth_result", 0);
        // -1 marks refused authorization. The service broadcasts code -5, releases capture while
        // saving, leaves the foreground and stops.
        if (result == -1) {
            broadcastFailure(-5, "not auth");
            // 取消了授权,结束录屏服务，关闭通知
            stopAndReset(true, false);
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        int msgType = intent.getIntExtra("com.srsdk.messageType", 0);
        if (msgType == 14) {
            int audioSource = intent.getIntExtra("intent_extra_rec_audio_source", 0);
            // Switching applies only during recording; otherwise the request is logged and
            // dropped.
            if (recording) {
                boolean switchResult = captureManager.swtichAudioSource(audioSource);
                Log.i("RecSdkService", "onStartCommand:  swtich audio source "
                        + (switchResult ? " success" : " failed"));
            } else {
                Log.e("RecSdkService", "onStartCommand: " + audioSource);
            }
            return START_NOT_STICKY;
        }

        if (msgType == 13) {
            int musicType = intent.getIntExtra("intent_extra_rec_music_type", 0);
            if (captureManager != null) {
                // The range check keeps the received ordinal within the enum before converting it.
                // The request is also dropped when no capture manager exists yet.
                if (musicType >= 0 && musicType < MusicFilterType.values().length) {
                    captureManager.setMusicFilter(MusicFilterType.valueOf(musicType));
                }
            }
            return START_NOT_STICKY;
        }

        if (msgType == 100) {
            shotAction = intent.getIntExtra("intent_action", 0);
            shotPath = intent.getStringExtra("param_shot_path");
            ShotNotifier.getInstance().buildNotification(this,
                    ResourceIds.NotificationIds.sr_notification_shot_info);
            pendingAction = pendingShotState;
            // An existing projection is reused directly; only the first screenshot, or one after
            // the projection stops, goes through authorization.
            if (mediaProjection == null) {
                launchVerifyActivity(this);
            } else {
                performShot();
            }
            return START_NOT_STICKY;
        }

        if (msgType == 2) {
            // The config is kept in a field so startCapture can read its CaptureInfo; stopAndReset
            // clears it.
            config = intent.getParcelableExtra("intent_extra_rec_config");
            String path = config.getVideoPath();
            startRecordingFromPath(path);
        } else if (msgType == 3) {
            stopAndReset(true, false);
        } else if (msgType == 7) {
            // Pausing is refused when not recording or already paused, or when the engine
            // declines. Each refusal is a type 6 broadcast with code -3, which MessageReceiver
            // routes to onFailed.
            if (!recording || paused) {
                broadcastMessage(6, -3);
            } else {
                if (captureManager.pause()) {
                    paused = true;
                } else {
                    paused = false;
                    broadcastMessage(6, -3);
                }
            }
            updateNotification();
        } else if (msgType == 8) {
            // Mirrors pause: a refused or failed resume is reported with code -4, and the
            // notification is refreshed in every branch.
            if (!recording || !paused) {
                broadcastMessage(6, -4);
            } else {
                if (captureManager.continueCapture()) {
                    paused = false;
                } else {
                    broadcastMessage(6, -4);
                }
            }
            updateNotification();
        } else if (msgType == 10) {
            int isMute = intent.getIntExtra("intent_extra_rec_muted", 0);
            // The value is dropped when no capture session exists; only 1 means muted.
            if (captureManager != null)
                captureManager.setAudioMute(isMute == 1);
        }
        return START_NOT_STICKY;
    }

    private void startCapture(CaptureInfo ci) {
        startForegroundNotification();
        // A second start while recording is answered with type 6 and code -2, and the running
        // session is left alone.
        if (recording) {
            broadcastMessage(6, -2);
            return;
        }

        if (captureManager == null) {
            captureManager = new CaptureManager(this);
        }
        // Stored so the auth-bundle branch of onStartCommand can start this configuration once the
        // projection exists.
        pendingCaptureInfo = ci;
        if (mediaProjection == null) {
            pendingAction = pendingStartState;
            launchVerifyActivity(this);
        } else {
            startCaptureManager(ci, stateListener);
        }
        // Set even while waiting for authorization, so a repeated start in that window is rejected
        // too.
        recording = true;
    }

    private void startCaptureManager(CaptureInfo ci, StateListener sl) {
        captureManager.start(ci, sl, mediaProjection);
    }

    private boolean pendingBeginNotify = true;

    private void startRecordingFromPath(String path) {
        pendingBeginNotify = true;
        // A null or empty video path fails with code -1 before the engine is touched.
        if (!TextUtils.isEmpty(path)) {
            startCapture(config.getCaptureInfo());
        } else {
            broadcastFailure(-1, "path is null");
        }
    }

    /**
     * Every message carries a type and a "result" code; Extras add named String or string-list
     * values.
     */
    void broadcastMessage(int messageType, int resultCode, Extra... messageContent) {
        Intent intent = new Intent("com.srsdk.ACTION_MSG");
        intent.putExtra("com.srsdk.messageType", messageType);
        intent.putExtra("result", resultCode);
        if (messageContent != null && messageContent.length > 0) {

            for (Extra extra : messageContent) {
                if (extra.value instanceof String)
                    intent.putExtra(extra.key, (String) extra.value);
                else if (extra.value instanceof List)
                    intent.putStringArrayListExtra(extra.key, (ArrayList<String>) extra.value);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void stopCapture(boolean release) {
        releaseCapture(release, false);
    }

    private void stopAndReset(boolean save, boolean removeDiscardFile) {
        // Setting released first makes releaseCapture clear recording and paused as well.
        released = true;
        config = null;
        releaseCapture(save, removeDiscardFile);
    }

    private void startForegroundNotification() {
        // The guard keeps onCreate and startCapture from entering the foreground twice; onDestroy
        // resets it.
        if (!foregroundStarted) {
            RecordNotifier.getInstance().startForeground(this, 0);
            foregroundStarted = true;
        }
    }

    private void releaseCapture(boolean save, boolean discard) {
        if (captureManager != null) {
            captureManager.stop(save, discard);
            // Nulling the manager makes the next startCapture build a fresh CaptureManager.
            captureManager = null;
        }
        if (released) {
            recording = false;
            paused = false;
        }
    }

    private void performShot() {
        // Runs the screenshot with the current projection and the path and type saved by the last
        // type 100 request.
        new ScreenshotTask(this).
                takeScreenshot(mediaProjection, shotPath, shotAction);
    }

    private boolean isVendorRom() {
        return OSUtil.is360() || OSUtil.isEmui() || OSUtil.isMiui() || OSUtil.isSmartisan() ||
                OSUtil.isFlyme() || OSUtil.isOppo() || OSUtil.isVivo();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        boolean vendorRom = isVendorRom();
        Log.e("RecSdkService", "onTaskRemoved: " + RecSdkService.this +" >" + rootIntent +" >" + recording + " >" + vendorRom);
        // 录制中且为上述ROM时停止录制
        if (recording) {
            if (vendorRom) {
                stopAndReset(true, true);
            }
        } else {
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }
}
