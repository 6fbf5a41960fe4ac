/*
 * Prepares and runs a screen recording. createConfig turns display metrics and SrConfig
 * preferences into a RecSdkConfig, and startRecording picks the output target, checks free space
 * and hands the config to RecSdkManager. On Android 10 and later each output is a pending
 * MediaStore row addressed by its content URI; earlier releases use plain file paths that are
 * registered with MediaStore once recording succeeds. After the start, the SDK callback drives the
 * state: it broadcasts begin, progress, failure and end, updates FloatWindowController, stops
 * recording when space runs low and supplies numbered paths for further segments.
 */
package com.sr.uisdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sr.core.RecSdkConfig;
import com.sr.core.RecSdkManager;
import com.sr.uisdk.ResourceIds;
import com.sr.uisdk.model.VideoInfo2;
import com.sr.uisdk.api.SdkEntry2;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;

public class RecordHelper {
    private static RecordHelper instance;
    private int progress;
    /**
     * True only from startRecording until the first SDK callback, or until the handler's message
     * 20 fires after longDelayMs. It therefore marks a start that has not been answered yet. Every
     * callback path and handleRecordFailed clear it.
     */
    private boolean recording = false;
    /**
     * Set on each start from the API level; it decides whether outputPath holds a content URI or a
     * file path.
     */
    private boolean scopedStorage;
    private String outputPath;
    private String displayName;

