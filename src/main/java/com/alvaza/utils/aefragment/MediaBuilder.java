/*
 * Turns one media into engine objects and reports how long it runs. The plain path (buildImage,
 * buildVideo) adds a single image or video object placed on the scene's timeline and returns its
 * length with its show rect. The animation path wraps the object in a new group that takes the
 * keyframes and the timeline instead, and returns the length alone. Both paths cut the length with
 * limit, take the crop from cropRect, apply filters and opacity through applyLook, and place the
 * result through setTimeline before appending it to out.
 */
package com.alvaza.utils.aefragment;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AnimationGroup;
import com.alvaza.models.MediaObject;
import com.alvaza.models.PermutationMode;
import com.alvaza.models.internal.MusicReverbConfig;
import com.alvaza.models.internal.result.MediaBuildResult;
import com.alvaza.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the engine objects of one media of a scene (see BuildHelper). Times are in ms. A separate
 * media is built at 0 inside its own group; otherwise it sits on the scene's timeline, at its own
 * window in combination mode or after the media before it (sceneCurDuration) in linear mode.
 */
class MediaBuilder {

    /**
     * The image path passes no video list and no reverb, so nothing is collected for audio even
     * when the created object is a video.
     */
    static MediaBuildResult buildImage(Context context, List<VisualM> out, PermutationMode permutationMode,
                                       MediaObject obj, int startTime, int durationLimit, int sceneLoop,
                                       boolean isSeparate, boolean isPreview, Rect sceneRect, Rect objRect,
                                       int sceneCurDuration) {
        return build(out, null, permutationMode, obj, startTime, durationLimit, sceneLoop, isSeparate,
                isPreview, sceneCurDuration, sceneRect, objRect, null);
    }

    /**
     * reverbConfig only takes effect when the video's audio is collected in build.
     */
    static MediaBuildResult buildVideo(Context context, List<VisualM> out, List<VideoObject> videoObjects,
                                       PermutationMode permutationMode, MediaObject obj, int startTime,
                                       int durationLimit, int sceneLoop, boolean isSeparate, boolean isPreview,
                                       int sceneCurDuration, Rect sceneRect, Rect objRect,
                                       MusicReverbConfig reverbConfig) {
        return build(out, videoObjects, permutationMode, obj, startTime, durationLimit, sceneLoop, isSeparate,
                isPreview, sceneCurDuration, sceneRect, objRect, reverbConfig);
    }

    static int buildImageAnimation(boolean isPreview, List<VisualM> out, PermutationMode permutationMode,
                                   MediaObject obj, AnimationGroup animationGroup, int durationLimit,
                                   int sceneLoop, boolean isSeparate, int startTime, int sceneCurDuration,
                                   Rect sceneRect) {
        return buildAnimation(isPreview, out, null, permutationMode, obj, animationGroup, startTime,
                durationLimit, isSeparate, sceneCurDuration, sceneRect);
    }

    /**
     * The ByRect variants pass start 0 and limit 0, so the animation keeps its full line length
     * uncut.
     */
    static int buildImageAnimationByRect(boolean isPreview, List<VisualM> out, PermutationMode permutationMode,
                                         MediaObject obj, AnimationGroup animationGroup, boolean isSeparate,
                                         int sceneCurDuration, Rect sceneRect) {
        return buildAnimation(isPreview, out, null, permutationMode, obj, animationGroup, 0, 0,
                isSeparate, sceneCurDuration, sceneRect);
    }

    static int buildVideoAnimation(boolean isPreview, List<VisualM> out, List<VideoObject> videoObjects,
                                   PermutationMode permutationMode, MediaObject obj,
                                   AnimationGroup animationGroup, int startTime, int durationLimit,
                                   int sceneLoop, boolean isSeparate, int sceneCurDuration, Rect sceneRect) {
        return buildAnimation(isPreview, out, videoObjects, permutationMode, obj, animationGroup, startTime,
                durationLimit, isSeparate, sceneCurDuration, sceneRect);
    }

    static int buildVideoAnimationByRect(boolean isPreview, List<VisualM> out, List<VideoObject> videoObjects,
                                         PermutationMode permutationMode, MediaObject obj,
                                         AnimationGroup animationGroup, boolean isSeparate,
                                         int sceneCurDuration, Rect sceneRect) {
        return buildAnimation(isPreview, out, videoObjects, permutationMode, obj, animationGroup, 0, 0,
                isSeparate, sceneCurDuration, sceneRect);
    }

    private static MediaBuildResult build(List<VisualM> out, List<VideoObject> videoObjects,
                                          PermutationMode permutationMode, MediaObject obj, int startTime,
                                          int durationLimit, int sceneLoop, boolean isSeparate,
                                          boolean isPreview, int sceneCurDuration, Rect sceneRect,
                                          Rect objRect, MusicReverbConfig reverbConfig) {
        // The media's duration in seconds becomes ms before the cut, e.g. 5 s gives 5000, which a
        // limit of 0 leaves at 5000.
        int duration = limit(MiscUtils.s2ms(obj.getDuration()), startTime, durationLimit);
        Rect cropRect = cropRect(obj);
        ImageObject image = ImageObjectBuilder.createImageObject(isPreview, obj, cropRect, objRect, 0, false);
        // The show rect computed here is what the result reports alongside the duration.
        RectF clipRect = ClipRectCalculator.computeShowRect(isPreview, obj, image, false, sceneRect, cropRect);
        setTimeline(image, permutationMode, obj, isSeparate, sceneCurDuration, duration);
        if (image instanceof VideoObject) {
            VideoObject video = (VideoObject) image;
            // a media shorter than its window (or looped by the scene) repeats
            video.setLoopEnabled(sceneLoop > 0 || duration > MiscUtils.s2ms(obj.getIntrinsicDuration()));
            // Only the video path supplies videoObjects; there a video with unmuted audio gets its
            // audio settings and mix factor and is collected, so muted or silent media never reach
            // the audio list.
            if (videoObjects != null && obj.isHasAudio() && !obj.isAudioMute()) {
                AudioSettings.apply(video, obj, reverbConfig);
                video.setMixFactor(obj.getMixFactor());
                videoObjects.add(video);
            }
        }
        applyLook(obj, image, sceneRect);
        out.add(image);
        return new MediaBuildResult(duration, clipRect);
    }

