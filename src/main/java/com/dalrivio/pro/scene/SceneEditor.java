/*
 * Edits lists of Scene objects for a video editor: it splits scenes, inserts full-screen effect
 * scenes, spreads backgrounds, filters and beauty settings across scenes, maps playback times to
 * scene indices, and saves or restores the whole project as a draft. Many methods change the
 * caller's Scene list and the Scene, MediaObject and tag objects in place, so anyone holding the
 * same list sees the changes; some then push each changed scene to a VirtualVideo through
 * updateScene. Per-media settings live in a VideoOb tag holding an IMediaParamImp, which
 * getMediaParam, applyFilterToScene or initVideoTag create when missing. Per-scene background
 * choices live in an ExtSceneParam tag, which copySceneParams reads back. exportDraft gathers this
 * state and the Timeline singleton's data into a ShortVideoInfoImp, and restoreFromDraft pushes it
 * back into Timeline and the scene list.
 */
package com.dalrivio.pro.scene;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.Transition;
import com.alvaza.models.TransitionType;
import com.alvaza.models.VisualFilterConfig;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.pro.R;
import com.dalrivio.pro.api.VEAPI;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.adapter.EffectsDataAdapter;
import com.dalrivio.publik.model.EffectsTag;
import com.dalrivio.publik.model.ExtPicInfo;
import com.dalrivio.publik.model.ExtSceneParam;
import com.dalrivio.publik.model.ShortVideoInfoImp;
import com.dalrivio.publik.model.TransitionTagInfo;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.model.AssetInfo;
import com.dalrivio.publik.model.EffectData;
import com.dalrivio.publik.ui.edit.ThumbNailLineGrop;
import com.dalrivio.publik.utils.IMediaParamImp;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.FilterManager;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.EditParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：视频素材编辑器
 */
public class SceneEditor {
    private int index = 0;

    // 场景分割阈值
    private final double splitThreshold = 0.2;


