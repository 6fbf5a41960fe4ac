/*
 * Runs a camera screen that records one or more video clips, or takes photos, through
 * RecorderCore, while a RecorderTempHandler overlay supplies the buttons, template music and
 * duration label. Camera setup starts in onCameraPermissionGranted, which builds the overlay and
 * calls initCameraLayout to configure the encoder and prepare RecorderCore with a
 * RecorderCallback. That callback feeds begin, end, progress, photo and camera events back into
 * the activity. Finished clips collect in mRecordVideoList, mRecordTotalTime holds their summed
 * length, and mCurrentTotalTime adds the clip in progress; deleteVideo, onRecordEnd, resetVideo
 * and goPreviewByCameraSizeMode keep them in step. Saving goes from gotoEdit through saveMedia to
 * a single file, a merge by ExportUtils.fastExport, or RecorderPreviewActivity for template
 * recordings, and finish() plays a closing-gate animation unless mFinishWithoutGate is set.
 */
package com.dalrivio.lite;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alvaza.Music;
import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.recorder.api.IRecorderCallBackShot;
import com.alvaza.recorder.api.RecorderConfig;
import com.alvaza.recorder.api.RecorderCore;
import com.alvaza.utils.ExportUtils;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.manager.CameraConfiguration;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.publik.AbstractRecordActivity;
import com.dalrivio.publik.CameraZoomHandler;
import com.dalrivio.publik.MoreMusicActivity;
import com.dalrivio.publik.RecorderConfigActivity;
import com.dalrivio.publik.cache.DownloadCache;
import com.dalrivio.publik.cache.MoreMusicPicker;
import com.dalrivio.publik.fragment.callback.LookupChangeListener;
import com.dalrivio.publik.ui.GlTouchView;
import com.dalrivio.publik.utils.DeviceUtils;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.EditLauncher;
import com.dalrivio.publik.utils.StorageSpaceUtils;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 利用VECore SDK实现录制动画模板效果
 */
public class RecorderTemplateActivity extends AbstractRecordActivity implements LookupChangeListener {
    /**
     * Receives the export result code that fastExport forwards from ExportUtils; each
     * implementation in this class treats any value at or above VirtualVideo.RESULT_SUCCESS as
     * success and dismisses the loading dialog first.
     */
    interface ExportCallback {

        void onExportResult(int resultCode);
    }

    /**
     * Camera settings read once in onCreate from the SDK service; recording limits, beauty and
     * mirror flags, encoder frame rate, key frame time, mute and music URLs are all taken from it.
     */
    private CameraConfiguration mCameraConfig;
    /**
     * Intent extra keys shared with gotoRecorderTemplate, which writes all four; onCreate reads
     * the template info and the same-style flag back.
     */
    private static final String PARAM_AE = "ae_Info";
    private static final String PARAM_AE_MEDIA = "ae_Info_media";
    private static final String PARAM_AE_ENABLED_REPEAT = "ae_enabled_repeat";
    private static final String PARAM_AE_SAME_STYLE = "ae_same_style";
    /**
     * Request codes matched in onActivityResult: REQUEST_CONFIG is started by onConfigClick and
     * RECORDER_PREVIEW by onSaveSucceed.
     */
    private final int ALBUM_REQUEST_CODE = 11;
    private final int REQUEST_CONFIG = 265;
    private final int RECORDER_PREVIEW = 266;
    /**
     * When true, finish() closes at once and releases DownloadCache instead of going through
     * finishCamGate; only onActivityResult sets it, for an OK album result or result code 1.
     */
    private boolean mFinishWithoutGate;
    protected boolean mUseMediaRecorder = false;
    /**
     * Recorded clips in recording order; deleteVideo removes the last entry, and the failed-export
     * paths delete every file except the first entry's.
     */
    private ArrayList<MediaObject> mRecordVideoList = new ArrayList<>();
    protected boolean mIsRecording;
    private boolean mIsPause;
    /**
     * Limits in milliseconds, converted from seconds in onCreate; a value of 0 disables the check
     * in both isInMin and onGetRecordStatus.
     */
    private int mVideoMaxTime = 0;
    private int mVideoMinTime = 0;
    private int mUIType = 0;
    private boolean mUseMultiShoot = false;
    private boolean mIsSaveToAlbum = false;
    protected FrameLayout mLayoutBlackScreen;
    protected GestureDetector mGdBlackScreen;
    /**
     * Trailer timing read by onGetRecordStatus while mStartTrailer is set; trailerTime starts
     * equal to osdEnd, both in milliseconds.
     */
    private int trailerTime = 0;
    private int osdHeader = 0;
    private int osdEnd = 0;
    private boolean mStartTrailer = false;
    /**
     * Counter whose parity gates removal in deleteVideo when a max time is set;
     * goPreviewByCameraSizeMode resets it to 0 and every accepted record press sets it to 1.
     */
    private int mEven;
    /**
     * Capture mode set by onRecOrPhoto: POSITION_REC for video and POSITION_PHOTO for pictures;
     * the minimum and maximum duration checks apply only in POSITION_REC.
     */
    private final int POSITION_REC = 1;
    private final int POSITION_PHOTO = 2;
    private int curPosition = POSITION_REC;
    private boolean mEnableBeauty = true;
    private boolean mEnableFrontMirror = false;
    /**
     * Filled from CoreUtils in onCreate; when false, onCreate forces UI type 3 with full screen
     * and the configured orientation.
     */
    private boolean hasJben_MR2 = false;
    private boolean isFullScreen = true;
    private int mRecordOrientation = 0;
    private boolean mTempEdit = false;
    private boolean mIsFrontCamera = true;
    private boolean mCanBeauty = false;
    /**
     * Summed length in milliseconds of the clips in mRecordVideoList; mCurrentTotalTime is this
     * plus the clip being recorded, refreshed by onGetRecordStatus and reset to it after each clip
     * ends or is deleted.
     */
    private int mRecordTotalTime = 0;
    private boolean bSelectPhoto;
    private int mCurrentTotalTime;
    private PreviewFrameLayout mCameraPreview;
    private RelativeLayout mCameraParent;
    private boolean isFrontCamera;
    /**
     * Callback handed to RecorderCore.prepare; it is created only on the first prepare, and
     * stopLiveOrRecordStream sets its autoEdit flag just before each stop so onRecordEnd knows
     * whether to continue to gotoEdit.
     */
    private RecorderCallback iListener;
    private double mRecordSpeed = 1;
    /**
     * Overlay controller created once by initTemplateHandler and cleared in onDestroy; it does not
     * exist before camera permission is granted, which is why most paths check it for null.
     */
    private RecorderTempHandler mTemplateHandler;
    private String mLocalSaveFileName;
    private String mLocalSavePicName;
    private AETemplateInfo mAETemplateInfo;
    private boolean isSameStyle = false;
    /**
     * When false, onSaveSucceed neither opens the preview nor sets a result intent; the exit
     * dialog's confirm button clears it and a preview result of 89 sets it again.
     */
    private boolean isGotoEdit = true;
    /**
     * Set by onStop when the activity stops mid-recording, so onRecordEnd resets the prepared
     * recorder after the clip closes instead of onStop resetting it during the recording.
     */
    private boolean needPostRecycleCameraView = false;
    private RelativeLayout mTemplateCameraLayout;
    /**
     * Set when the closing gate animation ends; after that onStop no longer resets the recorder.
     */
    private boolean isFinish = false;
    private GlTouchView mGlTouchView;
    private CameraZoomHandler m_hlrCameraZoom;
    private final int VIDEO_OUT_ORIENTAION = 0;
    private ImageView mIvOpenCamAnimTop;
    private ImageView mIvOpenCamAnimBottom;
    /**
     * Orientation in degrees applied to RecorderCore at each record start; onCheckLock leaves it
     * at 0 or onVerOHor sets 0 or 270.
     */
    private int tempVideoOrientaion = VIDEO_OUT_ORIENTAION;
    /**
     * Countdown state for the delayed shot: m_bIsWaiting while ticks run, step as the next number
     * shown, and finishCountdown once finishWaitingRecord has run.
     */
    private boolean m_bIsWaiting = false;
    private int step = 5;
    private boolean finishCountdown = false;

