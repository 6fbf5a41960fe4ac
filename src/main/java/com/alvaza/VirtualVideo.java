/*
 * Collects the pieces of a video project (scenes, background media, music, effects, subtitles and
 * captions, dewatermark areas, watermarks, picture-in-picture, end media and AE fragments) and
 * turns them into render objects for one of three targets: a preview view through build, an export
 * editor through export, or a snapshot editor through getSnapshot. Each target first asks the AE
 * timeline preparer whether an all-scene fragment must be produced, and continues either at once
 * or from its callback. It then converts the stored models into visual, audio and animation
 * objects and adds them in a fixed layer order. After a preview build, the update and delete
 * methods insert or remove single objects against an anchor found by resolveVisual, which keeps
 * that order. reset and release recycle everything built, and an instance built for preview
 * refuses to export.
 */
package com.alvaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.alvaza.annotation.Option;
import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.exception.SnapshotOnMainThreadException;
import com.alvaza.graphics.Canvas;
import com.alvaza.graphics.Paint;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.Playable;
import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.CustomDrawM;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.SEO;
import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.internal.editor.modal.VideoConfiguration;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.modal.VisualTransition;
import com.alvaza.listener.ExportListener;
import com.alvaza.listener.ExtraDrawFrameListener;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.CustomDrawObject;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.PermutationMode;
import com.alvaza.models.Scene;
import com.alvaza.models.Trailer;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.VisualFilterInterface;
import com.alvaza.models.Watermark;
import com.alvaza.models.WatermarkBuilder;
import com.alvaza.models.WatermarkEx;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.models.internal.EffectResourceImpl;
import com.alvaza.models.internal.ExtMosaic;
import com.alvaza.models.internal.FragTimeLineInfo;
import com.alvaza.models.internal.FragmentInfoImpl;
import com.alvaza.models.internal.FragmentRenderable;
import com.alvaza.models.internal.MusicReverbConfig;
import com.alvaza.models.theme.MvTemplateFactory;
import com.alvaza.models.theme.ThemeInfo;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.aefragment.AEFragmentTimelinePreparer;
import com.alvaza.utils.aefragment.AudioObjectFactory;
import com.alvaza.utils.aefragment.BuildHelper;
import com.alvaza.utils.aefragment.CanvasDrawer;
import com.alvaza.utils.aefragment.CaptionSpriteBuilder;
import com.alvaza.utils.aefragment.EditorDrawController;
import com.alvaza.utils.aefragment.EditorHelper;
import com.alvaza.utils.aefragment.MediaHelper;
import com.alvaza.utils.aefragment.MediaObjectHolder;
import com.alvaza.utils.aefragment.SceneUpdater;
import com.alvaza.utils.aefragment.SoleMediaFinder;
import com.alvaza.utils.aefragment.SubtitleEffectUtils;
import com.alvaza.utils.aefragment.VisualObjectFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 主对象；视频关注核心
 */
public final class VirtualVideo implements VisualFilterInterface {

    /**
     * 执行成功
     */
    public static int RESULT_SUCCESS = 0;
    /**
     * 执行成功，并且所有帧都是关键帧
     */
    public static int RESULT_SUCCESS_AND_ALL_KEY_FRAMES = 2;

    /**
     * 新循环开始播放
     */
    public static final int INFO_WHAT_PLAYBACK_FIRST_FRAME = 4;

    /**
     * 正在准备中
     */
    public static final int INFO_WHAT_PLAYBACK_PREPARING = 2;

    /**
     * 当前预览fps
     */
    public static final int INFO_WHAT_PLAYBACK_FPS = 3;

    public static int INFO_WHAT_GET_VIDEO_HIGHTLIGHTS = 201;
    /**
     * auto repeat restart
     */
    public static final int INFO_WHAT_RESTART_WHILE_AUTO_REPEAT = 202;

    /**
     * 取消合成
     */
    public static int WHAT_EXPORT_CANCEL = -8;

    // + error
    /**
     * 导出参数无效
     */
    public static final int WHAT_INVALID_PARAM = -4;
    /**
     * 非法操作
     */
    public static final int WHAT_INVALID_OPERATION = -2;
    /**
     * 图片、视频导入问题
     */
    public static final int WHAT_CORE_API_CALL_FAILED = -7;
    /**
     * 未合成
     */
    public static final int WHAT_EDITOR_NO_MEDIA = -9;
    /**
     * 编辑对象未初始化
     */
    public static final int WHAT_EDITOR_NO_INITIALIZED = -10;

    /**
     * 构建问题
     */
    public static final int WHAT_CODE_BUILD_FAILED = -11;

    /**
     * 内部异常
     */
    public static final int WHAT_CODE_CORE_INTERNAL = -101;

    /**
     * 引擎验证失败
     */
    public static final int WHAT_CODE_AUTH_FAILED = -401;

    /**
     * 验证失败
     */
    public static final int RESULT_APPVERIFY_ERROR = -401;

    /**
     * 无媒体
     */
    public static final int RESULT_EDITOR_NO_MEDIA = -9;

    /**
     * 引擎错误
     */
    public static final int RESULT_CORE_ERROR_UNKNOWN = -257;

    /**
     * 视频编码时错误
     */
    public static final int RESULT_CORE_ERROR_ENCODE_VIDEO = -264;

    /**
     * 音频编码时错误
     */
    public static final int RESULT_CORE_ERROR_ENCODE_AUDIO = -265;

    /**
     * 视频解码时错误
     */
    public static final int RESULT_CORE_ERROR_DECODE_VIDEO = -266;

    /**
     * 音频解码时错误
     */
    public static final int RESULT_CORE_ERROR_DECODE_AUDIO = -267;

    /**
     * 打开视频编码器失败
     */
    public static final int RESULT_CORE_ERROR_OPEN_VIDEO_ENCODER = -260;

    /**
     * 打开音频编码器失败
     */
    public static final int RESULT_CORE_ERROR_OPEN_AUDIO_ENCODER = -261;

    /**
     * 打开视频解码器失败
     */
    public static final int RESULT_CORE_ERROR_OPEN_VIDEO_DECODER = -262;

    /**
     * 打开音频解码器失败
     */
    public static final int RESULT_CORE_ERROR_OPEN_AUDIO_DECODER = -263;

    /**
     * 写文件失败
     */
    public static final int RESULT_CORE_ERROR_WRITE_FILE = -272;

    /**
     * load图片失败
     */
    public static final int RESULT_CORE_ERROR_LOAD_IMAGE = -274;

    /**
     * load视频失败
     */
    public static final int RESULT_CORE_ERROR_LOAD_VIDEO = -275;
    /**
     * 存储空间不足
     */
    public static final int RESULT_CORE_ERROR_LOW_DISK = -281;

    // - error

    public static final float CAPTION_STATIC_SHOW_MIN_DURATION = 2.0F;

    /**
     * 主轴上的视频背景
     */
    private List<MediaObject> backgroundMedia;

    /**
     * 水印位置、大小、内容、字体参见{@link WatermarkEx}
     */
    private WatermarkEx exWatermark;

    /**
     * Single full-length drawable that renders custom draws and AE fragments. It is created by
     * addCustomDrawsAndAudio only when at least one of them exists, and is recycled and nulled by
     * clearState.
     */
    private CustomDrawM customDrawM;
    /**
     * Set by applyFilters and passed to SoleMediaFinder, which decides whether an export can copy
     * one source file instead of encoding.
     */
    private boolean filterActive = true;
    /**
     * Recycled and emptied by clearState and emptied again at the start of every buildVisuals
     * call.
     */
    private List<TimelineM> clipList = new ArrayList<>();
    /**
     * -1 until doExport copies the ratio from the VideoConfig. clearState puts it back to -1, and
     * BuildHelper receives it on each build.
     */
    private float exportAspectRatio = -1.0F;
    /**
     * Editor of the running export. Every end path sets it back to null through
     * releaseExportEditor, so that a later export call can start.
     */
    private EnhanceVideoEditor exportEditor;
    /**
     * Created by the first getSnapshot call and then reused, so later snapshots render from the
     * state built for that first call.
     */
    private EnhanceVideoEditor snapshotEditor;
    /**
     * Transitions of the preview build; recycled and cleared by clearState.
     */
    private List<VisualTransition> transitions;
    /**
     * Objects produced from the MV theme in applyBlends; null before the first build and after
     * clearState.
     */
    private List<TimelineM> mvModels;
    /**
     * 已build完成.
     */
    private boolean built;

    /**
     * Recorded by buildVisuals. When false (preview and export builds), clearState also cleans the
     * image objects bound to every scene media.
     */
    private boolean playbackOnly;

    /**
     * Shared, mutable output size. Callers usually put the largest wanted side into width with
     * height 0, and the size helpers then fill in both sides.
     */
    private Size outputSize;

    /**
     * Visuals from the last buildVisuals call; buildTransitions reads them to place transitions
     * between clips.
     */
    private List<VisualM> builtVisuals;

    /**
     * Replaced on each buildVisuals call with a helper that holds the current size, encoder flag,
     * duration and audio lists.
     */
    public BuildHelper helper;

    /**
     * Monitor that prepareSnapshot waits on until the asynchronous AE preparer callback sets its
     * flag.
     */
    private final Object lock = new Object();
    /**
     * Index of effects added by type, so that clearEffect(EffectType) can find the entries and
     * remove them from fullRangeEffects and clipEffects.
     */
    private Map<EffectType, List<EffectResourceImpl>> effectsByType;
    /**
     * Index of effects added by EffectInfo key; several effects with the same key share one list.
     */
    private Map<Integer, List<EffectResourceImpl>> effectsByKey;
    /**
     * Effects whose apply range is 0, plus every effect added by type; turned into
     * fullRangeAnimations when a build runs.
     */
    private List<EffectResourceImpl> fullRangeEffects;
    /**
     * Effects whose apply range is 1; turned into clipAnimations when a build runs.
     */
    private List<EffectResourceImpl> clipEffects;
    /**
     * Render objects built from clipEffects; they form layer slot one for resolveVisual.
     */
    private List<AnimationEffects> clipAnimations;
    /**
     * Subtitles not applied by mask; addSubtitle sends each subtitle to this list or to
     * maskSubtitles, never both.
     */
    private List<CaptionLiteObject> subtitles;
    private List<CaptionLiteObject> maskSubtitles;

    /**
     * Subtitle segments currently given to a render target. Builds rebuild this list, and
     * updateSubtitleObject and updateCaption append to it; it forms layer slot four.
     */
    private List<SEO> subtitleSegments;
    private List<CaptionObject> captions;
    /**
     * 商业水印+去水印
     */
    private List<DewatermarkObject> dewatermarks;
    /**
     * Audio objects for music. VirtualAudio.addMusicInternal fills this list together with
     * originalAudios and musics.
     */
    private List<AudioObject> musicAudios;
    /**
     * Original sound of the project. It also receives the audio of custom draws and AE fragments
     * during each build, so it grows with every build until clearState.
     */
    private List<AudioObject> originalAudios;
    private List<Watermark> watermarks;
    /**
     * At export it is rendered to a bitmap file and used as the watermark; when set, it takes
     * precedence over defaultWatermark.
     */
    private WatermarkBuilder watermarkBuilder;
    /**
     * Created lazily by setEndMedia. applyToEditor places its media after the last main clip when
     * the media has no valid timeline range.
     */
    private MediaObjectHolder endMediaHolder;
    private Trailer trailer;
    private Watermark defaultWatermark;
    /**
     * Still drawn through customDrawM by addCustomDrawsAndAudio and checked by SoleMediaFinder at
     * export.
     */
    @Deprecated
    private List<CustomDrawObject> customDraws;
    /**
     * Created at the end of applyToView. While it is null, addScene(scene, index), removeScene and
     * updateScene return false.
     */
    private SceneUpdater sceneUpdater;
    /**
     * Chooses whether blends are layered below subtitles (true) or above them (false), and
     * resolveVisual follows the same order.
     */
    private boolean titlingEnabled;
    /**
     * AE fragment placements from addAEFragment, from the preparer callbacks and from
     * populateAEFragments. clearBuiltVisuals finishes their timelines and empties the list.
     */
    private List<FragTimeLineInfo> aeFragments;
    private List<Music> musics;
    /**
     * Animations for dewatermark objects of the watermark type; added after the MV blends in
     * applyBlends.
     */
    private List<AnimationEffects> watermarkAnimations;
    /**
     * Preview view given to build. The PIP, watermark and scene-update methods need it.
     */
    private VirtualVideoView view;
    /**
     * Used to build a theme only when mvId is 0; setMV empties it.
     */
    private List<BlendEffectObject> blendEffects;
    /**
     * Export duration in milliseconds, written by setExportDuration.
     */
    private int exportDuration = 0;
    /**
     * MV template id; 0 means no template. Adding a user AE fragment that uses all scenes sets it
     * back to 0.
     */
    private int mvId = 0;
    private boolean removeMvMusic = false;
    private List<VisualFilterConfig> filterConfigs;
    private CaptionSpriteBuilder captionSpriteBuilder;
    private AEFragmentTimelinePreparer aeTimelinePreparer;
    /**
     * Blend visuals for mosaic and blur dewatermarks; they form layer slot six for resolveVisual.
     */
    private List<BlendVisualM> blendVisuals;

    /**
     * Render objects built from fullRangeEffects; they form layer slot three for resolveVisual.
     */
    private List<AnimationEffects> fullRangeAnimations;
    /**
     * Shared by this object and all three media holders, and handed to views, so scenes and
     * filters are seen by every render path.
     */
    private final EditorDrawController drawController;
    private final MediaObjectHolder pipHolder;
    private final MediaObjectHolder watermarkHolder;
    private float previewAspectRatio;
    /**
     * Main visuals of the last preview build; SceneUpdater receives this same list.
     */
    private List<VisualM> visuals;
    /**
     * Layer slots read by resolveVisual: one is clip animations, two PIP, three full-range
     * animations, four subtitle segments, five MV models, six blend visuals and seven the
     * watermark.
     */
    private final int slotOne = 1;
    private final int slotTwo = 2;
    private final int slotThree = 3;
    private final int slotFour = 4;
    private final int slotFive = 5;
    private final int slotSix = 6;
    private final int slotSeven = 7;
    /**
     * May be turned off by applyToEditor when MediaHelper rejects the output size; doExport then
     * writes the final value back into the VideoConfig.
     */
    private boolean hardwareEncoder = true;
    private boolean mvFilterEnabled;

