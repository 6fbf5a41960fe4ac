/*
 * Converts a CaptionLiteObject into SEO subtitle effects. Coordinates are scaled by the video
 * frame size, and times in seconds become whole milliseconds. createSubtitle builds one SEO placed
 * by the caption's display rect. createSubtitles builds an SEO, which may have no path, and gives
 * it image frames; it places the SEO by rect key frames, quad-point key frames, a fixed rect or
 * four fixed corners, and returns it in a list. Both routes share applyFlipAndFilters for flip,
 * filters and simple animation, which ends with seoObj.apply() only when something was added.
 */
package com.alvaza.utils.aefragment;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.modal.QuadPoints;
import com.alvaza.internal.editor.modal.SEO;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.FlipType;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.internal.IFrame;
import com.alvaza.models.internal.animation.SimpleAnimatable;

import java.util.ArrayList;
import java.util.List;

/**
 * 由 CaptionLiteObject 创建 SEO 字幕特效
 */
public class SubtitleEffectUtils {


    /**
     * Truncates toward zero, so 1.2345 s gives 1234 ms and any fraction of a millisecond is
     * dropped.
     */
    private static int secondsToMs(float time) {
        return (int) (time * 1000);
    }

    /**
     * Multiplies x by the frame width and y by the frame height; for a 1280x720 size, (0.5, 0.25)
     * becomes (640, 180). Returns null when either argument is null.
     */
    static PointF scalePoint(PointF p, VirtualVideo.Size size) {
        if (p == null || size == null)
            return null;
        return new PointF(p.x * size.width, p.y * size.height);
    }

    /**
     * Returns a scaled copy and leaves the input rect unchanged; a null rect gives null.
     */
    static RectF scaleRect(RectF rectf, VirtualVideo.Size size) {
        if (rectf != null) {
            RectF newr = new RectF(rectf);
            newr.left = newr.left * size.width;
            newr.right = newr.right * size.width;
            newr.top = newr.top * size.height;
            newr.bottom = newr.bottom * size.height;
            return newr;
        }
        return null;
    }

    /**
     * 创建一组SEO特效
     *
     * @param captionLiteObject
     * @param size              视频画面宽、高
     * @return
     */
    public static SEO createSubtitle(CaptionLiteObject captionLiteObject,
                                VirtualVideo.Size size) {
        String path = captionLiteObject.getPath();
        SEO seoObj = new SEO(path,
                captionLiteObject.getWidth(), captionLiteObject.getHeight());
        // The angle is set around the SEO's center as it stands before setRect is called.
        seoObj.setAngle(captionLiteObject.getAngle(), seoObj.getCenter());
        RectF rectF = scaleRect(captionLiteObject.getShowRectF(), size);
        seoObj.setTimeline(secondsToMs(captionLiteObject.getTimelineStart()),
                secondsToMs(captionLiteObject.getTimelineEnd()));
        seoObj.setFade(secondsToMs(captionLiteObject.getFadeInTime()),
                secondsToMs(captionLiteObject.getFadeOutTime()));
        seoObj.setRect(rectF, rectF);
        List<VisualFilterConfig> filterList = captionLiteObject
                .getFilterList();

        // The span passed on is read back from the SEO after setTimeline, so it is the difference
        // of the two already-truncated millisecond bounds.
        int duration = seoObj.getEndTime()
                - seoObj.getStartTime();
        // Both branches make the same call, so flip, filters and animation are applied whether or
        // not the filter list is empty.
        if (filterList != null && filterList.size() > 0) {
            applyFlipAndFilters(captionLiteObject.getFlipType(),
                    filterList, seoObj, captionLiteObject, duration);
        } else {
            applyFlipAndFilters(captionLiteObject.getFlipType(),
                    captionLiteObject.getFilterList(), seoObj,
                    captionLiteObject, duration);
        }
        return seoObj;
    }

