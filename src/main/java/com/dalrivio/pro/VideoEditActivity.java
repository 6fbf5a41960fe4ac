package com.dalrivio.pro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.alvaza.AlvaZa;
import com.alvaza.Music;
import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.ui.ExtTextView;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.BlendParameters;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.Scene;
import com.alvaza.models.Transition;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.utils.Log;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.pro.api.SdkEntry;
import com.dalrivio.pro.api.VEAPI;
import com.dalrivio.pro.export.DraftExporter;
import com.dalrivio.pro.fragment.VideoEditFragment;
import com.dalrivio.pro.helper.VideoLoader;
import com.dalrivio.pro.scene.SceneEditor;
import com.dalrivio.publik.BaseExportActivity;
import com.dalrivio.publik.CoverActivity;
import com.dalrivio.publik.CropRotateMirrorActivity;
import com.dalrivio.publik.EditorCallback;
import com.dalrivio.publik.EditorCallback2;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.ExtPhotoActivity;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.SortMediaActivity;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.TrimMediaActivity;
import com.dalrivio.publik.cache.DownloadCache;
import com.dalrivio.publik.cache.DraftDbManager;
import com.dalrivio.publik.cache.EffectRepository;
import com.dalrivio.publik.cache.FontManager;
import com.dalrivio.publik.cache.MoreMusicPicker;
import com.dalrivio.publik.cache.MusicSource;
import com.dalrivio.publik.cache.PlaybackCache;
import com.dalrivio.publik.cache.StickerManager;
import com.dalrivio.publik.crop.model.CropParams;
import com.dalrivio.publik.edit.crop.CropApplier;
import com.dalrivio.publik.filtersort.ProportionModel;
import com.dalrivio.publik.fragment.AlphaFragment;
import com.dalrivio.publik.fragment.AnimFragment;
import com.dalrivio.publik.fragment.AudioFragment;
import com.dalrivio.publik.fragment.AudioInfo;
import com.dalrivio.publik.fragment.BackgroundNewFragment;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.fragment.BeautyFragment;
import com.dalrivio.publik.fragment.ClipeditVolumeFragment;
import com.dalrivio.publik.fragment.CollageFragment;
import com.dalrivio.publik.fragment.CutoutFragment;
import com.dalrivio.publik.fragment.DurationFragment;
import com.dalrivio.publik.fragment.EffectFreezeFragment;
import com.dalrivio.publik.fragment.EffectsFragment;
import com.dalrivio.publik.fragment.FilterConfigFragment;
import com.dalrivio.publik.fragment.FilterFragmentLookup;
import com.dalrivio.publik.fragment.GraffitiFragment;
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
import com.dalrivio.publik.fragment.ProportionFragment;
import com.dalrivio.publik.fragment.SoundFragment;
import com.dalrivio.publik.fragment.SpeedFragment;
import com.dalrivio.publik.fragment.StickerFragment;
import com.dalrivio.publik.fragment.SubtitleFragment;
import com.dalrivio.publik.fragment.TransitionFragment;
import com.dalrivio.publik.fragment.VolumeFragment;
import com.dalrivio.publik.fragment.WatermarkFragment;
import com.dalrivio.publik.fragment.callback.IndexListener;
import com.dalrivio.publik.fragment.callback.UpdateListener;
import com.dalrivio.publik.listener.ActionListener;
import com.dalrivio.publik.listener.EditorListener;
import com.dalrivio.publik.listener.EffectEditorCallback;
import com.dalrivio.publik.listener.EffectSelectionListener;
import com.dalrivio.publik.listener.FragmentSwitchListener;
import com.dalrivio.publik.listener.IndexProvider;
import com.dalrivio.publik.listener.PlaybackListener;
import com.dalrivio.publik.listener.ProgressListener;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.listener.TimelineListener;
import com.dalrivio.publik.listener.VideoHandleListener;
import com.dalrivio.publik.manager.AudioEffectManager;
import com.dalrivio.publik.manager.ResourceCache;
import com.dalrivio.publik.manager.StickerStyleManager;
import com.dalrivio.publik.media.MediaCopyUtils;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.EffectData;
import com.dalrivio.publik.model.ExtPicInfo;
import com.dalrivio.publik.model.ExtSceneParam;
import com.dalrivio.publik.model.MediaCoverInfo;
import com.dalrivio.publik.model.RCInfo;
import com.dalrivio.publik.model.ShortVideoInfoImp;
import com.dalrivio.publik.model.SoundInfo;
import com.dalrivio.publik.model.StickerInfo;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.model.VideoObjectPack;
import com.dalrivio.publik.model.WordInfo;
import com.dalrivio.publik.ui.ColorpickerView;
import com.dalrivio.publik.ui.DragBorderLineView;
import com.sr.uisdk.ui.PaintView;
import com.dalrivio.publik.ui.ProgressView;
import com.dalrivio.publik.ui.edit.EditZoomRelativeLayout;
import com.dalrivio.publik.ui.edit.ThumbNailLineGrop;
import com.dalrivio.publik.ui.widgets.TimeHorizontalScrollView;
import com.dalrivio.publik.utils.CollageUtils;
import com.dalrivio.publik.utils.CommonStyleUtils;
import com.dalrivio.publik.utils.DataCache;
import com.dalrivio.publik.utils.DeviceUtils;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.DisplayConfig;
import com.dalrivio.publik.utils.EditParams;
import com.dalrivio.publik.utils.EditorConfig;
import com.dalrivio.publik.utils.ExportTask;
import com.dalrivio.publik.utils.FeatureUtils;
import com.dalrivio.publik.utils.FilterStateHolder;
import com.dalrivio.publik.utils.FragmentSwitcher;
import com.dalrivio.publik.utils.GraffitiListHolder;
import com.dalrivio.publik.utils.IMediaParamImp;
import com.dalrivio.publik.utils.ParcelUtils;
import com.dalrivio.publik.utils.PlaybackConfig;
import com.dalrivio.publik.utils.PlaybackStopper;
import com.dalrivio.publik.utils.SceneUtils;
import com.dalrivio.publik.utils.SoundMixer;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.ToningController;
import com.dalrivio.publik.utils.VideoEffectUtils;
import com.dalrivio.publik.utils.VideoReverser;
import com.dalrivio.publik.utils.cache.BitmapCache;
import com.dalrivio.publik.widgets.TimelineScrollListener;
import com.dalrivio.publik.widgets.TimelineTouchListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Main editing screen. It owns the scene list and the player, and it hosts every editing panel
 * through the interfaces it implements. The anonymous Handlers built in the constructor hold a
 * reference to this activity, which the HandlerLeak suppression covers.
 *
 * Main editing screen. It owns the scene list, the preview player and the menu fragments, and
 * keeps the duration in sync across the player, timeline, seek bar and stored short-video info.
 *
 * 视频编辑主界面
 *
 * 编辑componet
 *
 * 主界面，显示时间线，视频，编辑功能按钮
 */
