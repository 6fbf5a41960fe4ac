/*
 * Lays out every media item of a scene on one timeline and gives each one a keyframe list.
 * applyTransitions first stores the canvas rectangle in the static canvasRect, and the three
 * builders read it to compute clip regions, so they must run after it. Photos are set to 5 seconds
 * and videos are capped at 5. The first item pans; the last item, when there are at least three,
 * rotates and shrinks. In export mode the other odd-indexed items spin and start 2 seconds early
 * to overlap the item before them; the rest pan.
 */
package com.dalrivio.lite.quik;

import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.models.AnimationObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.PermutationMode;
import com.alvaza.models.Scene;
import com.alvaza.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

class SceneAnimationPlanner {

    /**
     * Shared by all builders. It holds the value from the latest applyTransitions call, since
     * nothing else assigns it.
     */
    private static RectF canvasRect;

    /**
     * Only the rotate builder uses this, so its clip follows the item's keyframe position rather
     * than the whole canvas.
     */
    private static RectF mapToCanvas(RectF r) {
        return QuikHandler.mapRect(canvasRect, r);
    }


    /**
     * Builds two keyframes: at time 0 the full frame scaled by 2.5, and at duration that rect
     * scaled again by 0.7, decelerating into the end. Both keyframes clip the same region of the
     * media, computed from canvasRect and the media's width and height.
     */
    private static List<AnimationObject> buildPanAnimations(MediaObject media, float duration) {
        List<AnimationObject> animationObjectList = new ArrayList<>();
        final RectF fullFrame = new RectF(0, 0, 1f, 1f);
        AnimationObject m;

        m = new AnimationObject(0);
        RectF start = new RectF(fullFrame);
        start = QuikHandler.scaleRect(start, 2.5f);
        Rect clipRect = new Rect();
        MiscUtils.fixClipRect(canvasRect, media.getWidth(), media.getHeight(), clipRect);
        m.setClipRect(clipRect);
        m.setRectPosition(start);
        animationObjectList.add(m);

        m = new AnimationObject(duration);
        RectF end = new RectF(start);
        // Applies 0.7 to the enlarged start, not to the full frame.
        end = QuikHandler.scaleRect(end, 0.7f);
        clipRect = new Rect();
        MiscUtils.fixClipRect(canvasRect, media.getWidth(), media.getHeight(), clipRect);
        m.setClipRect(clipRect);
        m.setRectPosition(end);
        m.setAnimationInterpolation(AnimationObject.AnimationInterpolation.DECELERATE);
        animationObjectList.add(m);

        return animationObjectList;
    }

    /**
     * Zooms an inset frame, with a 15% margin on each side, down over duration with acceleration.
     * Each keyframe's clip is computed from its own position mapped onto the canvas.
     */
    private static List<AnimationObject> buildRotateAnimations(MediaObject media, float duration, boolean isExport) {
        List<AnimationObject> animationObjectList = new ArrayList<>();
        final RectF fullFrame = new RectF(0.15f, 0.15f, 0.85f, 0.85f);
        AnimationObject m;

        boolean isImg = media.getMediaType() == MediaType.MEDIA_IMAGE_TYPE;
        m = new AnimationObject(0);
        // The tilt applies only to images in export mode. Both keyframes carry the same 45, so the
        // angle is held rather than animated.
        if (isImg && isExport) {
            m.setRotate(45);
        }
        RectF start = QuikHandler.scaleRect(fullFrame, 1f);
        m.setRectPosition(start);
        Rect clipRect = new Rect();
        MiscUtils.fixClipRect(mapToCanvas(start), media.getWidth(), media.getHeight(), clipRect);
        m.setClipRect(clipRect);
        animationObjectList.add(m);

        m = new AnimationObject(duration);
        if (isImg && isExport) {
            m.setRotate(45);
        }
        m.setAnimationInterpolation(AnimationObject.AnimationInterpolation.ACCELERATE);
        RectF end = new RectF(fullFrame);
        // Exported images end at 0.20 of the inset frame; everything else ends at 0.10.
        end = QuikHandler.scaleRect(end, isImg && isExport ? 0.20f : 0.10f);
        m.setRectPosition(end);
        clipRect = new Rect();
        MiscUtils.fixClipRect(mapToCanvas(end), media.getWidth(), media.getHeight(), clipRect);
        m.setClipRect(clipRect);
        animationObjectList.add(m);

        return animationObjectList;
    }