    /**
     * Adds quad-point key frames in pixels from the animation list. The list must hold at least
     * one element, since the first is read without a check.
     */
    private static void applyAnimationList(SEO seoObj,
                                           List<AnimationObject> animationObjects, VirtualVideo.Size size,
                                           CaptionLiteObject captionLiteObject) {
        final AnimationObject animationObject = animationObjects.get(0);

        PointF lt = scalePoint(animationObject.getLt(), size);
        PointF rt = scalePoint(animationObject.getRt(), size);
        PointF lb = scalePoint(animationObject.getLb(), size);
        PointF rb = scalePoint(animationObject.getRb(), size);
        QuadPoints position = new QuadPoints(lt, rt, lb, rb);
        // The alpha is inverted and truncated: getAlpha 0.25 gives 75, and 1.0 gives 0.
        int alpha = (int) (100f - animationObject.getAlpha() * 100f);
        // subline is the caption length in seconds, compared against each later key frame's
        // atTime.
        float subline = captionLiteObject.getTimelineEnd() - captionLiteObject.getTimelineStart();
        seoObj.setKeyFrameMode(true);
        seoObj.setShowByRect(true);
        // The first key frame is added without the time check applied to the others.
        seoObj.addPosition(position, secondsToMs(animationObject.getAtTime()),
                alpha);
        for (int i = 1; i < animationObjects.size(); i++) {
            final AnimationObject animationObject1 = animationObjects.get(i);
            lt = scalePoint(animationObject1.getLt(), size);
            rt = scalePoint(animationObject1.getRt(), size);
            lb = scalePoint(animationObject1.getLb(), size);
            rb = scalePoint(animationObject1.getRb(), size);
            position = new QuadPoints(lt, rt, lb, rb);
            alpha = (int) (100f - animationObject1.getAlpha() * 100f);
            // A key frame past the caption's end is logged and skipped, and the loop goes on. With
            // a 3 s caption, an atTime of 3.5 is dropped, but a later one at 2.0 is still added.
            if (animationObject1.getAtTime() <= subline) {
                seoObj.addPosition(position, secondsToMs(animationObject1.getAtTime()),
                        alpha);
            } else {
                Log.e("SEOUtils", "createSEO: time error： atTime:" + animationObject1.getAtTime() + (" subline:") + subline);
            }
        }
    }


    /**
     * Applies flip first, then filters in list order, then simple animation. apply() runs only
     * when a filter or animation was added, so a flip alone does not trigger it.
     */
    static void applyFlipAndFilters(FlipType flipType,
                                    List<VisualFilterConfig> filterList, SEO seoObj,
                                    SimpleAnimatable animatable, int duration) {
        if (flipType != null)
            MediaPlacer.applyFlip(seoObj, flipType);
        boolean isNotify = false;
        if (filterList != null && filterList.size() > 0) {
            isNotify = true;
            boolean setColor;
            int size = filterList.size();
            for (int i = 0; i < size; i++) {
                VisualFilterConfig filter = filterList.get(i);
                // Only the first filter is added with setColor true.
                setColor = i == 0;
                seoObj.addFilter(filter.getId(), filter.build(), setColor);
            }
        }
        if (animatable.hasSimpleAnimation()) {
            isNotify = true;
            // Both callers pass duration as the SEO's end time minus its start time in
            // milliseconds.
            AnimationHelper.apply(animatable, seoObj, false, duration);
        }
        if (isNotify) {
            seoObj.apply();
        }
    }

    /**
     * Adds each frame whose atTime is below duration and then sets the frame end; a null or empty
     * frame list leaves the SEO untouched.
     */
    public static void applyFrames(CaptionLiteObject captionLiteObject,
                                   int duration, SEO mSeo) {
        List<IFrame> frames = captionLiteObject.getFrameList();

        if (frames != null && frames.size() > 0) {
            for (int i = 0; i < frames.size(); i++) {
                IFrame item = frames.get(i);
                if (item.getAtTime() < duration) {
                    mSeo.addFrame(item.getAtTime(), item.getPath());
                }
            }
            int duration1 = 20;
            // 结束帧时间 = 最后一帧时间 + 最后两帧的间隔（默认20）
            if (frames.size() >= 2) {
                // The end extends past the last frame by the last gap when that gap is positive,
                // otherwise by 20. Frames at 0, 40 and 80 end at 120, and a single frame at 50
                // ends at 70.
                int temp = frames.get(frames.size() - 1).getAtTime() - frames.get(frames.size() - 2).getAtTime();
                if (temp > 0) {
                    duration1 = temp;
                }
            }
            // The end is taken from the last listed frame even if that frame was skipped above for
            // reaching duration.
            mSeo.setFrameEnd((frames.get(frames.size() - 1)
                    .getAtTime() + duration1));
        }
    }


