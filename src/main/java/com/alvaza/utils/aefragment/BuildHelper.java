/*
 * Turns the draw controller's scenes into a list of timed render groups for the editor. build
 * walks the scenes in order and buildScene lays out one scene's media. buildMedia builds each
 * media object through MediaBuilder or ImageObjectBuilder and puts the result either in its own
 * group or in a flat render list. Times are passed down as a running start, so each scene's
 * returned end time becomes the next scene's start. Building also appends audio clips to the
 * shared audio list and video objects with sound to the video list. The constructor resets each
 * media object's build state, and buildScene marks each object finished once it is built.
 */
package com.alvaza.utils.aefragment;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.Clip;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AnimationGroup;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.PermutationMode;
import com.alvaza.models.Scene;
import com.alvaza.models.internal.EffectResourceImpl;
import com.alvaza.models.internal.FragTimeLineInfo;
import com.alvaza.models.internal.MusicReverbConfig;
import com.alvaza.utils.Log;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.aefragment.result.GroupBuildResult;

import java.util.ArrayList;
import java.util.List;

public class BuildHelper {
    public static final int STEP_MS = MiscUtils.s2ms(0.05f);
    private final String tag = "BuildHelper";
    private Context context;
    /**
     * Output size: every scene and object rectangle starts as the full width and height, and
     * fitRect only narrows a scene rectangle when its ratio differs from aspectRatio.
     */
    private EnhanceVideoEditor.OutputSize editorSize;
    private float aspectRatio;
    /**
     * Passed on to MiscUtils.fixClipRect only when aspectRatio is also not -1.0f.
     */
    private boolean keepRatio;
    /**
     * When non-zero, build stops starting new scenes once the accumulated scene duration reaches
     * it; it is also handed to every MediaBuilder call.
     */
    private int durationLimit;

    /**
     * Shared with the draw controller: it is passed to every video build, and buildImageGroup
     * appends unmuted video objects that have sound to it.
     */
    private List<VideoObject> videoObjects;
    private MusicReverbConfig reverbConfig;
    /**
     * Caller-owned list; buildMedia appends the audio clip of each unmuted animated video here.
     */
    private List<AudioObject> audioObjects;
    private List<Scene> scenes;
    /**
     * Only asked whether the first scene's fragment length comes from its source duration or from
     * its end time.
     */
    private AEFragmentTimelinePreparer preparer;
    private List<EffectResourceImpl> effectResources;

    /**
     * Captures the output settings and the controller's lists, then resets the build state of
     * every media object in every scene. Null scene or media lists are skipped here.
     */
    public BuildHelper(Context context,
                       EnhanceVideoEditor.OutputSize editorSize,
                       float aspectRatio,
                       boolean keepRatio,
                       int durationLimit,
                       List<AudioObject> audios,
                       AEFragmentTimelinePreparer preparer,
                       List<EffectResourceImpl> effectResources,
                       EditorDrawController drawController) {
        this.context = context;
        this.editorSize = editorSize;
        this.aspectRatio = aspectRatio;
        this.keepRatio = keepRatio;
        this.durationLimit = durationLimit;

        videoObjects = drawController.getVideoObjects();
        reverbConfig = drawController.getMusicReverbConfig();
        audioObjects = audios;
        scenes = drawController.getScenes();
        this.preparer = preparer;
        this.effectResources = effectResources;

        if (scenes != null) {
            for (Scene scene : scenes) {
                List<MediaObject> mediaObjects = scene.getAllMedia();
                if (mediaObjects != null) {
                    for (MediaObject mediaObject : mediaObjects) {
                        mediaObject.getInternalObj().resetBuild();
                    }
                }
            }
        }
    }

