/*
 * Turns one caption into timed render segments. build drops captions whose duration is not
 * positive and scales the caption's show rect to the canvas. A caption without an animation
 * becomes one segment with its own fades. An animated caption goes to addAnimationSegments, which
 * splits the timeline into an optional in segment, a static middle segment and an optional out
 * segment, each built by createSegment. canvasSize is the state these methods share: push
 * placement and the default push points read it, so setOutputSize has to run before build.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.modal.ExpandAnimation;
import com.alvaza.internal.editor.modal.SEO;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionAnimation;
import com.alvaza.models.caption.CaptionLiteObject;

import java.util.ArrayList;
import java.util.List;

public class CaptionSpriteBuilder {

    /**
     * Starts at 0x0, so setOutputSize must be called before building. placeRectAt multiplies by
     * these values, so an unset canvas moves pushed rects to the origin.
     */
    private VirtualVideo.Size canvasSize = new VirtualVideo.Size(0, 0);

    public ArrayList<SEO> build(CaptionLiteObject captionLiteObject) {
        ArrayList<SEO> segments = new ArrayList<>();
        // A caption whose end is at or before its start, e.g. 3.0 to 3.0 seconds, yields an empty
        // list and no segment work is done.
        if (captionLiteObject.getTimelineEnd() - captionLiteObject.getTimelineStart() <= 0) {
            return segments;
        }
        SEO subtitleSegment = createSegment(captionLiteObject);
        List<VisualFilterConfig> filterList = captionLiteObject.getFilterList();
        // The caption's length in milliseconds, e.g. 1.5 to 4.0 seconds gives 2500, is what the
        // flip and filter helper receives for this segment.
        int duration = toMillis(captionLiteObject.getTimelineEnd() - captionLiteObject.getTimelineStart());
        SubtitleEffectUtils.applyFlipAndFilters(captionLiteObject.getFlipType(), filterList, subtitleSegment, captionLiteObject, duration);

        // One scaled rect is shared by every segment built below, so the in, static and out
        // segments all end or start on the same on-canvas position.
        RectF showRect = SubtitleEffectUtils.scaleRect(captionLiteObject.getShowRectF(), canvasSize);
        CaptionAnimation animation = captionLiteObject.getCaptionAnimation();
        if (animation != null) {
            addAnimationSegments(captionLiteObject, showRect, animation, segments);
        } else {
            subtitleSegment.setTimeRange(toMillis(captionLiteObject.getTimelineStart()),
                    toMillis(captionLiteObject.getTimelineEnd()));
            subtitleSegment.setFadeTimes(toMillis(captionLiteObject.getFadeInTime()),
                    toMillis(captionLiteObject.getFadeOutTime()));
            subtitleSegment.setRects(showRect, showRect);
            // Frames get this segment's own span in milliseconds, not the caption's raw seconds.
            SubtitleEffectUtils.applyFrames(captionLiteObject, subtitleSegment.getEndTime() - subtitleSegment.getStartTime(), subtitleSegment);
            segments.add(subtitleSegment);
        }
        return segments;
    }

    /**
     * Only the two numbers are copied into the held size, so later changes to the caller's object
     * do not reach this builder.
     */
    public void setOutputSize(VirtualVideo.Size size) {
        canvasSize.set(size.width, size.height);
    }

    private void addAnimationSegments(CaptionLiteObject captionLiteObject, RectF showRect,
                                      CaptionAnimation animation, ArrayList<SEO> segments) {
        float objectDuration = captionLiteObject.getTimelineEnd() - captionLiteObject.getTimelineStart();
        // For a fade animation the fade-in and fade-out times double as the animation lengths;
        // every other type uses its in and out durations.
        float animInDuration = animation.getAnimationType() == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_FADE ? animation.getFadeIn() : animation.getInDuration();
        float animOutDuration = animation.getAnimationType() == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_FADE ? animation.getFadeOut() : animation.getOutDuration();
        // The 2-second offset makes the shrink start while the two animations alone would still
        // fit, leaving room for the static part.
        final float offset = 2.0f;
        final float totalAnimDuration = animInDuration + animOutDuration + offset;
        // Shrink both animations proportionally when they don't fit into the caption's duration
        if (totalAnimDuration >= objectDuration) {
            // Example: in 1 s, out 1 s, total 4 s, caption 3 s gives in = 1 × 3 / 4 = 0.75 s and
            // out 0.75 s, leaving 1.5 s static.
            animInDuration = animInDuration * objectDuration / totalAnimDuration;
            animOutDuration = animOutDuration * objectDuration / totalAnimDuration;
        }
        int startTime = toMillis(captionLiteObject.getTimelineStart());
        int staticStartTime;
        // No in segment is made when the in length is zero or there is no in type; the static
        // segment then starts at the caption's start.
        if (animInDuration > 0 && animation.getAnimationType() != null) {
            staticStartTime = startTime + toMillis(animInDuration);
            SEO inSegment = buildAnimationSegment(captionLiteObject, animation,
                    animation.getAnimationType(), true, showRect, startTime, staticStartTime);
            SubtitleEffectUtils.applyFrames(captionLiteObject, inSegment.getEndTime() - inSegment.getStartTime(), inSegment);
            segments.add(inSegment);
        } else {
            staticStartTime = startTime;
        }

        SEO staticSegment = createSegment(captionLiteObject);
        // With an out type the static segment stops where the out animation begins; with none it
        // runs to the caption's end.
        if (animation.getAnimationTypeOut() != null) {
            staticSegment.setTimeRange(staticStartTime, toMillis(captionLiteObject.getTimelineEnd() - animOutDuration));
        } else {
            staticSegment.setTimeRange(staticStartTime, toMillis(captionLiteObject.getTimelineEnd()));
        }
        applyFlipAndFilters(captionLiteObject, staticSegment);
        // The static segment has no fade of its own; fading is set only on the in and out
        // segments.
        staticSegment.setFadeTimes(0, 0);
        staticSegment.setRects(showRect, showRect);
        SubtitleEffectUtils.applyFrames(captionLiteObject, staticSegment.getEndTime() - staticSegment.getStartTime(), staticSegment);
        segments.add(staticSegment);

        // The out segment covers the last animOutDuration of the caption and ends exactly at the
        // caption's end.
        if (animOutDuration > 0 && animation.getAnimationTypeOut() != null) {
            int endTime = toMillis(captionLiteObject.getTimelineEnd());
            SEO outSegment = buildAnimationSegment(captionLiteObject, animation,
                    animation.getAnimationTypeOut(), false, showRect, endTime - toMillis(animOutDuration), endTime);
            SubtitleEffectUtils.applyFrames(captionLiteObject, outSegment.getEndTime() - outSegment.getStartTime(), outSegment);
            segments.add(outSegment);
        }
    }

    /**
     * Builds one in or out segment over [startTime, endTime] in milliseconds; isInAnimation picks
     * which side gets the fade and which rect is the animated one.
     */
    private SEO buildAnimationSegment(CaptionLiteObject captionLiteObject,
                                      CaptionAnimation animation,
                                      CaptionAnimation.CaptionAnimationType animationType,
                                      boolean isInAnimation,
                                      RectF showRect,
                                      int startTime,
                                      int endTime) {
        SEO segment = createSegment(captionLiteObject);
        if (isInAnimation) {
            // The fade is clamped to the segment length, e.g. a 750 ms segment with a 1.0 s
            // fade-in gets a 750 ms fade.
            segment.setFadeTimes(Math.min(endTime - startTime, toMillis(animation.getFadeIn())), 0);
        } else {
            segment.setFadeTimes(0, Math.min(endTime - startTime, toMillis(animation.getFadeOut())));
        }
        segment.setTimeRange(startTime, endTime);
        applyFlipAndFilters(captionLiteObject, segment);

        // Zoom in goes from the scaled rect to the show rect; zoom out goes from the show rect to
        // the scaled one.
        if (animationType == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_ZOOM) {
            if (isInAnimation) {
                segment.setRects(scaleRect(showRect, animation.getZoomIn()), showRect);
            } else {
                segment.setRects(showRect, scaleRect(showRect, animation.getZoomOut()));
            }
        } else if (animationType == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_MOVE) {
            if (isInAnimation) {
                // Push points are fractions of the canvas; without one, the show rect's own centre
                // is used, so the rect starts or ends where it already is.
                PointF startPoint = animation.getPushStartPointF();
                if (startPoint == null) {
                    startPoint = new PointF(showRect.centerX() / canvasSize.width, showRect.centerY() / canvasSize.height);
                }
                segment.setRects(placeRectAt(showRect, startPoint), showRect);
            } else {
                PointF endPoint = animation.getPushEndPointF();
                if (endPoint == null) {
                    endPoint = new PointF(showRect.centerX() / canvasSize.width, showRect.centerY() / canvasSize.height);
                }
                segment.setRects(showRect, placeRectAt(showRect, endPoint));
            }
        } else if (animationType == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_EXPAND) {
            // Expand uses direction LEFT, with the boolean set for the out animation, and takes a
            // single show rect instead of a start and end rect pair.
            ExpandAnimation.Params expandMode = new ExpandAnimation.Params(ExpandAnimation.Direction.LEFT, !isInAnimation);
            segment.setAnimation(VisualM.MotionType.EXPAND, expandMode);
            segment.setShowRect(showRect);
        } else if (animationType == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_FADE) {
            // A fade keeps the rect fixed; the visible change comes only from the fade times set
            // above.
            segment.setRects(showRect, showRect);
        } else {
            segment.setRects(showRect, showRect);
        }
        return segment;
    }

    /**
     * The caption's flip and filters for one segment of an animated caption. Its simple
     * animations span the whole caption, so they are not repeated on each segment.
     */
    private static void applyFlipAndFilters(CaptionLiteObject captionLiteObject, SEO segment) {
        if (captionLiteObject.getFlipType() != null) {
            MediaPlacer.applyFlip(segment, captionLiteObject.getFlipType());
        }
        List<VisualFilterConfig> filterList = captionLiteObject.getFilterList();
        // Nothing is added, and apply is not called, when the filter list is null or empty.
        if (filterList != null && filterList.size() > 0) {
            for (int i = 0; i < filterList.size(); i++) {
                VisualFilterConfig filter = filterList.get(i);
                // Only the first filter is added with the final flag set to true.
                segment.addFilter(filter.getId(), filter.build(), i == 0);
            }
            // apply runs once, after every filter has been added.
            segment.apply();
        }
    }

    /**
     * Scales a rect about its centre; a negative scale returns an unchanged copy.
     */
    private RectF scaleRect(RectF rect, float scale) {
        if (scale < 0) {
            return new RectF(rect);
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale, rect.centerX(), rect.centerY());
        RectF result = new RectF();
        matrix.mapRect(result, rect);
        // Each side is held to at least 1.6, grown from the scaled left/top corner: a 100 × 50
        // rect at scale 0.01 becomes 1 × 0.5, then 1.6 × 1.6. Scale 0 lands here too.
        final float minSize = 1.6f;
        float width = result.width();
        float height = result.height();
        if (width < minSize || height < minSize) {
            width = Math.max(minSize, width);
            height = Math.max(minSize, height);
            result.set(result.left, result.top, result.left + width, result.top + height);
        }
        return result;
    }

    /**
     * Keeps the rect's size and moves its centre to a canvas-fraction point; a null point returns
     * an unchanged copy.
     */
    private RectF placeRectAt(RectF baseRect, PointF targetPoint) {
        if (targetPoint == null) {
            return new RectF(baseRect);
        }
        float width = baseRect.width();
        float height = baseRect.height();
        // Example: canvas 1920 × 1080 and point (0.5, 0) give centre (960, 0), leaving half the
        // rect above the top edge.
        float centerX = targetPoint.x * canvasSize.width;
        float centerY = targetPoint.y * canvasSize.height;
        return new RectF(centerX - width / 2.0F, centerY - height / 2.0F,
                centerX + width / 2.0F, centerY + height / 2.0F);
    }

    /**
     * Every segment starts from the caption's path, size and angle, enabled, with MOVE motion; the
     * expand branch overrides the motion later.
     */
    private SEO createSegment(CaptionLiteObject captionLiteObject) {
        SEO segment = new SEO(captionLiteObject.getPath(),
                captionLiteObject.getWidth(),
                captionLiteObject.getHeight());
        segment.setAngle(captionLiteObject.getAngle());
        segment.setEnabled(true);
        segment.setAnimation(VisualM.MotionType.MOVE);
        return segment;
    }

    /**
     * The cast truncates toward zero, so 1.9999 s becomes 1999 ms.
     */
    private static int toMillis(float seconds) {
        return (int) (seconds * 1000);
    }
}
