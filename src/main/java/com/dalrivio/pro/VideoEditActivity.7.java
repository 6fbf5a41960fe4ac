package com.dalrivio.pro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alvaza.AlvaZa;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.Transition;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionLiteObject;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.pro.api.SdkEntry;
import com.dalrivio.pro.api.VEAPI;
import com.dalrivio.pro.scene.SceneEditor;
import com.dalrivio.pro.fragment.VideoEditFragment;
import com.dalrivio.publik.BaseExportActivity;
import com.dalrivio.publik.EditDataHolder;
import com.dalrivio.publik.EditorCallback2;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.cache.DownloadCache;
import com.dalrivio.publik.cache.EffectRepository;
import com.dalrivio.publik.fragment.AlphaFragment;
import com.dalrivio.publik.fragment.AudioFragment;
import com.dalrivio.publik.fragment.BackgroundNewFragment;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.fragment.BeautyFragment;
import com.dalrivio.publik.fragment.ClipeditVolumeFragment;
import com.dalrivio.publik.fragment.CollageFragment;
import com.dalrivio.publik.fragment.CutoutFragment;
import com.dalrivio.publik.fragment.EffectFreezeFragment;
import com.dalrivio.publik.fragment.EffectsFragment;
import com.dalrivio.publik.fragment.FilterConfigFragment;
import com.dalrivio.publik.fragment.FilterFragmentLookup;
import com.dalrivio.publik.fragment.GraffitiFragment;
import com.dalrivio.publik.fragment.MVFragment;
import com.dalrivio.publik.fragment.MaskFragment;
import com.dalrivio.publik.fragment.MixedModeFragment;
import com.dalrivio.publik.fragment.MusicEffectFragment;
import com.dalrivio.publik.fragment.MusicFragmentEx;
import com.dalrivio.publik.fragment.MusicManyFragment;
import com.dalrivio.publik.fragment.OSDFragment;
import com.dalrivio.publik.fragment.PreviewMenuFragment;
import com.dalrivio.publik.fragment.ProportionFragment;
import com.dalrivio.publik.fragment.SoundFragment;
import com.dalrivio.publik.fragment.SpeedFragment;
import com.dalrivio.publik.fragment.StickerFragment;
import com.dalrivio.publik.fragment.SubtitleFragment;
import com.dalrivio.publik.fragment.TransitionFragment;
import com.dalrivio.publik.fragment.VolumeFragment;
import com.dalrivio.publik.fragment.WatermarkFragment;
import com.dalrivio.publik.fragment.callback.IndexListener;
import com.dalrivio.publik.listener.EffectEditorCallback;
import com.dalrivio.publik.listener.FragmentSwitchListener;
import com.dalrivio.publik.listener.IndexProvider;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.ShortVideoInfoImp;
import com.dalrivio.publik.ui.ColorpickerView;
import com.dalrivio.publik.ui.edit.ThumbNailLineGrop;
import com.dalrivio.publik.ui.widgets.TimeHorizontalScrollView;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.DisplayConfig;
import com.dalrivio.publik.utils.EditParams;
import com.dalrivio.publik.utils.EditorConfig;
import com.dalrivio.publik.utils.FilterStateHolder;
import com.dalrivio.publik.utils.GraffitiListHolder;
import com.dalrivio.publik.utils.PlaybackStopper;
import com.dalrivio.publik.utils.SceneUtils;
import com.dalrivio.publik.utils.cache.BitmapCache;
import com.dalrivio.publik.widgets.TimelineScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面，显示时间线，视频，编辑功能按钮
 */
