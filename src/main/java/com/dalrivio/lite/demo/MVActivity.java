/*
 * Builds an MV-style slideshow from the media paths passed in the launching intent, previews it,
 * and exports it with the chosen MV template, music, filter and captions. onCreate registers the
 * bundled MV template, wires the views, turns each path into a one-media Scene, and then
 * initAlbumList runs the first reload(false). The scenes list is the shared state. Album edits
 * (sort, delete, add, replace) change it and call reload(false), which runs buildScenes on
 * previewVideo; buildScenes also refills timeRanges and the album adapter. The player callbacks
 * map playback time back to album items through timeRanges and forward progress to the fragments
 * registered in fxCallbacks. Export runs the same buildScenes on a separate VirtualVideo through
 * VideoBuilder.
 */
package com.dalrivio.lite.demo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.Music;
import com.alvaza.PlayerControl;
import com.alvaza.AlvaZa;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.http.MD5;
import com.alvaza.base.lib.ui.ExtRadioButton;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.MVInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.alvaza.models.Trailer;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionObject;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.lite.adapter.AESortMediaAdapter;
import com.dalrivio.lite.api.SdkEntry;
import com.dalrivio.lite.VideoBuilder;
import com.dalrivio.lite.base.LiteBaseActivity;
import com.dalrivio.lite.model.TimeRange;
import com.dalrivio.publik.MoreMusicActivity;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.adapter.MVAEAdapter;
import com.dalrivio.publik.cache.MoreMusicPicker;
import com.dalrivio.publik.cache.MusicSource;
import com.dalrivio.publik.cache.FontManager;
import com.dalrivio.publik.cache.DownloadCache;
import com.dalrivio.publik.manager.ResourceCache;
import com.dalrivio.publik.manager.AudioEffectManager;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.fragment.FilterFragmentLookup;
import com.dalrivio.publik.fragment.FilterFragmentLookupBase;
import com.dalrivio.publik.fragment.MVFragment;
import com.dalrivio.publik.fragment.SubtitleFragment;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.layoutmanager.WrapContentLinearLayoutManager;
import com.dalrivio.publik.listener.RecycItemTouchHelperCallback;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.model.AudioMusicInfo;
import com.dalrivio.publik.model.MvItem;
import com.dalrivio.publik.ui.ProgressView;
import com.dalrivio.publik.ui.VoisePlayingIcon;
import com.dalrivio.publik.utils.CommonStyleUtils;
import com.dalrivio.publik.utils.RecyclerUtil;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.FrameExtractor;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.cache.BitmapCache;
import com.dalrivio.publik.utils.SoundMixer;
import com.dalrivio.publik.utils.GraffitiListHolder;
import com.dalrivio.publik.utils.EditParams;
import com.dalrivio.publik.utils.EditorConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MVActivity extends LiteBaseActivity implements EditorHost,
        SceneProvider, EditorConfig {

    /**
     * Renders previewVideo. It is set to null in onDestroy, which is why reload, getDuration and
     * getCurrentPosition check it first.
     */
    private VirtualVideoView previewView;
    private ProgressView progressView;
    private ImageView playButton;
    private TextView playTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Paths read from the "extra_media_list" intent extra. They are only used by initSdkData to
     * create the initial scenes.
     */
    private List<String> mediaPaths;
    private RecyclerView albumRecyclerView;
    private AESortMediaAdapter mediaAdapter;
    /**
     * Id of the bottom tab whose panel is shown. tabClick hides the old panel by this id before
     * showing the new one. Taps on the preview do not toggle playback while it is rb_word.
     */
    private int checkedTabId;
    private VirtualVideo previewVideo = null;
    /**
     * Total preview length in ms, set in onPlayerPrepared. seekTo clamps to it, so before the
     * player is prepared it is 0 and every seek goes to 0.
     */
    private int durationMs;
    /**
     * Set when a music picker is launched and shown in musicTypeView when a request-1000 result
     * arrives, so the label matches the picker opened last.
     */
    private String musicSourceLabel;
    /**
     * Music applied on every build. Null means no chosen track; defaultMusicClick sets it back to
     * null.
     */
    private Music selectedMusic;
    /**
     * Ratio returned by the last preview buildScenes: the MV ratio, or 1 without an MV.
     */
    private float previewAspectRatio;
    private TextView selectedSourceView;
    private TextView localMusicTab;
    private TextView videoMusicTab;
    private TextView networkMusicTab;
    private PreviewFrameLayout previewLayout;
    /**
     * The four music-source tabs, in the order selectTab walks them to set the highlight colour.
     */
    private TextView[] musicTabViews;
    private TextView defaultMusicTab;
    private TextView musicTypeView;
    private TextView musicNameView;
    private FrameLayout wordsContainer;
    private RelativeLayout editorMenuLayout;
    private PreviewFrameLayout previewFrame;
    /**
     * Created lazily by getSnapshotVideo from scenes. It is released when the caption editor opens
     * and in onDestroy, so the next snapshot sees the current scenes.
     */
    private VirtualVideo exportVideo = null;// 与预览使用的对象分开
    private LinearLayoutManager albumLayoutManager;
    private MvItem mvItem;
    private MVFragment mvFragment;
    private String mvAssetPath;
    private SubtitleFragment subtitleFragment;
    private FilterFragmentLookupBase filterFragment;
    private VoisePlayingIcon voiceIcon;
    /**
     * Upper limit passed to the media picker when adding clips.
     */
    private final int maxSelectCount = 20;
    private ExportConfiguration exportConfig = null;
    private UIConfiguration uiConfig = null;
    private VisualFilterConfig visualFilterConfig;
    private int filterLookupIndex;
    /**
     * Album index last selected by a click. onActivityResult replaces the scene at this index with
     * the cropped or trimmed result. It starts at -1, so the first click on any item counts as a
     * new selection.
     */
    private int selectedSceneIndex = -1;
    /**
     * One entry per scene, rebuilt by each buildScenes. Seek-bar release and playback ticks use it
     * to find which album item covers a time.
     */
    private List<TimeRange> timeRanges = new ArrayList<TimeRange>();
    /**
     * Ordered clip list, one media per scene. It is the source for preview, snapshot and export
     * builds, and it is returned live by getScenes.
     */
    private List<Scene> scenes = new ArrayList<Scene>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "MVActivity";
        // VirtualVideo work needs the SDK initialised, so without it the activity closes before
        // inflating anything.
        if (!AlvaZa.isInitialized()) {
            Log.e(TAG, "onCreate: AlvaZa not initialized!");
            finish();
            return;
        }
        setContentView(R.layout.veliteuisdk_activity_mv_album);
        mediaPaths = getIntent().getStringArrayListExtra("extra_media_list");
        // Without AlvaZa or with an empty media list the activity finishes.
        if (mediaPaths != null && mediaPaths.size() > 0) {
            // Order matters here. loadMvTemplate fills mvItem and the MV id in mvConfig that
            // showLottie and buildScenes read. initViews creates previewView, and initSdkData
            // fills scenes, before initAlbumList calls reload(false) and start().
            loadMvTemplate();
            initViews();
            initSdkData();
            initAlbumList();
            showWatermark(previewLayout);
            return;
        }
        finish();
    }

    private void initViews() {
        $(R.id.btn_add).setOnClickListener(addMediaClick);
        editorMenuLayout = $(R.id.rlEditorMenuAndSubLayout);
        // 各种音乐选择按钮来源
        defaultMusicTab = $(R.id.tv_default);
        networkMusicTab = $(R.id.tv_network);
        localMusicTab = $(R.id.tv_local);
        videoMusicTab = $(R.id.tv_video);
        musicTabViews = new TextView[]{defaultMusicTab, networkMusicTab,
                localMusicTab, videoMusicTab};
        musicTypeView = $(R.id.music_type);
        musicNameView = $(R.id.tv_music_name);

        previewLayout = $(R.id.rlPreviewLayout);
        previewFrame = findViewById(R.id.rlPreview);
        voiceIcon = $(R.id.voise_playint_icon);
        // Starts at 1:1. reload later sets the MV ratio on previewFrame and previewView.
        previewLayout.setAspectRatio(1.0);
        ((TextView) $(R.id.tvTitle)).setText(R.string.veliteuisdk_mv_album);
        $(R.id.rb_music).setOnClickListener(tabClick);
        $(R.id.rb_lottie).setOnClickListener(tabClick);
        $(R.id.rb_filter).setOnClickListener(tabClick);
        $(R.id.rb_word).setOnClickListener(tabClick);
        $(R.id.rb_album).setOnClickListener(tabClick);
        // 设置导出按钮名称
        setExportText(R.string.veliteuisdk_one_key_filming);
        playTimeView = $(R.id.tvPlayTime);
        totalTimeView = $(R.id.tvTotalTime);

        //测量总时间view的宽度，播放时间view的宽度根据总时间设置
        totalTimeView.measure(0, 0);
        int width = totalTimeView.getMeasuredWidth();
        // The play-time label gets the measured width of the total-time label plus 5 dp, so both
        // labels keep a fixed width as the digits change.
        playTimeView.setWidth(width + CoreUtils.dpToPixel(5.0F));
        wordsContainer = $(R.id.linear_words);
        progressView = $(R.id.progressView);
        progressView.setScroll(true);
        progressView.setListener(progressListener);

        playButton = $(R.id.btnPlay);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isPlaying())
                    pause();
                else
                    start();
            }
        });
        seekBar = $(R.id.seekBarTime);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers whether playback was running when the drag began, so release can resume
            // it.
            boolean isPlaying = false;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isPlaying) {
                    start();
                }
                // After resuming, checks the album item whose range contains the drop position.
                // Ranges share their boundaries, and the loop stops at the first match, so a drop
                // exactly on a boundary selects the earlier item. For example, with ranges 50–3050
                // ms and 3050–5050 ms, a drop at 3050 selects item 0.
                int value = Math.max(1, seekBar.getProgress());
                for (int i = 0; i < timeRanges.size(); i++) {
                    int beginTime = TimeUtils.secondsToMs(timeRanges.get(i).getBeginTime());
                    int videoDuration = TimeUtils.secondsToMs(timeRanges.get(i).getDuration());
                    if (beginTime <= value && (beginTime + videoDuration) >= value) {
                        mediaAdapter.setChecked(i, true, true);
                        mediaAdapter.setAutoScroll(true);
                        break;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isPlaying = isPlaying();
                if (isPlaying)
                    pause();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded. updateProgress also calls setProgress, and those
                // calls report fromUser false, so they do not seek again.
                if (fromUser)
                    progressListener.onProgressChanged(progress);
            }
        });
        previewVideo = new VirtualVideo();
        previewView = $(R.id.epvPreview);
        previewView.setOnPlaybackListener(playerListener);
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside the caption tab, a tap on the preview toggles play and pause.
                if (checkedTabId != R.id.rb_word) {
                    if (isPlaying())
                        pause();
                    else
                        start();
                }
            }
        });

    }

    /**
     * 初始化SDK所需要的资源
     */
    private void initSdkData() {
        exportConfig = SdkEntry.getSdkService().getExportConfig();
        uiConfig = SdkEntry.getSdkService().getUIConfig();
        // These caches are recycled again in onDestroy.
        MusicSource.getInstance().init(this);
        FontManager.getInstance().init(this);
        // Paths that MediaObject rejects are logged and skipped, so scenes can end up shorter than
        // mediaPaths.
        scenes.clear();
        for (String path : mediaPaths) {
            try {
                MediaObject media = new MediaObject(path);
                Scene scene = VirtualVideo.createScene();
                scene.addMedia(media);
                scenes.add(scene);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onNextClick() {
        pause();
        startExport();
    }

    /**
     * 显示字幕菜单
     */
    private void showSubtitleEditor() {
        // Dropping the snapshot video and the bitmap cache makes the next getSnapshotVideo rebuild
        // from the current scenes.
        releaseExportVideo();
        progressView.setScroll(false);
        progressView.setVisibility(View.GONE);

        // Hides the title bar, player menu, editor groups and time row. tabClick restores them
        // when the user leaves rb_word.
        setViewVisibility(R.id.titlebar_layout, false);
        setViewVisibility(R.id.rlPlayerBottomMenu, false);
        setViewVisibility(R.id.llEditorGroups, false);
        $(R.id.rlTime).setVisibility(View.GONE);
        setViewVisibility(R.id.fl_fragment_container, true);

        pause();
        // Reads URLs from uiConfig, so initSdkData must already have run.
        subtitleFragment = SubtitleFragment.newInstance(uiConfig.subUrl,
                uiConfig.fontUrl, false, true, 1003, null);
        subtitleFragment.setHideApplyAll(true);
        subtitleFragment.setAnchorView(editorMenuLayout);
        subtitleFragment.setSimpleMode(true);
        changeFragment(R.id.fl_fragment_container, subtitleFragment);
    }

    private void releaseExportVideo() {
        BitmapCache.getInstance().clear();
        if (exportVideo != null) {
            exportVideo.release();
            exportVideo = null;
        }
    }

    private void showAlbum() {
        // The album panel hides the progress strip and stops it from scrolling. showLottie turns
        // both back on.
        progressView.setScroll(false);
        progressView.setVisibility(View.GONE);
        setViewVisibility(R.id.ll_album, true);
    }

    private void showLottie() {
        progressView.setScroll(true);
        progressView.setVisibility(View.VISIBLE);
        setViewVisibility(R.id.fl_ae, true);
        setViewVisibility(R.id.llEditorGroups, true);
        // The MV fragment is created once and reused. The new MV URL is used whenever it is
        // non-empty; otherwise the older URL is used.
        if (mvFragment == null) {
            boolean isNewReource = !TextUtils.isEmpty(uiConfig.newMvUrl);
            String url = isNewReource ? uiConfig.newMvUrl : uiConfig.mvUrl;
            mvFragment = new MVFragment(isNewReource, url, false);
        }
        mvFragment.setLite(true);
        // mvItem comes from loadMvTemplate and is still null if the template failed to register.
        mvFragment.setDefaultMv(mvItem);
        changeFragment(R.id.fl_ae, mvFragment);
    }

    /**
     * 显示默认音乐菜单
     */
    private void showMusic() {
        setViewVisibility(R.id.ll_music, true);
    }

    /**
     * 初始化所有的功能按钮
     */
    private void initAlbumList() {
        $(R.id.music_default).setOnClickListener(defaultMusicClick);
        $(R.id.music_network).setOnClickListener(networkMusicClick);
        $(R.id.music_local).setOnClickListener(localMusicClick);
        $(R.id.music_video).setOnClickListener(videoMusicClick);
        // The listener is static on MVAEAdapter and is cleared in onDestroy. After an MV is
        // applied, playback restarts from 0.
        MVAEAdapter.setOnMvAppliedListener(new MVAEAdapter.OnMvAppliedListener() {

            @Override
            public void onApplied() {
                seekTo(0);
                start();
            }
        });
        albumRecyclerView = $(R.id.rv_album);
        mediaAdapter = new AESortMediaAdapter();
        albumLayoutManager = new WrapContentLinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        albumRecyclerView.setLayoutManager(albumLayoutManager);
        mediaAdapter.setEditable(true);
        mediaAdapter.setListener(new AESortMediaAdapter.OnMediaListener() {

            @Override
            public void onStartDrag() {
                pause();
            }

            @Override
            public void onItemClick(int toImagePosition, boolean isCanceled,
                                    boolean isDialogDismiss) {
                Scene scene = scenes.get(toImagePosition);

                if (albumLayoutManager instanceof WrapContentLinearLayoutManager) {
                }
                // A first click on an item, or a canceled click, only selects it and seeks to that
                // item's select time. A repeat click on the selected item opens the crop or trim
                // screen, but only when isDialogDismiss is true.
                if (selectedSceneIndex != toImagePosition || isCanceled) {
                    selectedSceneIndex = toImagePosition;
                    if (!isCanceled) {
                        int selectTime = TimeUtils.secondsToMs(timeRanges.get(toImagePosition).getSelectTime());
                        seekTo(selectTime);
                    }
                } else { // 双击修剪
                    if (isDialogDismiss) {
                        MediaObject mediaObject = scene.getAllMedia().get(0);
                        // Images open a 1:1 crop with request 2028, writing to a cache file named
                        // from the input file's name plus "chosen.jpg". Videos open scene trimming
                        // with request 713.
                        if (mediaObject.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                            String path = mediaObject.getMediaPath();
                            String md5 = new File(path.trim()).getName();
                            String result = new File(getExternalCacheDir(), md5 + "chosen.jpg").getPath();

                            ClipVideoImgActivity.getBuilder().setAspectX(1).setAspectY(1).setInputPath(path).setOutputPath(result).start(MVActivity.this, 2028);// 请求图片
                        } else {
                            ClipVideoImgActivity.getBuilder().startWithScene(MVActivity.this, 713, scene);
                        }
                    }
                }
            }

            @Override
            public void onItemMoved(int to) {

            }

            @Override
            public void onSortChanged() {
                // The adapter list ends with the null entry that buildScenes appends, so that
                // entry is removed after copying the new order back into scenes. Then the preview
                // is rebuilt and playback seeks to 1 ms.
                pause();
                scenes.clear();
                scenes.addAll(mediaAdapter.getScenes());
                scenes.remove(scenes.size() - 1);
                reload(false);
                refreshAlbum();
                seekTo(1);
            }

            @Override
            public void onDelete(final int selectIndex) {
                // Deletion goes through the confirm dialog only when more than one scene exists
                // and the index is in range. Otherwise the refusal dialog is shown, except for
                // index scenes.size(), which is the trailing null slot. The adapter is refreshed
                // either way to redraw the row.
                if (scenes.size() > 1 && selectIndex >= 0
                        && selectIndex < scenes.size()) {
                    pause();
                    confirmDeleteScene(selectIndex);
                } else {
                    if (selectIndex != scenes.size())
                        showRefuseDeleteDialog();
                    mediaAdapter.notifyDataSetChanged();
                }
            }
        });
        albumRecyclerView.setAdapter(mediaAdapter);
        // Items can be dragged to reorder them; the other two callback options are passed as
        // false.
        RecycItemTouchHelperCallback callback = new RecycItemTouchHelperCallback(
                mediaAdapter, false, false);
        callback.setDragEnabled(true);
        // 关联ItemTouchHelper和RecyclerView
        new ItemTouchHelper(callback).attachToRecyclerView(albumRecyclerView);
        // The MV tab is the initial panel. The first reload(false) builds the preview and playback
        // starts at once.
        checkedTabId = R.id.rb_lottie;
        showLottie();
        reload(false);
        start();
    }

    private void showFilter() {
        setViewVisibility(R.id.fllter_fragment_container, true);
        pause();
        progressView.setScroll(false);
        progressView.setVisibility(View.GONE);
        // The filter panel gets a fragment only when a filter URL is configured. The fragment is
        // created once and then reused.
        if (!TextUtils.isEmpty(uiConfig.filterUrl)) {
            if (filterFragment == null) {
                filterFragment = FilterFragmentLookup.newInstance(
                        uiConfig.filterUrl, true);
                filterFragment.setSortInfo(uiConfig.mResTypeUrl,
                        uiConfig.filterUrl);
            }
            changeFragment(R.id.fllter_fragment_container, filterFragment);
        }
    }

    /**
     * MV配置参数
     */
    private EditParams mvConfig = new EditParams();


    @Override
    public GraffitiListHolder getGraffitiListHolder() {
        return mvConfig;
    }

    /**
     * 初始化至少0.05s左侧间隔，然后在根据多个场景进行处理
     */
    private float startOffset = 0.05F;

    @Override
    public void onCancel() {
    }

    @Override
    public void onExport() {
        pause();
        startExport();
    }


    private void startExport() {
        // Playback is stopped before export. prepare fills the export video through the same
        // buildScenes used for the preview, adds the trailer if a trailer path is configured, and
        // uses the preview's current aspect ratio.
        stop();// 停止播放
        new VideoBuilder(this, new VideoBuilder.ExportCallback() {
            @Override
            public void prepare(VirtualVideo video) {

                buildScenes(video);
                if (exportConfig.trailerPath != null) {
                    Trailer trailer = new Trailer(exportConfig.trailerPath,
                            exportConfig.trailerDuration,
                            exportConfig.trailerFadeDuration);
                    video.setTrailer(trailer);
                }

            }

        }).export(previewView.getPreviewAspectRatio(), withWatermark);
    }

    private void showRefuseDeleteDialog() {
        // Shown when a delete is refused because only one clip is left or the index is invalid.
        final String deleteMedia = getString(R.string.veliteuisdk_refuse_delete_mat_text);
        DialogUtils.createAlertDialog(this, null, " ", deleteMedia, null,
                null,
                getString(R.string.veliteuisdk_album_dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, false, null, Gravity.CENTER).show();

    }

    private void refreshAlbum() {
        // Clears the adapter's checked index. If the RecyclerView is in layout, the refresh is
        // posted, because RecyclerView rejects adapter notifications during layout.
        mediaAdapter.checkedIndex = -1;
        if (albumRecyclerView.isComputingLayout()) {
            albumRecyclerView.post(new Runnable() {

                @Override
                public void run() {
                    mediaAdapter.notifyDataSetChanged();
                }
            });
        } else {
            mediaAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On regaining focus, calls start or pause to match the player state, which also resets
        // the play button and the voice icon.
        if (hasFocus) {
            if (isPlaying()) {
                start();
            } else {
                pause();
            }
        }
    }


    /**
     * 利用当前场景数据创建exportVideo
     */
    private void createExportVideo() {

        // Each current scene is added in order, and the result is handed to FrameExtractor.
        exportVideo = new VirtualVideo();
        for (Scene scene : scenes) {
            exportVideo.addScene(scene);
        }
        FrameExtractor.getInstance().setVirtualVideo(exportVideo);
    }

    @Override
    public VirtualVideo getSnapshotVideo() {
        // Built on first request and reused until releaseExportVideo or onDestroy.
        if (exportVideo == null) {
            createExportVideo();
        }
        return exportVideo;
    }

    @Override
    public void onSure() {
        // From the caption tab, confirming checks the MV radio button and calls tabClick directly
        // so the panels swap. From the filter tab, it keeps the fragment's lookup config so later
        // builds apply it. From any other tab, it exports.
        if (checkedTabId == R.id.rb_word) {
            pause();
            ((ExtRadioButton) $(R.id.rb_lottie)).setChecked(true);
            tabClick.onClick($(R.id.rb_lottie));
        } else if (checkedTabId == R.id.rb_filter) {
            if (filterFragment != null) {
                visualFilterConfig = filterFragment.getLookupConfig();
            }
            pause();
        } else {// 导出
            startExport();

        }
    }

    @Override
    public void registerPlayerListener(EditorHost.PlayerListener playerListener) { // 监听时间变化添加到集合
        // Listeners are keyed by hashCode, so registering the same listener twice replaces its
        // entry, and unregister removes it by the same key.
        fxCallbacks.append(playerListener.hashCode(), playerListener);
    }

    @Override
    public void unregisterPlayerListener(EditorHost.PlayerListener playerListener) {
        fxCallbacks.remove(playerListener.hashCode());
    }

    @Override
    public void setSectionStartTime(float sectionStartTime) {
    }

    @Override
    public void showLoading(int type) {
        DialogUtils.showLoadingDialog(this, getString(R.string.veliteuisdk_isloading), false, null);
    }


    @Override
    public void seekTo(int position) {
        // Clamps to the range 0 to durationMs; for example, with durationMs 8000, seekTo(9500)
        // goes to 8000 and seekTo(-5) goes to 0. The player takes seconds, while the UI widgets
        // are updated in ms.
        position = Math.min(durationMs, Math.max(0, position));
        previewView.seekTo(TimeUtils.msToSeconds(position));
        updateProgress(position);
    }

    private void updateProgress(int from) {
        // Sets the same ms position on the progress strip, the seek bar and the play-time label.
        progressView.setProgress(from);
        seekBar.setProgress(from);
        playTimeView.setText(formatTime(from));
    }

    private String formatTime(int from) {
        return TimeFormatter.format(from, true, true);
    }

    private void notifyPlayPosition(int currentMilemSecond) {
        // Sends the position and the total duration to every registered fragment listener.
        for (int i = 0; i < fxCallbacks.size(); i++) {
            fxCallbacks.valueAt(i).onProgress(currentMilemSecond, durationMs);
        }
    }

    /**
     * @param position
     */
    private void confirmDeleteScene(final int position) {
        final String deleteText = getString(R.string.veliteuisdk_sure_delete_img_text1);
        final String deleteReTip = getString(R.string.veliteuisdk_sure_delete_img_text2);
        DialogUtils.createAlertDialog(this,
                getString(R.string.veliteuisdk_sure_delete_mat), deleteText,
                deleteReTip, getString(R.string.veliteuisdk_del),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the same index from scenes and from the adapter so they stay
                        // aligned. Then it rebuilds the preview, refreshes the album and seeks to
                        // 1 ms.
                        scenes.remove(position);
                        mediaAdapter.removeItem(position);
                        reload(false);
                        refreshAlbum();
                        seekTo(1);
                        dialog.dismiss();
                    }
                }, getString(R.string.veliteuisdk_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, false, null, Gravity.LEFT | Gravity.CENTER_VERTICAL).show();

    }


    private void loadMvTemplate() {
        // The bundled asset is copied once into the MV directory, under a name made from the MD5
        // of the asset path, and is skipped when that file already exists.
        mvAssetPath = "mv/bofangqi.zip";
        String mvPath = new File(StoragePaths.getMvDir(), MD5
                .getMD5(mvAssetPath) + ".zip").getAbsolutePath();
        if (!FileUtils.isExist(mvPath)) {
            CoreUtils.assetRes2File(getAssets(), mvAssetPath, mvPath);
        }
        if (FileUtils.isExist(mvPath)) {
            try {
                MVInfo mvInfo = AlvaZa.registerMV(mvPath);
                // mvItem and the MV in mvConfig are set only when registration returns info. On
                // failure or an exception, mvItem stays null.
                if (mvInfo != null) {
                    mvItem = new MvItem();
                    mvItem.setMvInfo(mvInfo.getId(), mvInfo.getAspectRatio());
                    // The template's head and tail durations are given in seconds and stored in
                    // ms.
                    mvItem.setHeadDuration(TimeUtils.secondsToMs(mvInfo.getHeadDuration()));
                    mvItem.setLastDuration(TimeUtils.secondsToMs(mvInfo.getLastDuration()));
                    mvItem.setCover("file:///android_asset/mv/cover.png");
                    mvItem.setName("播放器");
                    mvConfig.setMv(mvInfo.getId(), mvInfo.getAspectRatio());
                    mvItem.setLocalPath(mvAssetPath);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void changeFilterLookup(VisualFilterConfig visualFilterConfig,
                                   int filterlookupIndex, String url) {
        // The filter is applied directly to previewVideo. visualFilterConfig, which later builds
        // use, is only updated in onSure.
        filterLookupIndex = filterlookupIndex;
        if (previewView != null) {
            try {
                this.previewVideo.changeFilter(visualFilterConfig);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private void addCaptions(VirtualVideo virtualVideo) {
        // Captions come from the Timeline singleton, which onDestroy clears.
        List captions = Timeline.getInstance().getCaptions();
        if (captions != null) {
            for (int i = 0, size = captions.size(); i < size; i++) {
                virtualVideo.addCaption((CaptionObject) captions.get(i));
            }
        }
    }

    private void applyAspectRatio(VirtualVideo target, float currentRatio,
                                  float mvRatio) {
        // Sizes the sticker area from the preview and the MV ratio. A ratio above 1 keeps the
        // width: 1080 wide at 16/9 gives a height of 607. Otherwise the height is kept: 1200 high
        // at ratio 1 gives a width of 1200.
        int width = previewView.getWidth();
        int height = previewView.getHeight();
        if (mvRatio > 1) {
            height = (int) (width / mvRatio);
        } else {
            width = (int) (height * mvRatio);
        }
        TimeUtils.addStickers(target, previewView, width, height, Timeline.getInstance().getStickers());
    }

    private void applyMusic(VirtualVideo target, Music music) {
        // Existing music is cleared first, so repeated builds do not stack tracks.
        target.clearMusic();
        SoundMixer.applyMusic(target, music, new ArrayList<>(),
                mvConfig.getMusicFactor(), mvConfig);
    }

    /**
     * 创建不处于build状态的的视频所有片段信息。 依赖后置数据scenes.
     */
    private float buildScenes(VirtualVideo target) {
        // timeRanges is cleared here and one entry is added per scene, so it always matches the
        // scene order of the last build.
        timeRanges.clear();
        float cumulativeTime = startOffset;
        List<Scene> tempScene = new ArrayList<Scene>();
        float allDuration = 0;
        MediaObject mediaObject;
        float demalDuration = 0;
        for (Scene scene : scenes) {
            mediaObject = scene.getAllMedia().get(0);
            // 处理保持原始长宽比模式
            mediaObject
                    .setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO);
            scene.setBackground(cloneMediaObject(mediaObject));
            target.addScene(scene);
            // demalDuration still holds the previous scene's duration at this point. Each
            // TimeRange therefore gets the scene's own duration, a begin of startOffset plus the
            // earlier durations, and the sum of the earlier durations. For durations 3, 2 and 4 s,
            // the begins are 0.05, 3.05 and 5.05, and the sums are 0, 3 and 5.
            cumulativeTime += demalDuration;// 累积时间
            allDuration += demalDuration;
            demalDuration = mediaObject.getDuration(); // 素材时间
            timeRanges.add(new TimeRange(demalDuration, cumulativeTime, allDuration));// 每个素材的长度，时间长度
            tempScene.add(scene);
        }
        // The adapter list gets one trailing null entry, which onSortChanged strips off again.
        tempScene.add(null);
        mediaAdapter.setScenes(tempScene);
        target.setEnableTitlingAndSpEffectOuter(uiConfig.enableTitlingAndSpecialEffectOuter);
        if (visualFilterConfig != null) {
            try {
                target.changeFilter(visualFilterConfig);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
        // Without an MV id the ratio is 1. With one, the MV's ratio is used, and the adapter
        // receives the time ranges.
        float ratio = 1;
        // 设置MV
        int id = mvConfig.getMvId();
        if (id != 0) {
            ratio = mvConfig.getMvAspectRatio();
            target.setMV(id);
            mediaAdapter.setTimeRanges(timeRanges);
        }
        // Captions are added to every target. Stickers are placed only on the preview, on every
        // preview build, because reload resets the preview video before this method runs.
        if (target == previewVideo) {
            // 应用mv比例
            applyAspectRatio(target, previewAspectRatio, ratio);
            addCaptions(target);
        } else {
            addCaptions(target);
        }

        // Music is applied last, using selectedMusic and the mvConfig settings.
        applyMusic(target, selectedMusic);
        return ratio;
    }

    @Override
    public void start() {
        // start and pause keep the play-button icon and the voice icon in step with the player.
        previewView.start();
        playButton.setImageResource(R.drawable.veliteuisdk_btn_edit_pause);
        voiceIcon.start();
    }

    @Override
    public void pause() {
        voiceIcon.stop();
        previewView.pause();
        playButton.setImageResource(R.drawable.veliteuisdk_btn_edit_play);
    }

    @Override
    public void stop() {
        previewView.stop();
        playButton.setImageResource(R.drawable.veliteuisdk_btn_edit_play);
    }

    @Override
    public boolean isPlaying() {
        return previewView.isPlaying();
    }

    @Override
    public Scene getScene() {
        return null;
    }

    @Override
    public void reload(boolean show) {

        // reload(true) only swaps the music on the current build. reload(false) resets the view
        // and the video, rebuilds every scene, applies the returned ratio to the view and the
        // frame, and builds again.
        if (show) {
            if (previewView.isPlaying()) {
                pause();
            }
            applyMusic(previewVideo, selectedMusic);
            previewVideo.updateMusic(previewView);
        } else {// 重建
            if (previewView == null) {
                return;
            }
            previewView.reset();
            previewVideo.reset();
            previewView
                    .setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO);
            float mvRadio = buildScenes(previewVideo);
            previewAspectRatio = mvRadio;
            previewView.setPreviewAspectRatio(mvRadio);
            previewFrame.setAspectRatio(mvRadio);
            try {
                // A build failure is only logged.
                previewVideo.build(previewView);
            } catch (InvalidStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<Scene> getSceneList() {
        // Both getters return the live list, so callers that modify it change what the next build
        // uses.
        return scenes;
    }

    @Override
    public List<Scene> getScenes() {
        return scenes;
    }

    @Override
    public int getSceneCount() {
        return scenes.size();
    }

    private MediaObject cloneMediaObject(MediaObject mediaObject) {
        // Copies path, trim range, crop rect and angles, adds a fixed filter, mutes the audio and
        // sets expanding fit. If an InvalidArgumentException is thrown, it is logged and the copy
        // is returned as far as it got, which is null if the constructor failed.
        MediaObject copyObject = null;
        try {
            copyObject = new MediaObject(MVActivity.this,
                    mediaObject.getMediaPath());
            copyObject.setTimeRange(
                    mediaObject.getTrimStart(),
                    mediaObject.getTrimEnd());
            copyObject.setClipRectF(mediaObject.getClipRectF());
            copyObject.setAngle(mediaObject.getAngle());
            copyObject.setShowAngle(TimeUtils.normalizeAngle(mediaObject
                    .getShowAngle()));
            copyObject.changeFilter(65548,
                    0.2f);
            copyObject.setAudioMute(true);
            // Set the scaling mode to maintain the original scale
            copyObject.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
        return copyObject;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MediaObject media = null;
        // An OK result for request 20 appends each returned media as a new scene at the end. Then
        // it rebuilds, seeks to 1 ms and tells the adapter.
        if (requestCode == 20
                && resultCode == RESULT_OK) {
            ArrayList<MediaObject> mediaObjects = data
                    .getParcelableArrayListExtra("extra_media_list");
            int size = mediaObjects.size();
            for (int i = 0; i < size; i++) {
                media = mediaObjects.get(i);
                Scene scene = VirtualVideo.createScene();
                scene.addMedia(media);
                scenes.add(scene);
            }
            reload(false);
            seekTo(1);
            mediaAdapter.notifyMediaAdded();
        } else if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                AudioMusicInfo info = data
                        .getParcelableExtra("musicinfo.....");
                Music music = VirtualVideo.createMusic(info.getPath());
                music.setTimeRange(TimeUtils.msToSeconds(info.getStart()),
                        TimeUtils.msToSeconds(info.getEnd()));
                musicNameView.setText(info.getName());
                musicTypeView.setText(musicSourceLabel);
                selectedMusic = music;
                mvConfig.setRemoveMVMusic(true);
                reload(false);
                seekTo(0);
                selectTab(selectedSourceView);
            }
        } else if (requestCode == 2028
                || requestCode == 713) {
            // Crop and trim screens report their request code as the result code. Trim returns a
            // media list, of which the first item is used; crop returns a path. The new scene
            // replaces the one at selectedSceneIndex.
            if (data != null) {
                if (resultCode == 713) {
                    ArrayList<MediaObject> medias = data
                            .getParcelableArrayListExtra("edit_result");
                    media = medias.get(0);

                } else if (resultCode == 2028) {
                    String path = data
                            .getStringExtra("edit_result");
                    if (path != null) {
                        try {
                            media = new MediaObject(path);
                        } catch (InvalidArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Scene scene = VirtualVideo.createScene();
                scene.addMedia(media);
                scenes.set(selectedSceneIndex, scene);

                reload(false);
            }
        }
    }

    private View.OnClickListener addMediaClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the picker with the selection limit. The results are handled in
            // onActivityResult.
            SelectMediaActivity.startForResult(MVActivity.this, true, false, 0, 0,
                    maxSelectCount);
        }
    };

    View.OnClickListener defaultMusicClick = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Clears the chosen music and keeps the MV's own music, then rebuilds and plays from
            // 0.
            selectedMusic = null;
            musicNameView.setText(R.string.veliteuisdk_default_music);
            musicTypeView.setText("");
            pause();
            mvConfig.setRemoveMVMusic(false);
            reload(false);
            seekTo(0);
            start();
            selectTab(defaultMusicTab);
            onToast(R.string.veliteuisdk_defaulted_music);
        }
    };
    View.OnClickListener networkMusicClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The cloud picker opens only when checkNetworkInfo returns non-zero, using URLs read
            // fresh from the SDK's UI config; otherwise a toast asks the user to enable Wi-Fi.
            boolean isNetWork = (CoreUtils.checkNetworkInfo(MVActivity.this) != 0);
            if (isNetWork) {
                UIConfiguration backUpUIconfig = SdkEntry.getSdkService().getUIConfig();
                String musicTypeUrl=backUpUIconfig.newCloudMusicTypeUrl;
                String musicUrl=backUpUIconfig.newCloudMusicUrl;
                MoreMusicActivity.startCloudMusic(MVActivity.this, true,musicTypeUrl, musicUrl,backUpUIconfig.mCloudAuthorizationInfo);
                musicSourceLabel = getString(R.string.veliteuisdk_add_network_music);
                selectedSourceView = networkMusicTab;
            } else {
                onToast(com.dalrivio.publik.R.string.please_open_wifi);
            }
        }
    };
    View.OnClickListener localMusicClick = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // The picker's static mediaType is set before launch: 0 here and 1 in videoMusicClick.
            // Both use request 1000.
            MoreMusicActivity.mediaType = 0;
            MoreMusicPicker.getInstance().init(MVActivity.this);
            MoreMusicActivity.startForResult(MVActivity.this, true, 1000);
            musicSourceLabel = getString(R.string.veliteuisdk_local_music);
            selectedSourceView = localMusicTab;
        }
    };
    View.OnClickListener videoMusicClick = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            MoreMusicPicker.getInstance().init(MVActivity.this);
            MoreMusicActivity.mediaType = 1;
            MoreMusicActivity.startForResult(MVActivity.this, true, 1000);
            musicSourceLabel = getString(R.string.veliteuisdk_local_voice_music);
            selectedSourceView = videoMusicTab;
        }
    };

    private void selectTab(TextView tab) {
        // Highlights the given tab in white and gives every other source tab the ruler colour.
        for (int i = 0; i < musicTabViews.length; i++) {
            if (musicTabViews[i].equals(tab))
                tab.setTextColor(getResources().getColor(R.color.veliteuisdk_white));
            else
                musicTabViews[i].setTextColor(getResources().getColor(
                        R.color.veliteuisdk_ruler_text_color));
        }
    }

    private View.OnClickListener tabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int _id = v.getId();
            // Clicking the tab that is already shown does nothing. Otherwise the old panel is
            // hidden first, and leaving rb_word also restores the chrome hidden by
            // showSubtitleEditor and removes the caption fragment.
            if (checkedTabId == _id) {
                return;
            }

            if (checkedTabId == R.id.rb_music) {
                setViewVisibility(R.id.ll_music, false);
            } else if (checkedTabId == R.id.rb_lottie) {
                setViewVisibility(R.id.fl_ae, false);
            } else if (checkedTabId == R.id.rb_filter) {
                setViewVisibility(R.id.fllter_fragment_container, false);
            } else if (checkedTabId == R.id.rb_word) {
                setViewVisibility(R.id.titlebar_layout, true);
                setViewVisibility(R.id.fl_fragment_container, false);
                setViewVisibility(R.id.rlPlayerBottomMenu, true);
                $(R.id.rlTime).setVisibility(View.VISIBLE);
                setViewVisibility(R.id.llEditorGroups, true);
                removeFragment(subtitleFragment);
            } else if (checkedTabId == R.id.rb_album) {
                setViewVisibility(R.id.ll_album, false);
            }
            checkedTabId = _id;

            if (_id == R.id.rb_lottie) {
                showLottie();
            } else if (_id == R.id.rb_music) {
                showMusic();
            } else if (_id == R.id.rb_filter) {
                showFilter();
            } else if (_id == R.id.rb_word) {
                showSubtitleEditor();
            } else if (_id == R.id.rb_album) {
                showAlbum();
            } else {
                Log.e(TAG, "onCheckItem: other: " + _id);
            }
        }
    };

    private ProgressView.ProgressListener progressListener = new ProgressView.ProgressListener() {
        // Records whether playback was running at drag start, so onDragEnd resumes only in that
        // case.
        boolean wasPlaying = false;

        @Override
        public void onDragStart() {
            wasPlaying = isPlaying();
            if (wasPlaying) {
                pause();
            }
        }

        @Override
        public void onOffsetChanged(int ms) {

        }

        @Override
        public void onDragEnd() {
            if (wasPlaying) {
                start();
            }
        }

        @Override
        public void onProgressChanged(int currentPosition) {
            // Seeks, then feeds the new position through playerListener so the labels, fragments
            // and album highlight update as during playback.
            seekTo(currentPosition);
            playerListener.onGetCurrentPosition(TimeUtils.msToSeconds(getCurrentPosition()));
        }

        @Override
        public void onTap() {
            if (isPlaying()) {
                pause();
            } else {
                start();
            }
        }

    };

    private PlayerControl.PlayerListener playerListener = new PlayerControl.PlayerListener() {
        @Override
        public void onGetCurrentPosition(float position) {
            int currentMilemSecond = TimeUtils.secondsToMs(position);
            updateProgress(currentMilemSecond);
            notifyPlayPosition(currentMilemSecond);

            for (int i = 0; i < timeRanges.size(); i++) {
                int beginTime = TimeUtils.secondsToMs(timeRanges.get(i).getBeginTime());

                // Highlights the item whose begin time is strictly within 15 ms of the reported
                // position. For a begin of 3050 ms, positions 3036 to 3064 match; ticks outside
                // every window leave the highlight unchanged.
                if ((beginTime) < currentMilemSecond + 15 && (beginTime) > currentMilemSecond - 15) {
                    mediaAdapter.setChecked(i, true, true);
                    mediaAdapter.setAutoScroll(true);
                    break;
                }
            }
        }

        @Override
        public void onPlayerPrepared() {
            // Duration in ms drives the Timeline cursor, the progress strip, both time labels and
            // the seek bar's maximum.
            durationMs = TimeUtils.secondsToMs(previewView.getDuration());
            Timeline.getInstance().setCursorTime(durationMs);
            progressView.setDuration(durationMs);
            cancelLoading();
            playTimeView.setText(formatTime(0));
            totalTimeView.setText(formatTime(durationMs));
            seekBar.setMax(durationMs);
            int size = fxCallbacks.size();
            for (int i = 0; i < size; i++) {
                fxCallbacks.valueAt(i).onPrepared();
            }
            // The caption container's size is passed to CommonStyleUtils as the preview size.
            int width = wordsContainer.getWidth();
            int height = wordsContainer.getHeight();
            CommonStyleUtils.setPreviewSize(width, height);
            notifyPlayPosition(TimeUtils.secondsToMs(previewView.getCurrentPosition()));
            fixWatermarkRect(0);
            // Playback restarts automatically only when the MV tab is shown.
            if (checkedTabId == R.id.rb_lottie) {
                seekTo(0);
                start();
            }

        }

        @Override
        public boolean onPlayerError(int what, int extra) {
            // Dismisses any loading dialog and shows an error toast.
            DialogUtils.dismissDialog();
            onToast(R.string.veliteuisdk_preview_error);
            return false;
        }

        @Override
        public void onPlayerCompletion() {
            // On completion, playback is paused and reset to 0, the album is refreshed and
            // scrolled to its first item, and the fragments are notified.
            pause();
            updateProgress(0);
            seekTo(0);
            refreshAlbum();
            RecyclerUtil.scrollTo(0, albumLayoutManager, MVActivity.this, false);
            for (int i = 0; i < fxCallbacks.size(); i++) {
                fxCallbacks.valueAt(i).onCompletion();
            }
        }
    };
    /**
     * Fragment listeners for progress, prepare and completion, keyed by their hashCode.
     */
    private SparseArray<EditorHost.PlayerListener> fxCallbacks = new SparseArray<EditorHost.PlayerListener>();

    @Override
    public void onBackPressed() {
        onBack();
    }

    @Override
    protected void onDestroy() {
        // Releases the player and both videos and clears the shared singletons. It also clears the
        // static MV listener so MVAEAdapter no longer references this activity.
        DialogUtils.dismissDialog();
        if (previewView != null) {
            this.previewView.cleanUp();
            this.previewView = null;
        }
        if (previewVideo != null) {
            previewVideo.release();
            previewVideo = null;
        }
        if (exportVideo != null) {
            exportVideo.release();
            exportVideo = null;
        }
        ResourceCache.getInstance().clear();
        Timeline.getInstance().clearAll();
        AudioEffectManager.release();
        MusicSource.getInstance().recycle();
        FontManager.getInstance().recycle();
        Timeline.getInstance().setPreviewTime(0);
        DownloadCache.getInstance().recycle();
        if (fxCallbacks != null) {
            fxCallbacks.clear();
        }
        if (filterFragment != null) {
            filterFragment.recycle();
            filterFragment = null;
        }
        mvFragment = null;
        MVAEAdapter.setOnMvAppliedListener(null);
        super.onDestroy();
    }

    @Override
    public ExportConfiguration getExportConfig() {
        return exportConfig;
    }

    @Override
    public VirtualVideo getEditorVideo() {
        if (previewVideo != null) {
            return previewVideo;
        }
        return null;
    }

    @Override
    public void cancelLoading() {
        DialogUtils.dismissDialog();
    }

    @Override
    public int getDuration() {
        // Returns 1 when the view is gone; otherwise it returns the player duration in ms.
        return previewView == null ? 1 : TimeUtils.secondsToMs(previewView.getDuration());
    }

    @Override
    public VirtualVideoView getEditor() {
        return previewView;
    }

    @Override
    public void setRemoveMVMusic(boolean add) {
        // Stores the flag for future builds and applies it to the current preview video at once.
        mvConfig.setRemoveMVMusic(add);
        VirtualVideo target = getEditorVideo();
        if (target != null) {
            target.removeMVMusic(add);
        }
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 once the view is gone.
        return previewView != null ? TimeUtils.secondsToMs(previewView.getCurrentPosition()) : 0;
    }

    @Override
    public boolean isMediaMute() {
        return false;
    }

    @Override
    public FrameLayout getContainer() {
        return wordsContainer;
    }

    @Override
    public void onBack() {
        exitEditor();
    }


}
