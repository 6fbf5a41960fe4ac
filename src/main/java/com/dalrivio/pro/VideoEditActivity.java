package com.dalrivio.pro;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.ui.ExtTextView;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.BlendParameters;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.Scene;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.utils.Log;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.pro.api.VEAPI;
import com.dalrivio.pro.scene.SceneEditor;
import com.dalrivio.pro.fragment.VideoEditFragment;
import com.dalrivio.publik.BaseExportActivity;
import com.dalrivio.publik.CollageRepository;
import com.dalrivio.publik.CoverActivity;
import com.dalrivio.publik.CropRotateMirrorActivity;
import com.dalrivio.publik.EditorCallback2;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.ExtPhotoActivity;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.SortMediaActivity;
import com.dalrivio.publik.TrimMediaActivity;
import com.dalrivio.publik.crop.model.CropParams;
import com.dalrivio.publik.fragment.AlphaFragment;
import com.dalrivio.publik.fragment.AnimFragment;
import com.dalrivio.publik.fragment.AudioFragment;
import com.dalrivio.publik.fragment.BackgroundNewFragment;
import com.dalrivio.publik.fragment.BeautyFragment;
import com.dalrivio.publik.fragment.ClipeditVolumeFragment;
import com.dalrivio.publik.fragment.CollageFragment;
import com.dalrivio.publik.fragment.DurationFragment;
import com.dalrivio.publik.fragment.EffectFreezeFragment;
import com.dalrivio.publik.fragment.EffectsFragment;
import com.dalrivio.publik.fragment.FilterConfigFragment;
import com.dalrivio.publik.fragment.FilterFragmentLookup;
import com.dalrivio.publik.fragment.KadianFragment;
import com.dalrivio.publik.fragment.MVFragment;
import com.dalrivio.publik.fragment.MaskFragment;
import com.dalrivio.publik.fragment.MediaTrimFragment;
import com.dalrivio.publik.fragment.MixedModeFragment;
import com.dalrivio.publik.fragment.MusicEffectFragment;
import com.dalrivio.publik.fragment.MusicFragmentEx;
import com.dalrivio.publik.fragment.MusicManyFragment;
import com.dalrivio.publik.fragment.OSDFragment;
import com.dalrivio.publik.fragment.PreviewMenuFragment;
import com.dalrivio.publik.fragment.SoundFragment;
import com.dalrivio.publik.fragment.SpeedFragment;
import com.dalrivio.publik.fragment.StickerFragment;
import com.dalrivio.publik.fragment.SubtitleFragment;
import com.dalrivio.publik.fragment.TransitionFragment;
import com.dalrivio.publik.fragment.VolumeFragment;
import com.dalrivio.publik.fragment.WatermarkFragment;
import com.dalrivio.publik.fragment.callback.IndexListener;
import com.dalrivio.publik.fragment.callback.UpdateListener;
import com.dalrivio.publik.listener.EffectEditorCallback;
import com.dalrivio.publik.listener.EffectSelectionListener;
import com.dalrivio.publik.listener.FragmentSwitchListener;
import com.dalrivio.publik.listener.IndexProvider;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.media.MediaCopyUtils;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.EffectData;
import com.dalrivio.publik.model.ExtSceneParam;
import com.dalrivio.publik.model.ShortVideoInfoImp;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.model.VideoObjectPack;
import com.dalrivio.publik.model.WordInfo;
import com.dalrivio.publik.ui.DragBorderLineView;
import com.dalrivio.publik.ui.ProgressView;
import com.dalrivio.publik.ui.edit.ThumbNailLineGrop;
import com.dalrivio.publik.ui.widgets.TimeHorizontalScrollView;
import com.dalrivio.publik.utils.CollageUtils;
import com.dalrivio.publik.utils.DataCache;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.EditParams;
import com.dalrivio.publik.utils.EditorConfig;
import com.dalrivio.publik.utils.FeatureUtils;
import com.dalrivio.publik.utils.FragmentSwitcher;
import com.dalrivio.publik.utils.IMediaParamImp;
import com.dalrivio.publik.utils.SceneFitUtils;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.ToningController;
import com.dalrivio.publik.utils.VideoEffectUtils;
import com.dalrivio.publik.widgets.TimelineScrollListener;
import com.dalrivio.publik.widgets.TimelineTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Main editing screen. It owns the scene list and the player, and it hosts every editing panel
 * through the interfaces it implements. The anonymous Handlers built in the constructor hold a
 * reference to this activity, which the HandlerLeak suppression covers.
 */