    /**
     * 创建字幕特效的特效集合
     *
     * @param captionLiteObject 字幕特效实体   SubtitleEffects 实体
     * @param size              视频画面宽、高
     */
    public static List<SEO> createSubtitles(
            CaptionLiteObject captionLiteObject, VirtualVideo.Size size) {
        List<SEO> subtitleSegments = new ArrayList<SEO>();
        // This truncates the difference once, while the SEO bounds are truncated one by one. Start
        // 0.0005 s and end 1.0 s give 999 here but bounds of 0 and 1000.
        int duration = secondsToMs(captionLiteObject.getTimelineEnd()
                - captionLiteObject.getTimelineStart());
        SEO seoObj;
        // A null or empty path builds the SEO from width and height alone.
        if (TextUtils.isEmpty(captionLiteObject.getPath()))
            seoObj = new SEO(captionLiteObject.getWidth(),
                    captionLiteObject.getHeight());
        else
            seoObj = new SEO(captionLiteObject.getPath(),
                    captionLiteObject.getWidth(), captionLiteObject.getHeight());
        seoObj.setTimeline(secondsToMs(captionLiteObject.getTimelineStart()),
                secondsToMs(captionLiteObject.getTimelineEnd()));
        seoObj.setFade(secondsToMs(captionLiteObject.getFadeInTime()),
                secondsToMs(captionLiteObject.getFadeOutTime()));
        applyFlipAndFilters(captionLiteObject.getFlipType(),
                captionLiteObject.getFilterList(), seoObj,
                captionLiteObject, seoObj.getEndTime()
                        - seoObj.getStartTime());
        seoObj.setKeyFrameMode(true);
        seoObj.setShowByRect(true);
        // Both arguments are the caption angle here, whereas createSubtitle passes the SEO center
        // as the second.
        seoObj.setAngle(captionLiteObject.getAngle(), captionLiteObject.getAngle());
        applyFrames(captionLiteObject, duration, seoObj);
        List<AnimationObject> animationObjects = captionLiteObject
                .getAnimationList();
        if (animationObjects != null && animationObjects.size() > 0) {
            // The first animation decides the mode for the whole list: rect key frames if it is
            // show-by-rect, quad points otherwise.
            if (animationObjects.get(0).isShowByRectF()) {
                List<VisualM.KeyFrame> keyFrames = new ArrayList<VisualM.KeyFrame>();
                RectF src = scaleRect(
                        captionLiteObject.getShowRectF(), size);
                seoObj.setRect(src, src);
                for (int i = 0; i < animationObjects.size(); i++) {
                    AnimationObject animationObject = animationObjects.get(i);
                    // The first key frame with a negative time or a time past duration ends the
                    // loop, so it and every later one are dropped. With duration 3000, an atTime
                    // of 3.5 s stops it.
                    if (animationObject.getAtTime() < 0
                            || secondsToMs(animationObject.getAtTime()) > duration) {
                        Log.e("SEOUtils",
                                "createSubtitleEffectsByAnimationObject: please check CaptionLiteObject AnimationObject.setAtTime(float)！");
                        break;
                    }
                    keyFrames
                            .add(new VisualM.KeyFrame(secondsToMs(animationObject
                                    .getAtTime()), scaleRect(
                                    animationObject.getRectPosition(),
                                    size), animationObject.getRotate()));
                }
                // Key frames gathered before a rejected one are still set.
                seoObj.setKeyFrames(keyFrames);
            } else {
                applyAnimationList(seoObj,
                        animationObjects, size,
                        captionLiteObject);
            }
            subtitleSegments.add(seoObj);
        } else {
            if (captionLiteObject.isShowByRectF()) {
                RectF rectFSrc = scaleRect(
                        captionLiteObject.getShowRectF(),
                        size);
                seoObj.setRect(rectFSrc, rectFSrc);
                subtitleSegments.add(seoObj);
            } else {
                PointF lt = scalePoint(captionLiteObject.getLt(), size);
                PointF rt = scalePoint(captionLiteObject.getRt(), size);
                PointF lb = scalePoint(captionLiteObject.getLb(), size);
                PointF rb = scalePoint(captionLiteObject.getRb(), size);
                // All four corners must be present; otherwise the corners are logged, the SEO is
                // not added, and the returned list is empty.
                if (lt != null && rt != null && lb != null && rb != null) {
                    seoObj.setPosition(new QuadPoints(lt, rt, lb, rb));
                    subtitleSegments.add(seoObj);
                } else {
                    Log.e("SEOUtils",
                            "createSubtitleEffectsByAnimationObject:  lt:" + captionLiteObject.getLt()
                                    + " rt:" + captionLiteObject.getRt()
                                    + " lb:" + captionLiteObject.getLb()
                                    + "  rb:" + captionLiteObject.getRb());
                }

            }

        }

        // The list holds at most one SEO.
        return subtitleSegments;
    }

}