    /**
     * Builds one media object and returns its duration. buildScene passes its own renders list as
     * groups, its onceTime list as renders and its output list as onceTime. As a result,
     * per-object groups collect in the scene's renders and flat renders collect in the scene's
     * onceTime. The object's timeline is set to startTime..endTime, where endTime is startTime +
     * duration in LINEAR_MODE and equals startTime otherwise.
     */
    private int buildMedia(MediaObject obj, int startTime,
                           boolean isSeparate, PermutationMode permutationMode, int sceneLoop,
                           boolean isPreview, Rect sceneRect, List<VisualM> groups, int sceneCurDuration, List<VisualM> renders,
                           int sceneStart, List<VisualM> onceTime) {
        obj.getInternalObj().setTimelineOffset(0);
        boolean isReverse = false;
        boolean isSimpleAnim = true;
        List<AnimationGroup> animationGroups = obj.getAnimGroupList();
        // Any non-empty animation group list switches from the simple path to per-group animation
        // builds.
        if (animationGroups != null && animationGroups.size() != 0) {
            isSimpleAnim = false;
        }

        // several animation groups always get a group of their own
        boolean groupSeparate = isSeparate;
        if (!isSimpleAnim && animationGroups.size() > 1) {
            groupSeparate = true;
        }
        ArrayList<EffectInfo> effectInfos = obj.getEffectInfos();

        List<VisualM> reverseList = null;
        if (effectInfos != null && effectInfos.size() > 0) {
            // any effect forces a plain, non-separate build
            reverseList = new ArrayList<>();
            isSimpleAnim = true;
            isSeparate = false;
            // Looks for an effect type whose ordinal lies between SLOW and REVERSE inclusive; null
            // types are skipped and one match is enough to route the build through reverseList.
            int size = effectInfos.size();
            for (int i = 0; i < size; i++) {
                EffectType effectType = effectInfos.get(i).getEffectType();
                if (null == effectType) {
                    continue;
                }
                int ordinal = effectType.ordinal();
                if (ordinal >= EffectType.SLOW.ordinal()
                        && ordinal <= EffectType.REVERSE.ordinal()) {
                    isReverse = true;
                    break;
                }
            }
        }
        // Unlike sceneRect, which a combination scene may have fitted, the object rectangle is
        // always the full output size.
        Rect objRect = new Rect(0, 0, editorSize.width, editorSize.height);
        int duration = 0;
        int endTime;
        // Linear separate builds take this path for every media type. The object becomes one image
        // object inside its own MGroup, and duration is the group's timeline end, which
        // buildImageGroup set from the object's duration.
        if (permutationMode == PermutationMode.LINEAR_MODE && isSeparate) {
            MGroup group = new MGroup();
            GroupBuildResult groupInfo = buildImageGroup(isPreview, obj, sceneRect, objRect, group, videoObjects);
            duration = group.getTimelineEnd();
            if (permutationMode == PermutationMode.LINEAR_MODE) {
                endTime = startTime + duration;
            } else {
                endTime = startTime;
            }
            // The angle flag is passed only when the internal object has not applied the angle
            // yet; in that case buildImageGroup already put the angle on the group.
            MediaGroupHelper.applyToGroup(obj, duration, group, groupInfo.getContent(), !obj.getInternalObj().isAngleApplied());
            // An incomplete build result gets GroupFallback applied to the same group before the
            // group is recorded.
            if (!groupInfo.isComplete()) {
                GroupFallback.apply(obj, group);
            }
            // Preview builds leave the internal object untouched; only a final build records the
            // group, its completeness and the grouped flag.
            if (!isPreview) {
                obj.getInternalObj().setGroupComplete(groupInfo.isComplete());
                obj.getInternalObj().setGroup(group);
                obj.getInternalObj().setGrouped(true);
            }
            groups.add(group);
        } else if (obj.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
            if (isSimpleAnim) {
                if (isSeparate) {
                    // A separate image gets its own render list, which addGroup wraps later. In
                    // LINEAR_MODE the running scene time grows by the duration, so addGroup can
                    // end the group there: 0 plus 3000 places it at 0..3000.
                    ArrayList<VisualM> message = new ArrayList<>();
                    com.alvaza.models.internal.result.MediaBuildResult media = MediaBuilder.buildImage(
                            context, message,
                            permutationMode, obj, startTime, durationLimit,
                            sceneLoop, true, isPreview, sceneRect, objRect, sceneCurDuration);
                    duration = media.getDuration();
                    if (permutationMode == PermutationMode.LINEAR_MODE) {
                        sceneCurDuration = sceneCurDuration + duration;
                        endTime = startTime + duration;
                    } else {
                        endTime = startTime;
                    }
                    addGroup(true, isSeparate, isSeparate ? groups : onceTime, message, endTime, sceneCurDuration, obj, permutationMode, duration, media.getClipRect());
                } else {
                    // With a speed effect the render goes into reverseList, so the speed helpers
                    // at the end of this method can act on it before it joins renders. A simple
                    // animation, if any, is applied to the last render the builder added.
                    if (isReverse) {
                        duration = MediaBuilder.buildImage(
                                context, reverseList, permutationMode, obj, startTime, durationLimit,
                                sceneLoop, false, isPreview, sceneRect, objRect, sceneCurDuration).getDuration();
                        if (obj.hasSimpleAnimation()) {
                            if (reverseList.size() > 0) {
                                applySimpleAnimation(obj, reverseList.get(reverseList.size() - 1));
                            }
                        }
                    } else {
                        duration = MediaBuilder.buildImage(context, renders,
                                permutationMode, obj, startTime, durationLimit,
                                sceneLoop, false, isPreview, sceneRect, objRect, sceneCurDuration).getDuration();
                        if (obj.hasSimpleAnimation()) {
                            if (renders.size() > 0) {
                                applySimpleAnimation(obj, renders.get(renders.size() - 1));
                            }
                        }
                    }
                    if (permutationMode == PermutationMode.LINEAR_MODE) {
                        endTime = startTime + duration;
                    } else {
                        endTime = startTime;
                    }
                }
            } else {
                // Each valid animation group is built in turn, and duration keeps the longest
                // result rather than the sum: groups of 2000 and 3500 give 3500.
                int size = animationGroups.size();
                ArrayList<VisualM> message = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    AnimationGroup animationGroup = animationGroups
                            .get(i);
                    if (animationGroup.isValid()) {
                        int ratio;
                        // The first animation object decides the builder for the whole group, so
                        // the object list must not be empty; the rectangle-based builder is used
                        // when it is shown by RectF.
                        AnimationObject object = animationGroup.getAnimationObjectList().get(0);
                        if (!object.isShowByRectF()) {
                            ratio = MediaBuilder.buildImageAnimation(
                                    isPreview, isSeparate ? message : renders, permutationMode,
                                    obj, animationGroup, durationLimit,
                                    sceneLoop, isSeparate, startTime, sceneCurDuration, sceneRect);
                        } else {
                            ratio = MediaBuilder.buildImageAnimationByRect(
                                    isPreview, isSeparate ? message : renders, permutationMode,
                                    obj, animationGroup,
                                    isSeparate, sceneCurDuration, sceneRect);
                        }
                        duration = Math.max(duration, ratio);
                    }
                }
                if (permutationMode == PermutationMode.LINEAR_MODE) {
                    sceneCurDuration = sceneCurDuration + duration;
                    endTime = startTime + duration;
                } else {
                    endTime = startTime;
                }
                // groupSeparate picks addGroup's timeline rule; with isSeparate false, addGroup
                // adds nothing, because the builds already sit in renders.
                addGroup(groupSeparate, isSeparate, groups, message, endTime, sceneCurDuration, obj, permutationMode, duration, null);
            }
        } else if (!isSimpleAnim) {
            int ratio;
            int size = animationGroups.size();
            reverseList = new ArrayList<>();
            // Holds the mute flag: audio is only extracted when the object is not muted.
            boolean isMusic = obj.isAudioMute();
            for (int i = 0; i < size; i++) {
                AnimationGroup animationGroup = animationGroups
                        .get(i);
                if (animationGroup.isValid()) {
                    ratio = 0;
                    AnimationObject object = animationGroup.getAnimationObjectList().get(0);
                    if (!object.isShowByRectF()) {
                        ratio = MediaBuilder.buildVideoAnimation(
                                isPreview, isSeparate ? reverseList : renders,
                                videoObjects, permutationMode, obj, animationGroup,
                                startTime, durationLimit, sceneLoop, isSeparate, sceneCurDuration, sceneRect);
                    } else {
                        ratio = MediaBuilder.buildVideoAnimationByRect(
                                isPreview, isSeparate ? reverseList : renders,
                                videoObjects, permutationMode, obj, animationGroup,
                                isSeparate, sceneCurDuration, sceneRect);
                    }
                    duration = Math.max(duration, ratio);
                }
            }
            if (!isMusic) {
                AudioObject audioObject = null;
                // An explicit from<to range places the audio at those offsets from sceneStart;
                // otherwise the audio follows the built duration. Example: sceneStart 4000,
                // sceneCurDuration 0 and duration 2500 give 4000..6500.
                if (obj.getTimelineFrom() < obj.getTimelineTo()) {
                    audioObject = createAudio(obj,
                            sceneStart + MiscUtils.s2ms(obj.getTimelineFrom()), sceneStart + MiscUtils.s2ms(obj.getTimelineTo()));
                } else {
                    audioObject = createAudio(obj, sceneStart + sceneCurDuration, sceneStart + sceneCurDuration
                            + duration);
                }
                if (audioObject != null) {
                    audioObjects.add(audioObject);
                }
            }
            if (permutationMode == PermutationMode.LINEAR_MODE) {
                sceneCurDuration = sceneCurDuration + duration;
                endTime = startTime + duration;
            } else {
                endTime = startTime;
            }
            addGroup(groupSeparate, isSeparate, groups,
                    reverseList, endTime, sceneCurDuration, obj, permutationMode, duration, null);

        } else {
            // Plain video: a separate build gets its own list and group, and a non-separate build
            // goes to reverseList when a speed effect is present, otherwise straight to renders.
            if (isSeparate) {
                ArrayList<VisualM> message = new ArrayList<>();
                com.alvaza.models.internal.result.MediaBuildResult media = MediaBuilder.buildVideo(
                        context, message, videoObjects,
                        permutationMode, obj, startTime, durationLimit,
                        sceneLoop, true, isPreview, sceneCurDuration, sceneRect, objRect, reverbConfig);
                duration = media.getDuration();
                addGroup(groupSeparate, isSeparate, isSeparate ? groups : onceTime, message, startTime, sceneCurDuration, obj, permutationMode, duration, media.getClipRect());
            } else if (isReverse) {
                duration = MediaBuilder.buildVideo(
                        context, reverseList, videoObjects,
                        permutationMode, obj, startTime, durationLimit,
                        sceneLoop, false, isPreview, sceneCurDuration, sceneRect, objRect, reverbConfig)
                        .getDuration();
                if (obj.hasSimpleAnimation()) {
                    if (reverseList.size() > 0) {
                        applySimpleAnimation(obj, reverseList.get(reverseList.size() - 1));
                    }
                }
            } else {
                duration = MediaBuilder.buildVideo(
                        context, renders, videoObjects,
                        permutationMode, obj, startTime, durationLimit,
                        sceneLoop, false, isPreview, sceneCurDuration, sceneRect, objRect, reverbConfig)
                        .getDuration();
                if (obj.hasSimpleAnimation()) {
                    if (renders.size() > 0) {
                        applySimpleAnimation(obj, renders.get(renders.size() - 1));
                    }
                }
            }
            if (permutationMode == PermutationMode.LINEAR_MODE) {
                endTime = startTime + duration;
            } else {
                endTime = startTime;
            }
        }
        // Converted back with MiscUtils.ms2s; in COMBINATION_MODE start and end are equal, because
        // endTime was left at startTime.
        obj.getInternalObj().setTimeline(MiscUtils.ms2s(startTime), MiscUtils.ms2s(endTime));

