/*
 * Builds one timeline group around a single MediaObject. It sizes the group to the output frame
 * and places the clip's start and end in the parent timeline. It wraps the media in an image or
 * video object and gives that object its trim, display rect, crop and alpha. When the source is
 * not muted and a list is given, an audio object for it is appended to that list, so callers
 * collect sound apart from the returned group. Before returning, the media object is bound to its
 * inner visual object and to the group.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.utils.MiscUtils;

import java.util.List;

public class MediaGroupFactory {
	/**
	 * 
	 * @param startTime
	 *            时间线开始位置
	 * @param duration
	 *            时间线时长
	 * @param mediaObject
	 *            素材数据主体
	 * @param size
	 *            视频画面宽、高
	 * @param outAudioLine
	 *            支持素材有声音的输出音轨
	 * @return 素材组，mediaObject 为 null 时返回 null
	 */
	public static MGroup create(float startTime, float duration,
	                            MediaObject mediaObject, VirtualVideo.Size size, List<AudioObject> outAudioLine) {
		if (mediaObject == null) {
			return null;
		}
		mediaObject.getInternalObj().setCanvasRect(new Rect(0, 0, size.width, size.height));
		MGroup mG = new MGroup();
		mG.setShowByRect(true);
		mG.setAutoScale(true);
		// The + 0.0f forces float division: a 1280x720 frame gives about 1.778 rather than the
		// integer 1.
		mG.setAspectRatio(size.width / (size.height + 0.0f));
		// 主体开始位置
		float mainStart = startTime + mediaObject.getTimelineFrom();
		float timelineDuration = mediaObject.getLineDuration();
		// The end is the sooner of the slot end and the media's own span, and lineDuration is used
		// over getDuration only when it is positive. For example startTime 10, duration 5,
		// timelineFrom 1, lineDuration 0 and getDuration 6 give mainStart 11 and mainEnd min(15,
		// 17) = 15.
		float mainEnd;
		if (timelineDuration > 0) {
			mainEnd = Math.min(startTime + duration, mainStart
					+ timelineDuration);
		} else {
			mainEnd = Math.min(startTime + duration, mainStart
					+ mediaObject.getDuration());
		}
		mG.setTimeline(MiscUtils.s2ms(mainStart),
				MiscUtils.s2ms(mainEnd));

        ImageObject mo;
        // 创建主体
        if (mediaObject.getMediaType() != MediaType.MEDIA_VIDEO_TYPE) {
            mo = new ImageObject(mediaObject.getMediaPath(),
                    MiscUtils.s2ms(mediaObject.getIntrinsicDuration()),
                    mediaObject.getWidthInternal(), mediaObject
                    .getHeightInternal());
            mo.setContentType(VisualM.ContentType.STATIC);
        } else {
            mo = new VideoObject(mediaObject.getMediaPath(),
                    MiscUtils.s2ms(mediaObject.getIntrinsicDuration()),
                    mediaObject.getWidthInternal(),
                    mediaObject.getHeightInternal(), false);
            ((VideoObject) mo)
                    .setForceSWDecoder(mediaObject.isForceSWDecoder());
        }
		boolean isMainVideo = mo instanceof VideoObject;
		// Trim is set only for video or motion images, and only when trimStart is strictly below
		// trimEnd; equal or reversed values leave the object untrimmed.
		if ((isMainVideo || mediaObject.isMotionImage())
				&& (mediaObject.getTrimStart() < mediaObject.getTrimEnd())) {
            mo.setTrim(MiscUtils.s2ms(mediaObject.getTrimStart()),
                    MiscUtils.s2ms(mediaObject.getTrimEnd()));
		}
		// 适配实际显示区域
        RectF mainRect = null;
		if (mediaObject.isShowByRectF()) {
            mainRect = mediaObject.getShowRectF();
			// A missing or empty display rect falls back to the unit rect (0, 0, 1, 1) before
			// MediaHelper.mapRectF maps it onto the canvas rect.
			if (mainRect == null || mainRect.isEmpty()) {
				mainRect = new RectF(0, 0, 1, 1);
			}
			MediaHelper.mapRectF(mainRect, new Rect(0, 0,
					size.width, size.height));
			// The mapped rect is copied, so later steps work on their own RectF instance.
			mainRect = new RectF(mainRect);
		}
		// 裁剪区域：未指定时按显示区域计算
		Rect cropRect;
		// Without an explicit clip, the crop is derived from the display rect, which is still null
		// when show-by-rect is off. An explicit clip is truncated to whole pixels by the int
		// casts.
		if (mediaObject.getClipRectF() == null || mediaObject.getClipRectF().isEmpty()) {
			cropRect = new Rect();
			MiscUtils.fixClipRect(mainRect, mediaObject.getWidth(),
					mediaObject.getHeight(), cropRect);
		} else {
			cropRect = new Rect((int) mediaObject.getClipRectF().left,
					(int) mediaObject.getClipRectF().top,
					(int) mediaObject.getClipRectF().right,
					(int) mediaObject.getClipRectF().bottom);
		}
		mo.setClipRect(cropRect, cropRect);
		// The inner object starts at 0, so its timing is relative to the group and spans the
		// group's own length, mainEnd - mainStart.
		mo.setTimeline(0, MiscUtils.s2ms(mainEnd - mainStart));

		MediaHelper.applyAlphaToImage(mediaObject, mo);
		mo.setOriginalAngle(mediaObject.getOriginalAngle());
        // The crop aspect uses float division, so a zero-height crop yields Infinity or NaN
        // instead of throwing.
        mediaObject.bindImageObjectInternal(mo,
				(float) (cropRect.width()) / cropRect.height());

		mo.setShowByRect(true);
		if (isMainVideo) {
			((VideoObject) mo).setVideoEnabled(true);
		}
		mo.setZOrder(0);

        // 添加主体音效（视频素材存在音效）
        if (!mediaObject.isAudioMute()
                && outAudioLine != null) {
            final TimelineM clip = EnhanceVideoEditor.createMedia(null,
                    mo.getSource(), true);
            // Only an AudioObject result is used; any other type returned by createMedia is
            // dropped.
            if (clip instanceof AudioObject) {
                AudioObject audio = (AudioObject) clip;
                // For example, trimStart 1 s, start 0 and trimEnd 5000 ms give trimFrom = 1000.
                // With mainStart at 2 s, timelineEnd = 2000 + 4000 = 6000, capped at mainEnd.
                int trimFrom = MiscUtils.s2ms(mediaObject
                        .getTrimStart())
                        + mo.getStartTime();
                audio.setTrim(trimFrom, mo.getTrimEnd());
                int timelineEnd = MiscUtils.s2ms(mainStart)
                        + (mo.getTrimEnd() - trimFrom);
                audio.setTimeline(MiscUtils.s2ms(mainStart),
                        Math.min(timelineEnd, MiscUtils.s2ms(mainEnd)));
                audio.setTrackType(2);
                audio.setMixFactor(mediaObject.getMixFactor());
                outAudioLine.add(audio);
            }
        }
        // The group is bound to the media object's internal object before the visual object is
        // added, and the group is returned with this one member.
        mediaObject.getInternalObj().bindGroup(mG);
		mG.addMedia(mo);
		return mG;
	}
}
