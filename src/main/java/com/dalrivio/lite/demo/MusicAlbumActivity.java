/*
 * Runs a music-album editing screen. Each media path from the launch intent becomes a one-media
 * Scene, and the scenes are played as a preview VirtualVideo in a VirtualVideoView, optionally
 * laid out by an AE template whose edit layers take the scene media in order. A full rebuild runs
 * reload(false) -> applyVideoState -> loadTemplate or configureVideo -> buildPreview; when the
 * player reports it is prepared, the listener stores the duration, and each position callback
 * highlights the scene whose time range matches. Tabs switch between template, album, music,
 * subtitle and filter panels, and their edits change the shared scenes list, backgroundMusic,
 * filter config or template before asking for a rebuild. Activity results deliver picked music,
 * added or replaced media and cropped images, and export builds a separate VirtualVideo with the
 * same configuration plus captions and an optional trailer.
 */
package com.dalrivio.lite.demo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.Trailer;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.utils.AEFragmentUtils;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.lite.VideoBuilder;
import com.dalrivio.lite.MusicEditorHost;
import com.dalrivio.lite.adapter.AESortMediaAdapter;
import com.dalrivio.lite.adapter.MusicAEAdapter;
import com.dalrivio.lite.ae.AETemplateParser;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.ae.model.BackgroundMedia;
import com.dalrivio.lite.api.SdkEntry;
import com.dalrivio.lite.base.LiteBaseActivity;
import com.dalrivio.lite.demo.fragment.MusicAEFragment;
import com.dalrivio.lite.model.TimeRange;
import com.dalrivio.lite.model.BlendInfo;
import com.dalrivio.publik.MoreMusicActivity;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.cache.MoreMusicPicker;
import com.dalrivio.publik.cache.MusicSource;
import com.dalrivio.publik.cache.FontManager;
import com.dalrivio.publik.cache.DownloadCache;
import com.dalrivio.publik.manager.ResourceCache;
import com.dalrivio.publik.manager.AudioEffectManager;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.fragment.FilterFragmentLookup;
import com.dalrivio.publik.fragment.FilterFragmentLookupBase;
import com.dalrivio.publik.fragment.SubtitleFragment;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.layoutmanager.WrapContentLinearLayoutManager;
import com.dalrivio.publik.listener.ActionListener;
import com.dalrivio.publik.listener.RecycItemTouchHelperCallback;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.model.AudioMusicInfo;
import com.dalrivio.publik.ui.VoisePlayingIcon;
import com.dalrivio.publik.utils.CommonStyleUtils;
import com.dalrivio.publik.utils.RecyclerUtil;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.FrameExtractor;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.AnimationUtils3;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.cache.BitmapCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * 音乐相册界面
 */

