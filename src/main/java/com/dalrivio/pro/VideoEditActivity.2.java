package com.dalrivio.pro;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.ui.ExtTextView;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.pro.api.VEAPI;
import com.dalrivio.pro.scene.SceneEditor;
import com.dalrivio.pro.fragment.VideoEditFragment;
import com.dalrivio.publik.BaseExportActivity;
import com.dalrivio.publik.EditorCallback2;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.cache.DownloadCache;
import com.dalrivio.publik.cache.FontManager;
import com.dalrivio.publik.cache.MoreMusicPicker;
import com.dalrivio.publik.cache.MusicSource;
import com.dalrivio.publik.cache.PlaybackCache;
import com.dalrivio.publik.cache.StickerManager;
import com.dalrivio.publik.manager.AudioEffectManager;
import com.dalrivio.publik.manager.ResourceCache;
import com.dalrivio.publik.manager.StickerStyleManager;
import com.dalrivio.publik.fragment.AudioFragment;
import com.dalrivio.publik.fragment.BackgroundNewFragment;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.fragment.ClipeditVolumeFragment;
import com.dalrivio.publik.fragment.EffectFreezeFragment;
import com.dalrivio.publik.fragment.EffectsFragment;
import com.dalrivio.publik.fragment.MVFragment;
import com.dalrivio.publik.fragment.MaskFragment;
import com.dalrivio.publik.fragment.MusicEffectFragment;
import com.dalrivio.publik.fragment.MusicFragmentEx;
import com.dalrivio.publik.fragment.MusicManyFragment;
import com.dalrivio.publik.fragment.OSDFragment;
import com.dalrivio.publik.fragment.ProportionFragment;
import com.dalrivio.publik.fragment.SoundFragment;
import com.dalrivio.publik.fragment.StickerFragment;
import com.dalrivio.publik.fragment.SubtitleFragment;
import com.dalrivio.publik.fragment.TransitionFragment;
import com.dalrivio.publik.fragment.callback.IndexListener;
import com.dalrivio.publik.listener.EffectEditorCallback;
import com.dalrivio.publik.listener.IndexProvider;
import com.dalrivio.publik.listener.PlaybackListener;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.ShortVideoInfoImp;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.ui.ColorpickerView;
import com.dalrivio.publik.ui.DragBorderLineView;
import com.dalrivio.publik.ui.ProgressView;
import com.dalrivio.publik.ui.edit.ThumbNailLineGrop;
import com.dalrivio.publik.utils.CollageUtils;
import com.dalrivio.publik.utils.DataCache;
import com.dalrivio.publik.utils.DeviceUtils;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.EditParams;
import com.dalrivio.publik.utils.EditorConfig;
import com.dalrivio.publik.utils.ParcelUtils;
import com.dalrivio.publik.utils.PlaybackConfig;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.cache.BitmapCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Main editing screen. It owns the scene list, the preview player and the menu fragments, and
 * keeps the duration in sync across the player, timeline, seek bar and stored short-video info.
 */
@SuppressLint("HandlerLeak")
public class VideoEditActivity extends BaseExportActivity implements VideoEditFragment.Callback, EditorCallback2, EditorHost, IndexListener, EffectEditorCallback, IndexProvider, PlaybackListener, SceneProvider, EditorConfig {

    /**
     * Message ids for delayHandler and handler. MSG_SCROLL_PROGRESS is removed and re-sent in
     * seekToPendingPosition.
     */
    private static final int MSG_SCROLL_PROGRESS = 23;
    private static final int MSG_REFRESH = 55;

    /**
     * Milliseconds: playback restarts this long before the target so the pending seek has room to
     * animate.
     */
    private static final int SEEK_ANIM_DURATION = 500;

    private final int inputWidth;
    private final int inputHeight;

    private SubtitleFragment subtitleFragment;
    private OSDFragment osdFragment;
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
    private ProgressView progressView;

