/*
 * Hosts a crop screen with two modes chosen by codeType. When codeType is 2028 it decodes a still
 * image to fit the ClipImageView border and writes the cropped region to outputPath. In any other
 * mode it previews the first media of a Scene, and the user picks a time range on the range bar, a
 * crop rectangle on the ClipImageView overlay and an original-audio mix factor; the edited
 * MediaObject is then returned. Image parameters come from the static ClipBuilder, and time ranges
 * are kept as flat start/end boundary lists in mPictureInterceptList, of which every reader uses
 * the last. setupView runs on each onStart, so the current mode is reloaded every time the
 * activity starts.
 */
package com.dalrivio.lite.demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.dalrivio.lite.R;
import com.dalrivio.lite.api.SdkEntry;
import com.dalrivio.lite.demo.cliputil.ClipImageView;
import com.dalrivio.lite.ui.extrangseekbar.InterceptToolTrimRangeSeekbarPlus;
import com.dalrivio.lite.base.LiteBaseActivity;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.ui.VideoThumbNailAlterView;
import com.dalrivio.publik.ui.extrangseekbar.RangSeekBarBase;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.MediaUtils;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 裁剪视频图片
 */
public class ClipVideoImgActivity extends LiteBaseActivity implements View.OnClickListener {

    /**
     * Static and shared by every launch: getBuilder creates it lazily, onCreate fills it from the
     * Intent only while it is still null, and an album image pick overwrites its paths, so values
     * set by an earlier caller stay in place.
     */
    private static ClipBuilder instance;
    /**
     * Used when the media reports a mix factor of 100, as the start value of both mix factor
     * fields, and as the reset value after an album pick.
     */
    private final int defaultMixFactor = 30;
    /**
     * Sum of the pair spans in the last boundary list, computed in onPlayerPrepared; it is divided
     * by the media speed to get the range bar's length.
     */
    private float totalDuration;
    /**
     * First boundary of the last list, set in buildPreview; it is added to bar-derived times so
     * that vob.TStart/TEnd count from that boundary.
     */
    private float startOffset = 0;
    //================================================SeekBar===============================================
    private VideoThumbNailAlterView thumbNailView;
    private ImageView ivPlay;
    /**
     * 截取时长
     */
    private TextView tvRemainDuration;
    /**
     * 截取起止时间
     */
    private TextView tvFrontTime, tvBehindTime;
    private TextView tvMaxVolume;
    private VirtualVideoView epvPreviewHori;
    /**
     * 截取范围滑块
     */
    private InterceptToolTrimRangeSeekbarPlus rangSeekBar;
    private SeekBar seekBarVolume;

    /**
     * Holds the range in three forms: nStart/nEnd straight from the bar, rStart/rEnd scaled by
     * speed, and TStart/TEnd scaled and shifted by startOffset. collectIntervals reads and moves
     * TStart/TEnd.
     */
    private VideoOb vob; //视频分割操作对象
    /**
     * 预览视频
     */
    private VirtualVideo virtualVideo;
    /**
     * Comes from the intent extra or from an album video pick; when it is null, loadMedia shows a
     * toast and stops.
     */
    private Scene scene = null;
    //================================模式切换 1前裁切|2后裁切|3时间轴 ================================
    private int interceptMode;

    /**
     * Sized to the media aspect in loadMedia; its size also sets the size of the bitmap in
     * captureFrame.
     */
    PreviewFrameLayout previewFrameLayout;
    // =============================================================================================


    private ArrayList<ArrayList<Float>> mPictureInterceptList = new ArrayList<>();
    /**
     * List being built by collectIntervals. After a successful build it is also the last element
     * of mPictureInterceptList, so clearing this object empties that entry as well.
     */
    private ArrayList<Float> mPictureImageIntercept = new ArrayList<>();

    /**
     * First media of the scene; every preview scene and the returned result are built from copies
     * of it or from it directly.
     */
    private MediaObject mediaObject;
    /**
     * Thumbnails are built only on the first prepare after a media load; an album video pick sets
     * this back to true.
     */
    private boolean firstLoad = true;
    /**
     * 2028 selects image mode; 713 is set after an album video pick; any other value, including
     * the default 0, runs video mode.
     */
    private int codeType;
    private ClipImageView clipImageView;
    private String inputPath;
    private String outputPath;
    /**
     * In image mode this is the width limit for the saved crop; cropBitmap only scales down when
     * it is above zero.
     */
    private int maxOutputWidth;
    /**
     * Power-of-two factor used to decode the overlay image; cropBitmap multiplies by it to get
     * back to full resolution.
     */
    private int sampleSize;
    /**
     * EXIF rotation of the input image in degrees: 0, 90, 180 or 270.
     */
    private int rotation;
    /**
     * Bounds of the image file as decoded, before any rotation; mapToSourceRect uses them to undo
     * the rotation.
     */
    private int imageWidth, imageHeight;
    /**
     * Video frame shown in the overlay for cropping. It is owned here and recycled when it is
     * replaced, when the player reports prepared, and in onDestroy.
     */
    private Bitmap snapshotBitmap;
    /**
     * Throttles the preview rebuild in resumePlayback to once every 2000 ms.
     */
    long lastRefreshTime;
    private ProgressDialog progressDialog;