    public VirtualVideo() {
        super();
        // Only logs here; build, export and snapshot check initialization again and refuse to
        // work.
        if (!AlvaZa.isInitialized()) {
            LogUtil.e("AlvaZa(VirtualVideo)", "AlvaZa  not be initialized....");
        }
        // Every list starts empty rather than null, so the build and clear loops need no null
        // checks for these fields.
        backgroundMedia = new ArrayList<>();
        outputSize = new Size(0, 0);
        aeFragments = new ArrayList<>();

        builtVisuals = new ArrayList<>();
        transitions = new ArrayList<>();
        customDraws = new ArrayList<>();
        titlingEnabled = true;
        musicAudios = new ArrayList<>();

        originalAudios = new ArrayList<>();
        musics = new ArrayList<>();
        watermarks = new ArrayList<>();

        effectsByType = new HashMap<>();
        effectsByKey = new HashMap<>();
        fullRangeEffects = new ArrayList<>();
        fullRangeAnimations = new ArrayList<>();

        clipEffects = new ArrayList<>();
        clipAnimations = new ArrayList<>();
        watermarkAnimations = new ArrayList<>();

        subtitles = new ArrayList<>();
        maskSubtitles = new ArrayList<>();
        captions = new ArrayList<>();

        dewatermarks = new ArrayList<>();

        blendEffects = new ArrayList<>();

        mvId = 0;
        removeMvMusic = false;

        filterConfigs = new ArrayList<>();
        subtitleSegments = new ArrayList<>();
        captionSpriteBuilder = new CaptionSpriteBuilder();
        aeTimelinePreparer = new AEFragmentTimelinePreparer();
        blendVisuals = new ArrayList<>();

        // The controller takes this instance, and both holders are built on the same controller.
        drawController = new EditorDrawController(this);
        pipHolder = new MediaObjectHolder(drawController);
        watermarkHolder = new MediaObjectHolder(drawController);
    }

    private void applyMvFilters() {
        // Runs only after applyBlends has produced MV models and the MV filter is enabled; audio
        // models are skipped by the instanceof check.
        if (mvFilterEnabled && mvModels != null && mvModels.size() > 0) {
            for (TimelineM clip : mvModels) {
                if (clip instanceof VisualM) {
                    VisualM visualM = (VisualM) clip;
                    for (int i = 0; i < filterConfigs.size(); i++) {
                        // The flag i == 0 is true only for the first config, and applyFilters is
                        // called once after all configs are added.
                        visualM.addFilter(filterConfigs.get(i).getId(), filterConfigs.get(i).build(), i == 0);
                    }
                    visualM.applyFilters();
                }
            }
        }
    }

    /**
     * Synchronized so that it cannot interleave with builds, snapshots or PIP updates on another
     * thread. It first recycles every render object, then unbinds each user model from its
     * internal object, releases both editors and puts the flags back to their start values. User
     * scenes remain only as far as drawController.reset keeps them, and background media, AE
     * fragments and music are dropped.
     */
    private synchronized void clearState() {
        exportAspectRatio = -1;
        previewAspectRatio = 0;
        built = false;
        removeMvMusic = false;
        mvId = 0;
        blendEffects.clear();
        if (visuals != null) {
            visuals.clear();
        }

        // Each audio object is recycled before its list is cleared; after clear the references
        // would be lost.
        for (AudioObject audioObject : originalAudios) {
            audioObject.recycle();
        }
        originalAudios.clear();

        for (AudioObject audioObject : musicAudios) {
            audioObject.recycle();
        }
        musicAudios.clear();
        for (AnimationEffects effect : fullRangeAnimations) {
            effect.recycle();
        }
        fullRangeAnimations.clear();

        fullRangeEffects.clear();
        for (AnimationEffects effect : clipAnimations) {
            effect.recycle();
        }

        clipAnimations.clear();
        clipEffects.clear();
        for (AnimationEffects watermarkAnimation : watermarkAnimations) {
            watermarkAnimation.recycle();
        }
        watermarkAnimations.clear();
        // The music objects belong to the caller, so only their link to the internal audio object
        // is removed.
        for (Music music : musics) {
            music.setAudioObject(null);
        }
        musics.clear();

        // The lists emptied here were recycled just above, and clearEffectMaps itself does not
        // recycle.
        clearEffectMaps();
        for (TimelineM clip : clipList) {
            clip.recycle();
        }
        clipList.clear();
        // Scene media keep their bound image objects across playback-only builds, which are the
        // snapshot builds.
        if (!playbackOnly) {
            int sizeScenes = drawController.getScenes().size();
            for (int g = 0; g < sizeScenes; g++) {
                List<MediaObject> medias = drawController.getScenes().get(g).getAllMedia();
                if (medias != null) {
                    int length = medias.size();
                    for (int i = 0; i < length; i++) {
                        medias.get(i).cleanBindedImageObjectInternal();
                    }
                }
            }
        }
        // Captions and subtitles are user objects that may be reused, so their bindings to
        // segments are cleared before the lists are emptied.
        for (CaptionObject caption : captions) {
            caption.bindInternalObject(null);
        }

        captions.clear();
        for (CaptionLiteObject subtitle : subtitles) {
            subtitle.bindInternalObject(null);
        }

        subtitles.clear();
        for (DewatermarkObject dewatermark : dewatermarks) {
            dewatermark.recycle();
        }
        dewatermarks.clear();
        for (SEO subtitleSegment : subtitleSegments) {
            subtitleSegment.recycle();
        }
        subtitleSegments.clear();
        for (VisualM blendVisualM : blendVisuals) {
            blendVisualM.recycle();
        }
        blendVisuals.clear();
        for (CaptionLiteObject maskSubtitle : maskSubtitles) {
            maskSubtitle.bindInternalObject(null);
        }
        maskSubtitles.clear();
        if (mvModels != null) {
            mvModels.clear();
            mvModels = null;
        }
        // Releasing the export editor here also stops any export still tied to this instance.
        if (exportEditor != null) {
            exportEditor.release();
            exportEditor = null;
        }
        if (snapshotEditor != null) {
            snapshotEditor.release();
            snapshotEditor = null;
        }
        filterConfigs.clear();
        backgroundMedia.clear();

        titlingEnabled = true;
        // Also finishes the AE fragment timelines and empties aeFragments.
        clearBuiltVisuals();
        if (customDrawM != null) {
            customDrawM.recycle();
            customDrawM = null;
        }

        if (endMediaHolder != null) {
            endMediaHolder.reset();
            endMediaHolder = null;
        }
        pipHolder.reset();
        drawController.reset();
        if (customDraws != null) {
            customDraws.clear();
        }
        if (watermarks != null) {
            watermarks.clear();
        }
        sceneUpdater = null;
        if (transitions != null && !transitions.isEmpty()) {
            for (VisualTransition transition : transitions) {
                transition.recycle();
            }
            transitions.clear();
        }
        // Asks the virtual machine for a collection after large native-backed objects have been
        // released; the call is only a hint.
        System.gc();
    }

    private List<SEO> buildSubtitleSegments() {
        // Captions are passed as well, so their segments are part of the rebuilt subtitle list.
        return EditorHelper.buildSubtitles(subtitles, outputSize, captionSpriteBuilder, captions);
    }

    private void applyFiltersToCustomDraw() {
        // Does nothing before a build has created customDrawM; addCustomDrawsAndAudio applies the
        // filters itself at that point.
        if (customDrawM != null) {
            for (int i = 0; i < filterConfigs.size(); i++) {
                customDrawM.addFilter(filterConfigs.get(i).getId(),
                        filterConfigs.get(i).build(), i == 0);
            }
            customDrawM.applyFilters();
        }
    }

    /**
     * Sets the source range, timeline range, mix factor, speed and filter in that order, then
     * registers the music. For example, addMusic(path, 2, 10, 50, filter) gives a source range of
     * 2 to 10 seconds and a timeline range of 0 to 0 at speed 1.
     */
    private Music createAndAddMusic(String path, float start, float end, float timeFrom,
                                    float timeTo, int mixFactor, float speed, MusicFilterType filterType,
                                    float effect, boolean isZoom) throws InvalidArgumentException {
        Music music = createMusic(path);
        music.setTimeRange(start, end);
        music.setTimelineRange(timeFrom, timeTo);
        music.setMixFactor(mixFactor);
        music.setSpeed(speed);
        music.setMusicFilter(filterType, effect);
        addMusic(music, isZoom);
        return music;
    }


    /**
     * Used by the preparer callbacks with start 0, trim end 0 and fromFrame true. The trim end is
     * written into the info object before it is recorded.
     */
    private VirtualVideo addAEFragmentWithTrim(AEFragmentInfo aeFragmentInfo, float timeStart,
                                               float trimEnd,
                                               boolean fromFrame) {
        aeFragmentInfo.setTrimEnd(trimEnd);
        addAEFragmentInternal(aeFragmentInfo, timeStart, fromFrame);
        return this;
    }

    /**
     * The cast accepts only FragmentInfoImpl instances; any other AEFragmentInfo throws
     * ClassCastException. Trim start and end are read from the info when it is added, so later
     * changes to the info are not seen.
     */
    private VirtualVideo addAEFragmentInternal(AEFragmentInfo aeFragmentInfo, float timeStart,
                                               boolean fromFrame) {
        aeFragments.add(new FragTimeLineInfo((FragmentInfoImpl) aeFragmentInfo, timeStart,
                aeFragmentInfo.getTrimStart(), aeFragmentInfo.getTrimEnd(),
                fromFrame));

        // A fragment from a caller that covers all scenes replaces the MV template. Fragments from
        // the preparer (fromFrame true) leave mvId unchanged.
        if (aeFragmentInfo.isUseAllScene() && !fromFrame) {
            mvId = 0;
        }
        return this;
    }

    /**
     * Does nothing until build has set a view. Mix modes other than 0 and 1 become 0. A media that
     * is already shown keeps its visual; a new one is placed against the first object of the next
     * non-empty layer below the PIP layer.
     */
    private synchronized VirtualVideo setPipObject(MediaObject mediaObject, @Option int mixMode, boolean editMode) {
        if (mediaObject == null || view == null) {
            return this;
        }
        // The old visual decides whether this call updates an existing PIP entry or inserts a new
        // one.
        VisualM old = pipHolder.getVisual(mediaObject);
        if (mixMode != 0 && mixMode != 1) {
            mixMode = 0;
        }
        if (old == null) {
            pipHolder.update(mediaObject, resolveVisual(slotTwo), false,
                    mixMode, editMode);
        } else {
            pipHolder.update(mediaObject, old, false, mixMode, editMode);
        }
        return this;
    }

    private VisualM resolveVisual(int slot) {
        // With fallback false, the objects of the requested slot itself are skipped, so the result
        // is an anchor taken from the following layers.
        return resolveVisual(slot, false);
    }

    /**
     * Finds the visual object that a newly inserted object of the given layer slot is placed against,
     * walking through the following layers while the current one is empty.
     */
    private VisualM resolveVisual(int slot, boolean fallback) {
        // With titling enabled the layers are walked in the order 1, 2, 3, 5, 6, 4, 7; without it
        // the order is 1 to 7. The walk stops at the first layer that has objects and returns null
        // when none has. For example, with titling on, no full-range animations and MV models
        // present, slot three resolves to the first MV model.
        if (slot == slotOne) {
            if (fallback && clipAnimations.size() > 0) {
                return clipAnimations.get(0);
            }
            return resolveVisual(slotTwo, true);
        }
        if (slot == slotTwo) {
            VisualM v = fallback ? pipHolder.getAnchorVisual() : null;
            if (v != null) {
                return v;
            }
            return resolveVisual(slotThree, true);
        }
        if (slot == slotThree) {
            if (fallback && fullRangeAnimations.size() > 0) {
                return fullRangeAnimations.get(0);
            }
            if (titlingEnabled) {
                return resolveVisual(slotFive, true);
            }
            return resolveVisual(slotFour, true);
        }
        if (slot == slotFive) {
            // A model is returned only when fallback is true, so a call for slot five never
            // anchors against the MV layer itself.
            if (fallback && mvModels != null && mvModels.size() > 0) {
                return (VisualM) mvModels.get(0);
            }
            return resolveVisual(slotSix, true);
        }
        if (slot == slotSix) {
            if (fallback && blendVisuals.size() > 0) {
                return blendVisuals.get(0);
            }
            if (titlingEnabled) {
                return resolveVisual(slotFour, true);
            }
            return resolveVisual(slotSeven, true);
        }
        if (slot == slotFour) {
            if (fallback && subtitleSegments.size() > 0) {
                return subtitleSegments.get(0);
            }
            if (titlingEnabled) {
                return resolveVisual(slotSeven, true);
            }
            return resolveVisual(slotFive, true);
        }
        if (slot == slotSeven) {
            VisualM v = fallback ? watermarkHolder.getAnchorVisual() : null;
            if (v != null) {
                return v;
            }
        }
        // Slot seven has no following layer; a request for slot seven itself always ends here with
        // null.
        return null;
    }

    /**
     * Records the playback-only flag, empties the previous build lists and builds a new
     * BuildHelper from the current size, encoder flag, export duration and audio lists. The
     * Playable comes from the view's preview or is the editor itself; any other render leaves it
     * null.
     */
    private List<VisualM> buildVisuals(Object render, boolean playbackOnly) {
        Context context = EnhanceVideoEditor.getContext();
        this.playbackOnly = playbackOnly;
        builtVisuals.clear();
        clipList.clear();
        Playable playable = null;
        if (render instanceof VirtualVideoView) {
            playable = ((VirtualVideoView) render).getPlaybackPreview();
        } else if (render instanceof EnhanceVideoEditor) {
            playable = (Playable) render;
        }
        helper = new BuildHelper(context, outputSize,
                exportAspectRatio,
                hardwareEncoder,
                exportDuration,
                originalAudios,
                aeTimelinePreparer,
                fullRangeEffects,
                drawController);

        try {
            // Create Visual objects.
            return helper.build(this.playbackOnly);
        } finally {
            // Runs in finally, so the draw controller is bound to the playback even when building
            // the visuals throws. Playback-only builds are never bound.
            if (!playbackOnly) {
                drawController.bindPlayback(playable);
            }
        }
    }

    public static float getMediaInfo(String src, VideoConfig config) {
        // Does not skip the system decode check.
        return getMediaInfo(src, config, false);
    }

    /**
     * 获取媒体详细源信息
     *
     * @param src               The input file path.
     * @param config            媒体信息输出
     * @param ignoreSystemCheck 是否忽略系统解码兼容性检测
     */
    public static float getMediaInfo(String src, VideoConfig config, boolean ignoreSystemCheck) {
        return MediaHelper.getMediaInfo(src, config, ignoreSystemCheck);
    }

    /**
     * Get video preview width and height best match input video.
     * wrap {@link #getMediaObjectOutSize(List, float, Size, boolean, boolean)}
     *
     * @param list            list of {@link Scene}.
     * @param src_aspectRatio 目标比例
     * @param output_size     输出的视频宽高.
     * @return the preview aspect ratio.
     */
    public static float getMediaObjectOutSize(List<Scene> list, float src_aspectRatio,
                                              Size output_size) {
        // Passes false for both the build flag and the larger-size support flag.
        return getMediaObjectOutSize(list, src_aspectRatio, output_size, false, false);
    }