    private VirtualVideoView videoView;
    private VirtualVideo virtualVideo;
    private Button draftButton;
    private LinearLayout coverLayout;
    private ImageView coverImage;
    private ShortVideoInfoImp shortVideoInfo;
    private VideoEditFragment videoEditFragment;
    private DragBorderLineView borderLineView;

    private int exportParamTwo;
    private int exportParamOne;
    private FrameLayout collageContainer;
    private ColorpickerView colorPicker;
    private FrameLayout fragmentContainer;
    private ViewGroup container, secondaryContainer;
    private PreviewFrameLayout playerContainer;//播放器容器
    private PreviewFrameLayout previewFrame;
    private VirtualVideo.Size videoSize;
    private Handler handler;

    private ImageView fullScreenButton, fullScreenButton2;//全屏 缩小全屏
    private RelativeLayout bottomLayout, editorBar;
    private View contentView;
    private LinearLayout addLayout;
    private ImageView backgroundImage;
    private ImageView addImage;
    private TextView timeText;
    private TextView durationText;
    private LinearLayout bottomLayout2;
    private int totalDuration;
    private BaseFragment currentFragment;
    private TextView curTimeText;//当前时间
    private TextView totalTimeText;//总时
    private SeekBar seekBar;
    private ThumbNailLineGrop thumbnailLine;

    private ImageView bottomPlayButton;

    private MaskFragment maskFragment;
    private ExtTextView maskButton;
    private float currentSeconds;
    private ExtButton backButton, exportButton;
    private TextView titleText;
    private TextView bottomLabel;

    private SceneEditor draftManager;
    private List<Scene> scenes;
    private List<Scene> backupScenes;
    private ArrayList<EffectInfo> effectList;
    private boolean modified;

    /**
     * Player listeners keyed by id. releaseEffects calls release on each one.
     */
    private SparseArray<EditorHost.PlayerListener> listeners;
    private boolean isEditShown;
    private float proportion;
    private boolean hasInitialized;
    private int currentPosition;
    private boolean hasChanged;
    private ExportConfiguration exportConfig;
    private UIConfiguration uiConfig;
    private EditParams audioConfig;
    private int onlyAlbumMode;
    private int currentIndexHint;
    private boolean isDraggingProgress;
    private float playerAspect;
    private boolean hasPendingSeek;
    private int animationOffset;
    private View.OnClickListener clickListener;
    private boolean customAlbum;
    private ArrayList<CollageInfo> collageInfos;
    private int currentIndex;
    private int effectIndex;
    private boolean isEditMode;
    private Handler delayHandler;
    private int seekProgress;
    private int secondarySeekIndex;
    private float progressPosition;

    private PlayerControl.PlayerListener playerListener;
    private ProgressView.Listener progressListener;
    private VideoEditFragment.Listener editFragmentListener;

    private ArrayList<EffectInfo> effectInfos;

