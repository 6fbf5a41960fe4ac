/*
 * Static entry point that wires the UI layer to the core recording SDK. init stores the core init
 * result, the save path and the root path for media files. The recording calls are gated by
 * isInvalid and the API level before they reach RecordHelper or RecSdkManager. Pause and resume
 * keep FloatWindowController in step and post a delayed local broadcast. toggleCamera shows or
 * dismisses the FloatCameraWindow singleton. startScreenRecord launches ScreenRecordActivity
 * through a PendingIntent, after first moving the app task to the front on MIUI.
 */
package com.sr.uisdk.api;

import android.Manifest;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sr.core.RecSdkConfig;
import com.sr.core.RecSdkManager;
import com.sr.uisdk.ResourceIds;
import com.sr.uisdk.ScreenRecordActivity;
import com.sr.uisdk.camera.FloatCameraWindow;
import com.sr.uisdk.utils.FloatWindowController;
import com.sr.uisdk.utils.MediaFileHelper;
import com.sr.uisdk.utils.RecordFlags;
import com.sr.uisdk.utils.RecordHelper;
import com.sr.uisdk.utils.SrConfig;
import com.welnelin.api.CaptureManager;
import com.alvaza.base.lib.utils.OSUtil;

import java.io.File;
import java.util.List;

public class SdkEntry2 {

    /**
     * Result of RecSdkManager.init; it stays false until init runs, and isInvalid refuses
     * recording while it is false.
     */
    private static boolean initialized;
    /**
     * A relative path such as "DCIM/sr"; it is null until init runs.
     */
    private static String savePath;
    /**
     * handleMessage does nothing with the message; the handler only runs the delayed broadcast
     * from sendPauseBroadcast, on the looper of the thread that first loads this class.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int what = msg.what;

        }
    };

    public static File getExternalCache(Context context) {
        return context.getExternalCacheDir();
    }

    public static String getSavePath() {
        return savePath;
    }

    /**
     * On MIUI, moves the app's task to the front before starting the activity.
     */
    private static void startActivityInFront(final Context context, Intent intent) {
        // Every path below ends in exactly one sendPendingIntent call: after the task is found,
        // when no task matches, or after any exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && OSUtil.isMiui()) {
            boolean isBackGround = true;
            try {
                final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(10);
                if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
                    String mPackageName = context.getPackageName();
                    for (ActivityManager.RunningTaskInfo rti : runningTaskInfos) {
                        if (rti.baseActivity.getPackageName().equals(mPackageName)) {
                            activityManager.moveTaskToFront(rti.id, ActivityManager.MOVE_TASK_WITH_HOME);
                            isBackGround = false;
                            // Only this branch replaces the intent's flags; the other paths send
                            // the intent with the flags the caller gave it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            sendPendingIntent(context, intent);
                            break;
                        }
                    }

                }
                if (isBackGround) {
                    sendPendingIntent(context, intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendPendingIntent(context, intent);
            }

        } else {
            sendPendingIntent(context, intent);
        }

    }

    public static void startFloatRecord(Context context, RectF sourceRectf) {

        // Both gates are needed; isInvalid logs when init has not run. startRecord passes a null
        // rectangle here.
        if (!isInvalid(context) && supportsRecording()) {
            RecordHelper.getInstance().startRecording(context, buildConfig(context, sourceRectf));
        }

    }


    /**
     * Initialize the SDK.
     *
     * @param context         context; its application context is used
     * @param appId           ID
     * @param appSecret       Key
     * @param licenseKey      license
     * @param customRootPath  root directory for SDK files. When empty, or on Android 10+ outside the
     *                        app's own directories, the app's external "sr" files directory is used.
     * @param customSavePath  Custom save path. When empty, DCIM/sr is used.
     * @param savePathSdkRoot passed on to the core SDK
     */
    public static void init(Context context, String appId, String appSecret, String licenseKey,
                            String customRootPath, String customSavePath, boolean savePathSdkRoot) {
        Context applicationContext = context.getApplicationContext();
        SrConfig.init(applicationContext);
        SdkEntry2.initialized = RecSdkManager.init(applicationContext, appId, appSecret, licenseKey, savePathSdkRoot);
        // Example: an empty or null customSavePath gives "DCIM/sr", built from
        // Environment.DIRECTORY_DCIM.
        if (TextUtils.isEmpty(customSavePath)) {
            SdkEntry2.savePath = Environment.DIRECTORY_DCIM + "/sr";
        } else {
            SdkEntry2.savePath = customSavePath;
        }
        if (TextUtils.isEmpty(customRootPath)) {
            customRootPath = context.getExternalFilesDir("sr").getPath();
        } else {
            // The check is a plain string prefix test against the parent of the external cache dir
            // and the parent of the internal cache dir; a path outside both is replaced and a
            // warning is logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {// On Android 10+ the root path must lie inside the app's own directories
                String extPath = context.getExternalCacheDir().getParent();
                String cacPath = context.getCacheDir().getParent();
                if (!(customRootPath.startsWith(extPath) || customRootPath.startsWith(cacPath))) {
                    customRootPath = context.getExternalFilesDir("sr").getPath();
                    Log.w("SdkEntry", "initialize:  customRootPath error !"
                            + "   Set to ：" + customRootPath);
                }
            }
        }

