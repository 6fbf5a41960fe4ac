/*
 * Rebuilds a scene's media list so that most items play as two half-screen copies, a left slice
 * and a right slice, that grow, fade or slide. applySliceTransition sets the static canvasRect,
 * copies the current media, clears the scene and refills it in index order. It chooses one pattern
 * for the first item, one for the last item (when there are at least three), and otherwise picks
 * by index modulo 4. Photos get 2 seconds and videos at most 2. The patterns for index 2 and 3 of
 * each group of four also insert a 4-second full-frame copy, which pushes every later item back.
 * The add helpers append to the list they are given and change the media passed to them.
 */
package com.dalrivio.lite.quik;

import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.models.AnimationObject;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.PermutationMode;
import com.alvaza.models.Scene;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

class SliceTransitionBuilder {

    /**
     * Set at the start of applySliceTransition and read by every builder.
     */
    private static RectF canvasRect;
    /**
     * The halves stop at 0.49 and 0.51, leaving a thin strip between the two slices. The expanded
     * forms reach past the frame edges, 0.15 above and 0.2 below.
     */
    private static final RectF rightRect = new RectF(0.51f, 0f, 1f, 1f);
    private static final RectF rightExpandedRect = new RectF(0.5f, -0.15f, 1.1f, 1.2f);
    private static final RectF leftRect = new RectF(0, 0f, 0.49f, 1f);
    private static final RectF leftExpandedRect = new RectF(-0.1f, -0.15f, 0.5f, 1.2f);
    private static String styleName = "Slice";

    private static RectF mapToCanvas(RectF r) {
        return QuikHandler.mapRect(canvasRect, r);
    }


    /**
     * Moves each edge linearly by fraction: 0 gives from and 1 gives to. At 0.2, a left edge going
     * from 0.51 to 0.5 lands at 0.508.
     */
    private static RectF lerpRect(RectF from, RectF to, float fraction) {
        RectF rectF = new RectF();
        rectF.left = from.left + (to.left - from.left) * fraction;
        rectF.top = from.top + (to.top - from.top) * fraction;
        rectF.right = from.right + (to.right - from.right) * fraction;
        rectF.bottom = from.bottom + (to.bottom - from.bottom) * fraction;
        return rectF;
    }

    /**
     * Starts on the full frame and ends on it scaled by 1.3 and shifted 0.15 right and 0.1 up.
     */
    private static List<AnimationObject> buildSlideAnimations(MediaObject media, float duration) {
        final RectF fullFrame = new RectF(0, 0, 1f, 1f);
        RectF moved = new RectF(fullFrame);
        moved = QuikHandler.scaleRect(moved, 1.3f);
        moved.offset(0.15f, -0.1f);
        return buildRectTween(media, fullFrame, moved, duration);
    }

    /**
     * Builds a two-keyframe move from rectFrom to rectTo over duration, decelerating. Besides the
     * keyframe clips, it writes the full clip onto the media argument itself, which may be a
     * different object from the one that receives the returned list.
     */
    private static List<AnimationObject> buildRectTween(MediaObject media, RectF rectFrom, RectF rectTo, float duration) {
        List<AnimationObject> animationObjectList = new ArrayList<>();
        AnimationObject m;
        RectF start = new RectF(rectFrom);
        m = new AnimationObject(0);
        Rect ret = new Rect();
        MiscUtils.fixClipRect(canvasRect, media.getWidth(), media.getHeight(), ret);
        media.setClipRectF(new RectF(ret));
        // Each keyframe gets its own Rect copy, so changing one keyframe's clip does not alter
        // another's.
        m.setClipRect(new Rect(ret));
        m.setRectPosition(start);
        animationObjectList.add(m);

        m = new AnimationObject(duration);
        m.setAnimationInterpolation(AnimationObject.AnimationInterpolation.DECELERATE);
        m.setRectPosition(rectTo);
        ret = new Rect();
        MiscUtils.fixClipRect(canvasRect, media.getWidth(), media.getHeight(), ret);
        m.setClipRect(new Rect(ret));
        animationObjectList.add(m);
        return animationObjectList;
    }