    /**
     * Free-space floor in MB, checked before starting and periodically during recording.
     */
    private int minFreeMB = 200;
    /**
     * Minimum gap between free-space checks, measured in the units onRecordDuration reports.
     */
    private final int shortDelayMs = 5000;
    private final int longDelayMs = 10000;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that first
     * calls getInstance. Message 20 is the start timeout.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 20) {
                recording = false;
            }
        }
    };
    /**
     * Segment counter used by createOutputPath. startRecording resets it to 0, so the first extra
     * segment is numbered 1.
     */
    private int fileIndex = 0;

    /**
     * Returns the watermark's placement as fractions of the frame, anchored at the bottom-right
     * corner, with right and bottom both 1. The frame's long side is outputDimension, and the
     * bitmap is scaled as if designed for a 720-wide frame. Example: dimension 1440 at ratio 0.5
     * gives a 720x1440 frame. A 144x48 bitmap stays 144x48, so left = 576/720 = 0.8 and top =
     * 1392/1440 ≈ 0.967. Exceptions are caught and give null.
     */
    private RectF computeWatermarkRect(Bitmap bitmap, int outputDimension, float aspectRatio) {
        float realWidth;
        float realHeight;
        if (aspectRatio >= 1f) {
            realWidth = outputDimension;
            realHeight = outputDimension / aspectRatio;
        } else {
            realHeight = outputDimension;
            realWidth = outputDimension * aspectRatio;
        }

        try {
            int imgWidth = (int) (realWidth * bitmap.getWidth() / 720f);
            int imgHeight = (int) (imgWidth / (bitmap.getWidth() / (bitmap.getHeight() + 0.0f)));
            return new RectF((int) (realWidth - imgWidth) / realWidth,
                    (int) (realHeight - imgHeight) / realHeight, 1, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static RecordHelper getInstance() {
        if (instance == null) {
            instance = new RecordHelper();
        }
        return instance;
    }

    /**
     * Returns the target for the next segment. It bumps fileIndex and numbers the name with
     * buildFileName. On scoped storage it inserts a pending MediaStore video row under the
     * relative path baseDir and returns the row's content URI; otherwise it returns baseDir joined
     * with the name. The row gets zeros where startRecording passes width and height, and
     * onSuccess fills in the real values later.
     */
    private String createOutputPath(Context context, boolean isScopedStorage, String baseFileName, String baseDir) {
        fileIndex++;
        String indexedName = buildFileName(baseFileName, fileIndex);
        String resultPath;
        if (isScopedStorage) {
            ContentValues values = MediaStoreInserter.buildMediaValues(
                    0, 0, 0,
                    context.getString(ResourceIds.NotificationIds.app_name),
                    indexedName
            );
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, baseDir);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            resultPath = context.getContentResolver()
                    .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                    .toString();
        } else {
            resultPath = new File(baseDir, indexedName).getAbsolutePath();
        }
        return resultPath;
    }

    /**
     * Inserts _index before the first dot: rec.mp4 with 3 gives rec_3.mp4, and a.b.mp4 with 2
     * gives a_2.b.mp4. A name without a dot gets _index plus .mp4.
     */
    private String buildFileName(String original, int index) {
        String result;
        if (original.contains(".")) {
            int dotPos = original.indexOf(".");
            result = original.substring(0, dotPos) + "_" + index + original.substring(dotPos);
        } else {
            result = original + "_" + index + ".mp4";
        }
        return result;
    }

    // orientation 1: landscape output, otherwise portrait output
    private void applyOrientation(int orientation, int width, int height, RecSdkConfig config) {
        // Swaps sides as needed. With 1080x1920, orientation 1 gives 1920x1080 and any other value
        // keeps 1080x1920; equal sides come out unchanged either way.
        if (orientation == 1) {
            if (width > height) {
                config.setSize(width, height);
            } else {
                config.setSize(height, width);
            }
        } else {
            if (width > height) {
                config.setSize(height, width);
            } else {
                config.setSize(width, height);
            }
        }
    }

    /**
     * Adds the watermark only when SrConfig's osd is 0. The asset is copied into the cache
     * directory on first use and reused afterward. The bitmap is decoded only to measure it for
     * computeWatermarkRect, and it is recycled once the config holds the path and rectangle.
     * Exceptions while decoding or measuring are caught and printed.
     */
    private void applyWatermark(Context context, int dimension, float ratio, RecSdkConfig config) {
        if (SrConfig.getOsd() == 0) {
            File watermarkFile = new File(context.getCacheDir(), "watermark.png");
            String wmPath = watermarkFile.getAbsolutePath();
            if (!watermarkFile.exists()) {
                CoreUtils.assetRes2File(context.getAssets(), "watermark.png", wmPath);
            }
            if (FileUtils.isExist(wmPath)) {
                try {
                    Bitmap wmBitmap = BitmapFactory.decodeFile(wmPath);
                    config.setWatermark(wmPath, computeWatermarkRect(wmBitmap, dimension, ratio));
                    wmBitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shared failure path for the space check before starting and for the SDK's onFailed. It
     * clears the pending flag and the floating-window state, shows a toast only for error code -5,
     * and broadcasts action_record_failed with the code and message.
     */
    private void handleRecordFailed(Context context, int errorCode, String message) {
        recording = false;
        FloatWindowController.getInstance().setProgress(0);
        FloatWindowController.getInstance().setRecording(false);
        if (errorCode == -5) {
            Toast.makeText(context, context.getString(ResourceIds.NotificationIds.sr_auth_activity), Toast.LENGTH_SHORT).show();
        }

        Intent intent = new Intent("action_record_failed");
        intent.putExtra("intent_extra_failed_code", errorCode);
        intent.putExtra("intent_extra_failed_msg", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Free space on MediaFileHelper's custom path, in MB.
     */
    private long getFreeSpaceMB() {
        return FileUtils.getAvailableMB(MediaFileHelper.getCustomPath());
    }

    /**
     * Builds the recording config. Quality 2 gives 1080 at 30 fps and 8,192,000 bps, and quality 1
     * gives 720 at 30 fps and 6,144,000 bps. Any other value gives 480 at 24 fps and 4,096,000
     * bps. The resolution becomes the short side of the output. The stored effect and ns values
     * must be valid indexes into the OptionLists lists, or get() throws.
     */
    public RecSdkConfig createConfig(Context context, RectF cropRect) {
        RecSdkConfig config = new RecSdkConfig();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(metrics);

        int quality = SrConfig.getQuality();
        int resolution;
        if (quality == 2) {
            resolution = 1080;
            config.setFrameRate(30);
            config.setVideoBitRate(8 * 1024 * 1000);
        } else if (quality == 1) {
            resolution = 720;
            config.setFrameRate(30);
            config.setVideoBitRate(6 * 1024 * 1000);
        } else {
            resolution = 480;
            config.setFrameRate(24);
            config.setVideoBitRate(4 * 1024 * 1000);
        }

        // 0: orientation follows the display
        int orientation = SrConfig.getOrientation();
        float aspectRatio;
        // A crop counts only when it is non-null and non-empty. Its width and height are
        // multiplied by the display's pixel size, so they are fractions of the screen.
        boolean isCroppedRecord = cropRect != null && !cropRect.isEmpty();
        if (isCroppedRecord) {
            config.setClipRect(cropRect);
            float regionWidth = metrics.widthPixels * cropRect.width();
            float regionHeight = metrics.heightPixels * cropRect.height();
            Log.e("RecordHelper", "initConfig: " + regionWidth + "*" + regionHeight
                    + " >" + (metrics.widthPixels / (float) metrics.heightPixels));
            if (orientation == 0) {
                aspectRatio = regionWidth / regionHeight;
            } else {
                // With a fixed orientation the crop's own shape is ignored and the full display
                // ratio is used.
                aspectRatio = metrics.widthPixels / (metrics.heightPixels + 0.0f);
            }
        } else {
            config.setClipRect(null);
            aspectRatio = metrics.widthPixels / (metrics.heightPixels + 0.0f);
        }
        LogUtil.e("RecordHelper", "initConfig: " + metrics + " >" + aspectRatio);

        // 计算输出尺寸时，直接使用 int 类型宽高
        int outputWidth, outputHeight;
        // Example: a 1080x2400 display at quality 1 has ratio 0.45, so the width is 720 and the
        // height is (int)(720/0.45) = 1600, before fixOutputSize clamps and aligns them.
        if (aspectRatio < 1f) {
            outputWidth = resolution;
            outputHeight = (int) (resolution / aspectRatio);
        } else {
            outputHeight = resolution;
            outputWidth = (int) (resolution * aspectRatio);
        }

        Size2 rawSize = new Size2(outputWidth, outputHeight);
        // With is4kSupport false, the width is aligned to a multiple of 2, not 16.
        MediaUtils.fixOutputSize(rawSize, false);
        int adjustedWidth = rawSize.getWidth();
        int adjustedHeight = rawSize.getHeight();
        LogUtil.e("RecordHelper", "initConfig: 修正后的输出size：" + rawSize);

        if (isCroppedRecord) {
            if (orientation == 0) {
                // A cropped region with orientation 0 keeps the shape computed from the crop.
                config.setSize(adjustedWidth, adjustedHeight);
            } else {
                applyOrientation(orientation, adjustedWidth, adjustedHeight, config);
            }
        } else {
            // Without a crop, orientation 0 is resolved from the display rotation: 90 or 270
            // degrees means landscape (1), anything else portrait (2).
            if (orientation == 0) {
                int rotation = defaultDisplay.getRotation();
                orientation = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
                        ? 1
                        : 2;
            }
            applyOrientation(orientation, adjustedWidth, adjustedHeight, config);
        }

        // The watermark is sized from the final long side and width/height ratio, so this must run
        // after the orientation has been applied.
        applyWatermark(context,
                Math.max(config.getWidth(), config.getHeight()),
                (float) config.getWidth() / config.getHeight(),
                config);

        // The stored audio source goes through toCodecLevel, so the default -1 becomes 0.
        config.setAudioSource(MediaUtils.toCodecLevel(SrConfig.getAudioSource()));
        config.setMuted(SrConfig.isMuted());
        config.setFilterType(OptionLists.getEffectItems(context).get(SrConfig.getEffect()).getFilterType());
        config.setNoiseSuppressionLevel(OptionLists.getNsItems(context).get(SrConfig.getNs()).getLevel());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            config.setSplitSize(100000);
        } else {
            config.setSplitSize(3500);
        }
        LogUtil.i("RecordHelper", "initConfig: " + config);
        return config;
    }

    /**
     * Starts recording with a config from createConfig. The order matters: the timeout is armed
     * and the output target created first, and the config is given that target. Free space is
     * checked only after that, so a failed check must delete the pending MediaStore row it has
     * just created. Below minFreeMB the start fails with code -13 and RecSdkManager is never
     * called.
     */
    public void startRecording(Context context, RecSdkConfig config) {
        progress = 0;
        recording = true;
        // Arms the start timeout: if no callback arrives within longDelayMs (10 s), message 20
        // clears recording.
        handler.removeMessages(20);
        handler.sendEmptyMessageDelayed(20, longDelayMs);
        scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        if (scopedStorage) {
            // The generated display name is kept so that getClipPath can number later segments
            // from it.
            displayName = MediaFileHelper.generateVideoFileName();
            ContentValues values = MediaStoreInserter.buildMediaValues(
                    config.getWidth(), config.getHeight(), 0,
                    context.getString(ResourceIds.NotificationIds.app_name),
                    displayName
            );
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, SdkEntry2.getSavePath());
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            outputPath = context.getContentResolver()
                    .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                    .toString();
        } else {
            outputPath = MediaFileHelper.getVideoPath();
        }
        config.setVideoPath(outputPath);


        // Segment numbering restarts for each recording.
        fileIndex = 0;
        long freeMB = getFreeSpaceMB();
        if (freeMB < minFreeMB) {
            if (scopedStorage) {
                context.getContentResolver().delete(Uri.parse(outputPath), null, null);
            }
            handleRecordFailed(context, -13,
                    "The remaining disk capacity " + freeMB + "M,less than " + minFreeMB + "M");
            return;
        }

        // The callback runs for the whole recording and reads outputPath, displayName and
        // scopedStorage from the singleton, so those fields belong to the most recent
        // startRecording.
        RecSdkManager.startRecord(context, config, new RecSdkManager.RecSdkCallback() {

            /**
             * The recorded duration at the last disk space check during progress callbacks.
             * Used to avoid excessive IO checks (only check every shortDelayMs).
             */
            private long lastReportMs = 0;

            /**
             * Checks remaining disk space and stops recording if it drops below minimum threshold.
             * <p>
             * This method is called periodically during recording progress updates.
             * </p>
             */
            private void checkFreeSpace() {
                long freeMB = getFreeSpaceMB();
                if (freeMB < minFreeMB) {
                    Log.e("RecordHelper", "checkSDFree: " +
                            "The remaining disk capacity " + freeMB + "M," +
                            "less than " + minFreeMB + "M" + ", " +
                            "the recording will be stopped forcibly");
                    SdkEntry2.stopRecording(context);
                }
            }

            @Override
            public void onRecordBegin() {
                // Start confirmed: the timeout is cancelled, the pending flag is cleared and the
                // floating window switches to recording.
                handler.removeMessages(20);
                recording = false;
                FloatWindowController.getInstance().setRecording(true);
                Intent intent = new Intent("action_record_begin");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onRecordDuration(int duration) {
                handler.removeMessages(20);
                recording = false;
                progress = duration;
                FloatWindowController.getInstance().setProgress(duration);

                Intent intent = new Intent("action_record_status");
                intent.putExtra("intent_extra_progress", duration);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // Free space is checked at most once per shortDelayMs of recorded duration. With
                // 5000, the first check comes on the first report above 5000, and the next once
                // duration exceeds that report plus 5000.
                long timeDiff = duration - lastReportMs;
                if (timeDiff > shortDelayMs) {
                    checkFreeSpace();
                    lastReportMs = duration;
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                handler.removeMessages(20);
                Log.e("RecordHelper", "onRecordFailed: " + errorCode + " >" + errorMessage);
                handleRecordFailed(context, errorCode, errorMessage);
            }

            @Override
            public void onSuccess(ArrayList<String> list) {
                Log.i("RecordHelper", "onRecordSuccess: " + list);

                // Each returned path is a content URI on Android 10+ or a file path on older
                // releases; the metadata is read back from the finished output.
                for (int i = 0, size = list.size(); i < size; i++) {
                    String file = list.get(i);
                    VideoInfo2 videoInfo = MediaUtils.getVideoInfo(context, file);
                    // Fills in the real size and duration and clears IS_PENDING, which makes the
                    // row visible to other apps.
                    if (scopedStorage) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.WIDTH, videoInfo.getWidth());
                        values.put(MediaStore.MediaColumns.HEIGHT, videoInfo.getHeight());
                        values.put(MediaStore.MediaColumns.DURATION, videoInfo.getDuration());
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        context.getContentResolver().update(
                                Uri.parse(file),
                                values, null, null
                        );
                    } else {
                        // Older releases register the plain file with MediaStore only now, after
                        // recording has finished.
                        MediaStoreInserter.insertVideo(
                                context,
                                file,
                                videoInfo.getWidth(),
                                videoInfo.getHeight(),
                                0,
                                context.getString(ResourceIds.NotificationIds.app_name)
                        );
                    }
                }
                // State is reset and the broadcasts are sent only after every segment has been
                // finalized.
                handler.removeMessages(20);
                recording = false;
                Intent intent = new Intent("action_record_end");
                intent.putStringArrayListExtra("intent_extra_end", list);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                FloatWindowController.getInstance().setProgress(0);
                FloatWindowController.getInstance().setRecording(false);
                // The floating window's layout is refreshed only while the window is shown.
                if (FloatWindowController.getInstance().isShown()) {
                    FloatWindowController.getInstance().refreshLayout();
                }
                Intent intent2 = new Intent("action_sr_record_success");
                intent2.putStringArrayListExtra("param_sr_path", list);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
            }

            // Supplies a numbered target for another segment. On Android 10+ it is a new pending
            // row named from displayName in the save folder. On older releases it is a sibling of
            // outputPath, so /x/rec.mp4 yields /x/rec_1.mp4 and then /x/rec_2.mp4.
            @Override
            public String getClipPath() {
                if (scopedStorage) {
                    return createOutputPath(context, scopedStorage, displayName, SdkEntry2.getSavePath());
                } else {
                    File file = new File(outputPath);
                    return createOutputPath(context, scopedStorage, file.getName(), file.getParent());
                }
            }
        });
    }

    /**
     * Last duration reported by onRecordDuration; startRecording resets it to 0.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Reports the pending-start flag described on the recording field, which the first SDK
     * callback clears, so it does not track whether capture is still running.
     */
    public boolean isRecording() {
        return recording;
    }
}
