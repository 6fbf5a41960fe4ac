/*
 * Opens as a full-screen editor for the first media item of a Scene passed in by a caller, and
 * returns that Scene with the user's crop, rotation, mirror and optional lookup filter applied.
 * onCreate reads the intent extras, normalises the media's angle, seeds a default crop, then calls
 * initViews and initPlayer. initPlayer moves the stored clip into on-screen coordinates and clears
 * it so the preview shows the whole frame under the CropView. Each rotate, mirror or reset
 * rebuilds the preview through rebuildPreview, and confirmCrop maps the crop back to source
 * coordinates before finishing with RESULT_OK.
 */
package com.dalrivio.lite.demo.ae;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.PlayerControl;
import com.alvaza.AlvaZa;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.AnimationGroup;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.lite.base.LiteBaseActivity;
import com.sr.uisdk.ui.crop.CropView;
import com.dalrivio.publik.adapter.CircleFilterLookupAdapter;
import com.dalrivio.publik.fragment.callback.LookupFilterLoader;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.MediaAnimParam;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.model.FilterItem;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class AECropRotateMirrorActivity extends LiteBaseActivity {
    private RelativeLayout timeLayout;
    private ImageView playButton;
    private TextView playTimeView;
    private TextView totalTimeView;
    private SeekBar timeSeekBar;
    /**
     * Playback position and length in seconds, as the player reports them; converted to
     * milliseconds only for the time labels.
     */
    private float currentPosition;
    private float totalDuration;

    private VirtualVideoView player;
    private VirtualVideo virtualVideo;

    private TextView bottomTitle;
    private CropView cropView;
    private View resetAllView;
    private PreviewFrameLayout previewFrame;
    private Scene editScene;
    private MediaObject mediaObject;
    //media obj参数
    private VideoOb videoOb;
    /**
     * Crop in displayed (post-rotation) coordinates, which are the coordinates CropView works in;
     * an empty rect stands for the whole frame.
     */
    private RectF currentCrop;
    /**
     * initialCrop, initialAngle, initialCropMode and initialFlipType are captured once in
     * initPlayer and restored by the reset button.
     */
    private RectF initialCrop;
    private int initialAngle;
    /**
     * Width over height of the frame as shown after rotation, fixed in initViews and restored on
     * reset.
     */
    private float mediaAspectRatio;
    private int initialCropMode;
    private FlipType initialFlipType;

    private boolean showProportion = false;
    /**
     * Gate for clickView: only cancel is accepted until changeCropMode has set up the CropView
     * again.
     */
    private boolean cropReady;
    /**
     * Aspect ratio asked for by the caller through "media_asp"; -1 means none was given.
     */
    private float targetAspectRatio = -1;
    private View rotateMirrorLayout;

    private RecyclerView filterRecyclerView;
    private CircleFilterLookupAdapter filterAdapter;

    private SeekBar strengthSeekBar;
    private TextView strengthValueView;
    private boolean showReplace = false;
    private int filterIndex = 0;
    private int lastFilterIndex = 0;
    private int selectedFilterIndex = 0;
    private VisualFilterConfig filterConfig = null;
    /**
     * Filter strength from 0 to 1, taken from the strength SeekBar; stays NaN until that bar
     * reports a value.
     */
    private float filterStrength = Float.NaN;
    private boolean hideMirrorMenu = false;
    private boolean hideCropView = false;
    /**
     * Read from "param_default_crop_asp" in onCreate, and used there to pick a crop mode when the
     * media has no real crop yet.
     */
    private float defaultCropAspectRatio = 1.0f;

    private String titleText;
    private int cropMode;
    private AnimationObject animationObject;
    private MediaObject originalMedia;

    /**
     * Keeps the player's preview ratio and its surrounding frame in step, so the CropView overlay
     * lines up with the video.
     */
    private void applyAspectRatio(float aspectRatio) {
        player.setPreviewAspectRatio(aspectRatio);
        previewFrame.setAspectRatio(aspectRatio);
    }

    /**
     * Opens the editor for a result, with the scene, ratio and flags stored under the intent keys
     * that onCreate reads back. The context must be an Activity, because startEditActivity casts
     * it to one.
     */
    static void launch(Context context, Scene scene, float mediaAspectRatio, boolean hideMirror, int requestCode) {
        startEditActivity(context,  scene, mediaAspectRatio, hideMirror, true, requestCode, context.getString(R.string.veliteuisdk_edit));
    }

    private static void startEditActivity(Context context,  Scene scene, float mediaAspectRatio, boolean hideMirror, boolean waitForAEReplace, int requestCode, String title) {
        Intent intent = new Intent();
        intent.setClass(context, AECropRotateMirrorActivity.class);
        intent.putExtra("intent_extra_scene", scene);
        intent.putExtra("show_proportion", false);
        intent.putExtra("param_show_ae_replace", waitForAEReplace);
        intent.putExtra("title", title);
        intent.putExtra("media_asp", mediaAspectRatio);
        intent.putExtra("hide_mirror", hideMirror);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private void setResetAllClickable(boolean bClickable) {
        if (bClickable) {
            resetAllView.setClickable(true);
        } else {
            resetAllView.setClickable(false);
        }
    }

    /**
     * Asks MiscUtils.fixClipRect for a crop rect of the given ratio, passing width and height in
     * display order, so they are swapped when the current rotation turns the frame sideways.
     */
    private RectF computeCropRect(float aspectRatio) {
        Rect cropRect = new Rect();
        if (isLandscapeRotated())
            MiscUtils.fixClipRect(aspectRatio, mediaObject.getHeight(), mediaObject.getWidth(), cropRect);
        else
            MiscUtils.fixClipRect(aspectRatio, mediaObject.getWidth(), mediaObject.getHeight(), cropRect);
        return new RectF(cropRect);
    }

    /**
     * Shows the time label from milliseconds but seeks in seconds, because the player works in
     * seconds.
     */
    private void updatePlayPosition(int ms) {
        playTimeView.setText(getTime(ms));
        float s = MiscUtils.ms2s(ms);
        player.seekTo(s);
    }

    /**
     * A half turn adds 180 degrees and leaves the crop view visible; a quarter turn adds 90
     * degrees and hides the crop view until showCropViewRunnable runs again. The angle is added
     * without wrapping, and the clip and show rects are cleared because they belonged to the old
     * orientation.
     */
    private void rotateMedia(boolean isHalf) {
        if (mediaObject == null) return;
        int angle = mediaObject.getShowAngle();
        mediaObject.setShowRectF(null);
        mediaObject.setClipRect(null);
        // Cancels any pending reveal of the crop view so it cannot appear over the frame before
        // the new rotation is rebuilt.
        previewFrame.removeCallbacks(showCropViewRunnable);
        if (isHalf) {
            mediaObject.setShowAngle(angle + 180);
        } else {
            cropView.setVisibility(View.INVISIBLE);
            mediaObject.setShowAngle((angle + 90));
        }
        // With a caller ratio, the crop is recomputed for the new orientation; otherwise it is
        // emptied so changeCropMode later fills it with the full frame.
        if (targetAspectRatio > 0) {
            currentCrop = computeCropRect(targetAspectRatio);
        } else {
            currentCrop.setEmpty();
        }
        // After rotation, the preview ratio follows the displayed frame, e.g. 1920x1080 media
        // rotated sideways gives 1080/1920 = 0.5625.
        applyAspectRatio(isLandscapeRotated() ? (float) mediaObject.getHeight() / mediaObject.getWidth() : (float) mediaObject.getWidth() / mediaObject.getHeight());
    }

    /**
     * Called when the player is prepared; it re-creates the crop box for the stored mode and makes
     * reset available.
     */
    private void resetCropState() {
        cropReady = false;
        if (showProportion)
            currentCrop.setEmpty();

        changeCropMode(cropMode);
        setResetAllClickable(true);
    }

    /**
     * Index 0 means no filter. A positive index whose item is missing also falls back to no filter
     * and resets filterIndex to 0. A real filter is built from the item's lookup path and carries
     * the current strength.
     */
    private void applyFilter(int index) {
        filterIndex = index;
        if (index > 0) {
            FilterItem item = filterAdapter.getFilter(index);
            if (item != null) {
                filterConfig = new VisualFilterConfig(item.getFilterPath());
                filterConfig.setDefaultValue(filterStrength);
            } else {
                filterIndex = 0;
                filterConfig = new VisualFilterConfig(0);
            }
        } else {
            filterConfig = new VisualFilterConfig(0);
        }
        try {
            mediaObject.changeFilter(filterConfig);
        } catch (InvalidArgumentException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Shows the crop view after a rebuild; it is posted with a delay from onPlayerPrepared and
     * cancelled by rotateMedia.
     */
    private Runnable showCropViewRunnable;

    /**
     * TimeUtils supplies the new flip type from the media's current one, and the preview must be
     * rebuilt before the change is visible.
     */
    private void flipMedia(boolean vertical) {
        if (vertical) {
            mediaObject.setFlipType(TimeUtils.getVerticalFlipType(mediaObject));
        } else {
            mediaObject.setFlipType(TimeUtils.getHorizontalFlipType(mediaObject));
        }
        rebuildPreview();
        startPlayback();
    }


    /**
     * The button icon is switched even when nothing is playing, so the UI always ends in the
     * paused state.
     */
    private void pausePlayback() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        playButton.setImageResource(R.drawable.veliteuisdk_btn_edit_play);
    }

    /**
     * Binds the crop views and wires both tap targets so they toggle playback. It also sets the
     * preview ratio from the media's displayed orientation, so mediaObject must already be set.
     */
    private void initViews() {
        player = $(R.id.vvMediaPlayer);
        bottomTitle = $(R.id.tvBottomTitle);
        cropView = $(R.id.cvVideoCrop);
        resetAllView = $(R.id.tvResetAll);
        previewFrame = $(R.id.rlVideoCropFramePreview);
        if (!TextUtils.isEmpty(titleText)) {
            bottomTitle.setText(titleText);
        } else {
            bottomTitle.setText(R.string.veliteuisdk_preview_crop);
        }

        cropView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        cropView.setIcropListener(new CropView.CropListener() {
            @Override
            public void onCropClick() {
                if (player.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }

            @Override
            public void onCropChanged() {
                // Only the first change needs handling: once reset is clickable it stays so until
                // reset runs. The crop size is compared with the media's raw width and height.
                if (!resetAllView.isClickable()) {
                    if (cropView.getCrop().width() != mediaObject.getWidth() || cropView.getCrop().height() != mediaObject.getHeight()) {
                        setResetAllClickable(true);
                    }
                }
            }
        });

        // Portrait versus landscape is decided by the media's rotation, e.g. 1920x1080 rotated by
        // 90 gives 1080/1920 = 0.5625.
        if (isLandscapeRotated()) {
            mediaAspectRatio = (float) mediaObject.getHeight() / mediaObject.getWidth();
        } else {
            mediaAspectRatio = (float) mediaObject.getWidth() / mediaObject.getHeight();
        }
        applyAspectRatio(mediaAspectRatio);
        player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });
    }

    /**
     * Builds the full displayed frame (width and height swapped for sideways rotation), and fills
     * an empty crop with it. It then initialises the CropView and applies the ratio rule of the
     * mode, and it is the only place that sets cropReady to true.
     */
    private void changeCropMode(int mode) {
        RectF rect;
        if (isLandscapeRotated()) {
            rect = new RectF(0, 0, mediaObject.getHeight(), mediaObject.getWidth());
        } else {
            rect = new RectF(0, 0, mediaObject.getWidth(), mediaObject.getHeight());
        }

        if (currentCrop.isEmpty()) {
            currentCrop = new RectF(rect);
        }
        Log.e(TAG, "changeCropMode: " + mode + " " + currentCrop + " >" + rect + " bShowProportion: " + showProportion);
        cropView.initCrop(currentCrop, rect, 0);
        cropReady = true;
        if (showProportion) {
            videoOb.setCropMode(mode);

            cropView.setCropLabel(getText(R.string.veliteuisdk_preview_crop).toString());
            // Ratio of the full displayed frame, used by mode 0 so the box keeps the media's own
            // shape.
            final float ratio = rect.width() / rect.height();

            // Modes map to boxes as follows: 2 is free, 0 follows the frame, -1 passes 9/16, -2
            // passes 16/9, 3 passes 3/4, 4 passes 4/3, and any other value uses the CropView
            // default.
            if (mode == 2) {
                cropView.applyFreeCrop();
            } else if (mode == 0) {
                cropView.setAspectRatio(0x1, 0x1 / ratio);
            } else if (mode == -1) {
                cropView.setAspectRatio(0x1, 9f / 16f);
            } else if (mode == -2) {
                cropView.setAspectRatio(0x1, 16f / 9f);
            } else if (mode == 3) {
                cropView.setAspectRatio(0x1, 3f / 4f);
            } else if (mode == 4) {
                cropView.setAspectRatio(0x1, 4f / 3f);
            } else {
                cropView.applyDefaultCrop();
            }
        } else {
            // Without proportion choices, the box is locked to the current crop's shape and may
            // only be moved, e.g. a 1080x1920 crop gives ratio 0.5625 and a second argument of
            // about 1.778.
            float ratio = currentCrop.width() / currentCrop.height();
            cropView.setAspectRatio(0x1, 0x1 / ratio);
            cropView.setCanMove(true);
        }
    }

    private boolean isLandscapeRotated() {
        return mediaObject.checkIsLandRotate();
    }

    /**
     * Maps the on-screen crop back to source-pixel coordinates, stores it as the clip, adjusts the
     * show rect and returns the edited scene. A vertical plus horizontal flip is treated as an
     * extra half turn, wrapped into 0 to 359.
     */
    private void confirmCrop() {
        RectF cropRect = cropView.getCrop();

        int srcWidth = mediaObject.getWidth();
        int srcHeight = mediaObject.getHeight();
        RectF userCloseRect = new RectF();
        int showAngle = mediaObject.getShowAngle();
        if (mediaObject.getFlipType() == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL)
            showAngle = (showAngle + 180) %360;
        // Inverse of the 90 degree mapping in initPlayer. For example, with srcWidth 1920 and an
        // on-screen crop of (100,200,500,800): tx = 1920 - 800 = 1120 and ty = 100, which gives
        // (1120,100,1720,500).
        if (showAngle == 90) {
            float tx = srcWidth - cropRect.bottom;
            float ty = cropRect.left;
            userCloseRect.set(tx, ty, tx + cropRect.height(), ty + cropRect.width());
        } else if (showAngle == 180) {
            float tx = srcWidth - cropRect.right;
            float ty = srcHeight - cropRect.bottom;
            userCloseRect.set(tx, ty, tx + cropRect.width(), ty + cropRect.height());
        } else if (showAngle == 270) {
            float ty= cropRect.top;
            float tx = srcHeight - cropRect.right;
            userCloseRect.set(ty, tx, ty + cropRect.height(), tx + cropRect.width());
        }
        else {
            userCloseRect.set(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        }
        RectF finalCrop = userCloseRect;
        float ratio = finalCrop.width() / finalCrop.height();
        Log.e(TAG, "onSure: " + finalCrop + " >" + ratio + "  >"+ (1.0f/ratio)+ " >" + targetAspectRatio);

        mediaObject.setClipRectF(userCloseRect);
        // The show rect comes from the copy made in onCreate, because the live media's show rect
        // was cleared for the preview. Its centre x and height are kept and its width is
        // re-derived from the crop ratio. For example, a height of 0.5 centred at 0.5 with a crop
        // ratio of 1.5 gives a width of 0.75, spanning 0.125 to 0.875.
        RectF showRectF = originalMedia.getShowRectF();
        // Nothing is carried over when the crop is empty, when no show rect exists, or when the
        // show rect is the 1x1 unit square.
        if (!finalCrop.isEmpty() && showRectF != null && (showRectF.width() != showRectF.height() || showRectF.width() != 1)) {
            float centerx = showRectF.centerX();
            float f = (finalCrop.width() / finalCrop.height() * showRectF.height());
            showRectF.left = centerx - f / 2;
            showRectF.right = showRectF.left + f;
            mediaObject.setShowRectF(showRectF);
        }
        else {
            mediaObject.setShowRectF(null);
        }
        Intent intent = new Intent();
        intent.putExtra("intent_extra_scene", editScene);
        // An animation taken off the media in onCreate is applied again only when the media's
        // VideoOb also holds animation parameters.
        if (videoOb != null) {
            MediaAnimParam editObject = videoOb.getAnimParam();
            if (editObject != null && animationObject != null) {
                MediaObject media = (MediaObject) editScene.getAllMedia().get(0);
                TimeUtils.applyAnimation(this, media, editObject, defaultCropAspectRatio);
            }
        }
        Log.e(TAG, "onSure: " + mediaObject);
        // Returns the playback position in seconds, so the caller can resume at the same point.
        intent.putExtra("extra_ext_progress", player.getCurrentPosition());
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.veliteuisdk_alpha_in, R.anim.veliteuisdk_alpha_out);
    }

    /**
     * Only logs player info events; returning false leaves them unhandled.
     */
    private PlayerControl.OnInfoListener infoListener = new PlayerControl.OnInfoListener() {
        @Override
        public boolean onInfo(int what, int extra, Object obj) {
            Log.i(TAG, "onInfo: " + what +" >" + extra);
            return false;
        }
    };

    /**
     * Registers playback callbacks, converts the stored source clip into displayed coordinates for
     * the CropView, snapshots the state for reset, and then builds the preview without crop or
     * show rect so the whole frame is visible. videoOb must be set first.
     */
    private void initPlayer() {
        virtualVideo = new VirtualVideo();
        player.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            @Override
            public void onPlayerPrepared() {
                // Each time the player is prepared, the loading dialog closes, the crop view is
                // scheduled to appear after 500 ms, the crop box is recreated, and the duration
                // label is refreshed.
                DialogUtils.dismissLoadingDialog();
                previewFrame.removeCallbacks(showCropViewRunnable);
                previewFrame.postDelayed(showCropViewRunnable, 500);
                resetCropState();
                totalDuration = player.getDuration();
                totalTimeView.setText(getTime(MiscUtils.s2ms(totalDuration)));
            }

            @Override
            public boolean onPlayerError(int what, int extra) {
                onToast(R.string.veliteuisdk_preview_error);
                return (true);
            }

            @Override
            public void onPlayerCompletion() {
                // Playback ends paused and rewound to zero, even though auto-repeat is on.
                pausePlayback();
                currentPosition = 0;
                updatePlayPosition(0);
                timeSeekBar.setProgress(0);
            }

            @Override
            public void onGetCurrentPosition(float seconds) {
                currentPosition = seconds;
                // Maps seconds onto the seek bar, e.g. 2 s of 8 s with a max of 100 gives progress
                // 25.
                timeSeekBar.setProgress((int)((currentPosition / totalDuration) * timeSeekBar.getMax()));
                playTimeView.setText(getTime(MiscUtils.s2ms(currentPosition)));
            }
        });

        RectF crop = mediaObject.getClipRectF();
        // For a 90 degree angle this reverses confirmCrop. For example, with a width of 1920, the
        // clip (1120,100,1720,500) gives ty = 100 and tx = 1920 - 1720 = 200, and so
        // (100,200,500,800) on screen.
        if (mediaObject.getShowAngle() != 0) {
            int width = mediaObject.getWidth();
            int height = mediaObject.getHeight();
            RectF userCloseRect = new RectF();

            if (mediaObject.getShowAngle() == 90) {
                float ty = crop.top;
                float tx = width - crop.right;
                userCloseRect.set(ty, tx, ty + crop.height(), tx + crop.width());
            } else if (mediaObject.getShowAngle() == 180) {
                float tx = width - crop.right;
                float ty = height - crop.bottom;
                userCloseRect.set(tx, ty, tx + crop.width(), ty + crop.height());
            } else if (mediaObject.getShowAngle() == 270) {
                float ty = height - crop.bottom;
                float tx = crop.left;
                userCloseRect.set(ty, tx, ty + crop.height(), tx + crop.width());
            } else {
                userCloseRect.set(crop);
            }
            currentCrop = new RectF(userCloseRect);
        } else {
            currentCrop = new RectF(crop);
        }

        initialCrop = new RectF(currentCrop);
        setResetAllClickable(false);
        initialAngle = mediaObject.getShowAngle();
        initialCropMode = videoOb.getCropMode();
        cropMode = videoOb.getCropMode();
        initialFlipType = mediaObject.getFlipType();

        // The clip and show rects are removed from the live media so the preview shows the full
        // frame; confirmCrop writes them back.
        mediaObject.setClipRectF(null);
        mediaObject.setShowRectF(null);
        rebuildPreview();
        // Resumes at the position the caller passed in, in seconds, defaulting to 0.
        float extra_progress = getIntent().getFloatExtra("extra_ext_progress", 0);

        player.seekTo(extra_progress);
        player.setAutoRepeat(true);
        player.setOnInfoListener(infoListener);
    }

    /**
     * Replaces the player's content with a fresh one-media scene built around the shared
     * mediaObject. Any change to rotation or flip needs this step before it shows, and the
     * resulting prepare event calls resetCropState again.
     */
    private void rebuildPreview() {
        player.reset();
        virtualVideo.reset();
        Scene scene = VirtualVideo.createScene();
        scene.addMedia(mediaObject);
        virtualVideo.addScene(scene);

        try {
            virtualVideo.build(player);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
    }

    private void startPlayback() {
        player.start();
        playButton.setImageResource(R.drawable.veliteuisdk_btn_edit_pause);
    }

    @Override
    public ExportConfiguration getExportConfiguration() {
        return null;
    }

    /**
     * A positive index is applied only when it differs from the last one, so tapping the current
     * filter again does nothing. Index 0 is always applied, and it clears the filter.
     */
    public void selectFilter(int index) {
        selectedFilterIndex = index;
        if (index >= 1) {
            if (lastFilterIndex != index) {
                applyFilter(index);
                lastFilterIndex = index;
                filterAdapter.selectItem(index);
            }
        } else  {
            lastFilterIndex = index;
            applyFilter(index);
            filterAdapter.selectItem(lastFilterIndex);
        }
    }

    /**
     * Cancel works at all times; every other button is ignored until cropReady is set. Playback
     * pauses before any edit, and each edit clears cropReady so that a second edit waits for the
     * rebuilt crop box.
     */
    @Override
    public void clickView(View v) {
        int id = v.getId();

        if (id == R.id.ivCancel) {
            cropReady = false;
            onBackPressed();
            return;
        }

        if (!cropReady) return;

        pausePlayback();

        // Reset restores the angle, flip, crop and mode captured in initPlayer, restores the
        // original preview ratio, and disables itself until the next change.
        if (id == R.id.tvResetAll) {
            cropReady = false;
            currentCrop = new RectF(initialCrop);
            mediaObject.setShowAngle(initialAngle);
            mediaObject.setFlipType(initialFlipType);
            changeCropMode(initialCropMode);
            mediaObject.setShowRectF(null);
            mediaObject.setClipRect(null);
            applyAspectRatio(mediaAspectRatio);
            setResetAllClickable(false);
            rebuildPreview();
            startPlayback();
        } else if (id == R.id.ivRotate) {
            cropReady = false;
            rotateMedia(false);
            rebuildPreview();
            startPlayback();
            setResetAllClickable(true);
        } else if (id == R.id.ivMirrorUpdown) {
            cropReady = false;
            flipMedia(true);
            setResetAllClickable(true);
        } else if (id == R.id.ivMirrorLeftright) {
            cropReady = false;
            flipMedia(false);
            setResetAllClickable(true);
        } else if (id == R.id.ivSure) {
            confirmCrop();
        }
    }

    public void initData() {
    }

    /**
     * Cancelling still returns the playback position, with RESULT_CANCELED, so the caller can
     * resume where the user was.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("extra_ext_progress", player.getCurrentPosition());
        setResult(RESULT_CANCELED, intent);
        if (player != null) {
            player.stop();
        }
        finish();
        overridePendingTransition(R.anim.veliteuisdk_alpha_in, R.anim.veliteuisdk_alpha_out);
    }

    /**
     * Order matters here: the engine check runs before any layout is set, the scene must be
     * present before its first media is taken, and initViews and initPlayer need mediaObject and
     * videoOb already prepared.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "AECropRotateMirrorActivity";

        // Leaves before inflating the layout when AlvaZa is not initialised.
        if (!AlvaZa.isInitialized()) {
            Log.e(TAG, "onCreate: AlvaZa not initialized!");
            finish();
            return;
        }
        setContentView(R.layout.velite_activity_ae_rotate_crop_layout);

        Intent intent = getIntent();

        editScene = intent.getParcelableExtra("intent_extra_scene");

        boolean hide_bottom_menu = intent.getBooleanExtra("param_gone_bottom_menu", false);
        if (hide_bottom_menu) {
            findViewById(R.id.rlBottomMenu).setVisibility(View.GONE);
            setTitleText(R.string.veliteuisdk_preview_edit_pic);
        } else {
            findViewById(R.id.titlebar_layout).setVisibility(View.GONE);
            TextView title = $(R.id.tvBottomTitle);
            if (!TextUtils.isEmpty(titleText)) {
                title.setText(titleText);
            } else {
                title.setText(R.string.veliteuisdk_preview_edit_pic);
            }
        }
        targetAspectRatio = intent.getFloatExtra("media_asp", -1);
        defaultCropAspectRatio = intent.getFloatExtra("param_default_crop_asp", -1);
        showReplace = intent.getBooleanExtra("param_show_ae_replace", false);
        boolean hide_mirror = intent.getBooleanExtra("hide_mirror", false);
        hideCropView = intent.getBooleanExtra("hide_cropview", false);
        titleText = intent.getStringExtra("title");

        if (!hide_mirror) {
            hideMirrorMenu = intent.getBooleanExtra("hide_mirror_menu", false);
            if (hideMirrorMenu) {
                $(R.id.ivMirrorLeftright).setVisibility(View.GONE);
                $(R.id.ivMirrorUpdown).setVisibility(View.GONE);
            }
        }
        if (editScene == null) {
            finish();
            return;
        }
        // Only the first media of the scene is edited. A copy keeps its original show rect for
        // confirmCrop, and integer division snaps the angle down to a multiple of 90, e.g. 135
        // becomes 90.
        mediaObject = (MediaObject) editScene.getAllMedia().get(0);
        originalMedia = mediaObject.copy();
        //归一化为九十度的倍数 取消奇怪的旋转角度
        mediaObject.setShowAngle(originalMedia.getShowAngle()/90*90);
        // Every media gets a VideoOb tag so crop mode can be read and stored, and one is created
        // from the media path when missing.
        videoOb = (VideoOb) mediaObject.getTag();
        if (videoOb == null) {
            videoOb = VideoOb.createVideoOb(mediaObject.getMediaPath());
            mediaObject.setTag(videoOb);
        }
        //判断是否为ae模板
        List<AnimationGroup> list = mediaObject.getAnimGroupList();
        // The single animation object is kept only when there is exactly one valid animation
        // group. The media's animation list is then cleared so the preview plays without
        // animation, and confirmCrop re-applies it.
        if (list != null && list.size() == 1 && list.get(0).isValid()) {
            animationObject = list.get(0).getAnimationObjectList().get(0);
        }
        mediaObject.setAnimationList(null);

        if (defaultCropAspectRatio > 0) {
            if ((videoOb.getCropMode() == 0 || videoOb.getCropMode() == 1 || videoOb.getCropMode() == 0)) {
                // Applies only when the media has no real crop yet: the clip is missing, empty, or
                // within 1 pixel of the full internal size in either orientation. The default
                // ratio then picks the crop mode: near 1 gives 2, near 9/16 gives -2, near 16/9
                // gives -1, and the source ratio gives 0.
                if (mediaObject.getClipRectF() == null || mediaObject.getClipRectF().isEmpty() || (Math.abs(mediaObject.getClipRectF().width() - mediaObject.getWidthInternal()) < 1 && Math.abs(mediaObject.getClipRectF().height() - mediaObject.getHeightInternal()) < 1) || (Math.abs(mediaObject.getClipRectF().width() - mediaObject.getHeightInternal()) < 1 && Math.abs(mediaObject.getClipRectF().height() - mediaObject.getWidthInternal()) < 1)) {
                    if (Math.abs(defaultCropAspectRatio - 1) < 0.01f)
                        videoOb.setCropMode(2);
                    else if (Math.abs(defaultCropAspectRatio - 9f / 16) < 0.01f)
                        videoOb.setCropMode(-2);
                    else if (Math.abs(defaultCropAspectRatio - 16f / 9) < 0.01f)
                        videoOb.setCropMode(-1);
                    else if (Math.abs(defaultCropAspectRatio - mediaObject.getWidth() * 1f / mediaObject.getHeight()) < 0.01f) //与原视频比例相同
                        videoOb.setCropMode(0);
                    else {
                        // Any other ratio keeps mode 0 and stores a clip of that ratio, computed
                        // against dimensions swapped when the media angle is 90 or 270.
                        videoOb.setCropMode(0);
                        if (defaultCropAspectRatio > 0) {
                            currentCrop = new RectF();
                            Rect cropRect = new Rect();
                            if (mediaObject.getAngle() == 270 || mediaObject.getAngle() == 90)
                                MiscUtils.fixClipRect(defaultCropAspectRatio, mediaObject.getHeight(), mediaObject.getWidth(), cropRect);
                            else
                                MiscUtils.fixClipRect(defaultCropAspectRatio, mediaObject.getWidth(), mediaObject.getHeight(), cropRect);
                            mediaObject.setClipRectF(new RectF(cropRect));
                        }
                    }
                }
            }
        }

        Rect oldRect = mediaObject.getClipRect();
        // A caller ratio replaces the clip only when the clip is missing, empty or covers the full
        // frame, so an existing user crop is kept.
        if ((oldRect == null || oldRect.isEmpty()||(oldRect.width()==mediaObject.getWidth()&& oldRect.height() == mediaObject.getHeight())) && -1 != targetAspectRatio) {
            Rect cropRect = new Rect();
            MiscUtils.fixClipRect(targetAspectRatio, mediaObject.getWidth(), mediaObject.getHeight(), cropRect);
            mediaObject.setClipRect(cropRect);
        }

        rotateMirrorLayout = $(R.id.llRotateMirror);
        if (hide_mirror) {
            rotateMirrorLayout.setVisibility(View.GONE);
        }

        // Replace mode shows the filter picker and strength bar in place of the rotate and mirror
        // panel.
        if (showReplace) { //是否需要替换
            $(R.id.llReplace).setVisibility(View.VISIBLE);

            filterRecyclerView = $(R.id.recyclerViewFilter);
            strengthSeekBar = $(R.id.sbarStrength);
            strengthValueView = $(R.id.tvFilterValue);
            $(R.id.strengthLayout).setVisibility(View.VISIBLE);

            strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress maps linearly onto strength, e.g. 75 gives 0.75. Only user drags
                    // push it into the current filter at once; changes made in code only update
                    // the stored value and label.
                    filterStrength = progress / 100.0f;
                    strengthValueView.setText(Integer.toString(progress));
                    /*
                     * 开始动态改变需要编辑的值
                     */
                    if (fromUser) {
                        if (filterConfig != null) {
                            filterConfig.setDefaultValue(filterStrength);
                            try {
                                mediaObject.changeFilter(filterConfig);
                            } catch (InvalidArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            LookupFilterLoader filterLoader = new LookupFilterLoader(this);
            ArrayList<FilterItem> filterItemList = filterLoader.getFilters();
            strengthSeekBar.setMax(100);
            // An existing first filter seeds the bar, e.g. strength 0.6 gives progress 60, or 100
            // when the strength is NaN. Its lookup path also selects the matching list item.
            // Because the listener is already attached, setProgress also sets filterStrength when
            // it changes the value.
            if (mediaObject.getFilterList() != null && mediaObject.getFilterList().size() > 0) {
                filterConfig = (VisualFilterConfig) mediaObject.getFilterList().get(0);
                int progress = 100;
                if (!Float.isNaN(filterConfig.getDefaultValue()))
                    progress = (int)(filterConfig.getDefaultValue() * 100);

                strengthSeekBar.setProgress(progress);

                String lookupImagePath = filterConfig.getFilterFilePath();
                if (!TextUtils.isEmpty(lookupImagePath)) {
                    for (int i = 0; i < filterItemList.size(); ++i) {
                        if (lookupImagePath.equals(filterItemList.get(i).getFilterPath())) {
                            selectedFilterIndex = i;
                            filterIndex = i;
                            break;
                        }
                    }
                }
            } else {
                strengthSeekBar.setProgress(100);
            }

            filterRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            filterRecyclerView.setItemAnimator(new DefaultItemAnimator());
            filterAdapter = new CircleFilterLookupAdapter(AECropRotateMirrorActivity.this);
            filterAdapter.setFilterList(filterItemList, selectedFilterIndex);
            filterAdapter.setAllowReselect(true);
            filterAdapter.setListener(new ValueListener<Object>() {
                @Override
                public void onValueChanged(int value, Object any) {
                    selectFilter(value);
                    // The strength row is hidden for index 0, since there is no filter to adjust.
                    $(R.id.strengthLayout).setVisibility(value > 0 ? View.VISIBLE : View.INVISIBLE);
                }
            });

            $(R.id.strengthLayout).setVisibility(filterIndex > 0 ? View.VISIBLE : View.INVISIBLE);
            filterRecyclerView.setAdapter(filterAdapter);

        } else {
            $(R.id.mRCLayout).setVisibility(View.VISIBLE);
        }

        initViews();
        initPlayer();

        timeLayout = $(R.id.rlTime);
        playButton = $(R.id.btnPlay);
        playTimeView = $(R.id.tvPlayTime);
        totalTimeView = $(R.id.tvTotalTime);
        timeSeekBar = $(R.id.seekBarTime);
        // The time row and its controls are wired only when the bottom menu is hidden.
        if (hide_bottom_menu) {
            cropView.setOverlayShadowColor(getResources().getColor(R.color.transparent_black));
            timeLayout.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (player.isPlaying()) {
                        player.stop();
                        pausePlayback();
                    } else {
                        player.seekTo(currentPosition);
                        startPlayback();
                    }
                }
            });
            timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                boolean wasPlaying = false;
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Maps bar progress back to seconds, e.g. 50 of a max of 100 with an 8 s
                        // duration gives 4 s.
                        currentPosition = (progress * 1.0f / timeSeekBar.getMax()) * totalDuration;
                        updatePlayPosition(MiscUtils.s2ms(currentPosition));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Pauses during a drag and resumes afterwards only if playback was running
                    // when the drag began.
                    wasPlaying = player.isPlaying();
                    if (wasPlaying) {
                        pausePlayback();
                    }
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    currentPosition = (seekBar.getProgress() * 1.0f / seekBar.getMax()) * totalDuration;
                    player.seekTo(currentPosition);
                    if (wasPlaying) {
                        startPlayback();
                    }
                }
            });
        }
    }

    private final int cropViewDelay = 500;

    @Override
    protected void onDestroy() {
        // The player is cleaned up before the superclass teardown, and the VirtualVideo is
        // released after it; both are nulled so they are not used again.
        if (player != null) {
            player.cleanUp();
            player = null;
        }
        super.onDestroy();
        if (virtualVideo != null) {
            virtualVideo.release();
            virtualVideo = null;
        }
    }


    /**
     * The next action in the title bar confirms exactly like the sure button.
     */
    @Override
    protected void onNextClick() {
        confirmCrop();
    }

    @Override
    protected void onPause() {
        pausePlayback();
        super.onPause();
    }

    {
        // The crop view is revealed only when the caller did not ask to hide it, and the border is
        // changed when it appears.
        showCropViewRunnable = new Runnable() {
            @Override
            public void run() {
                if (!hideCropView) {
                    cropView.setVisibility(View.VISIBLE);
                    cropView.setUnAbleBorder();
                }
            }
        };
    }
}