        // Reached on every branch, so MediaFileHelper always gets either the caller's path or the
        // "sr" external files directory.
        MediaFileHelper.setCustomPath(customRootPath);

    }


    private static RecSdkConfig buildConfig(Context context, RectF sourceRectf) {
        return RecordHelper.getInstance().createConfig(context, sourceRectf);
    }

    /**
     * Unlike startFloatRecord, this does not check isInvalid or supportsRecording.
     */
    public static void startScreenRecord(Context context) {
        Intent intent = new Intent(context, ScreenRecordActivity.class);
        startActivityInFront(context, intent);
    }

    private static void sendPendingIntent(Context context, Intent intent) {
        try {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot for equal
            // intents and updates its extras. Send failures are only printed.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent.getActivity(context, 0, intent, flags).send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Recording needs API 21 (Lollipop) or higher.
     */
    public static boolean supportsRecording() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }


    public static void toggleCamera(Context context) {
        // FloatCameraWindow sets this flag while its window is being built and clears it after the
        // first preview result or on dismiss, so a toggle during that time is dropped.
        if (RecordFlags.getInstance().isPaused()) {
            Log.w("SdkEntry", "onCamera: camera is prepareing ... ");
            return;
        }
        // isEnabled becomes true once createFloatView has added the window, and dismiss clears it.
        if (RecordFlags.getInstance().isEnabled()) {
            FloatCameraWindow.getInstance().dismiss();
        } else {
            // Even after this check, show adds no window on M and later without overlay
            // permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, ResourceIds.string.permission_camera_error, Toast.LENGTH_SHORT).show();
            } else {
                FloatCameraWindow.getInstance().init(context);
                FloatCameraWindow.getInstance().show();
            }
        }
    }


    /**
     * Reports only the core shooting state, not whether init succeeded.
     */
    public static boolean isCoreAvailable() {
        return RecSdkManager.isShooting();
    }

    /**
     * Start screen recording.
     */
    public static void startRecord(Context context) {
        startFloatRecord(context, null);
    }

    /**
     * Stop screen recording.
     */
    public static void stopRecording(Context context) {
        // When nothing is being recorded, this does nothing.
        if (RecSdkManager.isShooting()) {
            RecSdkManager.stopRecord(context);
        }
    }

    /**
     * Pause screen recording
     */
    public static void pauseRecording(Context context) {
        // The paused state is not checked here, so repeated calls pause again and send another
        // broadcast.
        if (RecSdkManager.isShooting()) {
            RecSdkManager.pauseRecord(context);
            FloatWindowController.getInstance().setPaused(true);
            sendPauseBroadcast(context);
        }
    }


    /**
     * Resume the screen recording
     */
    public static void resumeRecording(Context context) {
        // Both conditions must hold, so a resume while recording but not paused does nothing.
        if (RecSdkManager.isShooting() && RecSdkManager.isPaused()) {
            RecSdkManager.resumeRecord(context);
            FloatWindowController.getInstance().setPaused(false);
            sendPauseBroadcast(context);
        }
    }


    /**
     * Returns true when init has not run or CaptureManager rejects the app key; startFloatRecord
     * proceeds only on false.
     */
    static boolean isInvalid(Context context) {
        if (!SdkEntry2.initialized) {
            Log.e("SdkEntry", "SRUISdk not initialized!");
            return true;
        }
        return !CaptureManager.checkAppKey(context);
    }

    private static void sendPauseBroadcast(final Context context) {
        // The broadcast carries no extras and is sent for both pause and resume, 100 ms after the
        // call, on the handler's looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("action_record_pause");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }, 100);
    }
}