    /**
     * Maps only the three pure-rotation EXIF orientations to degrees; mirrored orientations, a
     * missing tag and read failures all give 0.
     */
    public static int getImageRotation(String imagePath) {
        int rotation = 0;
        ExifInterface exIf;
        try {
            exIf = new ExifInterface(imagePath);
            int exifOri = exIf.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (exifOri == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (exifOri == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (exifOri == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * Turns a full-resolution rectangle in the rotated (upright) image back into the unrotated
     * file's pixel grid, which BitmapRegionDecoder reads. For example, at 90 degrees with
     * imageHeight 3000, the upright rect (100, 200, 500, 600) maps to (200, 2500, 600, 2900).
     */
    private Rect mapToSourceRect(RectF matrixRectF) {
        switch (rotation) {
            case 90:
                return new Rect((int) matrixRectF.top, (int) (imageHeight - matrixRectF.right),
                        (int) matrixRectF.bottom, (int) (imageHeight - matrixRectF.left));
            case 180:
                return new Rect((int) (imageWidth - matrixRectF.right),
                        (int) (imageHeight - matrixRectF.bottom), (int) (imageWidth - matrixRectF.left),
                        (int) (imageHeight - matrixRectF.top));
            case 270:
                return new Rect((int) (imageWidth - matrixRectF.bottom), (int) matrixRectF.left,
                        (int) (imageWidth - matrixRectF.top), (int) matrixRectF.right);
            case 0:
            default:
                return new Rect((int) matrixRectF.left, (int) matrixRectF.top, (int) matrixRectF.right,
                        (int) matrixRectF.bottom);
        }
    }

    /**
     * Every seek driven by the bar goes through here; bar values are passed through
     * TimeUtils.toSeconds before they reach the player.
     */
    private void seekToTime(long time) {
        epvPreviewHori.seekTo(TimeUtils.toSeconds(time));
    }

    // 监听截取滚动条的变化
    private RangSeekBarBase.OnRangSeekBarChangeListener mPlayRangeSeekbarChangeListener = new RangSeekBarBase.OnRangSeekBarChangeListener() {

        // Stores the touched handle (1 front, 2 back, 3 timeline, 0 none) and pauses a playing
        // preview. Returns false for handle 0, and also for the timeline handle when it
        // interrupted playback; otherwise returns true.
        @Override
        public boolean onHandleTouched(int handle) {
            interceptMode = handle;
            if (interceptMode != 0) {
                if (epvPreviewHori.isPlaying()) {
                    pausePlayback();
                    return interceptMode != 3;
                }
                return true;
            }
            return false;
        }

        /**
         * 拖动滚动时候的值
         */
        @Override
        public void onSingleValueChanged(long value) {
            // Front and back drags seek to the dragged value and refresh the labels from the bar's
            // current selection. Timeline drags only seek, and mode 0 does nothing.
            switch (interceptMode) {
                case 1:
                case 2:
                    seekToTime((int) value);
                    long startValue = rangSeekBar.getSelectedMinValue();
                    long endValue = rangSeekBar.getSelectedMaxValue();
                    updateTimeLabels(startValue, endValue);
                    break;
                case 3:
                    seekToTime((int) value);
                    break;

            }
        }

        @Override
        public void onRangeChanged(long leftValue, long rightValue, long type) {
            // -1 表示手指抬起
            if (type == -1L) {
                updateTrimRange(leftValue, rightValue);
                return;
            }
            switch (interceptMode) {
                case 1: //前
                    seekToTime(leftValue);
                    updateTrimRange(rangSeekBar.getSelectedMinValue(), rangSeekBar.getSelectedMaxValue());
                    break;
                case 2: //后
                    seekToTime(rightValue);
                    updateTrimRange(rangSeekBar.getSelectedMinValue(), rangSeekBar.getSelectedMaxValue());

                    break;
                case 3: //时间轴滚动
                    seekToTime(type);
                    break;

            }
        }
    };
    /**
     * When the min handle is adjusted, the preview seeks to the new start; when the max handle is
     * adjusted, it seeks to 0.
     */
    private RangSeekBarBase.OnRangeAdjustListener mRangeAdjuestListener = new RangSeekBarBase.OnRangeAdjustListener() {
        @Override
        public void onRangeAdjusted(long selectedMinValue, long selectedMaxValue,
                                    int minOrMax) {
            if (minOrMax == 1) { //前
                seekToTime(selectedMinValue);
            } else if (minOrMax == 2) { //后
                seekToTime(0);
            }
        }
    };

    /**
     * 更新分割范围
     *
     * @param leftValue  左滚动值
     * @param rightValue 右滚动值
     */
    private void updateTrimRange(long leftValue, long rightValue) {
        // Before loadMedia has run there is nothing to update. As an example, with speed 2, left
        // 1000 and right 4000, nStart/nEnd come from 1000/4000, rStart/rEnd from 2000/8000, and
        // TStart/TEnd from 2000/8000 plus startOffset.
        if (mediaObject == null || vob == null) {
            return;
        }
        vob.nStart = TimeUtils.toSeconds(leftValue);
        vob.nEnd = TimeUtils.toSeconds(rightValue);
        float sped = mediaObject.getSpeed();
        vob.rStart = TimeUtils.toSeconds((int) (leftValue * sped));
        vob.rEnd = TimeUtils.toSeconds((int) (rightValue * sped));
        vob.TStart = TimeUtils.toSeconds((int) (leftValue * sped)) + startOffset;
        vob.TEnd = TimeUtils.toSeconds((int) (rightValue * sped)) + startOffset;
        updateTimeLabels(leftValue, rightValue);
    }

    /**
     * 根据背景区域矩形和视频区域矩形，得到裁剪矩形
     *
     * @param backgroundRect 背景区域矩形
     * @param videoRect      视频区域矩形
     */
    private void updateClipRect(RectF backgroundRect, Rect videoRect) {
        // The border's offset into the scaled video image is taken as the absolute value of the
        // image rect's left and top, which assumes the image sits at or beyond the border's
        // top-left. For example, with an image rect 2000 wide at left -500, a border 1000 wide and
        // a video 1920 wide, the clip runs from 480 to 1440.
        float backgroundW = backgroundRect.width();
        float backgroundH = backgroundRect.height();
        float videoX = Math.abs(backgroundRect.left);
        float videoY = Math.abs(backgroundRect.top);
        RectF videoRectF = new RectF(videoX, videoY, videoX + videoRect.width(),
                videoY + videoRect.height());

        RectF clipRectF = new RectF();
        //得到裁剪矩形，按比例还原到视频尺寸
        int w = mediaObject.getWidth();
        int h = mediaObject.getHeight();
        clipRectF.left = (videoRectF.left / backgroundW) * w;
        clipRectF.top = (videoRectF.top / backgroundH) * h;
        // Only right and bottom are clamped to the video size; left and top are left as computed.
        clipRectF.right = Math.min(w, (videoRectF.right / backgroundW) * w);
        clipRectF.bottom = Math.min(h, (videoRectF.bottom / backgroundH) * h);
        mediaObject.setClipRectF(clipRectF);
    }

    /**
     * Showing restores all seven views. Hiding depends on the volume panel: when it is closed the
     * preview is hidden as well, and when it is open the preview stays while the album button is
     * hidden and the bar title is set.
     */
    private void setControlsVisible(boolean visible) {
        if (visible) {
            $(R.id.btnPlay).setVisibility(View.VISIBLE);
            $(R.id.progresslayout).setVisibility(View.VISIBLE);
            $(R.id.rlSeekbarplus).setVisibility(View.VISIBLE);
            $(R.id.tj_btn).setVisibility(View.VISIBLE);
            $(R.id.epvPreviewHori).setVisibility(View.VISIBLE);
            $(R.id.flParent).setVisibility(View.VISIBLE);
            $(R.id.th_btn).setVisibility(View.VISIBLE);
        } else {
            $(R.id.btnPlay).setVisibility(View.GONE);
            $(R.id.progresslayout).setVisibility(View.GONE);
            $(R.id.rlSeekbarplus).setVisibility(View.INVISIBLE);
            $(R.id.tj_btn).setVisibility(View.GONE);
            if ($(R.id.rlVolume).getVisibility() != View.VISIBLE) {
                $(R.id.epvPreviewHori).setVisibility(View.GONE);
            } else {
                $(R.id.th_btn).setVisibility(View.GONE);
                ((TextView) $(R.id.bar_txt)).setText(R.string.vepub_adjust_volume);
            }
        }
    }

    /**
     * 计算缩放比例
     *
     * @param orgSize    原始值
     * @param dstMaxSize 目标最大值
     * @return 缩放比例
     */
    private static int calcSampleSize(int orgSize, int dstMaxSize) {
        // Halves the size once before the loop, then doubles the factor while the halved size
        // still exceeds the target, so the decoded size ends up at no more than twice the target.
        // For example, 4000 against 1000 goes 2000 > 1000 → 2, then 1000 stops it, so the result
        // is 2.
        int sampleSize = 1;
        orgSize /= 2;
        while (orgSize > dstMaxSize) {
            sampleSize *= 2;
            orgSize /= 2;
        }
        return sampleSize;
    }

    /**
     * Returns the shared builder, creating an empty one on first use; initParams reads the image
     * parameters from it.
     */
    public static ClipBuilder getBuilder() {
        if (instance == null) {
            instance = new ClipBuilder();
        }
        return instance;
    }

    /**
     * Negative spans and positions are shown as zero.
     */
    private void updateTimeLabels(long leftValue, long rightValue) {
        tvRemainDuration.setTextColor(Color.parseColor(ThemeColors.HIGHLIGHT_COLOR));
        tvRemainDuration.setText(getString(R.string.veliteuisdk_to_intercept) + getTime((int) Math.max(0, rightValue - leftValue)));
        tvBehindTime.setText("" + getTime((int) Math.max(0, rightValue)));
        tvFrontTime.setText("" + getTime((int) Math.max(0, leftValue)));
    }

    /**
     * pendingMixFactor follows the slider, while mixFactor is the committed value; restoreVolume
     * decides which one wins.
     */
    private int pendingMixFactor = defaultMixFactor;
    private int mixFactor = defaultMixFactor;
    /**
     * Only moves made by the user update the pending value and label. The player gets the value
     * when the finger lifts, so the preview can be heard at that level before it is confirmed.
     */
    private SeekBar.OnSeekBarChangeListener mOnVolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                pendingMixFactor = progress;
                tvMaxVolume.setText("" + pendingMixFactor);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            virtualVideo.setOriginalMixFactor(pendingMixFactor);
        }
    };

    /**
     * Opening the panel seeds the slider from the committed value, applies that value and starts
     * playback. The other controls are then set to the opposite visibility.
     */
    private void toggleVolumePanel(boolean open) {
        if (open) {
            seekBarVolume.setProgress(mixFactor);
            tvMaxVolume.setText("" + mixFactor);
            virtualVideo.setOriginalMixFactor(mixFactor);
            $(R.id.rlVolume).setVisibility(View.VISIBLE);
            startPlayback();
        } else {
            $(R.id.rlVolume).setVisibility(View.GONE);
        }
        setControlsVisible(!open);
    }

    /**
     * Cancel (save false) drops the slider value back to the committed one, while confirm keeps
     * it. Either way the player gets the resulting value, the panel closes, the bar title is
     * cleared and playback is toggled.
     */
    private void restoreVolume(boolean save) {
        if (!save) {
            pendingMixFactor = mixFactor;
        }
        mixFactor = pendingMixFactor;
        virtualVideo.setOriginalMixFactor(pendingMixFactor);
        toggleVolumePanel(false);
        ((TextView) $(R.id.bar_txt)).setText("");
        togglePlayback();
    }

    private void loadMedia() {
        // The loading dialog stays up until the player reports prepared or an error, the build
        // fails, or interval collection fails.
        DialogUtils.showLoading(this, R.string.veliteuisdk_isloading);
        if (scene == null) {
            DialogUtils.dismissLoading();
            onToast(R.string.veliteuisdk_no_media);
            return;
        }
        mediaObject = scene.getAllMedia().get(0);
        maxOutputWidth = mediaObject.getMixFactor();
        // A stored mix factor of 100 is replaced by the default before mixFactor reads it.
        if (maxOutputWidth == 100) {
            mediaObject.setMixFactor(defaultMixFactor);
        }
        mixFactor = mediaObject.getMixFactor();
        // Adding 0.0f forces float division, so the aspect ratio keeps its fraction.
        previewFrameLayout.setAspectRatio((mediaObject.getWidth()) / (mediaObject.getHeight() + 0.0f));
        epvPreviewHori.setAspectRatioFitMode(AspectRatioFitMode.IGNORE_ASPECTRATIO);
        epvPreviewHori.setPreviewAspectRatio((mediaObject.getWidth()) / (mediaObject.getHeight() + 0.0f));
        clipImageView.setAspect(mediaObject.getWidth(), mediaObject.getHeight());
        previewFrameLayout.setOnClickListener(this);

        // Split data already stored on the media's tag is reused; otherwise all three pairs start
        // from the media's trim range.
        vob = (VideoOb) mediaObject.getTag();
        if (vob == null) {// 没有分割信息时，按裁剪区间新建
            vob = new VideoOb(mediaObject.getTrimStart(),
                    mediaObject.getTrimEnd(), mediaObject.getTrimStart(),
                    mediaObject.getTrimEnd(), mediaObject.getTrimStart(), mediaObject.getTrimEnd(), 0, null, 0);
        }
        if (virtualVideo == null) {
            virtualVideo = new VirtualVideo();
        }
        // An odd boundary count closes the screen instead of previewing.
        if (collectIntervals()) {
            buildPreview();
        } else {
            DialogUtils.dismissLoading();
            finish();
        }
    }

    /**
     * Fluent holder for the image-crop parameters. start writes them as extras, and fromIntent
     * reads the same keys back with aspect defaults of 1 and a max width of 0.
     */
    public static class ClipBuilder {
        private int aspectX;
        private int aspectY;
        private int maxWidth;
        private String tip;
        private String inputPath;
        private String outputPath;

        /**
         * Private, so instances come only from fromIntent and getBuilder.
         */
        private ClipBuilder() {
        }

        public static ClipBuilder fromIntent(Intent intent) {
            ClipBuilder builder = new ClipBuilder();
            builder.setAspectX(intent.getIntExtra("aspectX", 1)).setAspectY(intent.getIntExtra("aspectY", 1))
                    .setMaxWidth(intent.getIntExtra("maxWidth", 0)).setTip(intent.getStringExtra("tip"))
                    .setInputPath(intent.getStringExtra("inputPath")).setOutputPath(intent.getStringExtra("outputPath"));
            return builder;
        }

        /**
         * A null or empty path in either field makes start throw before any activity is launched.
         */
        private void checkPaths() {
            if (TextUtils.isEmpty(inputPath)) {
                throw new IllegalArgumentException("The input path could not be empty");
            }
            if (TextUtils.isEmpty(outputPath)) {
                throw new IllegalArgumentException("The output path could not be empty");
            }
        }

        public int getAspectX() {
            return aspectX;
        }

        public ClipBuilder setAspectX(int aspectX) {
            this.aspectX = aspectX;
            return this;
        }

        public ClipBuilder setTip(String tip) {
            this.tip = tip;
            return this;
        }

        /**
         * The request code is also sent as codetype, so passing 2028 opens the image mode.
         */
        public void start(Activity from, int requestCode) {
            checkPaths();

            Intent intent = new Intent(from, ClipVideoImgActivity.class);
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
            intent.putExtra("maxWidth", maxWidth);
            intent.putExtra("tip", tip);
            intent.putExtra("inputPath", inputPath);
            intent.putExtra("outputPath", outputPath);
            intent.putExtra("codetype", requestCode);

            from.startActivityForResult(intent, requestCode);
        }

        /**
         * Skips the path check; the Scene travels as a parcelable extra that onCreate reads into
         * scene.
         */
        public void startWithScene(Activity from, int requestCode, Scene scene) {
            Intent intent = new Intent(from, ClipVideoImgActivity.class);
            intent.putExtra("codetype", requestCode);
            intent.putExtra("intent_extra_scene", scene);

            from.startActivityForResult(intent, requestCode);
        }

        public int getAspectY() {
            return aspectY;
        }

        public ClipBuilder setInputPath(String inputPath) {
            this.inputPath = inputPath;
            return this;
        }

        public ClipBuilder setAspectY(int aspectY) {
            this.aspectY = aspectY;
            return this;
        }

        public int getMaxWidth() {
            return maxWidth;
        }

        public ClipBuilder setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public ClipBuilder setOutputPath(String outputPath) {
            this.outputPath = outputPath;
            return this;
        }

        public String getTip() {
            return tip;
        }

        public String getInputPath() {
            return inputPath;
        }

        public String getOutputPath() {
            return outputPath;
        }
    }

    /**
     * Needs clipImageView to be bound already; loadClipBitmap defers the decode until the view has
     * been laid out.
     */
    private void initParams() {
        final ClipBuilder builder = getBuilder();
        outputPath = builder.getOutputPath();
        inputPath = builder.getInputPath();
        maxOutputWidth = builder.getMaxWidth();
        clipImageView.setAspect(builder.getAspectX(), builder.getAspectY());
        clipImageView.setTip(builder.getTip());
        clipImageView.setMaxOutputWidth(maxOutputWidth);
        loadClipBitmap();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.velite_crop_image));
    }

    private void bindViews() {
        seekBarVolume = $(R.id.seekBarVolume);
        tvMaxVolume = $(R.id.maxVolume);
        ivPlay = $(R.id.btnPlay);
        tvBehindTime = $(R.id.tvInterceptBehindTime);
        tvRemainDuration = $(R.id.tvRemainDuration);
        tvFrontTime = $(R.id.tvInterceptFrontTime);
        thumbNailView = $(R.id.split_videoview);
        rangSeekBar = $(R.id.m_extRangeSeekBar);
        epvPreviewHori = $(R.id.epvPreviewHori);
        ivPlay.setOnClickListener(this);
        epvPreviewHori.setOnClickListener(this);
        epvPreviewHori.setOnPlaybackListener(new PlayerControl.PlayerListener() {

            @Override
            public void onGetCurrentPosition(float t) {
                int timestamp = TimeUtils.toMillis(t);
                rangSeekBar.setProgress(timestamp);
                if (timestamp < TimeUtils.toMillis(vob.nStart) - 50) {//由于找寻的时间不精准，提前50毫秒
                    epvPreviewHori.seekTo(vob.nStart);
                }
                if (timestamp >= TimeUtils.toMillis(vob.nEnd) - 50) {
                    epvPreviewHori.seekTo(0.0f);
                    rangSeekBar.setProgress(TimeUtils.toMillis(0.0f));
                    interceptMode = 0;
                    pausePlayback();
                }
            }

            @Override
            public void onPlayerCompletion() {
                epvPreviewHori.seekTo(0);
                ivPlay.setImageResource(R.drawable.veliteuisdk_tool_btn_edit_play);
                rangSeekBar.setProgress(rangSeekBar.getSelectedMinValue());
            }

            @Override
            public boolean onPlayerError(int i, int i1) {
                DialogUtils.dismissLoading();
                DialogUtils.showAlert(ClipVideoImgActivity.this, "", getString(R.string.veliteuisdk_preview_error),
                        getString(R.string.veliteuisdk_sure), null, null, null);

                return false;
            }

            @Override
            public void onPlayerPrepared() {
                // Sums pair spans from the end, where the i-- inside reads the end then the start:
                // [1,3,5,9] gives (9-5)+(3-1) = 6. With speed 2, the bar then spans 3 s.
                DialogUtils.dismissLoading();
                if (vob != null) {
                    //获取总时间和多选范围时间
                    totalDuration = 0;
                    ArrayList<Float> intervals = mPictureInterceptList.get(mPictureInterceptList.size() - 1);
                    for (int i = intervals.size() - 1; i >= 0; i--) {
                        totalDuration += intervals.get(i--) - intervals.get(i);
                    }
                    tvFrontTime.setText(getTime(0) + "");
                    tvBehindTime.setText(getTime(TimeUtils.toMillis(totalDuration)) + "");
                    tvRemainDuration.setText(getString(R.string.veliteuisdk_to_intercept) + getTime(TimeUtils.toMillis(totalDuration)));
                    int total = TimeUtils.toMillis(totalDuration / mediaObject.getSpeed());
                    rangSeekBar.setDuration(total);
                    rangSeekBar.setSeekBarRangeValues(0, total);
                    rangSeekBar.setProgress(0);
                }
                if (firstLoad) {
                    firstLoad = false;
                    showThumbnails();
                }
                // vob is reset to the whole bar range each time the player is prepared.
                vob.nEnd = TimeUtils.toSeconds(rangSeekBar.getSelectedMaxValue());
                vob.nStart = TimeUtils.toSeconds(rangSeekBar.getSelectedMinValue());
                vob.TEnd = TimeUtils.toSeconds(rangSeekBar.getSelectedMaxValue()) + startOffset;
                vob.TStart = TimeUtils.toSeconds(rangSeekBar.getSelectedMinValue()) + startOffset;
                //校正起始帧位置
                epvPreviewHori.seekTo(0.25F);
                //修正水印显示区域
                fixWatermarkRect();
                // Dropping the snapshot here makes the next zoom grab a fresh frame from the
                // rebuilt preview.
                if (snapshotBitmap != null) {
                    snapshotBitmap.recycle();
                    snapshotBitmap = null;
                }
                clipImageView.setImageBitmap(null);
            }
        });
        epvPreviewHori.setOnSeekCompleteListener(new PlayerControl.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(float time) {

            }
        });

        //=====================================Seekbar===========================================
        rangSeekBar.setHorizontalFadingEdgeEnabled(false);
        // 设置时间跳动模式
        rangSeekBar.setMoveMode(true);
        // 设置拖动滚动轴的监听
        rangSeekBar.setOnRangSeekBarChangeListener(mPlayRangeSeekbarChangeListener);
        rangSeekBar.setOnInterceptActivityListener(mRangeAdjuestListener);

        // 音量调节
        seekBarVolume.setOnSeekBarChangeListener(mOnVolumeChangeListener);
    }

