/*
 * Lets the user change the crop ratio, rotation and mirroring of the first media in a Scene passed
 * by Intent, shows a live preview, and returns the edited Scene as the activity result. onCreate
 * reads the extras, takes media 0 and keeps a copy of it, and may turn a default or export aspect
 * into a crop mode or clip rect. It then calls initViews and setupPlayer. setupPlayer converts the
 * stored clip rect into rotated display coordinates for the CropView, records the state that reset
 * restores, and clears the clip so the preview shows the whole frame. confirmResult maps the
 * CropView rect back to source coordinates before returning. The fields cropRect, cropEnabled and
 * media are shared by the click handlers, the player callbacks and the rebuild steps.
 */
package com.dalrivio.publik;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvaza.PlayerControl;
import com.alvaza.AlvaZa;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.AnimationGroup;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.utils.MiscUtils;
import com.sr.uisdk.ui.crop.CropView;
import com.dalrivio.publik.model.MediaAnimParam;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.List;

/**
 * 编辑单图片的比例、旋转、镜像页面
 */
public class CropRotateMirrorActivity extends BaseActivity {
    /**
     * cropRect is in display (rotated) coordinates and is the rect handed to cropView.initCrop; an
     * empty rect means "full frame", because applyCropMode swaps it for movieRect. initialCropRect
     * is the snapshot that reset copies back.
     */
    private RectF cropRect, initialCropRect;
    /**
     * These three initial values and initialAngle are captured once in setupPlayer, after
     * onCreate's adjustments, and the reset button restores them.
     */
    private FlipType initialFlipType;
    private int initialCropMode;
    private int initialAngle;
    private VirtualVideoView playerView;
    /**
     * Set to true only by applyCropMode. clickView ignores every button except cancel while it is
     * false, and each action clears it before changing the media.
     */
    private boolean cropEnabled;
    /**
     * When false, the ratio buttons are hidden, cropMode is not written back to videoOb, and the
     * crop box keeps the ratio of the current cropRect.
     */
    private boolean showProportion = true;
    private MediaObject media;
    private VideoOb videoOb;
    private CropView cropView;
    private PreviewFrameLayout framePreview;
    private VirtualVideo virtualVideo;
    private View proportionLayout, resetView;
    /**
     * Preview aspect computed in initViews; the reset button reapplies it.
     */
    private float aspect;
    private AnimationObject animObject;
    private RadioButton originalRadio, ratio1x1Radio, ratio916Radio, ratio169Radio, ratio43Radio, ratio34Radio, freeRadio;
    /**
     * Crop mode codes as applyCropMode reads them: 0 original, 2 1:1, -1 16:9, -2 9:16, 3 4:3, 4
     * 3:4. Any other value, including the free button's 1, takes the free-crop branch.
     */
    private int cropMode;
    private TextView bottomTitle;
    private View rotateMirrorLayout;
    private Scene scene;
    /**
     * Copy taken before the show angle is rounded; confirmResult reads its show rect.
     */
    private MediaObject originalMedia;
    /**
     * -1 means no export aspect was passed, and the clip-rect fitting in onCreate is then skipped.
     */
    private float mediaAspect = -1;
    private String title;
    /**
     * onCreate overwrites this with the extra, defaulting to -1. Only values above 0 pick a crop
     * mode.
     */
    private float defaultCropAspect = 1;
    private boolean hideMirrorMenu = false;
    private boolean hideCropView = false;

    /**
     * Called from onPlayerPrepared after each preview rebuild. It reinitialises the crop box with
     * the current cropMode and re-enables the buttons through applyCropMode. The rect is cleared
     * only when proportions are shown, so in the other mode the previous box survives the rebuild.
     */
    private void restoreCrop() {
        cropEnabled = false;
        if (showProportion) {
            cropRect.setEmpty();
        }
        applyCropMode(cropMode);
        setResetClickable(true);
    }