@SuppressLint("HandlerLeak")
public class VideoEditActivity extends BaseExportActivity implements VideoEditFragment.Listener, EditorCallback2,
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
    private EffectFreezeFragment freezeFragment;
    private MusicFragmentEx musicFragment;
    private SoundFragment soundFragment;
    private MusicManyFragment musicManyFragment;
    private MusicEffectFragment musicEffectFragment;
    private MVFragment mvFragment;
    private AudioFragment audioFragment;
    private TransitionFragment transitionFragment;
    private BackgroundNewFragment backgroundFragment;
    private ProgressView progressView;
    private VirtualVideoView videoView;
    private VirtualVideo virtualVideo;
    private FragmentSwitchListener fragmentSwitcher;
    private ShortVideoInfoImp shortVideoInfo;
    private VideoEditFragment videoEditFragment;
    private DragBorderLineView borderLineView;
    private FrameLayout collageContainer;
    private MediaObject currentMedia;
    private PreviewMenuFragment previewMenuFragment;
    private FilterConfigFragment filterConfigFragment;
    private AlphaFragment alphaFragment;
    private MixedModeFragment mixedModeFragment;
    private SpeedFragment speedFragment;
    private FrameLayout fragmentContainer;
    private ViewGroup container;
    private ViewGroup secondaryContainer;
    private PreviewFrameLayout playerContainer;
    private Handler handler;
    private ImageView bottomPlayButton;
    private boolean menuVisible;
    private LinearLayout addLayout;
    private ImageView bottomLabel;
    private ImageView playButton;
    private TextView timeText;
    private TextView durationText;
    private LinearLayout menuLayout;
    /**
     * Total timeline length in milliseconds.
     */
    private int totalDuration;
    private FilterFragmentLookup lookupFragment;
    private TextView curTimeText;
    private SeekBar seekBar;
    private ThumbNailLineGrop thumbnailLine;
    private TimeHorizontalScrollView timeScrollView;
    private MediaTrimFragment mediaTrimFragment;
    private KadianFragment kadianFragment;
    private AnimFragment animFragment;
    private DurationFragment durationFragment;
    private Scene editingScene;
    private VirtualVideo kadianVideo;
    private CropParams cropParams;
    private MaskFragment maskFragment;
    private ExtTextView maskTipView;
    private VirtualVideo cachedVirtualVideo;
    private ArrayList<EffectInfo> effectInfos;
    private PreviewFrameLayout previewFrame;
    /**
     * Seconds counterpart of currentPosition, set together with it.
     */
    private float currentSeconds;
    private boolean isFullScreen;
    private ExtButton leftButton;
    private ExtButton rightButton;
    private TextView titleText;
    private TextView subTitleText;
    private final int REQUEST_ADD_MEDIA;
    private final int REQUEST_EXT_PHOTO;
    private final int REQUEST_SORT;
    private final int REQUEST_COLLAGE_CROP;
    private final int REQUEST_CROP;
    private final int REQUEST_TRIM;
    private final int REQUEST_REPLACE;
    private final int REQUEST_ADD_SINGLE;
    private final int REQUEST_MUSIC;
    private final int REQUEST_MUSIC_MANY;
    private final int REQUEST_SOUND;
    private final int REQUEST_MV;
    private final int MSG_REFRESH;
    private final int MSG_PAUSE;
    private final int MSG_WATERMARK;
    private final int MSG_ANIM_PAUSE;
    private final int MSG_BUILD;
    private SceneEditor draftManager;
    private List<Scene> scenes;
    private List<Scene> backupScenes;
    private ArrayList<EffectInfo> backupEffects;
    private boolean isScrubbing;
    private SparseArray<EditorHost.PlayerListener> listeners;
    private boolean isEditShown;
    private boolean firstPrepare;
    private float aspectRatio;
    private boolean needRebuild;
    private int lastProgress;
    private ArrayList<Scene> insertedScenes;
    private boolean hasRemovedScene;
    /**
     * Playhead in milliseconds.
     */
    private int currentPosition;
    private boolean hasEdited;
    private ExportConfiguration exportConfig;
    private UIConfiguration uiConfig;
    private EditParams audioConfig;
    private int onlyAlbumMode;
    private int editMode;
    private int selectedTransition;
    private boolean isTrimming;
    private float trimEndLimit;
    private float trimStartLimit;
    private boolean isPlayerReady;
    private float speed;
    private boolean musicChanged;
    private float musicFactor;
    private boolean soundEnabled;
    private int musicFilterType;
    private boolean autoRepeat;
    private boolean loading;
    private int animationOffset;
    private View.OnClickListener previewClickListener;
    private boolean exporting;
    private ArrayList<CollageInfo> collageInfos;
    private List<VisualFilterConfig> filterBackup;
    /**
     * -1 means no scene is selected.
     */
    private int currentIndex;
    private int lastSceneIndex;
    private int effectIndex;
    private int animatedSceneIndex;
    private boolean hasPendingSeek;
    private boolean isAddingScene;
    private boolean isSpeedUpdated;
    private final int REQUEST_COVER;
    private CollageFragment.Callback collageCallback;
    private UpdateListener osdListener;
    private boolean isCollageMode;
    private List<CaptionLiteObject> captionObjects;
    private boolean featureEnabled;
    private boolean editorStarted;
    private boolean confirmOnQuit;
    private int minApiLevel;
    private Handler delayHandler;
    private boolean previewStarted;
    private int lastScrollX;
    private int lastScrollY;
    private boolean isSeeking;
    /**
     * Player position in seconds; it is multiplied by 1000 wherever it is compared with
     * milliseconds.
     */
    private float savedPosition;
    private PlayerControl.PlayerListener playerListener;
    private ProgressView.OnProgressListener progressListener;
    private EffectSelectionListener effectListener;
    private float lastSeekTime;
    private boolean seekPending;
    private TimelineScrollListener timelineScrollListener;
    private TimelineTouchListener timelineTouchListener;
    private VideoEditFragment.MenuListener menuListener;
    private AudioFragment.PreviewListener audioListener;
    private int aspectMode;

    /**
     * The constructor sets every field and builds all listeners. No listener touches a view until
     * it is called, so the views must be bound before the first callback.
     */
    public VideoEditActivity() {
        // Several handlers below pass these codes as literals (12, 13, 1003, 1005, 1006, 2003,
        // 615) rather than through the fields. A value changed here must also be changed at those
        // calls.
        REQUEST_ADD_MEDIA = 1;
        REQUEST_EXT_PHOTO = 12;
        REQUEST_SORT = 13;
        REQUEST_COLLAGE_CROP = 2003;
        REQUEST_CROP = 1003;
        REQUEST_TRIM = 1005;
        REQUEST_REPLACE = 1006;
        // This is the same code as REQUEST_ADD_MEDIA.
        REQUEST_ADD_SINGLE = 1;
        REQUEST_MUSIC = 55;
        REQUEST_MUSIC_MANY = 56;
        REQUEST_SOUND = 58;
        REQUEST_MV = 7;
        MSG_REFRESH = 22;
        MSG_PAUSE = 23;
        MSG_WATERMARK = 24;
        // This has the same value as MSG_PAUSE, so the pause branch of delayHandler answers to
        // either name.
        MSG_ANIM_PAUSE = 23;
        MSG_BUILD = 30;
        draftManager = new SceneEditor();
        scenes = new ArrayList<>();
        backupScenes = new ArrayList<>();
        backupEffects = new ArrayList<>();
        isScrubbing = false;
        listeners = new SparseArray<>();
        isEditShown = true;
        firstPrepare = true;
        aspectRatio = 0.0F;
        needRebuild = false;
        lastProgress = 0;
        insertedScenes = new ArrayList<>();
        hasRemovedScene = false;
        currentPosition = 0;
        hasEdited = false;
        exportConfig = null;
        uiConfig = null;
        audioConfig = new EditParams();
        onlyAlbumMode = 0;
        editMode = 0;
        selectedTransition = -1;
        isTrimming = false;
        trimEndLimit = 0.0F;
        trimStartLimit = 0.0F;
        // This starts true so the first prepare is handled.
        isPlayerReady = true;
        speed = 1.0F;
        musicChanged = false;
        musicFactor = 0.0F;
        soundEnabled = true;
        // Stored as the enum ordinal, not the enum itself.
        musicFilterType = MusicFilterType.MUSIC_FILTER_NORMAL.ordinal();
        autoRepeat = true;
        loading = false;
        animationOffset = 0;
        previewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the menu layout visible, a tap goes to the watermark; otherwise it hides
                // the editor bar.
                if (VideoEditActivity.this.$(R.id.rlEditorMenuAndSubLayout).getVisibility() == View.VISIBLE) {
                    if (VideoEditActivity.this.watermarkFragment != null) {
                        VideoEditActivity.this.watermarkFragment.setPreviewClicked(true);
                    }
                    // Taps within 100 ms collapse into one message 24, the MSG_WATERMARK value.
                    VideoEditActivity.this.handler.removeMessages(24);
                    VideoEditActivity.this.handler.sendEmptyMessageDelayed(24, 100L);
                } else {
                    VideoEditActivity.this.setEditorBarVisible(false);
                }
            }
        };
        exporting = false;
        collageInfos = new ArrayList<>();
        filterBackup = new ArrayList<>();
        currentIndex = -1;
        lastSceneIndex = -1;
        effectIndex = -1;
        animatedSceneIndex = -1;
        hasPendingSeek = false;
        isAddingScene = false;
        isSpeedUpdated = false;
        REQUEST_COVER = 615;
        collageCallback = new CollageFragment.Callback() {
            @Override
            public void onRefresh() {
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.collageInfos.clear();
                VideoEditActivity.this.collageInfos.addAll(CollageRepository.getInstance().getCollageList());
                for (CollageInfo info : VideoEditActivity.this.collageInfos) {
                    CollageUtils.initCollage(info);
                }
                VideoEditActivity.this.videoView.refresh();
                if (VideoEditActivity.this.fragmentSwitcher != null) {
                    // The rebuild waits until the switcher has finished closing. Without a
                    // switcher it runs at once.
                    VideoEditActivity.this.fragmentSwitcher.close(new FragmentSwitchListener.CompletionListener() {
                        @Override
                        public void onComplete() {
                            VideoEditActivity.this.rebuildPlayer(false);
                        }
                    });
                } else {
                    VideoEditActivity.this.rebuildPlayer(false);
                }
            }

            @Override
            public void onMediaSelected(MediaObject object) {
                if (object != null) {
                    VideoEditActivity.this.currentMedia = object;
                    if (VideoEditActivity.this.previewMenuFragment != null) {
                        VideoEditActivity.this.previewMenuFragment.setImageMode(
                                object.getMediaType() == MediaType.MEDIA_IMAGE_TYPE);
                    }
                }
            }

            @Override
            public void onMediaChecked(MediaObject object, boolean selected) {
                if (selected) {
                    // A check with a null media changes nothing and does not open the menu.
                    if (object == null) {
                        return;
                    }
                    VideoEditActivity.this.currentMedia = object;
                    // The menu and its listener are created only once. Every handler reads
                    // currentMedia when it runs, so it acts on the media selected last, not on the
                    // one passed here.
                    if (VideoEditActivity.this.previewMenuFragment == null) {
                        VideoEditActivity.this.previewMenuFragment = PreviewMenuFragment.newInstance();
                        VideoEditActivity.this.previewMenuFragment.setListener(new PreviewMenuFragment.Listener() {
                            // The menu is removed now, but its reference is dropped 200 ms later,
                            // so code running during the removal still sees the instance.
                            private void closeMenu() {
                                VideoEditActivity.this.collageContainer.setVisibility(View.GONE);
                                VideoEditActivity.this.removeFragment(VideoEditActivity.this.previewMenuFragment);
                                VideoEditActivity.this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        VideoEditActivity.this.previewMenuFragment = null;
                                    }
                                }, 200L);
                                if (VideoEditActivity.this.collageFragment != null) {
                                    VideoEditActivity.this.collageFragment.resetSelection();
                                }
                            }

                            @Override
                            public void onDone() {
                                closeMenu();
                                VideoEditActivity.this.collageFragment.onMenuClosed();
                            }

                            @Override
                            public void onAdjust() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                Object tag = VideoEditActivity.this.resolveTag(VideoEditActivity.this.currentMedia.getTag());
                                IMediaParamImp imp;
                                if (tag instanceof VideoOb) {
                                    IMediaParamImp mediaParamImp = ((VideoOb) tag).getMediaParamImp();
                                    if (mediaParamImp != null) {
                                        imp = mediaParamImp.copy();
                                    } else {
                                        imp = new IMediaParamImp();
                                    }
                                } else {
                                    imp = new IMediaParamImp();
                                }
                                // imp is already a copy of the tag's parameters, and the fragment
                                // gets a second copy. Live changes are built from param, and the
                                // tag only receives param in onSure, so cancelling leaves the
                                // stored parameters as they were.
                                IMediaParamImp copy = imp.copy();
                                if (VideoEditActivity.this.filterConfigFragment == null) {
                                    VideoEditActivity.this.filterConfigFragment = FilterConfigFragment.newInstance();
                                    VideoEditActivity.this.filterConfigFragment.setShowApplyAll(false);
                                }
                                VideoEditActivity.this.filterConfigFragment.setMediaParam(copy);
                                IMediaParamImp param = imp;
                                VideoEditActivity.this.filterConfigFragment.setController(new ToningController() {
                                    @Override
                                    public void onValueChanged(float value) {
                                        try {
                                            VideoEditActivity.this.pausePlayback();
                                            List<VisualFilterConfig> list = TimeUtils.getFilterList(param);
                                            VideoEditActivity.this.currentMedia.changeFilterList(list);
                                        } catch (InvalidArgumentException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onItemValueChanged(int index, float value) {}

                                    @Override
                                    public IMediaParamImp getMediaParam() {
                                        return param;
                                    }

                                    @Override
                                    public void onReset() {
                                        List<VisualFilterConfig> list = TimeUtils.getFilterList(param);
                                        try {
                                            VideoEditActivity.this.currentMedia.changeFilterList(list);
                                        } catch (InvalidArgumentException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                VideoEditActivity.this.filterConfigFragment.setListener(new FilterConfigFragment.Listener() {
                                    @Override
                                    public void onCancel() {
                                        VideoEditActivity.this.closeCollageSubMenu();
                                    }

                                    @Override
                                    public void onSure() {
                                        Object mediaTag = VideoEditActivity.this.currentMedia.getTag();
                                        VideoOb ob;
                                        if (mediaTag instanceof VideoOb) {
                                            ob = (VideoOb) mediaTag;
                                        } else {
                                            ob = new VideoOb(VideoEditActivity.this.currentMedia);
                                        }
                                        ob.setMediaParamImp(param);
                                        VideoEditActivity.this.currentMedia.setTag(ob);
                                        VideoEditActivity.this.closeCollageSubMenu();
                                    }
                                });
                                VideoEditActivity.this.showFragment(VideoEditActivity.this.filterConfigFragment);
                            }

                            @Override
                            public void onFilter() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                // filterBackup holds the filters from before the lookup opens. It
                                // is cleared first so entries from an earlier session do not mix
                                // in.
                                VideoEditActivity.this.filterBackup.clear();
                                List<VisualFilterConfig> filterList = VideoEditActivity.this.currentMedia.getFilterList();
                                if (filterList != null) {
                                    VideoEditActivity.this.filterBackup.addAll(filterList);
                                }
                                if (VideoEditActivity.this.lookupFragment == null) {
                                    VideoEditActivity.this.lookupFragment = FilterFragmentLookup.newInstance(
                                            VideoEditActivity.this.uiConfig.filterUrl, false);
                                }
                                VideoEditActivity.this.lookupFragment.setUrls(VideoEditActivity.this.uiConfig.mResTypeUrl,
                                        VideoEditActivity.this.uiConfig.filterUrl);
                                VideoEditActivity.this.showFragment(VideoEditActivity.this.lookupFragment);
                                // editMode 1 marks the filter lookup as open; unchecking a media
                                // sets it back to 0.
                                VideoEditActivity.this.editMode = 1;
                            }

                            @Override
                            public void onCrop() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                // Crop works on a fresh MediaObject built from the path, so the
                                // crop screen does not see this media's current settings. The
                                // result returns under request 2003.
                                VideoEditActivity.this.cropParams = new CropParams();
                                Scene scene = VirtualVideo.createScene();
                                try {
                                    scene.addMedia(new MediaObject(VideoEditActivity.this.currentMedia.getMediaPath()));
                                } catch (InvalidArgumentException e) {
                                    e.printStackTrace();
                                }
                                CropRotateMirrorActivity.startCrop(VideoEditActivity.this, scene, 2003);
                            }

                            @Override
                            public void onSpeed() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                if (VideoEditActivity.this.speedFragment == null) {
                                    VideoEditActivity.this.speedFragment = SpeedFragment.newInstance();
                                }
                                VideoEditActivity.this.speedFragment.setSpeed(VideoEditActivity.this.currentMedia.getSpeed());
                                VideoEditActivity.this.speedFragment.setListener(new SpeedFragment.Listener() {
                                    @Override
                                    public void onSure(float value) {
                                        VideoEditActivity.this.currentMedia.setSpeed(value);
                                        // updateMediaDuration follows every speed change so the
                                        // collage timing matches the new length.
                                        VideoEditActivity.this.collageFragment.updateMediaDuration();
                                        VideoEditActivity.this.closeCollageSubMenu();
                                    }

                                    @Override
                                    public void onSpeedChanged(float value, boolean apply) {
                                        if (apply) {
                                            VideoEditActivity.this.currentMedia.setSpeed(value);
                                            VideoEditActivity.this.collageFragment.updateMediaDuration();
                                            VideoEditActivity.this.currentMedia.refresh();
                                        }
                                    }

                                    @Override
                                    public void onCancel(float value) {
                                        VideoEditActivity.this.currentMedia.setSpeed(value);
                                        VideoEditActivity.this.collageFragment.updateMediaDuration();
                                        VideoEditActivity.this.closeCollageSubMenu();
                                    }
                                });
                                VideoEditActivity.this.showFragment(VideoEditActivity.this.speedFragment);
                            }

                            @Override
                            public void onTrim() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                Scene scene = VirtualVideo.createScene();
                                try {
                                    MediaObject media = new MediaObject(VideoEditActivity.this.currentMedia.getMediaPath());
                                    media.setTimeRange(VideoEditActivity.this.currentMedia.getTrimStart(),
                                            VideoEditActivity.this.currentMedia.getTrimEnd());
                                    scene.addMedia(media);
                                } catch (InvalidArgumentException e) {
                                    e.printStackTrace();
                                }
                                // The check uses the source's intrinsic length, not the trimmed
                                // range. A source under 1 s is refused whatever its trim.
                                if (scene.getAllMedia().get(0).getIntrinsicDuration() < 1.0F) {
                                    TimeUtils.showToast(VideoEditActivity.this,
                                            VideoEditActivity.this.getString(R.string.video_duration_too_short_to_trim,
                                            1.0F));
                                } else {
                                    TrimMediaActivity.start(VideoEditActivity.this, scene, 1005);
                                    VideoEditActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                                }
                            }

                            @Override
                            public void onVolume() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                // A new volume fragment is made on every open, while the other
                                // panels here are reused.
                                VideoEditActivity.this.clipVolumeFragment = ClipeditVolumeFragment.newInstance();
                                VideoEditActivity.this.clipVolumeFragment.setSingleMode(true);
                                VideoEditActivity.this.clipVolumeFragment.setValues(VideoEditActivity.this.currentMedia.getMixFactor(),
                                        VideoEditActivity.this.currentMedia.getAudioFadeIn(),
                                        VideoEditActivity.this.currentMedia.getAudioFadeOut());
                                VideoEditActivity.this.clipVolumeFragment.setListener(new ClipeditVolumeFragment.Listener() {
                                    @Override
                                    public void onStart() {}

                                    @Override
                                    public void onFadeInChanged(float fadeIn) {
                                        VideoEditActivity.this.currentMedia.setAudioFadeIn(fadeIn);
                                    }

                                    @Override
                                    public void onSure(int volume, float fadeIn, float fadeOut) {
                                        VideoEditActivity.this.currentMedia.setMixFactor(volume);
                                        VideoEditActivity.this.currentMedia.setAudioFadeIn(fadeIn);
                                        VideoEditActivity.this.currentMedia.setAudioFadeOut(fadeOut);
                                        VideoEditActivity.this.closeCollageSubMenu();
                                    }

                                    @Override
                                    public void onVolumeChanged(int volume, boolean fromUser) {
                                        VideoEditActivity.this.currentMedia.setMixFactor(volume);
                                    }

                                    @Override
                                    public void onCancel(boolean applyAll, int volume, float fadeIn, float fadeOut) {
                                        VideoEditActivity.this.closeCollageSubMenu();
                                    }

                                    @Override
                                    public void onFadeOutChanged(float fadeOut) {
                                        VideoEditActivity.this.currentMedia.setAudioFadeOut(fadeOut);
                                    }
                                });
                                VideoEditActivity.this.showFragment(VideoEditActivity.this.clipVolumeFragment);
                            }

                            @Override
                            public void onRotate() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                VideoEditActivity.this.collageFragment.rotate();
                            }

                            @Override
                            public void onMirror() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                VideoEditActivity.this.collageFragment.mirror();
                            }

                            @Override
                            public void onFlip() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                VideoEditActivity.this.collageFragment.flip();
                            }

                            @Override
                            public void onAlpha() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                if (VideoEditActivity.this.alphaFragment == null) {
                                    VideoEditActivity.this.alphaFragment = AlphaFragment.newInstance();
                                }
                                VideoEditActivity.this.alphaFragment.setSingleMode(true);
                                VideoEditActivity.this.alphaFragment.setAlpha(VideoEditActivity.this.currentMedia.getAlpha());
                                VideoEditActivity.this.alphaFragment.setListener(new AlphaFragment.Listener() {
                                    @Override
                                    public void onSure(float alpha) {
                                        VideoEditActivity.this.currentMedia.setAlpha(alpha);
                                        VideoEditActivity.this.closeCollageSubMenu();
                                    }

                                    @Override
                                    public void onApply(float alpha, boolean applyAll) {
                                        VideoEditActivity.this.currentMedia.setAlpha(alpha);
                                        VideoEditActivity.this.closeCollageSubMenu();
                                    }

                                    @Override
                                    public void onAlphaChanged(float alpha) {
                                        VideoEditActivity.this.pausePlayback();
                                        VideoEditActivity.this.currentMedia.setAlpha(alpha);
                                    }
                                });
                                VideoEditActivity.this.showFragment(VideoEditActivity.this.alphaFragment);
                            }

                            @Override
                            public void onDelete() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                VideoEditActivity.this.collageFragment.deleteMedia();
                                closeMenu();
                            }

                            @Override
                            public void onReplace() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                if (VideoEditActivity.this.currentMedia.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                                    // A replacement is asked for with 1 for a video and 2
                                    // otherwise, both under request 1006.
                                    SelectMediaActivity.startSelect(VideoEditActivity.this, 1, false, 1006);
                                } else {
                                    SelectMediaActivity.startSelect(VideoEditActivity.this, 2, false, 1006);
                                }
                            }

                            @Override
                            public void onMixedMode() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                if (VideoEditActivity.this.mixedModeFragment == null) {
                                    VideoEditActivity.this.mixedModeFragment = MixedModeFragment.newInstance();
                                }
                                VideoEditActivity.this.mixedModeFragment.setBlendParameters(
                                        VideoEditActivity.this.currentMedia.getBlendParameters());
                                VideoEditActivity.this.mixedModeFragment.setListener(new MixedModeFragment.Listener() {
                                    @Override
                                    public void onCancel() {
                                        VideoEditActivity.this.closeCollageSubMenu();
                                    }

                                    @Override
                                    public void onSure(BlendParameters parameters) {
                                        onChanged(parameters);
                                        VideoEditActivity.this.closeCollageSubMenu();
                                    }

                                    @Override
                                    public void onChanged(BlendParameters parameters) {
                                        VideoEditActivity.this.pausePlayback();
                                        VideoEditActivity.this.currentMedia.setBlendParameters(parameters);
                                        VideoEditActivity.this.currentMedia.refresh();
                                    }
                                });
                                VideoEditActivity.this.showFragment(VideoEditActivity.this.mixedModeFragment);
                            }

                            @Override
                            public void onMore() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                VideoEditActivity.this.showCollageMore();
                            }

                            @Override
                            public void onBeauty() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                VideoEditActivity.this.beautyFragment = BeautyFragment.newInstance();
                                VideoEditActivity.this.beautyFragment.setSingleMode(true);
                                List<VisualFilterConfig> filterList = VideoEditActivity.this.currentMedia.getFilterList();
                                VisualFilterConfig config = VideoEditActivity.this.draftManager.findFilter(filterList, 65549);
                                VideoEditActivity.this.beautyFragment.setConfig(config);
                                VideoEditActivity.this.beautyFragment.setListener(new BeautyFragment.Listener() {
                                    @Override
                                    public void onBeautyChanged(VisualFilterConfig.SkinBeauty beauty) {
                                        VideoEditActivity.this.pausePlayback();
                                        VideoEditActivity.this.collageFragment.applyBeauty(beauty);
                                    }

                                    @Override
                                    public void onSure(boolean applyAll, VisualFilterConfig.SkinBeauty beauty) {
                                        VideoEditActivity.this.closeCollageSubMenu();
                                    }

                                    @Override
                                    public void onCancel(VisualFilterConfig.SkinBeauty beauty) {
                                        VideoEditActivity.this.collageFragment.applyBeauty(beauty);
                                        VideoEditActivity.this.closeCollageSubMenu();
                                    }
                                });
                                VideoEditActivity.this.showFragment(VideoEditActivity.this.beautyFragment);
                            }

                            @Override
                            public void onMask() {
                                if (VideoEditActivity.this.maskFragment == null) {
                                    VideoEditActivity.this.maskFragment = MaskFragment.newInstance();
                                }
                                VideoEditActivity.this.maskFragment.setMedia(VideoEditActivity.this.currentMedia,
                                        VideoEditActivity.this.videoView);
                                VideoEditActivity.this.maskFragment.setContainer(VideoEditActivity.this.fragmentContainer);
                                VideoEditActivity.this.maskTipView.setVisibility(View.VISIBLE);
                                // Collage editing is off while the mask panel is open; both sure
                                // and cancel turn it back on.
                                VideoEditActivity.this.collageFragment.setEditEnabled(false);
                                VideoEditActivity.this.showFragment(VideoEditActivity.this.maskFragment);
                                VideoEditActivity.this.maskFragment.setListener(new MaskFragment.Listener() {
                                    @Override
                                    public void onSure() {
                                        VideoEditActivity.this.closeCollageSubMenu();
                                        VideoEditActivity.this.collageFragment.setEditEnabled(true);
                                    }

                                    @Override
                                    public void onMaskChanged(PointF center, float width, float height, float angle,
                                            float radius, float feather, float scale) {
                                        VideoEditActivity.this.pausePlayback();
                                    }

                                    @Override
                                    public void onCancel() {
                                        VideoEditActivity.this.closeCollageSubMenu();
                                        VideoEditActivity.this.collageFragment.setEditEnabled(true);
                                    }
                                });
                            }
                        });
                    }
                    VideoEditActivity.this.previewMenuFragment.setImageMode(
                            object.getMediaType() == MediaType.MEDIA_IMAGE_TYPE);
                    VideoEditActivity.this.changeFragment(R.id.fragment_collage, VideoEditActivity.this.previewMenuFragment);
                    VideoEditActivity.this.collageContainer.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(VideoEditActivity.this, R.anim.alpha_in);
                    VideoEditActivity.this.collageContainer.startAnimation(animation);
                } else {
                    VideoEditActivity.this.collageContainer.setVisibility(View.GONE);
                    VideoEditActivity.this.editMode = 0;
                }
            }

            @Override
            public void onCollageListChanged(List<CollageInfo> list) {
                VideoEditActivity.this.collageInfos.clear();
                // A null or empty list clears the local collages. The repository is given the list
                // exactly as passed, null included.
                if (list != null && list.size() > 0) {
                    VideoEditActivity.this.collageInfos.addAll(list);
                }
                CollageRepository.getInstance().setCollageList(list);
                if (VideoEditActivity.this.fragmentSwitcher != null) {
                    VideoEditActivity.this.fragmentSwitcher.close(new FragmentSwitchListener.CompletionListener() {
                        @Override
                        public void onComplete() {
                            VideoEditActivity.this.rebuildPlayer(false);
                        }
                    });
                } else {
                    VideoEditActivity.this.rebuildPlayer(false);
                }
            }

            @Override
            public void onExit() {
                VideoEditActivity.this.collageContainer.setVisibility(View.GONE);
                VideoEditActivity.this.removeFragment(VideoEditActivity.this.previewMenuFragment);
                VideoEditActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        VideoEditActivity.this.previewMenuFragment = null;
                    }
                }, 200L);
                if (VideoEditActivity.this.collageFragment != null) {
                    VideoEditActivity.this.collageFragment.resetSelection();
                }
                VideoEditActivity.this.collageFragment.onMenuClosed();
            }
        };
        osdListener = new UpdateListener() {
            @Override
            public void onUpdate() {
                VideoEditActivity.this.rebuildPlayer(false);
            }
        };
        isCollageMode = false;
        captionObjects = new ArrayList<>();
        featureEnabled = FeatureUtils.isEnabled();
        editorStarted = false;
        confirmOnQuit = false;
        minApiLevel = 21;
        // Only message 23 triggers a pause here. Returning false lets the Handler's own
        // handleMessage run as well.
        delayHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 23) {
                    VideoEditActivity.this.pausePlayback();
                }
                return false;
            }
        });
        previewStarted = false;
        lastScrollX = 0;
        lastScrollY = 0;
        isSeeking = false;
        savedPosition = 0.0F;
        playerListener = new PlayerControl.PlayerListener() {
            // position is in milliseconds. Every view that shows the playhead is set from this one
            // value, so they cannot drift apart.
            private void updatePosition(int position) {
                VideoEditActivity.this.currentPosition = position;
                VideoEditActivity.this.progressView.setProgress(position);
                VideoEditActivity.this.seekBar.setProgress(position);
                VideoEditActivity.this.currentSeconds = TimeUtils.msToSeconds(position);
                String time = VideoEditActivity.this.getTime(position);
                VideoEditActivity.this.timeText.setText(time);
                VideoEditActivity.this.curTimeText.setText(time);
                VideoEditActivity.this.updateTimeDisplay(position);
                VideoEditActivity.this.scrollToPosition(position);
                if (VideoEditActivity.this.mediaTrimFragment != null) {
                    VideoEditActivity.this.mediaTrimFragment.setProgress(position);
                }
            }

            // This receives the player position in seconds. The rules are tried in order: trim
            // window, single-scene stop, clip loop, then speed snap. Each rule that returns early
            // has already moved the playhead, so the shared views are only updated for positions
            // the player keeps.
            @Override
            public void onGetCurrentPosition(float position) {
                // Keep playback inside the trimmed range
                if (VideoEditActivity.this.isTrimming && VideoEditActivity.this.trimEndLimit != 0.0F
                        && position * 1000.0F > VideoEditActivity.this.trimEndLimit) {
                    // trimEndLimit is compared in milliseconds, and a value of 0 turns the check
                    // off. Passing the end pauses playback and returns to trimStartLimit.
                    VideoEditActivity.this.pausePlayback();
                    VideoEditActivity.this.seekToTime((int) VideoEditActivity.this.trimStartLimit);
                    return;
                }
                // While effectIndex is set, playback stops 100 ms before that scene's end. An end
                // of 5000 ms stops at 4.9 s, and the playhead moves to the offset from
                // getFadeOffset.
                if (VideoEditActivity.this.effectIndex >= 0) {
                    int[] range = VideoEditActivity.this.getSegmentRange(VideoEditActivity.this.effectIndex);
                    if (range[1] / 1000.0F - 0.1 <= position) {
                        VideoEditActivity.this.pausePlayback();
                        int time = VideoEditActivity.this.getFadeOffset(range);
                        VideoEditActivity.this.seekToTime(time);
                        updatePosition(time);
                        return;
                    }
                }
                // In clip mode, reaching the selected scene's end pauses playback and jumps back
                // to the scene's start. This does not happen while trimming or scrubbing, where
                // other rules own the playhead.
                int[] range = VideoEditActivity.this.getSegmentRange(VideoEditActivity.this.currentIndex);
                if (1000.0F * position >= range[1] && VideoEditActivity.this.videoEditFragment.isClipMode()
                        && !VideoEditActivity.this.isTrimming && !VideoEditActivity.this.isScrubbing) {
                    VideoEditActivity.this.pausePlayback();
                    VideoEditActivity.this.seekToTime(range[0]);
                    VideoEditActivity.this.timeScrollView.setProgress(range[0]);
                    return;
                }
                int time = TimeUtils.secondsToMs(position);
                // While the speed panel is visible, a snapped position earlier than the current
                // one pulls the playhead back. A negative snap result leaves the position alone.
                if (VideoEditActivity.this.speedFragment != null && VideoEditActivity.this.speedFragment.isVisible()
                        && VideoEditActivity.this.currentMedia != null) {
                    int snapped = VideoEditActivity.this.computeSnapPosition(time,
                            VideoEditActivity.this.thumbnailLine.getIndex());
                    if (snapped >= 0 && snapped < time) {
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.seekToTime(snapped);
                        time = snapped;
                    }
                }
                if (VideoEditActivity.this.audioFragment != null && VideoEditActivity.this.audioFragment.isVisible()) {
                    VideoEditActivity.this.audioFragment.setProgress(time);
                }
                updatePosition(time);
            }

            @Override
            public void onPlayerCompletion() {
                VideoEditActivity.this.releaseEffects();
                VideoEditActivity.this.bottomLabel.setImageResource(R.drawable.vepub_btn_edit_play);
                VideoEditActivity.this.bottomPlayButton.setImageResource(R.drawable.vepub_btn_edit_play);
                VideoEditActivity.this.setCurrentIndex(VideoEditActivity.this.totalDuration);
            }

            @Override
            public boolean onPlayerError(int what, int extra) {
                Log.e(VideoEditActivity.this.TAG, "onPlayerError: " + what + " extra:" + extra);
                DialogUtils.dismissDialog();
                VideoEditActivity.this.onToast(R.string.preview_error);
                return false;
            }

            @Override
            public void onPlayerPrepared() {
                // A prepare that arrives while isPlayerReady is false is ignored entirely,
                // including listener notification and the pending seek.
                if (!VideoEditActivity.this.isPlayerReady) {
                    return;
                }
                // Adding 0.0F makes this a float division: 1920 by 1080 gives about 1.78 instead
                // of 1.
                VEAPI.getInstance().getShortVideoInfo()
                        .setPlayerAsp(VideoEditActivity.this.videoView.getVideoWidth()
                        / (VideoEditActivity.this.videoView.getVideoHeight() + 0.0F));
                VideoEditActivity.this.updateDuration();
                if (VideoEditActivity.this.mWatermarkHandler != null) {
                    VideoEditActivity.this.mWatermarkHandler.refresh();
                }
                VideoEditActivity.this.playerContainer.setVisibility(View.VISIBLE);
                DialogUtils.dismissDialog();
                // Listeners hear onPrepared before the pending seek runs, so they see the position
                // the player started at.
                int size = VideoEditActivity.this.listeners.size();
                for (int i = 0; i < size; i++) {
                    VideoEditActivity.this.listeners.valueAt(i).onPrepared();
                }
                VideoEditActivity.this.seekToPendingPosition();
                // The preview aspect comes from the first prepare only; later rebuilds keep it.
                if (VideoEditActivity.this.firstPrepare) {
                    VideoEditActivity.this.setPreviewAspect(VideoEditActivity.this.videoView.getVideoWidth(),
                            VideoEditActivity.this.videoView.getVideoHeight());
                    VideoEditActivity.this.firstPrepare = false;
                }
                if (VideoEditActivity.this.hasPendingSeek) {
                    VideoEditActivity.this.videoEditFragment.changeMenu(4);
                }
                VideoEditActivity.this.hasPendingSeek = false;
                int position = VideoEditActivity.this.getCurrentPosition();
                if (VideoEditActivity.this.isAddingScene) {
                    // Move to the scene that was just inserted
                    VideoEditActivity.this.currentIndex++;
                    // The range is read after the increment, so the seek lands on the start of the
                    // scene at the new index.
                    position = VideoEditActivity.this.getSegmentRange(VideoEditActivity.this.currentIndex)[0];
                    VideoEditActivity.this.currentPosition = position;
                    VideoEditActivity.this.videoView.seekTo(TimeUtils.msToSeconds(VideoEditActivity.this.currentPosition));
                }
                // The timeline scrolls before the selection is cleared, so it shows the position
                // just moved to.
                VideoEditActivity.this.scrollToPosition(position);
                if (VideoEditActivity.this.isAddingScene) {
                    VideoEditActivity.this.currentIndex = -1;
                    VideoEditActivity.this.videoEditFragment.changeMenu(2);
                    VideoEditActivity.this.thumbnailLine.setIndex(VideoEditActivity.this.currentIndex);
                }
                // This is cleared here so a later prepare does not advance the index a second
                // time.
                VideoEditActivity.this.isAddingScene = false;
            }
        };
        progressListener = new ProgressView.OnProgressListener() {
            // This remembers whether playback was running when the drag began, so only a drag that
            // interrupted playback resumes it.
            boolean wasPlaying = false;

            @Override
            public void onTouchStart() {
                wasPlaying = VideoEditActivity.this.isPlaying();
                if (wasPlaying) {
                    VideoEditActivity.this.pausePlayback();
                }
            }

            @Override
            public void onProgress(int progress) {
                VideoEditActivity.this.seekToTime(progress);
                // The new position is fed through the player callback by hand. Labels, the
                // timeline, and the trim, clip and snap rules therefore follow the drag while
                // paused.
                VideoEditActivity.this.playerListener.onGetCurrentPosition(
                        TimeUtils.msToSeconds(VideoEditActivity.this.getCurrentPosition()));
            }

            @Override
            public void onTouchEnd() {
                if (wasPlaying) {
                    VideoEditActivity.this.resumePlayback();
                }
            }

            @Override
            public void onProgressEnd(int progress) {}

            @Override
            public void onClick() {
                VideoEditActivity.this.onProgressClick();
            }
        };
        effectListener = new EffectSelectionListener() {
            @Override
            public void onSure() {
                VideoEditActivity.this.isScrubbing = false;
                // totalDuration is in milliseconds; the video info receives seconds.
                VEAPI.getInstance().getShortVideoInfo().setDuration(TimeUtils.msToSeconds(VideoEditActivity.this.totalDuration));
                VideoEditActivity.this.saveEffects();
                VideoEditActivity.this.setPreviewMode(false);
                VideoEditActivity.this.restoreEditMenu();
            }

            @Override
            public void onPreview(ArrayList<EffectInfo> list) {
                if (VideoEditActivity.this.videoView.isPlaying()) {
                    VideoEditActivity.this.videoView.pause();
                }
                // Effects are cleared, then rebuilt from the saved effectInfos plus the preview
                // list. The preview therefore shows both without stacking copies from earlier
                // previews.
                VideoEditActivity.this.virtualVideo.clearEffects(VideoEditActivity.this.videoView);
                VideoEffectUtils.addEffects(VideoEditActivity.this.virtualVideo, VideoEditActivity.this.effectInfos);
                VideoEffectUtils.addEffects(VideoEditActivity.this.virtualVideo, list);
                VideoEditActivity.this.virtualVideo.updateEffects(VideoEditActivity.this.videoView);
            }

            @Override
            public void onCancel() {
                VideoEditActivity.this.isScrubbing = false;
                VideoEditActivity.this.setPreviewMode(false);
                VideoEditActivity.this.restoreEditMenu();
            }
        };
        lastSeekTime = -1.0F;
        seekPending = false;
        timelineScrollListener = new TimelineScrollListener() {
            @Override
            public void onScrollBegin(View view, int scrollX, int scrollY, boolean appScroll) {
                // appScroll marks scrolls started by code. User scrolls seek the player. Code
                // scrolls only refresh the display while paused, so during playback they are never
                // fed back as seeks.
                if (!appScroll) {
                    VideoEditActivity.this.seekToTime(VideoEditActivity.this.timeScrollView.getProgress());
                } else if (!VideoEditActivity.this.isPlaying()) {
                    VideoEditActivity.this.onTimelineScrolled(VideoEditActivity.this.timeScrollView.getProgress());
                }
            }

            @Override
            public void onScrollProgress(View view, int scrollX, int scrollY, boolean appScroll) {
                // Scroll callbacks can still arrive after the activity is destroyed; such
                // callbacks are dropped.
                if (!VideoEditActivity.this.isDestroyed()) {
                    if (!appScroll) {
                        VideoEditActivity.this.videoView.seekTo(
                                TimeUtils.msToSeconds(VideoEditActivity.this.timeScrollView.getProgress()));
                        VideoEditActivity.this.currentPosition = VideoEditActivity.this.timeScrollView.getProgress();
                        VideoEditActivity.this.onTimelineScrolled(VideoEditActivity.this.timeScrollView.getProgress());
                    } else if (!VideoEditActivity.this.isPlaying()) {
                        VideoEditActivity.this.onTimelineScrolled(VideoEditActivity.this.timeScrollView.getProgress());
                    }
                }
            }

            @Override
            public void onScrollEnd(View view, int scrollX, int scrollY, boolean appScroll) {
                if (!VideoEditActivity.this.isDestroyed()) {
                    if (!appScroll) {
                        VideoEditActivity.this.videoView.seekTo(
                                TimeUtils.msToSeconds(VideoEditActivity.this.timeScrollView.getProgress()));
                        VideoEditActivity.this.currentPosition = VideoEditActivity.this.timeScrollView.getProgress();
                        VideoEditActivity.this.onTimelineScrolled(VideoEditActivity.this.timeScrollView.getProgress());
                        VideoEditActivity.this.refreshSelectedScene();
                    } else if (!VideoEditActivity.this.isPlaying()) {
                        // A code-driven scroll end reports the player's position rather than the
                        // scroll progress.
                        VideoEditActivity.this.onTimelineScrolled(VideoEditActivity.this.getCurrentPosition());
                    }
                }
            }
        };
        timelineTouchListener = new TimelineTouchListener() {
            @Override
            public void onTouchDown() {
                VideoEditActivity.this.pausePlayback();
            }

            @Override
            public void onTouchMove() {
                int progress = VideoEditActivity.this.timeScrollView.getProgress();
                VideoEditActivity.this.seekToTime(progress);
                VideoEditActivity.this.onTimelineScrolled(progress);
            }

            @Override
            public void onTouchUp() {
                // In edit mode, lifting a finger leaves scene editing: the selection is cleared,
                // the add layout returns, and the edit fragment handles back.
                if (VideoEditActivity.this.timeScrollView.isEditMode) {
                    VideoEditActivity.this.currentIndex = -1;
                    VideoEditActivity.this.thumbnailLine.setIndex(VideoEditActivity.this.currentIndex);
                    VideoEditActivity.this.addLayout.setVisibility(View.VISIBLE);
                    VideoEditActivity.this.videoEditFragment.onBackPressed();
                } else {
                    // Any fling is stopped first, so the progress read next is where the timeline
                    // comes to rest.
                    VideoEditActivity.this.timeScrollView.stopScroll();
                    int progress = VideoEditActivity.this.timeScrollView.getProgress();
                    VideoEditActivity.this.seekToTime(progress);
                    VideoEditActivity.this.onTimelineScrolled(progress);
                    VideoEditActivity.this.refreshSelectedScene();
                }
            }
        };
        menuListener = new VideoEditFragment.MenuListener() {
            // Angles accumulate without wrapping. Three quarter turns from 0 give -270, and a half
            // turn from 90 gives 270. Readers reduce the angle with % 360 where they need a range.
            private void rotate(boolean halfTurn, MediaObject object) {
                int showAngle = object.getShowAngle();
                if (halfTurn) {
                    showAngle += 180;
                    object.setShowAngle(showAngle);
                } else {
                    showAngle -= 90;
                    object.setShowAngle(showAngle);
                }
            }

            // True when the media is turned by about 90 or 270 degrees
            private boolean isSideways(MediaObject object) {
                int angle = object.getShowAngle() % 360;
                // This accepts a band of 45 degrees on either side of 90 and of 270. For example,
                // 120 passes the first test (|30|). 300 fails the first test but passes the second
                // (|30|). 0, 180 and 200 fail both.
                if (Math.abs(angle - 90) > 45) {
                    angle -= 270;
                    if (Math.abs(angle) > 45) {
                        return false;
                    }
                }
                return true;
            }

            private void flip(boolean horizontal, MediaObject object) {
                // When the media is sideways, the screen's horizontal axis is the source's
                // vertical one, so the axis is swapped before a branch is picked. A mirror on a
                // 90-degree media therefore takes the second branch, which works on top and
                // bottom.
                if (isSideways(object) ? !horizontal : horizontal) {
                    Rect clipRect = object.getClipRect();
                    if (FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL == object.getFlipType()) {
                        object.setFlipType(FlipType.FLIP_TYPE_HORIZONTAL);
                        if (isSideways(object)) {
                            // On a sideways media the rect is mirrored on this transition as well.
                            // An upright media keeps its rect here.
                            clipRect.set(object.getWidth() - clipRect.right, clipRect.top,
                                    object.getWidth() - clipRect.left, clipRect.bottom);
                        }
                    } else if (FlipType.FLIP_TYPE_HORIZONTAL == object.getFlipType()) {
                        object.setFlipType(FlipType.FLIP_TYPE_NONE);
                        // This mirrors the clip rect across the source width. With width 1920,
                        // left 100 and right 500 become left 1420 and right 1820. Top and bottom
                        // stay as they are.
                        clipRect.set(object.getWidth() - clipRect.right, clipRect.top,
                                object.getWidth() - clipRect.left, clipRect.bottom);
                    } else if (FlipType.FLIP_TYPE_VERTICAL == object.getFlipType()) {
                        object.setFlipType(FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL);
                        if (isSideways(object)) {
                            clipRect.set(object.getWidth() - clipRect.right, clipRect.top,
                                    object.getWidth() - clipRect.left, clipRect.bottom);
                        }
                    } else {
                        object.setFlipType(FlipType.FLIP_TYPE_HORIZONTAL);
                        clipRect.set(object.getWidth() - clipRect.right, clipRect.top,
                                object.getWidth() - clipRect.left, clipRect.bottom);
                    }
                } else {
                    Rect clipRect = object.getClipRect();
                    if (FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL == object.getFlipType()) {
                        object.setFlipType(FlipType.FLIP_TYPE_HORIZONTAL);
                    } else if (FlipType.FLIP_TYPE_VERTICAL == object.getFlipType()) {
                        object.setFlipType(FlipType.FLIP_TYPE_NONE);
                        // This mirrors the clip rect across the source height. With height 1080,
                        // top 0 and bottom 600 become top 480 and bottom 1080. The
                        // vertical-horizontal and horizontal transitions in this branch leave the
                        // rect untouched.
                        clipRect.set(clipRect.left, object.getHeight() - clipRect.bottom, clipRect.right,
                                object.getHeight() - clipRect.top);
                    } else if (FlipType.FLIP_TYPE_HORIZONTAL == object.getFlipType()) {
                        object.setFlipType(FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL);
                    } else {
                        object.setFlipType(FlipType.FLIP_TYPE_VERTICAL);
                        clipRect.set(clipRect.left, object.getHeight() - clipRect.bottom, clipRect.right,
                                object.getHeight() - clipRect.top);
                    }
                }
                // The new flip type is already set on the object either way. It is pushed to the
                // player only when a bound image object exists; otherwise only a toast appears.
                if (object.getBindedImageObject() != null) {
                    object.refresh();
                } else {
                    VideoEditActivity.this.onToast("Crash: MediaObject -> mBindedImageObject is null!");
                }
            }

            @Override
            public void onDuration() {
                if (VideoEditActivity.this.durationFragment == null) {
                    VideoEditActivity.this.durationFragment = DurationFragment.newInstance();
                }
                VideoEditActivity.this.durationFragment.setScene(VideoEditActivity.this.getScene());
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.durationFragment, false);
            }

            @Override
            public void onExtPhoto() {
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                // This assumes editingScene is set and its first media carries a VideoOb tag.
                VideoOb tag = (VideoOb) VideoEditActivity.this.editingScene.getAllMedia().get(0).getTag();
                ExtPhotoActivity.startEdit(VideoEditActivity.this, tag.getExtpic(), 12);
            }

            @Override
            public void onCrop() {
                if (VideoEditActivity.this.editingScene == null) {
                    VideoEditActivity.this.editingScene = VideoEditActivity.this.getScene();
                }
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                // The width is cast first so the aspect is a float ratio: 1080 by 1920 gives
                // 0.5625.
                CropRotateMirrorActivity.startCropWithAspect(VideoEditActivity.this, VideoEditActivity.this.editingScene,
                        (float) VideoEditActivity.this.videoView.getVideoWidth() / VideoEditActivity.this.videoView.getVideoHeight(),
                        VideoEditActivity.this.getCropConfig(), 1003);
            }

            @Override
            public void onReverse() {
                // This works on the scene at currentIndex and replaces it in place. scenes must
                // hold at least currentIndex + 1 entries.
                VideoEditActivity.this.editingScene = VideoEditActivity.this.getSceneAt(VideoEditActivity.this.currentIndex);
                MediaObject object = VideoEditActivity.this.editingScene.getAllMedia().get(0);
                if (object.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                    VideoEditActivity.this.pausePlayback();
                    // This assumes video media carry a VideoOb tag; the cast throws for any other
                    // tag.
                    VideoOb tag = (VideoOb) object.getTag();
                    // Without a pack, this media has never been reversed, so a new reverse is
                    // produced. With a pack, the kept counterpart is swapped in instead of
                    // reversing again.
                    if (tag.getVideoObjectPack() == null) {
                        VideoEditActivity.this.reverseScene(VideoEditActivity.this.editingScene);
                    } else {
                        // Switch back to the kept counterpart of the reversed media
                        VideoObjectPack videoObjectPack = tag.getVideoObjectPack();
                        VideoOb packTag = (VideoOb) videoObjectPack.mediaObject.getTag();
                        if (videoObjectPack.isReverse) {
                            // The range is mirrored inside the reversed window. With
                            // originReverseEndTime 10 and a current range of 2 to 5, the
                            // counterpart gets 5 to 8.
                            packTag.rStart = videoObjectPack.originReverseEndTime - tag.rEnd;
                            packTag.rEnd = videoObjectPack.originReverseEndTime - tag.rStart;
                        } else {
                            // A range that reaches outside the window first reversed cannot be
                            // mapped onto the kept counterpart, so a fresh reverse is made and
                            // nothing else here runs.
                            if (tag.rStart < videoObjectPack.originReverseStartTime
                                    || tag.rEnd > videoObjectPack.originReverseEndTime) {
                                VideoEditActivity.this.reverseScene(VideoEditActivity.this.editingScene);
                                return;
                            }
                            packTag.rStart = videoObjectPack.originReverseEndTime - tag.rEnd;
                            packTag.rEnd = videoObjectPack.originReverseEndTime - tag.rStart;
                        }
                        // The copy becomes the counterpart of the media being swapped in. Its own
                        // pack is cleared, so packs never nest more than one level deep.
                        MediaObject copy = object.copy();
                        ((VideoOb) copy.getTag()).setVideoObjectPack(null);
                        videoObjectPack.mediaObject.setSpeed(object.getSpeed());
                        // The n values are the r values divided by the speed and truncated to int.
                        // For example, rStart 5 at speed 2 gives nStart 2.
                        packTag.nStart = (int) (packTag.rStart / videoObjectPack.mediaObject.getSpeed());
                        packTag.nEnd = (int) (packTag.rEnd / videoObjectPack.mediaObject.getSpeed());
                        packTag.setCropMode(tag.getCropMode());
                        // The reverse flag is inverted, so the next call swaps back the other way
                        // using the same window.
                        packTag.setVideoObjectPack(new VideoObjectPack(copy, !videoObjectPack.isReverse,
                                videoObjectPack.originReverseStartTime, videoObjectPack.originReverseEndTime));
                        // TStart offsets the range into the source: rStart 5 with TStart 1 trims
                        // from 6.
                        videoObjectPack.mediaObject.setTimeRange(packTag.rStart + packTag.TStart, packTag.rEnd + packTag.TStart);
                        MediaCopyUtils.copyParams(videoObjectPack.mediaObject, copy);
                        Scene reversed = new Scene();
                        reversed.addMedia(videoObjectPack.mediaObject);
                        reversed.setTransition(VideoEditActivity.this.editingScene.getTransition());
                        Object mediaTag = videoObjectPack.mediaObject.getTag();
                        if (mediaTag instanceof VideoOb) {
                            ((VideoOb) mediaTag).setVideoObjectPack(null);
                        }
                        // The trim is mirrored across the reversed scene's duration. A duration of
                        // 10 with a trim of 2 to 5 gives 5 to 8.
                        float duration = reversed.getDuration();
                        float start = duration - object.getTrimEnd();
                        float end = duration - object.getTrimStart();
                        reversed.getAllMedia().get(0).setTimeRange(start, end);
                        // The new scene takes the old scene's slot and keeps its transition, so
                        // the scene count does not change.
                        VideoEditActivity.this.scenes.set(VideoEditActivity.this.currentIndex, reversed);
                        VideoEditActivity.this.reloadScenes();
                        VideoEditActivity.this.refreshScene(VideoEditActivity.this.currentIndex);
                    }
                    VideoEditActivity.this.onScenesChanged();
                } else {
                    VideoEditActivity.this.onToast(R.string.fix_video);
                }
            }

            @Override
            public void onSplit() {
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.currentIndex = VideoEditActivity.this.getCurrentSceneIndex();
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                VideoEditActivity.this.splitScene(VideoEditActivity.this.currentIndex);
            }

            @Override
            public void onCopy() {
                if (VideoEditActivity.this.editingScene == null) {
                    VideoEditActivity.this.editingScene = VideoEditActivity.this.getScene();
                }
                // isAddingScene tells the next prepare to move the playhead by one scene and reset
                // the menu.
                VideoEditActivity.this.isAddingScene = true;
                VideoEditActivity.this.currentIndex = VideoEditActivity.this.getCurrentSceneIndex();
                Scene scene = VirtualVideo.createScene();
                for (MediaObject object : VideoEditActivity.this.editingScene.getAllMedia()) {
                    // Each media is copied, so the new scene shares no MediaObject with the scene
                    // it came from.
                    scene.addMedia(object.copy());
                }
                // The copy is inserted at the current index, which pushes the original one place
                // later.
                VideoEditActivity.this.scenes.add(VideoEditActivity.this.currentIndex, scene);
                VideoEditActivity.this.reload(false);
                VideoEditActivity.this.onScenesChanged();
            }

            @Override
            public void onSort() {
                // Playback is stopped, not only paused, before the sort screen takes the scene
                // list.
                VideoEditActivity.this.stopPlayback();
                Intent intent = new Intent(VideoEditActivity.this, SortMediaActivity.class);
                // The scene list itself goes through DataCache rather than the intent; only the
                // album flag rides on the intent.
                DataCache.getInstance().put("intent_extra_scene", VideoEditActivity.this.scenes);
                intent.putExtra("only_album", VideoEditActivity.this.onlyAlbumMode);
                VideoEditActivity.this.startActivityForResult(intent, 13);
                VideoEditActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }

            @Override
            public void onAdjust() {
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                MediaObject media = VideoEditActivity.this.getScene().getAllMedia().get(0);
                Object tag = media.getTag();
                IMediaParamImp imp;
                if (tag instanceof VideoOb) {
                    IMediaParamImp mediaParamImp = ((VideoOb) tag).getMediaParamImp();
                    if (mediaParamImp != null) {
                        imp = mediaParamImp.copy();
                    } else {
                        imp = new IMediaParamImp();
                    }
                } else {
                    imp = new IMediaParamImp();
                }
                // As with the collage panel, imp is a copy and the fragment gets another copy. The
                // tag keeps its old parameters unless onSure stores param.
                IMediaParamImp copy = imp.copy();
                if (VideoEditActivity.this.filterConfigFragment == null) {
                    VideoEditActivity.this.filterConfigFragment = FilterConfigFragment.newInstance();
                    VideoEditActivity.this.filterConfigFragment.setShowApplyAll(false);
                }
                VideoEditActivity.this.filterConfigFragment.setMediaParam(copy);
                IMediaParamImp param = imp;
                VideoEditActivity.this.filterConfigFragment.setController(new ToningController() {
                    @Override
                    public void onValueChanged(float value) {
                        try {
                            List<VisualFilterConfig> list = TimeUtils.getFilterList(param);
                            media.changeFilterList(list);
                        } catch (InvalidArgumentException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onItemValueChanged(int index, float value) {}

                    @Override
                    public IMediaParamImp getMediaParam() {
                        return param;
                    }

                    @Override
                    public void onReset() {
                        List<VisualFilterConfig> list = TimeUtils.getFilterList(param);
                        try {
                            media.changeFilterList(list);
                        } catch (InvalidArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                });
                VideoEditActivity.this.filterConfigFragment.setListener(new FilterConfigFragment.Listener() {
                    @Override
                    public void onCancel() {
                        // With confirmOnQuit set, cancelling asks first. The negative button does
                        // nothing and keeps the panel open.
                        if (VideoEditActivity.this.confirmOnQuit) {
                            String message = VideoEditActivity.this.getString(R.string.quit_edit);
                            DialogUtils.showAlertDialog(VideoEditActivity.this, "", message,
                                    VideoEditActivity.this.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            }, VideoEditActivity.this.getString(R.string.sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    VideoEditActivity.this.backToEditMenu();
                                }
                            });
                        } else {
                            VideoEditActivity.this.backToEditMenu();
                        }
                    }

                    @Override
                    public void onSure() {
                        Object mediaTag = media.getTag();
                        VideoOb ob;
                        if (mediaTag instanceof VideoOb) {
                            ob = (VideoOb) mediaTag;
                        } else {
                            ob = new VideoOb(media);
                        }
                        ob.setMediaParamImp(param);
                        media.setTag(ob);
                        VideoEditActivity.this.backToEditMenu();
                        VideoEditActivity.this.pausePlayback();
                    }
                });
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.filterConfigFragment, false);
            }

            @Override
            public void onRotate() {
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                Scene scene = VideoEditActivity.this.getScene();
                MediaObject object = scene.getAllMedia().get(0);
                rotate(false, object);
                Object tag = scene.getTag();
                ExtSceneParam param;
                if (tag instanceof ExtSceneParam) {
                    param = (ExtSceneParam) tag;
                    MediaObject background = scene.getBackground();
                    if (param.getBgBlur() != -1.0F && background != null) {
                        // Integer division snaps the angle to a multiple of 90: 270 stays 270 and
                        // 135 becomes 90. Only a blurred background (bgBlur not -1) follows the
                        // media's rotation.
                        background.setShowAngle(object.getShowAngle() % 360 / 90 * 90);
                        scene.setBackground(background);
                        VideoEditActivity.this.virtualVideo.updateScene(scene);
                    }
                } else {
                    // A scene without an ExtSceneParam gets one here, so the angle below is always
                    // recorded on the scene tag.
                    param = new ExtSceneParam();
                    scene.setTag(param);
                }
                param.setAngle(object.getShowAngle());
                SceneFitUtils.fit(VideoEditActivity.this, scene, VideoEditActivity.this.videoView.getVideoWidth(),
                        VideoEditActivity.this.videoView.getVideoHeight());
                object.refresh();
                // The playhead is put back where it stood before the rotation, after refit and
                // refresh.
                VideoEditActivity.this.seekTo(VideoEditActivity.this.savedPosition);
                VideoEditActivity.this.onScenesChanged();
            }

            @Override
            public void onFlip() {
                VideoEditActivity.this.pausePlayback();
                Scene scene = VideoEditActivity.this.getScene();
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                MediaObject object = scene.getAllMedia().get(0);
                flip(false, object);
                Object tag = scene.getTag();
                if (tag instanceof ExtSceneParam) {
                    ExtSceneParam param = (ExtSceneParam) tag;
                    MediaObject background = scene.getBackground();
                    // A blurred background takes the media's flip type so the two stay aligned.
                    // With bgBlur -1 or no background, only the media flips.
                    if (param.getBgBlur() != -1.0F && background != null) {
                        background.setFlipType(object.getFlipType());
                        scene.setBackground(background);
                        VideoEditActivity.this.virtualVideo.updateScene(scene);
                    }
                }
                VideoEditActivity.this.seekTo(VideoEditActivity.this.savedPosition);
                VideoEditActivity.this.onScenesChanged();
            }

            @Override
            public void onMirror() {
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                Scene scene = VideoEditActivity.this.getScene();
                MediaObject object = scene.getAllMedia().get(0);
                flip(true, object);
                Object tag = scene.getTag();
                if (tag instanceof ExtSceneParam) {
                    ExtSceneParam param = (ExtSceneParam) tag;
                    MediaObject background = scene.getBackground();
                    // As with flip, only a blurred background follows the mirror.
                    if (param.getBgBlur() != -1.0F && background != null) {
                        background.setFlipType(object.getFlipType());
                        scene.setBackground(background);
                        VideoEditActivity.this.virtualVideo.updateScene(scene);
                    }
                }
                VideoEditActivity.this.seekTo(VideoEditActivity.this.savedPosition);
                VideoEditActivity.this.onScenesChanged();
            }

            @Override
            public void onSceneSetting() {
                // -1 means no scene is selected, so the scene under the playhead is used.
                if (VideoEditActivity.this.currentIndex == -1) {
                    VideoEditActivity.this.currentIndex = VideoEditActivity.this.getCurrentSceneIndex();
                }
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.showSceneSetting();
            }

            @Override
            public void onAlpha() {
                if (VideoEditActivity.this.editingScene == null) {
                    VideoEditActivity.this.editingScene = VideoEditActivity.this.getScene();
                }
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                VideoEditActivity.this.currentIndex = VideoEditActivity.this.getCurrentSceneIndex();
                if (VideoEditActivity.this.alphaFragment == null) {
                    VideoEditActivity.this.alphaFragment = AlphaFragment.newInstance();
                }
                List<MediaObject> allMedia = VideoEditActivity.this.editingScene.getAllMedia();
                VideoEditActivity.this.alphaFragment.setAlpha(allMedia.get(0).getAlpha());
                VideoEditActivity.this.alphaFragment.setListener(new AlphaFragment.Listener() {
                    @Override
                    public void onSure(float alpha) {
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.editingScene.getAllMedia().get(0).setAlpha(alpha);
                        VideoEditActivity.this.backToEditMenu();
                    }

                    @Override
                    public void onApply(float alpha, boolean applyAll) {
                        VideoEditActivity.this.pausePlayback();
                        // applyAll sets the alpha on every non-null media of every scene;
                        // otherwise only the scene at currentIndex changes. Only this path reloads
                        // the scenes.
                        if (applyAll) {
                            int size = VideoEditActivity.this.scenes.size();
                            for (int i = 0; i < size; i++) {
                                for (MediaObject object : VideoEditActivity.this.scenes.get(i).getAllMedia()) {
                                    if (object != null) {
                                        object.setAlpha(alpha);
                                    }
                                }
                            }
                        } else {
                            for (MediaObject object : VideoEditActivity.this.scenes.get(VideoEditActivity.this.currentIndex)
                                    .getAllMedia()) {
                                if (object != null) {
                                    object.setAlpha(alpha);
                                }
                            }
                        }
                        VideoEditActivity.this.reloadScenes();
                        VideoEditActivity.this.backToEditMenu();
                    }

                    @Override
                    public void onAlphaChanged(float alpha) {
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.editingScene.getAllMedia().get(0).setAlpha(alpha);
                    }
                });
                VideoEditActivity.this.hideToolbar();
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.alphaFragment, false);
            }

            @Override
            public void onReplace() {
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                MediaObject object = VideoEditActivity.this.editingScene.getAllMedia().get(0);
                // A null first media ends the replace before any selection screen opens.
                // editingScene is cleared only after the screen starts.
                if (object == null) {
                    return;
                }
                if (object.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                    SelectMediaActivity.startSelect(VideoEditActivity.this, 1, false, 1006);
                } else {
                    SelectMediaActivity.startSelect(VideoEditActivity.this, 2, false, 1006);
                }
                VideoEditActivity.this.editingScene = null;
            }

            @Override
            public void onKadian() {
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                if (VideoEditActivity.this.kadianFragment == null) {
                    VideoEditActivity.this.kadianFragment = KadianFragment.newInstance();
                }
                if (VideoEditActivity.this.kadianVideo == null) {
                    VideoEditActivity.this.kadianVideo = new VirtualVideo();
                }
                // The kadian video is reset and filled from the current scenes on every open, so
                // it never holds an older scene list.
                VideoEditActivity.this.kadianVideo.reset();
                VideoEditActivity.this.loadScenes(VideoEditActivity.this.kadianVideo);
                VideoEditActivity.this.kadianFragment.setVirtualVideo(VideoEditActivity.this.kadianVideo);
                VideoEditActivity.this.kadianFragment.setListener(new KadianFragment.Listener() {
                    @Override
                    public void onCancel() {
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.backToEditMenu();
                    }

                    @Override
                    public void onSure(ArrayList<Float> list) {
                        // A null or empty list leaves every scene as it was and only returns to
                        // the edit menu.
                        if (list != null && list.size() > 0) {
                            // Fit each scene's duration to the gaps between the beat points
                            int min = Math.min(list.size(), VideoEditActivity.this.scenes.size());
                            // list holds cumulative beat times in seconds. Gaps under 0.1 s are
                            // skipped and do not use up a scene. For example, points 1.0, 1.05 and
                            // 2.5 give scene 0 a length of 1.0 and scene 1 a length of 1.5,
                            // because lastPoint stays at 1.0 over the skipped point.
                            int skipped = 0;
                            float lastPoint = 0.0F;
                            // Only as many points as there are scenes are read; extra points are
                            // ignored.
                            for (int i = 0; i < min; i++) {
                                float duration = list.get(i).floatValue() - lastPoint;
                                if (duration < 0.1) {
                                    skipped++;
                                } else {
                                    MediaObject object = VideoEditActivity.this.getSceneAt(i - skipped).getAllMedia()
                                            .get(0);
                                    // The media of getScene() is also set on every pass, so it
                                    // ends with the last length applied.
                                    MediaObject current = VideoEditActivity.this.getScene().getAllMedia().get(0);
                                    if (object != null && current != null) {
                                        object.setIntrinsicDuration(duration);
                                        object.setTimeRange(0.0F, duration);
                                        current.setIntrinsicDuration(duration);
                                        current.setTimeRange(0.0F, duration);
                                        // lastPoint only advances when both media exist. Otherwise
                                        // the next gap is measured from the earlier point.
                                        lastPoint = list.get(i).floatValue();
                                    }
                                }
                            }
                            VideoEditActivity.this.reloadScenes();
                            VideoEditActivity.this.seekTo(0.0F);
                            VideoEditActivity.this.selectSceneAt(VideoEditActivity.this.currentIndex);
                        }
                        VideoEditActivity.this.backToEditMenu();
                    }
                });
                VideoEditActivity.this.hideToolbar();
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.kadianFragment, false);
            }

            @Override
            public void onAnim() {
                VideoEditActivity.this.pausePlayback();
                // animatedSceneIndex fixes which scene the panel edits, even if currentIndex
                // changes meanwhile. -1 after sure or apply means no scene.
                VideoEditActivity.this.animatedSceneIndex = VideoEditActivity.this.currentIndex =
                        VideoEditActivity.this.getCurrentSceneIndex();
                VideoEditActivity.this.editingScene = VideoEditActivity.this.getSceneAt(VideoEditActivity.this.currentIndex);
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                VideoEditActivity.this.animationOffset = 0;
                if (VideoEditActivity.this.animFragment == null) {
                    VideoEditActivity.this.animFragment = AnimFragment.newInstance();
                }
                VideoEditActivity.this.animFragment.setVideoSize(VideoEditActivity.this.videoView.getVideoWidth(),
                        VideoEditActivity.this.videoView.getVideoHeight());
                VideoEditActivity.this.animFragment.setScene(VideoEditActivity.this.editingScene);
                VideoEditActivity.this.animFragment.setListener(new AnimFragment.Listener() {
                    @Override
                    public void onStartPreview() {
                        VideoEditActivity.this.pausePlayback();
                    }

                    @Override
                    public void onPreview(int duration) {
                        VideoEditActivity.this.reloadScenes();
                        VideoEditActivity.this.refreshScene(VideoEditActivity.this.animatedSceneIndex);
                        VideoEditActivity.this.playPreview();
                        // Any pending pause is dropped first so a repeated preview is not cut
                        // short. Playback then pauses 500 ms after the preview length; for
                        // example, a 1000 ms preview pauses at 1500 ms.
                        VideoEditActivity.this.delayHandler.removeMessages(23);
                        VideoEditActivity.this.delayHandler.sendEmptyMessageDelayed(23, duration + 500);
                    }

                    @Override
                    public void onSure(Scene scene) {
                        VideoEditActivity.this.pausePlayback();
                        // An out-of-range index skips the replacement, but editingScene still
                        // takes the new scene and the scenes are reloaded.
                        if (VideoEditActivity.this.animatedSceneIndex >= 0
                                && VideoEditActivity.this.scenes.size() > VideoEditActivity.this.animatedSceneIndex) {
                            VideoEditActivity.this.scenes.set(VideoEditActivity.this.animatedSceneIndex, scene);
                        }
                        VideoEditActivity.this.editingScene = scene;
                        VideoEditActivity.this.reloadScenes();
                        // currentPosition is in milliseconds; seekTo takes seconds.
                        VideoEditActivity.this.seekTo(VideoEditActivity.this.currentPosition / 1000.0F);
                        VideoEditActivity.this.backToEditMenu();
                        VideoEditActivity.this.videoEditFragment.refresh();
                        VideoEditActivity.this.animatedSceneIndex = -1;
                    }

                    @Override
                    public void onApply(boolean applyAll) {
                        VideoEditActivity.this.pausePlayback();
                        if (applyAll) {
                            int size = VideoEditActivity.this.scenes.size();
                            for (int i = 0; i < size; i++) {
                                for (MediaObject object : VideoEditActivity.this.scenes.get(i).getAllMedia()) {
                                    if (object != null) {
                                        VideoEditActivity.this.animFragment.applyAnim(object);
                                    }
                                }
                            }
                            VideoEditActivity.this.reloadScenes();
                            VideoEditActivity.this.seekTo(VideoEditActivity.this.savedPosition);
                        }
                        VideoEditActivity.this.thumbnailLine.setIndex(VideoEditActivity.this.animatedSceneIndex);
                        // The scene is read at animatedSceneIndex before that index is reset to
                        // -1.
                        VideoEditActivity.this.editingScene = VideoEditActivity.this.scenes.get(VideoEditActivity.this.animatedSceneIndex);
                        VideoEditActivity.this.videoEditFragment.changeMenu(4);
                        VideoEditActivity.this.backToEditMenu();
                        VideoEditActivity.this.animatedSceneIndex = -1;
                    }
                });
                VideoEditActivity.this.hideToolbar();
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.animFragment, false);
            }

            @Override
            public void onExitScene() {
                if (VideoEditActivity.this.videoEditFragment != null) {
                    VideoEditActivity.this.currentIndex = -1;
                    VideoEditActivity.this.thumbnailLine.setIndex(VideoEditActivity.this.currentIndex);
                    VideoEditActivity.this.addLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPausePlay() {
                VideoEditActivity.this.pausePlayback();
            }

            @Override
            public void onFreeze() {
                VideoEditActivity.this.isScrubbing = true;
                // The scene list and effects are backed up before the freeze panel can change
                // them. isScrubbing keeps the clip loop in the position callback from firing
                // meanwhile.
                VideoEditActivity.this.backupScenes.clear();
                VideoEditActivity.this.backupEffects.clear();
                VideoEditActivity.this.backupScenes.addAll(VideoEditActivity.this.scenes);
                VideoEditActivity.this.backupEffects = VideoEditActivity.this.draftManager.getEffects(VideoEditActivity.this.scenes);
                VideoEditActivity.this.videoView.setAutoRepeat(false);
                if (VideoEditActivity.this.freezeFragment == null) {
                    String mResTypeUrl = VideoEditActivity.this.uiConfig.mResTypeUrl;
                    String effectUrl = VideoEditActivity.this.uiConfig.getEffectUrl();
                    VideoEditActivity.this.freezeFragment = EffectFreezeFragment.newInstance(mResTypeUrl, effectUrl, false, false);
                }
                VideoEditActivity.this.freezeFragment.setEffectListener(VideoEditActivity.this.effectListener);
                // insertedScenes snapshots the list as it is when the panel opens. hasRemovedScene
                // then records whether the list changed.
                VideoEditActivity.this.insertedScenes.clear();
                VideoEditActivity.this.insertedScenes.addAll(VideoEditActivity.this.scenes);
                VideoEditActivity.this.hasRemovedScene = false;
                VideoEditActivity.this.freezeFragment.setEffects(VideoEditActivity.this.draftManager.getEffects(VideoEditActivity.this.scenes));
                VideoEditActivity.this.freezeFragment.setListener(new EffectFreezeFragment.Listener() {
                    @Override
                    public void onRemove(float time) {
                        // This finds the scene that contains time by summing durations. With
                        // durations 3, 2 and 4 and a time of 4, the second scene is removed. Only
                        // the first match is removed, and a time at or past the total removes
                        // nothing.
                        int size = VideoEditActivity.this.scenes.size();
                        float end = 0.0F;
                        for (int i = 0; i < size; i++) {
                            end += VideoEditActivity.this.scenes.get(i).getDuration();
                            if (time < end) {
                                VideoEditActivity.this.hasRemovedScene = true;
                                VideoEditActivity.this.scenes.remove(i);
                                VideoEditActivity.this.onScenesChanged();
                                break;
                            }
                        }
                        // The cached video is dropped and the player rebuilt. The position is read
                        // before the rebuild and restored after it.
                        VideoEditActivity.this.cachedVirtualVideo = null;
                        VideoEditActivity.this.currentPosition = VideoEditActivity.this.getCurrentPosition();
                        VideoEditActivity.this.reload(false);
                        VideoEditActivity.this.seekToTimeAndRefresh(VideoEditActivity.this.currentPosition, true);
                    }

                    @Override
                    public boolean onAdd(EffectData data, String name) {
                        // The freeze is placed at the current playhead, converted from
                        // milliseconds to seconds.
                        boolean added = VideoEditActivity.this.draftManager.addFreeze(VideoEditActivity.this.scenes,
                                TimeUtils.msToSeconds(VideoEditActivity.this.getCurrentPosition()),
                                VideoEditActivity.this.thumbnailLine, VideoEditActivity.this.currentIndex,
                                data, name);
                        if (added) {
                            VideoEditActivity.this.reload(false);
                            VideoEditActivity.this.cachedVirtualVideo = null;
                            VideoEditActivity.this.hasRemovedScene = true;
                            VideoEditActivity.this.onScenesChanged();
                        }
                        return added;
                    }
                });
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.freezeFragment, false);
                VideoEditActivity.this.hideToolbar();
                VideoEditActivity.this.isEditShown = false;
            }

            @Override
            public void onBackToMain() {
                VideoEditActivity.this.isEditShown = true;
            }

            @Override
            public void onHideProgress() {
                VideoEditActivity.this.progressView.setScroll(false);
                VideoEditActivity.this.progressView.setVisibility(View.GONE);
            }

            @Override
            public void onCover() {
                CoverActivity.start(VideoEditActivity.this, VideoEditActivity.this.scenes, 2.0F, null, 615);
            }

            @Override
            public void onMusic() {
                VideoEditActivity.this.showMusic();
            }

            @Override
            public void onMV() {
                VideoEditActivity.this.showMV();
            }

            @Override
            public void onSubtitle() {
                VideoEditActivity.this.hideToolbar();
                VideoEditActivity.this.videoView.setAutoRepeat(false);
                VideoEditActivity.this.pausePlayback();
                if (VideoEditActivity.this.subtitleFragment == null) {
                    VideoEditActivity.this.subtitleFragment = SubtitleFragment.newInstance(VideoEditActivity.this.uiConfig.subUrl,
                            VideoEditActivity.this.uiConfig.fontUrl, false, false, 1002, null);
                    // A new subtitle fragment starts from the last WordInfo only. A reused
                    // fragment keeps its own state.
                    ArrayList<WordInfo> wordInfoList = VideoEditActivity.this.shortVideoInfo.getWordInfoList();
                    if (wordInfoList.size() > 0) {
                        WordInfo info = wordInfoList.get(wordInfoList.size() - 1);
                        if (info != null) {
                            VideoEditActivity.this.subtitleFragment.setWordInfo(info);
                        }
                    }
                }
                VideoEditActivity.this.subtitleFragment.setSceneCallback(new SubtitleFragment.SceneCallback() {
                    @Override
                    public List<Scene> getScenes() {
                        // The fragment gets a copy of the list, so adding or removing entries
                        // there does not change scenes.
                        List<Scene> list = new ArrayList<>();
                        list.addAll(VideoEditActivity.this.scenes);
                        return list;
                    }
                });
                VideoEditActivity.this.subtitleFragment.setMenuLayout(VideoEditActivity.this.$(R.id.rlEditorMenuAndSubLayout));
                VideoEditActivity.this.subtitleFragment.refresh();
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.subtitleFragment, false);
                VideoEditActivity.this.titleText.setText(R.string.subtitle);
                VideoEditActivity.this.isEditShown = false;
            }

            @Override
            public void onSticker() {
                VideoEditActivity.this.hideToolbar();
                VideoEditActivity.this.videoView.setAutoRepeat(false);
                VideoEditActivity.this.pausePlayback();
                if (VideoEditActivity.this.stickerFragment == null) {
                    VideoEditActivity.this.stickerFragment = StickerFragment.newInstance(VideoEditActivity.this.uiConfig.soundTypeUrl,
                            VideoEditActivity.this.uiConfig.stickerUrl, false, false);
                }
                VideoEditActivity.this.stickerFragment.setContainer(VideoEditActivity.this.fragmentContainer);
                VideoEditActivity.this.stickerFragment.refresh();
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.stickerFragment, false);
                VideoEditActivity.this.titleText.setText(R.string.sticker);
                VideoEditActivity.this.isEditShown = false;
            }

            @Override
            public void onOsd() {
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                VideoEditActivity.this.showOsd();
            }

            @Override
            public void onEffects() {
                VideoEditActivity.this.currentIndex = VideoEditActivity.this.getCurrentSceneIndex();
                VideoEditActivity.this.hideToolbar();
                VideoEditActivity.this.videoView.setAutoRepeat(false);
                if (VideoEditActivity.this.effectsFragment == null) {
                    String mResTypeUrl = VideoEditActivity.this.uiConfig.mResTypeUrl;
                    String effectUrl = VideoEditActivity.this.uiConfig.getEffectUrl();
                    VideoEditActivity.this.effectsFragment = EffectsFragment.newInstance(mResTypeUrl, effectUrl, false, false);
                }
                VideoEditActivity.this.insertedScenes.clear();
                VideoEditActivity.this.insertedScenes.addAll(VideoEditActivity.this.scenes);
                VideoEditActivity.this.hasRemovedScene = false;
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.effectsFragment, false);
                VideoEditActivity.this.isEditShown = false;
            }

            @Override
            public void onCollage() {
                VideoEditActivity.this.prepareCollage();
                View view = VideoEditActivity.this.$(R.id.edit_video_layout);
                // The switcher is made once. The collage container height is read from the layout
                // only when the fragment is first created.
                if (VideoEditActivity.this.fragmentSwitcher == null) {
                    VideoEditActivity.this.fragmentSwitcher = new FragmentSwitcher(view, VideoEditActivity.this.container,
                            VideoEditActivity.this.getSupportFragmentManager());
                }
                if (VideoEditActivity.this.collageFragment == null) {
                    VideoEditActivity.this.collageFragment = CollageFragment.newInstance(false, false);
                    VideoEditActivity.this.collageFragment.setContainerHeight(view.getHeight());
                }
                VideoEditActivity.this.collageFragment.resetState();
                VideoEditActivity.this.collageFragment.setContainer(VideoEditActivity.this.fragmentContainer);
                VideoEditActivity.this.collageFragment.setDragBorderLineView(VideoEditActivity.this.borderLineView);
                VideoEditActivity.this.collageFragment.setCallback(VideoEditActivity.this.collageCallback);
                VideoEditActivity.this.fragmentSwitcher.show(R.id.mixContainer, VideoEditActivity.this.collageFragment);
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.collageFragment, false);
                VideoEditActivity.this.isCollageMode = true;
            }

            @Override
            public void onCanvas() {
                VideoEditActivity.this.showCanvas(false);
            }

            @Override
            public void onCanvasAll() {
                VideoEditActivity.this.showCanvas(true);
            }

            @Override
            public void onWatermark() {
                VideoEditActivity.this.hideToolbar();
                VideoEditActivity.this.videoView.setAutoRepeat(false);
                VideoEditActivity.this.pausePlayback();
                if (VideoEditActivity.this.watermarkFragment == null) {
                    VideoEditActivity.this.watermarkFragment = new WatermarkFragment();
                }
                VideoEditActivity.this.watermarkFragment.setContainer(VideoEditActivity.this.fragmentContainer);
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.watermarkFragment, false);
                VideoEditActivity.this.isEditShown = false;
            }

            @Override
            public void onVolume() {
                // effectIndex turns on the stop-before-end rule in the position callback for this
                // scene.
                VideoEditActivity.this.effectIndex = VideoEditActivity.this.getCurrentSceneIndex();
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                VideoEditActivity.this.hideToolbar();
                if (VideoEditActivity.this.videoEditFragment != null) {
                    VideoEditActivity.this.volumeFragment = VolumeFragment.newInstance();
                }
                VideoEditActivity.this.volumeFragment.setClipMode(VideoEditActivity.this.videoEditFragment.isClipMode());
                VideoEditActivity.this.isEditShown = false;
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.volumeFragment, false);
            }

            @Override
            public void onVoiceOver() {
                VideoEditActivity.this.showVoiceOver(false);
            }

            @Override
            public void onBeauty() {
                if (VideoEditActivity.this.editingScene == null) {
                    VideoEditActivity.this.editingScene = VideoEditActivity.this.getScene();
                }
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                if (VideoEditActivity.this.beautyFragment == null) {
                    VideoEditActivity.this.beautyFragment = BeautyFragment.newInstance();
                }
                MediaObject media = VideoEditActivity.this.editingScene.getAllMedia().get(0);
                List<VisualFilterConfig> filters = media.getFilterList();
                VisualFilterConfig config = VideoEditActivity.this.draftManager.findFilter(filters, 65549);
                // The beauty entry is taken out of the list before the panel opens. Each change
                // removes it again and adds a fresh one, so the list never holds two beauty
                // entries.
                if (filters != null) {
                    filters.remove(config);
                }
                VideoEditActivity.this.beautyFragment.setConfig(config);
                VideoEditActivity.this.beautyFragment.setListener(new BeautyFragment.Listener() {
                    @Override
                    public void onBeautyChanged(VisualFilterConfig.SkinBeauty beauty) {
                        MediaObject object = VideoEditActivity.this.editingScene.getAllMedia().get(0);
                        List<VisualFilterConfig> filterList = object.getFilterList();
                        VisualFilterConfig beautyConfig = VideoEditActivity.this.draftManager.findFilter(filterList, 65549);
                        if (filterList != null) {
                            filterList.remove(beautyConfig);
                        }
                        try {
                            object.changeFilterList(VideoEditActivity.this.draftManager.applyBeauty(beauty, filterList));
                        } catch (InvalidArgumentException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSure(boolean applyAll, VisualFilterConfig.SkinBeauty beauty) {
                        if (applyAll) {
                            // applyAll hands the beauty to every scene. Otherwise it is stored on
                            // this media's VideoOb parameters, which are created if missing. A
                            // media without a VideoOb tag keeps only its filter list.
                            VideoEditActivity.this.draftManager.applyBeautyToAll(VideoEditActivity.this.scenes, beauty);
                        } else if (media.getTag() instanceof VideoOb) {
                            VideoOb tag = (VideoOb) media.getTag();
                            IMediaParamImp mediaParamImp = tag.getMediaParamImp();
                            if (mediaParamImp == null) {
                                mediaParamImp = new IMediaParamImp();
                                tag.setMediaParamImp(mediaParamImp);
                            }
                            mediaParamImp.setBeauty(beauty);
                        }
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.reloadScenes();
                        VideoEditActivity.this.backToEditMenu();
                    }

                    @Override
                    public void onCancel(VisualFilterConfig.SkinBeauty beauty) {
                        if (media.getTag() instanceof VideoOb) {
                            VideoOb tag = (VideoOb) media.getTag();
                            try {
                                IMediaParamImp mediaParamImp = tag.getMediaParamImp();
                                if (mediaParamImp == null) {
                                    mediaParamImp = new IMediaParamImp();
                                    tag.setMediaParamImp(mediaParamImp);
                                }
                                mediaParamImp.setBeauty(beauty);
                                // Cancel reapplies the given beauty onto filters, the list
                                // captured when the panel opened.
                                media.changeFilterList(VideoEditActivity.this.draftManager.applyBeauty(beauty, filters));
                            } catch (InvalidArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.backToEditMenu();
                    }
                });
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.beautyFragment, false);
                VideoEditActivity.this.hideToolbar();
            }

            @Override
            public void onAudio() {
                VideoEditActivity.this.hideToolbar();
                VideoEditActivity.this.pausePlayback();
                if (VideoEditActivity.this.audioFragment == null) {
                    VideoEditActivity.this.audioFragment = AudioFragment.newInstance(false, false);
                    VideoEditActivity.this.audioFragment.setPreviewListener(VideoEditActivity.this.audioListener);
                }
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.audioFragment, false);
                VideoEditActivity.this.isEditShown = false;
            }

            @Override
            public void onMusicMany() {
                VideoEditActivity.this.hideToolbar();
                VideoEditActivity.this.showMusicMany();
            }

            @Override
            public void onVoiceOverAll() {
                VideoEditActivity.this.showVoiceOver(true);
            }

            @Override
            public void onSoundEffect() {
                VideoEditActivity.this.hideToolbar();
                VideoEditActivity.this.showSoundEffectFragment();
            }

            @Override
            public void onEnterSceneEdit() {
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.currentIndex = VideoEditActivity.this.getCurrentSceneIndex();
                VideoEditActivity.this.editingScene = VideoEditActivity.this.scenes.get(VideoEditActivity.this.currentIndex);
                for (Scene scene : VideoEditActivity.this.scenes) {
                    // Animations on the first media of every scene are cleared before the player
                    // is reloaded for scene editing.
                    VideoEditActivity.this.draftManager.setAnimation(scene.getAllMedia().get(0), 0, null);
                }
                VideoEditActivity.this.loadScenes(VideoEditActivity.this.virtualVideo);
                VideoEditActivity.this.thumbnailLine.setIndex(VideoEditActivity.this.currentIndex);
                VideoEditActivity.this.showSceneEditMenu();
                VideoEditActivity.this.addLayout.setVisibility(View.GONE);
            }

            @Override
            public void onTransition() {
                VideoEditActivity.this.hideToolbar();
                VideoEditActivity.this.showTransition();
            }

            @Override
            public String getProportionName() {
                return VideoEditActivity.this.draftManager.getProportionName(VideoEditActivity.this,
                        VideoEditActivity.this.getVideoInfo().getProportionAsp());
            }

            @Override
            public void onBackground() {
                VideoEditActivity.this.hideToolbar();
                VideoEditActivity.this.showBackground();
            }

            @Override
            public void onTrim() {
                // trimEndLimit starts at the current trim end. onRangeChanged then moves both
                // limits as the handles move.
                VideoEditActivity.this.trimEndLimit = VideoEditActivity.this.editingScene.getAllMedia().get(0).getTrimEnd();
                VideoEditActivity.this.isTrimming = true;
                Scene scene = VideoEditActivity.this.editingScene;
                // scene and sceneIndex are captured now, so the callbacks act on this scene even
                // if currentIndex changes while the panel is open.
                int sceneIndex = VideoEditActivity.this.currentIndex;
                MediaObject object = scene.getAllMedia().get(0);
                // The trim fragment edits a copy. The real media's range only changes in onSure.
                VideoEditActivity.this.mediaTrimFragment = MediaTrimFragment.newInstance(object.copy());
                VideoEditActivity.this.mediaTrimFragment.setListener(new MediaTrimFragment.Listener() {
                    @Override
                    public void onStartSeek() {
                        VideoEditActivity.this.pausePlayback();
                    }

                    @Override
                    public void onSeek(int progress) {
                        VideoEditActivity.this.seekTo(TimeUtils.msToSeconds(progress));
                    }

                    @Override
                    public void onCancel() {
                        VideoEditActivity.this.isTrimming = false;
                        // This maps the preview position back onto the timeline. With the scene
                        // starting at 10 s, trimStart 2 and the preview at 3 s, savedPosition
                        // becomes 11 s.
                        VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition()
                                + VideoEditActivity.this.getSceneStart(sceneIndex) - scene.getAllMedia().get(0).getTrimStart();
                        VideoEditActivity.this.reloadScenes();
                        VideoEditActivity.this.backToEditMenu();
                    }

                    @Override
                    public void onSure(float start, float end) {
                        VideoEditActivity.this.isTrimming = false;
                        scene.getAllMedia().get(0).setTimeRange(start, end);
                        // This uses the new start. With the scene at 10 s, a new start of 1.5 and
                        // the preview at 3 s, savedPosition becomes 11.5 s.
                        VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition()
                                + VideoEditActivity.this.getSceneStart(sceneIndex) - start;
                        VideoEditActivity.this.reloadScenes();
                        VideoEditActivity.this.backToEditMenu();
                    }

                    @Override
                    public void onRangeChanged(float start, float end) {
                        VideoEditActivity.this.trimEndLimit = end;
                        VideoEditActivity.this.trimStartLimit = start;
                    }
                });
                // The player is stopped and emptied, then rebuilt with only this media at its full
                // length, so the handles can reach past the current cut.
                VideoEditActivity.this.videoView.stop();
                VideoEditActivity.this.virtualVideo.reset();
                // Preview the whole source media while trimming
                MediaObject fullMedia = object.copy();
                float trimStart = fullMedia.getTrimStart();
                fullMedia.setTimeRange(0.0F, fullMedia.getIntrinsicDuration());
                Scene previewScene = VirtualVideo.createScene();
                int backgroundColor = VideoEditActivity.this.editingScene.getBackgroundColor();
                // Integer.MIN_VALUE marks a scene with no background color; in that case the
                // background media is copied instead.
                if (Integer.MIN_VALUE != backgroundColor) {
                    previewScene.setBackground(backgroundColor);
                } else {
                    previewScene.setBackground(VideoEditActivity.this.editingScene.getBackground());
                }
                previewScene.addMedia(fullMedia);
                VideoEditActivity.this.virtualVideo.addScene(previewScene);
                VideoEditActivity.this.videoView.setPreviewAspectRatio(0.0F);
                try {
                    VideoEditActivity.this.virtualVideo.build(VideoEditActivity.this.videoView);
                } catch (InvalidStateException e) {
                    e.printStackTrace();
                }
                // The full-length preview starts at the old trim start, where the kept part
                // begins.
                VideoEditActivity.this.seekTo(trimStart);
                VideoEditActivity.this.hideToolbar();
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.mediaTrimFragment, false);
            }

            @Override
            public void onSceneClick() {
                VideoEditActivity.this.editingScene = VideoEditActivity.this.getScene();
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                if (VideoEditActivity.this.stopIfPlaying()) {
                    VideoEditActivity.this.bottomLabel.setImageResource(R.drawable.vepub_btn_edit_play);
                }
            }

            @Override
            public void onSpeed() {
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.currentIndex = VideoEditActivity.this.getCurrentSceneIndex();
                VideoEditActivity.this.isSpeedUpdated = true;
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                VideoEditActivity.this.currentMedia = VideoEditActivity.this.getScene().getAllMedia().get(0);
                if (VideoEditActivity.this.speedFragment == null) {
                    VideoEditActivity.this.speedFragment = SpeedFragment.newInstance();
                }
                VideoEditActivity.this.speedFragment.setSpeed(VideoEditActivity.this.currentMedia.getSpeed());
                VideoEditActivity.this.speedFragment.setListener(new SpeedFragment.Listener() {
                    @Override
                    public void onSure(float value) {
                        // pausePlayback runs while isSpeedUpdated is false. The flag is set back
                        // before the new speed is applied.
                        VideoEditActivity.this.isSpeedUpdated = false;
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.isSpeedUpdated = true;
                        VideoEditActivity.this.currentMedia.setSpeed(value);
                        VideoEditActivity.this.backToEditMenu();
                        VideoEditActivity.this.reloadScenes();
                        // After a reload at the new speed, the scene may end before the saved
                        // position. In that case the playhead goes 50 ms before the new end so it
                        // stays inside this scene. For example, an end of 4000 ms with a saved 5.0
                        // s seeks to 3950.
                        int end = VideoEditActivity.this.getSegmentRange(VideoEditActivity.this.currentIndex)[1];
                        if (VideoEditActivity.this.savedPosition * 1000.0F > end) {
                            end -= 50;
                            VideoEditActivity.this.seekToTime(end);
                            VideoEditActivity.this.timeScrollView.setProgress(end);
                        }
                    }

                    @Override
                    public void onSpeedChanged(float value, boolean apply) {
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.isSpeedUpdated = true;
                        VideoEditActivity.this.currentMedia.setSpeed(value);
                        if (apply) {
                            // The snap position is read from the player before the reload rebuilds
                            // it. A negative result leaves the playhead where the reload puts it.
                            int position = VideoEditActivity.this.computeSnapPosition(
                                    TimeUtils.secondsToMs(VideoEditActivity.this.videoView.getCurrentPosition()),
                                    VideoEditActivity.this.thumbnailLine.getIndex());
                            VideoEditActivity.this.reloadScenes();
                            if (position >= 0) {
                                VideoEditActivity.this.seekToTime(position);
                            }
                        }
                    }

                    @Override
                    public void onCancel(float value) {
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.isSpeedUpdated = false;
                        VideoEditActivity.this.currentMedia.setSpeed(value);
                        VideoEditActivity.this.backToEditMenu();
                        VideoEditActivity.this.reloadScenes();
                        int end = VideoEditActivity.this.getSegmentRange(VideoEditActivity.this.currentIndex)[1];
                        if (VideoEditActivity.this.savedPosition * 1000.0F > end) {
                            end -= 50;
                            VideoEditActivity.this.seekToTime(end);
                            VideoEditActivity.this.timeScrollView.setProgress(end);
                        }
                    }
                });
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.speedFragment, false);
            }
        };
        audioListener = new AudioFragment.PreviewListener() {
            @Override
            public void onPreview() {
                VideoEditActivity.this.showSoundEffectFragment();
            }
        };
        aspectMode = 2;
    }
}