    /**
     * In this method exportADJ only reaches getCanvasRect and the portrait-video fit; it does not
     * change which pattern an item gets.
     */
    public static void applySliceTransition(final Scene scene, float exportADJ) {
        float totalOffset = 0;

        canvasRect = QuikHandler.getCanvasRect(exportADJ);
        scene.setPermutationMode(PermutationMode.COMBINATION_MODE);
        // The loop reads from this copy while the scene's own list is cleared and refilled through
        // getAllMedia().
        final List<MediaObject> objects = new ArrayList<>();
        objects.addAll(scene.getAllMedia());
        int count = objects.size();
        scene.getAllMedia().clear();
        for (int i = 0; i < count; i++) {
            MediaObject mediaObject = objects.get(i);
            float photoDuration = 2;
            float duration;
            if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                duration = Math.min(photoDuration, mediaObject.getIntrinsicDuration());
            } else {
                duration = photoDuration;
                mediaObject.setIntrinsicDuration(photoDuration);
            }
            // Most patterns keep this range. The index-3 pattern replaces it after placing its
            // extra copy.
            mediaObject.setTimelineRange(totalOffset, totalOffset + duration);
            // Images get a split whose right half fades in. Videos get a split whose right half is
            // muted and filtered.
            if (i == 0) {//第一个
                if (mediaObject.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                    addSplitImageMedia(scene.getAllMedia(), mediaObject, duration);
                } else {
                    addSplitFilterMedia(scene.getAllMedia(), mediaObject, duration);
                }
            } else if (i == objects.size() - 1 && i > 1) {//最后一个
                if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                    if (mediaObject.getWidth() < mediaObject.getHeight())
                        QuikHandler.fitPortraitVideo(mediaObject, exportADJ);
                    else
                        mediaObject.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
                    scene.addMedia(mediaObject);
                } else {
                    addSplitFadeMedia(scene.getAllMedia(), mediaObject, duration);
                }
            } else if (i % 4 == 1) {//第2个
                mediaObject.setAnimationList(buildSlideAnimations(mediaObject, duration));
                scene.addMedia(mediaObject);
            } else if (i % 4 == 2) {//第三个
                addVerticalSplitMedia(scene.getAllMedia(), mediaObject, duration);
                totalOffset += duration;
                float duration2 = 4f;
                MediaObject m = mediaObject.copy();
                m.clearAnimationGroup();
                m.setTimelineRange(totalOffset, totalOffset + duration2);
                duration = m.getTimelineTo() - m.getTimelineFrom();
                RectF rectFrom = new RectF(0, 0, 1f, 1f);
                RectF rectTo = QuikHandler.scaleRect(rectFrom, 1.2f);
                m.setAnimationList(buildRectTween(mediaObject, rectFrom, rectTo, duration));
                scene.addMedia(m);
            } else if (i % 4 == 3) {//第四个
                float duration2 = 4f;
                MediaObject m = mediaObject.copy();
                m.clearAnimationGroup();
                m.setTimelineRange(totalOffset, totalOffset + duration2);
                duration2 = m.getTimelineTo() - m.getTimelineFrom();
                RectF rectFrom = new RectF(0, 0, 1f, 1f);
                RectF rectTo = QuikHandler.scaleRect(rectFrom, 1.2f);
                m.setAnimationList(buildRectTween(mediaObject, rectTo, rectFrom, duration2));
                scene.addMedia(m);
                totalOffset += duration2;
                float duration1 = 2f;
                mediaObject.setTimelineRange(totalOffset, totalOffset + duration1);
                duration = mediaObject.getTimelineTo() - mediaObject.getTimelineFrom();
                addSlideSplitMedia(scene.getAllMedia(), mediaObject, duration);
            } else {//第五个
                addSplitMuteMedia(scene.getAllMedia(), mediaObject, duration);
            }
            // duration now holds the inserted copy's length in the index-2 case and the moved
            // original's length in the index-3 case.
            totalOffset += duration;
        }
    }

    /**
     * The original keeps the left half of the clip and grows from leftRect to leftExpandedRect. A
     * copy takes the right half and grows from rightRect to rightExpandedRect, hidden at first.
     * The copy's length comes from the timeline range set before this call.
     */
    private static void addSplitImageMedia(List<MediaObject> timeLine, MediaObject media, float duration) {

        List<AnimationObject> animationObjectList = new ArrayList<>();
        AnimationObject m;

        Rect ret = new Rect();
        MiscUtils.fixClipRect(canvasRect, media.getWidth(), media.getHeight(), ret);
        // centerX splits the clip, so the two slices show adjacent halves of the media.
        media.setClipRectF(new RectF(ret.left, ret.top, ret.centerX(), ret.bottom));

        m = new AnimationObject(0);
        m.setRectPosition(leftRect);
        media.setShowRectF(leftRect);
        animationObjectList.add(m);

        m = new AnimationObject(duration);
        m.setRectPosition(leftExpandedRect);
        animationObjectList.add(m);
        media.setAnimationList(animationObjectList);
        timeLine.add(media);

        MediaObject m2 = media.copy();
        float duration2 = m2.getTimelineTo() - m2.getTimelineFrom();
        animationObjectList = new ArrayList<>();

        m2.setClipRectF(new RectF(ret.centerX(), ret.top, ret.right, ret.bottom));

        m = new AnimationObject(0);
        m.setRectPosition(rightRect);
        m.setAlpha(0f);
        m2.setShowRectF(rightRect);
        animationObjectList.add(m);

        // The copy stays at alpha 0 until 19.9% of its length and is fully shown at 20%, an almost
        // instant reveal. For 2 seconds the keyframes sit at 0, 0.398, 0.4 and 2. Positions are
        // interpolated at those same fractions, so the slice keeps moving smoothly across the
        // alpha jump.
        final float temp = duration2 / 10f;
        float time = 1.99f * temp;
        m = new AnimationObject(time);
        RectF rectF = lerpRect(rightRect, rightExpandedRect, time / duration2);
        m.setRectPosition(rectF);
        m.setAlpha(0f);
        animationObjectList.add(m);
        m2.setAnimationList(animationObjectList);

        //过渡显示mv
        time = temp * 2f;
        m = new AnimationObject(time);
        rectF = lerpRect(rightRect, rightExpandedRect, time / duration2);
        m.setRectPosition(rectF);
        m.setAlpha(1f);
        animationObjectList.add(m);
        m2.setAnimationList(animationObjectList);

        //正常显示mv
        m = new AnimationObject(duration2);
        m.setRectPosition(rightExpandedRect);
        animationObjectList.add(m);
        m2.setAnimationList(animationObjectList);
        timeLine.add(m2);
    }

    /**
     * Same left and right growth as the image split, but without a fade. The right copy is always
     * muted, and its last keyframe adds a VisualFilterConfig built with 1.
     */
    private static void addSplitFilterMedia(List<MediaObject> timeLine, MediaObject media, float duration) {
        List<AnimationObject> animationObjectList = new ArrayList<>();
        AnimationObject m;
        Rect ret = new Rect();
        MiscUtils.fixClipRect(canvasRect, media.getWidth(), media.getHeight(), ret);

        media.setClipRectF(new RectF(ret.left, ret.top, ret.centerX(), ret.bottom));
        m = new AnimationObject(0);
        m.setRectPosition(leftRect);
        media.setShowRectF(leftRect);
        animationObjectList.add(m);

        m = new AnimationObject(duration);
        m.setRectPosition(leftExpandedRect);
        animationObjectList.add(m);
        media.setAnimationList(animationObjectList);
        timeLine.add(media);

        MediaObject m2 = media.copy();
        m2.setAudioMute(true);
        float duration2 = m2.getTimelineTo() - m2.getTimelineFrom();
        animationObjectList = new ArrayList<>();

        m2.setClipRectF(new RectF(ret.centerX(), ret.top, ret.right, ret.bottom));
        m = new AnimationObject(0);
        m.setRectPosition(rightRect);
        m2.setShowRectF(rightRect);
        animationObjectList.add(m);

        m = new AnimationObject(duration2);
        m.setRectPosition(rightExpandedRect);
        m.addVisualFilterConfig(new VisualFilterConfig(1));
        animationObjectList.add(m);
        m2.setAnimationList(animationObjectList);

        timeLine.add(m2);
    }

    /**
     * A plain split with no fade or filter. The copy is muted only when it is a video.
     */
    private static void addSplitMuteMedia(List<MediaObject> timeLines, MediaObject media, float duration) {
        List<AnimationObject> animationObjectList = new ArrayList<>();
        AnimationObject m;
        Rect r = new Rect();
        MiscUtils.fixClipRect(canvasRect, media.getWidth(), media.getHeight(), r);
        media.setClipRectF(new RectF(r.left, r.top, r.centerX(), r.bottom));

        m = new AnimationObject(0);
        m.setRectPosition(leftRect);
        media.setShowRectF(leftRect);
        animationObjectList.add(m);

        m = new AnimationObject(duration);
        m.setRectPosition(leftExpandedRect);
        animationObjectList.add(m);

        media.setAnimationList(animationObjectList);
        timeLines.add(media);
        MediaObject m2 = media.copy();
        if (m2.getMediaType() == MediaType.MEDIA_VIDEO_TYPE)
            m2.setAudioMute(true);
        float duration2 = m2.getTimelineTo() - m2.getTimelineFrom();
        animationObjectList = new ArrayList<>();

        m2.setClipRectF(new RectF(r.centerX(), r.top, r.right, r.bottom));
        m = new AnimationObject(0);
        m.setRectPosition(rightRect);
        m2.setShowRectF(rightRect);

        animationObjectList.add(m);
        m = new AnimationObject(duration2);
        m.setRectPosition(rightExpandedRect);
        animationObjectList.add(m);
        m2.setAnimationList(animationObjectList);
        timeLines.add(m2);
    }

    /**
     * Here the fade is on the left original: it is hidden until 19.9% of duration and shown at
     * 20%, while the right copy is visible from the start. The clip comes from the full frame
     * mapped onto the canvas, rather than from canvasRect directly.
     */
    private static void addSplitFadeMedia(List<MediaObject> timeLine, MediaObject media, float duration) {
        List<AnimationObject> animationObjectList = new ArrayList<>();
        AnimationObject m;
        Rect ret = new Rect();

        RectF rectF = new RectF(0, 0, 1f, 1f);
        MiscUtils.fixClipRect(mapToCanvas(rectF), media.getWidth(), media.getHeight(), ret);
        media.setClipRectF(new RectF(ret.left, ret.top, ret.centerX(), ret.bottom));

        m = new AnimationObject(0);
        m.setRectPosition(leftRect);
        m.setAlpha(0f);
        media.setShowRectF(leftRect);
        animationObjectList.add(m);

        final float temp = duration / 10f;
        float time = 1.99f * temp;
        m = new AnimationObject(time);
        rectF = lerpRect(leftRect, leftExpandedRect, time / duration);
        m.setRectPosition(rectF);
        m.setAlpha(0f);
        animationObjectList.add(m);

        //过渡显示mv
        time = temp * 2f;
        m = new AnimationObject(time);
        rectF = lerpRect(leftRect, leftExpandedRect, time / duration);
        m.setRectPosition(rectF);
        m.setAlpha(1f);
        animationObjectList.add(m);

        //正常显示mv
        m = new AnimationObject(duration);
        m.setRectPosition(leftExpandedRect);
        animationObjectList.add(m);
        media.setAnimationList(animationObjectList);
        timeLine.add(media);

        MediaObject m2 = media.copy();
        float duration2 = m2.getTimelineTo() - m2.getTimelineFrom();
        animationObjectList = new ArrayList<>();

        m2.setClipRectF(new RectF(ret.centerX(), ret.top, ret.right, ret.bottom));
        m = new AnimationObject(0);
        RectF rectF1 = new RectF(rightRect);
        m.setRectPosition(rectF1);
        m2.setShowRectF(rectF1);
        animationObjectList.add(m);

        m = new AnimationObject(duration2);
        m.setRectPosition(rightExpandedRect);
        animationObjectList.add(m);
        m2.setAnimationList(animationObjectList);

        timeLine.add(m2);
    }

    /**
     * The left half rises into place from one frame-height below, and the right half descends from
     * one frame-height above. Both end on their own half of the frame at duration.
     */
    private static void addVerticalSplitMedia(List<MediaObject> timeLine, MediaObject media, float duration) {
        final RectF fullFrame = new RectF(0, 0, 1f, 1f);
        List<AnimationObject> animationObjectList = new ArrayList<>();
        AnimationObject m;

        Rect fullRect = new Rect();
        MiscUtils.fixClipRect(canvasRect, media.getWidth(), media.getHeight(), fullRect);
        Rect ret = new Rect(fullRect.left, fullRect.top, fullRect.centerX(), fullRect.bottom);
        media.setClipRectF(new RectF(ret));


        m = new AnimationObject(0);
        RectF rectF = new RectF(fullFrame.left, fullFrame.top, fullFrame.centerX(), fullFrame.bottom);
        RectF rectFrom = new RectF(rectF);
        // An offset of 1 in normalized units is exactly one frame-height, so the slice starts
        // fully below the frame.
        rectFrom.offset(0, 1);
        m.setRectPosition(rectFrom);
        m.setClipRect(ret);
        media.setShowRectF(rectFrom);
        animationObjectList.add(m);

        m = new AnimationObject(duration);
        m.setClipRect(new Rect(ret));
        m.setRectPosition(rectF);
        animationObjectList.add(m);
        media.setAnimationList(animationObjectList);
        timeLine.add(media);

        MediaObject m2 = media.copy();
        if (m2.getMediaType() == MediaType.MEDIA_VIDEO_TYPE)
            m2.setAudioMute(true);
        float duration2 = m2.getTimelineTo() - m2.getTimelineFrom();
        animationObjectList = new ArrayList<>();
        // ret.right is the clip's center, so the copy takes the other half of the same clip.
        m2.setClipRectF(new RectF(ret.right, fullRect.top, fullRect.right, fullRect.bottom));
        m = new AnimationObject(0);
        // rectF.right is 0.5 here, so the right slice spans 0.5 to 1.
        rectF = new RectF(rectF.right, fullFrame.top, fullFrame.right, fullFrame.bottom);
        rectFrom = new RectF(rectF);
        rectFrom.offset(0, -1);
        m.setRectPosition(rectFrom);
        m2.setShowRectF(rectFrom);
        animationObjectList.add(m);

        m = new AnimationObject(duration2);
        RectF rectF1 = new RectF(rectFrom);
        rectF1.offset(0, 1);
        m.setRectPosition(new RectF(rectF1));
        animationObjectList.add(m);
        m2.setAnimationList(animationObjectList);

        timeLine.add(m2);
    }

    /**
     * The reverse of the vertical split: both halves start in place and leave, the left upward by
     * one frame-height and the right downward.
     */
    private static void addSlideSplitMedia(List<MediaObject> timeLine, MediaObject media, float duration) {
        List<AnimationObject> animationObjectList = new ArrayList<>();
        AnimationObject m;
        Rect fullRect = new Rect();
        MiscUtils.fixClipRect(canvasRect, media.getWidth(), media.getHeight(), fullRect);
        Rect ret = new Rect(fullRect.left, fullRect.top, fullRect.centerX(), fullRect.bottom);
        media.setClipRectF(new RectF(ret));

        m = new AnimationObject(0);
        final RectF fullFrame = new RectF(0, 0, 1f, 1f);
        RectF rectF = new RectF(fullFrame.left, fullFrame.top, fullFrame.centerX(), fullFrame.bottom);
        RectF rectFrom = new RectF(rectF);
        m.setClipRect(new Rect(ret));
        m.setRectPosition(rectFrom);
        media.setShowRectF(rectFrom);

        animationObjectList.add(m);

        m = new AnimationObject(duration);
        rectF = new RectF(rectF);
        rectF.offset(0, -1);
        m.setRectPosition(rectF);
        animationObjectList.add(m);
        media.setAnimationList(animationObjectList);
        timeLine.add(media);

        MediaObject m2 = media.copy();
        if (m2.getMediaType() == MediaType.MEDIA_VIDEO_TYPE)
            m2.setAudioMute(true);
        float duration2 = m2.getTimelineTo() - m2.getTimelineFrom();
        animationObjectList = new ArrayList<>();

        m2.setClipRectF(new RectF(ret.right, fullRect.top, fullRect.right, fullRect.bottom));
        m = new AnimationObject(0);
        // Spans exactly the right half, unlike rightRect, which starts at 0.51.
        RectF rectF1 = new RectF(0.5f, 0, 1f, 1);
        m.setRectPosition(rectF1);
        m2.setShowRectF(rectF1);
        animationObjectList.add(m);

        m = new AnimationObject(duration2);
        rectF1 = new RectF(rectF1);
        rectF1.offset(0, 1);
        m.setRectPosition(rectF1);
        animationObjectList.add(m);
        m2.setAnimationList(animationObjectList);

        timeLine.add(m2);
    }
}