    /**
     * Builds the preview, and the order of the calls is the layer order. Background media and
     * scene visuals come first, then clip animations, PIP, custom draws and full-range animations.
     * Blends and subtitles follow in the order set by titlingEnabled, then audio, transitions and
     * the watermark.
     */
    private void applyToView(VirtualVideoView render) {
        render.reset();
        // Width holds the largest preview side and height 0; getMediaObjectOutSize fills in both
        // sides from the scenes and the view's ratio.
        outputSize.set(render.getPreviewMaxWH(), 0);
        previewAspectRatio = getMediaObjectOutSize
                (drawController.getScenes(), render.getPreviewAspectRatio(), outputSize);

        visuals = new ArrayList<>();
        transitions.clear();
        // When an all-scene AE fragment exists, scene visuals and transitions are not built, and
        // the picture comes from the fragment drawn by customDrawM.
        if (!hasAllSceneFragment()) {
            visuals = buildVisuals(render, false);
            builtVisuals.addAll(visuals);
            List<VisualTransition> list = buildTransitions();
            if (!list.isEmpty()) {
                transitions.addAll(list);
            }
        }

        // Background media are put in front of the scene visuals in the list, so they are added to
        // the view first.
        addMediaObjects(render.getContext(), visuals, false);
        // Must run before addCustomDrawsAndAudio, which draws every entry of aeFragments,
        // including the per-scene fragments added here.
        populateAEFragments();

        addCustomDrawsAndAudio(render.getContext(), visuals, false);

        // Effects are converted again on each build; clearState recycled the animations of the
        // previous build.
        List<AnimationEffects> fullEffects = toAnimationEffects(fullRangeEffects);
        if (fullEffects.size() > 0) {
            fullRangeAnimations.addAll(fullEffects);
        }
        List<AnimationEffects> clipEffectAnimations = toAnimationEffects(clipEffects);
        if (clipEffectAnimations.size() > 0) {
            clipAnimations.addAll(clipEffectAnimations);
        }

        for (VisualM visual : visuals) {
            render.add(visual);
        }
        // Rebuilt from all subtitles and captions, which replaces any segments added by update
        // calls before this build.
        subtitleSegments.clear();
        subtitleSegments.addAll(buildSubtitleSegments());
        blendVisuals.clear();
        blendVisuals.addAll(buildDewatermarkBlends());
        watermarkAnimations.clear();
        // Must follow buildDewatermarkBlends, because both methods bind their results to
        // dewatermark objects of different types.
        watermarkAnimations.addAll(this.createDewatermarkAnimations());
        for (AnimationEffects animation : clipAnimations) {
            render.add(animation);
        }
        List<VisualM> pipVisuals = pipHolder.buildVisuals(render.getContext(), outputSize, false);
        for (VisualM visual : pipVisuals) {
            render.add(visual);
        }
        if (customDrawM != null) {
            render.add(customDrawM);
        }
        for (AnimationEffects animation : fullRangeAnimations) {
            render.add(animation);
        }

        if (titlingEnabled) {
            applyBlendsToView(render);
            //下层字幕
            for (SEO s : subtitleSegments) {
                long start = s.getTimelineStart();
                long end = s.getTimelineEnd();
                // Zero-length segments stay in subtitleSegments for later removal but are never
                // given to the view.
                if (start < end) {
                    render.add(s);
                }
            }
        } else {
            //下层字幕
            for (SEO s : subtitleSegments) {
                long start = s.getTimelineStart();
                long end = s.getTimelineEnd();
                if (start < end) {
                    render.add(s);
                }
            }
            applyBlendsToView(render);
        }

        for (int i = 0; i < originalAudios.size(); i++) {
            render.add(originalAudios.get(i));
        }

        for (int i = 0; i < musicAudios.size(); i++) {
            render.add(musicAudios.get(i));
        }

        for (VisualTransition transition : transitions) {
            render.add(transition);
        }


        List<VisualM> watermarkVisuals = watermarkHolder.buildVisuals(render.getContext(), outputSize, false);
        for (VisualM watermarkVisual : watermarkVisuals) {
            render.add(watermarkVisual);
        }
        // A view ratio of 0 means the view has none of its own, so the ratio computed from the
        // scenes is used.
        if (render.getPreviewAspectRatio() == 0) {
            render.setPreviewSize(outputSize.max(), previewAspectRatio, false);
        } else {
            render.setPreviewSize(outputSize.max(), render.getPreviewAspectRatio(), false);
        }
        if (trailer != null) {
            applyTrailer(render.getPlaybackPreview());
        }
        // After the view is prepared and seeked to the start, the SceneUpdater and the built flag
        // are set. From then on scene updates work, and export throws for this instance.
        render.prepareBuild();
        render.seekTo(0);
        render.setBuildVirtualVideo(this);
        sceneUpdater = new SceneUpdater(this, render, visuals, render.getExtVirtualVideoView());
        built = true;
    }

    /**
     * Removes the segment from the view only when it has a positive length, the only case in which
     * applyToView or an update call added it. The segment is always recycled.
     */
    private void removeSubtitleSegment(VirtualVideoView render, SEO subtitle) {
        if (subtitle != null) {
            subtitleSegments.remove(subtitle);
            long start = subtitle.getTimelineStart();
            long end = subtitle.getTimelineEnd();
            if (start < end) {
                render.remove(subtitle, false);
            }
            subtitle.recycle();
        }
    }

    /**
     * The binding is cleared first. The object it held was either a watermark animation from
     * createDewatermarkAnimations or an ExtMosaic from addMosaicBlend. Without a view only the
     * lists are updated and the object is still released.
     */
    private void unbindDewatermark(VirtualVideoView render, DewatermarkObject dewatermark) {
        Object obj = dewatermark.getBindInternalObject();
        dewatermark.bindInternalObject(null);
        if (obj instanceof AnimationEffects) {
            AnimationEffects animation = (AnimationEffects) obj;
            watermarkAnimations.remove(animation);
            if (render != null) {
                render.remove(animation, false);
            }
            animation.recycle();
        } else if (obj instanceof ExtMosaic) {
            ExtMosaic extMosaic = (ExtMosaic) obj;
            if (render != null) {
                render.remove(extMosaic.getBlendVisual(), false);
            }
            blendVisuals.remove(extMosaic.getBlendVisual());
            extMosaic.release();
        }
    }

    /**
     * The binding is one SEO or the List bound by updateSubtitleObject. Segments are removed from
     * the view and recycled only when a view is given, while a bound List is always emptied.
     */
    private void unbindSubtitle(VirtualVideoView render, CaptionLiteObject subtitle) {
        Object obj = subtitle.getBindInternalObject();
        if (obj != null) {
            subtitle.bindInternalObject(null);
            if (obj instanceof SEO) {
                if (render != null) {
                    removeSubtitleSegment(render, (SEO) obj);
                }
            } else if (obj instanceof List) {
                List<SEO> subtitles = (List<SEO>) obj;
                int count = subtitles.size();
                if (render != null) {
                    for (int i = 0; i < count; i++) {
                        removeSubtitleSegment(render, subtitles.get(i));
                    }
                }
                subtitles.clear();
            }
        }
    }

    /**
     * The binding is the path-keyed map built by updateCaption. A segment is removed from the view
     * only if it was still in subtitleSegments, which avoids removing it twice after a rebuild.
     */
    private void unbindCaption(VirtualVideoView render, CaptionObject caption) {
        Object obj = caption.getBindInternalObject();
        if (obj != null) {
            caption.bindInternalObject(null);
            HashMap<String, List<SEO>> tempMap = (HashMap<String, List<SEO>>) obj;
            for (Map.Entry<String, List<SEO>> key : tempMap.entrySet()) {
                if (key != null) {
                    for (SEO subtitle : key.getValue()) {
                        if (subtitle != null) {
                            if (subtitleSegments.remove(subtitle)) {
                                render.remove(subtitle, false);
                            }
                            subtitle.recycle();
                        }
                    }
                    key.getValue().clear();
                }
            }
            tempMap.clear();
        }
    }

    /**
     * Synchronized and shared by export (build true) and snapshot (build false). It fills
     * outputSize, builds visuals and transitions, adds audio, effects, PIP, custom draws, blends,
     * subtitles, transitions and the watermark, and finally places the end media. Without scenes,
     * the size comes from the AE fragments or the given ratio.
     */
    private synchronized void applyToEditor(EnhanceVideoEditor editor, float
            aspecRatio, boolean newSquareSize, boolean useHWEncoder, boolean build) {
        if (drawController.getScenes().size() == 0) {
            getMediaObjectOutSize(aspecRatio, outputSize);
        } else {
            getMediaObjectOutSize(drawController.getScenes(), aspecRatio, outputSize, build ? false : useHWEncoder, newSquareSize);
        }
        if (build) {
            // Only an export build may turn hardware encoding off for this output size; doExport
            // writes the result back to the config.
            if (MediaHelper.shouldDisableHWEncoder(outputSize, useHWEncoder)) {
                hardwareEncoder = false;
            }
            LogUtil.i("AlvaZa(VirtualVideo)", "build:" + useHWEncoder + " aspectRatio:" + aspecRatio + " mOutputSize:" + outputSize);
        }
        List<VisualM> vClips = new ArrayList<>();
        List<VisualTransition> eTransitions = new ArrayList<>();
        if (!hasAllSceneFragment()) {
            // A snapshot build (build false) marks the visuals as playback-only.
            vClips = buildVisuals(editor, !build);
            builtVisuals.addAll(vClips);
            eTransitions = buildTransitions();
        }
        addMediaObjects(EnhanceVideoEditor.getContext(), vClips, !build);
        populateAEFragments();
        addCustomDrawsAndAudio(EnhanceVideoEditor.getContext(), vClips, build);

        // latest timeline end of the main clips, used to place the end media
        int tailDuration = 0;
        for (VisualM vClip : vClips) {
            editor.add(vClip);
            tailDuration = Math.max(vClip.getTimelineEnd(), tailDuration);
        }

        for (int i = 0; i < originalAudios.size(); i++) {
            editor.add(originalAudios.get(i));
        }
        for (int i = 0; i < musicAudios.size(); i++) {
            editor.add(musicAudios.get(i));
        }
        // Same rebuild as in applyToView: segments, mosaic blends and then the watermark
        // animations, each list cleared first.
        subtitleSegments.clear();
        subtitleSegments.addAll(buildSubtitleSegments());
        blendVisuals.clear();
        blendVisuals.addAll(buildDewatermarkBlends());
        watermarkAnimations.clear();
        watermarkAnimations.addAll(this.createDewatermarkAnimations());

        List<AnimationEffects> clipEffectAnimations = toAnimationEffects(clipEffects);
        if (clipEffectAnimations.size() > 0) {
            clipAnimations.addAll(clipEffectAnimations);
        }

        for (AnimationEffects animation : clipAnimations) {
            editor.add(animation);
        }
        List<VisualM> pipVisuals = pipHolder.buildVisuals(EnhanceVideoEditor.getContext(), outputSize, false);
        for (VisualM visual : pipVisuals) {
            editor.add(visual);
        }

        List<AnimationEffects> fullEffects = toAnimationEffects(fullRangeEffects);
        if (fullEffects.size() > 0) {
            fullRangeAnimations.addAll(fullEffects);
        }

        for (AnimationEffects animation : fullRangeAnimations) {
            editor.add(animation);
        }
        if (customDrawM != null) {
            editor.add(customDrawM);
        }

        // Same order rule as the preview: with titling, blends lie under the subtitle segments;
        // without titling, above them.
        if (titlingEnabled) {
            applyBlendsToEditor(editor);
            for (SEO subtitle : subtitleSegments) {
                editor.add(subtitle);
            }
        } else {
            for (SEO subtitle : subtitleSegments) {
                editor.add(subtitle);
            }
            applyBlendsToEditor(editor);
        }

        for (VisualTransition transition : eTransitions) {
            editor.add(transition);
        }
        /* 水印 */
        List<VisualM> watermarkVisuals = watermarkHolder.buildVisuals(EnhanceVideoEditor.getContext(), outputSize, false);
        for (VisualM watermarkVisual : watermarkVisuals) {
            editor.add(watermarkVisual);
        }
        if (endMediaHolder != null) {
            MediaObject media = endMediaHolder.getMedia();
            if (media != null) {
                // Keeps a valid range set by the caller and otherwise starts the end media at the
                // later of the clip tail and the custom draw length. For example, clips ending at
                // 12000 ms, a 15000 ms custom draw and a 3 s end media give the range 15 s to 18
                // s.
                if (!(media.getTimelineFrom() >= 0 && media.getTimelineFrom() < media.getTimelineTo())) {
                    float time;
                    if (customDrawM != null) {
                        time = MiscUtils.ms2s(Math.max(tailDuration, customDrawM.getDrawDuration()));
                    } else {
                        time = MiscUtils.ms2s(tailDuration);
                    }
                    media.setTimelineRange(time, media.getDuration() + time);
                }
                List<VisualM> endMedias = endMediaHolder.buildVisuals(EnhanceVideoEditor.getContext(), outputSize, false);
                for (VisualM visual : endMedias) {
                    editor.add(visual);
                }
            }
        }
    }

    private void applyTrailer(Playable editor) {
        EditorHelper.applyTrailer(editor, trailer);
    }

    /**
     * Adds to the editor when one is given, otherwise to the view. Order: MV theme models,
     * dewatermark blends, mask subtitle blends, then watermark animations. With mvId 0, a fresh
     * theme is built from the blend effects; otherwise the current MV for that id is used.
     */
    private void applyBlends(Playable editor, VirtualVideoView render) {
        ThemeInfo mv = null;
        if (mvId == 0) {
            mv = new ThemeInfo();
            MvTemplateFactory.getInstance().applyBlendEffects(mv, blendEffects);
        } else {
            mv = AlvaZa.getCurrentMV(mvId);
        }
        if (mv != null) {
            // Replaces mvModels on every call; resolveVisual and the mix-factor setters read this
            // list afterwards.
            mvModels = mv.toMediaObjects(true, removeMvMusic);
            if (mvModels != null) {
                float duration = getDuration();
                for (TimelineM m : mvModels) {
                    // An MV audio with a 0 to 0 range is stretched over the whole scene duration;
                    // for example, a duration of 12.5 s gives 0 to 12500 ms.
                    if (m instanceof AudioObject && duration > 0
                            && m.getTimelineStart() == m.getTimelineEnd() && m.getTimelineEnd() == 0) {
                        m.setTimelineRange(0, (int) (1000 * duration));
                    }
                    if (editor != null) {
                        editor.add(m);
                    } else if (render != null) {
                        render.add(m);
                    }
                }
                applyMvFilters();
            }
        }
        for (BlendVisualM b : blendVisuals) {
            if (editor != null) {
                editor.add(b);
            } else if (render != null) {
                render.add(b);
            }
        }

        List<BlendVisualM> maskSegments = buildMaskSubtitleBlends();
        for (BlendVisualM s : maskSegments) {
            if (editor != null) {
                editor.add(s);
            } else if (render != null) {
                render.add(s);
            }
        }

        /* dewatermark */
        for (AnimationEffects watermarkAnimation : watermarkAnimations) {
            if (editor != null) {
                editor.add(watermarkAnimation);
            } else if (render != null) {
                render.add(watermarkAnimation);
            }
        }
    }