    private void initViews() {
        // -1 marks a missing extra; only a positive value replaces the stored duration.
        int duration = getIntent().getIntExtra("extra_last_duration", -1);
        if (duration > 0) {//获取一个初始的时长
            shortVideoInfo.setDuration(TimeUtils.toSeconds(duration));
        }
        curTimeText = (TextView) $(R.id.tvCurTime);
        totalTimeText = (TextView) $(R.id.tvTotalTime);

        seekBar = (SeekBar) $(R.id.sbEditor);
        // This range holds only until updateDuration, which sets the max to the total duration in
        // ms. After that, progress is a time in ms, which is what seekToTime receives elsewhere.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean wasPlaying = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, so progress set from code does not loop back into a seek.
                if (fromUser) {
                    seekToTime(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Whether playback was running is remembered at touch start, so releasing the bar
                // resumes only a video the drag itself paused.
                wasPlaying = videoView.isPlaying();
                if (wasPlaying) {
                    wasPlaying = true;
                    videoView.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (wasPlaying) {
                    videoView.start();
                }
            }
        });
        container = (ViewGroup) $(R.id.galleryFragmentParent);
        secondaryContainer = (ViewGroup) $(R.id.soundFragmentParent);
        borderLineView = (DragBorderLineView) $(R.id.dblView);
        draftButton = (Button) $(R.id.btnDraft);


        if (uiConfig.isEnableDraft()) {
            draftButton.setVisibility(View.GONE);
            draftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchMode(false);
                }
            });
        } else {
            draftButton.setVisibility(View.GONE);
        }

        initEditorControls();
        initData();
        initTimeline();
    }

    private void initData() {
        proportion = shortVideoInfo.getCurProportion();
        effectInfos = shortVideoInfo.getEffectInfos();
        collageInfos = shortVideoInfo.getCollageInfos();

        draftManager.restoreFromDraft(this, shortVideoInfo, scenes, audioConfig);
        // Everything below, and scenes.get in showBackgroundFragment, assumes at least one scene.
        // finish() does not stop this method, so the return is needed.
        if (scenes == null || scenes.size() == 0) {
            onToast(R.string.no_media);
            finish();
            return;
        }
        onlyAlbumMode = getIntent().getIntExtra("only_album", 0);
        contentView = $(android.R.id.content);// 内容视图


        // Set before the singleton listeners are registered and the player views are built.
        hasInitialized = true;
        MusicSource.getInstance().addListener(this);
        StickerManager.getInstance().addListener(this);
        FontManager.getInstance().addListener(this);
        // 初始化播放速度配置
        PlaybackConfig.playbackRate = 1;
        initPlayerViews();
        // 计算并设置当前时间轴的时长
        int time;
        // A stored duration wins. Otherwise it is computed from the scenes and written back to the
        // shared info and the database, so later launches reuse it.
        if (shortVideoInfo.getDuration() > 0) {
            time = TimeUtils.toTimeMs(shortVideoInfo.getDuration());
        } else {
            time = draftManager.getTotalDuration(scenes);
            Timeline.getInstance().setCursorTime(time);
            VEAPI.getInstance().getShortVideoInfo().setDuration(MiscUtils.ms2s(time));
            VEAPI.getInstance().syncToDB();
        }
        // The timeline is trimmed to the duration before the cursor is placed at that same end
        // time.
        Timeline.getInstance().trimAfter(time);
        Timeline.getInstance().setCursorTime(time);
        totalDuration = time;
        audioConfig.setDuration(totalDuration);
        this.videoSize = new VirtualVideo.Size(0, 0);
        // With a stored aspect the size is derived from the preview's maximum edge. For example,
        // maxWH 1280 with aspect 1.78 gives 1280x719, and aspect 0.5625 gives 720x1280.
        this.playerAspect = shortVideoInfo.getPlayerAsp();
        // 计算输出视频的尺寸,确保播放器和视频尺寸比例一致
        if (this.playerAspect != 0) {
            // 使用预设的最大边尺寸作为基准
            int maxWH = videoView.getPreviewMaxWH();

            // 根据长宽比计算最终尺寸
            if (playerAspect > 1) {
                // 横屏模式:以宽度为基准
                videoSize.set(maxWH, (int) (maxWH / playerAspect));
            } else {
                // 竖屏模式:以高度为基准
                videoSize.set((int) (maxWH * playerAspect), maxWH);
            }
        } else {
            // 回退方案:根据媒体自动计算
            calcPreviewSize();
        }

        configurePreview();
        videoEditFragment = VideoEditFragment.newInstance(uiConfig);
        videoEditFragment.setWizardEnabled(uiConfig.isEnableWizard());
        videoEditFragment.setListener(editFragmentListener);
        changeFragment(R.id.fl_fragment_container, videoEditFragment);
        customAlbum = uiConfig.useCustomAlbum;
        audioConfig.setActive(true);
        // Disabled first, then reset.
        DeviceUtils.getInstance().setEnabled(false);
        DeviceUtils.reset();
        notifyListenersTime(audioConfig.getCurrentTime());
    }

    private void calcPreviewSize() {
        // playerAspect is read back from videoSize after the call, so the call's result sets the
        // aspect, not these seed values.
        videoSize.set(videoView.getPreviewMaxWH(), 0);
        VirtualVideo.getMediaObjectOutSize(scenes, proportion, videoSize);
        // Adding 0.0f forces float division. A zero height yields Infinity or NaN here rather than
        // an exception.
        playerAspect = videoSize.width / (videoSize.height + 0.0f);
    }

    private void releaseResources() {
        // The shared singleton caches are cleared only when the wizard is off. Playback rate,
        // editor views and collage state are reset in every case.
        if (uiConfig != null && !uiConfig.isEnableWizard()) {
            ResourceCache.getInstance().clear();

            StickerStyleManager.getInstance().clear();

            StoragePaths.deleteFilesWithPrefix("reverse");

            if (Timeline.getInstance() != null) {
                Timeline.getInstance().clearAll();
            }

            AudioEffectManager.release();

            MusicSource.getInstance().clear();

            StickerManager.getInstance().clear();

            FontManager.getInstance().release();

            PlaybackCache.getInstance().clear();

            Timeline.getInstance().setPreviewTime(0);

            DownloadCache.getInstance().clear();

            MoreMusicPicker.getInstance().clear();

            DataCache.getInstance().clear();

        }
        PlaybackConfig.playbackRate = 1;
        releaseEditorViews();
        CollageUtils.reset();
    }

    private void clearThumbnails() {
        thumbnailLine.refreshAll();
    }

    private void refreshEditor() {
        // Playback is paused before the refresh message is queued, so the handler refreshes a
        // stopped player.
        pausePlayback();
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    private void showLoadingDialog() {
        DialogUtils.showProgressDialog(VideoEditActivity.this, getString(R.string.isloading), false, null);
    }

    private void exportVideo() {
        // A non-null info whose type is not 1 switches mode. A null info or type 1 saves a draft
        // instead.
        if (VEAPI.getInstance().getShortVideoInfo() != null && VEAPI.getInstance().getShortVideoInfo().getVideoType() != 1) {
            switchMode(false);
        } else {
            saveDraft(false, false);
        }
    }


    private void initPlayerViews() {
        // 初始化缩略图缓存目录
        BitmapCache.getInstance().setCacheDir(StoragePaths.getThumbnailDir());
        playerContainer = (PreviewFrameLayout) $(R.id.rlPlayerContainer);

        titleText = (TextView) $(R.id.tvTitle);
        titleText.setText(R.string.video_edit);

        editorBar = (RelativeLayout) $(R.id.titlebar_layout);

        backButton = (ExtButton) $(R.id.btnLeft);
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vepub_public_menu_cancel, 0, 0, 0);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        backButton.setPadding(25, 0, 0, 0);

        exportButton = (ExtButton) $(R.id.btnRight);
        exportButton.setVisibility(View.VISIBLE);
        exportButton.setText(R.string.export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareExport();
                openExportPage();
            }
        });

        bottomLayout = (RelativeLayout) $(R.id.rlPlayerBottomMenu);
        fullScreenButton = (ImageView) $(R.id.ivFullScreen);
        fullScreenButton.setOnClickListener(clickListener);
        fullScreenButton2 = (ImageView) $(R.id.ivFullScreen2);
        fullScreenButton2.setOnClickListener(clickListener);
        bottomPlayButton = (ImageView) $(R.id.player);
        bottomPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        previewFrame = (PreviewFrameLayout) $(R.id.rlPreview);

        fragmentContainer = (FrameLayout) $(R.id.linear_words);

        progressView = (ProgressView) $(R.id.progressView);
        progressView.setScroll(true);
        progressView.setListener(progressListener);
        currentSeconds = -1;
        virtualVideo = new VirtualVideo();
        videoView = (VirtualVideoView) $(R.id.epvPreview);
        videoView.setOnPlaybackListener(playerListener);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.util.Log.e(TAG, "onClick: " + this);
                int checkedId = videoEditFragment.getCheckedId();
                // A tap on the preview toggles playback only when no menu is checked (-1) or the
                // music tab is checked.
                if (checkedId == -1 || checkedId == R.id.rb_music) {
                    togglePlay();
                }
            }
        });


        draftButton.setVisibility(uiConfig.isEnableDraft() ? View.GONE : View.GONE);

        timeText = (TextView) $(R.id.tv_progress);
        durationText = (TextView) $(R.id.tv_total_duration);
        backgroundImage = (ImageView) $(R.id.iv_player);
        bottomLayout2 = (LinearLayout) $(R.id.rl_thumbnail);
        addImage = (ImageView) $(R.id.iv_add);
        addLayout = (LinearLayout) $(R.id.ll_add);

        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding media is allowed only while the main edit menu is visible, and playback
                // is paused before the selector opens.
                if (videoEditFragment.isVisible()) {
                    pausePlayback();
                    openMediaSelector(true);
                }
            }
        });

        bottomLabel = (TextView) $(R.id.tv_zoom);
        collageContainer = (FrameLayout) $(R.id.fragment_collage);
        colorPicker = (ColorpickerView) $(R.id.color_picker);
        coverLayout = (LinearLayout) $(R.id.ll_cover);
        coverImage = (ImageView) $(R.id.iv_cover);

        // 设置水印
        showWatermark(previewFrame);
        showExportButtons();
        maskButton = (ExtTextView) $(R.id.rb_mask);
        maskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click flips the mask display and the button's selected state together.
                if (!isDraggingProgress) {
                    isDraggingProgress = true;
                    maskButton.setSelected(true);
                } else {
                    maskButton.setSelected(false);
                    isDraggingProgress = false;
                }
                maskFragment.showMask(isDraggingProgress);
            }
        });

        $(R.id.btn_fast_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    videoView.pause();
                    backgroundImage.setImageResource(R.drawable.vepub_btn_edit_play);
                }
                // With a current segment, the seek goes 50 ms inside its start, off the boundary
                // it shares with the previous one. For example, [3000, 5000] gives 3050.
                if (currentIndex != -1) {
                    int time[] = getSegmentRange(thumbnailLine.getIndex());
                    seekToScene2(time[0] + 50);
                } else {
                    seekToScene2(0);
                }

            }
        });
        $(R.id.btn_fast_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    videoView.pause();
                    backgroundImage.setImageResource(R.drawable.vepub_btn_edit_play);
                }
                // Mirror of the start button: 50 ms before the segment end, for example 4950 for
                // [3000, 5000]. Without a segment it goes to the very end.
                if (currentIndex != -1) {
                    int time[] = getSegmentRange(thumbnailLine.getIndex());
                    seekToScene2(time[1] - 50);
                } else {
                    seekToScene2(totalDuration);
                }
            }
        });
    }

    private int getDurationBefore() {
        // Returns how many more items may be added: a limit of 10 with 7 scenes gives 3. A limit
        // of 0 or less returns -1. More scenes than the limit gives a negative count.
        return uiConfig.mediaCountLimit > 0 ? uiConfig.mediaCountLimit - scenes.size() : -1;
    }

    private void showProportionFragment() {
        if (proportionFragment == null) {
            proportionFragment = new ProportionFragment();
        }
        switchFragment(proportionFragment, false);
    }

    private void showBackgroundFragment() {
        if (backgroundFragment == null) {
            backgroundFragment = BackgroundNewFragment.newInstance();
        }

        // The player position is in seconds; it is converted to ms to find the scene under the
        // cursor.
        float currentTime = videoView.getCurrentPosition();
        int sceneIndex = draftManager.findSceneIndexAt(scenes, TimeUtils.toTimeMs(currentTime));
        int startTime = draftManager.getSceneStartTime(scenes, sceneIndex);

        draftManager.setIndex(8);
        // The seek reuses the current time, so the preview redraws without moving the cursor.
        videoView.seekTo(currentTime, 1);

        backgroundFragment.initScene(sceneIndex, scenes.get(sceneIndex), startTime);
        backgroundFragment.setContainer(fragmentContainer);
        backgroundFragment.setPreviewView(backgroundImage);
        backgroundFragment.setBorderLineView(borderLineView);
        backgroundFragment.setListener(new BackgroundNewFragment.BackgroundChangeListener() {
            @Override
            public void onBlurChanged(int sceneIndex, Scene scene, float radius, boolean applyAll) {
                // The edited scene is stored before applyAll, so the other scenes are derived from
                // the updated list. The save runs after the preview refresh.
                scenes.set(sceneIndex, scene);
                if (applyAll) {
                    draftManager.applyBlurBackgroundToOthers(radius, scenes, sceneIndex, virtualVideo,
                            videoView.getVideoWidth(), videoView.getVideoHeight());
                }
                videoView.refresh();
                saveSceneList();
            }

            @Override
            public void onColorChanged(int sceneIndex, Scene scene, int color, boolean applyAll) {
                scenes.set(sceneIndex, scene);
                if (applyAll) {
                    draftManager.applyColorBackgroundToOthers(color, scenes, sceneIndex, virtualVideo);
                }
                videoView.refresh();
                saveSceneList();
            }

            @Override
            public void onImageChanged(int sceneIndex, Scene scene, String imagePath, boolean applyAll) {
                scenes.set(sceneIndex, scene);
                if (applyAll) {
                    draftManager.applyBackgroundPath(VideoEditActivity.this, imagePath, scenes, sceneIndex, virtualVideo);
                }
                videoView.refresh();
                saveSceneList();
            }
        });
        pausePlayback();
        switchFragment(backgroundFragment, false);
    }

    private void releaseEffects() {
        // SparseArray is walked by position with valueAt, so the keys play no part here.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.valueAt(i).release();
        }
    }

    private void updateDuration() {
        float durationSec = videoView.getDuration();

        // 计算总时长（毫秒）
        totalDuration = TimeUtils.toTimeMs(durationSec);

        // 更新时间线游标时间
        Timeline.getInstance().setCursorTime(totalDuration);
        audioConfig.setDuration(totalDuration);

        progressView.setDuration(totalDuration);
        durationText.setText(getTime(totalDuration));
        totalTimeText.setText(getTime(totalDuration));
        // From here on, seek bar progress equals ms on the timeline.
        seekBar.setMax(totalDuration);

        exportParamOne = videoView.getVideoWidth();
        exportParamTwo = videoView.getVideoHeight();

        seekProgress = videoView.getVideoWidth();
        secondarySeekIndex = videoView.getVideoHeight();
        VEAPI.getInstance().getShortVideoInfo().setDuration(durationSec);
        syncDraftToDb();
        // A set hasChanged skips exactly one thumbnail refresh and is consumed here.
        if (hasChanged) {
            hasChanged = false;
        } else {
            refreshThumbnailTimeline();
        }
    }

    private void seekToPendingPosition() {
        if (hasPendingSeek) {
            // Worked example: a segment ending at 4000 ms with animationOffset 1000 gives 4000 -
            // 500 = 3500 ms. progressPosition keeps 3.5 s, playback starts 500 ms earlier at 3000
            // ms, and the scroll message fires 1500 ms later.
            currentPosition = getSegmentRange(currentIndexHint)[1] - animationOffset / 2;
            progressPosition = currentPosition / 1000.0f;
            currentPosition -= SEEK_ANIM_DURATION;
            seekToTime(currentPosition);
            play();

            // Any earlier scroll message is dropped first, so only one delayed scroll is ever
            // pending.
            delayHandler.removeMessages(MSG_SCROLL_PROGRESS);
            delayHandler.sendEmptyMessageDelayed(MSG_SCROLL_PROGRESS,
                    animationOffset + SEEK_ANIM_DURATION);
            // The flag is cleared only after a seek has run, so one request yields one seek.
            hasPendingSeek = false;
        }
    }

    private void togglePlay() {
        if (isPlaying()) {
            pausePlayback();
            if (currentFragment == effectFreezeFragment && effectFreezeFragment != null) {
                effectFreezeFragment.onPlayerPauseUI();
            }
        } else {
            if (subtitleFragment != null) {
                // While the subtitle panel is open, a play tap only finishes the current subtitle
                // edit and does not start playback.
                if (subtitleFragment.panel != null && subtitleFragment.panel.getVisibility() == View.VISIBLE) {
                    subtitleFragment.finishCurrentEdit();
                    subtitleFragment.unregisterDownloadReceiver();
                } else {
                    subtitleFragment.hideDrawRectUi();
                    play();
                }
            } else {
                play();
            }
            if (currentFragment == effectFreezeFragment && effectFreezeFragment != null) {
                effectFreezeFragment.showPauseIcon();
            }
        }
    }

    private void showEditFragment() {
        titleText.setText(R.string.video_edit);
        showExportButtons();
        progressView.setScroll(true);
        progressView.setVisibility(View.VISIBLE);
        videoEditFragment.resetMenu();
        isEditShown = true;
        switchFragment(videoEditFragment, false);
        if (videoEditFragment.needsRefresh()) {
            updateEditMenu();
        }
        isEditMode = false;
    }

    private void showSoundFragment() {
        progressView.setScroll(true);
        titleText.setText(R.string.sound);
        if (soundFragment == null) {
            soundFragment = SoundFragment.newInstance();
        }
        soundFragment.setMusicPaths(uiConfig.soundTypeUrl, uiConfig.soundUrl);
        soundFragment.setAutoFinish();
        soundFragment.setMusicContainer(((ViewGroup) secondaryContainer), R.id.soundSelect);
        secondaryContainer.setVisibility(View.VISIBLE);
        switchFragment(soundFragment, false);
        if (isPlaying()) {
            pausePlayback();
        }
    }

    private void showSoundEffectFragment() {
        progressView.setScroll(true);
        titleText.setText(getString(R.string.sound_effect));
        if (!isPlaying()) {
            pausePlayback();
        }
        effectIndex = getCurrentSceneIndex();
        if (musicEffectFragment == null) {
            musicEffectFragment = MusicEffectFragment.newInstance();
        }
        // get(0) throws on a scene with no media. The exception is caught, so the fragment still
        // opens without new media set.
        try {
            musicEffectFragment.setMedia((MediaObject) getSceneAt(effectIndex).getAllMedia().get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        switchFragment(musicEffectFragment, false);
    }

    private void showMvFragment() {
        prepareMvMode();
        if (mvFragment == null) {
            // A non-empty newMvUrl takes precedence over mvUrl and selects the new MV mode.
            final boolean isNewMv = !TextUtils.isEmpty(uiConfig.newMvUrl);
            mvFragment = new MVFragment(isNewMv, isNewMv ? uiConfig.newMvUrl : uiConfig.mvUrl, true);
        }
        switchFragment(mvFragment, false);
        if (!isPlaying()) {
            pausePlayback();
        }
    }

    private int pauseAndSeek(boolean refresh, int seekIndex) {
        // Playback is paused before the rebuild, and the seek runs after it, so it targets the
        // rebuilt video.
        pausePlayback();
        rebuildVideo(!refresh);
        seekToScene2(seekIndex);
        return seekIndex;
    }

    /**
     * The first segment (start 0) always gets 0. Later segments get their start plus a quarter of
     * their length, capped at 200 ms. For example, [2000, 2400] gives 2100 and [2000, 4000] gives
     * 2200.
     */
    private int getFadeOffset(int[] timeRange) {
        int fadeOffset = 0;

        if (timeRange[0] != 0) {
            int startTime = timeRange[0];
            fadeOffset = startTime + Math.min(200,
                    (timeRange[1] - timeRange[0]) / 4);
        }

        return fadeOffset;
    }

    private Object parseVideoOb(Object data) {
        // Only a non-empty string is parsed into a VideoOb. Any other value, including an empty
        // string, is returned unchanged.
        if (data instanceof String){
            String json = (String) data;
            if (!TextUtils.isEmpty(json)){
                return ParcelUtils.parseParcelable(json,VideoOb.CREATOR);
            }
        }
        return data;
    }
}
