/*
 * Builds the engine image or video object for a media item. It then turns the item's trim,
 * timeline span and animation group into ranges and into key frames or quad frames on a group.
 * createImageObject is the first step. buildTimeline then sets the object's source and timeline
 * ranges and calls buildAnimation, which resets the group and fills it with either rectangle key
 * frames or corner-point quad frames. The show rectangle from ClipRectCalculator is returned in an
 * AnimResult, and unless padding is disabled it is also stored on the media's internal object.
 */
package com.alvaza.utils.aefragment;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.Quad;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AnimationGroup;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.aefragment.anim.AnimResult;

import java.util.ArrayList;
import java.util.List;

public class ImageObjectBuilder {

    /**
     * Thin wrapper over MediaHelper.mapPoint, used below for each quad corner.
     */
    public static PointF mapPoint(PointF ptf, Rect baseRect) {
        return MediaHelper.mapPoint(ptf, baseRect);
    }


    /**
     * In puzzle mode the crop and display rectangles already on the media are kept; otherwise both
     * are overwritten first. Video media become a VideoObject carrying decoder, speed and
     * speed-curve settings; all other media become a plain ImageObject.
     */
    public static ImageObject createImageObject(boolean isPuzzle, MediaObject obj, Rect mediaRect, Rect splitRect,
                                                int overlap, boolean charAnim) {
        if (!isPuzzle) {
            obj.getInternalObj().setCropRect(mediaRect);
            obj.getInternalObj().setDisplayRect(splitRect);
        }
        ImageObject result;
        obj.getInternalObj().setMixFactor(overlap);
        if (obj.getMediaType() != MediaType.MEDIA_VIDEO_TYPE) {
            // *****************图片编辑*********************************************
            ImageObject imgv = new ImageObject(obj.getMediaPath(), MiscUtils.s2ms(obj.getIntrinsicDuration()),
                obj.getWidthInternal(), obj.getHeightInternal());
            result = imgv;
            imgv.setScaleMode(VisualM.ScaleMode.STATIC);
            imgv.setSpeed(obj.getSpeed());
        } else {
            // *****************视频编辑*********************************************
            ImageObject other = new VideoObject(obj.getMediaPath(), MiscUtils.s2ms(obj.getIntrinsicDuration()),
                obj.getWidthInternal(), obj.getHeightInternal(), false);
            result = other;
            other.setScaleMode(VisualM.ScaleMode.STATIC);
            VideoObject vos = (VideoObject) other;
            vos.setForceSWDecoder(obj.isForceSWDecoder());
            vos.setSpeed(obj.getSpeed(), obj.getSpeedHoldPitch());
            vos.setSpeedCurve(obj.getSpeedCurvePoints());
            // Sets the source range only when the trim start lies before the trim end.
            if (obj.getTrimStart() < obj.getTrimEnd()) {
                other.setRange(MiscUtils.s2ms(obj.getTrimStart()), MiscUtils.s2ms(obj.getTrimEnd()));
            }
        }
        if (charAnim) {
            MediaHelper.applyAlphaToImage(obj, result);
        }
        // Falls back to 1 for a null or empty media rectangle; for example, 1920 by 1080 gives
        // about 1.78.
        float aspRatio = 1.0f;
        if (mediaRect != null && !mediaRect.isEmpty()) {
            aspRatio = mediaRect.width() * 1.0f / mediaRect.height();
        }
        obj.bindImageObjectInternal(result, aspRatio);
        result.setEnabled(true);
        result.setLayer(0);
        return result;
    }

    public static AnimResult buildTimeline(MediaObject mo, MGroup root, ImageObject iv, Rect bindRect, Rect fitSize) {
        // Motion images are trimmed the same way as videos, and only when the trim start is below
        // the trim end.
        if ((iv instanceof VideoObject || mo.isMotionImage()) && mo.getTrimStart() < mo.getTrimEnd()) {
            iv.setRange(MiscUtils.s2ms(mo.getTrimStart()), MiscUtils.s2ms(mo.getTrimEnd()));
        }
        // A valid timeline span (from at least 0 and below to) makes the line duration the length;
        // otherwise the media duration is used. Both ranges start at 0.
        if (mo.getTimelineFrom() >= 0 && mo.getTimelineFrom() < mo.getTimelineTo()) {
            iv.setTimeRange(0, MiscUtils.s2ms(mo.getLineDuration()));
        } else {
            iv.setTimeRange(0, MiscUtils.s2ms(mo.getDuration()));
        }
        // Argument order matters: fitSize is passed as bindRect and bindRect as cropRect.
        return buildAnimation(false, mo, iv, fitSize, bindRect, root);
    }