    /**
     * Grabs the frame at the current preview position on a one-thread executor, using a separate
     * VirtualVideo built from the media path alone. On success the bitmap is swapped into
     * snapshotBitmap on the UI thread and the previous one is recycled; on failure the new bitmap
     * is recycled.
     */
    private void captureFrame() {
        //图片模式不需要截取视频帧
        if (codeType == 2028) {
            return;
        }
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int w = previewFrameLayout.getWidth();
                int h = previewFrameLayout.getHeight();
                final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                VirtualVideo virtualVideo = new VirtualVideo();
                Scene scene = VirtualVideo.createScene();
                try {
                    scene.addMedia(mediaObject.getMediaPath());
                    virtualVideo.addScene(scene);
                    // The preview position is clamped to [0.1, duration - 0.05], then mapped to
                    // source time. Example: duration 10 and position 12 clamp to 9.95.
                    float position = toSourceTime(Math.max(0.1f, Math.min(epvPreviewHori.getDuration() - 0.05f,
                            epvPreviewHori.getCurrentPosition())));
                    boolean hasGetBitmap = virtualVideo.getSnapshot(ClipVideoImgActivity.this, position, bitmap,
                            false);
                    if (hasGetBitmap) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap old = snapshotBitmap;
                                snapshotBitmap = bitmap;
                                clipImageView.setImageBitmap(bitmap);
                                if (old != null && old != bitmap) {
                                    old.recycle();
                                }
                            }
                        });
                    } else {
                        bitmap.recycle();
                    }
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                    bitmap.recycle();
                } finally {
                    virtualVideo.release();
                }
            }
        });
        // Calling shutdown after execute lets the single task finish, after which the pool's
        // thread ends.
        executor.shutdown();
    }

    /**
     * Maps a preview position to source time through the current boundary pairs, skipping the
     * pairs that buildPreview skips.
     */
    private float toSourceTime(float previewTime) {
        // With no boundary list, the preview time is returned unchanged.
        if (mPictureInterceptList.isEmpty()) {
            return previewTime;
        }
        ArrayList<Float> intervals = mPictureInterceptList.get(mPictureInterceptList.size() - 1);
        // Walks the kept pairs with the speed-scaled time, subtracting each span until the time
        // falls inside one. For example, with speed 1, pairs [0,2,5,9] and a time of 3, the first
        // span leaves 1, so the result is 5+1 = 6. Times past the last pair give its end.
        float t = previewTime * mediaObject.getSpeed();
        float source = previewTime;
        for (int i = 0; i + 1 < intervals.size(); i += 2) {
            float start = intervals.get(i), end = intervals.get(i + 1);
            if (start < end && !(Math.abs(end - start) < 0.1)) {
                source = start + Math.min(t, end - start);
                if (t <= end - start) {
                    break;
                }
                t -= end - start;
            }
        }
        return source;
    }

    private boolean collectIntervals() { //根据当前多选对象的多选范围，生成最终区间集合
        // Maps vob.TStart/TEnd, which count time without the gaps between pairs, onto the last
        // boundary list, adding each passed gap to them. The new list starts at TStart, keeps the
        // boundaries in between and ends at TEnd; for example, [0,10] with TStart 2 and TEnd 6
        // gives [2,6].
        mPictureImageIntercept = new ArrayList<>();
        int size = mPictureInterceptList.size();
        if (size > 0) {
            ArrayList<Float> interceptList = mPictureInterceptList
                    .get(size - 1);
            int i = 0;
            for (; i < interceptList.size(); i++) {
                if (i != 0 && i % 2 == 0) {
                    vob.TStart += interceptList.get(i) - interceptList
                            .get(i - 1);
                    vob.TEnd += interceptList.get(i) - interceptList
                            .get(i - 1);
                }
                if (interceptList.get(i) > vob.TStart) {//figure out TrimStart
                    mPictureImageIntercept.add(vob.TStart);
                    break;
                }
            }
            for (; i < interceptList.size(); i++) {
                if (i != 0 && i % 2 == 0) {
                    vob.TEnd += interceptList.get(i) - interceptList
                            .get(i - 1);
                }
                if (interceptList.get(i) > vob.TEnd) {
                    mPictureImageIntercept.add(vob.TEnd);
                    break;
                }
                mPictureImageIntercept.add(interceptList.get(i));
            }
        } else {
            // With no list yet, the range is simply [TStart, TEnd].
            mPictureImageIntercept.add(vob.TStart);//起点
            mPictureImageIntercept.add(vob.TEnd);//终点
        }
        // Every reader treats the list as start/end pairs, so only an even count is appended.
        if (mPictureImageIntercept.size() % 2 == 0) {
            mPictureInterceptList
                    .add(mPictureImageIntercept);
            return true;
        }
        Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void buildPreview() { //编译预览进程
        // Rebuilds the player from the last list, with one scene per pair that has start < end and
        // a span of at least 0.1.
        if (mPictureInterceptList.size() <= 0) {
            return;
        }
        epvPreviewHori.reset();
        virtualVideo.reset();
        ArrayList<Float> intervals = mPictureInterceptList.get(mPictureInterceptList.size() - 1);
        startOffset = intervals.get(0);
        for (int i = 0; i < intervals.size(); i++) {
            float start = intervals.get(i++), end = intervals.get(i);
            if (start < end && (!(Math.abs(end - start) < 0.1))) {
                // Runs before each copy so that every scene carries the crop currently set on the
                // overlay.
                applyClipRect();
                MediaObject obj = new MediaObject(mediaObject);
                obj.setTimeRange(start, end);
                Scene scene = VirtualVideo.createScene();
                scene.addMedia(obj);
                virtualVideo.addScene(scene);
            }
        }
        epvPreviewHori.setAutoRepeat(true);
        try {
            virtualVideo.build(epvPreviewHori);
        } catch (InvalidStateException e) {
            e.printStackTrace();
            DialogUtils.dismissLoading();
            DialogUtils.showAlert(ClipVideoImgActivity.this, "", getString(R.string.veliteuisdk_preview_error),
                    getString(R.string.veliteuisdk_sure), null, null, null);
        }
    }


    /**
     * Applies only to video media; an empty image rect leaves the previous crop on mediaObject.
     */
    private void applyClipRect() {
        if (clipImageView == null) {
            return;
        }
        if (mediaObject != null && mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            RectF clipRectF = clipImageView.getMatrixRectF();
            if (!clipRectF.isEmpty()) {
                updateClipRect(clipRectF, clipImageView.getClipBorder());
            }
        }
    }

    private void showThumbnails() { //预览缩略图刷新
        // Unlike buildPreview, every pair is added here, including empty or short ones.
        VirtualVideo virtualVideo = new VirtualVideo();

        ArrayList<Float> intervals = mPictureInterceptList.get(mPictureInterceptList.size() - 1);
        for (int i = 0; i < intervals.size(); i++) {

            MediaObject newObj = new MediaObject(mediaObject);
            newObj.setTimeRange(intervals.get(i++), intervals.get(i));
            Scene scene = VirtualVideo.createScene();
            scene.addMedia(newObj);
            virtualVideo.addScene(scene);
        }
        // Reads the prepared player's video size, which is why this runs from onPlayerPrepared.
        float ratio = (epvPreviewHori.getVideoWidth() + 0.0f) / epvPreviewHori.getVideoHeight();

        thumbNailView.setLoadThumb(true);
        thumbNailView.setVirtualVideo(ratio, virtualVideo);
        thumbNailView.setStartThumb();
    }

    private void togglePlayback() {
        if (epvPreviewHori.isPlaying()) {
            pausePlayback();
        } else {
            // Back-handle mode starts 3000 before the selection end, or at 0 when that would be
            // negative; front mode starts at the selection start. Other modes resume where the
            // preview is.
            if (interceptMode == 2) {//后，跳到后3S
                if (rangSeekBar.getSelectedMaxValue() - 3000 > 0) {
                    seekToTime(rangSeekBar.getSelectedMaxValue() - 3000);
                } else {
                    seekToTime(0);
                }
            } else if (interceptMode == 1) {//前
                seekToTime(rangSeekBar.getSelectedMinValue());
            }
            // 刷新蒙板的显示状态
            rangSeekBar.showTips(0);
            resumePlayback();
        }
    }

    private void resumePlayback() {
        // A held snapshot means the crop was touched since the last prepare, so the preview is
        // rebuilt (at most every 2000 ms) to apply the new crop.
        if(snapshotBitmap != null
                && System.currentTimeMillis() - lastRefreshTime > 2000) {
            lastRefreshTime = System.currentTimeMillis();
            buildPreview();
        }
        float time = epvPreviewHori.getCurrentPosition();
        epvPreviewHori.seekTo(time);
        rangSeekBar.setPlayingStatus(true);
        startPlayback();
        ivPlay.setImageResource(R.drawable.veliteuisdk_tool_btn_edit_pause);
    }

    private void startPlayback() {
        epvPreviewHori.start();
        // Hides the crop overlay so the playing video is visible.
        clipImageView.setVisibility(View.INVISIBLE);
    }

    private void pausePlayback() {
        // Does nothing while the volume panel is open, so the audio keeps playing while it is
        // being checked.
        if ($(R.id.rlVolume).getVisibility() == View.VISIBLE) {
            return;
        }
        if (epvPreviewHori.isPlaying()) {
            rangSeekBar.setPlayingStatus(false);
            epvPreviewHori.pause();
        }
        clipImageView.setVisibility(View.VISIBLE);
        ivPlay.setImageResource(R.drawable.veliteuisdk_tool_btn_edit_play);
    }

    /**
     * Only the positive button finishes, and it does so without setting a result.
     */
    private void confirmExit() {
        DialogUtils.createAlertDialog(this, getString(R.string.veliteuisdk_dialog_tips), getString(R.string.veliteuisdk_cancel_all_changed),
                getString(R.string.veliteuisdk_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, getString(R.string.veliteuisdk_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }, false, null)
                .show();
    }

    private void loadClipBitmap() {
        // Posted so that the clip border has a size. The sample size compares the side that ends
        // up horizontal after rotation with the border width: a 4000x3000 image rotated 90 against
        // a 1000 border uses 3000 and gets 2.
        clipImageView.post(new Runnable() {
            @Override
            public void run() {
                clipImageView.setMaxOutputWidth(maxOutputWidth);
                rotation = getImageRotation(inputPath);
                boolean hasRotated = rotation == 90 || rotation == 270;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                MediaUtils.decodeBitmap(ClipVideoImgActivity.this, inputPath, options);
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
                int length = hasRotated ? options.outHeight : options.outWidth;
                sampleSize = calcSampleSize(length, clipImageView.getClipBorder().width()); //得到缩放比例
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = MediaUtils.decodeBitmap(ClipVideoImgActivity.this, inputPath, options);
                if (rotation != 0) {
                    Bitmap rotated;
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix, false);
                    // createBitmap can return the same instance, so the source is recycled only
                    // when a new bitmap was made.
                    if (rotated != bitmap) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        bitmap = rotated;
                    }
                }
                clipImageView.setImageBitmap(bitmap);
            }
        });
    }

    private void saveAndFinish() {
        // Saves in the background at quality 90. Result code 2028 with the path is set only when
        // saving did not throw; otherwise the activity finishes without a result.
        if (outputPath != null) {
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    Bitmap bitmap = cropBitmap();
                    try {
                        BitmapUtils.saveBitmapToFile(bitmap, false, 90, outputPath);
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        return Boolean.TRUE;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    progressDialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("edit_result", outputPath);
                    if (o != null) {
                        setResult(2028, intent);
                    }
                    finish();
                }

            }.execute(new Void[0]);

        } else {
            finish();
        }
    }

    private Bitmap cropBitmap() {
        // At sample size 1 the view's own clip is already at full resolution.
        if (sampleSize <= 1) {
            return clipImageView.clip();
        }
        float[] values = clipImageView.getClipMatrixValues();
        // values[0] is used as a single uniform scale for both axes.
        float scale = values[0];
        float left = values[Matrix.MTRANS_X];
        float top = values[Matrix.MTRANS_Y];

        Rect clipRect = clipImageView.getClipBorder();
        // 映射到原始图像
        float clipRectLeft = (clipRect.left - left) / scale * sampleSize;
        float clipRectTop = (clipRect.top - top) / scale * sampleSize;
        float clipRectWidth = clipRect.width() / scale * sampleSize;
        float clipRectHeight = clipRect.height() / scale * sampleSize;
        RectF matrixRectF = new RectF(clipRectLeft, clipRectTop, clipRectLeft + clipRectWidth,
                clipRectTop + clipRectHeight);
        // Only the needed region is decoded from the file; the rotation matrix below then turns
        // that region upright.
        Rect region = mapToSourceRect(matrixRectF);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);
        // For example, a clip 3000 wide with a max of 1000 decodes at sample 2 to 1500 wide, then
        // scales by 1000/1500 ≈ 0.667 to reach 1000.
        if (maxOutputWidth > 0 && clipRectWidth > maxOutputWidth) {
            int sampleSize = calcSampleSize((int) clipRectWidth, maxOutputWidth);
            options.inSampleSize = sampleSize;
            float outScale = maxOutputWidth / (clipRectWidth / sampleSize);
            matrix.postScale(outScale, outScale);
        }
        BitmapRegionDecoder decoder = null;
        try {
            decoder = BitmapRegionDecoder.newInstance(inputPath, false);
            Bitmap bmp = decoder.decodeRegion(region, options);
            // Goes through clearPreviewBitmap because this runs inside doInBackground.
            clearPreviewBitmap();
            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
        } catch (Exception e) {
            // 区域解码失败时直接使用控件裁剪结果
            return clipImageView.clip();
        } finally {
            // The decoder is recycled on both the success and the fallback paths.
            if (decoder != null && !decoder.isRecycled()) {
                decoder.recycle();
            }
        }
    }

    private void clearPreviewBitmap() {
        // Posted to the view because callers may run off the UI thread.
        clipImageView.post(new Runnable() {
            @Override
            public void run() {
                clipImageView.setImageBitmap(null);
            }
        });
    }

    public void setupView() {
        // Image mode loads the bitmap and hides the video controls; video mode shows them and
        // loads the scene, then adds the watermark.
        if (codeType == 2028) {
            initParams();
            setControlsVisible(false);
        } else {//视频模式
            setControlsVisible(true);
            loadMedia();
            showWatermark(findViewById(R.id.flParent));
        }
    }

    @Override
    public String getTime(int time) {
        // Negative times are formatted as zero.
        return TimeFormatter.formatTime(Math.max(0, time), true, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //=======================================清空裁剪值==========================================
        mPictureImageIntercept.clear();
        mPictureInterceptList.clear();
        if (requestCode == 30 && resultCode == RESULT_OK) {
            mixFactor = defaultMixFactor;
            pendingMixFactor = defaultMixFactor;
            try {
                // The path is the string form of the first picked item.
                String path = String.valueOf((Object) data.getParcelableArrayListExtra("album_result").get(0));
                MediaObject mediaObject = new MediaObject(path);
                MediaType type = mediaObject.getMediaType();
                if (type == MediaType.MEDIA_IMAGE_TYPE) {
                    inputPath = mediaObject.getMediaPath();
                    // When no output path was given, one is made in the external cache dir from
                    // the file name, so 'a.jpg' becomes 'a.jpgchosen.jpg'.
                    if (outputPath == null) {
                        File fileName = new File(inputPath.trim());
                        String name = fileName.getName();
                        outputPath = new File(getExternalCacheDir(), name + "chosen.jpg").getPath();
                    }
                    // Image picks go into the shared builder with a 1:1 aspect, since initParams
                    // reads from there.
                    getBuilder().setOutputPath(outputPath).setInputPath(inputPath).setAspectX(1).setAspectY(1);
                    codeType = 2028;
                } else {
                    scene = new Scene().addMedia(mediaObject);
                    codeType = 713;
                    firstLoad = true;
                }

            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public void onClick(View v) {

        // Clears the active handle so togglePlayback resumes without jumping to a handle.
        if (v.getId() == R.id.btnPlay || v.getId() == R.id.epvPreviewHori) {
            rangSeekBar.setHandle(0);
            togglePlayback();
        } else if (v.getId() == R.id.cancel) {
            // While the volume panel is open, cancel and clip act on the volume first.
            if ($(R.id.rlVolume).getVisibility() == View.VISIBLE) {
                restoreVolume(false);
            } else {
                finish();
            }
        } else if (v.getId() == R.id.clip) {//裁剪确认

            if ($(R.id.rlVolume).getVisibility() == View.VISIBLE) {
                restoreVolume(true);
            } else {
                if (codeType == 2028) {
                    saveAndFinish();
                } else {
                    //重新生成区间并返回结果
                    mPictureImageIntercept.clear();
                    mPictureInterceptList.clear();
                    if (collectIntervals()) {
                        ArrayList<Float> intervals = mPictureInterceptList.get(mPictureInterceptList.size() - 1);
                        for (int i = 0; i < intervals.size(); i++) {
                            if (mediaObject != null) {
                                float start = intervals.get(i++), end = intervals.get(i);
                                // Each pair with differing bounds sets the range, mix factor and
                                // crop on mediaObject; the returned list holds only that one
                                // object.
                                if (start != end) {
                                    mediaObject.setTimeRange(start, end);
                                    mediaObject.setMixFactor(pendingMixFactor);
                                    applyClipRect();
                                }
                            }
                        }
                        ArrayList<MediaObject> mediaObjects = new ArrayList<>();
                        Intent intent = new Intent();
                        mediaObjects.add(mediaObject);
                        intent.putParcelableArrayListExtra("edit_result", mediaObjects);
                        setResult(713, intent);
                        finish();
                    }
                }
            }
        } else if (v.getId() == R.id.th_btn) {
            // Request code 30 is the one onActivityResult checks for album picks.
            SelectMediaActivity.openAlbum(this, true, 0, 1, 30);
        } else if (v.getId() == R.id.tj_btn) {
            toggleVolumePanel(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes at once when the SDK is not ready, before any view is set up.
        if (!SdkEntry.isInitialized()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_clip_video);
        $(R.id.th_btn).setOnClickListener(this);
        $(R.id.tj_btn).setOnClickListener(this);
        $(R.id.cancel).setOnClickListener(this);
        $(R.id.clip).setOnClickListener(this);
        previewFrameLayout = $(R.id.flParent);
        if (instance == null) {
            instance = ClipBuilder.fromIntent(getIntent());
        }

        clipImageView = $(R.id.clip_image_view);
        // On zoom the preview pauses and a frame is grabbed once, so the overlay has the current
        // frame to crop against.
        clipImageView.setZoomImglister(new ClipImageView.ZoomImageListener() {
            @Override
            public void onZoom() { //放大或缩小监听
                pausePlayback();
                //获取当前帧
                if (snapshotBitmap == null) {
                    captureFrame();
                }
            }

            @Override
            public void onResize(RectF backgroundRect, Rect videoRect) {
                //大小重置监听，不做处理
            }
        });
        // Defaults to 0 when the extra is absent, which setupView treats as video mode.
        codeType=getIntent().getIntExtra("codetype", 0);

        scene =(Scene) getIntent().getParcelableExtra("intent_extra_scene");
        bindViews();
    }


    @Override
    protected void onDestroy() {
        if (epvPreviewHori != null) {
            epvPreviewHori.cleanUp();
            epvPreviewHori = null;
        }
        // The player view is cleaned up and nulled so that later pausePlayback checks in onPause
        // skip it.
        if (virtualVideo != null) {
            virtualVideo.release();
        }
        if (thumbNailView != null) {
            thumbNailView.release();
            thumbNailView = null;
        }

        if (snapshotBitmap != null) {
            snapshotBitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (epvPreviewHori != null) {
            pausePlayback();
        }
        //有多组区间时，重新拼接裁剪数据
        if (mPictureInterceptList.size() > 1) {
            collectIntervals();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so each return to the activity reloads the current mode's content.
        setupView();
    }
}
