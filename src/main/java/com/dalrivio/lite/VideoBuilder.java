/*
 * Each entry point creates a VirtualVideo, lets the screen's callback fill it, and may stamp a
 * watermark on it. run then shows a cancelable progress dialog and starts the export, and onEnd
 * closes the dialog, releases the video and reports the result. The constructor used decides which
 * callback field is set, and onEnd branches on that field. mVideo, mDialog and mCanceled are
 * shared by the dialog's cancel listener, the progress listener and onEnd.
 */
package com.dalrivio.lite;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.Toast;

import com.alvaza.VirtualVideo;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.Watermark;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.lite.api.SdkEntry;
import com.dalrivio.publik.ui.ProgressDialog2;
import com.dalrivio.publik.utils.BitmapLoader;
import com.dalrivio.publik.utils.StoragePaths;

/**
 * Exports the project of a lite screen with a progress dialog that can cancel it. The screen fills
 * a fresh VirtualVideo in its callback's prepare.
 * <ul>
 * <li>export(ratio, withWatermark): a video; on success the screen finishes with RESULT_OK and
 * "edit_result" (the file).</li>
 * <li>build(ratio, withWatermark): the same, and onComplete runs at the end in every case, so the
 * screen can bind its preview again.</li>
 * <li>export(videoConfig, path, withWatermark): a video of that size and bit rate into path,
 * ending as export(ratio, withWatermark) does.</li>
 * <li>export(size, ratio, fps, config): a GIF; the file goes to onComplete.</li>
 * </ul>
 */
public class VideoBuilder {
    private final Activity mActivity;
    /**
     * Only the field that matches the constructor used is set; the other two stay null.
     */
    private Callback mGifCallback;
    private ExportCallback mExportCallback;
    private BuildCallback mBuildCallback;
    private VirtualVideo mVideo;
    private ProgressDialog2 mDialog;
    /**
     * Set by the dialog's cancel listener and cleared at the start of each run.
     */
    private boolean mCanceled;

    /**
     * The GIF export.
     */
    public interface Callback {
        void prepare(VirtualVideo video);

        void onComplete(String outputFile);

        void onCancel();
    }

    public interface ExportCallback {
        void prepare(VirtualVideo video);
    }

    public interface BuildCallback {
        void prepare(VirtualVideo video);

        void onComplete();
    }

    public VideoBuilder(Activity activity, Callback callback) {
        mActivity = activity;
        mGifCallback = callback;
    }

    public VideoBuilder(Activity activity, ExportCallback callback) {
        mActivity = activity;
        mExportCallback = callback;
    }

    public VideoBuilder(Activity activity, BuildCallback callback) {
        mActivity = activity;
        mBuildCallback = callback;
    }

    public void export(float aspectRatio, boolean withWatermark) {
        exportVideo(aspectRatio, withWatermark);
    }

    /**
     * Follows the same path as export(float, boolean). The difference is the BuildCallback given
     * to the constructor, whose onComplete is called by onEnd.
     */
    public void build(float aspectRatio, boolean withWatermark) {
        exportVideo(aspectRatio, withWatermark);
    }

    private void exportVideo(float aspectRatio, boolean withWatermark) {
        mVideo = new VirtualVideo();
        if (mExportCallback != null) {
            mExportCallback.prepare(mVideo);
        } else if (mBuildCallback != null) {
            mBuildCallback.prepare(mVideo);
        }
        if (withWatermark) {
            addWatermark(mVideo);
        }
        ExportConfiguration config = SdkEntry.getSdkService().getExportConfig();
        VideoConfig videoConfig = new VideoConfig();
        // The shorter side gets the configured size.
        int minSide = config.getVideoMinSide();
        // Example: with minSide 720 and ratio 16:9 (1.78), the first argument is (int)(720 × 1.78)
        // = 1280. A ratio of 9:16 or 1:1 passes 720 unchanged.
        videoConfig.setAspectRatio(aspectRatio > 1 ? (int) (minSide * aspectRatio) : minSide, aspectRatio);
        String path = StoragePaths.newVideoPath(config.saveDir);
        run(path, videoConfig);
    }

    public void export(VideoConfig videoConfig, String path, boolean withWatermark) {
        mVideo = new VirtualVideo();
        // Only the ExportCallback's prepare is called here, so this form pairs with the
        // ExportCallback constructor.
        mExportCallback.prepare(mVideo);
        if (withWatermark) {
            addWatermark(mVideo);
        }
        run(path, videoConfig);
    }