    public static AnimResult buildAnimation(boolean disablePadding, MediaObject mo, ImageObject imp,
                                            Rect bindRect, Rect cropRect, MGroup mg) {
        List<AnimationGroup> anims = mo.getAnimGroupList();
        boolean validAnim = anims != null && anims.size() > 0;
        // Computed before the group is reset, so the result does not depend on the group's old
        // frames.
        RectF clipRect = ClipRectCalculator.computeShowRect(disablePadding, mo, imp, false, bindRect, cropRect);
        mo.getInternalObj().setHasAnimation(validAnim);
        // Drops key frames and state left from an earlier build so the frames added below are the
        // only ones, and then enables tweening.
        mg.setKeyFrames((List<VisualM.KeyFrame>) null);
        mg.reset();
        mg.setTweenEnabled(true);
        AnimResult trackImpl = new AnimResult();
        List<VisualM.KeyFrame> keyFrames;
        if (validAnim) {
            // 目前素材只支持一组特效动画
            AnimationGroup g = anims.get(0);
            List<AnimationObject> objects = g.getAnimationObjectList();
            int animCount = objects.size();
            float lineDuration;
            // A timeline span overrides the group's own length; for example, from 2 to 5 gives 3.
            // A group length of 0 falls back to the media duration.
            if (mo.getTimelineFrom() >= 0 && mo.getTimelineTo() > mo.getTimelineFrom()) {
                // 剩余时长
                lineDuration = mo.getTimelineTo() - mo.getTimelineFrom();
            } else {
                lineDuration = g.getLineDuration();
                if (lineDuration == 0) {
                    lineDuration = mo.getDuration();
                }
            }
            AnimationObject ao1 = objects.get(0);
            // The first object picks the mode for the whole group: rectangle key frames, or quads
            // built from four mapped corners.
            if (ao1.isShowByRectF()) {
                keyFrames = new ArrayList<>();
                // Key frame rectangles are scaled by the size of cropRect, not bindRect.
                VirtualVideo.Size size = new VirtualVideo.Size(cropRect.width(), cropRect.height());
                for (int frameCount = 0; frameCount < animCount; frameCount++) {
                    AnimationObject object = objects.get(frameCount);
                    // Stops at the first frame timed below 0 or past the line duration and keeps
                    // the frames gathered so far; the group is still marked animated.
                    if (object.getAtTime() < 0 || object.getAtTime() > lineDuration) {
                        Log.e("BuildImp", "fixMediaAnim: please check  AnimationObject.setAtTime(float)！");
                        break;
                    }
                    RectF rectF = AnimationHelper.toPixels(object.getRectPosition(), size);
                    VisualM.KeyFrame kf = new VisualM.KeyFrame(MiscUtils.s2ms(object.getAtTime()), rectF,
                            object.getRotate());
                    kf.setAlpha(MediaHelper.toAlpha(object.getAlpha()));
                    keyFrames.add(kf);

                }
                mg.setKeyFrames(keyFrames);
                trackImpl.setAnimated(true);
            } else {
                // The first quad is added without the time check that later quads get.
                PointF p1 = mapPoint(ao1.getLt(), bindRect);
                PointF p2 = mapPoint(ao1.getRt(), bindRect);
                PointF p3 = mapPoint(ao1.getLb(), bindRect);
                PointF p4 = mapPoint(ao1.getRb(), bindRect);
                Quad q = new Quad(p1, p2, p3, p4);
                int alpha = MediaHelper.toAlpha(ao1.getAlpha());
                mg.addQuadFrame(q, MiscUtils.s2ms(ao1.getAtTime()), alpha);
                objects.get(animCount - 1).getAtTime();
                mo.getSpeed();
                // Later quads past the line duration are logged and skipped, whereas the rectangle
                // path stops at the first such frame.
                for (int i = 1; i < animCount; i++) {
                    AnimationObject ao = objects.get(i);
                    p1 = mapPoint(ao.getLt(), bindRect);
                    p2 = mapPoint(ao.getRt(), bindRect);
                    p3 = mapPoint(ao.getLb(), bindRect);
                    p4 = mapPoint(ao.getRb(), bindRect);
                    q = new Quad(p1, p2, p3, p4);

                    alpha = MediaHelper.toAlpha(ao.getAlpha());
                    if (ao.getAtTime() <= lineDuration) { // 不能大于剩余时长
                        ao.getAtTime();
                        mo.getSpeed();
                        mg.addQuadFrame(q, MiscUtils.s2ms(ao.getAtTime()), alpha);
                    } else {
                        Log.e("BuildImp", "fixMediaAnim: time error： atTime:" + ao.getAtTime() + ">> mo:" + mo.getIntrinsicDuration() + ">>" + lineDuration);
                    }
                }
            }

        }
        // With padding disabled, the rectangle is only returned and is not stored on the media.
        if (!disablePadding) {
            mo.getInternalObj().setClipRect(clipRect);
        }
        trackImpl.setClipRect(clipRect);
        return trackImpl;
    }

}