@SuppressLint("HandlerLeak")
public class VideoEditActivity extends BaseExportActivity implements VideoEditFragment.Callback, EditorCallback2,
        EditorHost, IndexListener, EffectEditorCallback, IndexProvider, Timeline, SceneProvider, EditorConfig {

    private SubtitleFragment subtitleFragment;
    private OSDFragment osdFragment;
    private VolumeFragment volumeFragment;
    private WatermarkFragment watermarkFragment;
    private CollageFragment collageFragment;
    private BeautyFragment beautyFragment;
    private ClipeditVolumeFragment clipVolumeFragment;
    private StickerFragment stickerFragment;
    private EffectsFragment effectsFragment;
    private EffectFreezeFragment effectFreezeFragment;
    private MusicFragmentEx musicFragment;
    private SoundFragment soundFragment;
    private MusicManyFragment musicManyFragment;
    private MusicEffectFragment musicEffectFragment;
    private MVFragment mvFragment;
    private AudioFragment audioFragment;
    private TransitionFragment transitionFragment;
    private ProportionFragment proportionFragment;
    private BackgroundNewFragment backgroundFragment;
    private VirtualVideoView videoView;
    private VirtualVideo virtualVideo;
    private FragmentSwitchListener fragmentSwitcher; //切换fragment
    private LinearLayout coverLayout;
    private ShortVideoInfoImp shortVideoInfo;
    /**
     * 编辑控件 底部menu frag
     */
    private VideoEditFragment videoEditFragment;
    private MediaObject currentMedia;
    private PreviewMenuFragment previewMenuFragment;
    private FilterConfigFragment filterConfigFragment;
    private AlphaFragment alphaFragment;
    private MixedModeFragment mixedModeFragment;
    private CutoutFragment cutoutFragment;
    private ColorpickerView colorPicker;
    private SpeedFragment speedFragment;
    private ViewGroup container;
    private VirtualVideo.Size videoSize;
    private Handler handler;
    private RelativeLayout editorBar;
    private ImageView bottomPlayButton;
    private boolean fullscreenMode; //true 全屏播放，  false 正常模式
    private RelativeLayout bottomLayout;
    private ImageView backgroundImage;
    private TextView timeText;
    private LinearLayout exportLayout;
    private FilterFragmentLookup lookupFragment;
    private ArrayList<Transition> transitions;
    private GraffitiFragment graffitiFragment;
    private BaseFragment currentFragment;
    private ThumbNailLineGrop thumbnailLine;
    private TimeHorizontalScrollView timeScrollView;
    private MaskFragment maskFragment;
    private PlaybackStopper playbackStopper;
    private VirtualVideo cachedVirtualVideo;
    private ArrayList<EffectInfo> effectInfos;
    private Bitmap snapshotBitmap;
    private PreviewFrameLayout previewFrame;
    /**
     * Holds the playback position saved in onPause. onResume sets it to -1 once used.
     */
    private float currentSeconds;
    /**
     * Holds whether playback was running when the activity paused.
     */
    private boolean isScrubbing;
    private ExtButton backButton;
    private ExtButton exportButton;
    private TextView titleText;
    private TextView bottomLabel;
    private final int requestCodeFirst;
    private final int requestCodeSecond;
    private final int requestCodeThird;
    private final int requestCodeFourth;
    private final int requestCodeFifth;
    private SceneEditor draftManager;
    private List<Scene> scenes;
    private boolean dirty;
    private SparseArray<EditorHost.Listener> listeners;
    private float proportion;
    private boolean hasInitialized; //初始化完成
    /**
     * The scene list that is restored when the freeze-effect edit is cancelled after scenes were
     * removed.
     */
    private ArrayList<Scene> insertedScenes;
    private boolean hasRemovedScene; //false 未删除场景   true 删除场景
    private int currentPosition;
    private boolean hasChanged;
    private ExportConfiguration exportConfig;
    private UIConfiguration uiConfig;
    private EditParams audioConfig;
    /**
     * A value of 1 makes a cancelled collage edit restore the clip filters from filterBackup.
     */
    private int editMode;
    private boolean isAutoPlay; // 自动播放
    private ArrayList<CollageInfo> collageInfos;
    private List<VisualFilterConfig> filterBackup;
    private int currentIndex; //当前场景的索引
    private int effectIndex;
    private List<CaptionLiteObject> captionList;
    private Handler delayHandler;//可延迟执行任务
    private boolean isExportRunning;
    /**
     * Holds a time in seconds, as derived in onEditCancel.
     */
    private float progressPosition;
    private TimelineScrollListener scrollListener;

    @Override
    public void onBackPressed() {
        // Leaving fullscreen takes priority over every other back action.
        if (fullscreenMode) {
            setFullscreen(false);
            return;
        }
        // A popped fragment back-stack entry consumes the press before any tab-specific handling.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return;
        }

        int checkId = videoEditFragment.getCheckedId();
        // The cover tab ignores back.
        if (checkId == R.id.rb_cover) {
            return;
        } else if (checkId == R.id.rb_graffiti) {
            graffitiFragment.onBackPressed();
            return;
        } else if (checkId == R.id.rb_word) {
            subtitleFragment.onBackPressed();
            return;
        } else if (checkId == R.id.rb_osd) {
            osdFragment.onCancel();
            return;
        } else if (checkId == R.id.rb_mosaic) {
            osdFragment.onCancel();
            return;
        } else if (checkId == R.id.rb_watermark) {
            watermarkFragment.onBackPressed();
            return;
        } else if (checkId == R.id.rb_collage) {
            if (previewMenuFragment != null) {
                // A result of 0 means the preview menu did not handle back, so the collage edit
                // itself is cancelled. A result of 1 means a sub-panel is open: it is closed by
                // its own handler and the menu returns to its first level. Any non-zero result
                // ends back handling here.
                int result = previewMenuFragment.onBackPressed();
                if (result != 0) {
                    if (result == 1) {
                        //根据子ID来做出相应操作
                        int subId = previewMenuFragment.getCheckedId();
                        if (subId == R.id.preview_cutout) {
                            cutoutFragment.onBackPressed();
                        } else if (subId == R.id.preview_alpha) {
                            alphaFragment.onBackPressed();
                        } else if (subId == R.id.preview_beauty) {
                            beautyFragment.onBackPressed();
                        } else if (subId == R.id.preview_volume) {
                            //音量
                            clipVolumeFragment.onBackPressed();
                        } else if (subId == R.id.preview_speed) {
                            speedFragment.onBackPressed();
                        } else if (subId == R.id.mask) {
                            maskFragment.onBackPressed();
                        } else if (subId == R.id.preview_toning) {
                            //tone
                            filterConfigFragment.onBackPressed();

                        } else if (subId == R.id.preview_mixed_mode) {
                            //混合模式
                            mixedModeFragment.onBackPressed();

                        } else if (subId == R.id.preview_filter) {
                            //滤镜
                            lookupFragment.onBackPressed();
                        }
                        //返回一级目录
                        previewMenuFragment.backToMenu();
                    }
                    return;
                }
            }
            collageFragment.onCancel();
            return;
        } else if (checkId == R.id.rb_sticker) {
            stickerFragment.onBackPressed();
            return;
        } else if (checkId == R.id.rb_effect) {
            int result = effectsFragment.onBackPressed();
            // A refresh is sent only for results other than 0 and -2.
            if (result != 0 && result != -2) {
                sendRefreshMessage(false);
            }
            return;
        } else if (checkId == R.id.preview_dg_effect) {
            int result = effectFreezeFragment.onBackPressed();
            if (result != 0) {
                // After scenes were removed while editing the freeze effect, the scene list is
                // restored from insertedScenes. The cached video is dropped so it gets rebuilt
                // from the restored list.
                if (hasRemovedScene) {
                    scenes.clear();
                    scenes.addAll(insertedScenes);
                    cachedVirtualVideo = null;
                }
                // A result of -2 skips the refresh, and a result of 0 means the fragment did
                // nothing.
                if (result != -2) {
                    sendRefreshMessage(false);
                }
            }
            return;
        } else if (checkId == R.id.rb_filter) {
            handler.obtainMessage(55).sendToTarget();
            return;

        } else if (checkId == R.id.rb_music) {
            onEditCancel();
            return;
        } else if (checkId == R.id.rb_sound) {
            soundFragment.onCancel();
            return;
        } else if (checkId == R.id.rb_volume || checkId == R.id.preview_volume) {
            effectIndex = -1;
            volumeFragment.onCancel();
            return;
        } else if (checkId == R.id.preview_sound_effect) {
            effectIndex = -1;
            musicEffectFragment.onBackPressed();
            return;
        } else if (checkId == R.id.rb_music_many) {
            musicManyFragment.onCancel();
            return;

        } else if (checkId == R.id.rb_proportion) {
            proportionFragment.onCancel();
            return;
        } else if (checkId == R.id.rb_background) {
            if (backgroundFragment != null) {
                backgroundFragment.onCancel();
                backgroundFragment = null;
            }
            return;
        } else if (checkId == R.id.rb_mv) {
            mvFragment.onCancel();
            return;
        } else if (checkId == R.id.rb_audio) {
            // A result of 0 means the audio fragment left back handling to the activity. Unsaved
            // changes then need a discard confirmation; otherwise the fragment exits at once.
            if (audioFragment.onBackPressed() == 0) {
                if (audioFragment.isChanged()) {
                    audioFragment.showDiscardDialog(new AudioFragment.DiscardListener() {
                        @Override
                        public void onDiscard() {
                            if (audioFragment != null) {
                                audioFragment.discardChanges();
                            }
                            restoreAudio();
                            // After discarding, the timeline goes back to the position saved in
                            // currentPosition.
                            timeScrollView.setProgress(currentPosition);
                        }
                    });
                } else {
                    //不做保存处理直接隐藏Fragment
                    audioFragment.exit();
                    showEditFragment();
                    refreshEditor();
                }
            }
            return;

        } else if (checkId == R.id.rb_voice) {
            if (videoEditFragment != null) {
                // This returns only when the bottom menu exists; otherwise control falls through
                // to the general handling below.
                videoEditFragment.switchMenu(2);
                return;
            }
        }

        // A non-zero result means the bottom menu consumed the press. Only a 0 reaches export.
        if (videoEditFragment.onBackPressed() != 0) {
            return;
        }
        exportVideo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TAG is assigned before super.onCreate so it is already set while the base class is
        // created.
        TAG = "VideoEditActivity";
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("param_create_short", false)) {
            SdkEntry.creatShortVideo(this, getIntent().getParcelableArrayListExtra("intent_extra_scene"));
        }

        exportConfig = SdkEntry.getSdkService().getExportConfig();
        uiConfig = SdkEntry.getSdkService().getUIConfig();
        // Without an initialized AlvaZa the editor cannot work, so the activity closes before any
        // layout is set.
        if (!AlvaZa.isInitialized()) {
            Log.e(TAG, "onCreate: AlvaZa not initialized!");
            finish();
            return;
        }

        hasChanged = true;


        EffectRepository.getInstance().register(this);
        DownloadCache.getInstance().register(this);
        //----初始化操作---
        shortVideoInfo = VEAPI.getInstance().getShortVideoInfo();
        // With no short-video info there is nothing to edit, so the activity finishes before
        // setContentView.
        if (shortVideoInfo == null) {
            finish();
            return;
        }


        setContentView(R.layout.vepro_activity_video_edit);
        // Runtime checks apply from M upward. The write permission is asked for only below Q, and
        // the read permission always. When anything is missing, initViews is deferred to
        // onRequestPermissionsResult; otherwise it runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            if (checkSelfPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!permissionsList.isEmpty()) {
                // Request code 1 must match the code checked in onRequestPermissionsResult, or
                // initViews will never run after the grant.
                requestPermissions(permissionsList.toArray(new
                                String[permissionsList.size()]),
                        1);
            } else {
                initViews();
            }
        } else {
            initViews();
        }


    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissDialog();
        // If initialization never completed, the views and handlers released below may never have
        // been set up, so only the superclass teardown runs. This covers an early finish in
        // onCreate and the wait for a permission result.
        if (!hasInitialized) {
            super.onDestroy();
            return;

        }
        // Pending message 23 is removed so it cannot run against views that are being released.
        delayHandler.removeMessages(23);
        timeScrollView.removeScrollListener(scrollListener);
        timeScrollView.setViewTouchListener(null);

        // The player is cleaned up and the virtual video released before super.onDestroy.
        if (videoView != null) {
            videoView.cleanUp();
            videoView = null;
        }

        if (virtualVideo != null) {
            virtualVideo.release();
            virtualVideo = null;
        }
        super.onDestroy();

        mvFragment = null;
        subtitleFragment = null;
        stickerFragment = null;
        effectsFragment = null;
        osdFragment = null;
        collageFragment = null;
        if (lookupFragment != null) {
            lookupFragment.recycle();
            lookupFragment = null;
        }
        musicFragment = null;
        musicEffectFragment = null;
        audioFragment = null;
        fragmentSwitcher = null;
        if (captionList != null) {
            captionList.clear();
            captionList = null;
        }
        if (collageInfos != null) {
            collageInfos.clear();
            collageInfos = null;
        }
        if (scenes != null) {
            scenes.clear();
            scenes = null;
        }
        if (effectInfos != null) {
            effectInfos.clear();
            effectInfos = null;
        }
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
        audioConfig = null;
        if (colorPicker != null) {
            colorPicker.recycle();
        }
        // The display scale is shared state, so it is reset to 1.0 for later screens.
        DisplayConfig.setScale(1.0F);
        releaseEditor();
        currentFragment = null;
        watermarkFragment = null;
        backgroundFragment = null;
        videoEditFragment = null;
        graffitiFragment = null;
        shortVideoInfo = null;
        if (insertedScenes != null) {
            insertedScenes.clear();
            insertedScenes = null;
        }
        if (filterBackup != null) {
            filterBackup.clear();
            filterBackup = null;
        }
        if (thumbnailLine != null) {
            thumbnailLine.recycle();
            thumbnailLine = null;
        }
        // The shared bitmap cache is cleared along with this editor.
        BitmapCache.getInstance().clear();

        mWatermarkHandler = null;
        recycleBitmap(snapshotBitmap);
        snapshotBitmap = null;


    }

    /**
     * 在activity暂停时   调用此方法停止播放视频
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            // The position and playing state are saved so onResume can restore them.
            currentSeconds = videoView.getCurrentPosition();
            isScrubbing = videoView.isPlaying();
            if (isScrubbing) {
                pausePlayback();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Any denied entry shows a toast and ends the activity, because the editor cannot start
        // without storage access.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    onToast(R.string.permission_external_storage_error);
                    finish();
                    return;
                } else {
                    initViews();
                }
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 在activity开始播放时   调用此方法重新播放视频
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The restore runs only once per isAutoPlay request, because the flag is cleared first.
        if (isAutoPlay) {
            isAutoPlay = false;
            if (videoView != null) {
                // A saved position above 0 is sought and then marked used with -1. Playback
                // resumes only if it was playing at pause and no export is running; otherwise the
                // video rewinds to 0.
                if (currentSeconds > 0) {
                    videoView.seekTo(currentSeconds);
                    currentSeconds = -1;
                    if (isScrubbing && !isExportRunning) {
                        play();
                    }
                } else {
                    videoView.seekTo(0);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playbackStopper != null) {
            playbackStopper.stop();
        }
    }

    /**
     * 窗口获得焦点时，按播放状态刷新播放按钮图标
     *
     * @param hasFocus 窗口是否获得焦点
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (videoView.isPlaying()) {
                backgroundImage.setImageResource(R.drawable.vepub_btn_edit_pause);
                bottomPlayButton.setImageResource(R.drawable.vepub_btn_edit_pause);
            } else {
                backgroundImage.setImageResource(R.drawable.vepub_btn_edit_play);
                bottomPlayButton.setImageResource(R.drawable.vepub_btn_edit_play);
            }
        }
    }

    @Override
    public boolean isMediaMute() {
        return audioConfig.isMediaMute();
    }


    /**
     * 编辑取消
     */
    @Override
    public void onEditCancel() {
        effectIndex = -1;
        int checkId = videoEditFragment.getCheckedId();

        if (checkId == R.id.rb_cover) {
            coverLayout.setVisibility(View.GONE);
            handler.obtainMessage(55).sendToTarget();
        } else if (checkId == R.id.rb_graffiti) {
            handler.obtainMessage(55).sendToTarget();
        } else if (checkId == R.id.rb_word) {
            refreshEditor();
        } else {
            if (checkId == R.id.rb_filter || checkId == R.id.preview_filter) {
                handler.obtainMessage(55).sendToTarget();
            } else if (checkId == R.id.rb_audio) {
                onBackPressed();
                return;
            } else if (checkId == R.id.rb_sticker) {
                // getSceneCount() is read here as milliseconds and divided down to seconds for
                // seekTo, while the scroll view takes the raw value. For example, 2500 becomes 2.5
                // for seekTo and stays 2500 for setProgress.
                progressPosition = (float) getSceneCount() / 1000;
                timeScrollView.setProgress(getSceneCount());
                seekTo(progressPosition);
                refreshEditor();
                return;
            } else if (checkId == R.id.rb_watermark) {
                handler.obtainMessage(55).sendToTarget();
                return;
            } else if (checkId == R.id.rb_collage) {
                // In edit mode 1, the clip's filters saved in filterBackup are put back on cancel.
                if (editMode == 1) {
                    try {
                        currentMedia.changeFilterList(filterBackup);
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                    }
                }
                finishCollageEdit();
                return;
            } else if (checkId == R.id.rb_volume) {
                // Cancelling volume edits resets the mix factor of every media in every scene to
                // the saved audio setting.
                for (Scene scene : scenes) {
                    List<MediaObject> items = scene.getAllMedia();
                    for (MediaObject item : items) {
                        item.setMixFactor(audioConfig.getMixFactor());
                    }
                }
            } else if (checkId == R.id.preview_volume) {
                volumeFragment = null;
                pausePlayback();
            } else if (checkId == R.id.preview_sound_effect) {
                musicEffectFragment = null;
            } else if (checkId == R.id.rb_background) {
                draftManager.setIndex(0);
            } else if (currentFragment == transitionFragment && transitionFragment != null) {
                // Transitions are restored by index, so transitions must hold at least as many
                // entries as scenes.
                for (int i = 0; i < scenes.size(); ++i) {
                    scenes.get(i).setTransition(transitions.get(i));
                }
                applyTransitions();
            }
            // This is reached by every branch in this block that did not return early.
            showEditFragment();
        }

        // Every path that did not return pauses playback and redraws the player.
        pausePlayback();
        videoView.refresh();
    }

    /**
     * 编辑完成
     */
    @Override
    public void onEditSure() {
        effectIndex = -1;

        int checkId = videoEditFragment.getCheckedId();
        if (checkId == R.id.rb_graffiti) {
            // Each edited list is copied into the short-video info before syncDraftToDb, so the
            // saved draft includes it.
            refreshEditor();
            VEAPI.getInstance().getShortVideoInfo().setGraffitiList(getAudioConfig().getGraffitiList());
            syncDraftToDb();
        } else if (checkId == R.id.rb_word) {
            refreshEditor();
            VEAPI.getInstance().getShortVideoInfo().setWordInfoList(EditDataHolder.getInstance().getWordInfoList());
            syncDraftToDb();
        } else if (checkId == R.id.rb_sticker) {
            refreshEditor();
            VEAPI.getInstance().getShortVideoInfo().setStickerList(EditDataHolder.getInstance().getStickerList());
            syncDraftToDb();
        } else if (checkId == R.id.rb_mosaic || checkId == R.id.rb_osd) {
            VEAPI.getInstance().getShortVideoInfo().setMOInfos(EditDataHolder.getInstance().getMOInfos());
            syncDraftToDb();

        } else if (checkId == R.id.rb_filter) {
            FilterStateHolder child = null;
            if (lookupFragment != null) {
                child = lookupFragment.getFilterState();
            }
            // When the lookup fragment has no filter state, the filter held by audioConfig is
            // applied to all scenes.
            if (child == null) {
                child = audioConfig;
            }
            draftManager.applyFilter(null, scenes, child.getFilterIndex(), child.getLookupConfig());
            VEAPI.getInstance().getShortVideoInfo().setFilterGroupId(child.getFilterSortId());
            VEAPI.getInstance().getShortVideoInfo().setFilter(child.getFilterIndex(), child.getLookupConfig());
            syncDraftToDb();
        } else if (checkId == R.id.preview_filter) {
            FilterStateHolder state = null;
            if (lookupFragment != null) {
                state = lookupFragment.getFilterState();
            }
            if (state != null) {
                draftManager.applyFilter(scenes.get(currentIndex), null, state.getFilterIndex(), state.getLookupConfig());
                // A per-clip filter becomes the project-wide filter only when there is a single
                // scene.
                if (scenes.size() == 1) {
                    VEAPI.getInstance().getShortVideoInfo().setFilterGroupId(state.getFilterSortId());
                    VEAPI.getInstance().getShortVideoInfo().setFilter(state.getFilterIndex(), state.getLookupConfig());
                }
            }
            syncDraftToDb();
        } else if (checkId == R.id.rb_audio) {
            // Audio, volume, watermark and collage return early and skip the showEditFragment and
            // pause at the end.
            applyAudioEdit();
            VEAPI.getInstance().getShortVideoInfo().setAudioInfos(EditDataHolder.getInstance().getAudioInfos());
            syncDraftToDb();
            return;
        } else if (checkId == R.id.rb_volume) {
            showEditFragment();
            syncDraftToDb();
            return;
        } else if (checkId == R.id.preview_volume) {
            pausePlayback();
            volumeFragment = null;
            showEditFragment();
            syncDraftToDb();
            return;
        } else if (checkId == R.id.preview_sound_effect) {
            pausePlayback();
            musicEffectFragment = null;
            showEditFragment();
            syncDraftToDb();
        } else if (checkId == R.id.rb_watermark) {
            handler.obtainMessage(55).sendToTarget();
            return;
        } else if (checkId == R.id.rb_collage) {
            if (lookupFragment != null) {
                lookupFragment.getFilterState();
            }
            finishCollageEdit();
            VEAPI.getInstance().getShortVideoInfo().setCollageInfos(EditDataHolder.getInstance().getCollageInfos());
            syncDraftToDb();
            return;
        } else if (checkId == R.id.rb_cover) {
            VEAPI.getInstance().getShortVideoInfo().setCoverCaption(audioConfig.getCoverCaption());
            syncDraftToDb();
            coverLayout.setVisibility(View.GONE);
        } else if (checkId == R.id.rb_proportion) {
            // The size is applied to each scene, and the video is rebuilt after each one.
            for (Scene scene : scenes) {
                SceneUtils.applySize(this, scene, videoView.getVideoWidth(), videoView.getVideoHeight());
                rebuildVideo(false);
            }
            VEAPI.getInstance().getShortVideoInfo().setProportion(proportion);
            syncDraftToDb();
            // currentPosition is in milliseconds, so it is divided by 1000 for seekTo, while the
            // scroll view takes it unchanged. For example, 3000 seeks to 3.0.
            videoView.seekTo((float) currentPosition / 1000);
            timeScrollView.setProgress(currentPosition);
        } else if (checkId == R.id.preview_transition_menu) {
            seekToTime((int) progressPosition);
        } else if (checkId == R.id.rb_background) {
            draftManager.setIndex(0);
        }

        showEditFragment();
        pausePlayback();
    }


    @Override
    public void onEditorChanged() {
    }


    @Override
    public VirtualVideoView getEditorView() {
        return videoView;
    }

    @Override
    public int getCurrentTime() {
        // The current time is taken from getSceneCount(), which onEditCancel treats as
        // milliseconds.
        return getSceneCount();
    }

    @Override
    public ArrayList<EffectInfo> getEffectInfos() {
        // The list is created lazily, so callers never get null.
        if (effectInfos == null) {
            effectInfos = new ArrayList<>();
        }
        return effectInfos;
    }

    @Override
    public VirtualVideo getEditorVideo() {
        return getExportVirtualVideo();
    }

    @Override
    public GraffitiListHolder getGraffitiHolder() {
        // This returns the same object as getAudioConfig().
        return getAudioConfig();
    }

    public void showExportButtons() {
        bottomLayout.setVisibility(View.VISIBLE);
        editorBar.setVisibility(View.VISIBLE);
        // Only the back icon is kept; the export button loses its icon and shows the export label.
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vepub_edit_back_button, 0, 0, 0);
        exportButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        exportButton.setText(R.string.export);
        exportLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onRefresh() {
        sendRefreshMessage(false);

    }
}