    /**
     * The media goes into a group of its own whose keyframes come from its animation; the return
     * value is the group's length.
     */
    private static int buildAnimation(boolean isPreview, List<VisualM> out, List<VideoObject> videoObjects,
                                      PermutationMode permutationMode, MediaObject obj,
                                      AnimationGroup animationGroup, int startTime, int durationLimit,
                                      boolean isSeparate, int sceneCurDuration, Rect sceneRect) {
        // An animation with no positive line length falls back to the media's own duration, both
        // in seconds.
        float lineDuration = animationGroup.getLineDuration();
        if (lineDuration <= 0) {
            lineDuration = obj.getDuration();
        }
        int duration = limit(MiscUtils.s2ms(lineDuration), startTime, durationLimit);
        Rect cropRect = cropRect(obj);
        ImageObject image = ImageObjectBuilder.createImageObject(isPreview, obj, cropRect, sceneRect, 0, false);
        // The image runs 0..duration inside its group; the scene placement goes on the group at
        // setTimeline below, so the image's times stay local to the group.
        image.setTimeline(0, duration);
        // Unlike build, this path sets no loop or audio settings; a video with unmuted audio only
        // gets its mix factor before being collected.
        if (image instanceof VideoObject && videoObjects != null && obj.isHasAudio() && !obj.isAudioMute()) {
            VideoObject video = (VideoObject) image;
            video.setMixFactor(obj.getMixFactor());
            videoObjects.add(video);
        }
        applyLook(obj, image, sceneRect);
        MGroup group = new MGroup();
        group.addChild(image);
        // Keyframes are built once the image is already the group's child and has its look, using
        // the same scene rect and crop that created the image.
        ImageObjectBuilder.buildAnimation(isPreview, obj, image, sceneRect, cropRect, group);
        setTimeline(group, permutationMode, obj, isSeparate, sceneCurDuration, duration);
        out.add(group);
        return duration;
    }

    private static void setTimeline(VisualM visual, PermutationMode permutationMode, MediaObject obj,
                                    boolean isSeparate, int sceneCurDuration, int duration) {
        // A separate media starts at 0. In combination mode a valid window wins, e.g. from 2 s to
        // 6 s gives 2000..6000 whatever the duration, and an empty or reversed window falls back
        // to 0..duration. Linear mode follows the previous media, e.g. sceneCurDuration 3000 and
        // duration 2000 give 3000..5000.
        if (isSeparate) {
            visual.setTimeline(0, duration);
        } else if (permutationMode == PermutationMode.COMBINATION_MODE
                && obj.getTimelineFrom() < obj.getTimelineTo()) {
            visual.setTimeline(MiscUtils.s2ms(obj.getTimelineFrom()), MiscUtils.s2ms(obj.getTimelineTo()));
        } else if (permutationMode == PermutationMode.COMBINATION_MODE) {
            visual.setTimeline(0, duration);
        } else {
            visual.setTimeline(sceneCurDuration, sceneCurDuration + duration);
        }
    }

    /**
     * Filters are applied through a one-item list with the scene's aspect ratio, then the media's
     * opacity goes on the image.
     */
    private static void applyLook(MediaObject obj, ImageObject image, Rect sceneRect) {
        List<ImageObject> images = new ArrayList<>();
        images.add(image);
        // Adding 0f keeps the division in float, e.g. 1920x1080 gives about 1.78; a scene with no
        // height uses 1.
        float aspectRatio = sceneRect.height() > 0 ? sceneRect.width() / (sceneRect.height() + 0f) : 1f;
        MediaHelper.applyFilters(obj, aspectRatio, images);
        MediaHelper.applyAlphaToImage(obj, image);
    }

    /**
     * A positive limit cuts the media where the output ends, e.g. start 8000 and limit 10000 keep
     * at most 2000.
     */
    private static int limit(int duration, int startTime, int durationLimit) {
        if (durationLimit > 0) {
            // A start already past the limit clamps to 0, e.g. start 12000 and limit 10000 keep
            // nothing.
            duration = Math.max(0, Math.min(duration, durationLimit - startTime));
        }
        return duration;
    }

    /**
     * The media's clip in pixels, or its whole frame.
     */
    private static Rect cropRect(MediaObject obj) {
        RectF clipRectF = obj.getClipRectF();
        // A missing or empty clip means the whole frame, from 0,0 to the media's width and height.
        if (clipRectF == null || clipRectF.isEmpty()) {
            return new Rect(0, 0, obj.getWidth(), obj.getHeight());
        }
        return EditorHelper.toRect(clipRectF);
    }
}