    /**
     * Countdown tick, posted once immediately by onDelay and then every 1000 ms. Starting from
     * step 5 it shows 5, 4, 3, 2, 1 and 0; on the tick that shows 0 the post-decrement test sees 0
     * < 1, so finishWaitingRecord restores step to 5 and the shot or recording starts about five
     * seconds after the first tick.
     */
    private Runnable mRunnableWaiting = new Runnable() {

        @Override
        public void run() {
            if (m_bIsWaiting) {
                setText(R.id.waiting_text, Integer.toString(step));
                if (step-- < 1) {
                    finishWaitingRecord();
                    // Takes the activity monitor, the same one the synchronized
                    // startLiveOrRecordStream holds, so the countdown's start runs under that
                    // lock.
                    synchronized (RecorderTemplateActivity.this) {
                        if (bSelectPhoto) {
                            // Photo mode: takes a picture at the full-screen record size into a
                            // new image path whose location follows mIsSaveToAlbum; a null size
                            // skips the shot.
                            VirtualVideo.Size size = DeviceUtils.getRecordSize(false);
                            if (size != null) {
                                RecorderCore.shotPicture(true, StoragePaths.newImagePath(mIsSaveToAlbum), size.width, size.height, 100);
                            }
                        } else {
                            // Video mode: toggles recording, which here always starts it because
                            // onDelay refuses to begin a countdown while recording.
                            onRecordButtonClick();
                        }
                    }
                } else {
                    mHandler.postDelayed(mRunnableWaiting, 1000);
                }
            }
        }
    };

    /**
     * Removes the newest clip, subtracts its length from mRecordTotalTime, deletes its file and
     * returns the new total. With a max time in video mode removal needs an even mEven: a record
     * press sets mEven to 1, so the first call only bumps it to 2 and the second call removes the
     * clip. With no max time every call removes one clip, and an empty list leaves the totals
     * unchanged.
     */
    private int deleteVideo() {
        // Local variable shadowing the field; it stays 0 in photo mode, so there the parity gate
        // is skipped and each call removes a clip.
        int mVideoMaxTime = 0;
        if (curPosition == POSITION_REC) {
            mVideoMaxTime = this.mVideoMaxTime;
        }
        // Only the full-screen branch refreshes the duration label, choosing the format by whether
        // a max time is set, in the same way onRecordEnd does.
        if (!isFullScreen) {
            if (mVideoMaxTime == 0 || mEven % 2 == 0) {
                if (mRecordVideoList.size() > 0) {
                    MediaObject object = mRecordVideoList.remove(mRecordVideoList.size() - 1);
                    mRecordTotalTime -= TimeUtils.toMillis(object.getDuration());
                    StoragePaths.deleteFile(object.getMediaPath());
                }
            }
            mEven++;
        } else {
            if (mVideoMaxTime == 0 || mEven % 2 == 0) {
                if (mRecordVideoList.size() > 0) {
                    MediaObject object = mRecordVideoList.remove(mRecordVideoList.size() - 1);
                    mRecordTotalTime -= TimeUtils.toMillis(object.getDuration());
                    if (mVideoMaxTime != 0) {
                        initScreenDuration(TimeUtils.formatDuration(mRecordTotalTime, false, true));
                    } else {
                        initScreenDuration(TimeUtils.formatDuration(mRecordTotalTime, true, false));
                    }
                    StoragePaths.deleteFile(object.getMediaPath());
                }
            }
            mEven++;
        }
        // Resets the live total to the committed one, because isInMin, gotoEdit and
        // stopLiveOrRecordStream read mCurrentTotalTime.
        mCurrentTotalTime = mRecordTotalTime;
        return mRecordTotalTime;
    }