    /**
     * Treats exportADJ == 1 as export mode; any other value takes the non-export branches. The
     * value is also passed to getCanvasRect.
     */
    public static void applyTransitions(final Scene scene, float exportADJ) {
        scene.setPermutationMode(PermutationMode.COMBINATION_MODE);

        canvasRect = QuikHandler.getCanvasRect(exportADJ);

        final float photoDuration = 5;
        float totalOffset = 0;
        final List<MediaObject> mediaObjectList = scene.getAllMedia();
        for (int i = 0; i < mediaObjectList.size(); i++) {
            MediaObject mediaObject = mediaObjectList.get(i);
            float duration = photoDuration;
            // A 3-second video keeps 3 and an 8-second one is cut to 5. Images instead have their
            // intrinsic duration overwritten with 5.
            if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                duration = Math.min(photoDuration, mediaObject.getIntrinsicDuration());
            } else {
                mediaObject.setIntrinsicDuration(photoDuration);
            }
            // The first item keeps this range. The other branches set it again, which only matters
            // where the offset has been moved.
            mediaObject.setTimelineRange(totalOffset, totalOffset + duration);
            if (i == 0) {
                mediaObject.setAnimationList(buildPanAnimations(mediaObject, duration)); //第一个
            } else if (i == mediaObjectList.size() - 1 && i > 1) {
                mediaObject.setTimelineRange(totalOffset, totalOffset + duration);
                mediaObject.setAnimationList(buildRotateAnimations(mediaObject, duration, exportADJ == 1)); //最后一个
            } else if (i % 2 == 1) {
                if (exportADJ == 1) {
                    // Pulls this item 2 seconds earlier. With 5-second photos and at least three
                    // items, item 0 runs 0–5 and item 1 becomes 3–8, so the next item starts at 8
                    // instead of 10.
                    totalOffset -= 2;
                    mediaObject.setTimelineRange(totalOffset, totalOffset + duration);
                    mediaObject.setAnimationList(buildSpinAnimations(mediaObject, duration));
                } else {
                    mediaObject.setTimelineRange(totalOffset, totalOffset + duration);
                    mediaObject.setAnimationList(buildPanAnimations(mediaObject, duration)); //非最后一个
                }
            } else {
                mediaObject.setTimelineRange(totalOffset, totalOffset + duration);
                mediaObject.setAnimationList(buildPanAnimations(mediaObject, duration)); //非最后一个
            }
            // Advances from this item's possibly shifted start, so the overlap carries over to
            // every later item.
            totalOffset += duration;
        }
    }


    /**
     * Builds four keyframes: at 0, a half-size inset tilted 45 degrees; at 15% of duration, the
     * full inset still tilted; at 19.5%, an overscanned frame reaching 10% past each edge with
     * rotation left unset; at duration, that frame scaled by 1.5 with rotation 0. For 5 seconds
     * the keyframes sit at 0, 0.75, 0.975 and 5.
     */
    private static List<AnimationObject> buildSpinAnimations(MediaObject media, float duration) {
        List<AnimationObject> animationObjectList = new ArrayList<>();
        final RectF fullFrame = new RectF(0.15f, 0.15f, 0.85f, 0.85f);
        AnimationObject m;
        m = new AnimationObject(0);
        m.setRotate(45);
        RectF start = QuikHandler.scaleRect(fullFrame, 0.5f);
        m.setRectPosition(start);
        Rect clipRect = new Rect();
        MiscUtils.fixClipRect(canvasRect, media.getWidth(), media.getHeight(), clipRect);
        m.setClipRect(clipRect);
        animationObjectList.add(m);

        m = new AnimationObject(duration * 0.15f);
        m.setRotate(45);
        clipRect = new Rect();
        MiscUtils.fixClipRect(canvasRect, media.getWidth(), media.getHeight(), clipRect);
        m.setClipRect(clipRect);
        m.setRectPosition(new RectF(fullFrame));
        animationObjectList.add(m);

        m = new AnimationObject(duration * 0.195f);
        m.setAnimationInterpolation(AnimationObject.AnimationInterpolation.ACCELERATE);
        RectF end = new RectF(-0.1f, -0.1f, 1.1f, 1.1f);
        clipRect = new Rect();
        MiscUtils.fixClipRect(canvasRect, media.getWidth(), media.getHeight(), clipRect);
        m.setClipRect(clipRect);
        m.setRectPosition(end);
        animationObjectList.add(m);

        m = new AnimationObject(duration);
        RectF rectF = new RectF(end);
        rectF = QuikHandler.scaleRect(rectF, 1.5f);
        clipRect = new Rect();
        MiscUtils.fixClipRect(canvasRect, media.getWidth(), media.getHeight(), clipRect);
        m.setClipRect(clipRect);
        m.setRectPosition(rectF);
        m.setRotate(0);
        animationObjectList.add(m);


        return animationObjectList;
    }
}