    /**
     * The progress extra is read back in setupPlayer as the start position of the preview.
     */
    public static void launchWithAspect(Context context, Scene scene, float defaultCropAspect, float progress,
            int requestCode) {
        Intent intent = new Intent();
        intent.setClass(context, CropRotateMirrorActivity.class);
        intent.putExtra("intent_extra_scene", scene);
        intent.putExtra("param_default_crop_asp", defaultCropAspect);
        intent.putExtra("extra_ext_progress", progress);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    /**
     * @param mediaAspect 导出多图片、视频比例
     */
    public static void launchWithOptions(Context context, Scene scene, float mediaAspect, boolean hideMirror,
            boolean showAEChangeBtn, int requestCode) {
        // An empty title makes initViews fall back to the preview_crop string.
        launchInternal(context, scene, mediaAspect, hideMirror, showAEChangeBtn, requestCode, "");
    }

    /**
     * Always hides the proportion buttons. Unlike the other launchers, it sets no transition
     * animation.
     */
    private static void launchInternal(Context context, Scene scene, float mediaAspect, boolean hideMirror,
            boolean showAEChangeBtn, int requestCode, String title) {
        Intent intent = new Intent();
        intent.setClass(context, CropRotateMirrorActivity.class);
        intent.putExtra("intent_extra_scene", scene);
        intent.putExtra("show_proportion", false);
        intent.putExtra("param_show_ae_replace", showAEChangeBtn);
        intent.putExtra("title", title);
        intent.putExtra("media_asp", mediaAspect);
        intent.putExtra("hide_mirror", hideMirror);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Launches with default extras: proportion buttons shown, mirror shown, no default aspect.
     */
    public static void launch(Context context, Scene scene, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(context, CropRotateMirrorActivity.class);
        intent.putExtra("intent_extra_scene", scene);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    /**
     * 设置重置按钮是否可点击
     */
    private void setResetClickable(boolean clickable) {
        if (clickable) {
            resetView.setClickable(true);
        } else {
            resetView.setClickable(false);
        }
    }

    /**
     * Wires each ratio button to its crop mode code; see applyCropMode for the ratio each code
     * applies.
     */
    private void initRatioButtons() {
        originalRadio = $(R.id.rbCropOriginal);
        freeRadio = $(R.id.rbCropFree);
        ratio1x1Radio = $(R.id.rbProportion1x1);
        ratio169Radio = $(R.id.rbProportion169);
        ratio916Radio = $(R.id.rbProportion916);
        ratio43Radio = $(R.id.rbProportion43);
        ratio34Radio = $(R.id.rbProportion34);
        originalRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setCropModeAndReset(0);
            }
        });
        freeRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setCropModeAndReset(1);
            }
        });

        ratio1x1Radio.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                setCropModeAndReset(2);
            }
        });
        ratio169Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCropModeAndReset(-1);
            }
        });
        ratio916Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCropModeAndReset(-2);

            }
        });
        ratio43Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCropModeAndReset(3);
            }
        });
        ratio34Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCropModeAndReset(4);

            }

        });
    }

    /**
     * cropRect is emptied in both branches, so applyCropMode restarts from the full movieRect
     * before the chosen ratio is applied.
     */
    private void setCropModeAndReset(int mode) {
        cropEnabled = false;
        if (showProportion) {
            cropRect.setEmpty();
        }
        cropRect.setEmpty();
        cropMode = mode;
        applyCropMode(cropMode);
        setResetClickable(true);

    }

    /**
     * Cancel is handled first so the user can always leave. The remaining buttons wait until the
     * crop box has been initialised.
     */
    @Override
    public void clickView(final View v) {
        int id = v.getId();
        if (id == R.id.ivCancel) {
            cropEnabled = false;
            onBackPressed();
            return;
        }

        if (!cropEnabled) {
            return;
        }

        // Playback is paused before any edit. The rotate branch, reset and the flips restart it
        // after rebuilding.
        pausePlayback();
        // setCropModeAndReset(0) runs first, then the captured snapshot overwrites the rect,
        // angle, flip and mode. Clip and show rects are nulled so the rebuilt preview shows the
        // full frame, and the reset button is disabled again.
        if (id == R.id.tvResetAll) {
            setCropModeAndReset(0);
            cropEnabled =false;
            cropRect = new RectF(initialCropRect);
            media.setShowAngle(initialAngle);
            media.setFlipType(initialFlipType);
            applyCropMode(initialCropMode);
            media.setShowRectF(null);
            media.setClipRect(null);
            applyAspectRatio(aspect);
            setResetClickable(false);
            rebuildPreview();
            startPlayback();
        } else if (id == R.id.ivRotate) {// 旋转
            cropEnabled = false;
            rotate(false);
            rebuildPreview();
            startPlayback();
            setResetClickable(true);
        } else if (id == R.id.ivMirrorUpdown) {
            cropEnabled = false;
            flipMedia(true);
            setResetClickable(true);
        } else if (id == R.id.ivMirrorLeftright) {
            cropEnabled = false;
            flipMedia(false);
            setResetClickable(true);
        } else if (id == R.id.ivSure) {
            confirmResult();
        }

    }

    /**
     * Adds 90 degrees (or 180 when isHalf) to the show angle without wrapping it at 360, and
     * clears the media's clip and show rects. Only the 90-degree path empties cropRect, so the
     * next applyCropMode spans the whole rotated frame. When isLandscapeRotated reports true,
     * width and height swap in the aspect: a 1920x1080 media gives 1080/1920 = 0.5625.
     */
    private void rotate(boolean isHalf) {
        if (media == null) {
            return;
        }
        int angle = media.getShowAngle();
        media.setShowRectF(null);
        media.setClipRect(null);
        // Cancels a pending reveal of the crop box so it does not appear while the preview is
        // rebuilt.
        framePreview.removeCallbacks(showCropViewRunnable);
        if (isHalf) {
            angle += 180;
            media.setShowAngle(angle);
        } else {
            angle += 90;
            media.setShowAngle(angle);
            // The crop view's rect object becomes cropRect and is cleared in place.
            cropRect = cropView.getCrop();
            cropRect.setEmpty();
        }
        if (isLandscapeRotated()) {
            applyAspectRatio((float) media.getHeight() / media.getWidth());

        } else {
            applyAspectRatio((float) media.getWidth() / media.getHeight());
        }
    }

    /**
     * The player and its frame must share one ratio, or the crop overlay no longer lines up with
     * the video.
     */
    private void applyAspectRatio(float aspectRatio) {
        playerView.setPreviewAspectRatio(aspectRatio);
        framePreview.setAspectRatio(aspectRatio);
    }

    /**
     * TimeUtils derives the next flip type from the media's current one. The preview is then
     * rebuilt so the flip is visible.
     */
    private void flipMedia(boolean upDown) {
        if (upDown) {
            media.setFlipType(TimeUtils.getUpDownFlipType(media));
        } else {
            media.setFlipType(TimeUtils.getLeftRightFlipType(media));
        }
        rebuildPreview();
        startPlayback();
    }

    /**
     * Needs media and cropView assigned, and title read, before it runs; onCreate does these
     * first.
     */
    private void initViews() {
        playerView = $(R.id.vvMediaPlayer);
        bottomTitle = $(R.id.tvBottomTitle);
        resetView = $(R.id.tvResetAll);
        framePreview = $(R.id.rlVideoCropFramePreview);
        if (!TextUtils.isEmpty(title)){
            bottomTitle.setText(title);
        }else {
            bottomTitle.setText(R.string.preview_crop);
        }
        cropView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Tapping inside the crop box toggles playback, just as tapping the player does.
        cropView.setIcropListener(new CropView.CropListener() {

            @Override
            public void onCropClick() {
                if (playerView.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }

            @Override
            public void onCropChanged() {
                if (!resetView.isClickable()) {
                    if (cropView.getCrop().width() != media.getWidth()
                            || cropView.getCrop().height() != media.getHeight()) {
                        setResetClickable(true);
                    }
                }
            }
        });
        // Swaps width and height when the media is rotated to landscape, so the preview frame
        // matches the displayed orientation.
        if (isLandscapeRotated()) {
            aspect = (float) media.getHeight() / media.getWidth();
        } else {
            aspect = (float) media.getWidth() / media.getHeight();
        }
        applyAspectRatio(aspect);
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playerView.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });

    }

    private boolean isLandscapeRotated() {
        return media.checkIsLandRotate();
    }

    /**
     * Maps the CropView rect from display coordinates back to the unrotated media. A
     * vertical-plus-horizontal flip counts as an extra 180 degrees, so 270 becomes 90. Any angle
     * other than 90, 180 or 270 leaves the rect as drawn. Example for 180 with w=1000, h=500: the
     * crop (100,50,400,250) becomes (600,250,900,450).
     */
    private void confirmResult() {
        RectF crop = cropView.getCrop();
        float left = crop.left;
        float right = crop.right;
        float top = crop.top;
        float bottom = crop.bottom;
        int w = media.getWidth();
        int h = media.getHeight();
        int angle = media.getShowAngle();
        if (media.getFlipType() == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
            angle += 180;
            angle %= 360;
        }
        // 90-degree example with w=1000: the display crop (50,100,450,300) becomes
        // left=1000-300=700, top=50, right=900, bottom=450. setupPlayer's 90 branch maps it back.
        if (angle == 90) {
            left = w - bottom ;
            top = crop.left;
            right = left + crop.height();
            bottom = top + crop.width();
        } else if (angle == 180) {
            left = w - crop.right;
            top = h - crop.bottom;
            right = left + crop.width();
            bottom = top + crop.height();
        } else if (angle == 270) {
            left = crop.top;
            top = h - crop.right;
            right = left + crop.height();
            bottom = top + crop.width();
        }
        RectF newClipRectF = new RectF(left, top, right, bottom);
        media.setClipRectF(newClipRectF);
        // A previous show rect is kept only if it is not the unit square. It keeps its height and
        // centre x, and its width is re-derived from the new clip's aspect. Example: show rect
        // (0.2,0.1,0.8,0.7) and a 16:9 clip give width 0.6*1.7778=1.0667 and left
        // 0.5-0.5333=-0.0333. In every other case the show rect is nulled.
        RectF oldShowRectF = originalMedia.getShowRectF();
        if(!newClipRectF.isEmpty()&&oldShowRectF!=null&&(oldShowRectF.width()!=oldShowRectF.height()||oldShowRectF.width()!=1.0f)){
            float newL=oldShowRectF.centerX() -oldShowRectF.height()*(newClipRectF.width()/ newClipRectF.height())/2f;
            oldShowRectF.left=newL;
            oldShowRectF.right=newL+oldShowRectF.height()*(newClipRectF.width()/ newClipRectF.height());
            media.setShowRectF(oldShowRectF);
        } else {
            media.setShowRectF(null);
        }
        Intent intent = new Intent();
        intent.putExtra("intent_extra_scene", scene);

        // onCreate sets animObject only when the media had exactly one valid animation group. Its
        // parameters are reapplied to the first media of the scene, using the default crop aspect.
        if (videoOb != null) {
            MediaAnimParam animParam = videoOb.getAnimParam();
            if (animParam != null && animObject != null) {
                TimeUtils.applyAnimParam(this, scene.getAllMedia().get(0), animParam, defaultCropAspect);
            }
        }

        // The preview position is returned so the caller can resume at the same point.
        intent.putExtra("extra_ext_progress", playerView.getCurrentPosition());

        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    /**
     * Registers the playback callbacks, then converts the stored clip rect into display
     * coordinates for the crop box. It records the initial state for reset, clears the clip so the
     * preview is uncropped, and builds the first preview.
     */
    private void setupPlayer() {
        virtualVideo = new VirtualVideo();
        playerView.setOnPlaybackListener(new PlayerControl.PlayerListener() {

            @Override
            public void onPlayerPrepared() {
                // 预览时可以点击
                proportionLayout.setClickable(true);
                DialogUtils.dismissDialog();
                framePreview.removeCallbacks(showCropViewRunnable);
                framePreview.postDelayed(showCropViewRunnable, cropViewDelayMs);
                restoreCrop();

                // duration stays in player units; MiscUtils.s2ms converts it only for the text
                // label.
                duration = playerView.getDuration();
                int totalDuration = MiscUtils.s2ms(duration);
                totalTimeText.setText(getTime(totalDuration));
            }

            @Override
            public void onGetCurrentPosition(float position) {
                // Progress is position/duration scaled to the seek bar max: 3 of 12 with a max of
                // 100 gives 25.
                currentPosition = position;
                timeSeekBar.setProgress(
                        (int) (position / duration * timeSeekBar.getMax()));
                int intPosition = MiscUtils.s2ms(position);
                playTimeText.setText(getTime(intPosition));
            }

            @Override
            public boolean onPlayerError(int what, int extra) {
                onToast(R.string.preview_error);
                return true;
            }

            @Override
            public void onPlayerCompletion() {
                // Rewinds to 0 and resets the bar so the next play starts from the beginning.
                pausePlayback();
                currentPosition = 0;
                seekTo(0);
                timeSeekBar.setProgress(0);
            }

        });


        // Inverse of confirmResult's mapping: the source-coordinate clip rect becomes the
        // display-coordinate rect the crop box shows, with the flip again counting as 180. Example
        // for 90 with w=1000: the source (700,50,900,450) gives left=50, top=1000-900=100,
        // bottom=300, right=450, which is the display crop (50,100,450,300) from confirmResult.
        RectF clipRectF = media.getClipRectF();
        int showAngle = media.getShowAngle();
        if (media.getFlipType() == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
            showAngle += 180;
            showAngle %= 360;
        }
        if (showAngle != 0) {
            int w = media.getWidth();
            int h = media.getHeight();
            RectF rectF = new RectF();
            if (showAngle == 90) {
                float left = clipRectF.top;
                float right = w - clipRectF.right;
                float top = right;
                float bottom = right + clipRectF.width();
                right = left + clipRectF.height();
                rectF.set(left, top, right, bottom);
            } else if (showAngle == 180) {
                float left = w - clipRectF.right;
                float top = h - clipRectF.bottom;
                float right = left + clipRectF.width();
                float bottom = top + clipRectF.height();
                rectF.set(left, top, right, bottom);
            } else if (showAngle == 270) {
                float left = h - clipRectF.bottom;
                float top = clipRectF.left;
                float right = left + clipRectF.height();
                float bottom = top + clipRectF.width();
                rectF.set(left, top, right, bottom);
            } else {
                rectF.set(clipRectF);
            }
            cropRect = new RectF(rectF);
        } else {
            cropRect = new RectF(clipRectF);
        }

        // Snapshot after onCreate's default-aspect handling, so reset returns to the state the
        // screen opened with. The reset button stays disabled until an edit.
        initialCropRect=new RectF(cropRect);
        setResetClickable(false);
        initialAngle=media.getShowAngle();
        initialCropMode=videoOb.getCropMode();
        initialFlipType =media.getFlipType();

        // The preview must show the whole frame while the crop box draws the selection.
        // confirmResult writes the clip back.
        media.setClipRect(null);
        media.setShowRectF(null);
        rebuildPreview();

        // Starts at the progress the launcher passed, or 0 when there was none.
        playerView.seekTo(getIntent().getFloatExtra("extra_ext_progress", 0));
        playerView.setAutoRepeat(true);
        playerView.setOnInfoListener(onInfoListener);
    }

    /**
     * Every edit rebuilds a fresh single-media scene around the same media object. A build failure
     * is only printed, so the preview may then stay blank.
     */
    private void rebuildPreview() {
        playerView.reset();
        virtualVideo.reset();
        Scene scene = VirtualVideo.createScene();
        scene.addMedia(media);
        virtualVideo.addScene(scene);
        try {
            virtualVideo.build(playerView);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * movieRect is the full frame in display orientation. cropRect falls back first to the media's
     * clip rect when null, then to movieRect when empty. The second argument to setAspectRatio is
     * height over width: "original" for 1920x1080 passes 1/(1920/1080) = 0.5625, and 9:16 passes
     * 1.7778.
     */
    private void applyCropMode(int cropMode) {
        RectF movieRect = null;
        if (isLandscapeRotated()) {
            movieRect = new RectF(0, 0, media.getHeight(), media.getWidth());
        } else {
            movieRect = new RectF(0, 0, media.getWidth(), media.getHeight());
        }
        if (cropRect == null) {
            cropRect = new RectF(media.getClipRectF());
        }
        if (cropRect.isEmpty()) {
            cropRect = new RectF(movieRect);
        }
        cropView.initCrop(cropRect, movieRect, 0);
        cropEnabled = true;
        // With proportions shown, the chosen mode is stored in videoOb and its radio is checked.
        // Otherwise the box keeps cropRect's ratio and can be moved.
        if (showProportion) {
            videoOb.setCropMode(cropMode);
            cropView.setCropLabel(getText(R.string.preview_crop).toString());

            if (cropMode == 2) {
                ratio1x1Radio.setChecked(true);
                cropView.applySquare();
            } else if (cropMode == 0) {
                originalRadio.setChecked(true);
                cropView.setAspectRatio(1f, 1 / (movieRect.width() / movieRect.height()));
            } else if (cropMode == -1) {
                ratio169Radio.setChecked(true);
                cropView.setAspectRatio(1f, 0.5625f);
            } else if (cropMode == -2) {
                ratio916Radio.setChecked(true);
                cropView.setAspectRatio(1f, 1.7777778f);
            } else if (cropMode == 3) {
                ratio43Radio.setChecked(true);
                cropView.setAspectRatio(1f, (float) 3 / 4);
            } else if (cropMode == 4) {
                ratio34Radio.setChecked(true);
                cropView.setAspectRatio(1f, 4.0f / 3.0f);
            } else {
                freeRadio.setChecked(true);
                cropView.applyFreeCrop();

            }
        } else {
            cropView.setAspectRatio(1f, 1 / (cropRect.width() / cropRect.height()));
            cropView.setCanMove(true);
        }
    }

    /**
     * Posted cropViewDelayMs after the player is prepared. hide_cropview suppresses it.
     */
    private Runnable showCropViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (!hideCropView) {
                cropView.setVisibility(View.VISIBLE);
                cropView.setUnAbleBorder();
            }
        }
    };
    private final int cropViewDelayMs = 800;

    /**
     * Only logs player info events and returns false.
     */
    private PlayerControl.OnInfoListener onInfoListener = new PlayerControl.OnInfoListener() {
        @Override
        public boolean onInfo(int what, int extra, Object obj) {
            Log.i(TAG, "onInfo: " + what + " >" + extra);
            return false;
        }
    };

    /**
     * The current position is read here before playerView is null-checked below.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("extra_ext_progress", playerView.getCurrentPosition());
        // The current position is still returned with the cancelled result.
        setResult(RESULT_CANCELED, intent);
        if (null != playerView) {
            playerView.stop();
        }
        finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    /**
     * Keeps the play button icon in step with the player state.
     */
    private void startPlayback() {
        playerView.start();
        playButton.setImageResource(R.drawable.vepub_btn_edit_pause);
    }

    /**
     * The icon switches to "play" even when nothing was playing.
     */
    private void pausePlayback() {
        if (playerView != null && playerView.isPlaying())
            playerView.pause();
        playButton.setImageResource(R.drawable.vepub_btn_edit_play);
    }

    /**
     * Pausing before the base class keeps the preview from running in the background.
     */
    @Override
    protected void onPause() {
        pausePlayback();
        super.onPause();
    }

    /**
     * The player view is cleaned up before the base class is destroyed; the VirtualVideo is
     * released after it.
     */
    @Override
    protected void onDestroy() {
        if (null != playerView) {
            playerView.cleanUp();
            playerView = null;
        }
        super.onDestroy();
        if (virtualVideo != null) {
            virtualVideo.release();
            virtualVideo = null;
        }
    }

    /**
     * Time-bar controls, shown and wired only when param_gone_bottom_menu is set. They are bound
     * after setupPlayer.
     */
    private RelativeLayout timeLayout;
    private ImageView playButton;
    private TextView playTimeText, totalTimeText;
    private SeekBar timeSeekBar;
    /**
     * Position and duration are in player units; MiscUtils.s2ms converts them to milliseconds for
     * getTime.
     */
    private float currentPosition;
    private float duration;

    /**
     * The order matters: extras are read before initRatioButtons, because applyCropMode checks
     * those radios. cropView is bound before the first applyCropMode. The clip rect is final
     * before initViews and setupPlayer read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG=CropRotateMirrorActivity.class.getSimpleName();
        if (!AlvaZa.isInitialized()) {
            Log.e(TAG, "onCreate: AlvaZa not initialized!");
            finish();
            return;
        }
        // From M, the activity closes silently without read permission; below Q, it also needs
        // write permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
        }

        setContentView(R.layout.vepub_activity_video_rotate_crop);
        Intent intent = getIntent();
        scene = intent.getParcelableExtra("intent_extra_scene");

        // Hides either the bottom menu or the title bar, never both.
        boolean gone_bottom_menu = intent.getBooleanExtra("param_gone_bottom_menu", false);
        if (gone_bottom_menu) {
            findViewById(R.id.rlBottomMenu).setVisibility(View.GONE);
        } else {
            findViewById(R.id.titlebar_layout).setVisibility(View.GONE);
            TextView textBottomTitle = $(R.id.tvBottomTitle);
            if(!TextUtils.isEmpty(title)){
                textBottomTitle.setText(title);
            }else {
                textBottomTitle.setText(R.string.preview_edit_pic);
            }
        }

        // A missing media_asp yields -1, which skips the export-aspect fitting below.
        mediaAspect = intent.getFloatExtra("media_asp", -1.0f);
        defaultCropAspect = intent.getFloatExtra("param_default_crop_asp", -1);
        boolean isHideMirror;
        showProportion = intent.getBooleanExtra("show_proportion", true);
        isHideMirror = intent.getBooleanExtra("hide_mirror", false);
        hideCropView = intent.getBooleanExtra("hide_cropview", false);
        title = intent.getStringExtra("title");
        initRatioButtons();
        // hide_mirror_menu is read only when the whole rotate/mirror layout stays visible. It then
        // hides just the two mirror buttons.
        if (!isHideMirror) {
            hideMirrorMenu = intent.getBooleanExtra("hide_mirror_menu", false);
            if (hideMirrorMenu) {
                $(R.id.ivMirrorLeftright).setVisibility(View.GONE);
                $(R.id.ivMirrorUpdown).setVisibility(View.GONE);
            }
        }
        proportionLayout = $(R.id.ivProportionLayout);
        if (!showProportion) {
            proportionLayout.setVisibility(View.GONE);
        }
        // Without a scene there is no media to edit, so the activity closes.
        if (scene == null) {
            finish();
            return;
        }
        media = scene.getAllMedia().get(0);
        originalMedia = media.copy();
        // 注意：度旋转过后不一定是90的倍数，会出现不可以识别的度
        int parm = 90;
        // Integer division rounds the angle down to a multiple of 90: 135 becomes 90 and 359
        // becomes 270.
        media.setShowAngle(originalMedia.getShowAngle() / parm * parm);
        // A media without a VideoOb tag gets a new one, so crop mode can be stored from here on.
        videoOb = (VideoOb) media.getTag();
        if (videoOb == null) {
            videoOb = VideoOb.createVideoOb(media.getMediaPath());
            media.setTag(videoOb);
        }
        cropView =  $(R.id.cvVideoCrop);
        cropMode = videoOb.getCropMode();
        // First crop setup. cropRect is still null here, so it is taken from the media's clip
        // rect.
        applyCropMode(cropMode);
        List<AnimationGroup> animGroupList = media.getAnimGroupList();
        // Only a single valid animation group is kept, and only its first object; all animations
        // are then removed from the preview media.
        if (animGroupList != null && animGroupList.size() == 1 && animGroupList.get(0).isValid()) {
            animObject = animGroupList.get(0).getAnimationObjectList().get(0);
        }
        // 清除动画效果
        media.setAnimationList(null);
        // Applies only when the default aspect is positive, the mode is 0 or 1, and the clip rect
        // is missing, empty, or within 1 px of the full frame in either orientation. Within 0.01,
        // 1 maps to 1:1 (2), 0.5625 to 9:16 (-2), 1.7778 to 16:9 (-1), and the media's own w/h to
        // original (0).
        if (defaultCropAspect > 0 && (videoOb.getCropMode() == 0
                || videoOb.getCropMode() == 1 || videoOb.getCropMode() == 0)
                && (media.getClipRectF() == null || media.getClipRectF().isEmpty() || (Math.abs(media.getClipRectF().width() - media.getWidthInternal()) < 1) && Math.abs(media.getClipRectF().height() - media.getHeightInternal()) < 1
                || (Math.abs(media.getClipRectF().width() - media.getHeightInternal()) < 1) && Math.abs(media.getClipRectF().height() - media.getWidthInternal()) < 1)) {
            if (Math.abs(defaultCropAspect - 1) < 0.01f) {
                videoOb.setCropMode(2);
            } else if (Math.abs(defaultCropAspect - 0.5625f) < 0.01f) {
                videoOb.setCropMode(-2);
            } else if (Math.abs(defaultCropAspect - 1.7777778f) < 0.01f) {
                videoOb.setCropMode(-1);
            } else if (Math.abs(defaultCropAspect - (float) media.getWidth() / media.getHeight()) < 0.01f) {
                videoOb.setCropMode(0);
            } else {
                // Any other aspect keeps mode 0 and fits a clip rect of that aspect with
                // MiscUtils.fixClipRect. Width and height are swapped when media.getAngle() is 90
                // or 270.
                videoOb.setCropMode(0);
                if (defaultCropAspect > 0) {
                    cropRect = new RectF();
                    Rect outRect = new Rect();
                    if ((media.getAngle() == 270 || media.getAngle() == 90)) {
                        MiscUtils.fixClipRect(defaultCropAspect, media.getHeight(), media.getWidth(), outRect);
                    } else {
                        MiscUtils.fixClipRect(defaultCropAspect, media.getWidth(), media.getHeight(), outRect);
                    }
                    media.setClipRect(outRect);
                }

            }
        }
        // Refreshed because the block above may have changed the mode.
        cropMode = videoOb.getCropMode();
        Rect localRect = media.getClipRect();

        // When the clip is still missing, empty or the full frame, and an export aspect was
        // passed, the clip is fitted to that aspect.
        if ((localRect == null || localRect.isEmpty() || (localRect.width() == media.getWidth() && localRect.height() == media.getHeight()))) {
            if (-1 != mediaAspect) {
                Rect outRect = new Rect();
                MiscUtils.fixClipRect(mediaAspect, media.getWidth(), media.getHeight(), outRect);
                media.setClipRect(outRect);
            }
        }

        rotateMirrorLayout = $(R.id.llRotateMirror);
        // hide_mirror removes rotate and mirror together.
        if (isHideMirror) {
            rotateMirrorLayout.setVisibility(View.GONE);
        }
        $(R.id.mRCLayout).setVisibility(View.VISIBLE);
        initViews();
        setupPlayer();
        timeLayout = $(R.id.rlTime);
        playButton = $(R.id.btnPlay);
        playTimeText = $(R.id.tvPlayTime);
        totalTimeText = $(R.id.tvTotalTime);
        timeSeekBar = $(R.id.seekBarTime);
        if (gone_bottom_menu) {
            cropView.setOverlayShadowColor(getResources().getColor(R.color.transparent_black));
            timeLayout.setVisibility(View.VISIBLE);
            // When playing, it stops and then pauses. When paused, it seeks back to the last
            // recorded position before starting.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (playerView.isPlaying()) {
                        playerView.stop();
                        pausePlayback();
                    } else {
                        playerView.seekTo(currentPosition);
                        startPlayback();
                    }
                }
            });
            timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Remembers whether playback ran when the drag began, so it can resume after the
                // drag.
                boolean wasPlaying = false;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. Example: progress 50 of max 100 with duration 12 gives
                    // 6, converted to ms for seekTo.
                    if (fromUser) {
                        currentPosition = progress * 1.0f / timeSeekBar.getMax() * duration;
                        seekTo(MiscUtils.s2ms(currentPosition));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    wasPlaying = playerView.isPlaying();
                    if (wasPlaying) {
                        pausePlayback();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seek) {
                    // Repeats the final seek in player units, then resumes only if the video was
                    // playing before the drag.
                    currentPosition = seek.getProgress() * 1.0f / seek.getMax() * duration;
                    playerView.seekTo(currentPosition);
                    if (wasPlaying) {
                        startPlayback();
                    }
                }
            });
        }
    }

    /**
     * Takes milliseconds, updates the label, then converts back with MiscUtils.ms2s for the
     * player.
     */
    private void seekTo(int msec) {
        playTimeText.setText(getTime(msec));
        playerView.seekTo(MiscUtils.ms2s(msec));
    }

    /**
     * Rotate-only entry: proportion buttons hidden, mirror buttons hidden, rotate button kept, and
     * the title set to preview_rotate.
     */
    static void launchRotate(Context context, Scene scene, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(context, CropRotateMirrorActivity.class);
        intent.putExtra("intent_extra_scene", scene);
        intent.putExtra("show_proportion", false);
        intent.putExtra("hide_mirror", false);
        intent.putExtra("hide_mirror_menu", true);
        intent.putExtra("hide_cropview", false);
        intent.putExtra("title", context.getString(R.string.preview_rotate));
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
    }

}