    /**
     * A GIF of the given longer side (size), aspect ratio and frame rate.
     */
    public void export(int size, float aspectRatio, int frameRate, ExportConfiguration config) {
        mVideo = new VirtualVideo();
        mGifCallback.prepare(mVideo);
        VideoConfig videoConfig = new VideoConfig();
        videoConfig.setAspectRatio(size, aspectRatio);
        videoConfig.setVideoFrameRate(frameRate);
        // A null config leads to a null saveDir.
        String path = StoragePaths.newGifPath(config != null ? config.saveDir : null);
        run(path, videoConfig);
    }

    private void run(final String path, VideoConfig videoConfig) {
        // Cleared for each run so that a cancel from an earlier export does not mark this one.
        mCanceled = false;
        mDialog = new ProgressDialog2(mActivity, mActivity.getString(R.string.veliteuisdk_export));
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mCanceled = true;
                // mVideo is null once onEnd has released it, so a late cancel leaves the video
                // alone.
                if (mVideo != null) {
                    mVideo.cancelExport();
                }
            }
        });
        mDialog.show();
        mVideo.export(mActivity, path, videoConfig, new ExportListener() {
            @Override
            public void onExportStart() {
            }

            @Override
            public boolean onExporting(int progress, int max) {
                if (mDialog != null) {
                    mDialog.setMax(max);
                    mDialog.setProgress(progress);
                }
                // Returns false once the dialog has been cancelled, in addition to the
                // cancelExport call in the cancel listener.
                return !mCanceled;
            }

            @Override
            public void onExportEnd(int result, int extra, String info) {
                onEnd(result, path);
            }
        });
    }

    private void onEnd(int result, String path) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
        if (mVideo != null) {
            mVideo.release();
            mVideo = null;
        }
        // A cancel counts as a failure even when the result code reports success.
        boolean success = result >= VirtualVideo.RESULT_SUCCESS && !mCanceled;
        if (!success) {
            // The message is chosen in order: cancelled first, then the authorization-failure
            // code, else the generic failure text.
            Toast.makeText(mActivity, mCanceled ? R.string.veliteuisdk_export_canceled
                    : result == VirtualVideo.WHAT_CODE_AUTH_FAILED ? R.string.export_failed_by_appverify
                    : R.string.veliteuisdk_export_failed, Toast.LENGTH_SHORT).show();
        }
        // GIF exports end here. On success the path goes to onComplete, after a cancel onCancel
        // runs, and any other failure only shows the toast. The activity is not finished in any of
        // these cases.
        if (mGifCallback != null) {
            if (success) {
                mGifCallback.onComplete(path);
            } else if (mCanceled) {
                mGifCallback.onCancel();
            }
            return;
        }
        if (mBuildCallback != null) {
            // Runs on success and failure alike, before the activity may be finished.
            mBuildCallback.onComplete();
        }
        if (success && !mActivity.isFinishing()) {
            Intent data = new Intent();
            data.putExtra("edit_result", path);
            mActivity.setResult(Activity.RESULT_OK, data);
            mActivity.finish();
        }
    }

    /**
     * The app's mark (its watermark text) in the bottom right corner of the whole video.
     */
    private void addWatermark(VirtualVideo video) {
        String text = mActivity.getString(R.string.editor12_watermark);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setAlpha(180);
        paint.setTextSize(36);
        // Example: a text measuring 100.3 px gives a bitmap 109 px wide (ceil 101 + 8), about 4 px
        // of margin on each side. The height is font spacing plus 8 in the same way.
        int w = (int) Math.ceil(paint.measureText(text)) + 8;
        int h = (int) Math.ceil(paint.getFontSpacing()) + 8;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        // Since ascent is negative, a baseline at 4 − ascent puts the tops of the glyphs 4 px
        // below the bitmap's top edge.
        new Canvas(bitmap).drawText(text, 4, 4 - paint.ascent(), paint);
        String path = StoragePaths.newTempFilePath("watermark", "png");
        // If saving fails, no watermark is set and the export goes on without one.
        if (BitmapLoader.saveBitmap(bitmap, path, true)) {
            video.setWatermark(new Watermark(path).setGravity(Gravity.BOTTOM | Gravity.END));
        }
        // Recycled once written, because the watermark refers to the saved file, not to the
        // bitmap.
        bitmap.recycle();
    }
}