    /**
     * Only mosaic and blur dewatermarks with a lite object produce a blend. Times are converted
     * from seconds to milliseconds, and the ExtMosaic is bound to the dewatermark so that
     * unbindDewatermark can later find and release it.
     */
    private void addMosaicBlend(DewatermarkObject dewatermark, List<BlendVisualM> visuals) {
        if (dewatermark.getType() == DewatermarkObject.Type.mosaic ||
                dewatermark.getType() == DewatermarkObject.Type.blur) {
            CaptionLiteObject item = dewatermark.getLiteObject();
            if (item != null) {
                SEO subtitle = SubtitleEffectUtils.createSubtitle(item, outputSize);
                ExtMosaic extMosaic = new ExtMosaic(subtitle,
                        MiscUtils.s2ms(dewatermark.getTimelineStart()),
                        MiscUtils.s2ms(dewatermark.getTimelineEnd()),
                        dewatermark.getType(), dewatermark.getValue());
                dewatermark.bindInternalObject(extMosaic);
                visuals.add(extMosaic.createBlendVisual());
            }
        }
    }

    private void applyWatermark(Watermark wm, EnhanceVideoEditor editor) {
        EditorHelper.applyWatermark(wm, editor, outputSize, drawController.getScenes());
    }

    /**
     * The export call returns at once. A negative result means it did not start, and the listener
     * is told here. Otherwise the callbacks report start, progress and end. Results that
     * MediaHelper does not treat as public are reported as WHAT_CODE_CORE_INTERNAL with the raw
     * code in the second argument.
     */
    private void startExport(String dstPath, VideoConfig src,
                             VideoConfiguration dst,
                             ExportListener listener) {
        int result = exportEditor.export(dstPath, dst, src.getAudioConfiguration(),
                new EnhanceVideoEditor.EditorListener() {
                    // Set after the first cancel, so further progress events neither reach the
                    // listener nor cancel again.
                    private boolean exportStopped;

                    @Override
                    public void onStart(EnhanceVideoEditor runtime) {
                        if (listener != null)
                            listener.onExportStart();
                    }

                    @Override
                    public void onEnd(EnhanceVideoEditor runtime, int result) {
                        // Released before the listener is told, so a listener may start a new
                        // export from onExportEnd.
                        releaseExportEditor();

                        // The auth check is repeated at the end, and a disabled export is reported
                        // as an auth failure whatever the encoder result.
                        if (AlvaZaAuth.exportEnable()) {
                            if (listener != null) {
                                if (MediaHelper.isPublicResult(result)) {
                                    listener.onExportEnd(result, 0, null);
                                } else {
                                    listener.onExportEnd(WHAT_CODE_CORE_INTERNAL, result, null);
                                }
                            }
                        } else {
                            Log.e("AlvaZa(VirtualVideo)", "onSavePost: " + AlvaZaAuth.exportFailedMsg());
                            if (listener != null) {
                                listener.onExportEnd(WHAT_CODE_AUTH_FAILED,
                                        0, AlvaZaAuth.exportFailedMsg());
                            }
                        }
                    }

                    @Override
                    public void onProgress(EnhanceVideoEditor runtime, int what, int extra) {
                        if (exportStopped) {
                            return;
                        }
                        // A listener returning false cancels the export, and so does a failed auth
                        // check during progress.
                        if (listener != null && !listener.onExporting(what, extra)) {
                            exportStopped = true;
                            exportEditor.cancel();
                        }
                        if (!AlvaZaAuth.exportEnable()) {
                            exportStopped = true;
                            exportEditor.cancel();
                        }
                    }
                }, -1.0f, false, src.getVideoDescription());
        if (result < RESULT_SUCCESS) {
            releaseExportEditor();
            if (listener != null) {
                if (MediaHelper.isPublicResult(result)) {
                    listener.onExportEnd(result, 0, null);
                } else {
                    listener.onExportEnd(WHAT_CODE_CORE_INTERNAL, result, null);
                }
            }
        }
    }

    /**
     * Runs directly from export or from the preparer callback. It copies size, ratio and encoder
     * flag from the config, builds the export editor, adds a watermark and trailer, then either
     * copies one untouched source file or encodes. The calcSquareSize flag is used only when the
     * config ratio is 0.
     */
    private void doExport(String dstPath,
                          VideoConfig src,
                          ExportListener listener) {
        boolean newSquareSize = false;
        if (src.getAspectRatio() == 0) {
            newSquareSize = src.isCalcSquareSize();
        }
        LogUtil.i("AlvaZa(VirtualVideo)", "doExport: src:" + src);
        outputSize.set(src.getVideoWidth(), src.getVideoHeight());
        exportAspectRatio = src.getAspectRatio();
        hardwareEncoder = src.isEnableHWEncoder();

        // Hardware encoding is requested only when the config allows it and CoreUtils.hasP() is
        // false.
        boolean useHWEncoder = hardwareEncoder && !CoreUtils.hasP();
        applyToEditor(exportEditor, src.getAspectRatio(), newSquareSize, useHWEncoder, true);
        // Writes the encoder flag and size that were actually chosen back into the config, so
        // later logging and the encoder see the real output.
        src.enableHWEncoder(hardwareEncoder);
        src.setVideoSize(outputSize.getWidth(), outputSize.getHeight());
        LogUtil.i("AlvaZa(VirtualVideo)", "doExport: dst:" + src);
        /*
         * 添加水印到exportEditor
         */
        if (watermarkBuilder != null) {
            // The builder's view is saved as a bitmap at its path, and that file becomes the
            // watermark image, placed by gravity and offsets or by a rectangle.
            MediaHelper.saveViewBitmap(watermarkBuilder.getView(), watermarkBuilder.getPath());
            Watermark wm = new Watermark(watermarkBuilder.getPath());
            if (watermarkBuilder.isGravityMode()) {
                wm.setGravity(watermarkBuilder.getGravity());
                wm.setXAdj(watermarkBuilder.getXAdj());
                wm.setYAdj(watermarkBuilder.getYAdj());
            } else {
                wm.setShowRect(watermarkBuilder.getShowRect());
            }
            wm.setStartTime(watermarkBuilder.getStartTime());
            wm.setEndTime(watermarkBuilder.getEndTime());
            applyWatermark(wm, exportEditor);
        } else if (defaultWatermark != null) {
            applyWatermark(defaultWatermark, exportEditor);
        }

        if (trailer != null) {
            applyTrailer(exportEditor);
        }

        VideoConfiguration dst = src.getVideoConfiguration();
        // The path is checked only after the editor was built, so the editor is released before
        // the exception is thrown.
        if (TextUtils.isEmpty(dstPath)) {
            releaseExportEditor();
            throw new IllegalArgumentException("Export filepath is null.");
        }

        File file = new File(dstPath);
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }

        // a single untouched media can be copied directly instead of being re-encoded
        MediaObject src_optimized = SoleMediaFinder.find(src.getAspectRatio(),
                src.getVideoWidth(), this.mvId, this.filterActive, this.musics,
                this.watermarkBuilder, this.trailer, this.drawController.getScenes(),
                this.exportDuration, this.subtitles, this.maskSubtitles, this.captions,
                this.dewatermarks, this.blendEffects, this.fullRangeAnimations,
                this.fullRangeEffects, this.aeFragments, this.customDraws,
                this.clipEffects);
        // PIP or watermark media always change the picture, so the direct copy is ruled out even
        // when SoleMediaFinder found one media.
        if (pipHolder.hasMedia()
                || watermarkHolder.hasMedia()) {
            src_optimized = null;
        }
        LogUtil.i("AlvaZa(VirtualVideo)", "doExport :" + dstPath + ">> " + src_optimized);
        // Only absolute file paths are copied; other sources go through the encoder.
        if (src_optimized != null && src_optimized.getMediaPath().startsWith("/")) {
            if (listener != null)
                listener.onExportStart();
            // The export editor stays allocated during the copy and is released in every end
            // callback, so export keeps rejecting a second call until the copy ends.
            FileUtils.AsyncCopyFile(new File(src_optimized.getMediaPath()), new File(dstPath), new FileUtils.IExport2() {

                @Override
                public void onError() {
                    releaseExportEditor();
                    if (listener != null) {
                        listener.onExportEnd(WHAT_CODE_CORE_INTERNAL, 0, "Export failed");
                    }
                }

                @Override
                public boolean onProgress(int pro, int all) {
                    // Progress below the total goes to the listener. Returning true here follows a
                    // cancel or an auth failure, and each case has already reported its end.
                    if (pro < all) {
                        if (listener != null && !listener.onExporting(pro, all)) {
                            releaseExportEditor();
                            listener.onExportEnd(WHAT_EXPORT_CANCEL, 0, "Export cancel");
                            return true;
                        } else if (!AlvaZaAuth.exportEnable()) {
                            releaseExportEditor();
                            if (listener != null) {
                                listener.onExportEnd(WHAT_CODE_AUTH_FAILED, 0, AlvaZaAuth.exportFailedMsg());
                            }
                            return true;
                        }
                        return false;
                    } else {
                        // Reaching the total counts as success and is reported as RESULT_SUCCESS.
                        releaseExportEditor();
                        if (listener != null) {
                            listener.onExportEnd(RESULT_SUCCESS, 0, null);
                        }
                    }
                    return false;
                }
            });

        } else {
            startExport(dstPath, src, dst, listener);
        }

    }

    private void releaseExportEditor() {
        if (exportEditor != null) {
            exportEditor.release();
            exportEditor = null;
        }
    }

    /**
     * Copies the configs into the own list and passes it to the draw controller, the MV models and
     * the custom draw. No configs turn filterActive off; two or more turn it on; exactly one takes
     * changeAnim. For example, changeFilter(0) gives one config with id 0, so filterActive becomes
     * false.
     */
    private void applyFilters(List<VisualFilterConfig> configs,
                              boolean changeAnim) throws InvalidArgumentException {
        if (filterConfigs == null) {
            filterConfigs = new ArrayList<>();
        } else {
            filterConfigs.clear();
        }
        filterActive = changeAnim;
        if (configs == null || configs.size() == 0) {
            filterActive = false;
        } else if (configs.size() > 1) {
            filterActive = true;
        }
        for (int i = 0; configs != null && i < configs.size(); i++) {
            filterConfigs.add(configs.get(i));
        }

        drawController.setFilters(filterConfigs);

        applyMvFilters();

        applyFiltersToCustomDraw();
    }

    /**
     * Throws when not initialized. The largest side is clamped: for composite snapshots to at
     * least 320, and always to at most 3840. For example, a 200x300 composite bitmap gives 320.
     * Only composite snapshots ask the AE preparer and wait for it.
     */
    private void prepareSnapshot(Context context, boolean forComposite, int backgroundColor, int previewMaxWH) throws InvalidStateException {
        if (!AlvaZa.isInitialized()) {
            LogUtil.e("AlvaZa  not be initialized.................");
            throw new InvalidStateException("AlvaZa  not be initialized.");
        }
        if (snapshotEditor == null) {
            snapshotEditor = new EnhanceVideoEditor();
        } else {
            // Reached only when an editor already exists; getSnapshot calls this method only when
            // the field is null.
            snapshotEditor.prepare();
        }
        previewMaxWH = forComposite ? Math.max(320, previewMaxWH) : previewMaxWH;
        previewMaxWH = Math.min(3840, previewMaxWH);
        outputSize.set(previewMaxWH, 0);
        // wait for the asynchronous AE fragment preparation
        final boolean[] prepared = {false};
        // The callers read a false result from prepare as meaning that the callback will continue,
        // so only then does this thread wait.
        if (forComposite && !aeTimelinePreparer.prepare(context, mvId, drawController.getScenes(),
                new AEFragmentTimelinePreparer.AEFragmentCallback() {
                    @Override
                    public void onPrepared(FragmentInfoImpl aeFragmentInfo) {
                        if (aeFragmentInfo != null) {
                            aeFragmentInfo.setUseAllScene(true);
                            addAEFragmentWithTrim(aeFragmentInfo, 0, 0, true);
                        }
                        // The flag is set under the lock and checked in a loop, so a callback that
                        // fires before the wait starts is not missed.
                        synchronized (lock) {
                            prepared[0] = true;
                            lock.notifyAll();
                        }
                    }
                })) {
            synchronized (lock) {
                try {
                    // An interrupted wait is printed, the interrupt is kept and the snapshot
                    // fails.
                    while (!prepared[0]) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    snapshotEditor.release();
                    snapshotEditor = null;
                    throw new InvalidStateException("Snapshot interrupted.");
                }
            }
        }
        configureSnapshotEditor(forComposite, backgroundColor);
    }

    /**
     * A first AE fragment sets the ratio from its width and height; the + 0.0F forces float
     * division, so 720 by 1280 gives 0.5625. Combination mode is forced for composite snapshots
     * and otherwise follows the first scene found in COMBINATION_MODE.
     */
    private void configureSnapshotEditor(boolean forBuild, int backgroundColor) {
        Iterator<FragTimeLineInfo> fragmentIterator = aeFragments.iterator();
        if (fragmentIterator.hasNext()) {
            FragTimeLineInfo info = fragmentIterator.next();
            previewAspectRatio = info.getFragment().getWidth() / (info.getFragment().getHeight() + 0.0F);
        }
        applyToEditor(snapshotEditor, previewAspectRatio, false, false, false);
        boolean isCombineMode = forBuild;
        if (!forBuild) {
            for (Scene scene : drawController.getScenes()) {
                if (scene.getPermutationMode() == PermutationMode.COMBINATION_MODE) {
                    isCombineMode = true;
                    break;
                }
            }
        }
        snapshotEditor.setCombinationMode(isCombineMode);
        snapshotEditor.setMaxWH(outputSize.max());
        // outputSize was filled by applyToEditor, so its ratio here is the one actually built.
        snapshotEditor.buildSnapshot(true, outputSize.width
                / (float) outputSize.height, isCombineMode, false, false, backgroundColor);
    }

    private List<BlendVisualM> buildMaskSubtitleBlends() {
        return EditorHelper.buildMaskSubtitles(maskSubtitles, outputSize);
    }

    private List<BlendVisualM> buildDewatermarkBlends() {
        // Only mosaic and blur dewatermarks are handled here; watermark-type ones go to
        // createDewatermarkAnimations.
        List<BlendVisualM> list = new ArrayList<>();
        for (int i = 0, size = dewatermarks.size(); i < size; i++) {
            DewatermarkObject w = dewatermarks.get(i);
            addMosaicBlend(w, list);
        }
        return list;
    }

    private List<AnimationEffects> createDewatermarkAnimations() {
        List<AnimationEffects> list = new ArrayList<>();
        for (int i = 0, size = dewatermarks.size(); i < size; i++) {
            DewatermarkObject w = dewatermarks.get(i);
            // Each watermark-type dewatermark gets a new effect bound to it, which
            // unbindDewatermark later recycles.
            if (w.getType() == DewatermarkObject.Type.watermark) {
                AnimationEffects effect = w.createEffect();
                w.bindInternalObject(effect);
                list.add(effect);
            }
        }
        return list;
    }

    /**
     * True when any recorded fragment covers all scenes, whether added by a caller or by the
     * preparer.
     */
    private boolean hasAllSceneFragment() {
        for (FragTimeLineInfo info : aeFragments) {
            if (info.fragmentInfo.isUseAllScene()) {
                return true;
            }
        }
        return false;
    }

    private List<VisualTransition> buildTransitions() {
        return EditorHelper.buildTransitions(drawController.getScenes(), builtVisuals);
    }

    public static boolean isVideoAllKeyFrame(String src) {
        return EnhanceVideoEditor.isAllKeyFrame(src);
    }

    public static boolean getSnapShot(String src, float srcTime, Bitmap bmp) {
        // Seconds are truncated to milliseconds; 1.2345 s becomes 1234 ms.
        return EnhanceVideoEditor.getSnapshot(src, bmp, (int) (srcTime * 1000), false);
    }

    public static boolean getSnapShot(String src, float srcTime, Bitmap bmp, boolean fastMode) {
        return EnhanceVideoEditor.getSnapshot(src, bmp, (int) (srcTime * 1000), fastMode);
    }

    public static boolean getSnapShot(String src, String dst, float srcTime,
                                      int outputWidth,
                                      int outputHeight) {
        return EditorHelper.getSnapshot(src, dst, srcTime, outputWidth, outputHeight);
    }

    /**
     * Adds the first AE fragment of each scene with its start moved by the total duration of the
     * scenes before it. For example, with scenes lasting 3 and 4 and a fragment at 1 in the second
     * scene, the entry starts at 4.
     */
    private void populateAEFragments() {
        int timeCt = 0;
        int sizeScenes = drawController.getScenes().size();
        for (int i = 0; i < sizeScenes; i++) {
            Scene scene = drawController.getScenes().get(i);
            List<FragTimeLineInfo> infos = scene.getAllAEFragmentList();
            if (infos != null) {
                // only the first AE fragment of each scene is used
                int len = Math.min(1, infos.size());
                for (int j = 0; j < len; j++) {
                    FragTimeLineInfo info = infos.get(j);
                    FragTimeLineInfo fragTimeLineInfo = new FragTimeLineInfo(info.getFragment(),
                            info.getStartTime() + timeCt,
                            0,
                            info.getTrimEndProgressValue(),
                            false);
                    aeFragments.add(fragTimeLineInfo);
                }
            }
            timeCt += scene.getDuration();
        }
    }

    /**
     * Create a scene instance.
     */
    public static Scene createScene() {
        return new Scene();
    }

    /**
     * Create a music object instance && not add into VirtualVideo
     *
     * @param path audio file path
     * @return a music object
     * @see #addMusic(Music)
     */
    public static Music createMusic(String path) {
        return new Music(path);
    }

    /**
     * Empties the effect indexes and the effect and animation lists without recycling; callers
     * that own built animations recycle them first.
     */
    private VirtualVideo clearEffectMaps() {
        effectsByType.clear();
        effectsByKey.clear();

        fullRangeAnimations.clear();
        fullRangeEffects.clear();

        clipEffects.clear();
        clipAnimations.clear();

        return this;
    }

    /**
     * Starts the AE fragment timelines for the current output size, then gathers custom draw and
     * fragment groups into vClips and their audio into originalAudios. A single CustomDrawM is
     * created covering 0 to the latest end, and it draws every item at its absolute time.
     */
    private void addCustomDrawsAndAudio(Context context, final List<VisualM> vClips,
                                        boolean isSnapShot) {
        final List<FragmentRenderable> fragments = new ArrayList<>();
        aeTimelinePreparer.initTimelines(context,
                aeFragments, outputSize.max(), isSnapShot, outputSize);
        // start is 0 and end is the latest end of all custom draws and AE fragments, in seconds,
        // so draw times stay absolute. For example, a fragment at 0–5 s and a custom draw at
        // 2–8 s give a duration of 8 s, so customDrawM lasts 8000 ms.
        float start = 0;
        // Float.MIN_VALUE is the smallest positive float, so end starts just above zero.
        float end = Float.MIN_VALUE;
        for (CustomDrawObject cds : customDraws) {
            start = Math.min(cds.getTimelineFrom(), start);
            end = Math.max(cds.getTimelineTo(), end);
            cds.fixMediaList(outputSize);
            vClips.addAll(cds.getMGroupList());
            originalAudios.addAll(cds.getOriginalAudios());
        }

        for (FragTimeLineInfo frag : aeFragments) {
            start = Math.min(start, frag.getStartTime());
            // The preparer decides whether a fragment's end is its source duration or its placed
            // end time.
            if (aeTimelinePreparer.useSourceDuration()) {
                end = Math.max(end, frag.getSourceDuration());
            } else {
                end = Math.max(end, frag.getEndTime());
            }
            fragments.add(frag);
            vClips.addAll(frag.getGroups());
            originalAudios.addAll(frag.getAudioObjects());
        }
        if (fragments.size() > 0 || customDraws.size() > 0) {
            final float duration = (end - start);
            final int customMillis = (int) (duration * 1000);
            customDrawM = new CustomDrawM(customMillis) {
                Paint paint = new Paint();

                @Override
                public void draw(Canvas canvas, float timeScale) {
                    paint.setAntiAlias(true);
                    paint.setColor(Color.WHITE);
                    // Process ae animation
                    float time = duration * timeScale;
                    Rect dirty = canvas.getClipBounds();
                    for (CustomDrawObject obj : customDraws) {
                        if (obj.getDuration() > 0 && obj.getTimelineFrom() <= time
                                && time < obj.getTimelineTo()
                        ) {
                            CanvasDrawer.draw(canvas, drawController,
                                    obj, time, dirty, paint);
                        }
                    }
                    for (FragmentRenderable frag : fragments) {
                        // The end time is exclusive, except at a scale of 1 where a fragment
                        // ending exactly there is still drawn, so the last frame is not blank.
                        if (time >= frag.getStartTime() && time < frag.getEndTime()
                                || (timeScale == 1 && time == frag.getEndTime())) {
                            CanvasDrawer.draw(canvas, frag, time, dirty, paint);
                        } else if (time > frag.getEndTime() + 10 && frag instanceof FragTimeLineInfo) {
                            ((FragTimeLineInfo) frag).releaseResources(frag.getStartTime() == 0);
                        }
                    }
                }
            };
            customDrawM.setTimelineRange(0, customMillis);
            for (int i = 0; i < filterConfigs.size(); i++) {
                customDrawM.addFilter(filterConfigs.get(i).getId(),
                        filterConfigs.get(i).build(), i == 0);
            }

            customDrawM.applyFilters();
            // The draw controller gets the new drawable, and the earlier one is replaced.
            drawController.setCustomDraw(customDrawM);
        }
    }

    /**
     * Turns each background media of image or video type into a full-frame object; other types are
     * skipped. For video, looping, trim, timeline, mute, mix, speed, decoder and mix mode are
     * copied. All results are inserted at the front of mediaClips in their own order.
     */
    private void addMediaObjects(Context context, List<VisualM> mediaClips, boolean isSnapShot) {
        List<VisualM> temp = new ArrayList<>();
        Iterator<MediaObject> iterator = backgroundMedia.iterator();
        while (iterator.hasNext()) {
            MediaObject media = iterator.next();
            ImageObject imageObject = null;
            if (media.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                imageObject = new ImageObject(media.getMediaPath(), (int) (media.getIntrinsicDuration() * 1000),
                        media.getWidthInternal(),
                        media.getHeightInternal());
            } else if (media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                imageObject = new VideoObject(media.getMediaPath(), (int) (media.getIntrinsicDuration() * 1000),
                        media.getWidthInternal(),
                        media.getHeightInternal(), media.isHasAudio());
            } else {
                continue;
            }

            Rect rect = new Rect(0, 0, outputSize.width, outputSize.height);
            VisualObjectFactory.setup(context,
                    imageObject, media, isSnapShot, rect, new Rect(rect), false, false);
            if (media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                VideoObject vo = (VideoObject) imageObject;
                // Uses the ranges set by VisualObjectFactory.setup: a 10000 ms timeline over a
                // 4000 ms trim range turns looping on.
                int clipTime = vo.getTimelineEnd() - vo.getTimelineStart();
                if (clipTime > 0 && clipTime > vo.getTrimEnd() - vo.getTrimStart()) {
                    vo.setLoop(true);
                }
                float trimStart = media.getTrimStart();
                float trimEnd = media.getTrimEnd();
                // Trim and timeline ranges are set only when their end is after their start;
                // otherwise the values from setup stay.
                if (trimEnd > trimStart) {
                    vo.setTrimRange(MiscUtils.s2ms(media.getTrimStart()),
                            MiscUtils.s2ms(media.getTrimEnd()));
                }
                if (media.getTimelineTo() > media.getTimelineFrom()) {
                    vo.setTimelineRange(MiscUtils.s2ms(media.getTimelineFrom()), MiscUtils.s2ms(media.getTimelineTo()));
                }
                vo.setAudioMute(media.isAudioMute());
                vo.setMixFactor(media.getMixFactor());
                // set speed
                vo.setSpeed(media.getSpeed(), media.getSpeedHoldPitch());
                vo.setSpeedCurve(media.getSpeedCurvePoints());
                vo.setForceSWDecoder(media.isForceSWDecoder());
                vo.setMixMode(media.isIndependentMixFactor() ? 2 : 0);
            }
            temp.add(imageObject);
        }
        mediaClips.addAll(0, temp);
    }

    private void applyBlendsToView(VirtualVideoView render) {
        applyBlends(null, render);
    }

    private void applyBlendsToEditor(Playable editor) {
        applyBlends(editor, null);
    }

    private List<AnimationEffects> toAnimationEffects(List<EffectResourceImpl> effect) {
        return EditorHelper.createAnimations(effect);
    }

    private void clearBuiltVisuals() {
        // Timelines are finished before the list is emptied, which also drops fragments that
        // callers added.
        aeTimelinePreparer.finishTimelines(aeFragments);
        aeFragments.clear();
    }

    void attachAEFragments() {
        if (aeTimelinePreparer != null) {
            // Package-private hooks for the view; both do nothing when the preparer is null.
            aeTimelinePreparer.markStarts(aeFragments);
        }
    }

    void detachAEFragments() {
        if (aeTimelinePreparer != null && aeFragments != null) {
            aeTimelinePreparer.stopAll(aeFragments);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Runs on the finalizer thread when the object is collected; super.finalize still runs
            // if release throws.
            release();
        } finally {
            super.finalize();
        }
    }
    // --- public methods ---

    /**
     * Add an AE fragment into VirtualVideo instance.
     */
    public VirtualVideo addAEFragment(AEFragmentInfo info) {
        // The info must be a FragmentInfoImpl; addAEFragmentInternal casts it.
        return addAEFragmentInternal(info, 0.0F, false);
    }

    public VirtualVideo addAEFragment(AEFragmentInfo info, float timeStart) {
        return addAEFragmentInternal(info, timeStart, false);
    }

    public VirtualVideo addAEFragment(AEFragmentInfo info, float timeStart, float trimEnd) {
        // Writes the trim end into the caller's info object before recording it.
        info.setTrimEnd(trimEnd);
        addAEFragmentInternal(info, timeStart, false);
        return this;
    }

    /**
     * Add a scene into VirtualVideo instance.
     *
     * @param scene the scene to be add.
     * @return VirtualVideo instance.
     */
    public synchronized VirtualVideo addScene(Scene scene) {
        // Only adds the scene to the list; a built preview does not see it until the next build or
        // a call to addScene(scene, index).
        drawController.addScene(scene);
        return this;
    }

    /**
     * 将一段素材添加到指定index，VirtualVideoView请保持build状态
     *
     * @param scene 片段对象.
     * @param index 写入的index
     * @return 是否成功
     */
    public boolean addScene(Scene scene, int index) {
        return addScene(scene, index, true);
    }

    public boolean addScene(Scene scene, int index, boolean autoRefresh) {
        // Both the view and the SceneUpdater come from a finished preview build.
        if (view == null || sceneUpdater == null) {
            com.alvaza.utils.Log.e("AlvaZa(VirtualVideo)", "addScene while not built: "
                    + view + " >" + sceneUpdater);
            return false;
        }
        return sceneUpdater.addScene(scene, index, autoRefresh);
    }

    public boolean removeScene(Scene scene) {
        if (view == null || sceneUpdater == null) {
            com.alvaza.utils.Log.e("AlvaZa(VirtualVideo)", "removeScene while not built: "
                    + view + "," + sceneUpdater);
            return false;
        }
        return sceneUpdater.removeScene(scene, true);
    }

    /**
     * refresh playback.
     */
    public boolean updateScene(Scene scene) {
        return updateScene(scene, true);
    }

    /**
     * refresh playback.
     */
    public boolean updateScene(Scene scene, boolean newSequence) {
        if (view == null || sceneUpdater == null) {
            com.alvaza.utils.Log.e("AlvaZa(VirtualVideo)", "updateScene while not built: "
                    + view + "," + sceneUpdater);
            return false;
        }
        return sceneUpdater.updateScene(scene, newSequence);
    }

    /**
     * Release {@link VirtualVideo} instance and recycle resources
     */
    public void release() {
        // Reset leaves the instance empty with built set to false, so it can be filled and built
        // or exported again.
        reset();
    }

    /**
     * Reset {@link VirtualVideo} instance and recycle resources
     */
    public void reset() {
        if (snapshotEditor != null) {
            // The snapshot editor is stopped before clearState releases it.
            snapshotEditor.stop();
        }
        clearState();
    }

    /**
     * Add a background media object into VirtualVideo instance.
     *
     * @param mediaObject {@link MediaObject} object instance
     * @return VirtualVideo instance
     */
    public synchronized VirtualVideo addBackgroundMedia(MediaObject mediaObject) {
        backgroundMedia.add(mediaObject);
        return this;
    }

    /**
     * Add a caption object into VirtualVideo instance.
     */
    public VirtualVideo addCaption(CaptionObject caption) {
        captions.add(caption);
        return this;
    }

    /**
     * Add a dewatermark object into VirtualVideo instance.
     */
    public VirtualVideo addDewatermark(DewatermarkObject dewatermark) {
        dewatermarks.add(dewatermark);
        return this;
    }

    /**
     * Add a subtitle object into VirtualVideo instance.
     *
     * @param subtitleObject {@link CaptionLiteObject} object instance
     * @return VirtualVideo instance
     */
    public VirtualVideo addSubtitle(CaptionLiteObject subtitleObject) {
        // assert runs only when assertions are enabled; without them a null argument fails at
        // getPath with NullPointerException.
        assert subtitleObject != null;
        if (TextUtils.isEmpty(subtitleObject.getPath())) {
            com.alvaza.utils.Log.w("AlvaZa(VirtualVideo)", "Add subtitle failed,path not exists.");
        } else {
            // Mask subtitles become blend visuals in applyBlends; the others become subtitle
            // segments.
            if (subtitleObject.isAppliedByMask()) {
                maskSubtitles.add(subtitleObject);
            } else {
                subtitles.add(subtitleObject);
            }
        }
        return this;
    }

    /**
     * Add a custom draw object into VirtualVideo instance.
     */
    public void addCustomDraw(CustomDrawObject drawObject) {
        if (drawObject != null) {
            // A null object is ignored, and any earlier canvas binding is cleared before the
            // object is stored.
            drawObject.bindCanvasObjectInternal(null, null);
            customDraws.add(drawObject);
        }
    }

    /**
     * Add a mv effect object into VirtualVideo instance.
     */
    public void addMVEffect(BlendEffectObject blendEffectObject) {
        blendEffects.add(blendEffectObject);
    }


    public boolean changeFilter(int id) {
        List<VisualFilterConfig> filterConfigs = new ArrayList<>();
        // id 0 makes the single filter count as inactive for filterActive.
        boolean apply = id != 0;
        filterConfigs.add(new VisualFilterConfig(id));
        try {
            applyFilters(filterConfigs, apply);
            return true;
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Add a music object into VirtualVideo instance.
     *
     * @param music an audio object containing the information of music file.
     * @return VirtualVideo instance
     */
    public VirtualVideo addMusic(Music music) throws InvalidArgumentException {
        return addMusic(music, false);
    }

    public VirtualVideo addMusic(Music music, boolean isZoom) throws InvalidArgumentException {
        // VirtualAudio fills originalAudios, musicAudios and musics, which export, mix-factor and
        // filter methods read later.
        VirtualAudio.addMusicInternal(music, isZoom, this.originalAudios, this.musicAudios, this.musics, "AlvaZa(VirtualVideo)");
        return this;
    }

    /**
     * Add a music object into VirtualVideo instance.
     *
     * @param path       The audio file path.
     * @param start      The start time of the audio clip to be taken.
     * @param end        The end time of audio clip to be taken.
     * @param mixFactor  The audio factor
     * @param filterType the audio filter set, @see {@link MusicFilterType}
     * @return Music instance
     */
    public Music addMusic(String path, float start, float end, int mixFactor,
                          MusicFilterType filterType) throws InvalidArgumentException {
        // Timeline start and end are passed as 0, with speed 1 and filter effect 0.
        return createAndAddMusic(path, start, end, 0, 0,
                mixFactor, 1f, filterType, 0f, false);
    }

    /**
     * Add a music object into VirtualVideo instance.
     *
     * @param path      The audio file path.
     * @param start     The start time of the audio clip to be taken.
     * @param end       The end time of audio clip to be taken.
     * @param mixFactor The audio factor
     * @return Music instance
     */
    public Music addMusic(String path, float start, float end,
                          int mixFactor) throws InvalidArgumentException {
        return addMusic(path, start, end, mixFactor, MusicFilterType.MUSIC_FILTER_NORMAL);
    }

    /**
     * Add a music object into VirtualVideo instance.
     */
    public Music addMusic(String path, float start, float end,
                          int mixFactor, MusicFilterType filterType, float filterEffect) throws InvalidArgumentException {
        return createAndAddMusic(path, start, end, 0, 0,
                mixFactor, 1f, filterType, filterEffect, false);
    }

    /**
     * Add a music object into VirtualVideo instance.
     *
     * @param path       The audio file path.
     * @param dstFrom    The start time of timeline to be add.
     * @param dstTo      The end time of timeline to be add.
     * @param mixFactor  The audio factor
     * @param speed      The speed for audio playback.
     * @param filterType the audio filter set, @see {@link MusicFilterType}
     * @return Music instance
     */
    public Music addMusic(String path, float dstFrom, float dstTo,
                          int mixFactor, float speed, MusicFilterType filterType,
                          boolean isZoom) throws InvalidArgumentException {
        // Source start and end are passed as 0, so only the timeline range is set.
        return createAndAddMusic(path, 0, 0, dstFrom, dstTo,
                mixFactor, speed, filterType, 0f, isZoom);
    }

    /**
     * Add a music object into VirtualVideo instance.
     *
     * @param path      The audio file path.
     * @param dstFrom   The start time of timeline to be add.
     * @param dstTo     The end time of timeline to be add.
     * @param mixFactor The audio factor
     * @return Music instance
     */
    public Music addMusic(String path, float dstFrom, float dstTo,
                          int mixFactor, float speed, boolean isZoom) throws InvalidArgumentException {
        return addMusic(path, dstFrom, dstTo, mixFactor, speed, MusicFilterType.MUSIC_FILTER_NORMAL, isZoom);
    }

    /**
     * Add a music object into VirtualVideo instance.
     *
     * @param path      The audio file path.
     * @param start     The start time of the audio clip to be taken.
     * @param end       The end time of audio clip to be taken.
     * @param dstFrom   The start time of timeline to be add.
     * @param dstTo     The end time of timeline to be add.
     * @param mixFactor The audio factor
     * @param speed     The speed for audio playback.
     * @return Music instance
     */
    public Music addMusic(String path, float start, float end, float dstFrom, float dstTo,
                          int mixFactor, float speed, boolean isZoom) throws InvalidArgumentException {
        return createAndAddMusic(path, start, end, dstFrom, dstTo,
                mixFactor, speed, MusicFilterType.MUSIC_FILTER_NORMAL, 0f, isZoom);
    }

    /**
     * Set the audio filter.
     *
     * @param filterType the audio filter set, @see {@link MusicFilterType}
     * @return VirtualVideo instance
     */
    public VirtualVideo setMusicFilter(MusicFilterType filterType) {
        // 0.5 is passed as the effect, and setMusicFilter uses it only for the custom type.
        setMusicFilter(filterType, 0.5f);
        return this;
    }

    /**
     * Set the audio filter.
     *
     * @param filterType the audio filter set, @see {@link MusicFilterType}
     * @param filterEffect the audio effect value set,  value range(0.0-1.0f).
     * @return VirtualVideo instance
     */
    public VirtualVideo setMusicFilter(MusicFilterType filterType, float filterEffect) {
        return setMusicFilter(filterType, filterEffect, null, null);
    }

    /**
     * Set the audio filter.
     *
     * @param filterType    the audio filter set, @see {@link MusicFilterType}
     * @param filterEffect  the audio effect value set,  value range(0.0-1.0f).
     * @param customRevertb the audio custom revert set.only used in MusicFilterType#MUSIC_FILTER_CUSTOM
     * @param customEqualizer the audio custom equalizer set.only used in MusicFilterType#MUSIC_FILTER_CUSTOM
     * @return VirtualVideo instance
     */
    public VirtualVideo setMusicFilter(MusicFilterType filterType,  float filterEffect,
                                       MusicFilterType.MusicReverbOption[] customRevertb,
                                       MusicFilterType.MusicReverbOption[] customEqualizer) {
        // null falls back to the normal filter. filterEffect and the custom arrays are used only
        // for the custom type, and the effect is clamped to 0..1, so 1.4 becomes 1.0.
        if (filterType == null) {
            filterType = MusicFilterType.MUSIC_FILTER_NORMAL;
        }
        MusicReverbConfig config = drawController.getMusicReverbConfig();
        config.setFilterType(filterType);
        boolean custom = filterType == MusicFilterType.MUSIC_FILTER_CUSTOM;
        if (custom) {
            config.set(
                    Math.min(1.0f, Math.max(0.0f, filterEffect)), customRevertb, customEqualizer);
        }

        List<VideoObject> scenesAudios = drawController.getVideoObjects();
        for (int i = 0; i < scenesAudios.size(); i++) {
            // Each scene audio and each original audio gets its own AudioObjectFactory.create
            // result for the custom type, and null otherwise.
            scenesAudios.get(i).setMusicFilter(filterType.ordinal(),
                    custom ? AudioObjectFactory.create(config) : null);
        }

        for (int i = 0; i < originalAudios.size(); i++) {
            originalAudios.get(i).setMusicFilter(filterType.ordinal(), custom
                    ? AudioObjectFactory.create(config) : null);
        }

        for (int i = 0; i < musics.size(); i++) {
            // Music objects take the config's wet level, which is the clamped effect for the
            // custom type and the stored config value otherwise.
            musics.get(i).setMusicFilter(filterType, config.getWetLevel());
        }
        return this;
    }

    /**
     * 给指定音频添加滤镜
     * @param path       相关音频的path
     * @param filterType the audio filter set, @see {@link MusicFilterType}
     * @return VirtualVideo instance
     */
    public VirtualVideo setMusicFilter(String path, MusicFilterType filterType) {
        // The effect is passed as 0.
        setMusicFilter(path,filterType,0.0f);
        return this;
    }

    /**
     * 给指定音频添加滤镜
     * @param path       相关音频的path
     * @param filterType the audio filter set
     * @param filterEffect the audio effect value set,  value range(0.0-1.0f).
     * @return VirtualVideo instance
     */
    public VirtualVideo setMusicFilter(String path, MusicFilterType filterType, float filterEffect) {
        return setMusicFilter(path, filterType, filterEffect, null, null);
    }

    /**
     * 给指定音频添加滤镜
     * @param scenePath       相关音频的path
     * @param filterType the audio filter set
     * @param filterEffect the audio effect value set,  value range(0.0-1.0f).
     * @param customRevertb the audio custom revert set.only used in MusicFilterType#MUSIC_FILTER_CUSTOM
     * @param customEqualizer the audio custom equalizer set.only used in MusicFilterType#MUSIC_FILTER_CUSTOM
     * @return VirtualVideo instance
     */
    public VirtualVideo setMusicFilter(String scenePath, MusicFilterType filterType, float filterEffect,
                                       MusicFilterType.MusicReverbOption[] customRevertb,
                                       MusicFilterType.MusicReverbOption[] customEqualizer) {
        // Matching of path against scene and original audio is done by EditorHelper.
        EditorHelper.setMusicFilter(drawController.getVideoObjects(), originalAudios, scenePath, filterType,filterEffect,customRevertb,customEqualizer);
        return this;
    }

    /**
     * 所有音乐音量调整
     * @param mixFactor music factor
     */
    public void setMusicMixFactor(int mixFactor){
        // Changes only the audio objects built for music; the Music models keep their own factor.
        for (int i = 0; i < musicAudios.size(); i++) {
            musicAudios.get(i).setMixFactor(mixFactor);
        }
    }

    /**
     * 所有原声音量调整
     * @param  mixFactor 原声音量
     * @see #setOriginalMixFactor(String, int)
     */
    public void setOriginalMixFactor(int mixFactor){
        // Scenes, original audio and MV background audio all take the same factor.
        drawController.setOriginalMixFactor(mixFactor);
        for (int i = 0; i < originalAudios.size(); i++) {
            originalAudios.get(i).setMixFactor(mixFactor);
        }

        // 如果是MV，额外处理MV BGM
        if (mvModels != null) {
            int length = mvModels.size();
            for (int i = 0; i < length; i++) {
                TimelineM m = mvModels.get(i);
                if (m instanceof AudioObject) {
                    ((AudioObject) m).setMixFactor(mixFactor);
                }
            }
        }
    }

    /**
     * 根据原声path，对其单个调整
     * @param path
     * @param mixFactor music factor
     */
    public void setOriginalMixFactor(String path, int mixFactor){
        // An empty path is ignored; audio objects are matched by exact path equality.
        if(!TextUtils.isEmpty(path)) {
            drawController.setOriginalMixFactor(path,mixFactor);
            for (int i = 0; i < originalAudios.size(); i++) {
                AudioObject audioObject = originalAudios.get(i);
                if(path.equals(audioObject.getPath())){
                    audioObject.setMixFactor(mixFactor);
                }
            }
        }
    }

    /**
     * Get current mv resource id
     *
     * @return resource id.({@link #setMV(int)} for more detail)
     */
    public int getCurrentMVId() {
        return this.mvId;
    }

    /**
     * Scenes, captions, subtitles, mask subtitles, dewatermarks, effects, background media and
     * custom draws are copied one by one, and custom draw copies that are null are skipped. Music,
     * PIP, watermarks, trailer, AE fragments, filters and the effect indexes are not carried over.
     * Scenes go straight into the copy's scene list, as addScene would.
     */
    public VirtualVideo copy() {
        VirtualVideo vvv = new VirtualVideo();
        int size = drawController.getScenes().size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                Scene copy = drawController.getScenes().get(i).copy();
                vvv.drawController.getScenes().add(copy);
            }
        }

        size = captions.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                vvv.captions.add(captions.get(i).copy());
            }
        }

        size = subtitles.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                vvv.subtitles.add(subtitles.get(i).copy());
            }
        }

        size = maskSubtitles.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                vvv.maskSubtitles.add(maskSubtitles.get(i).copy());
            }
        }

        size = dewatermarks.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                vvv.dewatermarks.add(dewatermarks.get(i).copy());
            }
        }

        size = fullRangeEffects.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                vvv.fullRangeEffects.add(fullRangeEffects.get(i).duplicate());
            }
        }

        size = clipEffects.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                vvv.clipEffects.add(clipEffects.get(i).duplicate());
            }
        }

        size = backgroundMedia.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                vvv.backgroundMedia.add(backgroundMedia.get(i).copy());
            }
        }

        // setMV also empties the copy's blend effects, which are empty in a new instance anyway.
        vvv.setMV(mvId);

        size = customDraws.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                CustomDrawObject drawObject = customDraws.get(i).copy();
                if (drawObject != null) {
                    vvv.customDraws.add(drawObject);
                }
            }
        }
        return vvv;
    }

    /**
     * Add a effect object into VirtualVideo instance.
     */
    public VirtualVideo addEffect(EffectInfo effectInfo) throws InvalidArgumentException {
        // Accepted when the effect has a filter id other than -1 or a type. Range 1 goes to
        // clipEffects, range 0 to fullRangeEffects, and other ranges are only indexed. Effects
        // with the same key share one list, so clearEffect(EffectInfo) removes all of them.
        if (effectInfo != null
                && (effectInfo.getFilterId() != -1 || effectInfo.getEffectType() != null)) {
            List<EffectResourceImpl> list = null;
            final int key = effectInfo.getKey();
            EffectResourceImpl eri = new EffectResourceImpl(effectInfo);
            if (effectInfo.getApplyRange() == 1) {
                clipEffects.add(eri);
            } else if (effectInfo.getApplyRange() == 0) {
                fullRangeEffects.add(eri);
            }

            if (effectsByKey.containsKey(key)) {
                list = effectsByKey.get(key);
            } else {
                list = new ArrayList<>();
            }
            if (list != null) {
                list.add(eri);
                effectsByKey.put(key, list);
            }
        }
        return this;
    }

    /**
     * Add an effect action into VirtualVideo instance.
     *
     * @param type      The effect type supported by VE.
     * @param startTime Effect start time
     * @param endTime   Effect end time.
     * @param params    Effect param
     * @return VirtualVideo instance
     */
    public VirtualVideo addEffect(EffectType type, float startTime, float endTime,
                                  Object... params) throws InvalidArgumentException {
        // Effects added by type always go to the full-range list and are indexed by type; a null
        // type is ignored.
        if (type != null) {
            final EffectResourceImpl entity = new EffectResourceImpl(null,
                    -1, type, startTime, endTime, null,
                    1, params);
            fullRangeEffects.add(entity);
            List<EffectResourceImpl> list;
            if (effectsByType.containsKey(type)) {
                list = effectsByType.get(type);
            } else {
                list = new ArrayList<>();
            }
            if (list != null) {
                list.add(entity);
                effectsByType.put(type, list);
            }
        }
        return this;
    }

    /**
     * Clear a special effect added by {@link #addEffect(EffectInfo)}
     *
     * @param effectInfo effect info objects, On behalf of the special effects.
     * @return VirtualVideo instance
     **/
    public VirtualVideo clearEffect(EffectInfo effectInfo) {
        // Removes the key's effects from both lists and empties the indexed list, leaving the key
        // mapped to an empty list. Animations already in a view stay until updateEffects or
        // clearEffects.
        final int key = effectInfo.getKey();
        if (effectsByKey.containsKey(key)) {
            final List<EffectResourceImpl> list = effectsByKey.get(key);
            if (list != null) {
                for (EffectResourceImpl entity : list) {
                    fullRangeEffects.remove(entity);
                }
                for (EffectResourceImpl entity : list) {
                    clipEffects.remove(entity);
                }
                list.clear();
            }
        }
        return this;
    }

    /**
     * Clear a special effect type added by {@link #addEffect(EffectType, float, float, Object...)}
     *
     * @param effectType effect type.
     * @return VirtualVideo instance
     */
    public VirtualVideo clearEffect(EffectType effectType) {
        // Same removal as clearEffect(EffectInfo), indexed by type.
        if (effectsByType.containsKey(effectType)) {
            final List<EffectResourceImpl> list = effectsByType.get(effectType);
            if (list != null) {
                for (EffectResourceImpl entity : list) {
                    fullRangeEffects.remove(entity);
                }
                for (EffectResourceImpl entity : list) {
                    clipEffects.remove(entity);
                }
                list.clear();
            }
        }
        return this;
    }

    /**
     * Clear all effect which be added to VirtualVideo
     *
     * @param playback {@link VirtualVideoView} instance for remove effect object from playback
     *                 pool,it can be null
     * @return VirtualVideo instance
     */
    public VirtualVideo clearEffects(VirtualVideoView playback) {
        return clearEffects(playback, false);
    }

    /**
     * Clear all effect which be added to VirtualVideo
     *
     * @param playback       {@link VirtualVideoView} instance for remove effect object from playback
     *                       pool,it can be null
     * @param refreshPreview refresh preview or not
     * @return VirtualVideo instance
     */
    public VirtualVideo clearEffects(final VirtualVideoView playback, boolean refreshPreview) {
        // Built animations are removed and recycled only when a view is given; the lists and
        // indexes are always emptied.
        if (playback != null && fullRangeAnimations.size() > 0) {
            for (AnimationEffects animation : fullRangeAnimations) {
                playback.remove(animation, false);
                animation.recycle();
            }
        }
        if (playback != null && clipAnimations.size() > 0) {
            for (AnimationEffects animation : clipAnimations) {
                playback.remove(animation, false);
                animation.recycle();
            }
        }
        clearEffectMaps();
        if (playback != null && refreshPreview) {
            playback.refresh();
        }
        return this;
    }

    /**
     * Remove all music added by {@link #addMusic(Music)} or
     * {@link #addMusic(String, float, float, int)} or
     * {@link #addMusic(String, float, float, int, MusicFilterType)}
     *
     * @return VirtualVideo instance
     */
    public VirtualVideo clearMusic() {
        // Empties the lists without recycling or touching a view. originalAudios also holds audio
        // added from custom draws and AE fragments during a build.
        originalAudios.clear();
        musicAudios.clear();
        musics.clear();
        return this;
    }

    /**
     * Add a picture-in-picture object into VirtualVideo instance.
     *
     * @param mediaObject {@link MediaObject} object instance
     * @return VirtualVideo instance
     */
    public synchronized VirtualVideo addPIPMediaObject(MediaObject mediaObject) {
        // Only registers the media; it is turned into a visual on the next build or through
        // updatePIPMediaObject.
        pipHolder.add(mediaObject);
        return this;
    }

    public float getDuration() {
        // Computed from the scenes only, without music, AE fragments or end media.
        return EditorHelper.getDuration(drawController.getScenes());
    }


    /**
     * Update a picture-in-picture object and refresh immediately.
     *
     * @param mediaObject The pip object.
     * @return VirtualVideo instance
     */
    public synchronized VirtualVideo updatePIPMediaObject(MediaObject mediaObject) {
        return updatePIPMediaObject(mediaObject, true);
    }

    /**
     * {@link #updatePIPMediaObject(MediaObject)}
     *
     * @param refreshNow 刷新方式： true，立即刷新；false：请自行刷新
     */
    public synchronized VirtualVideo updatePIPMediaObject(MediaObject mediaObject, boolean refreshNow) {
        // Always uses mix mode 0, and refreshNow is passed as the edit-mode flag.
        return setPipObject(mediaObject, 0, refreshNow);
    }

    /**
     * delete a PIP object from VirtualVideo instance.
     *
     * @param mediaObject Need delete pip object.
     * @return VirtualVideo instance
     */
    public synchronized VirtualVideo deletePIPMediaObject(MediaObject mediaObject) {
        // Needs a built view; the media's internal object is released after it leaves the holder.
        if ((mediaObject == null || view == null)) {
            return this;
        }
        pipHolder.remove(mediaObject);
        mediaObject.getInternalObj().release();
        return this;
    }

    /**
     * Set a dynamic watermark.
     *
     * @param watermark {@link com.alvaza.models.WatermarkBuilder} Dynamic watermark object.
     * @return VirtualVideo instance
     */
    public VirtualVideo setWatermark(WatermarkBuilder watermark) {
        this.watermarkBuilder = watermark;
        return this;
    }

    public VirtualVideo setWatermark(WatermarkEx watermark) {
        // The first watermark media is removed only when a view exists.
        if (view != null && watermarkHolder.hasMedia()) {
            watermarkHolder.remove(watermarkHolder.getMediaList().get(0));
        }

        exWatermark = watermark;
        if (exWatermark != null) {
            // resolveVisual(slotSeven) with fallback false returns null, so the new watermark is
            // placed without an anchor.
            watermarkHolder.update(watermark,
                    resolveVisual(slotSeven), false, 0, true);
        }
        return this;
    }

    /**
     * Set a trailer into VirtualVideo instance.
     *
     * @param trailer {@link Trailer} Trailer object.
     * @return VirtualVideo instance
     */
    public VirtualVideo setTrailer(Trailer trailer) {
        this.trailer = trailer;
        return this;
    }

    /**
     * Set a mv for current scene list.
     *
     * @param id MV template id
     */
    public void setMV(int id) {
        // A template id replaces blend effects, so they are emptied here.
        this.mvId = id;
        // clears the MV blend effects
        blendEffects.clear();
    }

    public VirtualVideo setMVFilterEnabled(boolean enable) {
        this.mvFilterEnabled = enable;
        return this;
    }

    public boolean isMVFilterEnabled() {
        return mvFilterEnabled;
    }

    public void removeMVMusic(boolean remove) {
        this.removeMvMusic = remove;
    }

    public void setIsZishuo(boolean isZishuo) {
        aeTimelinePreparer.setZishuo(isZishuo);
    }

    /**
     * Set end media object, MediaObject must be image or video media type
     *
     * @param endMediaObject
     */
    public VirtualVideo setEndMedia(MediaObject endMediaObject) {
        // A null media is ignored. An existing holder is reset, so it holds only the newest end
        // media.
        if (endMediaObject != null) {
            if (endMediaHolder == null) {
                endMediaHolder = new MediaObjectHolder(drawController);
            } else {
                endMediaHolder.reset();
            }
            endMediaHolder.add(endMediaObject);
        }
        return this;
    }

    /**
     * 设置导出时长
     *
     * @param duration in seconds
     */
    public void setExportDuration(float duration) {
        // Seconds to milliseconds, truncated; 2.5 becomes 2500.
        exportDuration = (int) (duration * 1000);
    }

    /**
     * 关闭片头片尾特效
     *
     * @param enable default:true
     */
    public void setEnableTitlingAndSpEffectOuter(boolean enable) {
        titlingEnabled = enable;
    }

    /**
     * @return 片头片尾特效 default:true
     */
    public boolean isEnableTitlingAndSpEffectOuter() {
        return titlingEnabled;
    }

    public void getCadenceTime(VirtualAudio.CadenceTimeCallback callback) {
        // Offset 0.5 is used.
        getCadenceTime(.5f, callback);
    }

    /**
     * @param offset   百分比
     * @param callback
     */
    public void getCadenceTime(float offset, VirtualAudio.CadenceTimeCallback callback) {
        VirtualAudio.fetchCadenceTimes(musics, offset, callback);
    }

    /**
     * 获取预览大小
     *
     * @param playback {@link VirtualVideoView} instance
     * @param callback 回调方式
     */
    public void asyncGetPreviewSize(VirtualVideoView playback, PreviewSizeCallBack callback) throws InvalidArgumentException {
        // Throws when the view or callback is null or no scene exists. Without a template the size
        // is computed at once with ratio 0. With a template, the callback computes it from the
        // fragment's ratio (0 when there is none), unless prepare lets the caller continue with
        // ratio 0.
        if (playback == null || callback == null || drawController.getScenes().size() == 0) {
            throw new InvalidArgumentException("asyncGetPreviewSize, param is null");
        }
        if (mvId != 0) {
            if (aeTimelinePreparer.prepare(playback.getContext(), mvId, drawController.getScenes(), new AEFragmentTimelinePreparer.AEFragmentCallback() {
                @Override
                public void onPrepared(FragmentInfoImpl aeFragmentInfo) {
                    float aspectRatio = aeFragmentInfo != null ? aeFragmentInfo.getAspectRatio() : 0;
                    // Width starts as the view's largest preview side and height as 0, as in
                    // applyToView.
                    Size size = new Size(0, 0);
                    size.set(playback.getPreviewMaxWH(), 0);
                    VirtualVideo.getMediaObjectOutSize(drawController.getScenes(), aspectRatio, size);
                    callback.onPreivewSize(size);
                }
            })) {
                Size size = new Size(0, 0);
                size.set(playback.getPreviewMaxWH(), 0);
                getMediaObjectOutSize(drawController.getScenes(), 0, size);
                callback.onPreivewSize(size);
            }
        } else {
            Size size = new Size(0, 0);
            size.set(playback.getPreviewMaxWH(), 0);
            getMediaObjectOutSize(drawController.getScenes(), 0, size);
            callback.onPreivewSize(size);
        }
    }

    public EditorDrawController getExtVirtualVideo() {
        return drawController;
    }

    @Override
    public List<VisualFilterConfig> getFilterList() {
        // Returns the live list, which the next applyFilters call clears and refills.
        return filterConfigs;
    }

    /**
     * Set preview aspect ratio.
     *
     * @param ratio
     */
    public void setPreviewAspectRatio(float ratio) {
        this.previewAspectRatio = ratio;
    }

    @Override
    public void changeFilter(int id, float... p) throws InvalidArgumentException {
        VisualFilterConfig config = new VisualFilterConfig(id, p);
        List<VisualFilterConfig> temp = new ArrayList<>();
        temp.add(config);
        // InvalidArgumentException from applyFilters is printed here and passed to the caller.
        try {
            applyFilters(temp, config.getId() != 0);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void changeFilter(VisualFilterConfig src) throws InvalidArgumentException {
        // Unlike the id variant, the exception is printed and not passed on.
        List<VisualFilterConfig> temp = new ArrayList<>();
        temp.add(src);
        try {
            applyFilters(temp, src.getId() != 0);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void changeFilterList(List<VisualFilterConfig> configs) throws InvalidArgumentException {
        // changeAnim is true, so a single config leaves filterActive on.
        applyFilters(configs, true);
    }

    /**
     * @return 获取适合的Scene输出比例和大小
     */
    public static float getMediaObjectOutSize(List<Scene> scenes, float src_aspectRatio, Size output_size, boolean build, boolean support4632MaxSize) {
        return MediaHelper.getOutSize(scenes, src_aspectRatio, output_size, build, support4632MaxSize);
    }

    /**
     * Computes the output size; without scenes the first AE fragment or the given ratio decides it.
     */
    public float getMediaObjectOutSize(float aspectRatio, Size size) {
        // With AE fragments, the shorter side is the given size's min or 540. The ratio comes from
        // the first fragment when aspectRatio is not positive: a 720x1280 fragment gives 0.5625
        // and a size of 540x960, and a ratio of 2.0 gives 1080x540. Without fragments, a size with
        // a positive side returns width over height; otherwise it becomes 540x540 with ratio 1.
        if (drawController.getScenes().size() > 0) {
            return getMediaObjectOutSize(drawController.getScenes(), aspectRatio, size, false, false);
        }
        int fragmentCount = aeFragments.size();
        int minSide = 540;
        if (fragmentCount > 0) {
            if (size.min() > 0) {
                minSide = size.min();
            }
            if (aspectRatio <= 0.0F) {
                AEFragmentInfo aeFragmentInfo = aeFragments.get(0).getAEFragmentInfo();
                float ratio = aeFragmentInfo.getWidth() / (aeFragmentInfo.getHeight() + 0.0F);
                if (ratio >= 1.0F) {
                    size.set((int) (minSide * ratio), minSide);
                } else {
                    size.set(minSide, (int) (minSide / ratio));
                }
                return ratio;
            }
            if (aspectRatio >= 1.0F) {
                size.set((int) (minSide * aspectRatio), minSide);
            } else {
                size.set(minSide, (int) (minSide / aspectRatio));
            }
            return aspectRatio;
        }
        if (size.max() > 0) {
            return (float) size.getWidth() / size.getHeight();
        }
        size.set(540, 540);
        return 1.0F;
    }

    /**
     * Plain snapshot, not for composite, on an opaque black background.
     */
    public boolean getSnapshot(Context context, float time, Bitmap bitmap) {
        return getSnapshot(context, time, bitmap, false);
    }

    public synchronized boolean getSnapshot(Context context, float time, Bitmap bitmap, boolean forComposite) {
        // opaque black background
        return getSnapshot(context, time, bitmap, forComposite, -16777216);
    }

    public synchronized boolean getSnapshot(Context context, float time, Bitmap bitmap, boolean forComposite, int backgroundColor) {
        return getSnapshot(context, time, bitmap, false, forComposite, backgroundColor);
    }

    public synchronized boolean getSnapshot(Context context, float time, Bitmap bitmap, boolean forComposite, boolean fastMode) {
        return getSnapshot(context, time, bitmap, fastMode, forComposite, -16777216);
    }

    public synchronized boolean getSnapshot(Context context, float time, Bitmap bitmap, boolean fastMode, boolean forComposite, int backgroundColor) {
        // Throws on the main thread, because prepareSnapshot may block waiting for the AE
        // preparer.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            com.alvaza.utils.Log.w("AlvaZa(VirtualVideo)", "Snapshot on main thread.");
            throw new SnapshotOnMainThreadException("Snapshot on main thread.");
        }
        // The editor is built only on the first call, so forComposite, background color and the
        // bitmap's shorter side of later calls do not change it.
        if (snapshotEditor == null) {
            if (context == null) {
                com.alvaza.utils.Log.w("AlvaZa(VirtualVideo)", "Context is null while snapshot`s not built.");
                return false;
            }
            try {
                prepareSnapshot(context, forComposite, backgroundColor, Math.min(bitmap.getWidth(), bitmap.getHeight()));
            } catch (InvalidStateException e) {
                e.printStackTrace();
                return false;
            }
        }
        // Time is converted from seconds to milliseconds.
        return snapshotEditor.snapshot(MiscUtils.s2ms(time), bitmap, fastMode);
    }

    /**
     * Build video preview.Using for {@link VirtualVideoView}.
     *
     * @param playback A view container for playback,{@link VirtualVideoView}.
     */
    public synchronized void build(VirtualVideoView playback) throws InvalidStateException {
        // A null view is ignored, and without initialization the error is reported to the view
        // instead of thrown. The view gets the draw controller before any build. applyToView then
        // runs either at once or from the preparer callback, which first sets the frame rate, the
        // fragment's ratio and an all-scene fragment.
        if (playback == null) {
            return;
        }
        if (!AlvaZa.isInitialized()) {
            LogUtil.e("AlvaZa  not be initialized.................");
            playback.notifyError(WHAT_EDITOR_NO_INITIALIZED, 0, "AlvaZa  not be initialized");
            return;
        }
        view = playback;
        view.setDrawController(drawController);

        if (aeTimelinePreparer.prepare(playback.getContext(), mvId, drawController.getScenes(), new AEFragmentTimelinePreparer.AEFragmentCallback() {
            @Override
            public void onPrepared(FragmentInfoImpl aeFragmentInfo) {
                VirtualVideo.this.view.setPreviewFrameRate(aeTimelinePreparer.getFrameRate());
                if (aeFragmentInfo != null) {
                    playback.setPreviewAspectRatio(aeFragmentInfo.getAspectRatio());
                    aeFragmentInfo.setUseAllScene(true);
                    addAEFragmentWithTrim(aeFragmentInfo, 0, 0, true);
                }
                applyToView(playback);
            }
        })) {
            applyToView(playback);
        }
    }

    /**
     * @param playback {@link VirtualVideoView}
     */
    public void updateEffects(VirtualVideoView playback) {
        // Rebuilds all effect animations for a built view. The old ones are removed and recycled.
        // Clip animations are placed against the slot-one anchor and full-range ones against the
        // slot-three anchor; both anchors skip their own layer, so the lists changed first do not
        // matter.
        for (AnimationEffects animation : clipAnimations) {
            playback.remove(animation, false);
            animation.recycle();
        }
        clipAnimations.clear();

        for (AnimationEffects animation : fullRangeAnimations) {
            playback.remove(animation, false);
            animation.recycle();
        }
        fullRangeAnimations.clear();

        List<AnimationEffects> animations = toAnimationEffects(clipEffects);
        if (animations.size() > 0) {
            clipAnimations.addAll(animations);

            for (AnimationEffects animation : animations) {
                playback.insert(animation, resolveVisual(slotOne), false, false);
            }
        }

        animations = toAnimationEffects(fullRangeEffects);
        if (animations.size() > 0) {
            fullRangeAnimations.addAll(animations);
            for (AnimationEffects animation : animations) {
                playback.insert(animation, resolveVisual(slotThree), false, false);
            }
        }
        playback.refresh();
    }

    public void updateEffects(VirtualVideoView playback, MediaObject mediaObject) {
        // Replaces only the animations of one media: old ones are removed and recycled, new ones
        // come from its effect resources and are placed against the slot-three anchor. An empty
        // result leaves the media's list null.
        List<AnimationEffects> animations = mediaObject.getInternalObj().getAnimationEffects();
        if (animations != null) {
            for (AnimationEffects animation : animations) {
                playback.remove(animation, false);
                animation.recycle();
            }
            mediaObject.getInternalObj().setAnimationEffects((List<AnimationEffects>) null);
        }

        animations = toAnimationEffects(mediaObject.getInternalObj().getEffectResources());
        if (animations.size() > 0) {
            mediaObject.getInternalObj().setAnimationEffects(animations);
        }

        for (AnimationEffects animation : animations) {
            playback.insert(animation, resolveVisual(slotThree), false, false);
        }
        playback.refresh();
    }

    public synchronized void updateMusic(VirtualVideoView playback) {
        // Original audio is given before music, the same order used by the builds.
        playback.updateAudio((AudioObject) null, true);
        for (int i = 0; i < originalAudios.size(); i++) {
            playback.updateAudio(originalAudios.get(i), false);
        }
        for (int i = 0; i < musicAudios.size(); i++) {
            playback.updateAudio(musicAudios.get(i), false);
        }
    }

    /**
     * Needs both arguments. The old binding is undone, the dewatermark is registered once, and a
     * new blend or animation is inserted against the slot-six anchor. A mosaic blend is inserted
     * only when its segment has a positive length. Only the watermark branch refreshes the view.
     */
    public void updateDewatermark(VirtualVideoView playback, DewatermarkObject dewatermark) {
        if (dewatermark == null || playback == null) {
            return;
        }
        unbindDewatermark(playback, dewatermark);

        if (!dewatermarks.contains(dewatermark)) {
            dewatermarks.add(dewatermark);
        }

        if (dewatermark.getType() == DewatermarkObject.Type.mosaic ||
                dewatermark.getType() == DewatermarkObject.Type.blur) {
            addMosaicBlend(dewatermark, blendVisuals);
            Object extMosaicObject = dewatermark.getBindInternalObject();
            if (extMosaicObject instanceof ExtMosaic) {
                ExtMosaic extMosaic = (ExtMosaic) extMosaicObject;
                SEO subtitle = extMosaic.getSegment();
                long start = subtitle.getTimelineStart();
                long end = subtitle.getTimelineEnd();
                if (start < end) {
                    playback.insert(extMosaic.getBlendVisual(),
                            resolveVisual(slotSix), false, false);
                }
            }
        } else if (dewatermark.getType() == DewatermarkObject.Type.watermark) { //dynamic watermark
            AnimationEffects animation = dewatermark.createEffect();
            if (animation != null) {
                dewatermark.bindInternalObject(animation);
                watermarkAnimations.add(animation);
                playback.insert(animation, resolveVisual(slotSix), false, false);
            }
            playback.refresh();
        }
    }

    public void updateSubtitleObject(CaptionLiteObject subtitle) {
        // Uses the view from build; before a build it is null and the call does nothing.
        updateSubtitleObject(view, subtitle);
    }

    /**
     * Registers the subtitle once, removes its old segments and builds new ones for the current
     * output size. The segment list is bound to the subtitle, and segments with a positive length
     * are inserted against the slot-four anchor.
     */
    public void updateSubtitleObject(final VirtualVideoView playback,
                                     CaptionLiteObject subtitle) {
        if (subtitle == null || playback == null) {
            return;
        }
        if (!subtitles.contains(subtitle)) {
            subtitles.add(subtitle);
        }
        unbindSubtitle(playback, subtitle);
        List<SEO> segments = SubtitleEffectUtils.createSubtitles(subtitle, outputSize);
        subtitleSegments.addAll(segments);
        subtitle.bindInternalObject(segments);
        for (int i = 0; i < segments.size(); i++) {
            SEO s = segments.get(i);
            long start = s.getTimelineStart();
            long end = s.getTimelineEnd();
            if (start < end) {
                playback.insert(s,
                        resolveVisual(slotFour), false, false);
            }
        }
        playback.refresh();
    }

    /**
     * A LinkedHashMap keeps the items in caption order. Items with the same path share one map
     * entry, and the later item's segments replace the earlier ones in the map, while all of them
     * are still added to subtitleSegments. Items with an animation list use SubtitleEffectUtils
     * and the others use the sprite builder. No refresh follows.
     */
    public void updateCaption(VirtualVideoView playback, CaptionObject caption) {
        if (caption == null || playback == null) {
            return;
        }
        if (!captions.contains(caption)) {
            captions.add(caption);
        }
        unbindCaption(playback, caption);
        HashMap<String, List<SEO>> map = new LinkedHashMap<>();

        List<CaptionLiteObject> items = caption.getList();
        // The sprite builder needs the current output size before building.
        captionSpriteBuilder.setOutputSize(outputSize);
        for (CaptionLiteObject item : items) {
            List<SEO> segments;
            if (item.isAnimTypeByAnimationList()) {
                segments = SubtitleEffectUtils.createSubtitles(item, outputSize);
            } else {
                segments = captionSpriteBuilder.build(item);
            }
            map.put(item.getPath(), segments);
            subtitleSegments.addAll(segments);
        }
        caption.bindInternalObject(map);

        for (Map.Entry<String, List<SEO>> obj : map.entrySet()) {
            if (obj != null) {
                for (SEO segment : obj.getValue()) {
                    if (segment != null) {
                        if (segment.getTimelineStart() < segment.getTimelineEnd()) {
                            playback.insert(segment,
                                    resolveVisual(slotFour), false, false);
                        }
                    }
                }
            }
        }
    }

    public void deleteSubtitleObject(CaptionLiteObject object) {
        deleteSubtitleObject(view, object);
    }

    /**
     * Delete a subtitle object which should be added by {@link #addSubtitle(CaptionLiteObject)}
     */
    public void deleteSubtitleObject(VirtualVideoView playback, CaptionLiteObject obj) {
        // The subtitle is always removed from the list; its segments leave the view only when a
        // view is given or was stored by build.
        if (obj == null) {
            return;
        }
        subtitles.remove(obj);
        unbindSubtitle(playback, obj);
    }

    public void deleteDewatermark(VirtualVideoView playback, DewatermarkObject dewatermark) {
        if (dewatermark == null) {
            return;
        }
        // A null view is allowed, and then only the lists are updated and the bound object is
        // released.
        dewatermarks.remove(dewatermark);
        unbindDewatermark(playback, dewatermark);
    }

    public void deleteCaption(final VirtualVideoView playback, CaptionObject
            caption) {
        if (caption == null || playback == null) {
            return;
        }
        // Needs a view, since unbindCaption removes segments from it.
        if (captions.contains(caption)) {
            captions.remove(caption);
        }
        unbindCaption(playback, caption);
    }

    /**
     * Export build source to a video file.
     *
     * @param context    A context.
     * @param filePath   The file path for storing target video.
     * @param config     {@link VideoConfig} instance
     * @param exListener {@link ExportListener} for get export progress info,it can supply null object
     * @return VirtualVideo instance
     * @throws IllegalArgumentException The export file store path is null or empty.
     */
    public VirtualVideo export(Context context, String filePath,
                               VideoConfig config, ExportListener exListener) {
        // Checks run in this order: initialization, not built for preview, no export running, then
        // auth. Each failure ends the call, and only the preview check throws. After the checks,
        // doExport runs at once or from the preparer callback, which first adds the all-scene
        // fragment.
        if (!AlvaZa.isInitialized()) {
            LogUtil.e("AlvaZa not be initialized.................");
            if (exListener != null) {
                exListener.onExportEnd(WHAT_EDITOR_NO_INITIALIZED, 0, "AlvaZa not be initialized");
            }
            return this;
        }
        if (built) {
            throw new IllegalArgumentException("Current object using for playback,Please create new one!");
        }
        // A non-null exportEditor means an export is running. It is released when that export
        // ends, fails to start, is refused by the licence, or the file copy finishes.
        if (exportEditor == null) {
            exportEditor = new EnhanceVideoEditor();
            exportEditor.prepare();
        } else {
            com.alvaza.utils.Log.e("AlvaZa(VirtualVideo)", "Exporting.");
            if (exListener != null) {
                exListener.onExportEnd(WHAT_INVALID_OPERATION, 0, "Exporting");
            }
            return this;
        }
        // A non-zero result is the auth error code and is passed to the listener as the second
        // argument.
        int errorType = AlvaZaAuth.enableEditorBase();
        if (errorType != 0) {
            com.alvaza.utils.Log.e("AlvaZa(VirtualVideo)", "Export auth failed,result:" + errorType);
            releaseExportEditor();
            if (exListener != null) {
                exListener.onExportEnd(WHAT_CODE_AUTH_FAILED, errorType, "AlvaZa auth faild");
            }
            return this;
        } else {
            AlvaZaAuth.checkExport();
        }

        if (aeTimelinePreparer.prepare(context, mvId, drawController.getScenes(), new AEFragmentTimelinePreparer.AEFragmentCallback() {
            @Override
            public void onPrepared(FragmentInfoImpl aeFragmentInfo) {
                if (aeFragmentInfo != null) {
                    aeFragmentInfo.setUseAllScene(true);
                    addAEFragmentWithTrim(aeFragmentInfo, 0, 0, true);
                }
                doExport(filePath, config, exListener);
            }
        })) {
            doExport(filePath, config, exListener);
        }
        return this;
    }


    /**
     * Cancel export progress.
     *
     * @return VirtualVideo instance
     */
    public VirtualVideo cancelExport() {
        // Does nothing when no export is running. An encoding export then ends through its
        // callbacks.
        if (exportEditor != null) {
            exportEditor.cancel();
        }
        return this;
    }

    /**
     * Set a watermark object into VirtualVideo instance.
     *
     * @param markOptions {@link Watermark} watermark object.
     * @return VirtualVideo instance
     */
    public VirtualVideo setWatermark(Watermark markOptions) {
        // Used at export only when no WatermarkBuilder is set.
        defaultWatermark = markOptions;
        return this;
    }

    public void setExtraDrawListener(ExtraDrawFrameListener listener) {
        drawController.setExtraDrawListener(listener);
    }

    public interface PreviewSizeCallBack {
        /**
         * Receives the computed preview size.
         */
        void onPreivewSize(Size size);
    }

    /**
     * Mutable size passed to the size helpers, which write into it.
     */
    public static class Size extends EnhanceVideoEditor.EditorSize {
        public Size(int w, int h) {
            super(w, h);
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public void set(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int max() {
            return Math.max(width, height);
        }

        /**
         * A side of 0 is ignored: (720, 0) gives 720, (0, 480) gives 480 and (0, 0) gives 0.
         */
        public int min() {
            if (width > 0 && height > 0) {
                return Math.min(width, height);
            } else if (width > 0) {
                return width;
            }
            return height;
        }

        @Override
        public String toString() {
            return "Size w:" + width + ",h:" + height;
        }
    }

    /**
     * Float width and height that can be put in a Parcel.
     */
    public static class SizeF implements Parcelable {
        public static final Parcelable.Creator<SizeF> CREATOR = new Parcelable.Creator<SizeF>() {
            @Override
            public SizeF createFromParcel(Parcel in) {
                return new SizeF(in);
            }

            @Override
            public SizeF[] newArray(int size) {
                return new SizeF[size];
            }
        };
        private float width;
        private float height;

        public SizeF(float w, float h) {
            width = w;
            height = h;
        }

        /**
         * Reads width then height, the same order writeToParcel writes them.
         */
        protected SizeF(Parcel in) {
            width = in.readFloat();
            height = in.readFloat();
        }

        /**
         * Copies the two values, so the new object does not share state with the argument.
         */
        public SizeF(SizeF size) {
            width = size.width;
            height = size.height;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public float max() {
            return Math.max(width, height);
        }

        public void set(float w, float h) {
            width = w;
            height = h;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(width);
            dest.writeFloat(height);
        }

        @Override
        public String toString() {
            // super.toString() is Object's class name and hash code, followed by the two sides.
            return super.toString() + " w:" + width + ",h:" + height;
        }
    }
}