@SuppressLint("HandlerLeak")
public class VideoEditActivity extends BaseExportActivity implements
        VideoEditFragment.Listener, EditorCallback2, EditorHost, IndexListener, EffectEditorCallback,
        IndexProvider, SceneProvider, EditorConfig, VideoEditFragment.Callback, PlaybackListener,
        VideoEditFragment.EditCallback, TimelineListener, EditorListener, EditorCallback, VideoHandleListener,
        VideoEditFragment.EditHost, ProgressListener {
    /**
     * Panel fragments are mostly created the first time their menu item is used and reused
     * afterwards; the clip volume, trim and some beauty and volume paths build a new instance on
     * every open instead. onDestroy sets many of these fields back to null.
     */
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
    /**
     * The scrubbing strip above the timeline. updatePosition, seekToPosition and
     * onTimelineScrolled keep its progress in milliseconds, and progressListener seeks the player
     * when the user drags it.
     */
    private ProgressView progressView;
    /**
     * Plays virtualVideo. It is null once onDestroy has run, which is why play, pausePlayback,
     * isPlaying and seekTo check it first. The position and duration it reports are in seconds, so
     * callers convert to milliseconds for the timeline.
     */
    private VirtualVideoView videoView;
    /**
     * The composed project the preview plays. rebuildVideo resets it and loads scenes, effects,
     * captions, collages and music into it again. initPlayerViews also stores it in mVirtualVideo,
     * so both fields name the same object.
     */
    private VirtualVideo virtualVideo;
    /**
     * The draft being edited, taken from VEAPI in onCreate; a null value ends the activity there.
     * initData reads scenes, effects, collages, proportion and duration from it, and the confirm
     * paths write changes into VEAPI's copy before calling syncDraftToDb.
     */
    private ShortVideoInfoImp shortVideoInfo;
    // fragment
    /**
     * 编辑控件 底部menu frag
     */
    private VideoEditFragment videoEditFragment;
    private DragBorderLineView borderLineView;
    private FrameLayout collageContainer;
    /**
     * The media the open sub-panel edits. Collage selection and the main speed action set it, and
     * the listeners built for those panels read it on every control change, so it has to be set
     * before such a panel is shown.
     */
    private MediaObject currentMedia;
    private PreviewMenuFragment previewMenuFragment;
    private FilterConfigFragment filterConfigFragment;
    private AlphaFragment alphaFragment;
    private MixedModeFragment mixedModeFragment;
    private SpeedFragment speedFragment;
    private FrameLayout fragmentContainer;
    private ViewGroup container;
    private ViewGroup secondaryContainer;
    /**
     * Main-looper handler made by createMessageHandler. Rebuilds, draft-saved results,
     * return-to-menu requests and full-screen switching all go through it, so they run on a later
     * pass of the looper, after the callback that posted them has returned.
     */
    private Handler handler;
    private ImageView bottomPlayButton;
    private boolean menuVisible;
    private LinearLayout addLayout;
    private ImageView playButton;
    private TextView timeText;
    private TextView durationText;
    private LinearLayout menuLayout;
    /**
     * Project length in milliseconds. initData, updateDuration (from the player),
     * applyScenesToVideo (sum of scene lengths), deleteCurrentScene and startExportTask (when it
     * is zero or less) each set it, and it caps seeks, music, the restart check in play and the
     * timeline width.
     */
    private int totalDuration;
    private FilterFragmentLookup lookupFragment;
    private SeekBar seekBar;
    private ThumbNailLineGrop thumbnailLine;
    private TimeHorizontalScrollView timeScrollView;
    private MediaTrimFragment mediaTrimFragment;
    private KadianFragment kadianFragment;
    private AnimFragment animFragment;
    private DurationFragment durationFragment;
    /**
     * The scene the current main-menu action works on. Several actions fill it from getScene only
     * when it is null, so it can still hold a scene chosen earlier; onReplace sets it back to null
     * after launching the picker, and the animation panel replaces it with its result.
     */
    private Scene editingScene;
    private VirtualVideo kadianVideo;
    private CropParams cropParams;
    private MaskFragment maskFragment;
    private ExtTextView maskTipView;
    /**
     * Built on demand by getExportVirtualVideo from the scenes. The freeze panel paths set it to
     * null whenever they change the scene list, so the next call builds it again;
     * releaseCachedVideo releases it on finish.
     */
    private VirtualVideo cachedVirtualVideo;
    /**
     * Timeline effects that applyScenesToVideo clips to the project length and loads. setEffects,
     * insertEffects and updateEffects put the caller's list in place rather than copying it, so
     * later changes to that list reach this field.
     */
    private ArrayList<EffectInfo> effectInfos;
    private PreviewFrameLayout previewFrame;
    /**
     * Seconds counterpart of currentPosition, set together with it.
     * Holds the playback position saved in onPause. onResume sets it to -1 once used.
     */
    private float currentSeconds;
    private boolean isFullScreen;
    private ExtButton leftButton;
    private ExtButton rightButton;
    private TextView titleText;
    private TextView subTitleText;
    /**
     * Request codes for the activities started from here. REQUEST_ADD_MEDIA and REQUEST_ADD_SINGLE
     * both hold 1. onActivityResult tests REQUEST_COVER before the result check and the crop,
     * trim, replace, ext-photo and sort codes only under RESULT_OK, so a cancelled screen of those
     * kinds changes nothing.
     */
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
    /**
     * MSG_PAUSE and MSG_ANIM_PAUSE both hold 23, so the pause the animation preview schedules on
     * delayHandler is handled by its MSG_PAUSE branch. On the main handler the same value 23 only
     * hides bottomLabel.
     */
    private final int MSG_REFRESH;
    private final int MSG_PAUSE;
    private final int MSG_WATERMARK;
    private final int MSG_ANIM_PAUSE;
    private final int MSG_BUILD;
    /**
     * The SceneEditor that does scene ranges, filters, splits and the draft export. The
     * constructor stores the same object in sceneEditor, so calls under either name act on one
     * instance.
     */
    private SceneEditor draftManager;
    /**
     * The project's ordered scenes. Scene i starts at the sum of the lengths before it
     * (getDurationBefore) and getSegmentRange gives its range in milliseconds. The REQUEST_SORT
     * result puts a whole new list in this field, so references taken earlier no longer follow the
     * project.
     */
    private List<Scene> scenes;
    /**
     * Snapshot of the scene list taken when the freeze panel opens; backupEffects below holds the
     * effects collected from those scenes at the same moment.
     */
    private List<Scene> backupScenes;
    private ArrayList<EffectInfo> backupEffects;
    /**
     * Set while the freeze panel is open, and by onPause to record whether the player was running.
     * While it is true the position callback does not send clip-mode playback back to the scene
     * start; onResume reads it to decide whether to play again.
     */
    private boolean isScrubbing;
    /**
     * Player listeners keyed by their hashCode. registerListener appends and unregisterListener
     * removes under the same key, so two listeners with equal hash codes occupy one slot and the
     * later one wins.
     */
    private SparseArray<EditorHost.PlayerListener> listeners;
    private boolean isEditShown;
    /**
     * True until a prepare sets the preview aspect from the video size. onPreviewSeek sets it true
     * again, so the prepare after a proportion change sets the aspect once more.
     */
    private boolean firstPrepare;
    /**
     * Width over height of the prepared video, set by setPreviewAspect; handleEditResult passes it
     * when it adjusts the ratio of cropped media and backgrounds.
     */
    private float aspectRatio;
    private boolean needRebuild;
    private int lastProgress;
    /**
     * Copy of the scene list made when the effects or freeze panel opens. If that panel removed or
     * inserted scenes (hasRemovedScene) and the user backs out, onBackPressed restores scenes from
     * this copy.
     */
    private ArrayList<Scene> insertedScenes;
    /**
     * Last known play position in milliseconds. MSG_REFRESH seeks back to it after a rebuild, play
     * resets it to 0 near the end, and the scroll and touch listeners keep it equal to the
     * timeline position.
     */
    private int currentPosition;
    private boolean hasEdited;
    private ExportConfiguration exportConfig;
    private UIConfiguration uiConfig;
    private EditParams audioConfig;
    private int onlyAlbumMode;
    /**
     * Holds 1 while the collage filter panel is open. changeFilterLookup then sends filters to the
     * collage media, and onEditCancel restores filterBackup. hideMenuFragment and deselecting a
     * collage media set it back to 0.
     */
    private int editMode;
    private int selectedTransition;
    /**
     * True while the main trim panel is open. Together with trimStartLimit and trimEndLimit, both
     * in milliseconds, it makes the position callback pause and jump back to the start once
     * playback passes the end.
     */
    private boolean isTrimming;
    private float trimEndLimit;
    private float trimStartLimit;
    /**
     * When false, onPlayerPrepared returns at once. onDragEnd clears it before building a one-clip
     * preview; resetPlaybackState and onSelectTransition set it again.
     */
    private boolean isPlayerReady;
    private float speed;
    private boolean musicChanged;
    private float musicFactor;
    private boolean soundEnabled;
    private int musicFilterType;
    private boolean autoRepeat;
    private boolean loading;
    /**
     * Length in milliseconds of the transition being previewed, at least 1500 after
     * applyTransitions. seekToPendingPosition starts playback half of it before the scene end and
     * lets it run for this long plus SEEK_ANIM_DURATION.
     */
    private int animationOffset;
    private View.OnClickListener previewClickListener;
    private boolean exporting;
    private List<VisualFilterConfig> filterBackup;
    private int lastSceneIndex;
    /**
     * Scene whose range playback is kept inside while a volume or sound-effect panel is open; -1
     * when none. onEditCancel, onEditSure and the back handlers for those panels reset it to -1.
     */
    private int effectIndex;
    /**
     * Index of the scene the animation panel edits; set when the panel opens and reset to -1 by
     * its onSure and onApply.
     */
    private int animatedSceneIndex;
    /**
     * Set by applyTransitions. seekToPendingPosition then plays across the edited transition and
     * clears it.
     */
    private boolean hasPendingSeek;
    /**
     * Set by onCopy. The next prepare moves the cursor to the scene after the inserted copy and
     * then leaves scene selection.
     */
    private boolean isAddingScene;
    /**
     * Marks speed edits, and is also set by each zoom step; the zoom end handler reads it to
     * decide whether long moves on the thumbnail line are enabled again.
     */
    private boolean isSpeedUpdated;
    private final int REQUEST_COVER;
    private CollageFragment.EditCallback collageCallback;
    private UpdateListener osdListener;
    /**
     * True from opening the collage panel until finishCollageEdit.
     */
    private boolean isCollageMode;
    private List<CaptionLiteObject> captionObjects;
    private boolean featureEnabled;
    private boolean editorStarted;
    /**
     * When true, cancelling the adjust panel asks for confirmation first. The constructor sets it
     * false and nothing shown sets it true.
     */
    private boolean confirmOnQuit;
    private int minApiLevel;
    private boolean previewStarted;
    private int lastScrollX;
    private int lastScrollY;
    private boolean isSeeking;
    /**
     * Player position in seconds saved before a main-menu action, used to seek back after the
     * action has changed the scene; the trim panel instead computes it from the player position
     * and the scene offset.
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
     * The constructor only stores codes and defaults and builds the listener objects; none of it
     * touches a view. initViews and initTimeline attach these listeners later, and each one
     * dereferences fields those methods assign, so the listeners rely on initViews having run.
     */
    public VideoEditActivity() {
        REQUEST_ADD_MEDIA = 1;
        REQUEST_EXT_PHOTO = 12;
        REQUEST_SORT = 13;
        REQUEST_COLLAGE_CROP = 2003;
        REQUEST_CROP = 1003;
        REQUEST_TRIM = 1005;
        REQUEST_REPLACE = 1006;
        REQUEST_ADD_SINGLE = 1;
        REQUEST_MUSIC = 55;
        REQUEST_MUSIC_MANY = 56;
        REQUEST_SOUND = 58;
        REQUEST_MV = 7;
        MSG_REFRESH = 22;
        MSG_PAUSE = 23;
        MSG_WATERMARK = 24;
        MSG_ANIM_PAUSE = 23;
        MSG_BUILD = 30;
        // The other pieces' names for the same codes, and their defaults.
        msgRefresh = 22;
        msgProgress = 23;
        msgSeek = 23;
        msgPrepare = 30;
        msgReset = 55;
        requestCodeFirst = 1;
        requestCodeSecond = 12;
        requestCodeThird = 13;
        requestCodeFourth = 2003;
        requestCodeFifth = 1003;
        // The input size defaults to 1280 by 720, the default duration to 3000, and speed and
        // frame rate to 1 and 30.
        inputWidth = 1280;
        inputHeight = 720;
        defaultDuration = 3000;
        defaultSpeed = 1;
        defaultFrameRate = 30;
        draftManager = new SceneEditor();
        sceneEditor = draftManager;
        // The scene list starts empty; initData fills it from the draft and ends the activity when
        // it stays empty.
        scenes = new ArrayList<>();
        backupScenes = new ArrayList<>();
        backupEffects = new ArrayList<>();
        isScrubbing = false;
        listeners = new SparseArray<>();
        // The main edit menu is the first panel shown, so isEditShown starts true.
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
        // Starts true so the very first prepare is handled in full.
        isPlayerReady = true;
        speed = 1.0F;
        musicChanged = false;
        musicFactor = 0.0F;
        soundEnabled = true;
        // The stored sound-effect id is the ordinal of the normal music filter;
        // applyBackgroundMusic passes it to audioConfig before mixing.
        musicFilterType = MusicFilterType.MUSIC_FILTER_NORMAL.ordinal();
        autoRepeat = true;
        loading = false;
        animationOffset = 0;
        // A tap on the preview: while the editor menu layout is visible, the watermark panel is
        // told of the tap and MSG_WATERMARK is posted, which the main handler turns into
        // setFullscreen(true); while it is hidden, only the editor bar is hidden.
        previewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (VideoEditActivity.this.$(R.id.rlEditorMenuAndSubLayout).getVisibility() == View.VISIBLE) {
                    if (VideoEditActivity.this.watermarkFragment != null) {
                        VideoEditActivity.this.watermarkFragment.setPreviewClicked(true);
                    }
                    // Taps within 100 ms collapse into one MSG_WATERMARK message.
                    VideoEditActivity.this.handler.removeMessages(VideoEditActivity.this.MSG_WATERMARK);
                    VideoEditActivity.this.handler.sendEmptyMessageDelayed(VideoEditActivity.this.MSG_WATERMARK, 100L);
                } else {
                    VideoEditActivity.this.setEditorBarVisible(false);
                }
            }
        };
        exporting = false;
        // Replaced by the draft's collage list in initData.
        collageInfos = new ArrayList<>();
        filterBackup = new ArrayList<>();
        // -1 means no scene is selected; getCurrentSceneIndex then looks up the scene under the
        // cursor.
        currentIndex = -1;
        lastSceneIndex = -1;
        effectIndex = -1;
        animatedSceneIndex = -1;
        hasPendingSeek = false;
        isAddingScene = false;
        isSpeedUpdated = false;
        REQUEST_COVER = 615;
        // Callback from the collage panel. It keeps collageInfos and the timeline in step and asks
        // for a rebuild either at once or, when a fragment switcher exists, after the switcher
        // reports its change is complete.
        collageCallback = new CollageFragment.EditCallback() {
            // Finishing the collage reloads the list from the timeline at the cursor and inserts
            // each entry through CollageUtils before refreshing the view, so the rebuild sees the
            // final set; it then runs the cancel path for the checked menu item.
            @Override
            public void onFinish() {
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.collageInfos.clear();
                VideoEditActivity.this.collageInfos.addAll(Timeline.getInstance().getCollagesAtCursor());
                for (CollageInfo info : VideoEditActivity.this.collageInfos) {
                    CollageUtils.insertCollage(info);
                }
                VideoEditActivity.this.videoView.refresh();
                // With a switcher the rebuild is deferred to its completion callback; without one
                // it runs immediately.
                if (VideoEditActivity.this.fragmentSwitcher != null) {
                    VideoEditActivity.this.fragmentSwitcher.setCompletionListener(new FragmentSwitchListener.CompletionListener() {
                        @Override
                        public void onComplete() {
                            VideoEditActivity.this.rebuildVideo(false);
                        }
                    });
                } else {
                    VideoEditActivity.this.rebuildVideo(false);
                }
                VideoEditActivity.this.onEditCancel();
            }

            // Selecting a media only records it and tells the preview menu to lock for an image
            // and unlock for a video.
            @Override
            public void onMediaSelected(MediaObject object) {
                if (object != null) {
                    VideoEditActivity.this.currentMedia = object;
                    if (VideoEditActivity.this.previewMenuFragment != null) {
                        VideoEditActivity.this.previewMenuFragment.setLocked(
                                object.getMediaType() == MediaType.MEDIA_IMAGE_TYPE);
                    }
                }
            }

            // With selected true the per-media menu opens for object, and a null object is
            // ignored; with selected false the menu container is hidden and editMode goes back to
            // 0.
            @Override
            public void onEditMedia(MediaObject object, boolean selected) {
                if (selected) {
                    if (object == null) {
                        return;
                    }
                    VideoEditActivity.this.currentMedia = object;
                    // The menu fragment and its listener are built once and kept until closeMenu
                    // or onLeaveCollage clears the field, so later selections reuse both.
                    if (VideoEditActivity.this.previewMenuFragment == null) {
                        VideoEditActivity.this.previewMenuFragment = PreviewMenuFragment.newInstance();
                        VideoEditActivity.this.previewMenuFragment.setListener(new PreviewMenuFragment.PreviewMenuListener() {
                            // Hides the menu container, removes the menu fragment and clears the
                            // collage panel's selection.
                            private void closeMenu() {
                                VideoEditActivity.this.collageContainer.setVisibility(View.GONE);
                                VideoEditActivity.this.removeFragment(VideoEditActivity.this.previewMenuFragment);
                                // The field is cleared 200 ms after the removal rather than at
                                // once; during that window onBackPressed still finds the menu
                                // fragment.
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
                            public void onCancel() {
                                closeMenu();
                                VideoEditActivity.this.collageFragment.onMenuClosed();
                            }

                            // Toning works on copies: the fragment receives one copy, while the
                            // controller hands out the other, which onConfirm stores on the
                            // media's VideoOb tag. The media's stored parameters stay unchanged
                            // until confirm, although the preview filters change live.
                            @Override
                            public void onToning() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                // The tag may be a VideoOb or its parcel stored as a JSON string;
                                // parseVideoOb turns the string form into a VideoOb and passes
                                // anything else through.
                                Object tag = VideoEditActivity.this.parseVideoOb(VideoEditActivity.this.currentMedia.getTag());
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
                                IMediaParamImp copy = imp.copy();
                                if (VideoEditActivity.this.filterConfigFragment == null) {
                                    VideoEditActivity.this.filterConfigFragment = FilterConfigFragment.newInstance();
                                    VideoEditActivity.this.filterConfigFragment.setAllToningVisible(false);
                                }
                                VideoEditActivity.this.filterConfigFragment.setMediaParam(copy);
                                IMediaParamImp param = imp;
                                VideoEditActivity.this.filterConfigFragment.setController(new ToningController() {
                                    // The value argument is not read; the whole filter list is
                                    // rebuilt from param and applied to the media after pausing.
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

                                    // Reset applies the filter list built from param once more.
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
                                VideoEditActivity.this.filterConfigFragment.setListener(new FilterConfigFragment.ActionListener() {
                                    @Override
                                    public void onCancel() {
                                        VideoEditActivity.this.hideMenuFragment();
                                    }

                                    // A media whose tag is not a VideoOb gets a new one, and param
                                    // is stored on it before the panel closes.
                                    @Override
                                    public void onConfirm() {
                                        Object mediaTag = VideoEditActivity.this.currentMedia.getTag();
                                        VideoOb ob;
                                        if (mediaTag instanceof VideoOb) {
                                            ob = (VideoOb) mediaTag;
                                        } else {
                                            ob = new VideoOb(VideoEditActivity.this.currentMedia);
                                        }
                                        ob.setMediaParamImp(param);
                                        VideoEditActivity.this.currentMedia.setTag(ob);
                                        VideoEditActivity.this.hideMenuFragment();
                                    }
                                });
                                VideoEditActivity.this.showMenuFragment(VideoEditActivity.this.filterConfigFragment);
                            }

                            // The media's filter list is copied to filterBackup first, so
                            // onEditCancel can put it back while editMode is 1.
                            @Override
                            public void onFilter() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                VideoEditActivity.this.filterBackup.clear();
                                List<VisualFilterConfig> filterList = VideoEditActivity.this.currentMedia.getFilterList();
                                if (filterList != null) {
                                    VideoEditActivity.this.filterBackup.addAll(filterList);
                                }
                                // The lookup fragment is created once; its urls are set again on
                                // every open.
                                if (VideoEditActivity.this.lookupFragment == null) {
                                    VideoEditActivity.this.lookupFragment = FilterFragmentLookup.newInstance(
                                            VideoEditActivity.this.uiConfig.filterUrl, false);
                                }
                                VideoEditActivity.this.lookupFragment.setUrls(VideoEditActivity.this.uiConfig.mResTypeUrl,
                                        VideoEditActivity.this.uiConfig.filterUrl);
                                VideoEditActivity.this.showMenuFragment(VideoEditActivity.this.lookupFragment);
                                // editMode 1 makes changeFilterLookup send the chosen filter to
                                // the collage media.
                                VideoEditActivity.this.editMode = 1;
                            }

                            @Override
                            public void onEdit() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                // Crop works on a fresh MediaObject built from the path, so the
                                // crop screen does not see this media's current settings. The
                                // result returns under REQUEST_COLLAGE_CROP.
                                VideoEditActivity.this.cropParams = new CropParams();
                                Scene scene = VirtualVideo.createScene();
                                try {
                                    scene.addMedia(new MediaObject(VideoEditActivity.this.currentMedia.getMediaPath()));
                                } catch (InvalidArgumentException e) {
                                    e.printStackTrace();
                                }
                                CropRotateMirrorActivity.launch(VideoEditActivity.this, scene, VideoEditActivity.this.REQUEST_COLLAGE_CROP);
                            }

                            // Speed changes are applied live. Confirm and cancel both apply the
                            // value the fragment passes and close; every change clears the collage
                            // selection.
                            @Override
                            public void onSpeed() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                if (VideoEditActivity.this.speedFragment == null) {
                                    VideoEditActivity.this.speedFragment = SpeedFragment.newInstance();
                                }
                                VideoEditActivity.this.speedFragment.setSpeed(VideoEditActivity.this.currentMedia.getSpeed());
                                VideoEditActivity.this.speedFragment.setSpeedChangeListener(new SpeedFragment.SpeedChangeListener() {
                                    @Override
                                    public void onSpeedConfirmed(float value) {
                                        VideoEditActivity.this.currentMedia.setSpeed(value);
                                        VideoEditActivity.this.collageFragment.clearSelection();
                                        VideoEditActivity.this.hideMenuFragment();
                                    }

                                    // Only changes marked apply reach the media, which is then
                                    // refreshed.
                                    @Override
                                    public void onSpeedChanged(float value, boolean apply) {
                                        if (apply) {
                                            VideoEditActivity.this.currentMedia.setSpeed(value);
                                            VideoEditActivity.this.collageFragment.clearSelection();
                                            VideoEditActivity.this.currentMedia.refresh();
                                        }
                                    }

                                    @Override
                                    public void onSpeedCancelled(float value) {
                                        VideoEditActivity.this.currentMedia.setSpeed(value);
                                        VideoEditActivity.this.collageFragment.clearSelection();
                                        VideoEditActivity.this.hideMenuFragment();
                                    }
                                });
                                VideoEditActivity.this.showMenuFragment(VideoEditActivity.this.speedFragment);
                            }

                            // Trim works on a fresh media with the same range, sent under
                            // REQUEST_TRIM; the result returns to the collage through trimClip in
                            // onActivityResult.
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
                                // Media whose getIntrinsicDuration is below one second are refused
                                // with a toast, so a 0.8 s clip never opens the trim screen.
                                if (scene.getAllMedia().get(0).getIntrinsicDuration() < 1.0F) {
                                    VideoEditActivity.this.onToast(
                                            VideoEditActivity.this.getString(R.string.video_duration_too_short_to_trim,
                                            1.0F));
                                } else {
                                    TrimMediaActivity.start(VideoEditActivity.this, scene, VideoEditActivity.this.REQUEST_TRIM);
                                    VideoEditActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                                }
                            }

                            // A new volume fragment is made on every open, with the apply-to-all
                            // option hidden and seeded with the media's mix factor and both fades.
                            @Override
                            public void onVolume() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                VideoEditActivity.this.clipVolumeFragment = ClipeditVolumeFragment.newInstance();
                                VideoEditActivity.this.clipVolumeFragment.setHideApplyToAll(true);
                                VideoEditActivity.this.clipVolumeFragment.setValues(VideoEditActivity.this.currentMedia.getMixFactor(),
                                        VideoEditActivity.this.currentMedia.getAudioFadeIn(),
                                        VideoEditActivity.this.currentMedia.getAudioFadeOut());
                                VideoEditActivity.this.clipVolumeFragment.setVolumeListener(new ClipeditVolumeFragment.VolumeListener() {
                                    @Override
                                    public void onFadeFinished() {}

                                    @Override
                                    public void onFadeInChanged(float fadeIn) {
                                        VideoEditActivity.this.currentMedia.setAudioFadeIn(fadeIn);
                                    }

                                    @Override
                                    public void onConfirm(boolean applyAll, int volume, float fadeIn, float fadeOut) {
                                        VideoEditActivity.this.currentMedia.setMixFactor(volume);
                                        VideoEditActivity.this.currentMedia.setAudioFadeIn(fadeIn);
                                        VideoEditActivity.this.currentMedia.setAudioFadeOut(fadeOut);
                                        VideoEditActivity.this.hideMenuFragment();
                                    }

                                    @Override
                                    public void onVolumeChanged(int volume, boolean fromUser) {
                                        VideoEditActivity.this.currentMedia.setMixFactor(volume);
                                    }

                                    @Override
                                    public void onCancel(int volume, float fadeIn, float fadeOut) {
                                        VideoEditActivity.this.hideMenuFragment();
                                    }

                                    @Override
                                    public void onFadeOutChanged(float fadeOut) {
                                        VideoEditActivity.this.currentMedia.setAudioFadeOut(fadeOut);
                                    }
                                });
                                VideoEditActivity.this.showMenuFragment(VideoEditActivity.this.clipVolumeFragment);
                            }

                            // Rotate and both flips are done by the collage panel on its selected
                            // media after it has paused its own UI.
                            @Override
                            public void onRotate() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                VideoEditActivity.this.collageFragment.rotate();
                            }

                            @Override
                            public void onFlipHorizontal() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                VideoEditActivity.this.collageFragment.mirror();
                            }

                            @Override
                            public void onFlipVertical() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                VideoEditActivity.this.collageFragment.flip();
                            }

                            // Change applies the alpha and closes, preview only applies, and
                            // confirm applies and closes; the applyAll flag is not read.
                            @Override
                            public void onAlpha() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                if (VideoEditActivity.this.alphaFragment == null) {
                                    VideoEditActivity.this.alphaFragment = AlphaFragment.newInstance();
                                }
                                VideoEditActivity.this.alphaFragment.setCheckAllHidden(true);
                                VideoEditActivity.this.alphaFragment.setAlpha(VideoEditActivity.this.currentMedia.getAlpha());
                                VideoEditActivity.this.alphaFragment.setListener(new AlphaFragment.AlphaListener() {
                                    @Override
                                    public void onAlphaChanged(float alpha) {
                                        VideoEditActivity.this.currentMedia.setAlpha(alpha);
                                        VideoEditActivity.this.hideMenuFragment();
                                    }

                                    @Override
                                    public void onConfirm(float alpha, boolean applyAll) {
                                        VideoEditActivity.this.currentMedia.setAlpha(alpha);
                                        VideoEditActivity.this.hideMenuFragment();
                                    }

                                    @Override
                                    public void onAlphaPreview(float alpha) {
                                        VideoEditActivity.this.pausePlayback();
                                        VideoEditActivity.this.currentMedia.setAlpha(alpha);
                                    }
                                });
                                VideoEditActivity.this.showMenuFragment(VideoEditActivity.this.alphaFragment);
                            }

                            @Override
                            public void onDelete() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                VideoEditActivity.this.collageFragment.isRotatedVertical();
                                closeMenu();
                            }

                            @Override
                            public void onReplace() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                if (VideoEditActivity.this.currentMedia.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                                    // A replacement is asked for with 1 for a video and 2
                                    // otherwise, both under REQUEST_REPLACE.
                                    SelectMediaActivity.startSelect(VideoEditActivity.this, 1, false, VideoEditActivity.this.REQUEST_REPLACE);
                                } else {
                                    SelectMediaActivity.startSelect(VideoEditActivity.this, 2, false, VideoEditActivity.this.REQUEST_REPLACE);
                                }
                            }

                            // The fragment opens on the media's current blend. Revert applies the
                            // parameters it is given through onBlendPreview and then closes.
                            @Override
                            public void onMixedMode() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                if (VideoEditActivity.this.mixedModeFragment == null) {
                                    VideoEditActivity.this.mixedModeFragment = MixedModeFragment.newInstance();
                                }
                                VideoEditActivity.this.mixedModeFragment.setSelectedBlend(
                                        VideoEditActivity.this.currentMedia.getBlendParameters());
                                VideoEditActivity.this.mixedModeFragment.setOnMixedModeListener(new MixedModeFragment.OnMixedModeListener() {
                                    @Override
                                    public void onRevert(BlendParameters parameters) {
                                        onBlendPreview(parameters);
                                        VideoEditActivity.this.hideMenuFragment();
                                    }

                                    @Override
                                    public void onConfirm() {
                                        VideoEditActivity.this.hideMenuFragment();
                                    }

                                    @Override
                                    public void onBlendPreview(BlendParameters parameters) {
                                        VideoEditActivity.this.pausePlayback();
                                        VideoEditActivity.this.currentMedia.setBlendParameters(parameters);
                                        VideoEditActivity.this.currentMedia.refresh();
                                    }
                                });
                                VideoEditActivity.this.showMenuFragment(VideoEditActivity.this.mixedModeFragment);
                            }

                            @Override
                            public void onCutout() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                VideoEditActivity.this.showCutoutEditor();
                            }

                            // A new beauty fragment is made per open and seeded with the config in
                            // the media's filter list that carries the same id the main beauty
                            // action searches for; changes go through the collage panel's
                            // applyFilter.
                            @Override
                            public void onBeauty() {
                                VideoEditActivity.this.collageFragment.onPlayerPauseUI();
                                VideoEditActivity.this.beautyFragment = BeautyFragment.newInstance();
                                VideoEditActivity.this.beautyFragment.setSingleMode(true);
                                List<VisualFilterConfig> filterList = VideoEditActivity.this.currentMedia.getFilterList();
                                VisualFilterConfig config = VideoEditActivity.this.draftManager.findFilterById(filterList, 65549);
                                VideoEditActivity.this.beautyFragment.setConfig(config);
                                VideoEditActivity.this.beautyFragment.setListener(new BeautyFragment.Listener() {
                                    @Override
                                    public void onBeautyChanged(VisualFilterConfig.SkinBeauty beauty) {
                                        VideoEditActivity.this.pausePlayback();
                                        VideoEditActivity.this.collageFragment.applyFilter(beauty);
                                    }

                                    @Override
                                    public void onSure(boolean applyAll, VisualFilterConfig.SkinBeauty beauty) {
                                        VideoEditActivity.this.hideMenuFragment();
                                    }

                                    @Override
                                    public void onCancel(VisualFilterConfig.SkinBeauty beauty) {
                                        VideoEditActivity.this.collageFragment.applyFilter(beauty);
                                        VideoEditActivity.this.hideMenuFragment();
                                    }
                                });
                                VideoEditActivity.this.showMenuFragment(VideoEditActivity.this.beautyFragment);
                            }

                            // The mask fragment draws over fragmentContainer against the video
                            // view; both closing paths reopen the collage gallery.
                            @Override
                            public void onMask() {
                                if (VideoEditActivity.this.maskFragment == null) {
                                    VideoEditActivity.this.maskFragment = MaskFragment.newInstance();
                                }
                                VideoEditActivity.this.maskFragment.setMedia(VideoEditActivity.this.currentMedia,
                                        VideoEditActivity.this.videoView);
                                VideoEditActivity.this.maskFragment.setContainer(VideoEditActivity.this.fragmentContainer);
                                VideoEditActivity.this.maskTipView.setVisibility(View.VISIBLE);
                                VideoEditActivity.this.collageFragment.setupClickListeners();
                                VideoEditActivity.this.showMenuFragment(VideoEditActivity.this.maskFragment);
                                VideoEditActivity.this.maskFragment.setListener(new MaskFragment.Listener() {
                                    @Override
                                    public void onSure() {
                                        VideoEditActivity.this.hideMenuFragment();
                                        VideoEditActivity.this.collageFragment.openGallery();
                                    }

                                    @Override
                                    public void onMaskChanged(PointF center, float width, float height, float angle,
                                            float radius, float feather, float scale) {
                                        VideoEditActivity.this.pausePlayback();
                                    }

                                    @Override
                                    public void onCancel() {
                                        VideoEditActivity.this.hideMenuFragment();
                                        VideoEditActivity.this.collageFragment.openGallery();
                                    }
                                });
                            }
                        });
                    }
                    // The menu is put into the collage container with a fade-in each time a media
                    // is selected.
                    VideoEditActivity.this.previewMenuFragment.setLocked(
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

            // A null or empty list clears collageInfos; the list goes to the timeline as given,
            // the preview is rebuilt and the edit confirmed through onEditSure.
            @Override
            public void onCollagesUpdated(List<CollageInfo> list) {
                VideoEditActivity.this.collageInfos.clear();
                if (list != null && list.size() > 0) {
                    VideoEditActivity.this.collageInfos.addAll(list);
                }
                Timeline.getInstance().setCollages(list);
                if (VideoEditActivity.this.fragmentSwitcher != null) {
                    VideoEditActivity.this.fragmentSwitcher.setCompletionListener(new FragmentSwitchListener.CompletionListener() {
                        @Override
                        public void onComplete() {
                            VideoEditActivity.this.rebuildVideo(false);
                        }
                    });
                } else {
                    VideoEditActivity.this.rebuildVideo(false);
                }
                VideoEditActivity.this.onEditSure();
            }

            // The same steps as closeMenu, followed by telling the collage panel its menu closed.
            @Override
            public void onLeaveCollage() {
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

            // A replaced media is treated as a new selection when isReplaced is true and as a
            // deselection otherwise.
            @Override
            public void onMediaReplaced(MediaObject media, boolean isReplaced) {
                onEditMedia(media, isReplaced);
            }

            @Override
            public void onBackRequested() {
                onLeaveCollage();
            }
        };
        // OSD changes rebuild the whole preview.
        osdListener = new UpdateListener() {
            @Override
            public void onUpdate() {
                VideoEditActivity.this.rebuildVideo(false);
            }
        };
        isCollageMode = false;
        captionObjects = new ArrayList<>();
        // captionList and captionObjects name one list; loadCaptionList refills it from the
        // finished stickers on the timeline.
        captionList = captionObjects;
        featureEnabled = FeatureUtils.isEnabled();
        editorStarted = false;
        confirmOnQuit = false;
        minApiLevel = 21;
        // Only MSG_PAUSE triggers a pause here. Returning false lets the Handler's own
        // handleMessage run as well.
        delayHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == VideoEditActivity.this.MSG_PAUSE) {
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
        // Player callbacks. The position callback applies range rules before updating the
        // displays; prepare finishes the loading state and restores the cursor after a rebuild.
        playerListener = new PlayerControl.PlayerListener() {
            // Pushes one millisecond position to every display: the field, progress strip, seek
            // bar, seconds field, both time labels, registered listeners, the timeline scroll and,
            // when open, the trim panel.
            private void updatePosition(int position) {
                VideoEditActivity.this.currentPosition = position;
                VideoEditActivity.this.progressView.setProgress(position);
                VideoEditActivity.this.seekBar.setProgress(position);
                VideoEditActivity.this.currentSeconds = TimeUtils.msToSeconds(position);
                String time = VideoEditActivity.this.getTime(position);
                VideoEditActivity.this.timeText.setText(time);
                VideoEditActivity.this.curTimeText.setText(time);
                VideoEditActivity.this.notifyListenersTime(position);
                VideoEditActivity.this.scrollToPosition(position);
                if (VideoEditActivity.this.mediaTrimFragment != null) {
                    VideoEditActivity.this.mediaTrimFragment.setPreviewProgress(position);
                }
            }

            // The position arrives in seconds. The checks run in order and the first one that
            // moves the player returns: the trim end, the end of effectIndex's scene, the end of
            // the selected scene in clip mode, and then the speed snap, which changes the time and
            // carries on.
            @Override
            public void onGetCurrentPosition(float position) {
                // Keep playback inside the trimmed range
                if (VideoEditActivity.this.isTrimming && VideoEditActivity.this.trimEndLimit != 0.0F
                        && position * 1000.0F > VideoEditActivity.this.trimEndLimit) {
                    VideoEditActivity.this.pausePlayback();
                    VideoEditActivity.this.seekToTime((int) VideoEditActivity.this.trimStartLimit);
                    return;
                }
                // While a scene is held, playback that comes within 0.1 s of its end pauses and
                // jumps to getFadeOffset. For the range 4000 to 8000 ms the jump fires at 7.9 s
                // and lands at 4000 + min(200, 1000) = 4200 ms.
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
                // In clip mode, outside trimming and scrubbing, reaching the selected scene's end
                // pauses and returns to its start, and the timeline is scrolled there too.
                int[] range = VideoEditActivity.this.getSegmentRange(VideoEditActivity.this.currentIndex);
                if (1000.0F * position >= range[1] && VideoEditActivity.this.videoEditFragment.isClipMode()
                        && !VideoEditActivity.this.isTrimming && !VideoEditActivity.this.isScrubbing) {
                    VideoEditActivity.this.pausePlayback();
                    VideoEditActivity.this.seekToTime(range[0]);
                    VideoEditActivity.this.timeScrollView.setProgress(range[0]);
                    return;
                }
                int time = TimeUtils.secondsToMs(position);
                // With the speed panel open, computeSnapPosition is asked about the time; the
                // player is pulled back only when the snapped time is earlier, and a later snap is
                // ignored here.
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
                    VideoEditActivity.this.audioFragment.onPreviewProgress(time);
                }
                updatePosition(time);
            }

            // At the end of playback every listener releases its effects, both play buttons show
            // play, and the scene found at totalDuration becomes current, which also refreshes the
            // edit menu.
            @Override
            public void onPlayerCompletion() {
                VideoEditActivity.this.releaseEffects();
                VideoEditActivity.this.backgroundImage.setImageResource(R.drawable.vepub_btn_edit_play);
                VideoEditActivity.this.bottomPlayButton.setImageResource(R.drawable.vepub_btn_edit_play);
                VideoEditActivity.this.setCurrentIndex(VideoEditActivity.this.sceneEditor.findSceneIndexAt(
                        VideoEditActivity.this.scenes, VideoEditActivity.this.totalDuration));
            }

            // Logs the codes, closes any dialog, shows a toast and returns false.
            @Override
            public boolean onPlayerError(int what, int extra) {
                Log.e(VideoEditActivity.this.TAG, "onPlayerError: " + what + " extra:" + extra);
                DialogUtils.dismissDialog();
                VideoEditActivity.this.onToast(R.string.preview_error);
                return false;
            }

            @Override
            public void onPlayerPrepared() {
                // onDragEnd clears isPlayerReady before building its one-clip preview, so that
                // prepare skips every step below.
                if (!VideoEditActivity.this.isPlayerReady) {
                    return;
                }
                // The player aspect is stored on the draft as width over height; adding 0.0F makes
                // the division float, so 1280 by 720 gives about 1.778 instead of 1.
                VEAPI.getInstance().getShortVideoInfo()
                        .setPlayerAsp(VideoEditActivity.this.videoView.getVideoWidth()
                        / (VideoEditActivity.this.videoView.getVideoHeight() + 0.0F));
                // updateDuration runs before the listeners are told of the prepare, so they
                // already see the new totalDuration.
                VideoEditActivity.this.updateDuration();
                if (VideoEditActivity.this.hasWatermark()) {
                    VideoEditActivity.this.fixWatermarkRect(0);
                }
                VideoEditActivity.this.playerContainer.setVisibility(View.VISIBLE);
                DialogUtils.dismissDialog();
                int size = VideoEditActivity.this.listeners.size();
                for (int i = 0; i < size; i++) {
                    VideoEditActivity.this.listeners.valueAt(i).onPrepared();
                }
                // Plays the edited transition when applyTransitions left hasPendingSeek set.
                VideoEditActivity.this.seekToPendingPosition();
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
                // After onCopy the copy sits at currentIndex, so the index is moved on by one and
                // the player put at that scene's start.
                if (VideoEditActivity.this.isAddingScene) {
                    // Move to the scene that was just inserted
                    VideoEditActivity.this.currentIndex++;
                    position = VideoEditActivity.this.getSegmentRange(VideoEditActivity.this.currentIndex)[0];
                    VideoEditActivity.this.currentPosition = position;
                    VideoEditActivity.this.videoView.seekTo(TimeUtils.msToSeconds(VideoEditActivity.this.currentPosition));
                }
                VideoEditActivity.this.scrollToPosition(position);
                // Afterwards the selection is cleared, the menu switched with changeMenu(2) and
                // the thumbnail line unmarked.
                if (VideoEditActivity.this.isAddingScene) {
                    VideoEditActivity.this.currentIndex = -1;
                    VideoEditActivity.this.videoEditFragment.changeMenu(2);
                    VideoEditActivity.this.thumbnailLine.setIndex(VideoEditActivity.this.currentIndex);
                }
                VideoEditActivity.this.isAddingScene = false;
            }
        };
        // wasPlaying records at touch start whether the player was running, so touch end resumes
        // only in that case.
        progressListener = new ProgressView.OnProgressListener() {
            boolean wasPlaying = false;

            @Override
            public void onTouchStart() {
                wasPlaying = VideoEditActivity.this.isPlaying();
                if (wasPlaying) {
                    VideoEditActivity.this.pausePlayback();
                }
            }

            // After seeking, the position callback runs with the player's new position, so the
            // range rules and displays apply exactly as during playback.
            @Override
            public void onProgress(int progress) {
                VideoEditActivity.this.seekToTime(progress);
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
            // Confirm stores the duration in seconds and the effects into the draft; confirm and
            // reset both end scrubbing and return to the main menu.
            @Override
            public void onConfirm() {
                VideoEditActivity.this.isScrubbing = false;
                VEAPI.getInstance().getShortVideoInfo().setDuration(TimeUtils.msToSeconds(VideoEditActivity.this.totalDuration));
                VideoEditActivity.this.saveEffects();
                VideoEditActivity.this.setPreviewMode(false);
                VideoEditActivity.this.showEditFragment();
            }

            // Previews a change: the effects become the saved effectInfos plus the panel's list,
            // without storing that list; only effectInfos is saved on confirm.
            @Override
            public void onEffectsChanged(ArrayList<EffectInfo> list) {
                if (VideoEditActivity.this.videoView.isPlaying()) {
                    VideoEditActivity.this.videoView.pause();
                }
                VideoEditActivity.this.virtualVideo.clearEffects(VideoEditActivity.this.videoView);
                VideoEffectUtils.addEffects(VideoEditActivity.this.virtualVideo, VideoEditActivity.this.effectInfos);
                VideoEffectUtils.addEffects(VideoEditActivity.this.virtualVideo, list);
                VideoEditActivity.this.virtualVideo.updateEffects(VideoEditActivity.this.videoView);
            }

            @Override
            public void onReset() {
                VideoEditActivity.this.isScrubbing = false;
                VideoEditActivity.this.setPreviewMode(false);
                VideoEditActivity.this.showEditFragment();
            }
        };
        lastSeekTime = -1.0F;
        seekPending = false;
        timelineScrollListener = new TimelineScrollListener() {
            // appScroll is true when code scrolled the strip, as scrollToPosition does while
            // following playback; then only the displays update, and only while paused. A user
            // scroll seeks the player.
            @Override
            public void onScrollBegin(View view, int scrollX, int scrollY, boolean appScroll) {
                if (!appScroll) {
                    VideoEditActivity.this.seekToTime(VideoEditActivity.this.timeScrollView.getProgress());
                } else if (!VideoEditActivity.this.isPlaying()) {
                    VideoEditActivity.this.onTimelineScrolled(VideoEditActivity.this.timeScrollView.getProgress());
                }
            }

            // The isDestroyed check skips the work once the activity is destroyed, when videoView
            // is already null; a user scroll also stores the new position in currentPosition.
            @Override
            public void onScrollProgress(View view, int scrollX, int scrollY, boolean appScroll) {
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

            // At the end of a user scroll the scene under the cursor becomes selected as well.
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
                        VideoEditActivity.this.onTimelineScrolled(VideoEditActivity.this.getCurrentPosition());
                    }
                }
            }
        };
        timelineTouchListener = new TimelineTouchListener() {
            @Override
            public void onTouchDown() {
                // Touching the timeline pauses; moving the finger then seeks to the strip's
                // progress.
                VideoEditActivity.this.pausePlayback();
            }

            @Override
            public void onTouchMove() {
                int progress = VideoEditActivity.this.timeScrollView.getProgress();
                VideoEditActivity.this.seekToTime(progress);
                VideoEditActivity.this.onTimelineScrolled(progress);
            }

            // In edit mode, lifting the finger leaves scene selection and steps the menu back;
            // otherwise the strip stops, the player seeks to it and the scene under the cursor is
            // selected.
            @Override
            public void onTouchUp() {
                if (VideoEditActivity.this.isEditMode) {
                    VideoEditActivity.this.currentIndex = -1;
                    VideoEditActivity.this.thumbnailLine.setIndex(VideoEditActivity.this.currentIndex);
                    VideoEditActivity.this.addLayout.setVisibility(View.VISIBLE);
                    VideoEditActivity.this.videoEditFragment.onBackPressed();
                } else {
                    VideoEditActivity.this.timeScrollView.stopScroll();
                    int progress = VideoEditActivity.this.timeScrollView.getProgress();
                    VideoEditActivity.this.seekToTime(progress);
                    VideoEditActivity.this.onTimelineScrolled(progress);
                    VideoEditActivity.this.refreshSelectedScene();
                }
            }
        };
        // Main-menu actions. Most pause, save the player position in savedPosition, edit the scene
        // under the cursor and ask for a refresh; those that change the scene list end with
        // onScenesChanged, which also saves the list.
        menuListener = new VideoEditFragment.MenuListener() {
            // A half turn adds 180 degrees; otherwise the media turns 90 degrees the other way.
            // The angle is stored as it accumulates, without wrapping it into 0 to 359.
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
                // Works on the angle modulo 360: 90 passes the first test, 270 fails it but 270 -
                // 270 = 0 passes the second, and 180 gives 90 and then -90, so it is not sideways.
                int angle = object.getShowAngle() % 360;
                if (Math.abs(angle - 90) > 45) {
                    angle -= 270;
                    if (Math.abs(angle) > 45) {
                        return false;
                    }
                }
                return true;
            }

            // For sideways media the screen axes swap, so a horizontal request toggles the
            // vertical part of the stored flip and a vertical request the horizontal part. The
            // flip state moves between the four FlipType values, and the clip rectangle is
            // mirrored so it keeps covering the same content.
            private void flip(boolean horizontal, MediaObject object) {
                if (isSideways(object) ? !horizontal : horizontal) {
                    // Mirroring across the width turns x into width - x: with width 1000 and a
                    // clip from 100 to 400, left becomes 600 and right 900.
                    Rect clipRect = object.getClipRect();
                    if (FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL == object.getFlipType()) {
                        object.setFlipType(FlipType.FLIP_TYPE_HORIZONTAL);
                        if (isSideways(object)) {
                            clipRect.set(object.getWidth() - clipRect.right, clipRect.top,
                                    object.getWidth() - clipRect.left, clipRect.bottom);
                        }
                    } else if (FlipType.FLIP_TYPE_HORIZONTAL == object.getFlipType()) {
                        object.setFlipType(FlipType.FLIP_TYPE_NONE);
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
                    // The vertical case mirrors the rectangle across the height, y becoming height
                    // - y, when moving between no flip and vertical flip.
                    Rect clipRect = object.getClipRect();
                    if (FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL == object.getFlipType()) {
                        object.setFlipType(FlipType.FLIP_TYPE_HORIZONTAL);
                    } else if (FlipType.FLIP_TYPE_VERTICAL == object.getFlipType()) {
                        object.setFlipType(FlipType.FLIP_TYPE_NONE);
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
                // The refresh needs the bound image object; without one a toast is shown instead.
                if (object.getBindedImageObject() != null) {
                    object.refresh();
                } else {
                    VideoEditActivity.this.onToast("Crash: MediaObject -> mBindedImageObject is null!");
                }
            }

            // The duration panel works on the scene under the cursor.
            @Override
            public void onDuration() {
                if (VideoEditActivity.this.durationFragment == null) {
                    VideoEditActivity.this.durationFragment = DurationFragment.newInstance();
                }
                VideoEditActivity.this.durationFragment.setScene(VideoEditActivity.this.getScene());
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.durationFragment, false);
            }

            // Reads the ext-pic info from the first media's VideoOb tag, so editingScene must
            // already be set and its first media must carry a VideoOb. The result returns under
            // REQUEST_EXT_PHOTO.
            @Override
            public void onExtPhoto() {
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                VideoOb tag = (VideoOb) VideoEditActivity.this.editingScene.getAllMedia().get(0).getTag();
                ExtPhotoActivity.startEdit(VideoEditActivity.this, tag.getExtpic(), VideoEditActivity.this.REQUEST_EXT_PHOTO);
            }

            // The crop screen gets the scene, the video aspect and the saved position; its result
            // returns under REQUEST_CROP to handleEditResult.
            @Override
            public void onCrop() {
                if (VideoEditActivity.this.editingScene == null) {
                    VideoEditActivity.this.editingScene = VideoEditActivity.this.getScene();
                }
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                CropRotateMirrorActivity.launchWithAspect(VideoEditActivity.this, VideoEditActivity.this.editingScene,
                        (float) VideoEditActivity.this.videoView.getVideoWidth() / VideoEditActivity.this.videoView.getVideoHeight(),
                        VideoEditActivity.this.savedPosition, VideoEditActivity.this.REQUEST_CROP);
            }

            // Reverses a video scene. Without a VideoObjectPack the reversal is produced by
            // openSceneEditor; with one, the pack already holds the opposite direction and the
            // scene switches to it. Images only get a toast.
            @Override
            public void onReverse() {
                VideoEditActivity.this.editingScene = VideoEditActivity.this.getSceneAt(VideoEditActivity.this.currentIndex);
                MediaObject object = VideoEditActivity.this.editingScene.getAllMedia().get(0);
                if (object.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                    VideoEditActivity.this.pausePlayback();
                    VideoOb tag = (VideoOb) object.getTag();
                    if (tag.getVideoObjectPack() == null) {
                        VideoEditActivity.this.openSceneEditor(VideoEditActivity.this.editingScene);
                    } else {
                        // Switch back to the kept counterpart of the reversed media
                        VideoObjectPack videoObjectPack = tag.getVideoObjectPack();
                        VideoOb packTag = (VideoOb) videoObjectPack.mediaObject.getTag();
                        if (videoObjectPack.isReverse) {
                            // The trim window is mirrored inside the reversed span: with
                            // originReverseEndTime 10 and the range 2 to 5, the counterpart gets
                            // 10 - 5 = 5 up to 10 - 2 = 8.
                            packTag.rStart = videoObjectPack.originReverseEndTime - tag.rEnd;
                            packTag.rEnd = videoObjectPack.originReverseEndTime - tag.rStart;
                        } else {
                            // A forward media whose range leaves the span that was reversed needs
                            // a new reversal, so the scene editor path is taken.
                            if (tag.rStart < videoObjectPack.originReverseStartTime
                                    || tag.rEnd > videoObjectPack.originReverseEndTime) {
                                VideoEditActivity.this.openSceneEditor(VideoEditActivity.this.editingScene);
                                return;
                            }
                            packTag.rStart = videoObjectPack.originReverseEndTime - tag.rEnd;
                            packTag.rEnd = videoObjectPack.originReverseEndTime - tag.rStart;
                        }
                        // A copy of the current media goes into a new pack on the counterpart with
                        // isReverse flipped, so reversing again switches straight back.
                        MediaObject copy = object.copy();
                        ((VideoOb) copy.getTag()).setVideoObjectPack(null);
                        videoObjectPack.mediaObject.setSpeed(object.getSpeed());
                        // nStart and nEnd are the range divided by the speed and cut to int: at
                        // speed 2 the range 5 to 8 gives 2 to 4.
                        packTag.nStart = (int) (packTag.rStart / videoObjectPack.mediaObject.getSpeed());
                        packTag.nEnd = (int) (packTag.rEnd / videoObjectPack.mediaObject.getSpeed());
                        packTag.setCropMode(tag.getCropMode());
                        packTag.setVideoObjectPack(new VideoObjectPack(copy, !videoObjectPack.isReverse,
                                videoObjectPack.originReverseStartTime, videoObjectPack.originReverseEndTime));
                        // The media's time range is the window shifted by TStart.
                        videoObjectPack.mediaObject.setTimeRange(packTag.rStart + packTag.TStart, packTag.rEnd + packTag.TStart);
                        MediaCopyUtils.copyParams(videoObjectPack.mediaObject, copy);
                        Scene reversed = new Scene();
                        reversed.addMedia(videoObjectPack.mediaObject);
                        reversed.setTransition(VideoEditActivity.this.editingScene.getTransition());
                        Object mediaTag = videoObjectPack.mediaObject.getTag();
                        if (mediaTag instanceof VideoOb) {
                            ((VideoOb) mediaTag).setVideoObjectPack(null);
                        }
                        // The trims are mirrored within the reversed scene's length: a duration of
                        // 10 with trims 2 to 5 gives 5 to 8.
                        float duration = reversed.getDuration();
                        float start = duration - object.getTrimEnd();
                        float end = duration - object.getTrimStart();
                        reversed.getAllMedia().get(0).setTimeRange(start, end);
                        // The reversed scene replaces the current one, the preview refreshes and
                        // the player moves to its start.
                        VideoEditActivity.this.scenes.set(VideoEditActivity.this.currentIndex, reversed);
                        VideoEditActivity.this.refreshEditor();
                        VideoEditActivity.this.seekToScene(VideoEditActivity.this.currentIndex);
                    }
                    VideoEditActivity.this.onScenesChanged();
                } else {
                    VideoEditActivity.this.onToast(R.string.fix_video);
                }
            }

            // currentScene must be the scene under the cursor before splitSceneAtCursor measures
            // the split point against it.
            @Override
            public void onSplit() {
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.currentIndex = VideoEditActivity.this.getCurrentSceneIndex();
                VideoEditActivity.this.currentScene = VideoEditActivity.this.scenes.get(VideoEditActivity.this.currentIndex);
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                VideoEditActivity.this.splitSceneAtCursor();
            }

            @Override
            public void onDelete() {
                VideoEditActivity.this.confirmRemoveItem();
            }

            // The copy is a new scene holding a copy of every media, inserted before the current
            // scene; isAddingScene makes the next prepare move the cursor onward.
            @Override
            public void onCopy() {
                if (VideoEditActivity.this.editingScene == null) {
                    VideoEditActivity.this.editingScene = VideoEditActivity.this.getScene();
                }
                VideoEditActivity.this.isAddingScene = true;
                VideoEditActivity.this.currentIndex = VideoEditActivity.this.getCurrentSceneIndex();
                Scene scene = VirtualVideo.createScene();
                for (MediaObject object : VideoEditActivity.this.editingScene.getAllMedia()) {
                    scene.addMedia(object.copy());
                }
                VideoEditActivity.this.scenes.add(VideoEditActivity.this.currentIndex, scene);
                VideoEditActivity.this.reload(false);
                VideoEditActivity.this.onScenesChanged();
            }

            // The scene list travels through DataCache under "intent_extra_scene";
            // onActivityResult for REQUEST_SORT reads the reordered list back from that key.
            @Override
            public void onSort() {
                VideoEditActivity.this.stopPlayback();
                Intent intent = new Intent(VideoEditActivity.this, SortMediaActivity.class);
                DataCache.getInstance().put("intent_extra_scene", VideoEditActivity.this.scenes);
                intent.putExtra("only_album", VideoEditActivity.this.onlyAlbumMode);
                VideoEditActivity.this.startActivityForResult(intent, VideoEditActivity.this.REQUEST_SORT);
                VideoEditActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }

            // The same two-copy scheme as collage toning, applied to the first media of the scene
            // under the cursor and shown as a main panel.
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
                IMediaParamImp copy = imp.copy();
                if (VideoEditActivity.this.filterConfigFragment == null) {
                    VideoEditActivity.this.filterConfigFragment = FilterConfigFragment.newInstance();
                    VideoEditActivity.this.filterConfigFragment.setAllToningVisible(false);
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
                VideoEditActivity.this.filterConfigFragment.setListener(new FilterConfigFragment.ActionListener() {
                    @Override
                    public void onCancel() {
                        // With confirmOnQuit set, cancel asks first; choosing cancel in the dialog
                        // leaves the panel open.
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
                                    VideoEditActivity.this.showEditFragment();
                                }
                            });
                        } else {
                            VideoEditActivity.this.showEditFragment();
                        }
                    }

                    @Override
                    public void onConfirm() {
                        Object mediaTag = media.getTag();
                        VideoOb ob;
                        if (mediaTag instanceof VideoOb) {
                            ob = (VideoOb) mediaTag;
                        } else {
                            ob = new VideoOb(media);
                        }
                        ob.setMediaParamImp(param);
                        media.setTag(ob);
                        VideoEditActivity.this.showEditFragment();
                        VideoEditActivity.this.pausePlayback();
                    }
                });
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.filterConfigFragment, false);
            }

            // Turns the first media a quarter turn, keeps a blurred background in step, records
            // the angle on the scene's ExtSceneParam (creating one when absent), sizes the scene
            // again and seeks back.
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
                    // The background follows only when the blur value is not -1 and the scene has
                    // a background media.
                    if (param.getBgBlur() != -1.0F && background != null) {
                        // The background turns in whole quarter turns: the angle modulo 360 is
                        // divided by 90 with integer division, so 135 becomes 90 and 450 becomes
                        // 90.
                        background.setShowAngle(object.getShowAngle() % 360 / 90 * 90);
                        scene.setBackground(background);
                        VideoEditActivity.this.virtualVideo.updateScene(scene);
                    }
                } else {
                    param = new ExtSceneParam();
                    scene.setTag(param);
                }
                param.setAngle(object.getShowAngle());
                SceneUtils.applySize(VideoEditActivity.this, scene, VideoEditActivity.this.videoView.getVideoWidth(),
                        VideoEditActivity.this.videoView.getVideoHeight());
                object.refresh();
                VideoEditActivity.this.seekTo(VideoEditActivity.this.savedPosition);
                VideoEditActivity.this.onScenesChanged();
            }

            // Flips vertically through flip; a blurred background takes the same flip type.
            // onMirror below does the same horizontally.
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
                if (VideoEditActivity.this.currentIndex == -1) {
                    VideoEditActivity.this.currentIndex = VideoEditActivity.this.getCurrentSceneIndex();
                }
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.showBackgroundFragment();
            }

            // Preview and change set alpha on the editing scene's first media; confirm sets every
            // media of the current scene, or of every scene with applyAll, and refreshes.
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
                VideoEditActivity.this.alphaFragment.setListener(new AlphaFragment.AlphaListener() {
                    @Override
                    public void onAlphaChanged(float alpha) {
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.editingScene.getAllMedia().get(0).setAlpha(alpha);
                        VideoEditActivity.this.showEditFragment();
                    }

                    @Override
                    public void onConfirm(float alpha, boolean applyAll) {
                        VideoEditActivity.this.pausePlayback();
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
                        VideoEditActivity.this.refreshEditor();
                        VideoEditActivity.this.showEditFragment();
                    }

                    @Override
                    public void onAlphaPreview(float alpha) {
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.editingScene.getAllMedia().get(0).setAlpha(alpha);
                    }
                });
                VideoEditActivity.this.hideEditButtons();
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.alphaFragment, false);
            }

            // The picker asks for a video (1) when the first media is a video and for 2 otherwise.
            // The result under REQUEST_REPLACE reaches replaceMediaFromAlbum, which works on
            // currentIndex, unless a collage fragment exists.
            @Override
            public void onReplace() {
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                MediaObject object = VideoEditActivity.this.editingScene.getAllMedia().get(0);
                if (object == null) {
                    return;
                }
                if (object.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                    SelectMediaActivity.startSelect(VideoEditActivity.this, 1, false, VideoEditActivity.this.REQUEST_REPLACE);
                } else {
                    SelectMediaActivity.startSelect(VideoEditActivity.this, 2, false, VideoEditActivity.this.REQUEST_REPLACE);
                }
                VideoEditActivity.this.editingScene = null;
            }

            // The beat panel gets its own VirtualVideo loaded with the scenes, separate from the
            // preview one.
            @Override
            public void onKadian() {
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                if (VideoEditActivity.this.kadianFragment == null) {
                    VideoEditActivity.this.kadianFragment = KadianFragment.newInstance();
                }
                if (VideoEditActivity.this.kadianVideo == null) {
                    VideoEditActivity.this.kadianVideo = new VirtualVideo();
                }
                VideoEditActivity.this.kadianVideo.reset();
                VideoEditActivity.this.loadScenes(VideoEditActivity.this.kadianVideo);
                VideoEditActivity.this.kadianFragment.setVirtualVideo(VideoEditActivity.this.kadianVideo);
                VideoEditActivity.this.kadianFragment.setCallback(new KadianFragment.KadianCallback() {
                    @Override
                    public void onBack() {
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.showEditFragment();
                    }

                    @Override
                    public void onConfirm(ArrayList<Float> list) {
                        // Each beat gap sets the length of the next scene, and gaps under 0.1 s
                        // are skipped without using a scene. With beats 2.0, 2.05 and 5.0 and
                        // three scenes, scene 0 gets 2.0 s, the 0.05 gap is skipped, scene 1 gets
                        // 3.0 s and scene 2 keeps its length.
                        if (list != null && list.size() > 0) {
                            // Fit each scene's duration to the gaps between the beat points
                            int min = Math.min(list.size(), VideoEditActivity.this.scenes.size());
                            int skipped = 0;
                            float lastPoint = 0.0F;
                            for (int i = 0; i < min; i++) {
                                float duration = list.get(i).floatValue() - lastPoint;
                                if (duration < 0.1) {
                                    skipped++;
                                } else {
                                    MediaObject object = VideoEditActivity.this.getSceneAt(i - skipped).getAllMedia()
                                            .get(0);
                                    if (object != null) {
                                        object.setIntrinsicDuration(duration);
                                        object.setTimeRange(0.0F, duration);
                                        // lastPoint only advances when the media exists. Otherwise
                                        // the next gap is measured from the earlier point.
                                        lastPoint = list.get(i).floatValue();
                                    }
                                }
                            }
                            VideoEditActivity.this.refreshEditor();
                            VideoEditActivity.this.seekTo(0.0F);
                            VideoEditActivity.this.selectScene(VideoEditActivity.this.currentIndex);
                        }
                        VideoEditActivity.this.showEditFragment();
                    }
                });
                VideoEditActivity.this.hideEditButtons();
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.kadianFragment, false);
            }

            // onPreview plays the edited scene and posts MSG_ANIM_PAUSE after duration + 500 ms,
            // which delayHandler turns into a pause.
            @Override
            public void onAnim() {
                VideoEditActivity.this.pausePlayback();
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
                        VideoEditActivity.this.refreshEditor();
                        VideoEditActivity.this.seekToScene(VideoEditActivity.this.animatedSceneIndex);
                        VideoEditActivity.this.play();
                        VideoEditActivity.this.delayHandler.removeMessages(VideoEditActivity.this.MSG_ANIM_PAUSE);
                        VideoEditActivity.this.delayHandler.sendEmptyMessageDelayed(VideoEditActivity.this.MSG_ANIM_PAUSE, duration + 500);
                    }

                    // The returned scene replaces the edited one only while animatedSceneIndex
                    // still lies inside the list.
                    @Override
                    public void onSure(Scene scene) {
                        VideoEditActivity.this.pausePlayback();
                        if (VideoEditActivity.this.animatedSceneIndex >= 0
                                && VideoEditActivity.this.scenes.size() > VideoEditActivity.this.animatedSceneIndex) {
                            VideoEditActivity.this.scenes.set(VideoEditActivity.this.animatedSceneIndex, scene);
                        }
                        VideoEditActivity.this.editingScene = scene;
                        VideoEditActivity.this.refreshEditor();
                        VideoEditActivity.this.seekTo(VideoEditActivity.this.currentPosition / 1000.0F);
                        VideoEditActivity.this.showEditFragment();
                        VideoEditActivity.this.videoEditFragment.refresh();
                        VideoEditActivity.this.animatedSceneIndex = -1;
                    }

                    // With applyAll every media of every scene gets the animation; in both cases
                    // the edited scene is selected again afterwards.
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
                            VideoEditActivity.this.refreshEditor();
                            VideoEditActivity.this.seekTo(VideoEditActivity.this.savedPosition);
                        }
                        VideoEditActivity.this.thumbnailLine.setIndex(VideoEditActivity.this.animatedSceneIndex);
                        VideoEditActivity.this.editingScene = VideoEditActivity.this.scenes.get(VideoEditActivity.this.animatedSceneIndex);
                        VideoEditActivity.this.videoEditFragment.changeMenu(4);
                        VideoEditActivity.this.showEditFragment();
                        VideoEditActivity.this.animatedSceneIndex = -1;
                    }
                });
                VideoEditActivity.this.hideEditButtons();
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.animFragment, false);
            }

            // Leaving scene edit clears the selection and shows the add button.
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

            // Saves the scene list and its effects, copies the list to insertedScenes, and gives
            // the panel an effect checker through which it can remove or insert scenes.
            @Override
            public void onFreeze() {
                VideoEditActivity.this.isScrubbing = true;
                VideoEditActivity.this.backupScenes.clear();
                VideoEditActivity.this.backupEffects.clear();
                VideoEditActivity.this.backupScenes.addAll(VideoEditActivity.this.scenes);
                VideoEditActivity.this.backupEffects = VideoEditActivity.this.draftManager.collectEffects(VideoEditActivity.this.scenes);
                VideoEditActivity.this.videoView.setAutoRepeat(false);
                if (VideoEditActivity.this.freezeFragment == null) {
                    String mResTypeUrl = VideoEditActivity.this.uiConfig.mResTypeUrl;
                    String effectUrl = VideoEditActivity.this.uiConfig.getEffectUrl();
                    VideoEditActivity.this.freezeFragment = EffectFreezeFragment.newInstance(mResTypeUrl, effectUrl, false, false);
                    VideoEditActivity.this.effectFreezeFragment = VideoEditActivity.this.freezeFragment;
                }
                VideoEditActivity.this.freezeFragment.setEffectCallback(VideoEditActivity.this.effectListener);
                VideoEditActivity.this.insertedScenes.clear();
                VideoEditActivity.this.insertedScenes.addAll(VideoEditActivity.this.scenes);
                VideoEditActivity.this.hasRemovedScene = false;
                VideoEditActivity.this.freezeFragment.setCurrentEffects(VideoEditActivity.this.draftManager.collectEffects(VideoEditActivity.this.scenes));
                VideoEditActivity.this.freezeFragment.setEffectChecker(new EffectFreezeFragment.EffectChecker() {
                    // Removes the first scene whose end lies after time: with lengths 3, 4 and 5 s
                    // and time 5, the running ends are 3 and then 7, so the second scene goes. The
                    // preview then reloads and seeks back.
                    @Override
                    public void onTimeChanged(float time) {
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
                        VideoEditActivity.this.cachedVirtualVideo = null;
                        VideoEditActivity.this.currentPosition = VideoEditActivity.this.getCurrentPosition();
                        VideoEditActivity.this.reload(false);
                        VideoEditActivity.this.seekToPosition(VideoEditActivity.this.currentPosition, true);
                    }

                    // The scene editor inserts the effect at the cursor; on success the preview
                    // reloads, the cached video is dropped and hasRemovedScene is set, so a back
                    // press restores the old list.
                    @Override
                    public boolean canApplyEffect(EffectData data, String name) {
                        boolean added = VideoEditActivity.this.draftManager.insertTransitionAt(VideoEditActivity.this.scenes,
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
                VideoEditActivity.this.hideEditButtons();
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
                CoverActivity.start(VideoEditActivity.this, VideoEditActivity.this.scenes, 2.0F, null, VideoEditActivity.this.REQUEST_COVER);
            }

            @Override
            public void onMusic() {
                VideoEditActivity.this.showMusic();
            }

            @Override
            public void onMV() {
                VideoEditActivity.this.showMvFragment();
            }

            // The subtitle panel is created once; at creation it is seeded with the last entry of
            // the draft's word list.
            @Override
            public void onSubtitle() {
                VideoEditActivity.this.hideEditButtons();
                VideoEditActivity.this.videoView.setAutoRepeat(false);
                VideoEditActivity.this.pausePlayback();
                if (VideoEditActivity.this.subtitleFragment == null) {
                    VideoEditActivity.this.subtitleFragment = SubtitleFragment.newInstance(VideoEditActivity.this.uiConfig.subUrl,
                            VideoEditActivity.this.uiConfig.fontUrl, false, false, 1002, null);
                    ArrayList<WordInfo> wordInfoList = VideoEditActivity.this.shortVideoInfo.getWordInfoList();
                    if (wordInfoList.size() > 0) {
                        WordInfo info = wordInfoList.get(wordInfoList.size() - 1);
                        if (info != null) {
                            VideoEditActivity.this.subtitleFragment.setOriginalWord(info);
                        }
                    }
                }
                VideoEditActivity.this.subtitleFragment.setSceneSource(new SubtitleFragment.SceneSource() {
                    @Override
                    public List<Scene> getSceneList() {
                        List<Scene> list = new ArrayList<>();
                        list.addAll(VideoEditActivity.this.scenes);
                        return list;
                    }
                });
                VideoEditActivity.this.subtitleFragment.setAnchorView(VideoEditActivity.this.$(R.id.rlEditorMenuAndSubLayout));
                VideoEditActivity.this.subtitleFragment.refresh();
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.subtitleFragment, false);
                VideoEditActivity.this.titleText.setText(R.string.subtitle);
                VideoEditActivity.this.isEditShown = false;
            }

            // Stickers draw over fragmentContainer.
            @Override
            public void onSticker() {
                VideoEditActivity.this.hideEditButtons();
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
                VideoEditActivity.this.openOsdPanel(false);
            }

            @Override
            public void onFilter() {
                VideoEditActivity.this.showFilterPanel();
            }

            // The scene list is copied to insertedScenes first, as for the freeze panel.
            @Override
            public void onEffects() {
                VideoEditActivity.this.currentIndex = VideoEditActivity.this.getCurrentSceneIndex();
                VideoEditActivity.this.hideEditButtons();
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
            public void onGraffiti() {
                VideoEditActivity.this.showGraffitiEditor();
            }

            // The fragment switcher is made once over the edit layout, and the collage fragment's
            // default height comes from that layout when it is first created. The panel is shown
            // both in mixContainer and through switchFragment.
            @Override
            public void onCollage() {
                VideoEditActivity.this.prepareCollage();
                View view = VideoEditActivity.this.$(R.id.edit_video_layout);
                if (VideoEditActivity.this.fragmentSwitcher == null) {
                    VideoEditActivity.this.fragmentSwitcher = new FragmentSwitcher(view, VideoEditActivity.this.container,
                            VideoEditActivity.this.getSupportFragmentManager());
                }
                if (VideoEditActivity.this.collageFragment == null) {
                    VideoEditActivity.this.collageFragment = CollageFragment.newInstance(false, false);
                    VideoEditActivity.this.collageFragm = VideoEditActivity.this.collageFragment;
                    VideoEditActivity.this.collageFragment.setDefaultHeight(view.getHeight());
                }
                VideoEditActivity.this.collageFragment.resetState();
                VideoEditActivity.this.collageFragment.setDefaultContainer(VideoEditActivity.this.fragmentContainer);
                VideoEditActivity.this.collageFragment.setDragBorderLineView(VideoEditActivity.this.borderLineView);
                VideoEditActivity.this.collageFragment.setEditCallback(VideoEditActivity.this.collageCallback);
                VideoEditActivity.this.fragmentSwitcher.showFragment(R.id.mixContainer, VideoEditActivity.this.collageFragment);
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.collageFragment, false);
                VideoEditActivity.this.isCollageMode = true;
            }

            @Override
            public void onCanvas() {
                VideoEditActivity.this.showProportionFragment();
            }

            @Override
            public void onCanvasAll() {
                VideoEditActivity.this.showProportionFragment();
            }

            @Override
            public void onWatermark() {
                VideoEditActivity.this.hideEditButtons();
                VideoEditActivity.this.videoView.setAutoRepeat(false);
                VideoEditActivity.this.pausePlayback();
                if (VideoEditActivity.this.watermarkFragment == null) {
                    VideoEditActivity.this.watermarkFragment = new WatermarkFragment();
                }
                VideoEditActivity.this.watermarkFragment.setContainer(VideoEditActivity.this.fragmentContainer);
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.watermarkFragment, false);
                VideoEditActivity.this.isEditShown = false;
            }

            // effectIndex holds playback inside the current scene while the volume panel is open.
            // A new fragment is made whenever the edit menu fragment exists.
            @Override
            public void onVolume() {
                VideoEditActivity.this.effectIndex = VideoEditActivity.this.getCurrentSceneIndex();
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                VideoEditActivity.this.hideEditButtons();
                if (VideoEditActivity.this.videoEditFragment != null) {
                    VideoEditActivity.this.volumeFragment = VolumeFragment.newInstance();
                }
                VideoEditActivity.this.volumeFragment.setSceneMode(VideoEditActivity.this.videoEditFragment.isClipMode());
                VideoEditActivity.this.isEditShown = false;
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.volumeFragment, false);
            }

            @Override
            public void onVoiceOver() {
                VideoEditActivity.this.showVoiceOver(false);
            }

            // The existing beauty config is taken out of the media's filter list first, so the
            // fragment starts from it and later appends do not add a second one.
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
                VisualFilterConfig config = VideoEditActivity.this.draftManager.findFilterById(filters, 65549);
                if (filters != null) {
                    filters.remove(config);
                }
                VideoEditActivity.this.beautyFragment.setConfig(config);
                VideoEditActivity.this.beautyFragment.setListener(new BeautyFragment.Listener() {
                    // Each change removes the current beauty entry again and appends the new one.
                    @Override
                    public void onBeautyChanged(VisualFilterConfig.SkinBeauty beauty) {
                        MediaObject object = VideoEditActivity.this.editingScene.getAllMedia().get(0);
                        List<VisualFilterConfig> filterList = object.getFilterList();
                        VisualFilterConfig beautyConfig = VideoEditActivity.this.draftManager.findFilterById(filterList, 65549);
                        if (filterList != null) {
                            filterList.remove(beautyConfig);
                        }
                        try {
                            object.changeFilterList(VideoEditActivity.this.draftManager.appendFilter(beauty, filterList));
                        } catch (InvalidArgumentException e) {
                            e.printStackTrace();
                        }
                    }

                    // applyAll hands the beauty to the scene editor for every scene; otherwise it
                    // is stored on the media's parameters when the tag is a VideoOb.
                    @Override
                    public void onSure(boolean applyAll, VisualFilterConfig.SkinBeauty beauty) {
                        if (applyAll) {
                            VideoEditActivity.this.draftManager.applyBeauty(VideoEditActivity.this.scenes, beauty);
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
                        VideoEditActivity.this.refreshEditor();
                        VideoEditActivity.this.showEditFragment();
                    }

                    // Cancel appends the given beauty to the filter list that had it removed at
                    // open.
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
                                media.changeFilterList(VideoEditActivity.this.draftManager.appendFilter(beauty, filters));
                            } catch (InvalidArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.showEditFragment();
                    }
                });
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.beautyFragment, false);
                VideoEditActivity.this.hideEditButtons();
            }

            // The audio panel is created once, with both flags false and the preview listener that
            // opens the sound-effect panel.
            @Override
            public void onAudio() {
                VideoEditActivity.this.hideEditButtons();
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
                VideoEditActivity.this.hideEditButtons();
                VideoEditActivity.this.openMusicManyFragment(true);
            }

            @Override
            public void onVoiceOverAll() {
                VideoEditActivity.this.showVoiceOver(true);
            }

            @Override
            public void onSound() {
                VideoEditActivity.this.hideEditButtons();
                VideoEditActivity.this.showSoundFragment();
            }

            @Override
            public void onSoundEffect() {
                VideoEditActivity.this.hideEditButtons();
                VideoEditActivity.this.showSoundEffectFragment();
            }

            // Entering scene edit selects the scene under the cursor, sets up every scene's tag,
            // reloads the preview and hides the add button.
            @Override
            public void onEnterSceneEdit() {
                VideoEditActivity.this.pausePlayback();
                VideoEditActivity.this.currentIndex = VideoEditActivity.this.getCurrentSceneIndex();
                VideoEditActivity.this.editingScene = VideoEditActivity.this.scenes.get(VideoEditActivity.this.currentIndex);
                for (Scene scene : VideoEditActivity.this.scenes) {
                    VideoEditActivity.this.draftManager.initVideoTag(scene.getAllMedia().get(0), 0, null);
                }
                VideoEditActivity.this.loadScenes(VideoEditActivity.this.virtualVideo);
                VideoEditActivity.this.thumbnailLine.setIndex(VideoEditActivity.this.currentIndex);
                VideoEditActivity.this.showSceneEditMenu();
                VideoEditActivity.this.addLayout.setVisibility(View.GONE);
            }

            @Override
            public void onTransition() {
                VideoEditActivity.this.hideEditButtons();
                VideoEditActivity.this.openTransitionPanel(VideoEditActivity.this.getCurrentSceneIndex());
            }

            @Override
            public String getProportionName() {
                return VideoEditActivity.this.draftManager.getProportionText(VideoEditActivity.this,
                        VideoEditActivity.this.getAudioConfig().getProportionAsp());
            }

            @Override
            public void onBackground() {
                VideoEditActivity.this.hideEditButtons();
                VideoEditActivity.this.showBackgroundFragment();
            }

            // The preview is replaced by the whole source of the first media so the handles can
            // move over its full length; cancel and confirm return through refreshEditor, which
            // rebuilds the full project.
            @Override
            public void onTrim() {
                // Both limits start at the current trim range, in ms like the bar's values.
                // onTrimRangeChanged then moves them as the handles move.
                VideoEditActivity.this.trimEndLimit = TimeUtils.s2ms(VideoEditActivity.this.editingScene.getAllMedia().get(0).getTrimEnd());
                VideoEditActivity.this.trimStartLimit = TimeUtils.s2ms(VideoEditActivity.this.editingScene.getAllMedia().get(0).getTrimStart());
                VideoEditActivity.this.isTrimming = true;
                Scene scene = VideoEditActivity.this.editingScene;
                int sceneIndex = VideoEditActivity.this.currentIndex;
                MediaObject object = scene.getAllMedia().get(0);
                VideoEditActivity.this.mediaTrimFragment = MediaTrimFragment.newInstance(object.copy());
                VideoEditActivity.this.mediaTrimFragment.setOnTrimListener(new MediaTrimFragment.OnTrimListener() {
                    @Override
                    public void onSeekStart() {
                        VideoEditActivity.this.pausePlayback();
                    }

                    @Override
                    public void onProgressChanged(int progress) {
                        VideoEditActivity.this.seekTo(TimeUtils.msToSeconds(progress));
                    }

                    // Maps the player time in the full clip to project time: the player at 6 s,
                    // the scene starting at 10 s and a trim start of 4 s give 6 + 10 - 4 = 12 s.
                    @Override
                    public void onCancel() {
                        VideoEditActivity.this.isTrimming = false;
                        VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition()
                                + VideoEditActivity.this.getDurationBefore(sceneIndex) - scene.getAllMedia().get(0).getTrimStart();
                        VideoEditActivity.this.refreshEditor();
                        VideoEditActivity.this.showEditFragment();
                    }

                    // The new range is set on the scene's media, and savedPosition is computed
                    // from the new start in the same way as on cancel.
                    @Override
                    public void onTrimConfirmed(float start, float end) {
                        VideoEditActivity.this.isTrimming = false;
                        scene.getAllMedia().get(0).setTimeRange(start, end);
                        VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition()
                                + VideoEditActivity.this.getDurationBefore(sceneIndex) - start;
                        VideoEditActivity.this.refreshEditor();
                        VideoEditActivity.this.showEditFragment();
                    }

                    @Override
                    public void onTrimRangeChanged(float start, float end) {
                        VideoEditActivity.this.trimEndLimit = end;
                        VideoEditActivity.this.trimStartLimit = start;
                    }
                });
                VideoEditActivity.this.videoView.stop();
                VideoEditActivity.this.virtualVideo.reset();
                // Preview the whole source media while trimming
                MediaObject fullMedia = object.copy();
                float trimStart = fullMedia.getTrimStart();
                fullMedia.setTimeRange(0.0F, fullMedia.getIntrinsicDuration());
                Scene previewScene = VirtualVideo.createScene();
                int backgroundColor = VideoEditActivity.this.editingScene.getBackgroundColor();
                // A background colour other than Integer.MIN_VALUE is copied; otherwise the
                // scene's background media is.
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
                // The player starts at the old trim start inside the full clip.
                VideoEditActivity.this.seekTo(trimStart);
                VideoEditActivity.this.hideEditButtons();
                VideoEditActivity.this.switchFragment(VideoEditActivity.this.mediaTrimFragment, false);
            }

            // A tap on a scene records it and the player position, and pauses if the player was
            // running.
            @Override
            public void onSceneClick() {
                VideoEditActivity.this.editingScene = VideoEditActivity.this.getScene();
                VideoEditActivity.this.savedPosition = VideoEditActivity.this.videoView.getCurrentPosition();
                if (VideoEditActivity.this.stopIfPlaying()) {
                    VideoEditActivity.this.backgroundImage.setImageResource(R.drawable.vepub_btn_edit_play);
                }
            }

            // Works on the first media of the scene under the cursor.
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
                VideoEditActivity.this.speedFragment.setSpeedChangeListener(new SpeedFragment.SpeedChangeListener() {
                    @Override
                    public void onSpeedConfirmed(float value) {
                        VideoEditActivity.this.isSpeedUpdated = false;
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.isSpeedUpdated = true;
                        VideoEditActivity.this.currentMedia.setSpeed(value);
                        VideoEditActivity.this.showEditFragment();
                        VideoEditActivity.this.refreshEditor();
                        // After the change the scene may end earlier; if the saved position lies
                        // past the new end, the cursor goes 50 ms before it. With the end at 5000
                        // ms and 6.0 s saved, it goes to 4950.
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
                            // A negative result from computeSnapPosition means the time lies
                            // inside the scene, so no seek follows the refresh.
                            int position = VideoEditActivity.this.computeSnapPosition(
                                    TimeUtils.secondsToMs(VideoEditActivity.this.videoView.getCurrentPosition()),
                                    VideoEditActivity.this.thumbnailLine.getIndex());
                            VideoEditActivity.this.refreshEditor();
                            if (position >= 0) {
                                VideoEditActivity.this.seekToTime(position);
                            }
                        }
                    }

                    @Override
                    public void onSpeedCancelled(float value) {
                        VideoEditActivity.this.pausePlayback();
                        VideoEditActivity.this.isSpeedUpdated = false;
                        VideoEditActivity.this.currentMedia.setSpeed(value);
                        VideoEditActivity.this.showEditFragment();
                        VideoEditActivity.this.refreshEditor();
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
        // Preview from the audio panel opens the sound-effect panel.
        audioListener = new AudioFragment.PreviewListener() {
            @Override
            public void onPreview() {
                VideoEditActivity.this.showSoundEffectFragment();
            }
        };
        aspectMode = 2;
    }

    /**
     * The same value as MSG_PAUSE, so the delayed message posted by seekToPendingPosition pauses
     * the player through delayHandler.
     */
    private static final int MSG_SCROLL_PROGRESS = 23;

    /**
     * Lead time in milliseconds: a transition preview starts this long before its computed point
     * and runs this much longer.
     */
    private static final int SEEK_ANIM_DURATION = 500;

    private final int inputWidth;
    private final int inputHeight;
    private EffectFreezeFragment effectFreezeFragment;
    private ProportionFragment proportionFragment;
    private Button draftButton;
    private LinearLayout coverLayout;
    private ImageView coverImage;

    /**
     * Receive the video width and height in updateDuration and are passed to the draft export.
     */
    private int exportParamTwo;
    private int exportParamOne;
    private ColorpickerView colorPicker;
    private PreviewFrameLayout playerContainer;//播放器容器

    private ImageView fullScreenButton, fullScreenButton2;//全屏 缩小全屏
    private RelativeLayout bottomLayout, editorBar;
    private View contentView;
    private ImageView backgroundImage;
    private ImageView addImage;
    private LinearLayout bottomLayout2;
    /**
     * The panel in the main container, set through setCurrentFragment, which also switches
     * auto-repeat.
     */
    private BaseFragment currentFragment;
    private TextView curTimeText;//当前时间
    private TextView totalTimeText;//总时
    private ExtTextView maskButton;
    private ExtButton backButton, exportButton;
    private TextView bottomLabel;
    private ArrayList<EffectInfo> effectList;
    private boolean modified;
    /**
     * onCreate sets it, so the first updateDuration skips refreshing the thumbnails that
     * initTimeline has already filled; later calls refresh them.
     */
    private boolean hasChanged;
    /**
     * Scene whose following transition is being edited, also recorded by adjustScrollPosition for
     * the selected scene.
     */
    private int currentIndexHint;
    /**
     * Toggled by the mask button and passed to maskFragment.showMask.
     */
    private boolean isDraggingProgress;
    /**
     * Preview aspect taken from the draft, or from calcPreviewSize when the draft has none.
     */
    private float playerAspect;
    private View.OnClickListener clickListener;
    private boolean customAlbum;
    /**
     * Set by every fragment change in switchFragment and by showSceneEditMenu; showEditFragment
     * and exitEditMode clear it. seekToPosition scrolls the timeline only while it is set.
     */
    private boolean isEditMode;
    private int seekProgress;
    private int secondarySeekIndex;
    /**
     * A target position in seconds, used by splits, deletions, crops and transition previews.
     */
    private float progressPosition;
    private VideoEditFragment.Listener editFragmentListener;

    /**
     * Runs once the storage permissions are held. The order matters: initEditorControls creates
     * the handler that initData posts to, and initData builds the player views and totalDuration
     * before initTimeline reads them.
     */
    private void initViews() {
        int duration = getIntent().getIntExtra("extra_last_duration", -1);
        if (duration > 0) {//获取一个初始的时长
            shortVideoInfo.setDuration(TimeUtils.toSeconds(duration));
        }
        curTimeText = $(R.id.tvCurTime);
        totalTimeText = $(R.id.tvTotalTime);

        seekBar = $(R.id.sbEditor);
        // The bar starts with a max of 1000 until updateDuration sets it to totalDuration; its
        // progress is then milliseconds, as seekToTime expects.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean wasPlaying = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves seek, so setProgress calls from updatePosition do not loop back
                // into the player.
                if (fromUser) {
                    seekToTime(progress);
                }
            }

            // The bar pauses the view directly at touch start and restarts it at touch end only
            // when it had been playing.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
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
        container = $(R.id.galleryFragmentParent);
        secondaryContainer = $(R.id.soundFragmentParent);
        borderLineView = $(R.id.dblView);
        draftButton = $(R.id.btnDraft);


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

    /**
     * Loads the draft into the fields, sets up the player views, the project duration and the
     * preview size, then installs the main edit menu.
     */
    private void initData() {
        proportion = shortVideoInfo.getCurProportion();
        effectInfos = shortVideoInfo.getEffectInfos();
        collageInfos = shortVideoInfo.getCollageInfos();

        // restoreFromDraft fills scenes and audioConfig; a draft with no scenes ends the activity
        // before anything else is set up.
        draftManager.restoreFromDraft(this, shortVideoInfo, scenes, audioConfig);
        if (scenes == null || scenes.size() == 0) {
            onToast(R.string.no_media);
            finish();
            return;
        }
        onlyAlbumMode = getIntent().getIntExtra("only_album", 0);
        contentView = $(android.R.id.content);// 内容视图


        // From here on onDestroy does the full cleanup.
        hasInitialized = true;
        MusicSource.getInstance().init(this);
        StickerManager.getInstance().init(this);
        FontManager.getInstance().init(this);
        // 初始化播放速度配置
        PlaybackConfig.playbackRate = 1;
        initPlayerViews();
        // 计算并设置当前时间轴的时长
        int time;
        // A stored duration wins; otherwise the scenes are summed and the length written back to
        // the draft and database.
        if (shortVideoInfo.getDuration() > 0) {
            time = TimeUtils.toTimeMs(shortVideoInfo.getDuration());
        } else {
            time = draftManager.getTotalDuration(scenes);
            Timeline.getInstance().setCursorTime(time);
            VEAPI.getInstance().getShortVideoInfo().setDuration(MiscUtils.ms2s(time));
            VEAPI.getInstance().syncToDB();
        }
        // The timeline gets the project length through trimAfter and as its cursor time.
        Timeline.getInstance().trimAfter(time);
        Timeline.getInstance().setCursorTime(time);
        totalDuration = time;
        audioConfig.setDuration(totalDuration);
        this.videoSize = new VirtualVideo.Size(0, 0);
        // Worked numbers for the branches below: with a max side of 1280 and aspect 1.5 the size
        // is 1280 by 853; with aspect 0.5625 it is 720 by 1280.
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

        // configurePreview sets the container aspect and posts the first MSG_REFRESH, which builds
        // the preview.
        configurePreview();
        // The main menu fragment is also stored in videoEditFragm, which refreshTimeline,
        // rebuildVideo and onActivityResult use.
        videoEditFragment = VideoEditFragment.newInstance(uiConfig);
        videoEditFragm = videoEditFragment;
        videoEditFragment.setWizardEnabled(uiConfig.isEnableWizard());
        videoEditFragment.setListener(menuListener);
        changeFragment(R.id.fl_fragment_container, videoEditFragment);
        customAlbum = uiConfig.useCustomAlbum;
        audioConfig.setActive(true);
        DeviceUtils.getInstance().setEnabled(false);
        DeviceUtils.reset();
        // Registered listeners are told the draft's current time at start.
        notifyListenersTime(audioConfig.getCurrentTime());
    }

    /**
     * The width is set to the max preview side and the height to 0; the engine fills the size for
     * the scenes and proportion, and the aspect follows from it.
     */
    private void calcPreviewSize() {
        videoSize.set(videoView.getPreviewMaxWH(), 0);
        VirtualVideo.getMediaObjectOutSize(scenes, proportion, videoSize);
        playerAspect = videoSize.width / (videoSize.height + 0.0f);
    }

    /**
     * Clears shared caches and singletons only when the wizard flow is off; the playback rate,
     * cached video, thumbnails and collage state are reset in every case. It runs from finish and
     * again from onDestroy.
     */
    private void releaseResources() {
        if (uiConfig != null && !uiConfig.isEnableWizard()) {
            ResourceCache.getInstance().clear();

            StickerStyleManager.getInstance().clear();

            // Files in storage whose names start with "reverse" are deleted.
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
        // The timeline is missing when the editor finishes before initViews has built it.
        if (thumbnailLine != null) {
            thumbnailLine.refreshAll();
        }
    }

    /**
     * Pauses now and rebuilds later: MSG_REFRESH rebuilds the video and seeks back to
     * currentPosition once the current callback has returned.
     */
    private void refreshEditor() {
        pausePlayback();
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    /**
     * A progress dialog the user cannot cancel.
     */
    private void showLoadingDialog() {
        DialogUtils.showProgressDialog(VideoEditActivity.this, getString(R.string.isloading), false, null);
    }

    /**
     * The last step of a back press. Both paths save the draft and close with RESULT_CANCELED; for
     * a video type other than 1 the save also broadcasts "add_draft" and shows a toast.
     */
    private void exportVideo() {
        if (VEAPI.getInstance().getShortVideoInfo() != null && VEAPI.getInstance().getShortVideoInfo().getVideoType() != 1) {
            switchMode(false);
        } else {
            saveDraft(false, false);
        }
    }


    /**
     * Finds the player and title views and wires their clicks; it also creates virtualVideo and
     * attaches playerListener to the video view.
     */
    private void initPlayerViews() {
        // 初始化缩略图缓存目录
        BitmapCache.getInstance().setCacheDir(StoragePaths.getThumbnailDir());
        playerContainer = $(R.id.rlPlayerContainer);
        videoViewContainer = playerContainer;

        titleText = $(R.id.tvTitle);
        titleText.setText(R.string.video_edit);

        editorBar = $(R.id.titlebar_layout);

        backButton = $(R.id.btnLeft);
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vepub_public_menu_cancel, 0, 0, 0);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        backButton.setPadding(25, 0, 0, 0);

        exportButton = $(R.id.btnRight);
        exportLayout = $(R.id.ll_export);
        exportButton.setVisibility(View.VISIBLE);
        exportButton.setText(R.string.export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The export button keeps the screen on and opens the export page.
                prepareExport();
                openExportPage();
            }
        });

        bottomLayout = $(R.id.rlPlayerBottomMenu);
        fullScreenButton = $(R.id.ivFullScreen);
        fullScreenButton.setOnClickListener(clickListener);
        fullScreenButton2 = $(R.id.ivFullScreen2);
        fullScreenButton2.setOnClickListener(clickListener);
        bottomPlayButton = $(R.id.player);
        bottomPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        previewFrame = $(R.id.rlPreview);

        fragmentContainer = $(R.id.linear_words);

        progressView = $(R.id.progressView);
        progressView.setScroll(true);
        progressView.setListener(progressListener);
        // -1 means no saved position.
        currentSeconds = -1;
        virtualVideo = new VirtualVideo();
        mVirtualVideo = virtualVideo;
        videoView = $(R.id.epvPreview);
        videoView.setOnPlaybackListener(playerListener);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.util.Log.e(TAG, "onClick: " + this);
                // A tap plays or pauses only when no menu item is checked or the music item is.
                int checkedId = videoEditFragment.getCheckedId();
                if (checkedId == -1 || checkedId == R.id.rb_music) {
                    togglePlay();
                }
            }
        });


        draftButton.setVisibility(uiConfig.isEnableDraft() ? View.GONE : View.GONE);

        timeText = $(R.id.tv_progress);
        durationText = $(R.id.tv_total_duration);
        backgroundImage = $(R.id.iv_player);
        bottomLayout2 = $(R.id.rl_thumbnail);
        addImage = $(R.id.iv_add);
        addLayout = $(R.id.ll_add);

        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New media can be added only while the main menu is visible.
                if (videoEditFragment.isVisible()) {
                    pausePlayback();
                    openMediaSelector(true);
                }
            }
        });

        bottomLabel = $(R.id.tv_zoom);
        collageContainer = $(R.id.fragment_collage);
        colorPicker = $(R.id.color_picker);
        coverLayout = $(R.id.ll_cover);
        coverImage = $(R.id.iv_cover);

        // 设置水印
        showWatermark(previewFrame);
        showExportButtons();
        maskButton = $(R.id.rb_mask);
        maskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mask button toggles isDraggingProgress and shows or hides the mask with it.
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

        // Jump to start: with a scene selected, 50 ms into it (4050 for the range 4000 to 8000);
        // otherwise 0.
        $(R.id.btn_fast_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    videoView.pause();
                    backgroundImage.setImageResource(R.drawable.vepub_btn_edit_play);
                }
                if (currentIndex != -1) {
                    int time[] = getSegmentRange(thumbnailLine.getIndex());
                    seekAndScrollTo(time[0] + 50);
                } else {
                    seekAndScrollTo(0);
                }

            }
        });
        // Jump to end: 50 ms before the selected scene's end, or totalDuration with none selected.
        $(R.id.btn_fast_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    videoView.pause();
                    backgroundImage.setImageResource(R.drawable.vepub_btn_edit_play);
                }
                if (currentIndex != -1) {
                    int time[] = getSegmentRange(thumbnailLine.getIndex());
                    seekAndScrollTo(time[1] - 50);
                } else {
                    seekAndScrollTo(totalDuration);
                }
            }
        });
    }

    /**
     * How many more media may be added: with a limit of 10 and 7 scenes it returns 3; a limit of 0
     * or less gives -1, and openMediaSelector refuses when the result is 0.
     */
    private int getDurationBefore() {
        return uiConfig.mediaCountLimit > 0 ? uiConfig.mediaCountLimit - scenes.size() : -1;
    }

    private void showProportionFragment() {
        if (proportionFragment == null) {
            proportionFragment = new ProportionFragment();
        }
        switchFragment(proportionFragment, false);
    }

    /**
     * Background panel for the scene under the player. Index 8 on the scene editor makes
     * refreshTimeline pass scene changes to this panel as the cursor moves; onEditCancel and
     * onEditSure set it back to 0.
     */
    private void showBackgroundFragment() {
        if (backgroundFragment == null) {
            backgroundFragment = BackgroundNewFragment.newInstance();
            backgroundFragm = backgroundFragment;
        }

        float currentTime = videoView.getCurrentPosition();
        int sceneIndex = draftManager.findSceneIndexAt(scenes, TimeUtils.toTimeMs(currentTime));
        int startTime = draftManager.getSceneStartTime(scenes, sceneIndex);

        draftManager.setIndex(8);
        videoView.seekTo(currentTime, 1);

        backgroundFragment.initScene(sceneIndex, scenes.get(sceneIndex), startTime);
        backgroundFragment.setContainer(fragmentContainer);
        backgroundFragment.setPreviewView(backgroundImage);
        backgroundFragment.setBorderLineView(borderLineView);
        backgroundFragment.setListener(new BackgroundNewFragment.BackgroundChangeListener() {
            @Override
            public void onBlurChanged(int sceneIndex, Scene scene, float radius, boolean applyAll) {
                // Each change stores the scene, can spread the background to the other scenes,
                // refreshes the view and saves the list.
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

    /**
     * Calls release on each registered listener when playback completes.
     */
    private void releaseEffects() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.valueAt(i).release();
        }
    }

    /**
     * Reads the player's length in seconds and pushes it everywhere in milliseconds: 12.5 s
     * becomes 12500 on the strip, labels and seek bar, while the draft gets 12.5 s.
     */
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
        seekBar.setMax(totalDuration);

        exportParamOne = videoView.getVideoWidth();
        exportParamTwo = videoView.getVideoHeight();

        seekProgress = videoView.getVideoWidth();
        secondarySeekIndex = videoView.getVideoHeight();
        VEAPI.getInstance().getShortVideoInfo().setDuration(durationSec);
        syncDraftToDb();
        // The first call only clears hasChanged; later calls refresh the thumbnails from the
        // scenes.
        if (hasChanged) {
            hasChanged = false;
        } else {
            refreshSceneThumbs();
        }
    }

    /**
     * Plays the edited transition. With the hinted scene ending at 8000 and animationOffset 1500,
     * currentPosition becomes 7250 and progressPosition 7.25; playback starts at 6750 and pauses
     * 2000 ms later through MSG_SCROLL_PROGRESS.
     */
    private void seekToPendingPosition() {
        if (hasPendingSeek) {
            currentPosition = getSegmentRange(currentIndexHint)[1] - animationOffset / 2;
            progressPosition = currentPosition / 1000.0f;
            currentPosition -= SEEK_ANIM_DURATION;
            seekToTime(currentPosition);
            play();

            delayHandler.removeMessages(MSG_SCROLL_PROGRESS);
            delayHandler.sendEmptyMessageDelayed(MSG_SCROLL_PROGRESS,
                    animationOffset + SEEK_ANIM_DURATION);
            hasPendingSeek = false;
        }
    }

    /**
     * With the subtitle canvas menu open, a play request only closes that editor; the freeze
     * panel's play icon follows the state.
     */
    private void togglePlay() {
        if (isPlaying()) {
            pausePlayback();
            if (currentFragment == effectFreezeFragment && effectFreezeFragment != null) {
                effectFreezeFragment.onPlayerPauseUI();
            }
        } else {
            if (subtitleFragment != null) {
                if (subtitleFragment.specialMenuLayout != null && subtitleFragment.specialMenuLayout.getVisibility() == View.VISIBLE) {
                    subtitleFragment.exitCanvasEdit();
                    subtitleFragment.hideEditingUI();
                } else {
                    subtitleFragment.hideEditingUI();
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

    /**
     * Back to the main menu: title, export buttons, strip and fragment are restored, and the menu
     * is rebuilt for the current scene when it asks for it.
     */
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

    /**
     * The sound panel shows its picker in secondaryContainer.
     */
    private void showSoundFragment() {
        progressView.setScroll(true);
        titleText.setText(R.string.sound);
        if (soundFragment == null) {
            soundFragment = SoundFragment.newInstance();
        }
        soundFragment.setMusicPaths(uiConfig.soundTypeUrl, uiConfig.soundUrl);
        soundFragment.setAutoFinish();
        soundFragment.setMusicContainer(secondaryContainer, R.id.soundSelect);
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
        // getSceneAt returns null for an index out of range; the exception that follows is caught
        // and printed, and the panel opens anyway.
        effectIndex = getCurrentSceneIndex();
        if (musicEffectFragment == null) {
            musicEffectFragment = MusicEffectFragment.newInstance();
        }
        try {
            musicEffectFragment.setMedia(getSceneAt(effectIndex).getAllMedia().get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        switchFragment(musicEffectFragment, false);
    }

    /**
     * The new MV url is used when configured, otherwise the older one.
     */
    private void showMvFragment() {
        prepareMvMode();
        if (mvFragment == null) {
            final boolean isNewMv = !TextUtils.isEmpty(uiConfig.newMvUrl);
            mvFragment = new MVFragment(isNewMv, isNewMv ? uiConfig.newMvUrl : uiConfig.mvUrl, true);
        }
        switchFragment(mvFragment, false);
        if (!isPlaying()) {
            pausePlayback();
        }
    }

    /**
     * refresh true means a full rebuild, since rebuildVideo(false) resets everything while true
     * only updates the music. The seek time is returned unchanged.
     */
    private int pauseAndSeek(boolean refresh, int seekTime) {
        pausePlayback();
        rebuildVideo(!refresh);
        seekAndScrollTo(seekTime);
        return seekTime;
    }

    /**
     * Landing point inside a range: its start plus 200 ms or a quarter of its length, whichever is
     * less. The range 4000 to 8000 gives 4200, 4000 to 4400 gives 4100, and a range starting at 0
     * gives 0.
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
        if (data instanceof String){
            String json = (String) data;
            if (!TextUtils.isEmpty(json)){
                return ParcelUtils.parseParcelable(json,VideoOb.CREATOR);
            }
        }
        return data;
    }

    private VirtualVideo.Size videoSize; // current export size
    private Fragment currentMenuFragment;
    private Scene currentScene; // current scene
    private DraftExporter exportHelper;
    private final int defaultDuration;
    private SceneEditor sceneEditor;
    private float proportion;   // aspect ratio
    private ArrayList<CollageInfo> collageInfos; // collage list
    private List<CaptionLiteObject> captionList; // caption list
    private boolean hasWatermark;
    private boolean isLoading;
    private boolean isExportRunning;

    /**
     * Applies a new proportion. The display size comes from the proportion or the whole view and
     * the video size from the scenes; when the ratio differs from previousAspect every scene and
     * collage is fitted again and the refresh waits for the collage callback.
     */
    private void applyAspectRatio(float previousAspect) {
        float srcRatio = getAudioConfig().getProportionAsp();
        int width;
        int height;
        if (srcRatio > 0) {
            Rect dstRect = new Rect();
            MiscUtils.fixClipRect(
                    srcRatio,
                    videoView.getWidth(),
                    videoView.getHeight(),
                    dstRect);
            width = dstRect.width();
            height = dstRect.height();
        } else {
            width = videoView.getWidth();
            height = videoView.getHeight();
        }

        //prepare videosize
        calcPreviewSize();
        prepareVideoSize();
        float ratio = videoSize.width / (videoSize.height + 0.0f);
        // Landscape keeps the width and derives the height, portrait the reverse: width 1080 and
        // ratio 1.5 give a height of 720.
        if (ratio > 1) {
            height = (int) (width / ratio);
        } else {
            width = (int) (height * ratio);
        }
        // This is an exact float comparison. Scenes and collages are re-fitted only when the ratio
        // differs. MSG_REFRESH is sent either way, but on a change only after fixCollageRatio calls
        // back.
        if (ratio != previousAspect) {
            //process video size
            ProportionModel proportionModel = new ProportionModel();
            for (Scene scene : scenes) {
                proportionModel.applyProportion(VideoEditActivity.this, scene, ratio);
            }
            TimeUtils.fixCollageRatio(previousAspect, videoSize.width, videoSize.height, collageInfos, new ActionListener() {
                @Override
                public void onAction() {
                    handler.sendEmptyMessage(MSG_REFRESH);
                }
            }, width, height, virtualVideo, videoView, audioConfig.getWatermark());
        } else {
            handler.sendEmptyMessage(MSG_REFRESH);
        }
    }

    /**
     * On success with isLoading the draft is saved with a result; otherwise the screen returns to
     * editing, and the draft is deleted when hasWatermark is set. Cancels clear exportHelper;
     * failures toast and rebuild the preview that startExport stopped.
     */
    private void onExportEnd(int errorCode, int errorExtra, String path) {
        isExportRunning = false;
        if (errorCode >= VirtualVideo.RESULT_SUCCESS) {
            exportHelper = null;
            if (isLoading) {
                switchMode(true);
            } else {
                resetExportState();
                if (null != shortVideoInfo && hasWatermark) {
                    SdkEntry.deleteDraft(this, shortVideoInfo);
                }
            }
        } else {
            if (errorCode == VirtualVideo.WHAT_EXPORT_CANCEL) {
                exportHelper = null;
            } else if (errorCode == -401) {
                onToast(getString(R.string.export_failed));
                String errorTip = getString(R.string.export_failed_by_appverify);
                Log.e(TAG, "onExportEndImp:" + errorTip + ",result:" + errorCode);
                exportHelper = null;
            } else if ((errorExtra == -264 || errorExtra == -260) && exportHelper.canRetry()) {
                // retry the export once
                exportHelper.setCanRetry(false);
                // These two extra codes get one retry with the same exporter; clearing canRetry
                // first sends a second such failure to the final branch.
                retryExport();
                return;
            } else {
                exportHelper = null;
                String errorTip = getString(R.string.export_failed);
                // This extra code picks the no-free-space message.
                if (errorExtra == -281) {
                    errorTip = getString(R.string.export_failed_no_free_space);
                }
                onToast(errorTip);
                Log.e(TAG, "onExportEndImp:" + errorTip + ",result:" + errorCode + ",extra:" + errorExtra);
            }
            rebuildVideo(false);
            pausePlayback();
        }
    }

    /**
     * Clamps to 0 and the player's length in milliseconds: with 12.5 s, 15000 becomes 12500 and
     * -200 becomes 0. The seek is skipped when the player already stands at that millisecond,
     * unless force; the strip and label are updated either way.
     */
    private void seekToPosition(int time, boolean force) {
        if (isEditMode) thumbnailLine.refreshThumbs();
        time = Math.max(time, 0);
        int durationMS = TimeUtils.s2ms(videoView.getDuration());
        if (durationMS > 0) {
            time = Math.min(durationMS, time);
        }
        if (time != getSceneCount() || force) {
            videoView.seekTo(TimeUtils.ms2s(time));
            currentPosition = time;
            if (isEditMode) {
                timeScrollView.setProgress(currentPosition);
            }
        }
        progressView.setProgress(time);
        timeText.setText(getTime(time));
    }

    //replace with album media, create new scene
    private void replaceMediaFromAlbum(Intent data) {
        // Replaces the current scene's media with the first picked file, carrying over effects,
        // alpha, volume, speed, placement and angle.
        if (data == null) return;
        ArrayList<String> patharrays = data.getStringArrayListExtra("album_result");
        if (patharrays == null) return;
        String path = patharrays.get(0);
        MediaObject newMedia = null;
        try {
            newMedia = new MediaObject(path);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
        if (newMedia == null) return;
        if (currentIndex >= 0 && currentIndex < scenes.size()) {
            MediaObject sourceMedia = scenes.get(currentIndex).getAllMedia().get(0);
            boolean oldIsImage = sourceMedia.getMediaType() == MediaType.MEDIA_IMAGE_TYPE;
            newMedia.setEffectInfos(sourceMedia.getEffectInfos());
            newMedia.setAlpha(sourceMedia.getAlpha());
            newMedia.setMixFactor(sourceMedia.getMixFactor());
            newMedia.setSpeed(sourceMedia.getSpeed());
            newMedia.setShowRectF(sourceMedia.getShowRectF());
            newMedia.setShowAngle(sourceMedia.getShowAngle());
            // An image source also passes its length and range to the new media.
            if (oldIsImage) {
                newMedia.setIntrinsicDuration(sourceMedia.getIntrinsicDuration());
                newMedia.setTimeRange(0, sourceMedia.getDuration());
            }

            Scene tmpScene = scenes.get(currentIndex);
            Scene newScene = VirtualVideo.createScene();

            // A background made from the same file as the old media is rebuilt from the new file
            // with the old filters and the new angle; any other background is kept.
            if (null != tmpScene.getBackground() && tmpScene.getBackground().getMediaPath().equals(sourceMedia.getMediaPath())) {
                try {
                    MediaObject newBackground = new MediaObject(newMedia.getMediaPath());
                    newBackground.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO);
                    newBackground.changeFilterList(tmpScene.getBackground().getFilterList());
                    newBackground.setShowAngle(newMedia.getShowAngle());
                    newScene.setBackground(newBackground);
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                newScene.setBackground(tmpScene.getBackground());
            }
            // A colour replaces a background media, so it is set only when the scene has none.
            if (newScene.getBackground() == null) {
                // A scene left with no background media takes the old scene's colour.
                newScene.setBackground(tmpScene.getBackgroundColor());
            }
            newScene.addMedia(newMedia);
            scenes.set(currentIndex, newScene);
            sceneEditor.initVideoTag(newScene.getAllMedia().get(0), 0, null);
            thumbnailLine.replaceScene(currentIndex, newScene);
            refreshEditor();
            // pauseAndSeek(true, ...) rebuilds in full and puts the cursor at the new scene's
            // start.
            pauseAndSeek(true, getSegmentRange(currentIndex)[0]);
            saveSceneList();
        }
    }

    private void recycleBitmap(Bitmap mAeffect) {
        if (mAeffect != null && !mAeffect.isRecycled())
            mAeffect.recycle();
    }

    /**
     * Sub-panels of the collage menu go into fragment_menu and are remembered, so hideMenuFragment
     * can remove them.
     */
    private void showMenuFragment(Fragment fragment) {
        int menuContainer = R.id.fragment_menu;
        super.changeFragment(menuContainer, fragment);
        currentMenuFragment = fragment;
        $(menuContainer).setVisibility(View.VISIBLE);
        Animation bottomInAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
        $(menuContainer).startAnimation(bottomInAnim);
    }

    /**
     * Collects all audio into the video. With the audio panel checked its working list is used,
     * otherwise the timeline's audios; sounds and secondary sounds are always added.
     */
    private void applyBackgroundMusic(VirtualVideo virtualVideo) {
        virtualVideo.clearMusic();

        List<Music> musicList = new ArrayList<>();
        if (videoEditFragment.getCheckedId() == R.id.rb_audio) {
            if (null != audioFragment) {
                for (Music music : audioFragment.getMusicList()) {
                    musicList.add(music);
                }

            }
        } else {
            ArrayList<AudioInfo> audioInfoArrayList = Timeline.getInstance().getAudiosAtCursor();
            int size = audioInfoArrayList.size();
            for (int i = 0; i < size; i++) {
                musicList.add(audioInfoArrayList.get(i).getAudio());
            }
        }

        List<SoundInfo> soundInfoList = Timeline.getInstance().getSoundsAtCursor();
        for (SoundInfo soundInfo : soundInfoList) {
            musicList.add(soundInfo.getmMusic());
        }
        List<SoundInfo> secondarySoundInfoList = Timeline.getInstance().getSecondarySoundsAtCursor();
        for (SoundInfo soundInfo : secondarySoundInfoList) {
            musicList.add(soundInfo.getmMusic());
        }

        audioConfig.setSoundEffectId(musicFilterType);
        Music music = Timeline.getInstance().getMusic();
        if (null != music) {
            music = music.copy();
            // Music that starts after the end is dropped; otherwise its end is cut to the project,
            // so music from 10 to 40 s with totalDuration 30000 keeps 10 to 30 s.
            float timelineStart = music.getTimelineStart();
            if (TimeUtils.s2ms(timelineStart) > totalDuration) {
                music = null;
            } else {
                // clip the music to the video duration
                float timelineEnd = Math.min(TimeUtils.ms2s(totalDuration),
                        music.getTimelineEnd());

                music.setTimelineRange(timelineStart, timelineEnd);
            }
        }


        // The menu is told whether there is any music, main or listed.
        if (null == music && musicList.size() <= 0) {
            videoEditFragment.setHasMusic(false);
        } else {
            videoEditFragment.setHasMusic(true);
        }
        SoundMixer.applyMusic(virtualVideo, music, musicList, audioConfig.getMusicMixFactor(), audioConfig);
    }

    /**
     * Loads the scenes and timeline items into video. totalDuration becomes the sum of the scene
     * lengths; captions, collages and effects that start after it are left out, and those running
     * past it are cut on the stored objects themselves.
     */
    private void applyScenesToVideo(VirtualVideo video, List<Scene> scenes) {
        float dur = 0;
        for (Scene scene : scenes) {
            dur += scene.getDuration();
        }
        totalDuration = TimeUtils.s2ms(dur);
        audioConfig.setDuration(totalDuration);
        Timeline.getInstance().setCursorTime(totalDuration);
        int count = captionList.size();
        List<CaptionLiteObject> cloneList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            CaptionLiteObject captionObject = captionList.get(i);
            // A caption from 25 to 35 s in a 30 s project becomes 25 to 30; one starting at 31 s
            // is left out.
            if (captionObject.getTimelineStart() < dur) {
                if (captionObject.getTimelineEnd() > dur) {
                    captionObject.setTimelineRange(captionObject.getTimelineStart(), dur);
                }
                cloneList.add(captionObject);
            }
        }

        ArrayList<CollageInfo> collageInfos = new ArrayList<>();
        for (CollageInfo collageInfo : this.collageInfos) {
            // Collage times are in milliseconds, so they are compared with totalDuration and
            // converted to seconds for the cut.
            if (collageInfo.getStart() < totalDuration) {
                if (collageInfo.getEnd() > totalDuration) {
                    // clip to the video duration
                    collageInfo.fixMediaLine(
                            TimeUtils.ms2s(collageInfo.getStart()),
                            dur
                    );
                }
                collageInfos.add(collageInfo);
            }
        }

        // The watermark is laid over the whole length, except while the watermark panel is
        // current.
        if (audioConfig.getWatermark() != null) {
            if (!(currentFragment instanceof WatermarkFragment)) {
                CollageInfo watermark = audioConfig.getWatermark();
                watermark.fixMediaLine(0, dur);
                collageInfos.add(watermark);
            }

        }


        ArrayList<EffectInfo> effectInfos = new ArrayList<>();
        for (EffectInfo effectInfo : this.effectInfos) {
            if (effectInfo.getStartTime() < dur) {
                if (effectInfo.getEndTime() > dur) {
                    effectInfo.setTimelineRange(effectInfo.getStartTime(), dur);
                }
                effectInfos.add(effectInfo);
            }
        }

        VideoLoader.load(video, scenes,
                effectInfos,
                audioConfig.getFilterInfo(),
                uiConfig.enableTitlingAndSpecialEffectOuter,
                Timeline.getInstance().getWordsAtCursor(),
                cloneList,
                Timeline.getInstance().getStickersAtCursor(),
                collageInfos,
                audioConfig);
    }

    //modify media defaults
    private void applyMediaDefaults(Scene scene) {
        // Image default animation follows the project setting, and every media keeps its aspect
        // ratio.
        for (MediaObject mediaObject : scene.getAllMedia()) {
            if (getAudioConfig().isEnableImageAnimation()) {
                mediaObject.setClearImageDefaultAnimation(false);
            } else {
                mediaObject.setClearImageDefaultAnimation(true);
            }
        }
        for (MediaObject media : scene.getAllMedia()) {
            media.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO);
        }
    }

    /**
     * Auto-repeat is on only for the main menu and only when the UI config enables it.
     */
    private void setCurrentFragment(BaseFragment fragment) {
        this.currentFragment = fragment;
        if (uiConfig.enableAutoRepeat &&
                currentFragment instanceof VideoEditFragment) {
            videoView.setAutoRepeat(true);
        } else {
            videoView.setAutoRepeat(false);
        }
    }

    /**
     * The full-screen button shows only with the main menu. Asking for the current panel again
     * only refreshes state; any change sets isEditMode, which showEditFragment then clears.
     */
    private void switchFragment(final BaseFragment targetFragment, boolean showAnimation) {
        if (!fullscreenMode) {
            fullScreenButton.setVisibility((targetFragment == videoEditFragment && videoEditFragment != null) ? View.VISIBLE : View.GONE);
        }
        backgroundImage.setVisibility(View.VISIBLE);
        if (currentFragment == targetFragment) {
            setCurrentFragment(targetFragment);
            return;
        }

        isEditMode = true;
        FragmentTransaction transaction;
        try {
            if (!showAnimation) {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fl_fragment_container, targetFragment);
                transaction.commit();
                setCurrentFragment(targetFragment);
            } else {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_out);
                $(R.id.rlEditorMenuAndSubLayout).startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fl_fragment_container, targetFragment);
                        transaction.commit();
                        Animation animationIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.editor_preview_slide_in);
                        $(R.id.rlEditorMenuAndSubLayout).startAnimation(animationIn);
                        setCurrentFragment(targetFragment);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cover image becomes a caption over the whole frame for the first 0.3 s, stored on the
     * settings and the draft.
     */
    private void setCoverCaption(String coverStr) {
        try {
            CaptionLiteObject caption = new CaptionLiteObject(null, coverStr);
            caption.setShowRectF(new RectF(0f, 0f, 1f, 1f));
            caption.setTimelineRange(0, 0.3f);
            audioConfig.setCoverCaption(caption);
            VEAPI.getInstance().getShortVideoInfo().setCoverCaption(caption);
            syncDraftToDb();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the scene references into the given list after applying the image animation setting,
     * and reloads captions from the timeline unless the sticker item is checked.
     */
    private void fillScenes(List<Scene> scenes) {
        sceneEditor.setImageAnimation(this.scenes, getAudioConfig().isEnableImageAnimation());
        scenes.addAll(this.scenes);
        if (videoEditFragment.getCheckedId() != R.id.rb_sticker) {
            refreshMediaSection();
        }
    }

    /**
     * The draft export runs on a pool thread and the result comes back on handler. With
     * sendResult, message 58 carries saveOnly and decides between finishing with the edit result
     * and RESULT_CANCELED; without it the screen closes with RESULT_CANCELED.
     */
    private void saveDraft(final boolean saveOnly, final boolean sendResult) {
        pausePlayback();
        DialogUtils.showProgressDialog(this, R.string.isDrafting);
        DraftDbManager.getInstance().init(this);
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                sceneEditor.exportDraft(VideoEditActivity.this, shortVideoInfo,
                        totalDuration,
                        scenes, exportConfig, uiConfig,
                        effectInfos, audioConfig,
                        proportion, exportParamOne,
                        exportParamTwo);

                if (sendResult) {
                    handler.obtainMessage(58, saveOnly).sendToTarget();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * The offset of progressPosition inside the current scene, in seconds.
     */
    private float getCurrentSceneDuration() {
        return getSceneStartTime(currentIndex);
    }

    //update attributes: status, button
    private void updateEditMenu() {
        // Chooses the video or image menu for currentScene and tells the menu whether there are
        // several scenes and a next one.
        if (currentScene == null) {
            Log.e(TAG, "onListViewItemSelected:  mCurrentScene is null");
            return;
        }
        List<MediaObject> medias = currentScene.getAllMedia();
        MediaObject currentMedia = medias.get(0);
        if (currentMedia.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            videoEditFragment.showVideoMenu();
            if (videoEditFragment.isMenuExpanded()) {
                videoEditFragment.refreshMenu(true);
            }
        } else { //image
            VideoOb info = (VideoOb) currentMedia.getTag();
            if (info != null) {
                videoEditFragment.showImageMenu(info.isExtPic == 1, currentMedia.isMotionImage());
                if (videoEditFragment.isMenuExpanded()) {
                    videoEditFragment.setExtPic(info.isExtPic == 1);
                    videoEditFragment.setMotionImage(currentMedia.isMotionImage());
                    videoEditFragment.refreshMenu(false);
                }
            }
        }
        videoEditFragment.setMultiScene(scenes.size() > 1);
        if (scenes.size() > 1) {
            // With 3 scenes and index 2 there is no next scene.
            videoEditFragment.setHasNextScene(scenes.size() - 1 != currentIndex);
        } else {
            videoEditFragment.setHasNextScene(false);
        }
    }

    /**
     * The draft stores the list itself, then the database is synced.
     */
    private void saveSceneList() {
        VEAPI.getInstance().getShortVideoInfo().setSceneList(scenes);
        syncDraftToDb();
    }

    private void syncDraftToDb() {
        VEAPI.getInstance().syncToDB();
    }

    private CutoutFragment cutoutFragment;
    private GraffitiFragment graffitiFragment;
    private ExportTask exportTask;
    private String editResult;
    private final int defaultSpeed;
    private final int defaultFrameRate;
    private boolean dirty;
    private float lastCheckedTime;
    private boolean isEditable;
    private int maxSceneCount;
    private boolean isFirstLoad;

  /**
   * Chroma key panel for currentMedia. keepMatched remembers the last enabled flag so confirm
   * applies the same mode, and the colour picker gets a frame of the media to pick from.
   */
  private void showCutoutEditor() {
    if (cutoutFragment == null) {
      cutoutFragment = CutoutFragment.newInstance();
    }
    cutoutFragment.setCallback(new CutoutFragment.Callback() {
      private boolean keepMatched;

      @Override
      public void onClose() {
        colorPicker.setVisibility(View.GONE);
        collageFragment.openGallery();
        hideMenuFragment();
      }

      // Every change builds a new key from the picked colour and both thresholds and applies it
      // through the collage panel.
      @Override
      public void onKeyChanged(boolean enabled, float upper, float lower) {
        pausePlayback();
        VisualFilterConfig.ChromaKey chromaKey = new VisualFilterConfig.ChromaKey(cutoutFragment.getKeyColor());
        keepMatched = enabled;
        if (enabled) {
          chromaKey.setMode(1);
        } else {
          chromaKey.setMode(2);
        }
        chromaKey.setThresholdUpper(upper);
        chromaKey.setThresholdLower(lower);
        collageFragment.applyFilter(chromaKey);
      }

      @Override
      public void onKeyConfirmed(boolean hasKey, int color, float upper,
          float lower) {
        if (!hasKey) {
          collageFragment.initThumbNails();
        } else {
          VisualFilterConfig.ChromaKey chromaKey = new VisualFilterConfig.ChromaKey(color);
          if (keepMatched) {
            chromaKey.setMode(1);
          } else {
            chromaKey.setMode(2);
          }
          chromaKey.setThresholdUpper(upper);
          chromaKey.setThresholdLower(lower);
          collageFragment.applyFilter(chromaKey);
        }
        collageFragment.openGallery();
        colorPicker.setVisibility(View.GONE);
        hideMenuFragment();
      }

      @Override
      public void onKeyCancelled() {
        collageFragment.initThumbNails();
      }
    });
    // An existing key seeds the panel. When no key is found, c ends equal to count and default
    // thresholds are used with the key off; a list of three filters without a key leaves c at 3.
    List<VisualFilterConfig> list = currentMedia.getFilterList();
    int c = 0;
    int count = list != null ? list.size() : 0;
    if (list != null) {
      for (; c < list.size(); c++) {
        VisualFilterConfig con = list.get(c);
        if (con instanceof VisualFilterConfig.ChromaKey) {
          cutoutFragment.setKeyColor(((VisualFilterConfig.ChromaKey) con).getColor());
          cutoutFragment.setThresholds( ((VisualFilterConfig.ChromaKey) con).getThresholdUpper(),
              ((VisualFilterConfig.ChromaKey) con).getThresholdLower(),
              ((VisualFilterConfig.ChromaKey) con).getMode());
          break;
        }
      }
    }
    // no chroma key on the media yet: start from the default thresholds
    if (c == count) {
      cutoutFragment.setThresholds(0.5f, 0.5f, 1);
    }
    cutoutFragment.setKeyEnabled(c == count ? false : true);
    colorPicker
        .setListener(new ColorpickerView.OnColorPickListener() {

          @Override
          public void onColorPicked(int color) {
            cutoutFragment.setPickedColor(color);
            VisualFilterConfig.ChromaKey key = new VisualFilterConfig.ChromaKey(color);
            key.setThresholdUpper(cutoutFragment.getThresholdUpper());
            key.setThresholdLower(cutoutFragment.getThresholdLower());
            collageFragment.applyFilter(key);

          }
        });
    // The frame is rendered off the UI thread into a bitmap the size of the media on screen: a
    // show rect of 0.5 by 0.4 in a 1080 by 1920 container gives 540 by 768.
    ThreadPoolUtils.executeEx(new Runnable() {

      @Override
      public void run() {
        VirtualVideo compositeVideo = new VirtualVideo();
        Scene compositeScene = VirtualVideo.createScene();
        MediaObject media = currentMedia.copy();
        media.setTimelineRange(0f, media.getDuration());
        media.setShowRectF(null);
        compositeScene.addMedia(media);
        compositeVideo.addScene(compositeScene);
        final Bitmap result = Bitmap.createBitmap((int) (currentMedia
            .getShowRectF().width() * fragmentContainer.getWidth()),
            (int) (currentMedia.getShowRectF().height() * fragmentContainer.getHeight()),
            Bitmap.Config.ARGB_8888);
        // The frame time is the player position minus the media's timeline start, never below 0.
        float time = Math.max(0,
            TimeUtils.toSeconds(getSceneCount()) - currentMedia.getTimelineFrom());
        if (compositeVideo.getSnapshot(VideoEditActivity.this, time,
            result)) {
          // Only a frame that was taken opens the panel; the temporary video is released either
          // way.
          runOnUiThread(new Runnable() {

            @Override
            public void run() {
              colorPicker.setOriginalDrawable(result,
                  currentMedia.getShowAngle(),
                  currentMedia.getShowRectF(), fragmentContainer.getWidth(),
                  fragmentContainer.getHeight());
              colorPicker.setVisibility(View.VISIBLE);
              collageFragment.setupClickListeners();
              showMenuFragment(cutoutFragment);
            }
          });
        }
        compositeVideo.release();
      }
    });
  }

  /**
   * Removes the sub-panel with state loss allowed, hides the menu and the mask button, and resets
   * editMode.
   */
  private void hideMenuFragment() {
    editMode = 0;
    if (currentMenuFragment != null) {
      getSupportFragmentManager().beginTransaction()
          .remove(currentMenuFragment).commitAllowingStateLoss();
      currentMenuFragment = null;
    }
    $(R.id.fragment_menu).setVisibility(View.GONE);
    maskButton.setVisibility(View.GONE);
    if (previewMenuFragment != null) {
      previewMenuFragment.resetSelection();
    }
  }

  private void resetPreviewMode() {
    hideEditButtons();
    isEditShown = false;
    videoView.setAutoRepeat(false);
  }

  private void showGraffitiEditor() {
    hideEditButtons();
    progressView.setScroll(false);
    progressView.setVisibility(View.GONE);
    if (graffitiFragment == null) {
      graffitiFragment = GraffitiFragment
          .newInstance(false, false);
    }
    graffitiFragment.setPaintView((PaintView) $(R.id.paintView));
    graffitiFragment.setCaptionListener(new GraffitiFragment.CaptionChangeListener() {

      @Override
      public void onCaptionRemoved(CaptionLiteObject caption) {
        virtualVideo.deleteSubtitleObject(caption);
        videoView.refresh();
      }

      @Override
      public void onCaptionAdded(CaptionLiteObject caption) {
        virtualVideo.updateSubtitleObject(caption);
        videoView.refresh();
      }
    });
    pausePlayback();
    graffitiFragment.markForceExit();
    switchFragment(graffitiFragment, false);
  }

  /**
   * INVISIBLE keeps the bars' layout space.
   */
  private void hideEditButtons() {
    bottomLayout2.setVisibility(View.INVISIBLE);
    editorBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Rebuilds captionList from the captions of every finished sticker.
   */
  private void loadCaptionList() {
    captionList.clear();
    List stickers = Timeline.getInstance().getFinishedStickers();
    if (stickers != null) {
      int size = stickers.size();
      if (size > 0) {
        for (int i = 0; i < size; i++) {
          StickerInfo info = (StickerInfo) stickers.get(i);
          if (info != null) {
            ArrayList<CaptionLiteObject> captions = info.getList();
            if (captions != null && captions.size() > 0) {
              captionList.addAll(captions);
            }
          }
        }
      }
    }
  }

  /**
   * Applies the audio panel's list and rebuilds, but only while that panel is visible.
   */
  private void closeAudioFragment() {
    if (audioFragment != null && audioFragment.isVisible()) {
      audioFragment.applyAudioList();
      refreshEditor();
    }
  }

  private void handleEditToggle() {
    if (isEditShown) {
      returnToMainState();
    } else {
      showEditFragment();
    }
  }

  /**
   * A second request while exportHelper exists is refused; otherwise the player stops before the
   * exporter starts.
   */
  private void startExport() {
    if (exportHelper != null) {
      Log.e(TAG, "is exporting....");
      return;
    }
    pausePlayback();
    videoView.stop();
    exportHelper = new DraftExporter(this);
    startExportTask();
  }

  /**
   * Collects the same clipped items as applyScenesToVideo and starts the export with them;
   * totalDuration is summed from the scenes when not yet known.
   */
  private void startExportTask() {

    ArrayList<Scene> scenes = new ArrayList<>();
    fillScenes(scenes);
    if (totalDuration <= 0) {
      totalDuration = 0;
      for (Scene scene : scenes) {
        totalDuration += TimeUtils.toMillis(scene.getDuration());
      }
      Timeline.getInstance().setCursorTime(totalDuration);
      audioConfig.setTotalTime(totalDuration);
    }
    float duration = TimeUtils.toSeconds(totalDuration);
    ArrayList<CaptionObject> captions = Timeline.getInstance()
        .getCaptions();
    ArrayList<DewatermarkObject> mDewatermarkObjects = Timeline.getInstance()
        .getDewatermarkObjects();
    ArrayList<CollageInfo> collageInfos = new ArrayList<CollageInfo>();
    for (CollageInfo ci : this.collageInfos) {
      if (ci.getStart() < totalDuration) {
        if (ci.getEnd() > totalDuration) {
          ci.fixMediaLine(TimeUtils.toSeconds(ci.getStart()), duration);
        }
        collageInfos.add(ci);
      }
    }
    if (audioConfig.getWatermark() != null
        && !(currentFragment instanceof WatermarkFragment)) {
      CollageInfo ci = audioConfig.getWatermark();
      ci.fixMediaLine(0f, duration);
      collageInfos.add(ci);
    }
    List<CaptionLiteObject> captionLiteObjects = new ArrayList<CaptionLiteObject>();
    int size = captionList.size();
    for (int i = 0; i < size; i++) {
      CaptionLiteObject co = captionList.get(i);
      if (co.getTimelineStart() < duration) {
        if (co.getTimelineEnd() > duration) {
          co.setTimelineRange(co.getTimelineStart(), duration);
        }
        captionLiteObjects.add(co);
      }
    }
    ArrayList<EffectInfo> eis = new ArrayList<>();
    for (EffectInfo info : effectInfos) {
      if (info.getStartTime() < duration) {
        if (info.getEndTime() > duration) {
          info.setTimelineRange(info.getStartTime(), duration);
        }
        eis.add(info);
      }
    }
    exportTask = new ExportTask(this, new ExportTask.Listener() {

      @Override
      public void onExportEnd(int what, final int rate, final String info,
          final String outputPath) {
        editResult = outputPath;
        VideoEditActivity.this.onExportEnd(what, rate, info);
      }
    });
    exportTask.start(exportHelper.createExportConfig(scenes, audioConfig,
            uiConfig, captions, captionLiteObjects, Timeline.getInstance().getMusic(),
            Timeline
                .getInstance().getAudiosAtCursor(),
            Timeline.getInstance().getSoundsAtCursor(), Timeline
                .getInstance().getSecondarySoundsAtCursor(), exportConfig,
            (float) videoView.getVideoWidth()
                / videoView.getVideoHeight(), exportTask,
            handler, eis, mDewatermarkObjects, collageInfos, videoView.getBackgroundColor(), audioConfig));
  }

  /**
   * Drops the edit video from VEAPI and returns the output path as "edit_result".
   */
  private void finishWithResult() {
    VEAPI.getInstance().deleteEditVideo();
    Intent data = new Intent();
    data.putExtra("edit_result", editResult);
    setResult(RESULT_OK, data);
    finish();
  }

  /**
   * Main-looper messages: 58 draft saved; 55 and 56 back to the main menu with screen-on cleared,
   * playing when arg1 is 1; 7 immersive mode; a code equal to maxSceneCount recreates; MSG_REFRESH
   * rebuilds and seeks back; 23 hides bottomLabel; MSG_WATERMARK goes full screen.
   */
  private void createMessageHandler() {
    handler = new Handler(getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 58) {
          LocalBroadcastManager.getInstance(VideoEditActivity.this)
              .sendBroadcast(new Intent("add_draft"));
          DialogUtils.dismissDialog();
          onToast(R.string.main_save_draft);
          // obj carries the saveOnly flag, boxed.
          if ((Boolean) msg.obj) {
            finishWithResult();
          } else {
            setResult(RESULT_CANCELED);
            finish();
          }
        } else if (msg.what == 55) {
          isEditable = false;
          showEditFragment();
          setViewVisibility(R.id.edit_video_layout, true);
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          if (msg.arg1 == 1) {
            play();
          }
        } else if (msg.what == 56) {
          isEditable = false;
          showEditFragment();
          setViewVisibility(R.id.edit_video_layout, true);
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          if (msg.arg1 == 1) {
            play();
          }
        } else if (msg.what == 7) {
          if (VideoEditActivity.this.bottomLayout.getVisibility() == View.VISIBLE && CoreUtils.hasIceCreamSandwich()) {
            VideoEditActivity.this.contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
          }
        } else if (msg.what == maxSceneCount) {
          recreate();
        } else if (msg.what == MSG_REFRESH) {
          rebuildVideo(false);
          seekToPosition(currentPosition, true);
        } else if (msg.what == 23) {
          bottomLabel.setVisibility(View.GONE);
        } else if (msg.what == MSG_WATERMARK) {
          setFullscreen(true);
        }
      }
    };
  }

  /**
   * With a scene selected the panel opens on that media's filter and group.
   */
  private void showFilterPanel() {
    hideEditButtons();
    if (lookupFragment == null) {
      lookupFragment = FilterFragmentLookup.newInstance(
          uiConfig.filterUrl, false);
    }
    if (currentIndex >= 0 && currentIndex < scenes.size()) {
      MediaObject media = scenes.get(currentIndex).getAllMedia().get(0);
      IMediaParamImp mediaInfo = draftManager.getMediaParam(media);
      lookupFragment.setFilterStateHolder(mediaInfo);
      lookupFragment.onSortChanged(mediaInfo.getFilterIndex(),
          mediaInfo.getFilterSortId());
    }
    lookupFragment.setSortInfo(uiConfig.mResTypeUrl,
        uiConfig.filterUrl);
    switchFragment(lookupFragment, false);
    isEditShown = false;
    if (isPlaying()) {
      pausePlayback();
    }
    titleText.setText(R.string.filter);
  }

  /**
   * Splits the current scene at the cursor. ms is the cursor's offset into the scene; the scene
   * must be at least 60 ms and both parts at least 30 ms.
   */
  private boolean splitSceneAtCursor() {
    int[] index = getSegmentRange(currentIndex);
    int ms = getSceneCount() - index[0];
    if (TimeUtils.toMillis(currentScene.getDuration()) < 60) {
      thumbnailLine.setIndex(currentIndex);
      onToast(
          getString(R.string.error_split_no, 60));
      return false;
    }
    // both resulting parts must keep a minimum length
    if (ms < 30 || index[1] - getSceneCount() < 30) {
      thumbnailLine.setIndex(currentIndex);
      onToast(
          getString(R.string.error_split_error_1, 30));
      return false;
    }

    // The offset is scaled by speed into source time: 2000 ms into a scene at speed 2 splits the
    // source at 4.0 s.
    float pos = TimeUtils.toSeconds(ms)
        * currentScene.getAllMedia().get(0).getSpeed();
    draftManager.splitScene(currentScene, pos, currentIndex, scenes);
    currentIndex = -1;
    addLayout.setVisibility(View.VISIBLE);
    videoEditFragment.onBackPressed();
    rebuildVideo(false);
    videoView.seekTo(progressPosition);
    timeScrollView.setProgress((int) (progressPosition * 1000));
    saveSceneList();
    return true;
  }

  private void releaseCachedVideo() {
    if (cachedVirtualVideo != null) {
      cachedVirtualVideo.release();
      cachedVirtualVideo = null;
    }
  }

  /**
   * Proportion 0 uses the video size ratio.
   */
  private void updatePlayerAspect() {
    if (proportion == 0) {
      playerContainer.setAspectRatio(videoSize.getWidth() / (float) videoSize
              .getHeight());
    } else {
      playerContainer.setAspectRatio(proportion);
    }
  }

  private void applyPreviewAspect() {
    if (proportion != 0.0f) {
      videoView.setPreviewAspectRatio(proportion);
    }else {
      videoView.setPreviewAspectRatio(lastCheckedTime);
    }
  }

  private void returnToMainState() {
    pausePlayback();
    exitEditMode();
  }

  /**
   * Asks before deleting the current scene; only yes deletes.
   */
  private void confirmRemoveItem() {
    DialogUtils.showAlertDialog(VideoEditActivity.this, "",
        getString(R.string.remove_item), getString(R.string.no),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        }, getString(R.string.yes), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            deleteCurrentScene();
          }
        });
  }

  /**
   * openSceneEditor sets isFirstLoad, and from then on this method does nothing.
   */
  private void resumePlayback() {
    if (videoView == null) {
      return;
    }
    if (isFirstLoad) {
      return;
    }
    videoView.start();
    backgroundImage.setImageResource(R.drawable.vepub_btn_edit_pause);
  }

  /**
   * Rebuilds, then seeks to progressPosition.
   */
  private void restoreSeekPosition() {
    rebuildVideo(false);
    seekTo(progressPosition);
  }

  private void refreshSceneThumbs() {
    thumbnailLine.setSceneList(getScenes());
  }

    /**
     * The same object as virtualVideo.
     */
    private VirtualVideo mVirtualVideo;
    private int minDuration;
    private ArrayList<Transition> transitions;

    private VideoReverser videoReverser;
    private CropApplier cropState;
    private ThumbNailLineGrop mThumbnailLine;
    private LinearLayout timelineLayout, rlEditorMenuAndSub;
    /**
     * Time of the last scene click; getCurrentSceneIndex keeps the clicked index for 100 ms after
     * it.
     */
    private long clickTime;

    private boolean activeSceneSelected;
    private TimelineScrollListener scrollListener;
    private TimelineTouchListener scrollActionListener;

    /**
     * Last zoom scale applied, or -1 after a repeated one.
     */
    private float lastSpeed;

	/**
	 * Sets up the timeline: width from duration and zoom, thumbnails, scroll and touch listeners,
	 * pinch zoom, and the thumbnail callbacks for selection, transitions, drag and trim.
	 */
	private void initTimeline() {
		timelineLayout = $(R.id.rl_timeline);
		timeScrollView = $(R.id.hsv_timeline);
		mThumbnailLine = $(R.id.thumbnail);
		thumbnailLine = mThumbnailLine;
		mThumbnailLine.setCallBack(this);
		updateTimelineWidth(totalDuration);
		// The line holds the clips from the start; the first prepare leaves it so (hasChanged)
		refreshSceneThumbs();
		initScrollListeners();
		timeScrollView.addScrollListener(scrollListener);
		timeScrollView.setViewTouchListener(scrollActionListener);
		((EditZoomRelativeLayout) $(R.id.ed_thumbnail))
				.setListener(new EditZoomRelativeLayout.ZoomListener() {
					float scale = 1.0f;
					int position = 0;

					@Override
					public void onZoomStart() {
						pausePlayback();
						scale = DisplayConfig.zoomScale;
						position = getProgress();
					}

					// The new scale is the start scale times the pinch factor, kept within 0.1 to
					// 10: 1.0 with a factor of 2.5 gives 2.5, and with 20 gives 10.
					@Override
					public void onZoom(double size) {
						float newScale = (float) (scale * size);
						if (lastSpeed != newScale) {
							mThumbnailLine.setMoveLong(false);
							newScale = Math.max(0.1f,
									Math.min(10.0f, newScale));
							DisplayConfig.setZoomScale(newScale);
							mThumbnailLine.hideAll();
							updateTimelineWidth(totalDuration);
							seekToPosition(position, false);
							invalidateThumbnails();
							lastSpeed = newScale;
							isSpeedUpdated = true;
						} else {
							isSpeedUpdated = false;
							lastSpeed = -1;
							mThumbnailLine.setMoveLong(true);
						}
					}

					@Override
					public void onZoomEnd() {
						if (!isSpeedUpdated)
							mThumbnailLine.setMoveLong(true);
						mThumbnailLine.setHideHandle(false);
					}
				});
		mThumbnailLine.setVideoHandleListener(this);
		mThumbnailLine
				.setListener(new ThumbNailLineGrop.ThumbNailListener() {
					@Override
					public void onScrollTo(int position) {
						pausePlayback();
						progressPosition = videoView
								.getCurrentPosition();
						currentIndexHint = position;
						// A transition needs both neighbours at least 0.5 s long; this reads the
						// scene after position.
						if (scenes.get(position).getDuration() < 0.5f || scenes.get(position + 1).getDuration() < 0.5f) {
							onToast(getString(R.string.video_duration_too_short_to_transition, 0.5f));
						} else {
							openTransitionPanel(position);
						}
					}

					@Override
					public void onSelectTransition(boolean left,
							int index) {
						isPlayerReady = true;
						currentIndex = index;
						int[] range = getSegmentRange(currentIndex);
						// The player goes 50 ms inside the chosen edge: the range 4000 to 8000
						// gives 4050 on the left and 7950 on the right.
						pauseAndSeek(true, left ? range[0] + 50
								: range[1] - 50);
						if (index != -1) {
							activeSceneSelected = true;
						}
						mThumbnailLine.setIndex(index);
						currentIndex = index;
					}

					@Override
					public void onItemSelected(int index) {
						pausePlayback();
						// The index is capped at the last scene; -1 leaves selection.
						currentIndex = Math.min(index, scenes.size() - 1);
						activeSceneSelected = false;
						if (index != -1) {
							clickTime = System.currentTimeMillis();
							currentScene = scenes.get(currentIndex);
							for (Scene scene : scenes) {
								// Every scene's tag is set up before the menu reads it.
								draftManager.initVideoTag(scene.getAllMedia().get(0), 0, null);
							}
							updateEditMenu();
							loadScenes(mVirtualVideo);
							videoEditFragment.switchMenu(4);
							mThumbnailLine.setMoveLong(true);
							addLayout.setVisibility(View.GONE);
							adjustScrollPosition();
						} else {
							videoEditFragment.onBackPressed();
							addLayout.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onDragEnd() {
						// While a scene is dragged, the preview shows only that scene's full
						// source; isPlayerReady false keeps onPlayerPrepared out of it.
						if (currentIndex != -1) {
							currentScene = scenes.get(currentIndex);
							mVirtualVideo.reset();
							isPlayerReady = false;
							MediaObject media = currentScene
									.getAllMedia().get(0).copy();
							media.setTimeRange(0, media.getIntrinsicDuration());
							Scene scene = VirtualVideo.createScene();
							scene.setBackground(currentScene
									.getBackgroundColor());
							scene.setBackground(currentScene.getBackground());
							scene.addMedia(media);
							mVirtualVideo.addScene(scene);
							try {
								mVirtualVideo.build(videoView);
							} catch (InvalidStateException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public TimeHorizontalScrollView getScrollView() {
						return timeScrollView;
					}

					@Override
					public void onItemMoved(int marginLeft) {
						// A positive margin also scrolls by the same amount after layout, so the
						// content stays put: scrollX 300 with margin 40 scrolls to 340.
						if (marginLeft <= 0) {
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) timelineLayout
									.getLayoutParams();
							lp.leftMargin = marginLeft;
							timelineLayout.setLayoutParams(lp);
						} else {
							final int temp = timeScrollView.getScrollX()
									+ marginLeft;
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) timelineLayout
									.getLayoutParams();
							lp.leftMargin = marginLeft;
							timelineLayout.setLayoutParams(lp);
							timelineLayout.post(new Runnable() {
								@Override
								public void run() {
									timeScrollView.scrollTo(temp, 0);
								}
							});
						}
					}

					@Override
					public boolean isInterceptBlocked() {
						return false;
					}

					@Override
					public List<Scene> getScenes() {
						return scenes;
					}

					@Override
					public void onTrimChanged(int newTrim) {
						if (videoView != null) {
							videoView.seekTo(TimeUtils.ms2s(newTrim));
						}
					}
				});
	}

	/**
	 * Pulls the cursor 50 ms, times the display scale, inside the selected scene when it lies
	 * outside, then records the scene in currentIndexHint.
	 */
	private void adjustScrollPosition() {
		if (fullscreenMode) {
			return;
		}

		int position = currentIndex;

		int[] range = getSegmentRange(position);
		if (getProgress() < range[0]) {
			seekToPosition(range[0]
					+ (int) (50f * DisplayConfig
							.getScaleFactor()), false);
		} else if (getProgress() > range[1]) {
			seekToPosition(range[1]
					- (int) (50f * DisplayConfig
							.getScaleFactor()), false);
		}
		currentIndexHint = currentIndex;
	}

	private void invalidateThumbnails() {
		mThumbnailLine.invalidate();
	}

	/**
	 * Removes the current scene, never the only one left, and moves the cursor to the start of the
	 * scene that takes its place.
	 */
	private void deleteCurrentScene() {
		pausePlayback();
        if (scenes.size() <= 1) {
            return;
        }
		float needSeekDuration;

		final Scene scene = scenes.remove(currentIndex);

		mVirtualVideo.removeScene(scene);
		totalDuration = TimeUtils.s2ms(mVirtualVideo.getDuration());
		audioConfig.setDuration(totalDuration);
		Timeline.getInstance().setCursorTime(totalDuration);
		int position = 0;
		// When the removed scene was last, the cursor goes to the end of the new last scene: with
		// 3 scenes and index 2 removed, the end of scene 1.
		if (currentIndex < scenes.size()) {
			position = getSegmentRange(currentIndex)[0];
		} else {
			position = getSegmentRange(scenes.size() - 1)[1];
		}

		needSeekDuration = TimeUtils.ms2s(position);
		progressPosition = needSeekDuration;

		rebuildVideo(false);
		seekTo(needSeekDuration);
		scrollToPosition(position);
		currentIndex = -1;
		videoEditFragment.switchMenu(2);
		saveSceneList();
	}

	// Returns a snapped position when the given time lies outside the scene's range, otherwise -1
	private int computeSnapPosition(int position, int index) {
		// The end margin is 400 ms on the last scene and 50 ms elsewhere: for 4000 to 8000 on a
		// scene that is not last, 7960 lies past 7950 and snaps to 4200.
		int[] range = getSegmentRange(index);
		if (range != null) {
			if (position > range[1] - (index == scenes.size() - 1 ? 400 : 50)) {
				return getFadeOffset(range);
			} else if (position < range[0]) {
				return getFadeOffset(range);
			}
		}
		return -1;
	}

	/**
	 * Appends the picked media as scenes at the end, sets their tags, updates duration and
	 * thumbnails, and moves to the first added.
	 */
	private void addMediaFromIntent(Intent data) {
		ArrayList<Parcelable> mediaList = data
				.getParcelableArrayListExtra("extra_media_list");

        if(mediaList == null)
            return;

		int num = mediaList.size();
		int position = scenes.size();
		ArrayList<Scene> addList = new ArrayList<Scene>();
		for (int i = 0; i < num; i++) {
			MediaObject media = (MediaObject) mediaList.get(i);
			Scene scene = VirtualVideo.createScene();
			scene.addMedia(media);
			applyMediaDefaults(scene);
			addList.add(scene);

			scenes.add(scene);
			mVirtualVideo.addScene(scene, position + i);
			// The ext-pic flag comes from the result as a whole, so it is the same for every media
			// in it.
			int isExtPic = data.
					getIntExtra("extra_media_objects_ext_isextpic", 0);
			if (isExtPic == 1) {

				ExtPicInfo param = data.getParcelableExtra("extra_ext_pic_info");
				draftManager.initVideoTag(scene.getAllMedia().get(0), isExtPic, param);
			} else {

				draftManager.initVideoTag(scene.getAllMedia().get(0), isExtPic, null);
			}
		}
		mThumbnailLine.addScenes(addList);
		updateDuration();

		// With 3 scenes and 2 added, the cursor goes to the start of index 3.
		currentPosition = getSegmentRange(scenes.size() - mediaList.size())[0];
		timeScrollView.post(new Runnable() {
			@Override
			public void run() {
				seekToPosition(currentPosition, false);
			}
		});
	}

	/**
	 * Reverses input through VideoReverser. A non-null result takes over the scene parameters and
	 * mirrored trims, replaces the current scene, and the preview rebuilds to its start.
	 */
	private void openSceneEditor(final Scene input) {
		isFirstLoad = true;
		videoReverser = new VideoReverser(VideoEditActivity.this);

		videoReverser.reverse(input, new VideoReverser.ReverseResultListener() {
			@Override
			public void onReversed(Scene result) {
				if (result != null) {
					final MediaObject inputMedia = input.getAllMedia().get(0);
					float d = result.getDuration();
					draftManager.copySceneParams(VideoEditActivity.this, input, result);
					final float start = (float) (d - inputMedia.getTrimEnd());
					final float end = (float) (d - inputMedia.getTrimStart());
					result.getAllMedia().get(0).setTimeRange(start, end);
					scenes.set(currentIndex, result);
					pauseAndSeek(true, getSegmentRange(currentIndex)[0]);
					refreshPreviewState();
					saveSceneList();
				}
			}

		});
	}

	/**
	 * The time is in seconds.
	 */
	private void seekTo(float needSeekDuration) {
		if (videoView != null) {
			videoView.seekTo(needSeekDuration);
		}
	}

	/**
	 * With the all-parts flag and an RCInfo the crop goes to every scene, each resized with its
	 * blurred background; otherwise only the current scene. progressPosition becomes the scene
	 * start plus the returned offset, 0.1 s by default.
	 */
	private void handleEditResult(Intent data) {
		if (data != null) {
			boolean result = data.getBooleanExtra("intent_to_all_part", false);

			if (result) {

				RCInfo rcInfo = data.getParcelableExtra("intent_to_all_part_param");
				if (rcInfo != null) {
					if (cropState == null) {
						cropState = new CropApplier();
					}
					cropState.applyToAll(rcInfo, scenes);
				} else {
					result = false;
				}

			}

			Scene resultScene = data
					.getParcelableExtra("intent_extra_scene");

			TimeUtils.fixMediaRatio(resultScene.getAllMedia().get(0),
					aspectRatio);
			if (result) {

				for (Scene scene : scenes) {
					SceneUtils.applySize(VideoEditActivity.this,
							scene, videoView.getVideoWidth(), videoView.getVideoHeight());
					Object extSceneParam = scene.getTag();
					if (extSceneParam instanceof ExtSceneParam) {
						ExtSceneParam sceneParam = (ExtSceneParam) extSceneParam;
						MediaObject background = scene.getBackground();
						float bgBlur = sceneParam.getBgBlur();
						if (bgBlur != -1 && background != null) {
							TimeUtils.fixMediaRatio(background, aspectRatio
							);
							try {
								background.changeFilter(65548, bgBlur);
							} catch (InvalidArgumentException e) {
								e.printStackTrace();
							}
							scene.setBackground(background);
						}
					}
				}
			} else {
				if (currentIndex >= 0) {
					SceneUtils.applySize(
							VideoEditActivity.this,
							scenes.get(currentIndex),
							videoView.getVideoWidth(), videoView.getVideoHeight());
					Object extSceneParam = resultScene.getTag();
					if (extSceneParam instanceof ExtSceneParam) {
						ExtSceneParam sceneParam = (ExtSceneParam) extSceneParam;
						MediaObject background = resultScene.getBackground();
						float bgBlur = sceneParam.getBgBlur();
						if (bgBlur != -1 && background != null) {
							MediaObject media = resultScene.getAllMedia().get(0);
							background.setClipRectF(media.getClipRectF());
							background.setFlipType(media.getFlipType());
							// The same quarter-turn rounding as in onRotate.
							background.setShowAngle(media.getShowAngle() % 360 / 90 * 90);
							resultScene.setBackground(background);
						}
					}
				}
			}

			if (currentIndex >= 0) {
				scenes.set(currentIndex, resultScene);
			}

			mThumbnailLine.setSceneList(scenes);
			float seekValue = data.getFloatExtra(
					"extra_ext_progress", 0.1f);
			progressPosition = getDurationBefore(currentIndex)
					+ seekValue;
		}

		if (currentIndex >= 0) {
			selectScene(currentIndex);
		}

		refreshPreviewState();
		saveSceneList();
	}

	/**
	 * Sends the position and totalDuration, both in milliseconds.
	 */
	private void notifyListenersTime(int ms) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.valueAt(i).onProgress(ms, totalDuration);
		}
	}

	private void switchMode(boolean fullScreen) {
		saveDraft(fullScreen, true);
	}

	/**
	 * The start of scene index minus the previous scene's transition: lengths 3 and 4 s with a 0.5
	 * s transition on scene 1 give 6.5 s for index 2.
	 */
	private void seekToScene(int index) {
		Scene needSeekScene = null;
		float seekTime = 0;
		for (int i = 0; i < index; i++) {
			needSeekScene = scenes.get(i);
			seekTime += needSeekScene.getDuration();
		}
		if (needSeekScene != null) {
			Transition transition = needSeekScene.getTransition();
			if (transition != null) {
				seekTime -= transition.getDuration();
			}
		}
        seekTo(seekTime);
	}

	/**
	 * Message 56 gets arg1 1 when mode is true.
	 */
	private void beginExport(boolean mode) {
		setEditorBarVisible(true);
		pausePlayback();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		handler.obtainMessage(56, mode ? 1 : 0, 1)
				.sendToTarget();
	}

	/**
	 * Snapshots each scene's transition, so onEditCancel can put them back.
	 */
	private void openTransitionPanel(int position) {
		if (transitionFragment == null) {
			transitionFragment = new TransitionFragment();
		}
		transitionFragment.setUrls(uiConfig.mResTypeUrl,
				uiConfig.transitionUrl);
		if (transitions == null) {
			transitions = new ArrayList<Transition>();
		}
		transitions.clear();
		for (Scene scene : scenes) {
			transitions.add(scene.getTransition());
		}

		transitionFragment.setTransitionCount(scenes.size());
		transitionFragment.setTransition(scenes.get(position).getTransition());
		prepareFragmentPanel();
		switchFragment(transitionFragment, false);
	}

	/**
	 * count is the remaining limit from getDurationBefore, -1 meaning none; the result comes back
	 * under request 500.
	 */
	private void openMediaSelector(boolean imageOnly) {
		if (!customAlbum) {
			int count = getDurationBefore();
			if (count == 0) {
				onToast(getString(R.string.media_un_exceed_num, uiConfig.mediaCountLimit));
			} else {
				SelectMediaActivity.launch(VideoEditActivity.this,
						!imageOnly, false, count, true,
						500);
			}
		}
	}

	private Scene getSceneAt(int index) {
		if (index >= 0 && index < scenes.size()) {
			return scenes.get(index);
		}
		return null;
	}

	/**
	 * Full screen hides the editing UI, sets immersive flags and turns to landscape for wide
	 * video; leaving undoes this and returns to portrait from landscape.
	 */
	private void setFullscreen(boolean fullscreen) {

		if (backgroundFragment != null) {
			backgroundFragment.setDragControl(!fullscreen);
		}

		if (fullscreen) {
			editorBar.setVisibility(View.GONE);

			if (CoreUtils.hasIceCreamSandwich()) {
				contentView
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}

			 $(R.id.tmp).setVisibility(View.GONE);
            $(R.id.rlEditorMenuAndSubLayout).setVisibility(View.GONE);
			fullscreenMode = true;
			if (videoView.getVideoWidth() > videoView.getVideoHeight()) {
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			bottomLayout.setVisibility(View.GONE);
			fullScreenButton
					.setBackgroundResource(R.drawable.vepub_edit_intercept_revert);
			fullScreenButton2
					.setBackgroundResource(R.drawable.vepub_edit_intercept_revert);

			$(R.id.frameBarLayout).setVisibility(View.VISIBLE);

			 $(R.id.tv_progress).setVisibility(View.GONE);
            $(R.id.tv_line).setVisibility(View.GONE);
            $(R.id.tv_total_duration).setVisibility(View.GONE);
			$(R.id.iv_player).setVisibility(View.GONE);
			if (hasWatermark()){
				fixWatermarkRect(0);
			}
		} else {
			if (hasWatermark()){
				fixWatermarkRect(0);
			}
			bottomLayout.setVisibility(View.VISIBLE);
			$(R.id.frameBarLayout).setVisibility(View.GONE);

			$(R.id.tv_progress).setVisibility(View.VISIBLE);
            $(R.id.tv_line).setVisibility(View.VISIBLE);
            $(R.id.tv_total_duration).setVisibility(View.VISIBLE);

			$(R.id.iv_player).setVisibility(View.VISIBLE);
			editorBar.setVisibility(View.VISIBLE);

			if (CoreUtils.hasIceCreamSandwich()) {
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
			$(R.id.tmp).setVisibility(View.VISIBLE);
            $(R.id.rlEditorMenuAndSubLayout).setVisibility(View.VISIBLE);

			fullscreenMode = false;
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomLayout
					.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.bottomMargin = 0;
			fullScreenButton
					.setBackgroundResource(R.drawable.vepub_edit_intercept_fullscreen);
			fullScreenButton2
					.setBackgroundResource(R.drawable.vepub_edit_intercept_fullscreen);

		}
		videoView.refresh();
	}

	/**
	 * The width is ceil(seconds / zoom * itemWidth) plus the screen width: 12 s at zoom 1 with 100
	 * px items gives 1200 px, plus 1080 gives 2280. A positive minDuration is the floor.
	 */
	private void updateTimelineWidth(int duration) {
		if (duration < minDuration && minDuration > 0) {
			duration = minDuration;
		}
		int viewWidth = CoreUtils.getMetrics().widthPixels;
		int thumbnailWidth = (int) Math
				.ceil(TimeUtils.ms2s(duration)
						/ DisplayConfig.zoomScale
						* DisplayConfig.itemWidth);

		int lineWidth = thumbnailWidth + viewWidth;
		timeScrollView.setDuration(duration);
		timeScrollView.setLineWidth(thumbnailWidth);

		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) timelineLayout
				.getLayoutParams();
		flp.width = lineWidth;
		timelineLayout.setLayoutParams(flp);

		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mThumbnailLine
				.getLayoutParams();
		llp.width = lineWidth;
		mThumbnailLine.setLayoutParams(llp);
	}

	private void setEditorBarVisible(boolean edit) {
		editorBar.setVisibility(edit ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Clamps to the project, updates the scene state through refreshTimeline and scrolls the
	 * strip.
	 */
	private void scrollToPosition(int position) {
		position = Math.max(0, Math.min(position, totalDuration));
		refreshTimeline(position);
		timeScrollView.scrollToX(timeScrollView.timeToScrollX(position),
				true);
	}

	/**
	 * OSD panel; the flag switches it to watermark mode.
	 */
	private void openOsdPanel(boolean isWatermarkMode) {

		prepareFragmentPanel();

		videoView.setAutoRepeat(false);
		pausePlayback();
		if (osdFragment == null) {
			osdFragment = OSDFragment.newInstance(false,
					false);
		}
		osdFragment.setWatermarkMode(isWatermarkMode);

		osdFragment.setUpdateListener(osdListener);
		osdFragment.resetData();
		switchFragment(osdFragment, false);
		isEditShown = false;
	}

    private int pendingIndex;
    private List<Scene> scenes2;
    private boolean isSpeedMode;
    private boolean previewReady;
    private PreviewFrameLayout videoViewContainer;

    /**
     * These fields hold the same fragments as the longer-named ones; videoEditFragm is set in
     * initData.
     */
    private BackgroundNewFragment backgroundFragm;
    private VideoEditFragment videoEditFragm;
    private VolumeFragment volumeFrag;
    private WatermarkFragment watermarkFragm;
    private OSDFragment osdFrag;
    private SubtitleFragment subtitleFrag;
    private EffectFreezeFragment effectFragm;

    private SoundFragment soundFragm;
    private MusicFragmentEx musicFragm;
    private MusicManyFragment musicManyFrag;
    private CollageFragment collageFragm;
    private int aspectWidth;
    private int aspectHeight;
    private int exportMode;
    private VideoEditFragment.StateProvider editCallback;

    private final int msgPrepare;
    private final int msgProgress;
    private final int msgRefresh;
    private final int msgSeek;
    private final int msgReset;

    //计时器
    private void refreshTimeline(int elapsedSecond) {
        // Keeps the menu and selection in step with the cursor in milliseconds. The freeze item
        // follows the cursor; the background panel resets to the scene under the cursor when it
        // leaves the current range; otherwise selection holds inside the range and follows in
        // scene edit mode.
        if (currentIndex > -1) {
            MediaObject mediaObject = scenes
                    .get(currentIndex).getAllMedia().get(0);

            VideoOb videoOb = (VideoOb) mediaObject.getTag();

            if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                videoEditFragm.showVideoMenu();
            } else if (videoOb != null) {
                videoEditFragm.showImageMenu(videoOb.isExtPic == 1,
                        mediaObject.isMotionImage());
            }
        }
        int progress = Math.max(0, Math.min(elapsedSecond, totalDuration));
        timeText.setText(getTime(progress));
        thumbnailLine.refreshThumbs();
        if (videoEditFragm.getCheckedId() == R.id.preview_dg_effect) {
            currentIndex = getCurrentSceneIndex();
            thumbnailLine.setIndex(currentIndex);
        } else if (sceneEditor.getIndex() == 8) {
            int[] sceneRange = getSegmentRange(currentIndex);
            if (elapsedSecond < sceneRange[0] || elapsedSecond > sceneRange[1]) {
                // The call updates currentIndex as a side effect.
                getCurrentSceneIndex();
                backgroundFragm.resetScene(currentIndex,
                        scenes.get(currentIndex), sceneEditor.getSceneStartTime(scenes, currentIndex));
                thumbnailLine.setIndex(currentIndex);
            }
        } else {
            int[] sceneRange = getSegmentRange(currentIndex);
            if (progress >= sceneRange[0] && progress <= sceneRange[1]) {
                thumbnailLine.setIndex(currentIndex);
                addLayout.setVisibility(View.VISIBLE);
            } else if (!isSpeedMode) {
                if (effectIndex < 0 && videoEditFragm.isSceneEditMode()) {
                    currentIndex = getCurrentSceneIndex();
                    thumbnailLine.setIndex(currentIndex);
                    currentScene = scenes.get(currentIndex);
                }
            } else {
                isSpeedMode = false;
            }
        }
    }

    /**
     * 音乐（多音频）
     */
    private void openMusicManyFragment(boolean canEdit) {
        // With either sound url empty the cloud music url is used, the newer one when set.
        prepareFragmentSwitch();
        progressView.setScroll(true);
        titleText.setText(R.string.music_many);
        if (musicManyFrag == null) {
            musicManyFrag = MusicManyFragment.newInstance();
            musicManyFragment = musicManyFrag;
        }
        musicManyFrag.setCanEdit(canEdit);
        if (TextUtils.isEmpty(uiConfig.soundTypeUrl) || TextUtils.isEmpty(uiConfig.soundUrl)) {
            String cloudMusicUrl = uiConfig.newCloudMusicUrl;
            boolean isNewCloudMusic = true;
            if (TextUtils.isEmpty(cloudMusicUrl)) {
                isNewCloudMusic = false;
                cloudMusicUrl = uiConfig.cloudMusicUrl;
            }
            musicManyFrag.setCloudParams("",
                    cloudMusicUrl, isNewCloudMusic, null);
        } else {
            musicManyFrag.setCloudParams(uiConfig.soundTypeUrl,
                    uiConfig.soundUrl, true, null);
        }
        musicManyFrag.setPendingRefresh();
        switchFragment(musicManyFrag, false);
        if (isPlaying()) {
            pausePlayback();
        }
    }

    /**
     * [start, end] of a scene in milliseconds from the scene editor.
     */
    private int[] getSegmentRange(int index) {
        return sceneEditor.getSceneRange(index, scenes);
    }

    private void seekAndScrollTo(int progress) {
        seekToTime(progress);
        scrollToPosition(progress);
    }

    /**
     * The offset of progressPosition into scene index in seconds: a scene starting at 3 s with
     * progressPosition 4.5 gives 1.5, and before its start 0. An index out of range gives 0.
     */
    private float getSceneStartTime(int index) {
        if (index < 0 || index >= scenes.size()) {
            return 0.0f;
        }

        if (index == 0) {
            return progressPosition;
        } else {
            float previousTime = getDurationBefore(index);
            return Math.max(progressPosition - previousTime, 0f);
        }
    }

    /**
     * Sum of the scene lengths before index: lengths 3, 4 and 5 give 7 for index 2. Any index out
     * of range, including scenes.size(), gives 0.
     */
    private float getDurationBefore(int index) {
        if (index < 0 || index >= scenes.size()) {
            return 0.0f;
        }

        float duration = 0;
        for (int i = 0; i < index; i++) {
            duration += scenes.get(i).getDuration();
        }
        return duration;
    }

    /**
     * Selects a scene and refreshes the menu through setCurrentIndex.
     */
    private void selectScene(int index) {
        currentScene = scenes.get(index);
        if (pendingIndex >= scenes.size()) {
            pendingIndex = scenes.size() - 1;
        }
        setCurrentIndex(index);
    }

    private void setCurrentIndex(int index) {
        currentIndex = index;
        pendingIndex = -1;
        updateEditMenu();
    }

    /**
     * Only a project of one scene holding one video returns it; otherwise null.
     */
    @Override
    public MediaObject getMediaObject() {
        if (scenes.size() == 1 && scenes.get(0).getAllMedia().size() == 1) {
            MediaObject mediaObject = scenes.get(0).getAllMedia().get(0);
            if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                return mediaObject;
            }
        }
        return null;
    }

    /**
     * A clicked scene is kept for 100 ms; after that, or when the index is out of range, the scene
     * under the player is looked up and clickTime restarted. A call 50 ms after a click returns
     * the clicked scene even if the cursor is elsewhere.
     */
    public int getCurrentSceneIndex() {
        if ((currentIndex < 0 || currentIndex >= scenes.size()) || System.currentTimeMillis() - clickTime > 100) {
            clickTime = System.currentTimeMillis();
            currentIndex = sceneEditor.findSceneIndexAt(scenes, getSceneCount());
            return currentIndex;
        }
        return currentIndex;
    }

    public EditParams getAudioConfig() {
        return audioConfig;
    }

    @Override
    public int[] getPreviewViewSize() {
        return thumbnailLine.getViewSize();
    }

    @Override
    public int getExportMode() {
        return exportMode;
    }

    @Override
    public ExportConfiguration getExportConfiguration() {
        return exportConfig;
    }

    /**
     * Sets the transition length on every scene or on the current one (currentIndexHint when none
     * is selected), then seeks to where the following scene begins.
     */
    @Override
    public void applyTransitionDuration(float duration, boolean applyToAll) {
        pausePlayback();
        if (applyToAll) {
            for (Scene scene : scenes) {
                if (scene.getTransition() != null) {
                    scene.getTransition().setDuration(duration);
                    virtualVideo.updateScene(scene, false);
                }
            }
        } else {
            if (currentIndex == -1) {
                currentIndex = currentIndexHint;
            }

            Scene scene = scenes.get(currentIndex);
            Transition transition = scene.getTransition();
            if (transition != null) {
                transition.setDuration(duration);
                virtualVideo.updateScene(scene, false);
            }
        }
        int targetIndex;
        if (applyToAll) {
            targetIndex = 0;
        } else {
            targetIndex = currentIndex + 1;
        }
        seekToScene(targetIndex);
        refreshTransitionViews();
    }

    @Override
    public void seekToTime(int time) {
        seekToPosition(time, false);
    }

    /**
     * Aspect from the video size; the preview size is read after layout.
     */
    protected void setPreviewAspect(int width, int height) {
        aspectRatio = (width + 0.0F) / height;
        videoViewContainer.setAspectRatio(aspectRatio);
        videoViewContainer.post(new Runnable() {
            @Override
            public void run() {
                CommonStyleUtils.setPreviewSize(videoViewContainer.getWidth(), videoViewContainer.getHeight());
            }
        });
        videoViewContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void registerListener(EditorHost.PlayerListener playerListener) {
        listeners.append(playerListener.hashCode(), playerListener);
    }

    /**
     * Replaces the effects and updates the view without a rebuild.
     */
    @Override
    public void setEffects(ArrayList<EffectInfo> arrayList) {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        effectInfos = arrayList;
        virtualVideo.clearEffects(videoView);
        VideoEffectUtils.addEffects(virtualVideo, effectInfos);
        virtualVideo.updateEffects(videoView);
    }

    /**
     * Replaces the effects, rebuilds and seeks.
     */
    @Override
    public void insertEffects(ArrayList<EffectInfo> arrayList, int seekTime) {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        effectInfos = arrayList;
        rebuildVideo(false);
        seekToTime(seekTime);
    }

    /**
     * Each transition is cut to half its scene: 2 s on a 3 s scene becomes 1.5 s. animationOffset
     * takes the hinted scene's length, at least 1500 ms.
     */
    @Override
    public void applyTransitions(ArrayList<Transition> transitions, boolean onlyElementChanged) {
        pausePlayback();
        handler.removeMessages(23);
        animationOffset = 0;
        if (transitions.size() > 1) {
            for (int i = 0; i < transitions.size() && i < scenes.size(); i++) {
                Transition transition = transitions.get(i);
                Scene scene = scenes.get(i);

                float minDuration = Math.min(transition.getDuration(), scene.getDuration() / 2);
                transition.setDuration(minDuration);
                scene.setTransition(transitions.get(i));
                animationOffset = (i == currentIndexHint) ? TimeUtils.secondsToMs(transition.getDuration()) : animationOffset;
                virtualVideo.updateScene(scene, false);
            }
        } else {
            Transition transition = transitions.get(0);
            if (currentIndexHint < 0 || currentIndexHint >= scenes.size()) {
                clickTime = 0;
            }
            clickTime = 0;
            Scene scene = scenes.get(currentIndexHint);

            float minDuration = Math.min(transition.getDuration(), scene.getDuration() / 2);
            transition.setDuration(minDuration);
            scene.setTransition(transitions.get(0));
            animationOffset = TimeUtils.secondsToMs(transition.getDuration());
            virtualVideo.updateScene(scene, false);
        }
        animationOffset = Math.max(1500, animationOffset);
        hasPendingSeek = true;
        if (!onlyElementChanged) {
            seekToPendingPosition();
        }
    }

    /**
     * true only reloads the music; false resets the view and video and rebuilds everything,
     * background colour included.
     */
    @Override
    public void rebuildVideo(boolean param) {
        if (param) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            applyBackgroundMusic(virtualVideo);
            virtualVideo.updateMusic(videoView);
        } else {
            if (videoView == null) {
                return;
            }
            videoView.reset();
            virtualVideo.reset();
            resetPlaybackState();
            if (videoEditFragm.getCheckedId() != R.id.rb_sticker && isEditable) {
                isEditable = false;
                showLoadingDialog();
            }
            if (audioConfig.hasBackgroundColor()) {
                videoView.setBackgroundColor(audioConfig.getBackgroundColor());
            } else {
                videoView.setBackgroundColor(Color.BLACK);
            }
            ArrayList<Scene> list = new ArrayList<>();
            fillScenes(list);
            applyScenesToVideo(virtualVideo, list);
            applyBackgroundMusic(virtualVideo);
            try {
                virtualVideo.build(videoView);
            } catch (InvalidStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the new proportion, resets the view and fits again through applyAspectRatio, with
     * firstPrepare set so the next prepare sets the aspect again.
     */
    @Override
    public void onPreviewSeek(float newProportion) {
        float ratio = aspectWidth / (aspectHeight + 0.0F);
        onPause();
        proportion = newProportion;
        firstPrepare = true;
        videoView.reset();
        getAudioConfig().setProportion(newProportion);
        applyAspectRatio(ratio);
        if (videoEditFragm != null && editCallback != null) {
            videoEditFragm.applyState(editCallback.getState());
        }
    }

    @Override
    public void onTrackIndexChanged(int i) {
    }

    @Override
    public void unregisterListener(EditorHost.PlayerListener playerListener) {
        listeners.remove(playerListener.hashCode());
    }

    @Override
    public void updateEffects(ArrayList<EffectInfo> arrayList) {
        effectInfos = arrayList;
        sendRefreshMessage(false);
    }

    @Override
    public void setMvMusicEnabled(boolean enabled) {
        audioConfig.setRemoveMVMusic(enabled);
        VirtualVideo video = getVirtualVideo();
        if (video != null) {
            video.removeMVMusic(enabled);
        }
    }

    /**
     * Sets the project mix factor and gives every media the same value.
     */
    @Override
    public void onIndexChanged(int factor) {
        audioConfig.setMixFactor(factor);
        Iterator<Scene> iterator = scenes.iterator();
        while (iterator.hasNext()) {
            for (MediaObject media : iterator.next().getAllMedia()) {
                media.setMixFactor(audioConfig.getMixFactor());
            }
        }
    }

    @Override
    public void onFactorChanged() {
        // In clip mode the volume panel set the clip's own factor; the project's goes to every clip.
        if (!videoEditFragment.isClipMode()) {
            onIndexChanged(getGraffitiListHolder().getFactor());
        }
    }

    @Override
    public void setExportModeValue(int mode) {
        exportMode = mode;
    }

    /**
     * Message 55: back to the main menu with screen-on cleared, playing when fromResetList.
     */
    public void sendRefreshMessage(boolean fromResetList) {
        handler.obtainMessage(55,
                fromResetList ? 1 : 0, 1).sendToTarget();
    }

    /**
     * Routes a filter: to the collage media when editMode is 1, to the whole video outside scene
     * edit, otherwise to the current scene's first media, ignoring an index out of range.
     */
    @Override
    public void changeFilterLookup(VisualFilterConfig config, int source, String path) {
        if (editMode == 1 && collageFragm != null) {
            collageFragm.applyFilter(config);
            pausePlayback();
        } else if (videoView != null) {
            try {
                if (!videoEditFragm.isSceneEditMode()) {
                    virtualVideo.changeFilter(config);
                } else {
                    if (currentIndex < 0 || currentIndex >= scenes.size()) {
                        return;
                    }
                    Scene scene = scenes.get(currentIndex);
                    MediaObject mediaObject = scene.getAllMedia().get(0);
                    sceneEditor.setLookupFilter(mediaObject, config);
                }
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a fade-in to the base class's change.
     */
    @Override
    protected void changeFragment(int id, Fragment fragment) {
        super.changeFragment(id, fragment);
        $(id).setVisibility(View.VISIBLE);
        Animation alphaIn = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
        $(id).startAnimation(alphaIn);
    }

    @Override
    public VirtualVideo getVirtualVideo() {
        return virtualVideo != null ? virtualVideo : null;
    }


    public void rebuildPreview(boolean isReset) {
        rebuildVideo(false);
    }

    @Override
    public Scene getScene() {
        return getSceneAt(getCurrentSceneIndex());
    }

    @Override
    public List<Scene> getScenes() {
        return scenes;
    }

    /**
     * Resources are released after super.finish.
     */
    @Override
    public void finish() {
        super.finish();
        releaseResources();
    }

    @Override
    public FrameLayout getPreviewContainer() {
        return fragmentContainer;
    }

    /**
     * Built from the scenes on first request and kept until set to null.
     */
    @Override
    public VirtualVideo getExportVirtualVideo() {
        if (cachedVirtualVideo == null) {
            cachedVirtualVideo = sceneEditor.buildVirtualVideo(scenes);
        }
        return cachedVirtualVideo;
    }


    @Override
    public void resetEditState() {
        DialogUtils.dismissDialog();
    }


    /**
     * Restarts from 0 when the last position is within 30 ms of the end: total 12000 with
     * currentPosition 11980 resets it. With a held scene, playback starts 50 ms into it when
     * outside.
     */
    @Override
    public void play() {
        if (videoView == null) {
            return;
        }

        float currentPosition = videoView.getCurrentPosition();
        // Restart from the beginning when the last start position is at the end
        if (this.totalDuration > 0 && this.currentPosition >= this.totalDuration - 30) {
            this.currentPosition = 0;
        }

        if (effectIndex != -1 && effectIndex == currentIndex) {
            float seconds = videoView.getCurrentPosition();
            int[] range = getSegmentRange(effectIndex);
            float start = (range[0] + 50) / 1000.0F;
            float end = range[1] / 1000.0F;
            if (seconds < start || seconds > end) {
                videoView.seekTo(start);
            }
        } else if (currentPosition >= (this.totalDuration - 30) / 1000f) {
            videoView.seekTo(this.currentPosition);
        }
        videoView.start();

        backgroundImage.setImageResource(R.drawable.vepub_btn_edit_pause);
        bottomPlayButton.setImageResource(R.drawable.vepub_btn_edit_pause);
    }

    @Override
    public void pausePlayback() {
        if (videoView == null) return;

        if (videoView.isPlaying()) {
            videoView.pause();
        }
        backgroundImage.setImageResource(R.drawable.vepub_btn_edit_play);
        bottomPlayButton.setImageResource(R.drawable.vepub_btn_edit_play);
    }

    /**
     * Stopping also drops the saved position.
     */
    @Override
    public void stopPlayback() {
        backgroundImage.setImageResource(R.drawable.vepub_btn_edit_play);
        bottomPlayButton.setImageResource(R.drawable.vepub_btn_edit_play);
        videoView.stop();
        currentSeconds = -1;
    }

    @Override
    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    @Override
    public void onEditReady() {
        hasWatermark = false;
        reloadPreview();
    }


    /**
     * A length in milliseconds: the player's, totalDuration when the player reports 0, or 1
     * without a view.
     */
    @Override
    public int getDurationSeconds() {
        return videoView == null ? 1 : (videoView.getDuration() == 0 ? totalDuration : TimeUtils.secondsToMs(videoView.getDuration()));
    }

    @Override
    public VirtualVideoView getVideoView2() {
        return videoView != null ? videoView : null;
    }

    /**
     * Player position in milliseconds, 0 without a view.
     */
    @Override
    public int getSceneCount() {
        int count = 0;
        if (videoView != null) {
            count = TimeUtils.secondsToMs(videoView.getCurrentPosition());
        }

        return count;
    }


    /**
     * Codes handled whatever the result come first, cover next, then the codes that need
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 300) {
            if (videoEditFragm != null && videoEditFragm.getCheckedId() == R.id.rb_collage) {
                if (collageFragm != null) {
                    collageFragm.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (requestCode == 676) {
            if (currentFragment instanceof WatermarkFragment) {
                if (watermarkFragment != null) {
                    watermarkFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (requestCode == 1000) {
            if (musicFragm != null) {
                if (resultCode == Activity.RESULT_OK) {
                    currentSeconds = -1;
                }
                musicFragm.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 1001) {
            if (soundFragm != null) {
                if (resultCode == Activity.RESULT_OK) {
                    videoView.reset();
                    currentSeconds = -1;
                }
                soundFragm.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 1002) {
            if (musicManyFrag != null) {
                if (resultCode == Activity.RESULT_OK) {
                    videoView.reset();
                    currentSeconds = -1;
                }
                musicManyFrag.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 500 && data != null) {
            if (isPlaying()) {
                pausePlayback();
            }
            addMediaFromIntent(data);
            saveSceneList();
        } else if (backgroundFragm != null && requestCode == 878) {
            backgroundFragm.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_COVER) {
            videoEditFragm.onCoverReturned();
            if (resultCode == Activity.RESULT_OK && data != null) {
                applyCover(((MediaCoverInfo) data.getParcelableExtra("extra_cover")).getBitmap());
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CROP) {
                handleEditResult(data);
            } else if (requestCode == REQUEST_COLLAGE_CROP) {
                // The crop result's clip goes onto the collage media; when its ratio differs, the
                // show rect is rebuilt 0.3 wide and centred. In a 1080 by 1920 container with a
                // 16:9 clip the height is 1080 * 0.3 / 1.778 / 1920, about 0.095, giving left
                // 0.35, top 0.453, right 0.65, bottom 0.547.
                if (collageFragm != null && currentMedia != null) {
                    Scene scene = data.getParcelableExtra("intent_extra_scene");
                    MediaObject mediaObject = scene.getAllMedia().get(0);

                    currentMedia.setClipRectF(mediaObject.getClipRectF());
                    RectF oldClipRectF = mediaObject.getClipRectF();
                    RectF showRectF = currentMedia.getShowRectF();
                    float clipRatio = oldClipRectF.width() / oldClipRectF.height();
                    float showRatio = showRectF.width() / showRectF.height();
                    if (clipRatio != showRatio) {
                        RectF rect = new RectF(0.0F, 0.0F, 0.3F, 0.3F);
                        rect.bottom = fragmentContainer.getWidth() * rect.width()
                                / (oldClipRectF.width() / (oldClipRectF.height() + 0.0F))
                                / fragmentContainer.getHeight();
                        float width = rect.width();
                        float height = rect.height();
                        rect.set((1.0F - width) / 2.0F, (1.0F - height) / 2.0F,
                                (width + 1.0F) / 2.0F, (height + 1.0F) / 2.0F);
                        currentMedia.setShowRectF(rect);
                    }
                    collageFragm.resetPlayback();
                }
            } else if (requestCode == REQUEST_TRIM && collageFragm != null) {
                Scene scene = data.getParcelableExtra("intent_extra_scene");
                MediaObject mediaObject = scene.getAllMedia().get(0);
                collageFragm.trimClip(mediaObject.getTrimStart(), mediaObject.getTrimEnd());
            } else if (requestCode == REQUEST_REPLACE && collageFragm != null) {
                ArrayList<String> stringArrayListExtra = data.getStringArrayListExtra("album_result");
                MediaObject mediaObject = null;
                try {
                    mediaObject = new MediaObject(stringArrayListExtra.get(0));
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
                collageFragm.replaceMedia(mediaObject);
            } else if (requestCode == REQUEST_REPLACE) {
                replaceMediaFromAlbum(data);
            } else if (requestCode == REQUEST_EXT_PHOTO) {
                MediaObject mediaObject = data.getParcelableExtra("extra_media_objects");

                ExtPicInfo extPicInfo = data.getParcelableExtra("extra_ext_pic_info");
                // The same trim range fills all three pairs of the new VideoOb.
                VideoOb videoOb = new VideoOb(mediaObject.getTrimStart(), mediaObject.getTrimEnd(), mediaObject.getTrimStart(), mediaObject.getTrimEnd(), mediaObject.getTrimStart(), mediaObject.getTrimEnd(), 1, extPicInfo, 0);
                Scene scene = VirtualVideo.createScene();
                mediaObject.setTag(videoOb);
                scene.addMedia(mediaObject);
                scenes.set(currentIndex, scene);
                selectScene(currentIndex);
                onScenesChanged();
            } else if (requestCode == REQUEST_SORT) {
                // The sorted list replaces scenes, and each first media gets the project mix
                // factor again.
                scenes = DataCache.getInstance().get("intent_extra_scene");
                int size = scenes.size();

                for (int i = 0; i < size; i++) {
                    Scene scene = scenes.get(i);
                    MediaObject mediaObject = scene.getAllMedia().get(0);
                    mediaObject.setMixFactor(audioConfig.getMixFactor());
                }

                currentIndex = data.getIntExtra("extra_ext_index", 0);
                pendingIndex = -1;
                onScenesChanged();
                selectScene(currentIndex);
                saveSceneList();
            }
        } else if (requestCode == REQUEST_CROP) {
            Log.e(TAG, "==>退出");
        }
    }

    private FragmentSwitchListener fragmentSwitcher; //切换fragment
    private boolean fullscreenMode; //true 全屏播放，  false 正常模式
    private LinearLayout exportLayout;
    private PlaybackStopper playbackStopper;
    private Bitmap snapshotBitmap;
    private final int requestCodeFirst;
    private final int requestCodeSecond;
    private final int requestCodeThird;
    private final int requestCodeFourth;
    private final int requestCodeFifth;
    private boolean hasInitialized; //初始化完成
    private boolean hasRemovedScene; //false 未删除场景   true 删除场景
    private boolean isAutoPlay; // 自动播放
    private int currentIndex; //当前场景的索引
    private Handler delayHandler;//可延迟执行任务

    /**
     * Full screen is left first, then the back stack, then the checked menu item's panel; only
     * when the main menu returns 0 is the draft saved and the screen closed.
     */
    @Override
    public void onBackPressed() {
        if (fullscreenMode) {
            setFullscreen(false);
            return;
        }
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return;
        }

        int checkId = videoEditFragment.getCheckedId();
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
                // A result of 1 sends the back press to the open sub-panel and returns the menu to
                // its first level.
                int result = previewMenuFragment.onBackPressed();
                if (result != 0) {
                    if (result == 1) {
                        //根据子ID来做出相应操作
                        int subId = previewMenuFragment.getSelectedId();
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
                        previewMenuFragment.resetSelection();
                    }
                    return;
                }
            }
            collageFragment.onBackPressed();
            return;
        } else if (checkId == R.id.rb_sticker) {
            stickerFragment.onBackPressed();
            return;
        } else if (checkId == R.id.rb_effect) {
            int result = effectsFragment.onBackPressed();
            if (result != 0 && result != -2) {
                sendRefreshMessage(false);
            }
            return;
        } else if (checkId == R.id.preview_dg_effect) {
            // Backing out of the freeze panel restores the scene list when scenes were removed or
            // inserted.
            int result = effectFreezeFragment.onBackPressed();
            if (result != 0) {
                if (hasRemovedScene) {
                    scenes.clear();
                    scenes.addAll(insertedScenes);
                    cachedVirtualVideo = null;
                }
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
            soundFragment.onBackPressed();
            return;
        } else if (checkId == R.id.rb_volume || checkId == R.id.preview_volume) {
            effectIndex = -1;
            volumeFragment.onCancelClick();
            return;
        } else if (checkId == R.id.preview_sound_effect) {
            effectIndex = -1;
            musicEffectFragment.onBackPressed();
            return;
        } else if (checkId == R.id.rb_music_many) {
            musicManyFragment.onBackPressed();
            return;

        } else if (checkId == R.id.rb_proportion) {
            proportionFragment.onBackPressed();
            return;
        } else if (checkId == R.id.rb_background) {
            if (backgroundFragment != null) {
                backgroundFragment.onBackPressed();
                backgroundFragment = null;
            }
            return;
        } else if (checkId == R.id.rb_mv) {
            mvFragment.onCancel();
            return;
        } else if (checkId == R.id.rb_audio) {
            // With unsaved changes a discard dialog appears; otherwise the original audio comes
            // back.
            if (audioFragment.onBackPressed() == 0) {
                if (audioFragment.hasChanges()) {
                    audioFragment.showDiscardDialog(new AudioFragment.DiscardListener() {
                        @Override
                        public void onDiscard() {
                            if (audioFragment != null) {
                                audioFragment.discardChanges();
                            }
                            restoreAudio();
                            timeScrollView.setProgress(currentPosition);
                        }
                    });
                } else {
                    //不做保存处理直接隐藏Fragment
                    audioFragment.restoreOriginal();
                    showEditFragment();
                    refreshEditor();
                }
            }
            return;

        } else if (checkId == R.id.rb_voice) {
            if (videoEditFragment != null) {
                videoEditFragment.switchMenu(2);
                return;
            }
        }

        if (videoEditFragment.onBackPressed() != 0) {
            return;
        }
        exportVideo();
    }

    /**
     * Sets TAG, may create a short video from the passed scenes, loads the configs and the draft,
     * and sets the layout; initViews runs now or after permission is granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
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


        EffectRepository.getInstance().init(this);
        DownloadCache.getInstance().init(this);
        //----初始化操作---
        shortVideoInfo = VEAPI.getInstance().getShortVideoInfo();
        if (shortVideoInfo == null) {
            finish();
            return;
        }


        setContentView(R.layout.vepro_activity_video_edit);
        // From Android M permissions are asked at run time, write access only below Q.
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

    /**
     * Before initViews only the dialog is dismissed. Otherwise listeners, player and video are
     * released before super, fields are cleared, and releaseEditor runs releaseResources again.
     */
    @Override
    protected void onDestroy() {
        DialogUtils.dismissDialog();
        if (!hasInitialized) {
            super.onDestroy();
            return;

        }
        // The pending MSG_PAUSE is removed so it cannot run against views that are being released.
        delayHandler.removeMessages(MSG_PAUSE);
        timeScrollView.removeScrollListener(scrollListener);
        timeScrollView.setViewTouchListener(null);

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
            colorPicker.release();
        }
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
            thumbnailLine.release();
            thumbnailLine = null;
        }
        BitmapCache.getInstance().clear();

        recycleBitmap(snapshotBitmap);
        snapshotBitmap = null;


    }

    /**
     * 在activity暂停时   调用此方法停止播放视频
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the player position in seconds and whether it was playing.
        if (videoView != null) {
            currentSeconds = videoView.getCurrentPosition();
            isScrubbing = videoView.isPlaying();
            if (isScrubbing) {
                pausePlayback();
            }
        }
    }


    /**
     * Every permission must be granted: the first denial finishes, and initViews runs after the
     * last. An empty result does neither.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    onToast(R.string.permission_external_storage_error);
                    finish();
                    return;
                } else if (i == permissions.length - 1) {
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
        // With isAutoPlay set, seeks back to currentSeconds and plays when it had been playing and
        // no export runs.
        if (isAutoPlay) {
            isAutoPlay = false;
            if (videoView != null) {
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
        // Cancel for the checked item: most return through message 55 or showEditFragment;
        // transitions come back from the snapshot and collage filters from filterBackup.
        effectIndex = -1;
        int checkId = videoEditFragment.getCheckedId();

        if (checkId == R.id.rb_cover) {
            coverLayout.setVisibility(View.GONE);
            handler.obtainMessage(55).sendToTarget();
        } else if (checkId == R.id.rb_graffiti) {
            handler.obtainMessage(55).sendToTarget();
        } else if (checkId == R.id.rb_word) {
            refreshEditor();
            handler.obtainMessage(55).sendToTarget();
        } else {
            if (checkId == R.id.rb_filter || checkId == R.id.preview_filter) {
                handler.obtainMessage(55).sendToTarget();
            } else if (checkId == R.id.rb_audio) {
                onBackPressed();
                return;
            } else if (checkId == R.id.rb_sticker) {
                progressPosition = (float) getSceneCount() / 1000;
                timeScrollView.setProgress(getSceneCount());
                seekTo(progressPosition);
                refreshEditor();
                return;
            } else if (checkId == R.id.rb_watermark) {
                handler.obtainMessage(55).sendToTarget();
                return;
            } else if (checkId == R.id.rb_collage) {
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
                for (int i = 0; i < scenes.size(); ++i) {
                    scenes.get(i).setTransition(transitions.get(i));
                }
                applyTransitions(transitions, false);
            }
            showEditFragment();
        }

        pausePlayback();
        videoView.refresh();
    }

    /**
     * 编辑完成
     */
    @Override
    public void onEditSure() {
        // Confirm for the checked item writes the change to the draft and syncs it before
        // returning to the main menu.
        effectIndex = -1;

        int checkId = videoEditFragment.getCheckedId();
        if (checkId == R.id.rb_graffiti) {
            refreshEditor();
            VEAPI.getInstance().getShortVideoInfo().setGraffitiList(getAudioConfig().getGraffitiList());
            syncDraftToDb();
        } else if (checkId == R.id.rb_word) {
            refreshEditor();
            VEAPI.getInstance().getShortVideoInfo().setWordInfoList(Timeline.getInstance().getWordsAtCursor());
            syncDraftToDb();
        } else if (checkId == R.id.rb_sticker) {
            refreshEditor();
            VEAPI.getInstance().getShortVideoInfo().setStickerList(Timeline.getInstance().getStickersAtCursor());
            syncDraftToDb();
        } else if (checkId == R.id.rb_mosaic || checkId == R.id.rb_osd) {
            VEAPI.getInstance().getShortVideoInfo().setMOInfos(Timeline.getInstance().getMoInfosAtCursor());
            syncDraftToDb();

        } else if (checkId == R.id.rb_filter) {
            // The filter state comes from the lookup fragment, or from the project settings when
            // it gives none.
            FilterStateHolder child = null;
            if (lookupFragment != null) {
                child = lookupFragment.syncFilterState();
            }
            if (child == null) {
                child = audioConfig;
            }
            draftManager.applyFilterToScenes(null, scenes, child.getFilterIndex(), child.getLookupConfig());
            VEAPI.getInstance().getShortVideoInfo().setFilterGroupId(child.getFilterSortId());
            VEAPI.getInstance().getShortVideoInfo().setFilter(child.getFilterIndex(), child.getLookupConfig());
            syncDraftToDb();
        } else if (checkId == R.id.preview_filter) {
            FilterStateHolder state = null;
            if (lookupFragment != null) {
                state = lookupFragment.syncFilterState();
            }
            if (state != null) {
                // Only single-scene projects also store the filter at project level.
                draftManager.applyFilterToScenes(scenes.get(currentIndex), null, state.getFilterIndex(), state.getLookupConfig());
                if (scenes.size() == 1) {
                    VEAPI.getInstance().getShortVideoInfo().setFilterGroupId(state.getFilterSortId());
                    VEAPI.getInstance().getShortVideoInfo().setFilter(state.getFilterIndex(), state.getLookupConfig());
                }
            }
            syncDraftToDb();
        } else if (checkId == R.id.rb_audio) {
            applyAudioEdit();
            VEAPI.getInstance().getShortVideoInfo().setAudioInfos(Timeline.getInstance().getAudiosAtCursor());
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
                lookupFragment.syncFilterState();
            }
            finishCollageEdit();
            VEAPI.getInstance().getShortVideoInfo().setCollageInfos(Timeline.getInstance().getCollagesAtCursor());
            syncDraftToDb();
            return;
        } else if (checkId == R.id.rb_cover) {
            VEAPI.getInstance().getShortVideoInfo().setCoverCaption(audioConfig.getCoverCaption());
            syncDraftToDb();
            coverLayout.setVisibility(View.GONE);
        } else if (checkId == R.id.rb_proportion) {
            for (Scene scene : scenes) {
                SceneUtils.applySize(this, scene, videoView.getVideoWidth(), videoView.getVideoHeight());
                rebuildVideo(false);
            }
            VEAPI.getInstance().getShortVideoInfo().setProportion(proportion);
            syncDraftToDb();
            videoView.seekTo((float) currentPosition / 1000);
            timeScrollView.setProgress(currentPosition);
        } else if (checkId == R.id.preview_transition_menu) {
            seekToTime(TimeUtils.s2ms(progressPosition));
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
        return getSceneCount();
    }

    @Override
    public ArrayList<EffectInfo> getEffectInfos() {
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
    public GraffitiListHolder getGraffitiListHolder() {
        return getAudioConfig();
    }

    /**
     * Restores the title bar and bottom menu with the export button.
     */
    public void showExportButtons() {
        bottomLayout.setVisibility(View.VISIBLE);
        editorBar.setVisibility(View.VISIBLE);
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vepub_edit_back_button, 0, 0, 0);
        exportButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        exportButton.setText(R.string.export);
        exportLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onRefresh() {
        sendRefreshMessage(false);

    }

    // The members below are those the joined pieces call under names no piece defined.

    @Override
    public int getIndex() {
        return currentIndex;
    }

    /**
     * Player position in milliseconds.
     */
    @Override
    public int getCurrentPosition() {
        return getCurrentTime();
    }

    @Override
    public VirtualVideoView getVideoView() {
        return videoView;
    }

    @Override
    public VirtualVideo getVideo() {
        return virtualVideo;
    }

    @Override
    public ArrayList<EffectInfo> getEffects() {
        return getEffectInfos();
    }

    @Override
    public void refreshPreview() {
        refreshEditor();
    }

    /**
     * The export itself, once the VIP step let it go on.
     */
    @Override
    public void onExportRequested() {
        startExport();
    }

    private void prepareExport() {
        pausePlayback();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Calls the startExport overload that takes an int, with 1; startExport without arguments runs
     * the export itself.
     */
    private void openExportPage() {
        startExport(1);
    }

    /**
     * Tries the failed export once more with the same exporter.
     */
    private void retryExport() {
        startExportTask();
    }

    /**
     * Back from an export: the edit menu shows again and the screen may sleep.
     */
    private void resetExportState() {
        handler.obtainMessage(56, 0, 1).sendToTarget();
    }

    /**
     * Creates the main handler.
     */
    private void initEditorControls() {
        createMessageHandler();
    }

    private void configurePreview() {
        updatePlayerAspect();
        applyPreviewAspect();
        // The first build, asked for as applyAspectRatio asks for a rebuild
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    /**
     * The video size is already set by calcPreviewSize; this only applies it to the container.
     */
    private void prepareVideoSize() {
        updatePlayerAspect();
    }

    private void initScrollListeners() {
        scrollListener = timelineScrollListener;
        scrollActionListener = timelineTouchListener;
    }

    private int getProgress() {
        return timeScrollView.getProgress();
    }

    private void onProgressClick() {
        togglePlay();
    }

    private void saveEffects() {
        VEAPI.getInstance().getShortVideoInfo().setEffectInfos(effectInfos);
        syncDraftToDb();
    }

    private void setPreviewMode(boolean preview) {
        if (preview) {
            resetPreviewMode();
        } else {
            showExportButtons();
        }
    }

    /**
     * The timeline was moved to progress (ms) by hand: the time and the selected scene follow.
     */
    private void onTimelineScrolled(int progress) {
        currentPosition = progress;
        progressView.setProgress(progress);
        timeText.setText(getTime(progress));
        refreshTimeline(progress);
    }

    /**
     * Selects the scene under the cursor and marks it on the thumbnail line.
     */
    private void refreshSelectedScene() {
        int index = getCurrentSceneIndex();
        if (index >= 0 && index < scenes.size()) {
            selectScene(index);
            thumbnailLine.setIndex(index);
        }
    }

    /**
     * The scene list changed: the thumbnails follow and the draft keeps it.
     */
    private void onScenesChanged() {
        hasEdited = true;
        refreshSceneThumbs();
        saveSceneList();
    }

    /**
     * Builds the preview again from the scenes into video, the player kept where it stood.
     */
    private void loadScenes(VirtualVideo video) {
        float position = videoView.getCurrentPosition();
        videoView.reset();
        video.reset();
        applyScenesToVideo(video, scenes);
        applyBackgroundMusic(video);
        try {
            video.build(videoView);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
        seekTo(position);
    }

    private void showMusic() {
        hideEditButtons();
        pausePlayback();
        if (musicFragment == null) {
            musicFragment = new MusicFragmentEx();
        }
        musicFragm = musicFragment;
        switchFragment(musicFragment, false);
        isEditShown = false;
    }

    /**
     * Dubbing over the whole video (all) or over the selected scene.
     */
    private void showVoiceOver(boolean all) {
        hideEditButtons();
        pausePlayback();
        if (audioFragment == null) {
            // The flags are fixed by the first call, since later calls reuse the fragment.
            audioFragment = AudioFragment.newInstance(!all, !all);
            audioFragment.setPreviewListener(audioListener);
        }
        switchFragment(audioFragment, false);
        isEditShown = false;
    }

    private void prepareCollage() {
        pausePlayback();
        hideEditButtons();
        isEditShown = false;
    }

    private void showSceneEditMenu() {
        isEditMode = true;
        videoEditFragment.switchMenu(4);
    }

    /**
     * Returns whether it paused.
     */
    private boolean stopIfPlaying() {
        if (isPlaying()) {
            pausePlayback();
            return true;
        }
        return false;
    }

    private void removeFragment(Fragment fragment) {
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    private void refreshMediaSection() {
        loadCaptionList();
    }

    private void prepareMvMode() {
        hideEditButtons();
        isEditShown = false;
        progressView.setScroll(true);
    }

    private void prepareFragmentPanel() {
        hideEditButtons();
        pausePlayback();
        isEditShown = false;
    }

    private void prepareFragmentSwitch() {
        prepareFragmentPanel();
    }

    private void exitEditMode() {
        isEditMode = false;
        showEditFragment();
    }

    private void refreshPreviewState() {
        refreshSceneThumbs();
        updateEditMenu();
    }

    private void refreshTransitionViews() {
        refreshSceneThumbs();
        invalidateThumbnails();
    }

    private void resetPlaybackState() {
        // The whole timeline is built again, so its prepare is handled (onDragEnd's is not)
        isPlayerReady = true;
        lastProgress = 0;
    }

    private void reloadPreview() {
        rebuildVideo(false);
        seekToPosition(currentPosition, true);
    }

    /**
     * Writes JPEG at quality 90 into a new thumbnail file; its path becomes the cover caption.
     */
    private void applyCover(Bitmap bitmap) {
        String path = StoragePaths.newFilePath(StoragePaths.getThumbnailDir(), "cover", "jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setCoverCaption(path);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    private void restoreAudio() {
        showEditFragment();
        refreshEditor();
    }

    private void applyAudioEdit() {
        closeAudioFragment();
    }

    /**
     * Hides the collage container and sub-panel, returns to the main menu and rebuilds.
     */
    private void finishCollageEdit() {
        isCollageMode = false;
        collageContainer.setVisibility(View.GONE);
        hideMenuFragment();
        showEditFragment();
        rebuildVideo(false);
    }

    private void releaseEditorViews() {
        releaseCachedVideo();
        clearThumbnails();
    }

    /**
     * Runs releaseResources, so onDestroy repeats it after finish.
     */
    private void releaseEditor() {
        releaseResources();
    }
}