    // 分割Scene，并插入一个全屏特效
    private void splitSceneWithEffect(Scene scene, float splitDuration, int index, List<Scene> arr, int curindex , EffectData effectData, String filePath) {
        // Each non-null media of the scene is cut at splitDuration past its own trim start into
        // two copies, and angle, effect list and speed are set again on each copy. For trim 2..10
        // and splitDuration 3, before keeps 2..5 and after keeps 5..10.
        ArrayList<MediaObject> afterArr = new ArrayList<>();
        ArrayList<MediaObject> lastArr = new ArrayList<>();
        List<MediaObject> arrMedia = scene.getAllMedia();
        for (MediaObject object : arrMedia) {
            if (object != null) {
                // 分割
                MediaObject before = object.copy();
                before.setTimeRange(before.getTrimStart(), before.getTrimStart() + splitDuration);
                before.setAngle(object.getAngle());
                before.setEffectInfos(object.getEffectInfos());
                before.setSpeed(object.getSpeed());
                afterArr.add(before);

                MediaObject after = object.copy();
                after.setAngle(object.getAngle());
                after.setEffectInfos(object.getEffectInfos());
                after.setSpeed(object.getSpeed());
                // The trim is in source time, whatever the speed.
                after.setTimeRange(before.getTrimStart() + splitDuration, after.getTrimEnd());
                lastArr.add(after);
            }
        }
        // The first part replaces the original scene at curindex and the second is inserted right
        // after it, each getting the original's background through copyBackground.
        Scene afterScene = VirtualVideo.createScene();
        copyBackground(scene, afterScene);
        for (MediaObject object : afterArr) {
            afterScene.addMedia(object);
        }
        arr.set(curindex, afterScene);

        Scene lastScene = VirtualVideo.createScene();
        copyBackground(scene, lastScene);
        for (MediaObject object : lastArr) {
            lastScene.addMedia(object);
        }
        arr.add(curindex + 1, lastScene);

        // 全屏特效场景，插在两段之间
        try {
            // Inserting at curindex + 1, after the second part was placed there, pushes that part
            // one slot further, so the order becomes first part, effect scene, second part. If the
            // effect media cannot be created, the exception is printed and the scene stays split
            // with nothing between the parts.
            Scene effectScene = VirtualVideo.createScene();
            MediaObject media = new MediaObject(filePath);
            // The effect clip's length comes from the effect data, and the tag gives the
            // EffectInfo a new id from TimeUtils.nextId.
            media.setIntrinsicDuration(effectData.getDuration());
            EffectInfo info = new EffectInfo(effectData.getFilterId());
            info.setTag(new EffectsTag(effectData.getName(), effectData.getEffectType(), effectData.getEffectId(), TimeUtils.nextId()));
            ArrayList<EffectInfo> effectInfors = new ArrayList<>();
            effectInfors.add(info);
            media.setEffectInfos(effectInfors);
            media.setClearImageDefaultAnimation(true);
            effectScene.addMedia(media);

            arr.add(curindex + 1, effectScene);

        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a filter index and lookup config on every media of one scene through its VideoOb tag.
     * An existing IMediaParamImp is updated in place, a VideoOb without one gets a new one, and
     * media with no VideoOb tag get a fresh VideoOb wrapping them. Only the stored parameters
     * change; the media's filter list is not rebuilt here.
     */
    private void applyFilterToScene(Scene sc, int filterIndex, VisualFilterConfig lookupconfig) {
        if (sc == null)
            return;

        List<MediaObject> mlist = sc.getAllMedia();
        if (mlist == null) {
            return;
        }
        int size = mlist.size();
        for (int i = 0; i < size; i++) {
            MediaObject mediaOb = mlist.get(i);
            Object t = mediaOb.getTag();
            if (t instanceof VideoOb) {
                IMediaParamImp param = ((VideoOb) t).getMediaParamImp();
                if (param != null) {
                    param.setFilterIndex(filterIndex);
                    param.setLookupConfig(lookupconfig);
                } else {
                    param = new IMediaParamImp(filterIndex, lookupconfig);
                    ((VideoOb) t).setMediaParamImp(param);
                }
            } else {
                VideoOb ve = new VideoOb(mediaOb);
                ve.setMediaParamImp(new IMediaParamImp(filterIndex, lookupconfig));
                mediaOb.setTag(ve);
            }
        }
    }

    /**
     * Gives targetScene the same kind of background as oldScene: a media background or, when there
     * is none, the background color. Reading arr.get(0) requires oldScene to have at least one
     * media whenever it has a background media.
     */
    private void copyBackground(Scene oldScene, Scene targetScene) {
        MediaObject bg = oldScene.getBackground();
        if (bg != null) {
            List<MediaObject> arr = oldScene.getAllMedia();
            // A background that shares the first media's path is rebuilt with the MediaObject
            // constructor and given its own copy of the filter list; any other background is
            // duplicated with copy(). A failure to build is printed and leaves targetScene's
            // background unchanged.
            if (isSameMediaPath(oldScene.getBackground(), arr.get(0))) {
                MediaObject backgroundMO = null;
                try {
                    backgroundMO = new MediaObject(oldScene.getBackground());
                    backgroundMO.changeFilterList(new ArrayList<>(oldScene.getBackground().getFilterList()));
                    targetScene.setBackground(backgroundMO);
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                targetScene.setBackground(oldScene.getBackground().copy());
            }
        } else {
            targetScene.setBackground(oldScene.getBackgroundColor());
        }
    }

    private boolean isSameMediaPath(MediaObject background, MediaObject fullScreenMedia) {
        // TextUtils.equals treats two null paths as equal, so two media without paths count as the
        // same; a null media on either side returns false.
        return background != null && fullScreenMedia != null && TextUtils.equals(background.getMediaPath(), fullScreenMedia.getMediaPath());
    }

    public int getIndex() {
        return index;
    }

    /**
     * Sums scene durations through TimeUtils.toMs. For every transition type other than the
     * excluded blink and null types, it subtracts the scene's transition length, capped at the
     * scene's own duration. For a scene of duration 3 with a transition of 1, the scene adds
     * toMs(3) - toMs(1); with a transition of 5, the cap makes it add zero.
     */
    public int getTotalDuration(final List<Scene> scenes) {
        int duration = 0;
        int size = scenes.size();
        for (int i = 0; i < size; i++) {
            Scene sc = scenes.get(i);
            Transition tran = sc.getTransition();
            if (tran != null) {
                TransitionType type = tran.getType();
                if (type != TransitionType.TRANSITION_BLINK_WHITE &&
                        type != TransitionType.TRANSITION_BLINK_WHITE &&
                        type != TransitionType.TRANSITION_NULL) {
                    float transtionTime = tran.getDuration();
                    if (sc.getDuration() < transtionTime) {
                        duration -= TimeUtils.toMs(sc.getDuration());
                    } else {
                        duration -= TimeUtils.toMs(transtionTime);
                    }
                }
            }
            duration += TimeUtils.toMs(sc.getDuration());
        }
        return duration;
    }

    /**
     * Walks the cumulative toMs durations and returns the first scene whose end lies beyond
     * currentTime. A time at or past the total gives the last index, and an empty list gives -1.
     * With toMs durations 2000 and 3000, time 2000 falls in scene 1 because the comparison is
     * strict.
     */
    public int findSceneIndexAt(List<Scene> scenes, int currentTime) {
        // 未找到时返回最后一个场景
        int indexT = scenes.size();
        int duration = 0;
        int size = scenes.size();
        for (int i = 0; i < size; i++) {
            Scene sc = scenes.get(i);
            duration += TimeUtils.toMs(sc.getDuration());
            if (currentTime < duration) {
                indexT = i;
                break;
            }
        }
        return Math.min(indexT, size - 1);
    }

    /**
     * Always returns a non-null IMediaParamImp attached to the media's VideoOb tag, creating the
     * tag or the parameter object on first use, so later calls return the same instance. A tag
     * that is not a VideoOb is replaced.
     */
    public IMediaParamImp getMediaParam(MediaObject mediaObject) {
        Object t = mediaObject.getTag();
        IMediaParamImp baseParam = null;
        if (t instanceof VideoOb) {
            baseParam = ((VideoOb) t).getMediaParamImp();
            if (baseParam == null) {
                baseParam = new IMediaParamImp();
                ((VideoOb) t).setMediaParamImp(baseParam);
            }
        } else {
            VideoOb ve = new VideoOb(mediaObject);
            baseParam = new IMediaParamImp();
            ve.setMediaParamImp(baseParam);
            mediaObject.setTag(ve);
        }
        return baseParam;
    }

    /**
     * Matches only exact float values, so 0.75f maps to 3:4, but 0.7501f falls through to the
     * localized original-proportion text.
     */
    public String getProportionText(Context context, float ratio) {
        String ratioString = "";
        if (ratio == 1f) {
            ratioString = "1:1";
        } else if (ratio == 3f / 4) {
            ratioString = "3:4";
        } else if (ratio == 4f / 3) {
            ratioString = "4:3";
        } else if (ratio == 16f / 9) {
            ratioString = "16:9";
        } else if (ratio == 9f / 16) {
            ratioString = "9:16";
        } else {
            ratioString = context.getString(R.string.proportion_original);
        }
        return ratioString;
    }

    /**
     * Returns a new list with lookup appended last and leaves filterList untouched. A null lookup
     * or an empty filterList yields just the other part, and when both are absent the list is
     * empty.
     */
    public List<VisualFilterConfig> appendFilter(VisualFilterConfig lookup, List<VisualFilterConfig> filterList) {
        List<VisualFilterConfig> list = new ArrayList<>();
        if (filterList != null && filterList.size() > 0) {
            list.addAll(filterList);
        }
        if (lookup != null) {
            list.add(lookup);
        }
        return list;
    }

    /**
     * For every scene except currentIndex, uses the scene's own first media as its blurred
     * background. The ExtSceneParam tag records the path and sets color to Integer.MIN_VALUE,
     * which copySceneParams treats as no solid color.
     */
    public void applyBlurBackgroundToOthers(final float bgBlur, final List<Scene> scenes, final int currentIndex, final VirtualVideo virtualVideo, int dstWidth, int dsrHeight) {
        int size = scenes.size();
        for (int i = 0; i < size; i++) {
            if (i == currentIndex) {
                continue;
            }
            Scene sc = scenes.get(i);
            MediaObject mediaOb = sc.getAllMedia().get(0);
            String mBgPath = mediaOb.getMediaPath();

            Object t = sc.getTag();
            ExtSceneParam param = null;
            if (t instanceof ExtSceneParam) {
                param = (ExtSceneParam) t;
            } else {
                param = new ExtSceneParam();
            }
            param.setColor(Integer.MIN_VALUE);
            param.setBgPath(mBgPath);
            sc.setTag(param);

            try {
                // The background copies the first media's trim and clip so it follows the same
                // footage, and TimeUtils.fitBlurBackground then adjusts it for the target size. If
                // construction fails, the error is printed and updateScene is skipped for that
                // scene, though its tag has already been changed.
                MediaObject bg = new MediaObject(mBgPath);
                bg.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO);
                bg.setTimeRange(mediaOb.getTrimStart(), mediaOb.getTrimEnd());
                bg.setClipRectF(mediaOb.getClipRectF());
                // 模糊滤镜
                bg.changeFilter(65548, bgBlur);
                TimeUtils.fitBlurBackground(mediaOb, bg, bgBlur, dstWidth, dsrHeight);
                sc.setBackground(bg);
                virtualVideo.updateScene(sc, false);
            } catch (InvalidArgumentException e1) {
                e1.printStackTrace();
            }

        }
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    /**
     * Sets a solid color background on every scene except currentIndex and records the color in
     * the scene's ExtSceneParam with the path cleared, so copySceneParams can later rebuild the
     * background from the color.
     */
    public void applyColorBackgroundToOthers(final int color, final List<Scene> scenes, final int currentIndex, final VirtualVideo virtualVideo) {
        int size = scenes.size();
        for (int i = 0; i < size; i++) {
            if (i == currentIndex) {
                continue;
            }
            Scene sc = scenes.get(i);
            sc.setBackground(color);

            Object t = sc.getTag();
            ExtSceneParam param = null;
            if (t instanceof ExtSceneParam) {
                param = (ExtSceneParam) t;
            } else {
                param = new ExtSceneParam();
            }
            param.setColor(color);
            param.setBgPath(null);
            sc.setTag(param);

            virtualVideo.updateScene(sc);
        }
    }

    /**
     * Carries a scene's settings over to targetScene, which must have at least one media whose tag
     * is a VideoOb. The cast below fails on any other tag type, and a null tag leads to a
     * NullPointerException.
     */
    public void copySceneParams(Context context, Scene oldScene, Scene targetScene) {
        Object t = oldScene.getTag();
        List<MediaObject> targetArray = targetScene.getAllMedia();
        MediaObject targetOb = targetArray.get(0);
        MediaObject targetBg = null;
        // Only an ExtSceneParam tag on oldScene carries background settings, and the new tag is a
        // fresh object so the two scenes do not share it. The background is chosen in order: blur
        // when bgBlur is not -1 and oldScene has a background media; otherwise a color unless it
        // is -1 or Integer.MIN_VALUE; otherwise the image at bgPath when that path is non-empty.
        if (t instanceof ExtSceneParam) {
            ExtSceneParam oldparam = (ExtSceneParam) t;
            ExtSceneParam param = new ExtSceneParam();
            param.setAngle(oldparam.getAngle());
            String bgPath = oldparam.getBgPath();
            int color = oldparam.getColor();
            float bgBlur = oldparam.getBgBlur();
            param.setBgPath(bgPath);
            param.setBgBlur(bgBlur);
            param.setColor(color);
            targetScene.setTag(param);

            MediaObject oldScBg = oldScene.getBackground();
            if (bgBlur != -1 && oldScBg != null) {// 背景模糊
                try {
                    // The blurred background is rebuilt from the target's own first media rather
                    // than copied from oldScene, so it matches the target's trim, clip, rotation
                    // and flip.
                    targetBg = new MediaObject(targetOb.getMediaPath());
                    targetBg.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO);
                    targetBg.setTimeRange(targetOb.getTrimStart(), targetOb.getTrimEnd());
                    targetBg.setClipRectF(targetOb.getClipRectF());
                    targetBg.setShowAngle(TimeUtils.normalizeAngle(targetOb.getShowAngle()));
                    targetBg.setFlipType(targetOb.getFlipType());
                    targetBg.changeFilter(65548, bgBlur);

                    targetScene.setBackground(targetBg);
                } catch (InvalidArgumentException e2) {
                    e2.printStackTrace();
                }

            } else if (color != -1 && color != Integer.MIN_VALUE) { // 选择的纯色
                targetScene.setBackground(color);
            } else if (!TextUtils.isEmpty(bgPath)) {// 背景图
                try {
                    targetBg = new MediaObject(context, bgPath);
                    targetBg.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
                    targetScene.setBackground(targetBg);
                } catch (InvalidArgumentException e2) {
                    e2.printStackTrace();
                }
            }
        }
        // The scene-level filter list is rebuilt from the target media's stored parameters
        // whenever they exist, whichever background branch was taken above.
        IMediaParamImp param = ((VideoOb) targetOb.getTag()).getMediaParamImp();
        if (param != null) {
            try {
                targetScene.changeFilterList(TimeUtils.buildFilterList(param));
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }

        // Animation groups of oldScene's first media are appended to the target's first media, and
        // any groups the target already had are kept.
        List<MediaObject> arr = oldScene.getAllMedia();
        MediaObject mediaObject = arr.get(0);
        if (mediaObject.getAnimGroupList() != null &&
                mediaObject.getAnimGroupList().size() > 0) {
            int size = mediaObject.getAnimGroupList().size();
            for (int j = 0; j < size; j++) {
                targetOb.addAnimationGroup(mediaObject.getAnimGroupList().get(j));
            }
        }
    }


    /*
    导出当前工程参数数据
     */
    @WorkerThread //lint检查,说明该方法只能在工作者线程中被调用
    public void exportDraft(Context context, ShortVideoInfoImp shortVideoInfo, int currDuration, List<Scene> sceneList, ExportConfiguration configuration, UIConfiguration uiConfiguration, ArrayList<EffectInfo> effectInfors, EditParams editParams, float proportion, int dstWidth, int dsrHeight){
        // A ShortVideoInfoImp held by VEAPI takes precedence over the argument, so the passed
        // object is filled only when VEAPI has none. The draft records Timeline's current state at
        // the cursor, so Timeline must hold the project being exported when this runs.
        ShortVideoInfoImp info = VEAPI.getInstance().getShortVideoInfo();
        if (info != null) {
            shortVideoInfo = info;
        }
        shortVideoInfo.setDuration(TimeUtils.toSeconds(currDuration));
        shortVideoInfo.setSceneList(sceneList);
        //字幕
        shortVideoInfo.setWordInfoList(Timeline.getInstance().getWordsAtCursor());
        // 设置声音
        shortVideoInfo.setAudioInfos(Timeline.getInstance().getAudiosAtCursor());
        shortVideoInfo.setSoundInfos(Timeline.getInstance().getSoundsAtCursor());
        shortVideoInfo.setMusicInfos(Timeline.getInstance().getSecondarySoundsAtCursor());
        //贴纸
        shortVideoInfo.setStickerList(Timeline.getInstance().getStickersAtCursor());
        shortVideoInfo.setMOInfos(Timeline.getInstance().getMoInfosAtCursor());
        // 导出设置
        shortVideoInfo.setExportConfiguration(configuration);
        // 设置UI界面参数
        shortVideoInfo.setUIConfiguration(uiConfiguration);
        // 特效
        shortVideoInfo.setEffectInfos(effectInfors);
        shortVideoInfo.setSoundEffectId(editParams.getSoundEffectId());
        // 是否缩小
        shortVideoInfo.setZoomOut(editParams.isZoomOut());
        // 是否显示背景画布
        shortVideoInfo.enableBackground(editParams.isBackgroundEnabled());
        // 音乐
        shortVideoInfo.setMusic(editParams.isRemoveMvMusic(), editParams.getFactor(), editParams.getMusicFactor(), editParams.getMvFactor(),
                Timeline.getInstance().getMusic(), editParams.isMediaMute());
        shortVideoInfo.setProportion(proportion);
        shortVideoInfo.setFilterGroupId(editParams.getFilterSortId());
        shortVideoInfo.setFilter(editParams.getFilterIndex(),
                editParams.getLookupConfig());

        shortVideoInfo.setMV(editParams.getMvId(), editParams.getMvUrl());
        //合成
        shortVideoInfo.setCollageInfos(Timeline.getInstance().getCollagesAtCursor());
        //绘图数据
        shortVideoInfo.setGraffitiList(editParams.getGraffitiList());
        shortVideoInfo.setMusicPitch(editParams.getMusicPitch());
        shortVideoInfo.setCoverCaption(editParams.getCoverCaption());
        shortVideoInfo.setWatermark(editParams.getWatermark());

        // moveToDraft runs before the cover is chosen, so the cover path below is built from the
        // base path as it stands after that call.
        shortVideoInfo.moveToDraft();
        //生成封面
        if (shortVideoInfo.getCoverCaption() != null) {
            shortVideoInfo.setCover(shortVideoInfo.getCoverCaption().getPath());
        } else {
            // Without a cover caption, the path is recorded at once while the image is rendered on
            // a pool thread. The render uses a copy of the scenes without effects or transitions,
            // which is released after saving, so the database sync below can run before the file
            // exists.
            final String coverPath = StoragePaths.newFilePath(shortVideoInfo.getBasePath(), "cover", "jpg");
            shortVideoInfo.setCover(coverPath);
            ThreadPoolUtils.executeEx(new Runnable() {
                @Override
                public void run() {
                    VirtualVideo video = buildVirtualVideo(sceneList);
                    TimeUtils.saveCover(context.getApplicationContext(), video, dstWidth, dsrHeight, configuration.getVideoMinSide(), coverPath);
                    video.release();
                }
            });
        }
        shortVideoInfo.setBgColor(editParams.getBgColor());
        VEAPI.getInstance().syncToDB(context, shortVideoInfo);
    }

    /*
    恢复导出草稿数据
     */
    public void restoreFromDraft(Context context, ShortVideoInfoImp shortVideoInfo, List<Scene> m_sceneArray, EditParams editParams) {
        // Replaces the contents of the caller's scene list with the draft's scenes, leaving it
        // empty when the draft has none, then refills Timeline and editParams from the same draft.
        List<Scene> sceneList = shortVideoInfo.getSceneList();
        m_sceneArray.clear();
        if (sceneList != null && sceneList.size() > 0) {
            m_sceneArray.addAll(sceneList);
        }
        Timeline.getInstance().setAudios(shortVideoInfo.getAudioInfos());
        Timeline.getInstance().setWords(shortVideoInfo.getWordInfoList());
        Timeline.getInstance().setStickers(shortVideoInfo.getStickerList());
        Timeline.getInstance().setMoInfos(shortVideoInfo.getMOInfos());
        Timeline.getInstance().setMusic(shortVideoInfo.getMusic());
        Timeline.getInstance().setSounds(shortVideoInfo.getSoundInfos());
        Timeline.getInstance().setSecondarySounds(shortVideoInfo.getMusicInfos());
        Timeline.getInstance().setCollages(shortVideoInfo.getCollageInfos());
        editParams.restoreFrom(shortVideoInfo);

        int size = m_sceneArray.size();
        for (int i = 0; i < size; i++) {
            Scene sc = m_sceneArray.get(i);
            Transition tran = sc.getTransition();
            if (tran != null) {
                //恢复转场的滤镜id
                Object t = tran.getTag();
                if (t instanceof String) {
                    String tranUrl = (String) t;
                    int filterid = FilterManager.getInstance().getFilterId(tranUrl);
                    if (filterid == -1) {
                        if (tranUrl.toLowerCase().startsWith("asset".toLowerCase())) {
                            AssetInfo info = new AssetInfo("json", null, "transition", tranUrl, 0L);
                            tran.setFilterId(FilterManager.getInstance().loadTransition(context, info).getFilterId());
                        }
                    } else {
                        tran.setFilterId(filterid);
                    }
                } else if (t instanceof TransitionTagInfo) {
                    TransitionTagInfo info = (TransitionTagInfo) t;
                    String tranUrl = info.getUrl();
                    int filterid = FilterManager.getInstance().getFilterId(tranUrl);
                    if (filterid == -1) {
                        if (tranUrl.toLowerCase().startsWith("asset".toLowerCase())) {
                            AssetInfo assetInfo = new AssetInfo("json", null, "transition", tranUrl, 0L);
                            tran.setFilterId(FilterManager.getInstance().loadTransition(context, assetInfo).getFilterId());
                        }
                    } else {
                        tran.setFilterId(filterid);
                    }
                }
            }
        }
    }

    /**
     * Applies one background image to every scene except currentIndex, recording the path and the
     * Integer.MIN_VALUE color in the ExtSceneParam tag; an empty path clears the media background
     * instead. If the image cannot be loaded, the tag is still updated and the scene is refreshed
     * with its previous background.
     */
    public void applyBackgroundPath(Context mContext, String bgPath, List<Scene> scenes, int currentIndex, VirtualVideo virtualVideo) {
        int size = scenes.size();
        for (int i = 0; i < size; i++) {
            if (i == currentIndex) {
                continue;
            }
            Scene sc = scenes.get(i);

            Object t = sc.getTag();
            ExtSceneParam param = null;
            if (t instanceof ExtSceneParam) {
                param = (ExtSceneParam) t;
            } else {
                param = new ExtSceneParam();
            }
            param.setColor(Integer.MIN_VALUE);
            param.setBgPath(bgPath);
            sc.setTag(param);

            if (TextUtils.isEmpty(bgPath)) {
                sc.setBackground((MediaObject) null);
            } else {
                try {
                    sc.setBackground(new MediaObject(mContext, bgPath));
                } catch (InvalidArgumentException e1) {
                    e1.printStackTrace();
                }
            }
            virtualVideo.updateScene(sc, false);
        }
    }

    /**
     * 导入的素材初始化扩展参数
     */
    public void initVideoTag(MediaObject obj, int i, ExtPicInfo imgPath) {
        // Only untagged media get a VideoOb, so a tag from a restored draft or an earlier call is
        // kept. The six position arguments alternate trim start and trim end: for trim 1..4 they
        // are 1, 4, 1, 4, 1, 4, followed by i, imgPath and 0.
        if (obj.getTag() == null) {
            float currentPosition = obj.getTrimStart();
            float leftCurrentPosition = obj.getTrimEnd();
            float u3dMax = obj.getTrimStart();
            float u3dMin = obj.getTrimEnd();
            float marginStart = obj.getTrimStart();
            float marginEnd = obj.getTrimEnd();
            obj.setTag(new VideoOb(currentPosition, leftCurrentPosition, u3dMax, u3dMin, marginStart, marginEnd, i, imgPath, 0));
        }
    }

    public void setLookupFilter(MediaObject music, VisualFilterConfig lookupFilter) {
        // Stores the lookup in the media's parameters, creating them if needed, then replaces the
        // media's filter list with one built from those parameters by TimeUtils.buildFilterList.
        IMediaParamImp baseParam = getMediaParam(music);
        baseParam.setLookupConfig(lookupFilter);
        try {
            music.changeFilterList(TimeUtils.buildFilterList(baseParam));
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    public void splitScene(Scene sc, float seekDuration, final int index, List<Scene> arr) {
        // The copy is taken before sc is changed, so newSc starts from the untrimmed media, and
        // the transition is cleared on sc, the first part. Only the first media of each scene is
        // trimmed: for trim 2..10 and seekDuration 3, sc keeps 2..5 and newSc keeps 5..10.
        Scene newSc = sc.copy();
        MediaObject ob = sc.getAllMedia().get(0);
        sc.setTransition(null);
        ob.setTimeRange(ob.getTrimStart(), ob.getTrimStart() + seekDuration);

        MediaObject obNew = newSc.getAllMedia().get(0);
        // The trim is in source time, whatever the speed.
        obNew.setTimeRange(obNew.getTrimStart() + seekDuration, obNew.getTrimEnd());
        // A background with the same path as the media is copied and trimmed to the second part's
        // range so it stays in step with it. Any other background is copied as is, and without one
        // the background color is copied. sc's own background keeps its old range.
        MediaObject newBg = sc.getBackground();
        if (newBg != null) {
            MediaObject fullScreenMedia = sc.getAllMedia().get(0);
            if (isSameMediaPath(fullScreenMedia, newBg)) {
                MediaObject backgroundMO = null;
                backgroundMO = newBg.copy();
                backgroundMO.setTimeRange(obNew.getTrimStart(), obNew.getTrimEnd());
                newSc.setBackground(backgroundMO);
            } else {
                newSc.setBackground(newBg.copy());
            }
        } else {
            newSc.setBackground(sc.getBackgroundColor());
        }
        // sc is set back at index, which must be its position in arr, and the second part goes
        // right after it.
        arr.set(index, sc);
        arr.add(index + 1, newSc);
    }

    /**
     * A non-null sc limits the change to that one scene; otherwise every scene in the list is
     * updated, and a null list does nothing.
     */
    public void applyFilterToScenes(Scene sc, List<Scene> scenes, int filterIndex, VisualFilterConfig baseParam) {
        if (sc != null) {
            applyFilterToScene(sc, filterIndex, baseParam);
        } else {
            if (scenes != null) {
                for (Scene scene : scenes) {
                    applyFilterToScene(scene, filterIndex, baseParam);
                }
            }
        }
    }

    /**
     * Each scene gets its own copy of beauty, so later changes to one scene's settings do not
     * reach the others. Only the first media of each scene is changed, and it is skipped when its
     * tag is not a VideoOb or has no parameters.
     */
    public void applyBeauty(List<Scene> scenes, VisualFilterConfig.SkinBeauty beauty) {
        int size = scenes.size();
        for (int i = 0; i < size; i++) {
            Scene sc = scenes.get(i);
            MediaObject mediaOb = sc.getAllMedia().get(0);
            VisualFilterConfig.SkinBeauty beautyCopy = beauty.copy();
            Object t = mediaOb.getTag();
            if (t instanceof VideoOb) {
                try {
                    IMediaParamImp param = ((VideoOb) t).getMediaParamImp();
                    if (param == null) {
                        continue;
                    }
                    // The first existing beauty filter is removed before the new one is appended,
                    // so a repeated call replaces the previous one instead of adding another.
                    // appendFilter returns a new list for changeFilterList.
                    List<VisualFilterConfig> filteres = mediaOb.getFilterList();
                    // 美颜滤镜
                    VisualFilterConfig temp = findFilterById(filteres, 65549);
                    if (temp != null) {
                        filteres.remove(temp);
                    }
                    mediaOb.changeFilterList(appendFilter(beautyCopy, filteres));
                    param.setBeauty(beautyCopy);
                } catch (InvalidArgumentException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    /**
     * 设置图片动画
     */
    public void setImageAnimation(List<Scene> m_sceneArray, boolean flag) {
        // For every media of every scene, sets keep-aspect-ratio fit and hides the background
        // canvas; flag true keeps the default image animation and false clears it.
        for (Scene sc : m_sceneArray) {
            List<MediaObject> mArray = sc.getAllMedia();
            for (MediaObject mediaobj : mArray) {
                mediaobj.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO);
                //关闭背景画布
                mediaobj.setBackgroundVisiable(false);
                //图片动画开关
                mediaobj.setClearImageDefaultAnimation(!flag);
            }
        }
    }

    /**
     * Finds the scene containing curTime by summing durations in the same units as curTime,
     * inserts a full-screen effect scene there and returns true. It returns false when curTime is
     * at or past the end or the list is empty. A failed effect creation still returns true.
     */
    public boolean insertTransitionAt(List<Scene> scenes, float curTime, ThumbNailLineGrop mThumbNailLineLayout, int sceneIndex,EffectData effectData, String filePath) {
        int size = scenes.size();
        float totalDuration = 0;
        for (int i = 0; i < size; i++) {
            Scene sc = scenes.get(i);
            totalDuration += sc.getDuration();
            if (curTime < totalDuration) {
                // 根据总时长与当前时长差值确定是否拆分场景
                float duration = curTime + sc.getDuration() - totalDuration;
                if (duration <= splitThreshold || sc.getDuration() - duration <= splitThreshold) {
                    // 靠近场景边界，不拆分
                    try {
                        // 全屏特效场景
                        Scene effectScene = VirtualVideo.createScene();
                        MediaObject media = new MediaObject(filePath);
                        media.setIntrinsicDuration(effectData.getDuration());
                        EffectInfo info = new EffectInfo(effectData.getFilterId());
                        info.setTag(new EffectsTag(effectData.getName(), effectData.getEffectType(), effectData.getEffectId(), TimeUtils.nextId()));
                        ArrayList<EffectInfo> effectInfors = new ArrayList<>();
                        effectInfors.add(info);
                        media.setEffectInfos(effectInfors);
                        media.setClearImageDefaultAnimation(true);
                        effectScene.addMedia(media);
                        // 判断是否靠近场景末尾
                        if (sc.getDuration() - duration <= splitThreshold) {
                            scenes.add(i + 1, effectScene);
                            // 增加全屏特效场景的缩略图
                            mThumbNailLineLayout.addScene(i + 1, effectScene);
                        } else {
                            scenes.add(i, effectScene);
                            // 增加全屏特效场景的缩略图
                            mThumbNailLineLayout.addScene(i, effectScene);
                        }
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                    }
                } else {
                    // 分割场景并插入全屏特效
                    splitSceneWithEffect(sc, duration, sceneIndex, scenes, i, effectData, filePath);
                }
                return true;
            }
        }
        return false;
    }


    /**
     * 场景的时间区域。
     *
     * @param sceneIndex 场景index
     * @return 场景的时间区域
     */
    public int[] getSceneRange(final int sceneIndex, List<Scene> m_sceneArray) {
        // Returns the scene's start and end in toMs units, clamping the index into the list so
        // out-of-range indices give the first or last scene. The list must not be empty, because
        // get(index) is always reached.
        int index = Math.max(0,Math.min(sceneIndex, m_sceneArray.size() - 1));
        int duration = 0;
        for (int i = 0; i < index; i++) {
            Scene sc = m_sceneArray.get(i);
            duration += TimeUtils.toMs(sc.getDuration());
        }
        int durationNow = TimeUtils.toMs(m_sceneArray.get(index).getDuration());
        int res[] = {
                duration,
                duration + durationNow,
        };
        return res;
    }

    /**
     * 场景的开始时间。
     *
     * @param m_sceneArray 场景集合
     * @param sceneIndex   场景index
     * @return 场景的开始时间
     */
    public int getSceneStartTime(List<Scene> m_sceneArray, final int sceneIndex) {
        // Clamps only from above: an index past the end gives the last scene's start, and a
        // negative index gives 0 because the loop does not run.
        int index = Math.min(sceneIndex, m_sceneArray.size() - 1);
        int duration = 0;
        for (int i = 0; i < index; i++) {
            Scene sc = m_sceneArray.get(i);
            duration += TimeUtils.toMs(sc.getDuration());
        }
        return duration;
    }


    /*
    构建不含特效与转场的VirtualVideo
    */
    public VirtualVideo buildVirtualVideo(List<Scene> scenes) {
        // Builds a separate VirtualVideo from copies of the scenes with every media's effects and
        // each transition removed, as used for cover rendering in exportDraft. The caller owns it
        // and must call release.
        VirtualVideo mVirtualVideo = new VirtualVideo();
        for (Scene sc : scenes) {
            Scene temp = sc.copy();
            List<MediaObject> mediaObjectArrayList = temp.getAllMedia();
            int size = mediaObjectArrayList.size();
            for (int j = 0; j < size; j++) {
                mediaObjectArrayList.get(j).setEffectInfos(null);
            }
            temp.setTransition(null);
            mVirtualVideo.addScene(temp);
        }
        return mVirtualVideo;
    }


    /**
     * 根据id 查找滤镜
     *
     * @param stickerList 滤镜集合
     * @param id          滤镜id
     * @return 滤镜
     */
    public VisualFilterConfig findFilterById(List<VisualFilterConfig> stickerList, int id) {
        // Returns the first filter whose id matches, or null for a null or empty list or when
        // nothing matches.
        if (stickerList != null && stickerList.size() != 0) {
            for (VisualFilterConfig vf : stickerList) {
                if (id == vf.getId()) {
                    return vf;
                }
            }
        }
        return null;
    }


    /**
     * Builds timeline entries for full-screen effects from each scene's first media, placing each
     * entry over its scene's span on a running total of raw durations. Unlike getTotalDuration, it
     * does not subtract transitions. With scene durations 2 and 3 and a full-screen effect on the
     * second scene, the entry covers 2 to 5.
     */
    public ArrayList<EffectInfo> collectEffects(List<Scene> scenes) {
        float totalDuration = 0;
        ArrayList<EffectInfo> list = new ArrayList<>();
        for (Scene sc : scenes) {
            List<MediaObject> mediaObjectArrayList = sc.getAllMedia();
            MediaObject media = mediaObjectArrayList.get(0);
            ArrayList<EffectInfo> effectInfos = media.getEffectInfos();
            if (effectInfos != null && effectInfos.size() > 0) {
                for (EffectInfo info : effectInfos) {
                    Object t = info.getTag();
                    if (t instanceof EffectsTag) {
                        EffectsTag tag = (EffectsTag) t;
                        if (EffectsDataAdapter.isFullScreenEffect(tag.getEffectType())) {
                            // A new EffectInfo is built rather than reusing the media's own, so
                            // only the new one gets a timeline range; it shares the original's tag
                            // object.
                            EffectInfo effectInfo = new EffectInfo(info.getFilterId());
                            effectInfo.setTag(info.getTag());
                            effectInfo.setEffectType(info.getEffectType());
                            effectInfo.setTimelineRange(totalDuration, totalDuration + sc.getDuration());
                            list.add(effectInfo);
                        }
                    }
                }
            }
            totalDuration += sc.getDuration();
        }
        return list;
    }
}