    /**
     * When a template recording has just gone to its preview (mTempEdit set, a save name and at
     * least one clip), only clears mTempEdit and resets the recorder, leaving the activity open;
     * in every other case it plays the closing gate animation and finishes when that ends.
     */
    private void finishCamGate() {
        if (mTemplateHandler != null && mTempEdit && mTemplateHandler.isTemplateRecord()
                && !TextUtils.isEmpty(mLocalSaveFileName) && mRecordVideoList.size() > 0) {
            mTempEdit = false;
            RecorderCore.resetPrepared();
        } else {
            finishCamGateImp(mIvOpenCamAnimTop, mIvOpenCamAnimBottom, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isFinish = true;
                    // Calls the superclass finish directly, because this class's finish() would
                    // route back into finishCamGate; RecorderCore is then reset and destroyed
                    // after the activity is told to close.
                    RecorderTemplateActivity.super.finish();
                    RecorderCore.resetPrepared();
                    RecorderCore.onDestory();
                }
            });
        }

    }

    /**
     * Binds views and touch handling and so must run after setContentView; the black-screen
     * overlay hides itself on a double tap, and the navigation-bar margins are applied first.
     */
    private void initLayouts() {
        setMargins();
        mIvOpenCamAnimTop = $(R.id.ivOpenCamAnimTop);
        mIvOpenCamAnimBottom = $(R.id.ivOpenCamAnimBottom);
        mLayoutBlackScreen = $(R.id.flBlackScreen);
        mGdBlackScreen = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mLayoutBlackScreen.setVisibility(View.GONE);
                return true;
            }

        });
        mLayoutBlackScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGdBlackScreen.onTouchEvent(event);
            }
        });
        // Chooses the recording path: without hardware encoding mUseMediaRecorder is set and the
        // setting is written back as false, otherwise it is written back as true.
        if (!TimeUtils.isHwEncoderEnabled()) {
            mUseMediaRecorder = true;
            TimeUtils.setHwEncoderEnabled(false);
        } else {
            TimeUtils.setHwEncoderEnabled(true);
        }
        mGlTouchView = $(R.id.glTouch);
        mGlTouchView.setViewHandler(glListener);
        // One zoom handler is shared by the touch view here and by RecorderCore in
        // initCameraLayout.
        m_hlrCameraZoom = new CameraZoomHandler(this, null);
        mGlTouchView.setZoomHandler(m_hlrCameraZoom);

        mTemplateCameraLayout = $(R.id.rl_template_camera);

    }

    private void onAutoToast(String title, String msg) {
        DialogUtils.showToast(this, title, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Stops the countdown: clears the waiting flag, restores step to 5, hides the number, drops
     * pending ticks and clears the overlay's delay flag; it needs mTemplateHandler to be non-null.
     */
    private void finishWaitingRecord() {
        m_bIsWaiting = false;
        step = 5;
        setViewVisibility(R.id.waiting_text, false);
        mHandler.removeCallbacks(mRunnableWaiting);
        finishCountdown = true;
        mTemplateHandler.isOnBtnDelay = false;
    }

    /**
     * Sets result code 10 for the caller and closes through finish(), so the gate rules of
     * finishCamGate still apply.
     */
    private void goToAlbum() {
        setResult(10);
        finish();
    }

    public int getCurrentLookupIndex() {
        return 0;
    }

    /**
     * Lays out the preview for the current isFullScreen (aspect 0 for full screen, 1 for square)
     * and configures the encoder every call, but prepares RecorderCore only while mRecordPrepared
     * is false. Toggling full screen therefore reconfigures size and layout without a second
     * prepare.
     */
    private void initCameraLayout() {
        if (mCameraParent == null) {
            mCameraParent = $(R.id.cameraParentLayout);
            mCameraPreview = $(R.id.cameraPreviewLayout);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if (isFullScreen) {
            params.setMargins(0, 0, 0, 0);
            mCameraPreview.setLayoutParams(params);
            mCameraPreview.setAspectRatio(0);
        } else {
            mCameraPreview.setLayoutParams(params);
            mCameraPreview.setAspectRatio(1);
        }
        VirtualVideo.Size size = DeviceUtils.getRecordSize(!isFullScreen);
        // The bitrate from DeviceUtils is multiplied by 1000, so 4000 becomes 4000000 in the
        // config; beauty level is fixed at 5 and autofocus stays off while recording.
        RecorderCore.setEncoderConfig(new RecorderConfig().setVideoSize(size.getWidth(), size.getHeight())
                .setVideoFrameRate(mCameraConfig.getRecordVideoFrameRate()).
                        setVideoBitrate(DeviceUtils.getVideoBitrate() * 1000)
                .setEnableFront(isFrontCamera).setEnableBeautify(mCanBeauty).setBeauitifyLevel(5).setEnableFrontMirror(mEnableFrontMirror)
                .setKeyFrameTime(mCameraConfig.recordVideoKeyFrameTime)
                .setEnableAutoFocus(true).setEnableAutoFocusRecording(false));
        // onActivityResult clears mRecordPrepared when the preview returns without data, which
        // makes the next call here prepare again with a fresh callback.
        if (!mRecordPrepared) {
            iListener = new RecorderCallback();
            mRecordPrepared = true;
            RecorderCore.prepare(mCameraParent, iListener);
            RecorderCore.setCameraZoomHandler(m_hlrCameraZoom);
            RecorderCore.setMute(mCameraConfig.audioMute);
        }
    }

    /**
     * Unregisters an OSD only if one is registered before switching to full screen; the square
     * path unregisters without checking.
     */
    private void onInitializeScreenRecorder() {
        if (RecorderCore.isRegistedOsd()) {
            RecorderCore.registerOSD(null);
        }
        isFullScreen = true;
        initCameraLayout();
    }

    private void onInitializeSquareRecorder() {
        RecorderCore.registerOSD(null);
        isFullScreen = false;
        initCameraLayout();
    }

    /**
     * Camera setup entry point once permission is granted; onFullScreen re-runs it after flipping
     * isFullScreen, and then initTemplateHandler returns early because the overlay already exists.
     */
    @Override
    public void onCameraPermissionGranted() {
        initTemplateHandler();
        if (!isFullScreen) {
            onInitializeSquareRecorder();
        } else {
            onInitializeScreenRecorder();
        }
    }

    /**
     * Creates the overlay once and routes its buttons back into this activity. Slot 6 follows
     * enablePlayMusic, slot 9 is on only when RecorderCore supports beauty and the config allows
     * it, and slot 4 is on only for the rear camera.
     */
    private void initTemplateHandler() {
        if (mTemplateHandler != null) {
            return;
        }
        mTemplateHandler = new RecorderTempHandler(mTemplateCameraLayout, this, getSupportFragmentManager(), isSameStyle);
        mTemplateHandler.setEnabled(6, mCameraConfig.enablePlayMusic);
        if (RecorderCore.isSupportBeautify() && mEnableBeauty) {
            mTemplateHandler.setEnabled(9, true);
        } else {
            mTemplateHandler.setEnabled(9, false);
        }
        mTemplateHandler.setListener(new RecorderTempHandler.OnTemplateListener() {

            // Time of the last accepted press; another press within 1000 ms is ignored, and
            // ACTION_UP measures the hold length from it.
            private long lastPressTime;

            @Override
            public void onRecorder(MotionEvent event) {
                // ACTION_DOWN toggles recording in video mode. ACTION_UP takes the picture in
                // photo mode, or stops recording when the button was held longer than the
                // long-press timeout, so a quick tap leaves recording running while a hold records
                // only until release.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (bSelectPhoto)
                            return;
                        if (SystemClock.uptimeMillis() - lastPressTime < 1000) {
                            return;
                        }
                        lastPressTime = SystemClock.uptimeMillis();
                        mEven = 1;
                        onRecordButtonClick();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (bSelectPhoto) {
                            VirtualVideo.Size size = DeviceUtils.getRecordSize(false);
                            RecorderCore.shotPicture(true, StoragePaths.newImagePath(mIsSaveToAlbum), size.width, size.height, 100);
                        } else {
                            long pressTime = SystemClock.uptimeMillis() - lastPressTime;
                            if (pressTime > ViewConfiguration.getLongPressTimeout()) { //超过长按时长才停止
                                if (mIsRecording)
                                    stopLiveOrRecordStream(false);
                            }
                        }
                        break;
                }
            }

            @Override
            public void onAlbum() {
                goToAlbum();
            }

            @Override
            public void onBack() {
                onBackPressed();
            }

            @Override
            public void onDeleteMusic() {


            }

            @Override
            public void onFilter() {
            }

            // Flips between full screen and square, updates the orientation lock, then clears
            // clips and totals before the camera layout is rebuilt for the new shape.
            @Override
            public void onFullScreen() {
                isFullScreen = !isFullScreen;
                onCheckLock(!isFullScreen);

                goPreviewByCameraSizeMode();
                onCameraPermissionGranted();
            }

            @Override
            public void onMusic() {
                onMusicYUN();
            }

            // Starts the countdown unless one is already running or recording is on; the first
            // tick is posted immediately rather than after a second.
            @Override
            public void onDelay() {
                if (m_bIsWaiting || mIsRecording)
                    return;
                m_bIsWaiting = true;
                setViewVisibility(R.id.waiting_text, true);
                mHandler.post(mRunnableWaiting);
                finishCountdown = false;
            }

            // Stores the flag as the capture position; only 2, which equals POSITION_PHOTO,
            // selects photo mode, and any other value means video.
            @Override
            public void onRecOrPhoto(int flag) {
                curPosition = flag;
                if (flag == 2)
                    bSelectPhoto = true;
                else
                    bSelectPhoto = false;
            }

            @Override
            public int onDelete() {
                return deleteVideo();
            }

            // Returns true when the camera in use after the switch is the rear one.
            @Override
            public boolean onSwitchCamera() {
                onSwitchCameraButtonClick();
                return !mIsFrontCamera;
            }

            @Override
            public void onSetting() {
                onConfigClick();
            }

            // The confirm button stops recording with auto edit, or saves right away when idle.
            @Override
            public void onSure() {
                onCloseOrPauseRecordClick();
            }

        });
        // sameStyle is also called from onActivityResult when request 102 comes back without an OK
        // result.
        mTemplateHandler.sameStyle();
        if (mAETemplateInfo != null) {
            mTemplateHandler.setAETemplateInfo(mAETemplateInfo);
        }
        mTemplateHandler.setEnabled(4, !mIsFrontCamera);
    }

    private void onConfigClick() {
        startActivityForResult(new Intent(this, RecorderConfigActivity.class), REQUEST_CONFIG);
    }

    /**
     * Reads configuration before setContentView, then closes early if same-style is requested
     * without template info. mUIType is fixed to 0 here, so the branch chooses full screen with
     * the configured orientation unless the JELLY_BEAN_MR2 check forces type 3. Camera setup waits
     * for onCameraPermissionGranted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        TAG = "RecorderActivity";
        CoreUtils.hideVirtualBar(this);
        super.onCreate(savedInstanceState);
        hasJben_MR2 = CoreUtils.hasJELLY_BEAN_MR2();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        RecorderCore.setPreviewCallBack(null);
        RecorderCore.setTextureCallBack(null);
        DownloadCache.getInstance().init(this);
        mCameraConfig = BaseSdkEntry.getSdkService().getCameraConfig();
        mEnableBeauty = mCameraConfig.enableBeauty;
        mEnableFrontMirror = mCameraConfig.enableFrontMirror;
        // Config values are seconds; videoMaxTime 15 becomes 15000 ms.
        mVideoMaxTime = mCameraConfig.videoMaxTime * 1000;
        mVideoMinTime = mCameraConfig.videoMinTime * 1000;
        mUIType = 0;
        mUseMultiShoot = mCameraConfig.useMultiShoot;
        mIsSaveToAlbum = mCameraConfig.isSaveToAlbum;
        if (mCameraConfig.dafaultRearCamera) {
            mIsFrontCamera = false;
        } else {
            mIsFrontCamera = true;
        }
        isFrontCamera = mIsFrontCamera;
        // OSD head and end lengths are converted to ms and clamped to 0..2000: 2.5 gives 2500, cut
        // to 2000, and -1 gives 0.
        osdHeader = Math.max(0, Math.min(2000, (int) (mCameraConfig.cameraOsdHeader * 1000)));
        osdEnd = Math.max(0, Math.min(2000, (int) (mCameraConfig.cameraOsdEnd * 1000)));
        trailerTime = osdEnd;
        setContentView(R.layout.veliteuisdk_activity_camera_templet);
        if (CoreUtils.hasIceCreamSandwich()) {
            TimeUtils.getRootView(this).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Any visibility value other than exactly hidden navigation hides the
                    // black-screen overlay.
                    if (visibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                        mLayoutBlackScreen.setVisibility(View.GONE);
                    }
                }
            });
        }
        mAETemplateInfo = getIntent().getParcelableExtra(PARAM_AE);
        isSameStyle = getIntent().getBooleanExtra(PARAM_AE_SAME_STYLE, false);

        // Same-style recording needs the template, so without it the activity closes before any
        // view is bound.
        if (mAETemplateInfo == null && isSameStyle) {
            finish();
            return;
        }
        initLayouts();
        mRecordOrientation = 0;
        if (mUIType == 0) {
            isFullScreen = true;
            mRecordOrientation = mCameraConfig.orientation;
        } else if (mUIType == 1) {
            isFullScreen = false;
            mRecordOrientation = mCameraConfig.orientation;
        } else if (mUIType == 2) {
            isFullScreen = false;
        } else if (mUIType == 3) {
            isFullScreen = true;
            mRecordOrientation = mCameraConfig.orientation;
        }
        if (!hasJben_MR2) {
            mUIType = 3;
            isFullScreen = true;
            mRecordOrientation = mCameraConfig.orientation;
        }
        checkPermission();
        goPreviewByCameraSizeMode();
        // Looked up again although initLayouts already bound it, then made visible.
        mTemplateCameraLayout = $(R.id.rl_template_camera);
        mTemplateCameraLayout.setVisibility(View.VISIBLE);

        // Only types 0, 1 and 3 enter, so the lock argument is true only for type 1; type 2 never
        // reaches the inner test.
        if (mUIType == 3
                || mUIType == 1
                || mUIType == 0) {
            onCheckLock(mUIType == 1 || mUIType == 2);
        }
    }

    /**
     * Drops pending countdown ticks and breaks the references from the overlay, touch view and
     * zoom handler back to this activity before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (mHandler != null && mRunnableWaiting != null) {
            mHandler.removeCallbacks(mRunnableWaiting);
        }
        if (mTemplateHandler != null) {
            mTemplateHandler.onDestroy();
            mTemplateHandler = null;
        }
        if (mGlTouchView != null) {
            mGlTouchView.setViewHandler(null);
            mGlTouchView.setZoomHandler(null);
            mGlTouchView = null;
        }
        m_hlrCameraZoom = null;
        glListener = null;
        iListener = null;
        if (mIvOpenCamAnimTop != null) {
            mIvOpenCamAnimTop.setImageResource(0);
            mIvOpenCamAnimTop = null;
        }
        if (mIvOpenCamAnimBottom != null) {
            mIvOpenCamAnimBottom.setImageResource(0);
            mIvOpenCamAnimBottom = null;
        }
        super.onDestroy();
        System.gc();
        System.runFinalization();
    }

    @Override
    public void onFlashModeClick() {
    }

    /**
     * Stops a running recording without auto edit, or pauses the overlay and stops the recorder
     * when idle; an unfinished countdown is cancelled and the overlay menu restored before
     * RecorderCore releases its resources.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mIsRecording) {
            stopLiveOrRecordStream(false);
        } else {
            if (mTemplateHandler != null) {
                mTemplateHandler.pause(true);
            }
            RecorderCore.stopRecord();
        }
        if (mHandler != null && mRunnableWaiting != null) {
            mHandler.removeCallbacks(mRunnableWaiting);
        }
        if (mTemplateHandler != null && mTemplateHandler.isOnBtnDelay && !finishCountdown) {
            finishWaitingRecord();
            mTemplateHandler.restoreMenu();
        }
        RecorderCore.clearAllResource();
        if (mTemplateHandler != null) {
            mTemplateHandler.onPause();
        }
    }

    @Override
    public void onSwitchCameraButtonClick() {
        RecorderCore.switchCamera();
        // The camera side is read back from RecorderCore after the switch rather than toggled
        // locally.
        mIsFrontCamera = RecorderCore.isFaceFront();
        checkFlashMode();
    }

    @Override
    public void checkFlashMode() {
        mIsFrontCamera = RecorderCore.isFaceFront();
    }

    /**
     * Orientation 0 leaves portrait at 0 degrees; 1 always calls onVerOHor(true), giving 0
     * degrees; any other value gives 0 when isCheck is true and 270 otherwise.
     */
    private void onCheckLock(boolean isCheck) {
        tempVideoOrientaion = 0;
        if (mRecordOrientation == 0) {
            // 竖屏
        } else if (mRecordOrientation == 1) {
            // 横屏
            onVerOHor(true);
        } else {
            // 横竖屏
            onVerOHor(isCheck);
        }
    }

    protected void onVerOHor(boolean isCheck) {
        setOrientationIndicator(isCheck ? VIDEO_OUT_ORIENTAION : 270);
    }

    protected void setOrientationIndicator(int degrees) {
        this.tempVideoOrientaion = degrees;
        RecorderCore.setOrientation(tempVideoOrientaion);
    }

    @Override
    public void setRecordSpeed(double value) {
        mRecordSpeed = value;
    }

    @Override
    public void setRecordVideoMaxTime(int value) {
        mVideoMaxTime = value;
    }

    /**
     * runOnUiThread runs the update at once on the UI thread and queues it from any other thread,
     * so mIsRecording may not yet be changed when this returns; onRecordEnd therefore clears the
     * flag directly as well.
     */
    private void setRecordingStatus(Boolean status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIsRecording = status;
                if (mStartTrailer) {
                    return;
                }
                checkFlashMode();
            }
        });
    }

    /**
     * 屏幕动画
     */
    private void startOpenCamGate() {
        // Plays the opening animation only once per preparation; the permission-failure paths
        // clear mCameraPrepared so a later prepare can play it again.
        if (mCameraPrepared)
            return;
        closeCameraFailedDialog();
        startOpenCamGateImp(mIvOpenCamAnimTop, mIvOpenCamAnimBottom, null);
        mCameraPrepared = true;
    }

    /**
     * 开始或停止录制视频
     */
    protected void onRecordButtonClick() {
        // Refuses both start and stop when the temp directory lacks space, showing a toast
        // instead.
        if (!StorageSpaceUtils.hasEnoughSpace(StoragePaths.getTempDir())) {
            onAutoToast("", getString(R.string.veliteuisdk_sd_not_enough_record));
            return;
        }
        if (!mIsRecording) {
            startLiveOrRecordStream();
        } else {
            stopLiveOrRecordStream(false);
        }

    }

    /**
     * Clears the deferred-reset flag and hides the black screen; the try covers mLayoutBlackScreen
     * being unbound when onCreate closed early.
     */
    @Override
    protected void onResume() {
        super.onResume();
        needPostRecycleCameraView = false;
        try {
            mLayoutBlackScreen.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mTemplateHandler != null) {
            mTemplateHandler.onResume();
        }
    }

    /**
     * Unless the gate has finished, a recording in progress defers the recorder reset to
     * onRecordEnd through needPostRecycleCameraView, while an idle recorder is reset now;
     * mIsRecording is cleared in every case.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!isFinish) {
            if (permissionGranted) {
                if (mIsRecording) {
                    needPostRecycleCameraView = true;
                } else {
                    needPostRecycleCameraView = false;
                    RecorderCore.resetPrepared();
                }
            }
        }
        mIsRecording = false;
        if (mHandler != null && mRunnableWaiting != null) {
            mHandler.removeCallbacks(mRunnableWaiting);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the system UI visibility flags each time the window regains focus on KitKat
        // and later.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    /**
     * While recording in video mode it refuses to stop before the minimum length; a stop here
     * passes autoEdit true, so onRecordEnd continues to gotoEdit. When idle it goes straight to
     * gotoEdit.
     */
    private void onCloseOrPauseRecordClick() {
        Log.d(TAG, "mIsRecording===>" + mIsRecording);
        if (mIsRecording) {
            if (curPosition == POSITION_REC && !bSelectPhoto && isInMin()) {
                onAutoToast("", getString(R.string.veliteuisdk_camera_min_limit_text, String.valueOf(mVideoMinTime / 1000)));
                return;
            }
            stopLiveOrRecordStream(true);
        } else {
            gotoEdit();
        }
    }

    /**
     * True while the live total is below the minimum in video mode. When min and max lie within
     * 800 ms of each other, the minimum is relaxed by 500 ms: min 10000 and max 10500 differ by
     * 500, so 9500 ms already passes. A minimum of 0 never blocks.
     */
    private boolean isInMin() {
        if (curPosition == POSITION_REC) {
            if (mVideoMinTime == 0) {
                return false;
            }
            if (mVideoMaxTime > 0 && Math.abs(mVideoMinTime - mVideoMaxTime) < 800) {
                return mCurrentTotalTime >= (mVideoMinTime - 500) ? false : true;
            } else {
                return mCurrentTotalTime >= mVideoMinTime ? false : true;
            }
        }
        return false;
    }

    /**
     * Merges several clips into a new temp file. On success the clip files are deleted and the
     * merged file goes to the gallery; on failure every clip file except the first is deleted.
     * Both outcomes end in resetVideo, so the activity stays open for more shots.
     */
    private void onMultiShootVideoSave() {
        mLocalSaveFileName = StoragePaths.getTempVideoPath();
        fastExport(new ExportCallback() {
            @Override
            public void onExportResult(int resultCode) {
                DialogUtils.dismissLoading();
                if (resultCode >= VirtualVideo.RESULT_SUCCESS) {
                    for (MediaObject m : mRecordVideoList) {
                        TimeUtils.deleteFile(m.getMediaPath());
                    }
                    if (!TextUtils.isEmpty(mLocalSaveFileName)) {
                        mLocalSaveFileName = doSaveAlbum(mLocalSaveFileName);
                        onAutoToast("", getString(R.string.veliteuisdk_video_save_success));
                    } else {
                        onAutoToast("", getString(R.string.veliteuisdk_video_save_failed));
                    }
                } else {
                    for (MediaObject m : mRecordVideoList) {
                        if (!m.equals(mRecordVideoList.get(0)))
                            TimeUtils.deleteFile(m.getMediaPath());
                    }
                }
                resetVideo();
            }
        });
    }

    /**
     * For a template recording with music, each clip's audio is muted and the template music
     * passed in, so the output carries only that track; otherwise clips keep their own sound. The
     * output path is mLocalSaveFileName, so callers set it first, and the loading dialog shown at
     * start is dismissed by each callback.
     */
    private void fastExport(ExportCallback callback) {
        List<Music> musicList = null;
        if (mTemplateHandler.isTemplateRecord()) {
            if (mTemplateHandler.getMusic() != null) {
                for (MediaObject item : mRecordVideoList) {
                    item.setAudioMute(true);
                }
                musicList = Arrays.asList(mTemplateHandler.getMusic());
            }
        }
        ExportUtils.fastExport(this, mRecordVideoList, musicList, mLocalSaveFileName,
                new ExportListener() {
                    @Override
                    public void onExportStart() {
                        DialogUtils.showLoading(RecorderTemplateActivity.this, null);
                    }

                    @Override
                    public boolean onExporting(int cur, int total) {

                        return true;
                    }

                    @Override
                    public void onExportEnd(int resultCode, int reserved1, String reserved2) {
                        if (callback != null)
                            callback.onExportResult(resultCode);
                    }
                });
    }

    /**
     * Fallback after a failed merge: without multi-shoot it returns the picture path and the first
     * clip's path as the result and finishes; with multi-shoot it behaves like the back key.
     */
    private void onSingleVideoSavedEndGoResultSizeBiggerFailed() {
        if (!mUseMultiShoot) {
            Intent intent = new Intent();
            intent.putExtra("intent_key_picture_path", mLocalSavePicName);
            intent.putExtra("intent_key_video_path", mRecordVideoList.get(0).getMediaPath());
            intent.putExtra("intent_key_use_mv_edit", false);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            onBackPressed();
        }
    }

    /**
     * Video mode has two guards before saving: the configured minimum, then a fixed floor of 800
     * ms shown to the user as 0.8 seconds. Photo mode skips both and saves at once.
     */
    private void gotoEdit() {
        if (curPosition == POSITION_REC && !bSelectPhoto && isInMin()) {
            onAutoToast("", getString(R.string.veliteuisdk_camera_min_limit_text, String.valueOf(mVideoMinTime / 1000)));
            return;
        }

        if (curPosition == POSITION_REC && mCurrentTotalTime < 800) {
            onAutoToast("", getString(R.string.veliteuisdk_camera_min_limit_text, String.valueOf(0.8)));
            return;
        }
        saveMedia();
    }

    /**
     * Chooses the save path by mode and clip count. Multi-shoot outside templates saves to the
     * gallery and stays open: one clip directly, several through a merge. Otherwise one clip is
     * returned as is unless template music must be mixed in, several clips are merged, and no
     * clips returns only the picture path.
     */
    private void saveMedia() {
        if (mUseMultiShoot && !mTemplateHandler.isTemplateRecord()) {
            if (mRecordVideoList.size() == 1) {
                mLocalSaveFileName = mRecordVideoList.get(0).getMediaPath();
                if (!TextUtils.isEmpty(mLocalSaveFileName)) {
                    try {
                        mLocalSaveFileName = doSaveAlbum(mLocalSaveFileName);
                        onAutoToast("", getString(R.string.veliteuisdk_video_save_success));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    onAutoToast("", getString(R.string.veliteuisdk_video_save_failed));
                }
                resetVideo();
            } else if (mRecordVideoList.size() > 1) {
                onMultiShootVideoSave();
            }
        } else {
            if (mRecordVideoList.size() == 1) {
                if (mTemplateHandler.isTemplateRecord() && mTemplateHandler.getMusic() != null) {
                    onSingleVideoSavedEndGoResultMore();
                } else {
                    onSingleVideoSavedEndGoResultSize1();
                }
            } else if (mRecordVideoList.size() > 1) {
                onSingleVideoSavedEndGoResultMore();
            } else {
                onSingleVideoSavedEndGoResultSize0();
            }
        }
    }

    /**
     * Clears the clip list, the committed total and the save name and resets the overlay; clip
     * files are not touched here, so callers delete or keep them beforehand.
     */
    private void resetVideo() {
        mLocalSaveFileName = "";
        mRecordVideoList.clear();
        mRecordTotalTime = 0;
        if (mTemplateHandler != null) {
            mTemplateHandler.resetUI();
        }
    }

    /**
     * Stops only when the clip in progress is longer than one second or the live total has reached
     * max minus 100 ms. With 3000 committed and a live 3800, a max of 3900 allows the stop while a
     * max of 10000 does not. With no max (0) the second test becomes at least -100, which any
     * non-negative total meets.
     */
    private void stopLiveOrRecordStream(boolean isAutoEdit) {
        if (mIsRecording) {
            if (mCurrentTotalTime - mRecordTotalTime > 1000 || mCurrentTotalTime >= (mVideoMaxTime - 100)) {
                iListener.setAutoEdit(isAutoEdit);
                RecorderCore.stopRecord();
                if (mTemplateHandler != null) {
                    mTemplateHandler.recorderPause();
                }
            }
        }
    }

    /**
     * Each clip is written to a fresh temp path kept in mLocalSaveFileName, which onRecordEnd
     * reads to measure and list the clip; a failure from startRecord is only logged and the
     * overlay still switches to recording.
     */
    private synchronized void startLiveOrRecordStream() {
        mLocalSaveFileName = StoragePaths.getTempVideoPath();
        RecorderCore.setOrientation(tempVideoOrientaion);

        try {
            RecorderCore.startRecord(mLocalSaveFileName, null, mRecordSpeed);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mTemplateHandler != null) {
            setViewVisibility(R.id.waiting_text, false);
            mTemplateHandler.recorderStart();
        }
    }

    /**
     * Appends the clip count after two spaces, so three clips show the formatted time followed by
     * "  3"; with no clips only the time is shown.
     */
    private void initScreenDuration(String recordTotalTime) {
        int size = mRecordVideoList.size();
        if (size > 0) {
            if (mTemplateHandler != null)
                mTemplateHandler.setScreenDuration(recordTotalTime + "  " + size);
        } else {
            if (mTemplateHandler != null)
                mTemplateHandler.setScreenDuration(recordTotalTime);
        }
    }

    /**
     * Receives RecorderCore events and updates the activity's clip list, totals, camera side and
     * navigation from them.
     */
    class RecorderCallback implements IRecorderCallBackShot {
        /**
         * Set by onRecordFailed so the following onRecordBegin does not set the recording flag
         * from RecorderCore's state.
         */
        private boolean skipNextBegin = false;
        private boolean autoEdit = true;

        public void setAutoEdit(boolean autoEdit) {
            this.autoEdit = autoEdit;
        }

        @Override
        public void onRecordBegin(int state, String fileName) {
            if (skipNextBegin) {
                skipNextBegin = false;
            } else {
                if (RecorderCore.isRecording()) {
                    setRecordingStatus(true);
                } else {
                    setRecordingStatus(false);
                }
            }

        }

        /**
         * Adds the finished clip when the reported percentage is at least 1 and its file has a
         * positive duration, then updates the totals. With autoEdit it continues to gotoEdit; in
         * full screen without it the recorder is given the committed time.
         */
        @Override
        public void onRecordEnd(int percentage, String fileName) {
            mIsRecording = false;
            if (needPostRecycleCameraView) {
                needPostRecycleCameraView = false;
                RecorderCore.resetPrepared();
            }
            // Full-screen clips are built through a scene and refresh the duration label; square
            // clips are plain MediaObjects and leave the label alone.
            if (isFullScreen) {
                if (percentage < 1) {
                    return;
                }

                VideoConfig item = new VideoConfig();
                // The clip length comes from the saved file, not from progress callbacks, so the
                // committed total matches what will be exported.
                int time = TimeUtils.toMillis(VirtualVideo.getMediaInfo(mLocalSaveFileName, item));
                if (time > 0) {
                    if (!mStartTrailer) {
                        mRecordTotalTime += time;
                    }
                    try {
                        MediaObject media = VirtualVideo.createScene().addMedia(mLocalSaveFileName);
                        mRecordVideoList.add(media);
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                    }
                }
                mCurrentTotalTime = mRecordTotalTime;
                if (!(mStartTrailer)) {
                    if (curPosition == POSITION_REC) {
                        if (mVideoMaxTime != 0) {
                            initScreenDuration(TimeUtils.formatDuration(mRecordTotalTime, false, true));
                        } else {
                            initScreenDuration(TimeUtils.formatDuration(mRecordTotalTime, true, false));
                        }
                    } else {
                        initScreenDuration(TimeUtils.formatDuration(mRecordTotalTime, true, false));
                    }
                }
                setRecordingStatus(false);
                if (autoEdit) {
                    gotoEdit();
                } else {
                    if (mTemplateHandler != null) {
                        RecorderCore.setRecordTime(mRecordTotalTime);
                    }
                }
            } else {
                if (percentage < 1){
                    setRecordingStatus(false);
                    return;
                }

                VideoConfig item = new VideoConfig();
                long time = TimeUtils.toMillis(VirtualVideo.getMediaInfo(mLocalSaveFileName, item));
                if (time <= 0) {
                    setRecordingStatus(false);
                    return;
                }

                if (!(mStartTrailer)) {
                    mRecordTotalTime += time;
                    mCurrentTotalTime = mRecordTotalTime;
                }

                try {
                    mRecordVideoList
                            .add(new MediaObject(mLocalSaveFileName));
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
                if (!(mStartTrailer)) {
                    setRecordingStatus(false);
                }
                if (autoEdit) {
                    gotoEdit();
                }
            }
        }

        /**
         * Clears recording state and the save name; both branches make the same call.
         */
        @Override
        public void onPermissionFailed(int type, String fileName) {
            mIsRecording = false;
            if (isFullScreen) {
                setRecordingStatus(false);
            } else {
                setRecordingStatus(false);
            }
            mLocalSaveFileName = null;
        }

        /**
         * Shows a specific toast for codes -3 and -16 only; any other failure code just resets the
         * state and the save name.
         */
        @Override
        public void onRecordFailed(int type, String fileName) {
            mIsRecording = false;
            skipNextBegin = true;
            if (type == -3) {
                onAutoToast(getString(R.string.veliteuisdk_dialog_tips),
                        getString(R.string.veliteuisdk_permission_audio_error_p_allow));
            } else if (type == -16) {
                onAutoToast(getString(R.string.veliteuisdk_dialog_tips),
                        getString(R.string.veliteuisdk_error_code, type));
            }
            setRecordingStatus(false);
            mLocalSaveFileName = null;
        }

        /**
         * On state 1 it reads the camera side, selects beauty, plays the opening gate and loads
         * the template into the overlay; on -2 it clears mCameraPrepared and reports a camera
         * permission failure.
         */
        @Override
        public void onPrepared(int state, String fileName) {
            if (state == 1) {
                mIsFrontCamera = RecorderCore.isFaceFront();
                if (mTemplateHandler != null) {
                    mTemplateHandler.selectBeauty(true);
                }
                startOpenCamGate();
                mTemplateHandler.initAETemp();
                mTemplateHandler.setEnabled(4, !RecorderCore.isFaceFront());
            } else if (state == -2) {
                mCameraPrepared = false;
                onCameraPermissionFailed();
            }
        }

        /**
         * Plays the shutter sound; in multi-shoot mode the picture goes to the gallery and the
         * screen stays open, otherwise its path is kept and gotoEdit runs, which skips the time
         * checks in photo mode.
         */
        @Override
        public void onScreenShot(int i, String s) {
            shootSound();
            if (mUseMultiShoot) {
                insertPicToGallery(s);
            } else {
                if (mIsSaveToAlbum) {
                    insertPicToGallery(s);
                }
                mLocalSavePicName = s;
                gotoEdit();
            }
        }

        /**
         * currentTime is taken as the length of the clip in progress, so the live total is
         * committed plus current, e.g. 4000 plus 2500 gives 6500. In video mode, going past a
         * nonzero max while recording triggers the same stop-and-edit as the confirm button.
         */
        @Override
        public void onGetRecordStatus(int currentTime, int totalTime, int i2) {
            if (mStartTrailer) {
                if ((currentTime) > trailerTime || (currentTime > osdEnd)) {
                    onCloseOrPauseRecordClick();
                }
                return;
            }
            int mCurrentDuration = mRecordTotalTime + currentTime;

            if (mTemplateHandler != null) {
                mTemplateHandler.setSceenDuration(mCurrentDuration);
            }
            if (curPosition == POSITION_REC) {
                if (mVideoMaxTime != 0 && mIsRecording && mCurrentDuration > mVideoMaxTime) {
                    onCloseOrPauseRecordClick();
                    return;

                }
            }
            mCurrentTotalTime = mRecordTotalTime + currentTime;
            initScreenDuration(TimeUtils.formatDuration(mCurrentTotalTime, true, false));
        }

        /**
         * State -2 is handled as in onPrepared; any state of 1 or more refreshes the camera side.
         */
        @Override
        public void onCamera(int state, String fileName) {
            if (state == -2) {
                mCameraPrepared = false;
                onCameraPermissionFailed();
            } else if (state >= 1) {
                mIsFrontCamera = RecorderCore.isFaceFront();
            }
        }

    }

    /**
     * Insets the recorder container top and bottom by the navigation bar height only when that
     * height exceeds 80 pixels; smaller or absent bars give zero margins.
     */
    private void setMargins() {
        int height = getNavigationBarHeights(this);
        // 获取需要变更的View
        View view = findViewById(R.id.fl_recorder);
        // 获取view的布局参数
        ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (height > 80) {
            lParams.topMargin = height;
            lParams.bottomMargin = height;
        } else {
            lParams.topMargin = 0;
            lParams.bottomMargin = 0;
        }

        // 设置给view
        view.setLayoutParams(lParams);
    }

    /**
     * Returns 0 unless the device has a virtual bar, it is currently shown, and the platform
     * dimension navigation_bar_height exists.
     */
    private int getNavigationBarHeights(Context mContext) {
        int result = 0;
        boolean isVirtualBar = CoreUtils.checkDeviceVirtualBar(mContext);
        if (isVirtualBar) {
            boolean hasMenuKey = isNavigationBarShow();
            if (hasMenuKey) {
                Resources resources = mContext.getResources();
                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    result = resources.getDimensionPixelSize(resourceId);
                }
            }
        }
        return result;
    }

    /**
     * On API 17 and later a bar is assumed when the real display height differs from the usable
     * height; earlier, when the device has neither a permanent menu key nor a back key.
     */
    private boolean isNavigationBarShow() {
        boolean hasBackKey = false;
        boolean hasMenuKey = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            hasMenuKey = realSize.y != size.y;
        } else {
            hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            hasMenuKey = !hasMenuKey && !hasBackKey;
        }
        return hasMenuKey;
    }

    /**
     * 将视频保存到相册
     *
     * @param path 视频路径
     * @return <br/>
     * 保存后的路径，失败时返回原路径
     */
    private String doSaveAlbum(String path) {
        // A null or empty path skips the gallery insert and is returned unchanged.
        if (!TextUtils.isEmpty(path)) {
            try {
                path = TimeUtils.insertToGallery(this, path);
            } catch (Exception e) {
            }
        }
        return path;

    }

    /**
     * Unlike doSaveAlbum, exceptions from the insert propagate, and the success toast is shown
     * whenever the insert returns.
     */
    private String insertPicToGallery(String path) {
        path = TimeUtils.insertToGallery(this, path);
        onAutoToast("", getString(R.string.veliteuisdk_photo_save_success));
        return path;

    }

    /**
     * Plays a click only when the notification stream volume is nonzero; the player releases
     * itself on completion, and any exception is swallowed.
     */
    public void shootSound() {
        try {
            AudioManager meng = (AudioManager) getSystemService(AUDIO_SERVICE);
            int volume = meng.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

            if (volume != 0) {
                MediaPlayer shootMP = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                if (shootMP != null) {
                    shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    shootMP.start();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancels an unfinished countdown first. With recorded time and the overlay's time label
     * visible it asks before leaving; otherwise it goes straight to onBack.
     */
    @Override
    public void onBackPressed() {
        if (m_bIsWaiting) {
            if (mTemplateHandler != null && mTemplateHandler.isOnBtnDelay && !finishCountdown) {
                finishWaitingRecord();
                mTemplateHandler.restoreMenu();
            }
        }
        if (mRecordTotalTime > 0 && mTemplateHandler != null && mTemplateHandler.mTvTime.getVisibility() == View.VISIBLE) {
            showExitDialog();
        } else {
            onBack();
        }
    }

    /**
     * Cancel discards through onBack. Confirm turns off the result, turns on album saving, starts
     * the merge export and then calls finish.
     */
    private void showExitDialog() {
        DialogUtils.showAlertDialog(this,
                getString(R.string.veliteuisdk_template_exit_tips),
                getString(R.string.veliteuisdk_template_exit_message),
                getString(R.string.veliteuisdk_cancel), new DialogInterface.OnClickListener() {//cancel click
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBack();
                    }
                }, getString(R.string.veliteuisdk_sure), new DialogInterface.OnClickListener() {//confirm click
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        isGotoEdit = false;
                        mIsSaveToAlbum = true;
                        export();
                        finish();

                    }
                }, false, null).show();
    }

    /**
     * Merges the clips into a new temp file; success goes through onSaveSucceed, failure deletes
     * every clip file except the first.
     */
    private void export() {
        mLocalSaveFileName = StoragePaths.getTempVideoPath();
        fastExport(new ExportCallback() {
            @Override
            public void onExportResult(int resultCode) {
                DialogUtils.dismissLoading();
                if (resultCode >= VirtualVideo.RESULT_SUCCESS) {
                    if (!TextUtils.isEmpty(mLocalSaveFileName)) {
                        onSaveSucceed();
                    }
                } else {
                    for (MediaObject m : mRecordVideoList) {
                        if (!m.equals(mRecordVideoList.get(0)))
                            TimeUtils.deleteFile(m.getMediaPath());
                    }
                }
            }
        });
    }

    /**
     * Back while recording only stops the clip. Otherwise the overlay may consume it; if not, the
     * clip files and save file are deleted on a pool thread and the activity closes.
     */
    private void onBack() {
        if (RecorderCore.isRecording()) {
            stopLiveOrRecordStream(false);
            return;
        }

        if (mTemplateHandler != null && mTemplateHandler.onBack()) {
            return;
        }

        stopLiveOrRecordStream(false);

        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                for (MediaObject m : mRecordVideoList) {
                    TimeUtils.deleteFile(m.getMediaPath());
                }
                TimeUtils.deleteFile(mLocalSaveFileName);
            }
        });
        finish();

    }

    public void changeFilterType(int what, int extra) {
    }

    /**
     * A null lookup or one with id 0 turns the overlay's filter indicator off; the lookup takes
     * its default strength from the overlay, and its file path, or null to clear, goes to
     * RecorderCore.
     */
    @Override
    public void changeFilterLookup(VisualFilterConfig filterLookup, int strength, final String reserved) {
        if (mTemplateHandler != null) {
            mTemplateHandler.setFilterEnabled(filterLookup != null && filterLookup.getId() != 0);
            if (filterLookup != null)
                filterLookup.setDefaultValue(mTemplateHandler.getFilterValue());
        }
        RecorderCore.setLookupFilter(filterLookup != null ? filterLookup.getFilterFilePath() : null);

    }


    /**
     * Without the flag, closing goes through finishCamGate, which may keep the activity open after
     * a template preview.
     */
    @Override
    public void finish() {
        if (mFinishWithoutGate) {
            super.finish();
            DownloadCache.getInstance().release();
            return;
        }
        finishCamGate();
    }

    /**
     * An OK album result returns its data and closes without the gate. From the preview, value 88
     * closes, 89 saves the returned path to the gallery and sets it as the result, and no data
     * restarts recording. Request 102 turns each returned media into its own scene and opens the
     * editor. Result code 1 from any request closes without the gate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CONFIG) {
            } else if (requestCode == ALBUM_REQUEST_CODE) {
                setResult(RESULT_OK, data);
                mFinishWithoutGate = true;
                finish();
            }
            else if (requestCode == RECORDER_PREVIEW) {
                if (data != null) {
                    if (data.getIntExtra("value", 0) == 88) {
                        finish();
                    } else if (data.getIntExtra("value", 0) == 89) {
                        mLocalSaveFileName = data.getStringExtra("path");
                        mTempEdit = false;
                        isGotoEdit = true;
                        mIsSaveToAlbum = true;
                        if (mIsSaveToAlbum) {
                            mLocalSaveFileName = doSaveAlbum(mLocalSaveFileName);
                        }
                        if (isGotoEdit) {
                            Intent intent = new Intent();
                            intent.putExtra("intent_key_picture_path", mLocalSavePicName);
                            intent.putExtra("intent_key_video_path", mLocalSaveFileName);
                            intent.putExtra("intent_key_use_mv_edit", false);
                            setResult(RESULT_OK, intent);
                        }
                        finishCamGate();

                    }
                } else {
                    // No data: clears clips and the label and forces a new full-screen prepare.
                    mRecordVideoList.clear();
                    mRecordTotalTime = 0;
                    mTemplateHandler.setScreenDuration(" 00:00:00 ");
                    mRecordPrepared = false;
                    onInitializeScreenRecorder();
                }
            }
            else if (requestCode == 102) {
                ArrayList<MediaObject> medias = data.getParcelableArrayListExtra("extra_media_list");
                ArrayList<Scene> tempList = new ArrayList<>();
                for (int i = 0, len = medias.size(); i < len; i++) {
                    MediaObject obj = medias.get(i);
                    Scene scene = VirtualVideo.createScene();
                    scene.addMedia(obj);
                    tempList.add(scene);
                }
                EditLauncher.launch(this, tempList, 10);
                finish();
            }
        } else if (resultCode == 1) {
            mFinishWithoutGate = true;
            finish();
        } else if (requestCode == 102) {
            mTemplateHandler.sameStyle();
        } else if (requestCode == 10) {
            finish();
        }
    }

    /**
     * 跳转到预览页面或返回录制结果
     */
    private void onSaveSucceed() {
        // Three outcomes: multi-shoot outside templates only logs; a template recording not yet
        // previewed opens RecorderPreviewActivity and sets mTempEdit, so the finishCamGate call
        // that follows resets the recorder instead of closing; anything else optionally saves to
        // the gallery and sets the result intent. It never finishes the activity itself.
        if (mUseMultiShoot && !mTemplateHandler.isTemplateRecord()) {
            Log.e(TAG, "onSaveSucceed: " + mLocalSaveFileName);
        } else if (mTemplateHandler != null && !mTempEdit && mTemplateHandler.isTemplateRecord()
                && !TextUtils.isEmpty(mLocalSaveFileName) && isGotoEdit) {
            mTemplateHandler.resetUI();
            Intent intent = new Intent(this, RecorderPreviewActivity.class);
            intent.putExtra("PATH", mLocalSaveFileName);
            startActivityForResult(intent, RECORDER_PREVIEW);
            mTempEdit = true;
        } else {
            mTempEdit = false;
            if (mIsSaveToAlbum) {
                mLocalSaveFileName = doSaveAlbum(mLocalSaveFileName);
            }
            if (isGotoEdit) {
                Intent intent = new Intent();
                intent.putExtra("intent_key_picture_path", mLocalSavePicName);
                intent.putExtra("intent_key_video_path", mLocalSaveFileName);
                intent.putExtra("intent_key_use_mv_edit", false);
                setResult(RESULT_OK, intent);
            }
        }
    }

    /**
     * No clips, as after a photo: returns only the picture path.
     */
    private void onSingleVideoSavedEndGoResultSize0() {
        if (!mUseMultiShoot) {
            Intent intent = new Intent();
            intent.putExtra("intent_key_picture_path", mLocalSavePicName);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            onBackPressed();
        }
    }

    /**
     * The single clip's own file becomes the result without a merge, then finishCamGate decides
     * whether to close.
     */
    private void onSingleVideoSavedEndGoResultSize1() {
        mLocalSaveFileName = mRecordVideoList.get(0).getMediaPath();
        if (!TextUtils.isEmpty(mLocalSaveFileName)) {
            onSaveSucceed();
        }
        finishCamGate();
    }

    /**
     * Used for several clips, or for one clip that needs template music; on success the clip files
     * are deleted because the merged file replaces them.
     */
    private void onSingleVideoSavedEndGoResultMore() {
        mLocalSaveFileName = StoragePaths.getTempVideoPath();
        fastExport(new ExportCallback() {
            @Override
            public void onExportResult(int resultCode) {
                DialogUtils.dismissLoading();
                if (resultCode >= VirtualVideo.RESULT_SUCCESS) {
                    for (MediaObject m : mRecordVideoList) {
                        TimeUtils.deleteFile(m.getMediaPath());
                    }
                    if (!TextUtils.isEmpty(mLocalSaveFileName)) {
                        onSaveSucceed();
                    }
                    finishCamGate();
                } else {
                    onSingleVideoSavedEndGoResultSizeBiggerFailed();
                }

            }
        });
    }

    /**
     * Clears clips and counters and rereads beauty support; clip files already written stay on
     * disk.
     */
    private void goPreviewByCameraSizeMode() {
        mRecordTotalTime = 0;
        mEven = 0;
        mRecordVideoList.clear();
        mIsRecording = false;
        mCanBeauty = RecorderCore.isBeautyEnabled();

    }

    /**
     * Only single tap does anything: it focuses the rear camera at the tap point.
     */
    private GlTouchView.TouchListener glListener = new GlTouchView.TouchListener() {

        @Override
        public void onSingleTap(MotionEvent e) {
            // 前置摄像头不对焦
            if (!RecorderCore.isFaceFront()) {
                RecorderCore.cameraFocus((int) e.getX(), (int) e.getY(), null);
            }
        }

        @Override
        public void onLongPressStart() {

        }

        @Override
        public void onSwipeStart() {

        }

        @Override
        public void onSwipeEnd() {

        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public void onSwipeChange(boolean isCameraSwipe, double percentX) {
        }


        @Override
        public void onZoomStart() {
        }

        @Override
        public void onZoomChange(boolean isRealMove, double incrementScale) {
        }


        @Override
        public void onPinchChange(boolean isRealMove, double incrementScale) {
        }
    };

    /**
     * Opens the music picker with the camera config's cloud URLs and authorization when its music
     * URL is set, otherwise with the UI config's URL and no authorization.
     */
    private void onMusicYUN() {
        MoreMusicPicker.getInstance().init(this);
        //more music
        if (!TextUtils.isEmpty(mCameraConfig.cloudMusicUrl)) {
            MoreMusicActivity.start(this, true, mCameraConfig.cloudMusicTypeUrl, mCameraConfig.cloudMusicUrl, mCameraConfig.mCloudAuthorizationInfo);
        } else {
            MoreMusicActivity.start(this, false, "", BaseSdkEntry.getSdkService().getUIConfig().cloudMusicUrl, null);
        }
    }

    /**
     * 启动模板录制页面
     *
     * @param context     必须是Activity
     * @param isSameStyle 是否拍同款
     */
    public static void gotoRecorderTemplate(final Context context, AETemplateInfo ae_Info,
                                            ArrayList<MediaObject> ae_Info_media, boolean ae_enabled_repeat, final boolean isSameStyle, final int requestCode) {
        // The context is cast to Activity to start for a result, so any other Context type throws
        // ClassCastException.
        Intent intent = new Intent(context, RecorderTemplateActivity.class);
        intent.putExtra(PARAM_AE, ae_Info);
        intent.putExtra(PARAM_AE_MEDIA, ae_Info_media);
        intent.putExtra(PARAM_AE_ENABLED_REPEAT, ae_enabled_repeat);
        intent.putExtra(PARAM_AE_SAME_STYLE, isSameStyle);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

}