public class MusicAlbumActivity extends LiteBaseActivity implements MusicEditorHost, SceneProvider,
        EditorHost {
    /**
     * 视频容器大小比例
     **/
    private final float defaultAspectRatio = 1f;
    /**
     * Request code for adding media through SelectMediaActivity; onActivityResult appends the
     * returned media as new scenes at the end of the list.
     */
    private final int albumRequestCode = 20;
    /**
     * Request code for replacing the selected scene; only the first media returned is used, and it
     * takes the place of the scene at selectedSceneIndex.
     */
    private final int replaceRequestCode = 30;
    /**
     * Progress listeners keyed by each listener's hashCode. They are notified on every position
     * callback, on prepare and on completion, and the array is cleared and nulled in onDestroy.
     */
    private SparseArray<EditorHost.PlayerListener> progressListeners = new SparseArray<>();
    /**
     * Player view that previewVideo is built into; it is set to null in onDestroy, which is why
     * several getters check it.
     */
    private VirtualVideoView previewView;
    /**
     * Project for the on-screen preview. Every reload(false) resets it and rebuilds it from
     * scenes, music, template and filter.
     */
    private VirtualVideo previewVideo;
    /**
     * Snapshot project created lazily by ensureCacheVideo for FrameExtractor. releaseCacheVideo
     * frees it, and the next getSnapshotVideo call creates a new one.
     */
    private VirtualVideo cacheVideo;
    private View previewParent;
    private PreviewFrameLayout previewFrame;
    private SeekBar progressSeekBar;
    private ImageView playerStateIcon;
    private ImageView playButton;
    private ImageView addButton;
    private TextView musicNameView;
    private TextView musicTypeView;
    private TextView defaultTabView;
    private TextView networkTabView;
    private TextView localTabView;
    private TextView videoTabView;
    private String musicSourceLabel;
    private TextView[] tabViews;
    private TextView totalTimeView;
    private TextView playTimeView;
    private FrameLayout wordsContainer;
    /**
     * False while the subtitle panel is open. It gates the play/pause click listeners and the icon
     * changes in startPlay and pausePlay, and onBack or onSure turn it back on.
     */
    private boolean playbackControlEnabled = true;
    /**
     * Preview length in milliseconds, set when the player reports it is prepared. seekTo clamps
     * every target to it, so it is 0 until the first prepare and any seek then goes to 0.
     */
    private int videoDuration = 0;
    /**
     * Scenes in display order. Each scene created here holds one media, and collectSceneMedia
     * flattens them in this order, so scene i feeds the i-th edit layer of the template.
     */
    private List<Scene> scenes = new ArrayList<>();
    private ExportConfiguration exportConfig = null;
    private UIConfiguration uiConfig = null;
    /**
     * Music picked by the user. When it is null, configureVideo falls back to the template's own
     * music if the template has one.
     */
    private Music backgroundMusic;
    private RelativeLayout previewLayout;
    /**
     * Filter index used by configureVideo only while filterConfig is null.
     */
    private int filterType = 0;
    private View timeBar;
    /**
     * 默认模板
     **/
    private AETemplateInfo defaultAeTemplate = null;
    /*
     * 当前模板
     */
    private AETemplateInfo aeTemplate;
    /*
     * 当前预览窗口宽高比
     */
    private float previewAspectRatio = 1f;
    /**
     * Filter applied to every project configureVideo builds. showFilterPanel and onBack reset it
     * to savedFilterConfig, so an unconfirmed choice does not survive.
     */
    private VisualFilterConfig filterConfig;
    /**
     * Filter the user confirmed with onSure on the filter tab; it is the value restored when the
     * filter panel is reopened or left with back.
     */
    private VisualFilterConfig savedFilterConfig;
    /**
     * Template-list fragment, created once in showAePanel and reused on later visits.
     */
    private MusicAEFragment aeFragment;
    /**
     * View id of the tab whose panel is open. tabClickListener uses it to close the old panel
     * before opening the new one, and back/confirm handling branches on it.
     */
    private int checkedTabId;
    private RecyclerView albumRecycler;
    /**
     * 当前配置了窗口大小
     **/
    private boolean hasPreviewSize = false;
    /**
     * 当前场景选中
     **/
    private int selectedSceneIndex = -1;
    /**
     * 当前模板窗口宽高
     **/
    private int currentWidth = 1;
    private int currentHeight = 1;
    /**
     * Receives playback callbacks from previewView and keeps the time labels, seek bar, scene
     * highlight and registered progress listeners in step with the player.
     */
    private PlayerControl.PlayerListener playerListener = new PlayerControl.PlayerListener() {
        @Override
        public void onGetCurrentPosition(float position) {
            // The player reports positions in seconds; everything below works in milliseconds.
            int timeMs = TimeUtils.s2ms(position);
            updateProgress(timeMs);
            notifyPlayerProgress(timeMs);

            // Near the start (under 50 ms), for example after a rewind, the adapter's checked
            // index is cleared so no scene from the previous pass stays highlighted.
            if (timeMs < 50) {
                refreshSortAdapter();
            }
            // Only the first time range whose active time lies within the window below is checked,
            // and the loop stops there.
            int size = timeRanges.size();
            for (int i = 0; i < size; i++) {
                float start = TimeUtils.s2ms(timeRanges.get(i).getActiveTime());
                // The window is 30 ms wide and excludes both ends: an active time of 2.0 s becomes
                // 2000 ms and matches positions 1986 to 2014 ms. A range is checked only if a
                // position callback falls inside its window.
                if (start < timeMs + 15 && start > timeMs - 15) {

                    // The width and height come from the current template fragment. Without a
                    // template they keep their last values, starting at 1 x 1, which counts as a
                    // valid size.
                    if (currentAeInfo != null) {
                        currentWidth = currentAeInfo.getWidth();
                        currentHeight = currentAeInfo.getHeight();
                    }
                    // A usable size needs both sides positive. This flag reaches onItemClick and
                    // decides whether a second tap crops the image or replaces it.
                    if (currentWidth > 0 && currentHeight > 0) {
                        hasPreviewSize = true;
                    } else {
                        hasPreviewSize = false;
                    }

                    // The scene index i is the time-range index; the two match because each
                    // one-media scene fills exactly one edit layer.
                    sortAdapter.setChecked(i, true, hasPreviewSize);
                    sortAdapter.setClipEnabled(hasPreviewSize);
                    break;
                }
            }
        }

        // At the end of playback the preview is paused, rewound to 0, un-highlighted and scrolled
        // back to the first scene before listeners hear onCompletion.
        @Override
        public void onPlayerCompletion() {
            pausePlay();
            seekTo(0);
            refreshSortAdapter();
            RecyclerUtil.scrollTo(0, layoutManager, MusicAlbumActivity.this, false);

            int size = progressListeners.size();
            for (int i = 0; i < size; i++) {
                progressListeners.valueAt(i).onCompletion();
            }
        }

        @Override
        public boolean onPlayerError(int what, int msg) {
            Log.e(TAG, "onPlayerError: " + what + ">" + msg);
            dismissLoading();
            onToast(R.string.veliteuisdk_preview_error);
            return false;
        }

        @Override
        public void onPlayerPrepared() {
            // The ratio is video width over height, with + 0.0f forcing float division; a 1280 x
            // 720 preview gives about 1.778, which the frame layout then adopts.
            previewAspectRatio = previewView.getVideoWidth() / (previewView.getVideoHeight() + 0.0f);
            previewFrame.setAspectRatio(previewAspectRatio);
            videoDuration = TimeUtils.s2ms(previewView.getDuration());
            // The Timeline cursor is set to the full length in milliseconds, the same value that
            // bounds the seek bar.
            Timeline.getInstance().setCursorTime(videoDuration);

            dismissLoading();
            // The total label and the seek bar maximum both use the millisecond duration, so seek
            // bar progress can be passed to seekTo without conversion.
            totalTimeView.setText(formatTime(videoDuration));
            progressSeekBar.setMax(videoDuration);
            int size = progressListeners.size();
            for (int i = 0; i < size; i++) {
                progressListeners.valueAt(i).onPrepared();
            }
            // The watermark position is fixed for time 0 on each prepare, because the preview size
            // may have changed.
            fixWatermarkRect(0);
            // The subtitle container's size is read 200 ms later so that it is taken after the new
            // aspect ratio has been laid out.
            previewFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonStyleUtils.setPreviewSize(wordsContainer.getWidth(), wordsContainer.getHeight());
                }
            }, 200);
            // Listeners get a progress event right away, so they do not have to wait for the first
            // position callback.
            notifyPlayerProgress(TimeUtils.s2ms(previewView.getCurrentPosition()));

            // On the template tab a freshly built preview starts playing from 0 by itself; on the
            // filter tab it is only rewound and stays paused.
            if (checkedTabId == R.id.rb_lottie) {
                seekTo(0);
                startPlay();
            }

            if (checkedTabId == R.id.rb_filter) {
                seekTo(0);
            }

        }
    };
    /**
     * Horizontal, draggable list of scene thumbnails plus one trailing slot; it also shows the
     * fragment infos and time ranges of the current build.
     */
    private AESortMediaAdapter sortAdapter;
    /**
     * 当前场景的媒体片段的数量
     **/
    private int mediaPerFragment;
    /**
     * Layout manager of the album list, also used to scroll back to the first scene when playback
     * completes.
     */
    private LinearLayoutManager layoutManager;
    /**
     * One copy of the template fragment per page of media, built by applyAeFragments;
     * bindMediaToLayers fills their edit layers and may trim the last one.
     */
    private List<AEFragmentInfo> aeFragmentInfos = new ArrayList<>();
    /**
     * 场景片段媒体时间
     **/
    private List<TimeRange> timeRanges = new ArrayList<>();
    /**
     * 合并时间
     **/
    private final float trimEpsilon = 0.002f;
    /**
     * Flattened media of all scenes, taken once per template build; bindMediaToLayers and
     * buildTimeRanges read it by offset.
     */
    private List<MediaObject> mediaObjects;
    /**
     * Fragment the latest template build started from; the player listener and onItemClick read
     * its width and height.
     */
    private AEFragmentInfo currentAeInfo;
    /**
     * Timeline span of each page fragment in the preview. applyAeTemplate fills it only for
     * previewVideo, and buildTimeRanges reads it right after.
     */
    private List<BlendInfo> blendInfos = new ArrayList<>();
    /**
     * 编辑菜单编辑和子菜单布局
     **/
    private RelativeLayout editorMenuLayout;
    private SubtitleFragment subtitleFragment;
    /**
     * Filter lookup url from the last changeFilterLookup call; the filter fragment gets it back
     * when the panel is reopened.
     */
    private String filterLookupUrl = "";
    /**
     * Filter index currently handed to the filter fragment; showFilterPanel reloads it from
     * pendingFilterIndex.
     */
    private int filterLookupIndex = -1;
    /**
     * Last filter index picked in the filter panel, or -1 after resetFilterIndex; showFilterPanel
     * restores the selection from it.
     */
    private int pendingFilterIndex = -1;
    private FilterFragmentLookupBase filterFragment;
    /**
     * Only the template branch of a rebuild consumes this flag; a rebuild without a template
     * leaves it set.
     */
    private boolean pendingSeek;
    /**
     * 播放状态
     **/
    private View.OnClickListener playerStateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Taps are ignored while the subtitle panel has turned playback control off; otherwise
            // they toggle between playing and paused.
            if (playbackControlEnabled) {
                if (isPlaying()) {
                    pausePlay();
                } else {
                    startPlay();
                }
            }

        }
    };
    /**
     * Same toggle as the player-state listener, wired to the play button in the bottom bar.
     */
    private View.OnClickListener playButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (playbackControlEnabled) {
                if (isPlaying()) {
                    pausePlay();
                } else {
                    startPlay();
                }
            }

        }
    };
    /**
     * Opens the media picker; the picked media come back to onActivityResult under
     * albumRequestCode and are appended as scenes.
     */
    private View.OnClickListener addMediaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SelectMediaActivity.addMedia(MusicAlbumActivity.this, true, false, 2, 0, albumRequestCode);
        }
    };
    /**
     * Frees the snapshot project and bitmap cache; scheduleRefresh posts it twice after a subtitle
     * or filter panel is left.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            releaseCacheVideo();
        }
    };
    /**
     * Main-thread handler used only to post and cancel refreshRunnable.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
        }
    };
    /**
     * Holds up to 100 waiting tasks for the executor below.
     */
    private static final  BlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<>(100);
    /**
     * Static single-thread pool shared by every instance of this screen, so scene-creation tasks
     * from activity results run one at a time, in the order they were submitted. A task that does
     * not fit the full queue goes to the empty rejection handler and is discarded without running.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 2L, TimeUnit.SECONDS,
            taskQueue, new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {

        }
    });
    /**
     * Music-source tab to highlight when the picker result comes back; the click handler that
     * opens the picker sets it.
     */
    private TextView selectedTabView;

    /**
     * Switches panels. Tapping the tab that is already open does nothing; otherwise the old
     * panel's views are hidden or restored first, and then the new panel opens.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int resId = view.getId();
            // Repeated taps on the open tab return early, so its panel is not rebuilt or re-added.
            if (checkedTabId == resId) {
                return;
            }

            // Leaving the subtitle tab brings back the title bar, player menu, time bar and editor
            // groups, and removes the subtitle fragment.
            if (checkedTabId == R.id.rb_album) {
                setViewVisibility(R.id.ll_album, false);
            } else if (checkedTabId == R.id.rb_word) {
                setViewVisibility(R.id.titlebar_layout, true);
                setViewVisibility(R.id.fl_fragment_container, false);
                setViewVisibility(R.id.rlPlayerBottomMenu, true);
                timeBar.setVisibility(View.VISIBLE);
                setViewVisibility(R.id.llEditorGroups, true);
                removeFragment(subtitleFragment);
            } else if (checkedTabId == R.id.rb_lottie) {
                setViewVisibility(R.id.fl_ae, false);
            } else if (checkedTabId == R.id.rb_music) {
                setViewVisibility(R.id.ll_music, false);
            } else if (checkedTabId == R.id.rb_filter) {
                // Leaving the filter tab resets the editor menu height to the dimen dp_211 value
                // and rebuilds the player view.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editorMenuLayout.getLayoutParams();
                params.height = (int) getResources().getDimension(R.dimen.dp_211);
                editorMenuLayout.setLayoutParams(params);
                setViewVisibility(R.id.fllter_fragment_container, false);
                previewView.build();
            }

            // The new id is stored before the panel opens, because code reached from the show
            // methods (for example the prepare callback) reads checkedTabId.
            checkedTabId = resId;
            if (resId == R.id.rb_lottie) {
                showAePanel();
            } else if (resId == R.id.rb_word) {
                showSubtitlePanel();
            } else if (resId == R.id.rb_album) {
                showAlbumPanel();
            } else if (resId == R.id.rb_music) {
                showMusicPanel();
            } else if (resId == R.id.rb_filter) {
                showFilterPanel();
            } else {
                Log.e(TAG, "onCheckItem: other: " + resId);
            }

        }
    };
    /**
     * Media paths from the launch intent; onCreate finishes the screen when the list is missing or
     * empty.
     */
    private List<String> mediaPaths;

    private void showMusicPanel() {
        setViewVisibility(R.id.ll_music, true);
    }

    private void showAlbumPanel() {
        setViewVisibility(R.id.ll_album, true);
    }

    /**
     * Creates the snapshot project on first use. copy = true means it gets scene copies and no
     * music, so it shares no scene objects with the preview.
     */
    private void ensureCacheVideo() {
        if (cacheVideo == null) {
            cacheVideo = new VirtualVideo();
            // FrameExtractor is pointed at the new project every time a new one is created after a
            // release.
            configureVideo(cacheVideo, true);
            FrameExtractor.getInstance().setVirtualVideo(cacheVideo);
        }
    }

    /**
     * Flattens every media of every scene, in scene order; three one-media scenes give a list of
     * three.
     */
    private List<MediaObject> collectSceneMedia() {
        List<MediaObject> list = new ArrayList<>();
        int size = 0;
        for (Scene scene : scenes) {
            size = scene.getAllMedia().size();
            for (int i = 0; i < size; i++) {
                list.add(scene.getAllMedia().get(i));
            }
        }
        return list;
    }

    /**
     * 获取当前场景列表的媒体对象
     */
    private void syncTemplateMedia() {
        // Replaces the template's replace-media list with the current scene media, in order.
        // Callers run it after each change to scenes and before reload; without a template it does
        // nothing.
        if (aeTemplate != null) {
            // The old list is cleared first so that deleted or replaced media do not remain.
            aeTemplate.clearReplaceMedia();
            List<MediaObject> mediaList = new ArrayList<>();
            for (Scene scene : scenes) {
                for (MediaObject mediaObject : scene.getAllMedia()) {
                    mediaList.add(mediaObject);
                }

            }
            aeTemplate.setReplaceMedia(mediaList);
        }
    }

    /**
     * Pushes a copy of scenes to the adapter with a trailing null entry, the extra slot after the
     * last scene.
     */
    private void refreshSceneList() {
        ArrayList<Scene> adapterScenes = new ArrayList<>();
        for (Scene scene : scenes) {
            adapterScenes.add(scene);
        }
        // With two scenes the adapter gets [scene0, scene1, null]; onDelete treats position ==
        // scenes.size() as this slot.
        adapterScenes.add(null);
        sortAdapter.setSceneList(adapterScenes);
    }

    /**
     * Builds one TimeRange per edit layer that holds media, walking the preview's page fragments
     * in blendInfos order, so the index of a range matches the index of its scene.
     */
    private void buildTimeRanges() {
        timeRanges.clear();

        // offset counts edit layers already matched to media; once it reaches the media count,
        // each later fragment stops at its first edit layer.
        int blendSize = blendInfos.size();
        int offset = 0;
        int total = mediaObjects.size();
        for (int b = 0; b < blendSize; b++) {
            BlendInfo blendInfo = blendInfos.get(b);
            float blendDuration = blendInfo.getDuration();
            AEFragmentInfo fragmentInfo = blendInfo.getFragmentInfo();
            List<AEFragmentInfo.LayerInfo> layers = fragmentInfo.getLayers();
            int layerSize = layers.size();
            for (int i = 0; i < layerSize; i++) {
                AEFragmentInfo.LayerInfo layerInfo = layers.get(i);
                if (layerInfo.getLayerType() == AEFragmentInfo.LayerType.EDIT) {
                    if (offset >= total) {
                        break;
                    }

                    float start = layerInfo.getStartTime();
                    float end = layerInfo.getEndTime();
                    float duration;
                    // When bindMediaToLayers cut this fragment short (trimEnd > 0), the layer's
                    // end is capped at that cut; in both cases the length is also capped at the
                    // fragment's timeline span.
                    if (fragmentInfo.getTrimEnd() > 0) {
                        duration = Math.min(blendDuration, Math.min(end, fragmentInfo.getTrimEnd()) - start);
                    } else {
                        duration = Math.min(blendDuration, end - start);
                    }
                    // Converts the layer start from fragment time to preview time: the page's
                    // timeline start plus the layer start minus the trimmed head.
                    start = blendInfo.getStartTime() + (layerInfo.getStartTime() - fragmentInfo.getTrimStart());
                    // end is taken from the unshifted start. For a 4 s layer placed at 3.0 s, end
                    // = 3.0 + 1.0 = 4.0 and start then becomes 3.0 + 0.5 = 3.5.
                    end = start + duration / 4.0f;
                    start = start + duration / 8.0f;
                    // Lengths under one second are stored as 1.
                    timeRanges.add(new TimeRange(duration < 1 ? 1 : duration, end, start));

                    offset++;
                }

            }

        }
    }

    /**
     * Assigns mediaObjects in order to the edit layers of every page fragment. At the first edit
     * layer with no media left, the fragment is trimmed to end trimEpsilon (0.002 s) before that
     * layer starts, and the rest of that fragment is skipped.
     */
    private void bindMediaToLayers() {
        int size = aeFragmentInfos.size();
        int total = mediaObjects.size();
        int offset = 0;
        for (int s = 0; s < size; s++) {
            AEFragmentInfo fragmentInfo = aeFragmentInfos.get(s);
            // A trimEnd left by an earlier build is cleared, so only a cut made now is kept.
            fragmentInfo.setTrimEnd(0);
            List<AEFragmentInfo.LayerInfo> layers = fragmentInfo.getLayers();
            int layerSize = layers.size();
            for (int i = 0; i < layerSize; i++) {
                AEFragmentInfo.LayerInfo layerInfo = layers.get(i);
                if (layerInfo.getLayerType() == AEFragmentInfo.LayerType.EDIT) {
                    if (offset >= total) {
                        // Example: 5 media and 3 edit layers starting at 0, 2 and 4 s make 2
                        // pages. Page 2 takes media 4 and 5, and its third layer gives trimEnd = 4
                        // - 0.002 = 3.998 s.
                        fragmentInfo.setTrimEnd(layerInfo.getStartTime() - trimEpsilon);
                        break;
                    }
                    // The layer holds the same MediaObject instance that the scene holds.
                    layerInfo.setMediaObject(mediaObjects.get(offset));
                    offset++;
                }

            }

        }
    }

    /**
     * Sets the preview aspect ratio and then builds the preview through applyPreviewSize. With a
     * template the size comes from the template fragment; without one it is queried asynchronously
     * from the project.
     */
    private void updatePreviewAspectRatio() {
        boolean hasAsset = aeTemplate != null && aeTemplate.getAEFragmentInfo() != null;
        if (hasAsset) {
            // The ratio is the template's width over height, for example 720 / 1280 = 0.5625.
            float ratio = (float) aeTemplate.getAEFragmentInfo().getWidth() / aeTemplate.getAEFragmentInfo().getHeight();
            previewView.setPreviewAspectRatio(ratio);
        } else {
            previewView.setPreviewAspectRatio(0);
        }
        if (hasAsset) {
            AEFragmentInfo assetFragment = aeTemplate.getAEFragmentInfo();
            float ratio = (float) assetFragment.getWidth() / (assetFragment.getHeight() + 0.0f);
            // The request starts with width = the preview's maximum side and height 0;
            // getMediaObjectOutSize may change either one.
            VirtualVideo.Size outSize = new VirtualVideo.Size(previewView.getPreviewMaxWH(), 0);
            previewVideo.getMediaObjectOutSize(ratio, outSize);
            // The side left at zero is derived from the other: with ratio 0.5625 and width 720,
            // height becomes 720 / 0.5625 = 1280.
            if (outSize.width == 0) {
                outSize.width = (int) (outSize.height * ratio);
            } else {
                outSize.height = (int) (outSize.width / ratio);
            }

            previewView.setPreviewAspectRatio(ratio);
            applyPreviewSize(previewVideo, outSize);
        } else {
            try {
                // The callback may receive null, in which case the ratio is left alone;
                // applyPreviewSize then builds without resizing, as it does after an
                // InvalidArgumentException.
                previewVideo.asyncGetPreviewSize(previewView, new VirtualVideo.PreviewSizeCallBack() {
                    @Override
                    public void onPreivewSize(VirtualVideo.Size size) {
                        if (size != null) {
                            previewView.setPreviewAspectRatio((float) size.width / size.height);
                        }
                        applyPreviewSize(previewVideo, size);
                    }
                });
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
                applyPreviewSize(previewVideo, null);
            }
        }
    }

    /**
     * 默认选择AE模板
     */
    private void resetToLottieTab() {
        // Stops playback and rebuilds the preview, then checks the template radio button and calls
        // the tab listener by hand, so the same panel switching runs as after a user tap.
        stopPlay();
        reload(false);
        ((ExtRadioButton) $(R.id.rb_lottie)).setChecked(true);
        tabClickListener.onClick($(R.id.rb_lottie));
    }

    /**
     * Cancels any pending release and posts two: one at once and one after 1500 ms, so a snapshot
     * project created in that window is freed too.
     */
    private void scheduleRefresh() {
        uiHandler.removeCallbacks(refreshRunnable);
        uiHandler.postDelayed(refreshRunnable, 0);
        uiHandler.postDelayed(refreshRunnable, 1500);
    }

    /**
     * 创建视频
     */
    private void exportVideo() {
        // Playback is paused, so the icons change, and then stopped before the export takes over.
        if (previewView.isPlaying()) {
            pausePlay();
        }
        previewView.stop();
        // The export project is configured with copy = false, so it gets the music and the live
        // scenes. The template path uses the aeFragmentInfos bound by the last preview build,
        // because configureVideo does not rebind them.
        new VideoBuilder(this, new VideoBuilder.ExportCallback() {
            @Override
            public void prepare(VirtualVideo videoProject) {
                configureVideo(videoProject, false);
                addCaptions(videoProject);
                // A trailer is added only when the export configuration gives a path; its duration
                // and fade come from the same configuration.
                if (exportConfig.trailerPath != null) {
                    videoProject.setTrailer(new Trailer(exportConfig.trailerPath, exportConfig.trailerDuration, exportConfig.trailerFadeDuration));
                }
            }
        }).export(previewView.getPreviewAspectRatio(), true);
    }

    /**
     * Clears the bitmap cache every time, even when no snapshot project exists.
     */
    private void releaseCacheVideo() {
        BitmapCache.getInstance().clear();
        if (cacheVideo != null) {
            cacheVideo.release();
            cacheVideo = null;
        }
    }

    /**
     * 刷新相册列表界面
     */
    private void refreshSortAdapter() {
        // -1 clears the checked scene, so no thumbnail is highlighted until a position callback
        // checks one again.
        sortAdapter.checkedIndex = -1;
        // RecyclerView throws if its adapter is notified while it computes a layout, so the notify
        // is then posted to run afterwards.
        if (albumRecycler.isComputingLayout()) {
            albumRecycler.post(new Runnable() {
                @Override
                public void run() {
                    sortAdapter.notifyDataSetChanged();
                }
            });
        } else {
            sortAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shown when a delete is not allowed, for example for the only remaining scene; it has a
     * single OK button that only closes it.
     */
    private void showRefuseDeleteDialog() {
        DialogUtils.showAlertDialog(this, null, " ",
                getString(R.string.veliteuisdk_refuse_delete_img_text),
                null, null, getString(R.string.veliteuisdk_album_dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, false, null, 17).show();
    }

    /**
     * Returns the number of EDIT layers in aeFragmentInfo, which is how many media one page of the
     * template holds.
     */
    private int countEditLayers(int fromIndex, List<MediaObject> mediaObjectList, AEFragmentInfo aeFragmentInfo) {
        int count = 0;
        List<AEFragmentInfo.LayerInfo> layers = aeFragmentInfo.getLayers();
        int size = layers.size();

        String name;
        for (int i = 0; i < size; i++) {
            AEFragmentInfo.LayerInfo layerInfo = layers.get(i);
            if (layerInfo.getLayerType() == AEFragmentInfo.LayerType.EDIT) {
                count++;

                name = layerInfo.getName();
                if (!name.startsWith("ReplaceableVideoOrPic")) {
                    name.startsWith("ReplaceablePic");
                }
            }
        }
        return count;
    }

    /**
     * Colors the chosen music-source tab white and every other source tab in the ruler text color.
     */
    private void updateTabColors(TextView view) {
        for (int i = 0; i < tabViews.length; i++) {
            if (tabViews[i].equals(view)) {
                view.setTextColor(getResources().getColor(R.color.veliteuisdk_white));
            } else {
                tabViews[i].setTextColor(getResources().getColor(R.color.veliteuisdk_ruler_text_color));
            }
        }
    }

    /**
     * 应用AE模板
     *
     * @param videoProject
     */
    private void applyAeTemplate(VirtualVideo videoProject) {
        // Only the preview build records page spans, so an export never touches blendInfos.
        boolean isPreview = videoProject == previewVideo;
        if (isPreview) {
            blendInfos.clear();
        }
        // Head and tail pieces are cut from a copy of the template fragment, which is separate
        // from the page fragments in aeFragmentInfos.
        AEFragmentInfo assetFragment = aeTemplate.getAEFragmentInfo().copy();
        float previousDuration = aeTemplate.getHeadDuration();
        float offset = 0;
        // The head piece covers 0..head at timeline 0, and pages start after it. Example: duration
        // 20, head 2, tail 3, two pages with the second trimmed at 9.998 → page 1 plays 2..17 at 2
        // s, page 2 plays 2..9.998 at 17 s, the tail starts at 24.998 s and the total is 27.998 s.
        if (previousDuration > 0) {
            AEFragmentInfo previousFragment = assetFragment.copy();
            previousFragment.setTrimStart(0);
            previousFragment.setTrimEnd(previousDuration);
            videoProject.addAEFragment(previousFragment);
            offset = previousDuration;
        }
        float afterDuration = aeTemplate.getTailDuration();

        // Each page skips the head; its end is either the cut set by bindMediaToLayers or the
        // template duration minus the tail.
        int size = aeFragmentInfos.size();
        for (int i = 0; i < size; i++) {
            AEFragmentInfo aeFragmentInfo = aeFragmentInfos.get(i);
            aeFragmentInfo.setTrimStart(previousDuration);
            // A trimEnd that is 0, negative or NaN counts as not set, so only the last, short page
            // keeps its cut.
            if (!(aeFragmentInfo.getTrimEnd() > 0)) {
                if (afterDuration > 0) {
                    aeFragmentInfo.setTrimEnd(aeFragmentInfo.getDuration() - afterDuration);
                } else {
                    aeFragmentInfo.setTrimEnd(aeFragmentInfo.getDuration());
                }
            }

            // offset places the page on the timeline and grows by the page's trimmed length, so
            // pages play back to back.
            videoProject.addAEFragment(aeFragmentInfo, offset);
            float offsetAdd = aeFragmentInfo.getTrimEnd() - aeFragmentInfo.getTrimStart();

            if (isPreview) {
                // BlendInfo stores the page's timeline start, end and fragment; buildTimeRanges
                // converts layer times with these.
                blendInfos.add(new BlendInfo(offset, offset + offsetAdd, aeFragmentInfo));
            }

            offset += offsetAdd;
        }
        // The tail piece plays the last tail seconds of the template and runs to the end of the
        // timeline.
        if (afterDuration > 0) {
            AEFragmentInfo afterFragment = assetFragment.copy();
            afterFragment.setTrimStart(assetFragment.getDuration() - afterDuration);
            afterFragment.setTrimEnd(assetFragment.getDuration());
            videoProject.addAEFragment(afterFragment, offset);
            offset += afterDuration;
        }
        // Total length, converted to milliseconds, becomes the Timeline cursor time.
        Timeline.getInstance().setCursorTime(MiscUtils.s2ms(offset));
        // Each background media is split like the template: a head copy, a main copy and a tail
        // copy. The main copy plays source time head..(its duration − tail) on timeline
        // head..(total − tail); the two spans differ in length when the page count changes the
        // total.
        List<BackgroundMedia> backgroundMediaList = aeTemplate.getBackgroundMedias();
        for (BackgroundMedia background : backgroundMediaList) {
            MediaObject media = background.getMediaObject();
            if (media != null) {
                MediaObject before = media.copy();
                // The head copy is added only when the template has a head, with the same source
                // and timeline span 0..head.
                if (previousDuration > 0) {
                    before.setTimeRange(0f, previousDuration);
                    before.setTimelineRange(0f, previousDuration);
                    videoProject.addBackgroundMedia(before);
                }

                MediaObject main = media.copy();
                // The main copy is always added, whatever the head and tail lengths.
                main.setTimeRange(previousDuration, media.getDuration() - afterDuration);
                main.setTimelineRange(previousDuration, offset - afterDuration);
                videoProject.addBackgroundMedia(main);

                // The tail copy plays the media's last tail seconds over the timeline's last tail
                // seconds.
                if (afterDuration > 0) {
                    MediaObject after = media.copy();

                    after.setTimeRange(media.getDuration() - afterDuration, media.getDuration());
                    after.setTimelineRange(offset - afterDuration, offset);
                    videoProject.addBackgroundMedia(after);
                }
            }
        }

        // Blend effects are split the same way, using the effect file's duration reported by
        // getMediaInfo instead of a model duration.
        List<BlendEffectObject> blendEffectObjects = aeTemplate.getBlendEffects();
        for (BlendEffectObject blendEffectObject : blendEffectObjects) {
            BlendEffectObject before = blendEffectObject.copy();
            if (previousDuration > 0) {
                before.setTimelineRange(0, previousDuration);
                before.setTimeRange(0, previousDuration);
                videoProject.addMVEffect(before);
                // Because && binds tighter than ||, software decoding is forced when the effect's
                // media path differs and this is the preview, or whenever the template itself asks
                // for it.
                if (!before.isSameMediaPath() && videoProject == previewVideo || aeTemplate.isForceSWDecoder()) {
                    before.setForceSWDecoder(true);
                }
            }
            BlendEffectObject main = blendEffectObject.copy();
            // This duration drives the main and tail source ranges below; a tail of 3 s on a 30 s
            // effect gives a main source span of head..27 and a tail source span of 27..30.
            float duration = VirtualVideo.getMediaInfo(main.getMediaPath(), null);
            main.setTimeRange(previousDuration, duration - afterDuration);
            main.setTimelineRange(previousDuration, offset - afterDuration);
            videoProject.addMVEffect(main);
            if (!main.isSameMediaPath() && videoProject == previewVideo || aeTemplate.isForceSWDecoder()) {
                main.setForceSWDecoder(true);
            }
            // The tail effect copy is added only when the template has a tail.
            if (afterDuration > 0) {
                BlendEffectObject after = blendEffectObject.copy();
                after.setTimeRange(duration - afterDuration, duration);
                after.setTimelineRange(offset - afterDuration, offset);
                videoProject.addMVEffect(after);
                if (!after.isSameMediaPath() && videoProject == previewVideo || aeTemplate.isForceSWDecoder()) {
                    after.setForceSWDecoder(true);
                }
            }

        }
    }

    /**
     * Builds the project once the preview frame matches the size, resizing first when the new
     * ratio differs from the current one.
     */
    private void applyPreviewSize(final VirtualVideo videoProject, VirtualVideo.Size size) {
        // With no size, or with no positive current ratio, there is nothing to compare against, so
        // the project is built right away.
        if (size == null || !(previewAspectRatio > 0)) {
            buildPreview(videoProject);
            return;
        }
        int width = size.width;
        int height = size.height;
        float ratio = width / (height + 0.0f);

        // The target ratio is fitted inside the preview parent's current bounds to get the
        // on-screen size.
        Rect srcRect = new Rect(0, 0, previewParent.getWidth(), previewParent.getHeight());
        Rect dstRect = MiscUtils.buildSize(ratio, srcRect);


        // Ratios closer than 0.01 count as equal: 1.7778 against 1.0 triggers a resize, while
        // 1.777 against 1.7778 does not.
        boolean metaChanged = Math.abs(ratio - previewAspectRatio) > 0.01f;
        if (metaChanged) {
            // The build runs from the callback, after fixPreviewSize has adjusted the preview to
            // the fitted size.
            TimeUtils.fixPreviewSize(previewAspectRatio, width, height, null, new ActionListener() {
                @Override
                public void onAction() {
                    buildPreview(videoProject);
                }
            }, dstRect.width(), dstRect.height(), previewVideo, previewView);
        } else {
            buildPreview(videoProject);
        }
    }

    /**
     * Order matters here: media are bound and page cuts set before configureVideo reads them, and
     * time ranges are built after applyAeTemplate has recorded the page spans in blendInfos.
     */
    private void prepareVideo(VirtualVideo videoProject, boolean copy) {
        // Clears old cuts and rebinds media to every page fragment before they are added to the
        // project.
        bindMediaToLayers();
        configureVideo(videoProject, copy);
        if (!copy) {
            // Only a non-copy build sets the aspect ratio and builds the preview. That step may
            // finish asynchronously, while the time ranges below are built at once.
            updatePreviewAspectRatio();
        }
        // Time ranges describe only the on-screen preview, so other projects skip them.
        if (videoProject == previewVideo) {
            buildTimeRanges();
        }
    }

    /**
     * 分页ae特效赋值
     */
    private void applyAeFragments(AEFragmentInfo aeFragmentInfo, VirtualVideo videoProject, boolean copy) {
        // Restarts the page list from the given fragment: the fragment itself is page 1, and
        // copies of it are added until every media has an edit layer.
        aeFragmentInfos.clear();

        currentAeInfo = aeFragmentInfo;
        aeFragmentInfos.add(currentAeInfo);

        // The media list is taken fresh from scenes on each template build.
        mediaObjects = collectSceneMedia();
        // Edit layers per page; the template records this count.
        mediaPerFragment = countEditLayers(0, mediaObjects, currentAeInfo);
        /** 每场景需要的编辑图层资源 **/
        aeTemplate.setEditLayerCount(mediaPerFragment);
        // Pages = ceil(media / layers per page); for 7 media and 3 edit layers, ceil(2.33) = 3, so
        // two copies follow the first page.
        int frameSize = (int) Math.ceil((mediaObjects.size() + 0.0f) / (mediaPerFragment + 0.0f));
        for (int i = 0; i < frameSize - 1; i++) {
            AEFragmentInfo fragmentInfo = currentAeInfo.copy();
            countEditLayers((i + 1) * mediaPerFragment, mediaObjects, fragmentInfo);
            aeFragmentInfos.add(fragmentInfo);
        }

        // After the project is prepared, the adapter gets the new pages and ranges;
        // refreshSceneList adds the trailing slot again.
        prepareVideo(videoProject, copy);
        sortAdapter.setFragmentInfos(aeFragmentInfos);
        sortAdapter.setTimeRanges(timeRanges);

        refreshSceneList();
        sortAdapter.refresh();
    }

    private void loadTemplate(AETemplateInfo aeTemplateInfo, final VirtualVideo videoProject, final boolean copy) {

        // A template whose fragment is not loaded yet is read asynchronously from its data path.
        // Otherwise the build runs synchronously on the fragment the template already holds.
        if (aeTemplateInfo.getAEFragmentInfo() == null) {
            try {
                AEFragmentUtils.load(aeTemplateInfo.getDataPath(), new AEFragmentUtils.AEFragmentListener() {
                    @Override
                    public void onLoadComplete(AEFragmentInfo aeFragmentInfo) {
                        // A loaded fragment is stored on the template, so later rebuilds take the
                        // synchronous branch.
                        if (aeFragmentInfo != null) {
                            aeTemplate.setAEFragmentInfo(false, aeFragmentInfo);
                        }
                        applyAeFragments(aeFragmentInfo, videoProject, copy);
                        // pendingSeek is consumed here and on the synchronous path. After the
                        // rebuild the preview jumps to the selected scene's seek time, so
                        // selectedSceneIndex must index timeRanges.
                        if (pendingSeek) {
                            seekTo(TimeUtils.s2ms(timeRanges.get(selectedSceneIndex).getSeekTime()));
                            pendingSeek = false;
                        }
                    }

                    @Override
                    public void onLoadFailed(int i, String s) {
                        // On a load failure the loading dialog is closed and the preview error is
                        // shown; the project stays reset and is not built.
                        Log.e(TAG, s);
                        dismissLoading();
                        onToast(R.string.veliteuisdk_preview_error);
                    }
                });
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
                dismissLoading();
                onToast(R.string.veliteuisdk_preview_error);
            }
        } else {
            // The synchronous path applies the same pending seek as the callback path, right after
            // the rebuild.
            applyAeFragments(aeTemplateInfo.getAEFragmentInfo(), videoProject, copy);
            if (pendingSeek) {
                seekTo(TimeUtils.s2ms(timeRanges.get(selectedSceneIndex).getSeekTime()));
                pendingSeek = false;
            }
        }
    }

    /**
     * Adds the Timeline captions to previewVideo and builds the given project into previewView. An
     * InvalidStateException is only printed, so the preview then stays unbuilt.
     */
    private void buildPreview(VirtualVideo videoProject) {
        addCaptions(previewVideo);// 添加字幕
        try {
            videoProject.build(previewView);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * isExport is passed through as the copy flag. With a template, the whole build goes through
     * loadTemplate; without one, the scenes are configured directly and each scene gets a default
     * time range.
     */
    private void applyVideoState(VirtualVideo videoProject, boolean isExport) {
        if (aeTemplate != null) {
            // This branch also runs the pendingSeek check inside loadTemplate.
            loadTemplate(aeTemplate, videoProject, isExport);
        } else {
            // Without a template there are no page fragments, so buildDefaultTimeRanges lays
            // ranges end to end using the scene durations.
            configureVideo(videoProject, isExport);
            if (!isExport) {
                updatePreviewAspectRatio();
                buildDefaultTimeRanges();
            }
        }
    }

    /**
     * Moves the seek bar and play-time label to a millisecond position; seekTo and the position
     * callback both call it.
     */
    private void updateProgress(int timeMs) {
        progressSeekBar.setProgress(timeMs);
        playTimeView.setText(formatTime(timeMs));
    }

    /**
     * Adds every caption held by the Timeline; a null list adds none.
     */
    private void addCaptions(VirtualVideo videoProject) {
        List<CaptionObject> captions = Timeline.getInstance().getCaptions();
        if (captions != null) {
            int count = captions.size();
            CaptionObject caption;
            for (int i = 0; i < count; i++) {
                caption = captions.get(i);
                videoProject.addCaption(caption);
            }
        }
    }

    /**
     * Fills a project. copy = true skips music entirely and adds scene copies instead of the live
     * scenes. The template path adds template pieces instead of scenes, and the filter is applied
     * last in both cases.
     */
    private void configureVideo(VirtualVideo videoProject, boolean copy) {
        boolean hasAsset = aeTemplate != null && aeTemplate.getAEFragmentInfo() != null;
        // Music choice: the template's music is used only when the user has not picked any and the
        // template has one; otherwise backgroundMusic is used, and if it is null no music is
        // added.
        if (!copy) {
            Music music = null;
            // Example: with no user pick and template music present, the template music plays;
            // after a pick from the music tab, the pick always wins.
            if (hasAsset) {
                Music templateMusic = aeTemplate.getMusic();
                if (backgroundMusic == null && templateMusic != null) {
                    music = templateMusic;
                }
            }
            if (music == null) {
                music = backgroundMusic;
            }
            // A copy is added with repeat on, so short music loops over the whole video. An
            // InvalidArgumentException leaves the project without music.
            if (music != null) {
                Music musicCopy = music.copy();
                try {
                    // Repeat is set on the copy, so the stored backgroundMusic or template music
                    // is left unchanged.
                    musicCopy.setEnableRepeat(true);
                    videoProject.addMusic(musicCopy);
                } catch (InvalidArgumentException ignored) {
                }
            }
        }
        // The preview frame rate follows the template; it is also set during export and snapshot
        // builds, because previewView is shared.
        if (hasAsset) {
            applyAeTemplate(videoProject);
            /** 设置预览帧率 **/
            previewView.setPreviewFrameRate(aeTemplate.getFrameRate());
        } else {
            // Scene copies keep snapshot projects from sharing Scene objects with the preview.
            for (Scene scene : scenes) {
                if (copy) {
                    videoProject.addScene(scene.copy());
                } else {
                    videoProject.addScene(scene);
                }
            }
        }
        // The titling and special-effect flag comes from the UI configuration for every project.
        videoProject.setEnableTitlingAndSpEffectOuter(uiConfig.enableTitlingAndSpecialEffectOuter);
        // A filter config, when set, takes priority over the plain filterType index; an
        // InvalidArgumentException leaves the previous filter in place.
        if (filterConfig != null) {
            try {
                videoProject.changeFilter(filterConfig);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        } else {
            videoProject.changeFilter(filterType);
        }
    }


    /**
     * Formats a millisecond time for the time labels through TimeFormatter.
     */
    private String formatTime(int timeMs) {
        return TimeFormatter.format(timeMs, true, true);
    }

    /**
     * Sends each registered listener the current position and the full length, both in
     * milliseconds.
     */
    private void notifyPlayerProgress(int timeMs) {
        int num;
        for (num = 0; num < progressListeners.size(); num++) {
            progressListeners.valueAt(num).onProgress(timeMs, videoDuration);
        }
    }

    /**
     * Asks for confirmation before deleting the scene at sceneIndex; cancel only closes the
     * dialog.
     */
    private void confirmDeleteScene(final int sceneIndex) {
        DialogUtils.showAlertDialog(this, getString(R.string.veliteuisdk_sure_delete_img),
                getString(R.string.veliteuisdk_sure_delete_img_text1),
                getString(R.string.veliteuisdk_sure_delete_img_text2),
                getString(R.string.veliteuisdk_del),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The scene is removed from the model and the adapter, the template media
                        // list is synced, and only then is the preview rebuilt, so the rebuild
                        // sees the shorter list.
                        scenes.remove(sceneIndex);
                        sortAdapter.removeItem(sceneIndex);
                        syncTemplateMedia();
                        reload(false);
                        refreshSortAdapter();
                        // seekTo(1) is clamped by the videoDuration of the previous build until
                        // the rebuilt preview reports its own length.
                        seekTo(1);
                        dialog.dismiss();
                    }
                }, getString(R.string.veliteuisdk_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, false, null, 19).show();
    }

    private void initViews() {
        // Finds the views and wires the listeners; previewVideo is created here, so initViews must
        // run before initData triggers the first rebuild.
        editorMenuLayout = $(R.id.rlEditorMenuAndSubLayout);
        defaultTabView = $(R.id.tv_default);
        networkTabView = $(R.id.tv_network);
        localTabView = $(R.id.tv_local);
        videoTabView = $(R.id.tv_video);
        addButton = $(R.id.btn_add);
        // Source-tab order used by updateTabColors: default, network, local, video.
        tabViews = new TextView[]{defaultTabView, networkTabView, localTabView, videoTabView};
        voiceIcon = findViewById(R.id.voise_playint_icon);

        previewParent = $(R.id.rlPreviewParentLayout);
        previewFrame = $(R.id.rlPreviewLayout);
        previewFrame.setAspectRatio(defaultAspectRatio);
        ((TextView) $(R.id.tvTitle)).setText(R.string.veliteuisdk_music_album);
        $(R.id.rb_word).setOnClickListener(tabClickListener);
        $(R.id.rb_music).setOnClickListener(tabClickListener);
        $(R.id.rb_album).setOnClickListener(tabClickListener);
        $(R.id.rb_lottie).setOnClickListener(tabClickListener);
        $(R.id.rb_filter).setOnClickListener(tabClickListener);
        // Measuring with 0, 0 means measuring with unspecified size, which gives the tab its
        // natural size before layout.
        $(R.id.rb_word).measure(0, 0);

        setTitleText(R.string.veliteuisdk_music_album);
        playTimeView = $(R.id.tvPlayTime);
        totalTimeView = $(R.id.tvTotalTime);
        // The total-time label is measured with its layout text, and the play-time label gets that
        // width plus 5 dp, so it does not resize as the time changes.
        totalTimeView.measure(0, 0);
        int dp = CoreUtils.dpToPixel(5.0f);
        playTimeView.setWidth(totalTimeView.getMeasuredWidth() + dp);
        wordsContainer = $(R.id.linear_words);

        playerStateIcon = $(R.id.ivPlayerState);
        playerStateIcon.setVisibility(View.GONE);

        playButton = $(R.id.btnPlay);
        playerStateIcon.setOnClickListener(playerStateClickListener);
        playButton.setOnClickListener(playButtonClickListener);

        progressSeekBar = $(R.id.seekBarTime);
        addButton.setOnClickListener(addMediaClickListener);

        // Dragging pauses playback and seeks as the finger moves; when the drag ends, playback
        // resumes only if it was playing when the drag began.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean wasPlaying = false;

            private void seekToPosition(int position) {
                seekTo(position);
                // The position callback is called by hand with the new position in seconds, so
                // labels, listeners and the scene highlight update while paused.
                playerListener.onGetCurrentPosition(TimeUtils.ms2s(getCurrentPosition()));
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekToPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The playing state is captured before the pause, since isPlaying is false
                // afterwards.
                wasPlaying = isPlaying();
                pausePlay();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekToPosition(seekBar.getProgress());
                // The last seek uses the final progress, which is in milliseconds because the seek
                // bar maximum is the length in milliseconds.
                if (wasPlaying) {
                    startPlay();
                }
            }
        });

        // The preview project exists from here on; the player view is looked up and wired to
        // playerListener right after.
        previewVideo = new VirtualVideo();
        previewView = $(R.id.epvPreview);
        // Position, completion, error and prepared events from the player all go to
        // playerListener.
        previewView.setOnPlaybackListener(playerListener);
        previewView.setOnClickListener(playerStateClickListener);
        previewView.setPreviewAspectRatio(defaultAspectRatio);

        albumRecycler = $(R.id.rv_album);

        // Default music clears the user pick, so configureVideo falls back to the template's
        // music, and then rebuilds and plays from 0.
        $(R.id.music_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no template music either, the rebuilt preview has no music at all.
                backgroundMusic = null;
                musicNameView.setText(R.string.veliteuisdk_default_music);
                musicTypeView.setText("");
                pausePlay();
                getCurrentPosition();
                reload(false);
                seekTo(0);
                startPlay();
                updateTabColors(defaultTabView);
                onToast(R.string.veliteuisdk_defaulted_music);
            }
        });
        // Opens the network music picker with the cloud urls and authorization from the SDK UI
        // configuration.
        $(R.id.music_network).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIConfiguration uiConfiguration = SdkEntry.getSdkService().getUIConfig();
                String typeUrl = uiConfiguration.newCloudMusicTypeUrl;
                String contentUrl = uiConfiguration.newCloudMusicUrl;

                MoreMusicActivity.openNetworkMusic(MusicAlbumActivity.this, true,
                        typeUrl, contentUrl, uiConfiguration.mCloudAuthorizationInfo);
                // The label and tab are only stored here; the music result handler shows them
                // after a successful pick.
                musicSourceLabel = getString(R.string.veliteuisdk_add_network_music);
                selectedTabView = networkTabView;
            }
        });
        $(R.id.music_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mediaType is a static field on MoreMusicActivity, set to 0 here and to 1 for the
                // video source, before the picker opens with request code 1000.
                MoreMusicActivity.mediaType = 0;
                MoreMusicPicker.getInstance().init(MusicAlbumActivity.this);
                MoreMusicActivity.openLocalMusic(MusicAlbumActivity.this, true, 1000);
                musicSourceLabel = getString(R.string.veliteuisdk_local_music);
                selectedTabView = localTabView;
            }
        });
        $(R.id.music_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreMusicPicker.getInstance().init(MusicAlbumActivity.this);
                // Same picker as the local source, but with mediaType 1; the result returns under
                // request code 1000 as well.
                MoreMusicActivity.mediaType = 1;
                MoreMusicActivity.openLocalMusic(MusicAlbumActivity.this, true, 1000);
                musicSourceLabel = getString(R.string.veliteuisdk_local_voice_music);
                selectedTabView = videoTabView;
            }
        });
        musicNameView = $(R.id.tv_music_name);
        musicTypeView = $(R.id.music_type);

    }

    /**
     * Reads the SDK configuration, turns each path into a one-media scene, sets up the sortable
     * album list, and makes the first build, either through the default template or a plain
     * reload.
     */
    private void initData() {
        exportConfig = SdkEntry.getSdkService().getExportConfig();
        uiConfig = SdkEntry.getSdkService().getUIConfig();
        MusicSource.getInstance().init(this);
        FontManager.getInstance().init(this);
        // A path whose MediaObject cannot be created is skipped after its stack trace is printed,
        // so scenes can be shorter than mediaPaths.
        scenes.clear();
        for (String path : mediaPaths) {
            try {
                // Each scene gets exactly one media, which lets scene i match edit layer i and
                // time range i.
                Scene scene = VirtualVideo.createScene();
                scene.addMedia(new MediaObject(path));
                scenes.add(scene);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }

        }

        // Same list as refreshSceneList builds, written out here because the adapter does not
        // exist yet.
        ArrayList<Scene> adapterScenes = new ArrayList<>();
        for (int i = 0; i < scenes.size(); i++) {
            adapterScenes.add(scenes.get(i));
        }
        adapterScenes.add(null);
        // The adapter is created here, so the rebuild below can pass it fragment infos and time
        // ranges.
        sortAdapter = new AESortMediaAdapter();
        layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        albumRecycler.setLayoutManager(layoutManager);
        sortAdapter.setSceneList(adapterScenes);
        sortAdapter.setEditable(true);
        // Connects list gestures to the model: delete, tap, drag start and sort end each change
        // scenes or playback.
        sortAdapter.setOnItemListener(new AESortMediaAdapter.OnItemListener() {
            @Override
            public void onDelete(int position) {
                // A delete goes ahead only when more than one scene exists and the position is a
                // real scene; one remaining scene can never be deleted.
                if (scenes.size() > 1 && position >= 0 && position < scenes.size()) {
                    pausePlay();
                    confirmDeleteScene(position);
                } else {
                    // The trailing slot (position == scenes.size()) gets no dialog; in either case
                    // the list is refreshed.
                    if (position != scenes.size()) {
                        showRefuseDeleteDialog();
                    }
                    sortAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemClick(int position, boolean isTime, boolean hasPreviewSize) {
                // position must be a scene index; the trailing slot is not a scene.
                Scene scene = scenes.get(position);
                if (layoutManager != null) {
                    boolean wrap = layoutManager instanceof WrapContentLinearLayoutManager;
                }
                if (!isTime) {
                    // A thumbnail tap seeks to that scene's range; for a time tap the position
                    // stays where it is.
                    seekTo(TimeUtils.s2ms(timeRanges.get(position).getSeekTime()));
                }
                // A second tap on the selected scene edits it: without a usable preview size it
                // opens the media picker to replace it, otherwise it crops its image. The first
                // tap only selects it.
                if (selectedSceneIndex == position && !isTime) {

                    if (!hasPreviewSize) {
                        SelectMediaActivity.replaceMedia(MusicAlbumActivity.this, false, 2, 1, replaceRequestCode);
                    } else {
                        // Only the first media of the scene is cropped; the output goes to the
                        // external cache as the file name followed by "chosen.jpg".
                        MediaObject mediaObject = scene.getAllMedia().get(0);
                        String chosenPath = mediaObject.getMediaPath();
                        String name = new File(chosenPath.trim()).getName();
                        File out = new File(getExternalCacheDir(), name + "chosen.jpg");
                        String path = out.getPath();

                        if (currentAeInfo != null) {
                            currentWidth = currentAeInfo.getWidth();
                            currentHeight = currentAeInfo.getHeight();
                        }
                        // The crop is fixed at 1:1, and the result comes back under request code
                        // 2028.
                        ClipImageActivity.prepare().aspectX(1)
                                .aspectY(1)
                                .inputPath(chosenPath)
                                .outputPath(path)
                                .startForResult(MusicAlbumActivity.this, 2028);
                    }
                } else {
                    // Stores the tapped scene; a later picker or crop result replaces the scene at
                    // this index.
                    selectedSceneIndex = position;
                }

            }

            @Override
            public void onDragStart() {
                pausePlay();
            }

            @Override
            public void onItemSelected(int position) {

            }

            @Override
            public void onSortFinished() {
                pausePlay();
                // After a drag, scenes are rebuilt from the adapter's order and the trailing slot
                // is removed from the end; the template media list is synced before the rebuild.
                scenes.clear();
                scenes.addAll(sortAdapter.getSceneList());
                // The trailing null slot is taken to be last in the adapter list.
                scenes.remove(scenes.size() - 1);
                syncTemplateMedia();
                reload(false);
                refreshSortAdapter();
                seekTo(1);
            }
        });
        albumRecycler.setAdapter(sortAdapter);
        // Item-touch support lets the album list be reordered by dragging.
        RecycItemTouchHelperCallback callback = new RecycItemTouchHelperCallback(sortAdapter, false, false);
        callback.setDragEnabled(true);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(albumRecycler);
        // The screen opens on the template tab, shown directly because no earlier panel has to be
        // closed.
        checkedTabId = R.id.rb_lottie;
        showAePanel();
        // The default template, parsed in onCreate, drives the first build; if it failed to parse,
        // the plain scenes are shown instead.
        if (defaultAeTemplate != null) {
            onTemplateSelected(defaultAeTemplate);
        } else {
            reload(false);
        }
    }

    /**
     * Opens the filter panel, paused, starting from the last confirmed filter and the last picked
     * lookup index.
     */
    private void showFilterPanel() {
        setViewVisibility(R.id.fllter_fragment_container, true);
        pausePlay();
        // Any filter choice that was not confirmed on the last visit is discarded here.
        filterConfig = savedFilterConfig;
        // 当前滤镜
        filterLookupIndex = pendingFilterIndex;

        // The filter fragment is created on first use and attached to the editor menu; later
        // visits only pass it the current index and url.
        if (filterFragment == null) {
            filterFragment = FilterFragmentLookup.newInstance(uiConfig.filterUrl, true);
            filterFragment.setSortInfo(uiConfig.mResTypeUrl, uiConfig.filterUrl);
            filterFragment.setContainerView(editorMenuLayout);
        } else {
            filterFragment.onSortChanged(filterLookupIndex, filterLookupUrl);
        }

        filterFragment.setVideoView(previewView);
        changeFragment(R.id.fllter_fragment_container, filterFragment);
        // The download cache is initialized each time the panel opens; onDestroy releases it.
        DownloadCache.getInstance().init(this);
    }

    /**
     * Shows the template panel and gives it the default template; the fragment is created only
     * once.
     */
    private void showAePanel() {
        setViewVisibility(R.id.fl_ae, true);
        // The fragment is kept across tab switches.
        if (aeFragment == null) {
            aeFragment = new MusicAEFragment(uiConfig.mResTypeUrl, uiConfig.filterUrl);
        }
        aeFragment.setDefaultTemplate(defaultAeTemplate);
        changeFragment(R.id.fl_ae, aeFragment);
    }

    /**
     * Opens the subtitle editor in full screen, hiding the title bar, player menu, editor groups
     * and time bar, which tabClickListener brings back on leaving.
     */
    private void showSubtitlePanel() {
        // A pending snapshot release is cancelled and the release is run at once, before the
        // subtitle fragment starts.
        uiHandler.removeCallbacks(refreshRunnable);
        releaseCacheVideo();
        setViewVisibility(R.id.titlebar_layout, false);
        setViewVisibility(R.id.rlPlayerBottomMenu, false);
        setViewVisibility(R.id.llEditorGroups, false);
        timeBar.setVisibility(View.GONE);

        setViewVisibility(R.id.fl_fragment_container, true);
        // Taps on the preview and play button stop toggling playback until onBack or onSure turns
        // control back on.
        playbackControlEnabled = false;
        pausePlay();
        playerStateIcon.setVisibility(View.GONE);

        // A new subtitle fragment is created on every visit and set to simple mode.
        subtitleFragment = SubtitleFragment.newInstance(uiConfig.subUrl, uiConfig.fontUrl, false, true, 1000, null);
        subtitleFragment.setSimpleMode(true);
        subtitleFragment.setAnchorView(editorMenuLayout);
        subtitleFragment.refresh();
        subtitleFragment.setFullScreen(true);
        changeFragment(R.id.fl_fragment_container, subtitleFragment);
    }

    @Override
    public ExportConfiguration getExportConfig() {
        return exportConfig;
    }

    /**
     * 跳转播放到指定位置
     *
     * @param timeMs
     */
    @Override
    public void seekTo(int timeMs) {
        // Clamps to [0, videoDuration] before converting to seconds: with a 30000 ms preview, -5
        // becomes 0 and 99999 becomes 30000.
        timeMs = Math.min(videoDuration, Math.max(0, timeMs));
        previewView.seekTo(TimeUtils.ms2s(timeMs));
        updateProgress(timeMs);
    }

    /**
     * Makes the given template current, syncs the scene media into it, rebuilds and starts
     * playback, in that order.
     */
    @Override
    public void onTemplateSelected(AETemplateInfo aeTemplateInfo) {
        aeTemplate = aeTemplateInfo;
        syncTemplateMedia();
        reload(false);
        startPlay();
    }

    @Override
    public void registerPlayerListener(EditorHost.PlayerListener listener) {
        // A listener whose hashCode matches an existing key replaces that entry, because
        // SparseArray.append puts over an existing key.
        progressListeners.append(listener.hashCode(), listener);
    }

    /**
     * 重新创建播放（更新或者刷新）
     *
     * @param updateOnly true:更新参数，false：更新视频片段重新创建视频工程并预览
     */
    @Override
    public void reload(boolean updateOnly) {
        // updateOnly only refreshes the music of the existing project, pausing first; false resets
        // the player and the project and rebuilds everything.
        if (updateOnly) {
            if (previewView.isPlaying()) {
                pausePlay();
            }
            // Only music changes take effect this way; scenes, template and filter need a full
            // reload.
            previewVideo.updateMusic(previewView);
        } else {
            // After onDestroy the player view is null and a full reload returns without doing
            // anything.
            if (previewView == null) {
                return;
            }
            // The player is reset before the project, so it no longer holds the old build when the
            // project is cleared.
            previewView.reset();
            previewVideo.reset();
            applyVideoState(previewVideo, false);
        }

    }

    @Override
    public void onProgress(float progress) {
    }

    @Override
    public void showLoading(int titleResId) {
        // Shows the loading dialog with the fixed loading text.
        DialogUtils.showLoading(this, getString(R.string.veliteuisdk_isloading), false, null);
    }

    @Override
    public void unregisterPlayerListener(EditorHost.PlayerListener listener) {
        // Removes by hashCode, the same key used when the listener was registered.
        progressListeners.remove(listener.hashCode());
    }

    @Override
    public void removeMvMusic(boolean isMusic) {
        // Forwards to previewVideo when it exists.
        VirtualVideo videoProject = getEditorVideo();
        if (videoProject != null) {
            videoProject.removeMVMusic(isMusic);
        }
    }

    @Override
    public void changeFilterLookup(VisualFilterConfig config, int index, String url) {
        // 编辑模块改变滤镜
        filterLookupUrl = url;
        // The index is copied into pendingFilterIndex, so reopening the filter panel restores this
        // selection.
        filterLookupIndex = index;
        pendingFilterIndex = filterLookupIndex;
        try {
            // Only the preview project gets the filter here; filterConfig changes only when onSure
            // reads the fragment's config.
            previewVideo.changeFilter(config);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public VirtualVideo getEditorVideo() {
        // Returns the preview project, which is null after onDestroy.
        return previewVideo != null ? previewVideo : null;
    }

    @Override
    public Scene getCurrentScene() {
        // Returns null: no single scene counts as current on this screen, and getScene returns the
        // same.
        return null;
    }

    @Override
    public List<Scene> getSceneList() {
        // Returns the live scenes list, not a copy.
        return scenes;
    }

    @Override
    public List<Scene> getScenes() {
        return scenes;
    }

    @Override
    public Scene getScene() {
        return getCurrentScene();
    }

    @Override
    public int getSceneCount() {
        return scenes.size();
    }

    @Override
    public FrameLayout getSubtitleLayout() {
        return wordsContainer;
    }

    @Override
    public VirtualVideo getSnapshotVideo() {
        // Creates the snapshot project on first use and returns it.
        ensureCacheVideo();
        return cacheVideo;
    }

    @Override
    public void dismissLoading() {
        DialogUtils.dismissLoading();
    }

    @Override
    public void startPlay() {
        // The player starts even while playback control is off; only the icon changes are skipped.
        previewView.start();
        // The big state icon shows pause and fades out, and the bar button switches to its pause
        // image.
        if (playbackControlEnabled) {
            playerStateIcon.setImageResource(R.drawable.veliteuisdk_btn_pause);
            AnimationUtils3.fadeOut(this, playerStateIcon);
            playButton.setImageResource(R.drawable.veliteuisdk_tool_edit_music_pause);
        }
        voiceIcon.start();
    }

    @Override
    public void pausePlay() {
        // clearAnimation stops a fade that startPlay began, so the play icon stays visible.
        previewView.pause();
        playerStateIcon.clearAnimation();
        if (playbackControlEnabled) {
            playerStateIcon.setImageResource(R.drawable.veliteuisdk_btn_play);
            playButton.setImageResource(R.drawable.veliteuisdk_tool_edit_music_play);
        }
        voiceIcon.stop();
    }
    private VoisePlayingIcon voiceIcon;

    @Override
    public void stopPlay() {
        // Unlike pausePlay, the icons are reset here even while playback control is off.
        previewView.stop();
        playerStateIcon.setImageResource(R.drawable.veliteuisdk_btn_play);
        playButton.setImageResource(R.drawable.veliteuisdk_tool_edit_music_play);
        voiceIcon.stop();
    }

    @Override
    public boolean isPlaying() {
        return previewView.isPlaying();
    }

    @Override
    public void startExport() {
        exportVideo();
    }

    /**
     * 播放总时长
     *
     * @return ms
     */
    @Override
    public int getDuration() {
        // Returns 1 ms instead of 0 when the player view is gone.
        int timeMs = 1;
        if (previewView == null)
            return timeMs;

        // The player reports seconds; the result is in milliseconds.
        timeMs = TimeUtils.s2ms(previewView.getDuration());
        return timeMs;
    }

    @Override
    public VirtualVideoView getPlayer() {
        return previewView;
    }

    // The subtitle panel (SubtitleFragment) sees this screen as its EditorHost; these forms lead
    // to the screen's own members.
    @Override
    public void start() {
        startPlay();
    }

    @Override
    public void pause() {
        pausePlay();
    }

    @Override
    public void stop() {
        stopPlay();
    }

    @Override
    public VirtualVideoView getEditor() {
        return previewView;
    }

    @Override
    public FrameLayout getContainer() {
        return getSubtitleLayout();
    }

    @Override
    public void cancelLoading() {
        dismissLoading();
    }

    @Override
    public void setRemoveMVMusic(boolean remove) {
        removeMvMusic(remove);
    }

    @Override
    public void onCancel() {
        onBack();
    }

    @Override
    public boolean isMediaMute() {
        return false;
    }

    @Override
    public int getCurrentPosition() {
        // 0 once the player view has been released; otherwise the player position converted to
        // milliseconds.
        if (previewView == null) {
            return 0;
        }
        return TimeUtils.s2ms(previewView.getCurrentPosition());
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Music result: the picked file is wrapped as Music and trimmed to the chosen start and
        // end (milliseconds converted to seconds). It becomes backgroundMusic, which wins over
        // template music, and the preview is rebuilt and rewound.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                AudioMusicInfo musicInfo = data.getParcelableExtra("musicinfo.....");
                Music music = VirtualVideo.createMusic(musicInfo.getPath());
                // An end time of 5000 ms with start 1000 ms gives a range of 1.0 s to 5.0 s of the
                // file.
                music.setTimeRange(TimeUtils.ms2s(musicInfo.getStart()), TimeUtils.ms2s(musicInfo.getEnd()));
                musicNameView.setText(musicInfo.getName());
                musicTypeView.setText(musicSourceLabel);
                // The source label and tab saved by the click handler that opened the picker are
                // shown only now.
                backgroundMusic = music;
                reload(false);
                seekTo(0);
                updateTabColors(selectedTabView);
            }
        } else if (requestCode == albumRequestCode) {
            // Added media: scenes are created on the shared executor, then appended after the
            // current scenes, synced into the template and rebuilt.
            if (resultCode == Activity.RESULT_OK) {
                final ArrayList<MediaObject> mediaList = data.getParcelableArrayListExtra("extra_media_list");
                executor.execute(new ThreadPoolUtils.ThreadPoolRunnable() {
                    private final List<Scene> addedScenes = new ArrayList<>();

                    @Override
                    public void onBackground() {
                        int size = mediaList.size();
                        for (int i = 0; i < size; i++) {
                            MediaObject obj = mediaList.get(i);
                            Scene scene = VirtualVideo.createScene();
                            scene.addMedia(obj);
                            addedScenes.add(scene);
                        }
                    }

                    @Override
                    public void onEnd() {
                        super.onEnd();
                        // New scenes follow the picker's order; seekTo(1) afterwards is still
                        // clamped by the previous build's length.
                        scenes.addAll(addedScenes);
                        syncTemplateMedia();
                        reload(false);
                        seekTo(1);
                    }
                });
            }
        } else if (requestCode == replaceRequestCode) {
            // Replaced media: only the first returned item is used, wrapped in a new scene.
            if (resultCode == Activity.RESULT_OK) {
                final List<MediaObject> mediaObjectList = data.getParcelableArrayListExtra("extra_media_list");
                final MediaObject firstMedia = mediaObjectList.get(0);
                executor.execute(new ThreadPoolUtils.ThreadPoolRunnable() {
                    private Scene replacedScene;

                    @Override
                    public void onBackground() {
                        Scene scene = VirtualVideo.createScene();
                        scene.addMedia(firstMedia);
                        replacedScene = scene;
                    }

                    @Override
                    public void onEnd() {
                        // Replaces the scene at selectedSceneIndex, the scene tapped twice before
                        // the picker opened.
                        scenes.set(selectedSceneIndex, replacedScene);
                        syncTemplateMedia();
                        // Set before reload so that the template load can seek to the replaced
                        // scene once it is ready.
                        pendingSeek = true;
                        reload(false);
                    }
                });
            }
        } else if (requestCode == 2028) {
            // Crop result: the cropped image replaces the selected scene, and after the rebuild
            // the preview seeks to it through pendingSeek.
            if (resultCode == Activity.RESULT_OK) {
                // The output path comes back through ClipImageActivity's options; a null path
                // leaves the scene unchanged.
                final String imagePath = ClipImageActivity.ClipOptions.createFromIntent(data).getOutputPath();
                if (imagePath != null) {
                    try {
                        MediaObject mediaObject = new MediaObject(imagePath);
                        Scene scene = VirtualVideo.createScene();
                        scene.addMedia(mediaObject);
                        // If a MediaObject cannot be made from the cropped file, the exception is
                        // printed and scenes stay as they were.
                        scenes.set(selectedSceneIndex, scene);
                        syncTemplateMedia();
                        pendingSeek = true;
                        reload(false);
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the subtitle tab the fragment handles back; on every other tab back goes through
        // onBack.
        if (checkedTabId == R.id.rb_word) {
            subtitleFragment.onBackPressed();
        } else {
            onBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TAG is set before the first log call.
        TAG = "MusicAlbumActivity";

        // Without the AlvaZa engine initialized, the screen closes right away.
        if (!AlvaZa.isInitialized()) {
            Log.e(TAG, "onCreate: AlvaZa not initialized!");
            finish();
            return;
        }
        setContentView(R.layout.veliteuisdk_activity_music_album);
        // The bundled template zip is copied once from the assets into the AE directory, under a
        // name made from the MD5 of the asset path string, so later launches reuse the copy.
        String zipAsset = "music_ae/file.zip";
        String md5 = MD5.getMD5(zipAsset);
        String urlPath = new File(StoragePaths.getAeDir(), md5 + ".zip").getAbsolutePath();
        if (!FileUtils.isExist(urlPath)) {
            CoreUtils.assetRes2File(getAssets(), zipAsset, urlPath);
        }
        // If the copy exists, it is parsed into the default template; a parse or read failure
        // leaves defaultAeTemplate null, and initData then builds without a template.
        if (FileUtils.isExist(urlPath)) {
            try {
                defaultAeTemplate = AETemplateParser.parse(urlPath);
                defaultAeTemplate.setUrl("");
                defaultAeTemplate.setIconPath("file:///android_asset/music_ae/icon.png");
                defaultAeTemplate.setName(getString(R.string.veliteuisdk_default_music_ae));
                defaultAeTemplate.setId("");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The screen needs at least one media path and closes otherwise.
        mediaPaths = getIntent().getStringArrayListExtra("extra_media_list");
        if (mediaPaths == null || mediaPaths.size() <= 0) {
            finish();
            return;
        }

        // The time bar is looked up before initViews and initData, because the tab listener and
        // subtitle panel toggle it.
        timeBar = $(R.id.rlTime);
        initViews();
        initData();
        previewLayout = findViewById(R.id.rlPreview);
        showWatermark(previewLayout);
        BitmapCache.getInstance().init(StoragePaths.getThumbnailDir());
        // A static hook on MusicAEAdapter rewinds to 0 and plays whenever a template is applied
        // from the list.
        MusicAEAdapter.setOnApplyListener(new MusicAEAdapter.OnApplyListener() {
            @Override
            public void onApply() {
                seekTo(0);
                startPlay();
            }
        });


    }

    @Override
    protected void onDestroy() {
        // Teardown stops and cleans up the player before releasing the project it was built from,
        // then releases the shared caches and singletons this screen initialized.
        DialogUtils.dismissLoading();
        uiHandler.removeCallbacks(refreshRunnable);
        // Once previewView is null, reload, getDuration and getCurrentPosition take their null
        // branches.
        if (previewView != null) {
            previewView.stop();
            previewView.cleanUp();
            previewView = null;
        }
        if (previewVideo != null) {
            previewVideo.release();
            previewVideo = null;
        }
        // Also clears the bitmap cache.
        releaseCacheVideo();
        ResourceCache.getInstance().clear();
        Timeline.getInstance().clearAll();
        AudioEffectManager.release();
        MusicSource.getInstance().release();
        FontManager.getInstance().release();
        Timeline.getInstance().setPreviewTime(0);
        DownloadCache.getInstance().release();

        // Listeners are dropped so that no callback reaches this screen after it is destroyed.
        if (progressListeners != null) {
            progressListeners.clear();
            progressListeners = null;
        }
        if (filterFragment != null) {
            filterFragment.recycle();
            filterFragment = null;
        }

        subtitleFragment = null;
        aeFragment = null;
        wordsContainer = null;
        backgroundMusic = null;
        aeTemplate = null;
        currentAeInfo = null;
        exportConfig = null;
        uiConfig = null;
        super.onDestroy();
    }

    @Override
    protected void onNextClick() {
        // While the subtitle panel is visible, the next button goes to that panel; otherwise
        // playback is paused and the export starts.
        if (subtitleFragment != null && subtitleFragment.isVisible()) {
            subtitleFragment.onRightMenuClicked();
            return;
        }
        if (previewView.isPlaying()) {
            pausePlay();
        }
        startExport();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here also switches the icons back to play.
        pausePlay();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When focus returns, the icons are set again to match whether the player is actually
        // playing.
        if (hasFocus) {
            if (isPlaying()) {
                startPlay();
            } else {
                pausePlay();
            }
        }
    }

    @Override
    public boolean isDirectEdit() {
        return false;
    }

    /**
     * 返回编辑
     */
    @Override
    public void onBack() {
        // Back from the subtitle or filter tab returns to the template tab; from any other tab it
        // leaves the editor.
        playbackControlEnabled = true;
        // Playback control is turned on first, so the pausePlay below updates the icons again.
        if (checkedTabId == R.id.rb_word || checkedTabId == R.id.rb_filter) {
            if (checkedTabId == R.id.rb_filter) {
                // On the filter tab the preview reverts to the confirmed filter, or to
                // VisualFilterConfig(0) when nothing was confirmed.
                filterConfig = savedFilterConfig;
                if (filterConfig == null) {
                    filterConfig = new VisualFilterConfig(0);
                }
                try {
                    previewVideo.changeFilter(filterConfig);
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
            }
            pausePlay();
            ((ExtRadioButton) $(R.id.rb_lottie)).setChecked(true);
            tabClickListener.onClick($(R.id.rb_lottie));
            // Queues the snapshot release, now and after 1500 ms, once the panel is closed.
            scheduleRefresh();
        } else {
            // Back from the template, album or music tab leaves the editor.
            exitEditor();
        }
    }

    @Override
    public void onSure() {
        // Confirm on the subtitle tab returns to the template tab through a full rebuild, so the
        // new captions are included.
        if (checkedTabId == R.id.rb_word) {
            playbackControlEnabled = true;
            resetToLottieTab();
            scheduleRefresh();
        } else if (checkedTabId == R.id.rb_filter) {
            if (filterFragment != null) {
                // Confirm on the filter tab stores the fragment's lookup config as both the active
                // and the saved filter, so it survives back and reopening.
                savedFilterConfig = filterConfig = filterFragment.getLookupConfig();
            }
            pausePlay();
        } else {
            // On any other tab, confirm starts the export.
            exportVideo();
        }
    }

    @Override
    public void resetFilterIndex() {
        // -1 means no filter selection is restored the next time the panel opens.
        pendingFilterIndex = -1;
    }

    /**
     * 没有ae模板时候，作为默认构建时间范围的时间
     */
    public void buildDefaultTimeRanges() {
        // Used when no template is set: there are no page fragments, and each scene gets one range
        // laid end to end.
        aeFragmentInfos.clear();
        sortAdapter.setFragmentInfos(aeFragmentInfos);
        timeRanges.clear();
        // Ranges start 0.02 s in and advance by each scene's duration: durations 3 s and 4 s give
        // starts 0.02 and 3.02.
        float top = 0.02f;
        for (Scene scene : scenes) {
            float duration = scene.getDuration();

            // Both time arguments get the same start, so a thumbnail tap seeks exactly to the
            // start of its scene.
            timeRanges.add(new TimeRange(scene.getDuration(), top, top));
            top = top + duration;
        }

        sortAdapter.setTimeRanges(timeRanges);
        sortAdapter.refresh();
        refreshSceneList();
    }
}