        // Each effect param in the SLOW..REVERSE range is applied to reverseList. Only afterwards
        // are those renders appended to renders, so the speed changes are in place before the
        // scene receives them.
        if (isReverse) {
            List<EffectResourceImpl> effects = obj.getInternalObj().getEffectParams();
            if (effects != null) {
                int size = effects.size();
                if (size > 0) {
                    // The + 0.0f makes the division floating point: a 1280x720 scene gives about
                    // 1.778.
                    float sceneAspectRatio = sceneRect.width() / (sceneRect.height() + 0.0f);
                    for (int i = 0; i < size; i++) {
                        EffectResourceImpl effectParam = effects.get(i);
                        int ordinal = effectParam.getEffectType().ordinal();
                        if (ordinal >= EffectType.SLOW.ordinal()
                                && ordinal <= EffectType.REVERSE.ordinal()) {
                            SpeedEffectHelper.apply(obj, sceneAspectRatio, effectParam, reverseList, effectParam.getExtraArgs());
                        }
                    }
                }
            }
            renders.addAll(reverseList);
        }
        return duration;
    }

    /**
     * Creates a clip from the media path and returns it only if it is an AudioObject, otherwise
     * null. Trim and timeline are always set. Audio settings, mix, speed, speed curve and volume
     * 100 are applied only when the timeline has a positive length or both ends are zero; any
     * other range is still returned, but without them.
     */
    private AudioObject createAudio(MediaObject obj, int timelineFrom, int timelineTo) {
        Clip audioObject = EnhanceVideoEditor.createClip(null, obj.getMediaPath(), true);
        if (audioObject instanceof AudioObject) {
            AudioObject src = (AudioObject) audioObject;
            src.setTrim(MiscUtils.s2ms(obj.getTrimStart()), MiscUtils.s2ms(obj.getTrimEnd()));
            src.setTimeline(timelineFrom, timelineTo);
            if (src.getTimelineStart() < src.getTimelineEnd()
                    || (src.getTimelineEnd() == src.getTimelineStart() && src.getTimelineStart() == 0)) {
                AudioSettings.apply(src, obj, reverbConfig);
                src.setMixFactor(obj.getMixFactor());
                src.setSpeed(obj.getSpeed(), obj.getSpeedHoldPitch());
                src.setSpeedCurve(obj.getSpeedCurvePoints());
                src.setVolume(100, 100);
            }
            return src;
        }
        return null;
    }

    /**
     * Builds the object as one image object animated inside group, sets the group timeline from 0
     * to the object's duration, and returns the builder's result. The audios list receives the
     * object when it is a video with sound that is not muted; its loop flag follows the mute flag
     * either way.
     */
    private GroupBuildResult buildImageGroup(boolean isPreview, MediaObject obj, Rect
            sceneRect, Rect objRect, MGroup group, List<VideoObject> audios) {
        ImageObject imageObject = ImageObjectBuilder.createImageObject(
                isPreview, obj, sceneRect, objRect, 0, false);
        GroupBuildResult media = ImageObjectBuilder.buildAnimation(
                isPreview, obj, imageObject, sceneRect, objRect, group);
        // The angle ends up on either the image object or the group, never both. If it was already
        // applied inside the object, the image is set to 0; otherwise the group carries the show
        // angle.
        if (obj.getInternalObj().isAngleApplied()) {
            imageObject.setAngle(0);
        } else {
            group.setAngle(obj.getShowAngle());
        }

        group.addChild(imageObject);
        group.setTimeline(0, MiscUtils.s2ms(obj.getDuration()));
        if (obj.isHasAudio() && imageObject instanceof VideoObject) {
            VideoObject videoObject = (VideoObject) imageObject;
            videoObject.setLoopEnabled(obj.isAudioMute());
            if (!obj.isAudioMute()) {
                videoObject.setScaleMode(2);
                AudioSettings.apply(videoObject, obj, reverbConfig);
                videoObject.setMixFactor(obj.getMixFactor());
                audios.add(videoObject);
            }
        }
        return media;
    }

    /**
     * Leaves rect unchanged when the ratio is within 0.001 of the configured aspectRatio;
     * otherwise MiscUtils.fixClipRect refits it within the editor size.
     */
    private void fitRect(float aspectRatio, Rect rect) {
        boolean noScaled = Math.abs(aspectRatio - this.aspectRatio) <= 0.001;
        if (!noScaled) {
            MiscUtils.fixClipRect(aspectRatio, editorSize.width, editorSize.height, rect,
                    keepRatio && this.aspectRatio != -1.0f);
        }
    }

    private void applySimpleAnimation(MediaObject obj, VisualM render) {
        /*
         *做简单动画
         */
        AnimationHelper.apply(obj, render, render.getTimelineEnd() - render.getTimelineStart());
    }

    /**
     * Wraps a separate object's renders in one MGroup and adds it to groups. It does nothing when
     * isSeparate is false and only logs when the list is null or empty. A positive line duration
     * replaces the passed duration. The first flag chooses between two timeline rules: one ends
     * the group at sceneDuration, the other treats startTime as the group's end (linear) or start
     * (combination).
     */
    private void addGroup(boolean isSimpleAnim, boolean isSeparate, List<VisualM> groups
            , List<VisualM> renders, int startTime, int sceneDuration, MediaObject obj,
                          PermutationMode permutationMode, int duration, RectF clipRect) {
        if (isSeparate) {
            if (renders != null && renders.size() > 0) {
                float lineDuration = obj.getLineDuration();
                if (lineDuration > 0) {
                    duration = MiscUtils.s2ms(lineDuration);
                }
                MGroup group = new MGroup(renders);
                // Marked as same source only for video with more than one render.
                group.setSameSource(obj.getMediaType() == MediaType.MEDIA_VIDEO_TYPE && renders.size() > 1);
                if (isSimpleAnim) {
                    // In COMBINATION_MODE an explicit from<to range wins; otherwise the group runs
                    // from 0 for duration.
                    if (permutationMode == PermutationMode.COMBINATION_MODE) {
                        if (obj.getTimelineFrom() < obj.getTimelineTo()) {
                            group.setTimeline(MiscUtils.s2ms(obj.getTimelineFrom()),
                                    MiscUtils.s2ms(obj.getTimelineTo()));
                        } else {
                            group.setTimeline(0, duration);
                        }
                    } else {
                        if (lineDuration > 0) {
                            group.setTimeline(MiscUtils.s2ms(obj.getTimelineFrom())
                                    , MiscUtils.s2ms(obj.getTimelineTo()));
                        } else {
                            // With no line duration, the group ends at the running scene time:
                            // sceneDuration 5000 and duration 3000 give 2000..5000.
                            group.setTimeline(sceneDuration - duration, sceneDuration);
                        }
                    }
                } else {
                    if (permutationMode == PermutationMode.COMBINATION_MODE) {
                        if (obj.getTimelineFrom() < obj.getTimelineTo()) {
                            group.setTimeline(MiscUtils.s2ms(obj.getTimelineFrom()) + startTime,
                                    startTime + MiscUtils.s2ms(obj.getTimelineTo()));
                        } else {
                            // Offset by startTime: startTime 1000 and duration 2000 give
                            // 1000..3000.
                            group.setTimeline(startTime, duration + startTime);
                        }
                    } else {
                        if (lineDuration > 0) {
                            group.setTimeline(MiscUtils.s2ms(obj.getTimelineFrom())
                                    , MiscUtils.s2ms(obj.getTimelineTo()));
                        } else {
                            // Callers pass their endTime as startTime here, so the group ends
                            // there: 5000 and duration 3000 give 2000..5000.
                            group.setTimeline(startTime - duration, startTime);
                        }
                    }
                }
                if (clipRect != null && !clipRect.isEmpty()) {
                    group.setClipRect(clipRect);
                }
                MediaGroupHelper.applyAttributes(group, obj);
                if (obj.hasSimpleAnimation()) {
                    applySimpleAnimation(obj, group);
                }
                group.setAngle(obj.getShowAngle());
                obj.getInternalObj().setGroup(group);
                groups.add(group);
            } else {
                Log.e(tag, "onMediaGroupImp:  list：" + renders);
            }
        }
    }

    /**
     * True only for two or more items whose first item is a VideoObject and whose source paths all
     * equal the first one's. Only the first item's type is checked; a single item gives false.
     */
    private boolean allVideo(List<VisualM> mediaObjects) {
        boolean allSame = false;
        int size = mediaObjects.size();
        if (size > 1) {
            VisualM mediaObject = mediaObjects.get(0);
            if (mediaObject instanceof VideoObject) {
                allSame = true;
                String path = mediaObject.getSourcePath();
                for (int i = 1; i < size; i++) {
                    if (!path.equals(mediaObjects.get(i).getSourcePath())) {
                        allSame = false;
                        break;
                    }
                }
            }
        }
        return allSame;
    }

    /**
     * Latest timeline end in the list, or 0 when the list is empty; buildScene uses it as the
     * scene length when objects were grouped separately.
     */
    private int maxDuration(List<VisualM> list) {
        int width = 0;
        for (int i = 0, size = list.size(); i < size; i++) {
            width = Math.max(width, list.get(i).getTimelineEnd());
        }
        return width;
    }

    /**
     * Builds every media object of one scene at sceneStart and returns the scene's end time.
     * Durations are summed in LINEAR_MODE and the largest is kept in COMBINATION_MODE, so 2000 and
     * 3000 give 5000 or 3000. Each object receives sceneDuration as its startTime and 0 as its
     * running scene time, and is marked finished right after its build.
     */
    public int buildScene(Scene scene, int sceneDuration, boolean isPreview, int sceneStart, List<VisualM> groups) {
        int sceneCurDuration;
        int sceneDur;
        PermutationMode permutationMode = scene.getPermutationMode();
        Rect sceneRect = new Rect(0, 0, editorSize.width, editorSize.height);
        // Only combination scenes are fitted to the scene's display ratio; linear scenes keep the
        // full output rectangle.
        if (permutationMode == PermutationMode.COMBINATION_MODE) {
            fitRect(scene.getDisAspectRatio(), sceneRect);
        }
        scene.getExtScene().setSceneRect(sceneRect);
        List<VisualM> onceTime = new ArrayList<>();
        List<MediaObject> mediaObjects = scene.getAllMedia();
        sceneDur = 0;
        ArrayList<VisualM> renders = new ArrayList<>();
        int size = mediaObjects.size();
        boolean isSeparate = permutationMode == PermutationMode.LINEAR_MODE;
        for (int j = 0; j < size; j++) {
            MediaObject obj = mediaObjects.get(j);
            // buildMedia's groups parameter is this scene's renders and its renders parameter is
            // onceTime, so per-object groups collect in renders and flat renders collect in
            // onceTime.
            int duration = buildMedia(obj, sceneDuration, isSeparate, permutationMode,
                    0, isPreview, sceneRect, renders, 0, onceTime, sceneStart, groups);
            obj.getInternalObj().finishBuild();
            if (permutationMode == PermutationMode.COMBINATION_MODE) {
                sceneDur = Math.max(sceneDur, duration);
            } else {
                sceneDur += duration;
            }
        }

        // Flat renders take priority. With a background color object put first, they form one
        // group from sceneStart to sceneStart + sceneDur, and only final builds keep it on the
        // scene.
        if (onceTime.size() > 0) {

            ImageObject imageObject = scene.getExtScene().createBGColorImageObject(
                    isPreview, 0, sceneDur, sceneRect, permutationMode, videoObjects, reverbConfig);
            if (imageObject != null) {
                onceTime.add(0, imageObject);
            }
            MGroup group = new MGroup(onceTime);
            group.setSameSource(allVideo(onceTime));
            group.setTimeline(sceneStart, sceneStart + sceneDur);
            if (!isPreview) {
                scene.getExtScene().setMGroup(isSeparate, group);
            }
            sceneCurDuration = sceneStart + sceneDur;
            groups.add(group);
        } else if (renders.size() > 0) {
            ImageObject imageObject = scene.getExtScene().createBGColorImageObject(
                    isPreview, 0, sceneDur, sceneRect, permutationMode, videoObjects, reverbConfig);
            if (imageObject != null) {
                renders.add(0, imageObject);
            }
            MGroup mGroup = new MGroup(renders);
            sceneCurDuration = sceneStart + maxDuration(renders);
            mGroup.setTimeline(sceneStart, sceneCurDuration);
            if (!isPreview) {
                mediaObjects.get(0).getInternalObj().setSceneGroup(mGroup);
                scene.getExtScene().setMGroup(isSeparate, mGroup);
            }
            groups.add(mGroup);
        } else {
            // No renders at all: the scene takes no time and the next scene starts at sceneStart.
            sceneCurDuration = sceneStart;
            android.util.Log.e(tag, "doScene: >> " + onceTime.size());
        }
        PermutationMode mode = PermutationMode.COMBINATION_MODE;
        return sceneCurDuration;
    }

    /**
     * Builds every scene in order and returns the top-level groups. sceneCurDuration is the
     * absolute time where the next scene starts, and sceneDuration is the total length built so
     * far. sceneDuration is checked against durationLimit before each scene, and a scene that
     * crosses the limit is still built whole. Later scenes without media are skipped.
     */
    public List<VisualM> build(boolean isPreview) {

        ArrayList<VisualM> groups = new ArrayList<>();
        int size = scenes.size();
        int sceneCurDuration = 0, sceneDuration = 0;
        for (int i = 0; i < size; i++) {
            Scene scene = scenes.get(i);
            if (durationLimit != 0 && durationLimit <= sceneDuration) {
                break;
            }
            List<MediaObject> mediaObjects = scene.getAllMedia();
            if (i == 0) {
                // A first scene without media only contributes its first fragment's length.
                // Example: a fragment of 3000 followed by a scene of 5000 gives 8000 for both
                // counters.
                if (mediaObjects == null
                        || mediaObjects.size() == 0) {
                    List<FragTimeLineInfo> fragments = scene.getAllAEFragmentList();
                    if (fragments != null && fragments.size() > 0) {
                        FragTimeLineInfo fragmentInfo = fragments.get(0);
                        if (preparer.useSourceDuration()) {
                            sceneCurDuration = MiscUtils.s2ms(fragmentInfo.getSourceDuration());
                        } else {
                            sceneCurDuration = MiscUtils.s2ms(fragmentInfo.getEndTime());
                        }
                        sceneDuration = sceneDuration + sceneCurDuration;
                    }
                    continue;
                }
                // A first scene with media starts at its first fragment's length, but that offset
                // is not added to sceneDuration.
                List<FragTimeLineInfo> fragments = scene.getAllAEFragmentList();
                if (fragments != null && fragments.size() > 0) {
                    FragTimeLineInfo fragmentInfo = fragments.get(0);
                    if (fragmentInfo != null) {
                        if (preparer.useSourceDuration()) {
                            sceneCurDuration = MiscUtils.s2ms(fragmentInfo.getSourceDuration());
                        } else {
                            sceneCurDuration = MiscUtils.s2ms(fragmentInfo.getEndTime());
                        }
                    }
                }
            } else if (mediaObjects == null
                    || mediaObjects.size() == 0) {
                continue;
            }
            // Recording the start lets sceneDuration grow by exactly the time buildScene added.
            int sceneStart = sceneCurDuration;
            sceneCurDuration = buildScene(scene, sceneDuration, isPreview, sceneCurDuration, groups);
            sceneDuration += sceneCurDuration - sceneStart;
        }

        // Only the first global effect in the SLOW..REVERSE range is applied, across all built
        // groups, with no media object and a ratio of 0; later ones are ignored.
        int effectCount = effectResources.size();
        for (int i = 0; i < effectCount; i++) {
            EffectResourceImpl effectParam = effectResources.get(i);
            int ordinal = effectParam.getEffectType().ordinal();
            if (ordinal >= EffectType.SLOW.ordinal()
                    && ordinal <= EffectType.REVERSE.ordinal()) {
                SpeedEffectHelper.apply(null, 0, effectParam,
                        groups, effectParam.getExtraArgs());
                break;
            }
        }
        return groups;

    }
}
