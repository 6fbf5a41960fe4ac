package com.alvaza.utils.aefragment;

import android.content.Context;
import android.graphics.Rect;

import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.models.MediaObject;
import com.alvaza.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets up a free-standing image or video object (a background media) from its media.
 */
public class VisualObjectFactory {

    /**
     * The object is shown in showRect; its crop is the media's clip rect when useMediaClip is set
     * and the media has one, otherwise the centre of the media at the aspect of clipBounds. It runs
     * over the media's timeline window (or 0..duration) and its trim; video keeps its sound only
     * withAudio and outside snapshots.
     */
    public static void setup(Context context, ImageObject image, MediaObject media, boolean isSnapshot,
                             Rect showRect, Rect clipBounds, boolean useMediaClip, boolean withAudio) {
        Rect crop = null;
        if (useMediaClip) {
            Rect clip = media.getClipRect();
            if (clip != null && !clip.isEmpty()) {
                crop = new Rect(clip);
            }
        }
        if (crop == null) {
            crop = new Rect();
            float aspectRatio = clipBounds.height() > 0 ? clipBounds.width() / (clipBounds.height() + 0f) : 1f;
            MiscUtils.fixClipRect(aspectRatio, media.getWidth(), media.getHeight(), crop);
        }
        image.setClipRect(crop, crop);
        image.setShowRect(new Rect(showRect));
        if (media.getTimelineFrom() >= 0 && media.getTimelineFrom() < media.getTimelineTo()) {
            image.setTimeline(MiscUtils.s2ms(media.getTimelineFrom()), MiscUtils.s2ms(media.getTimelineTo()));
        } else {
            image.setTimeline(0, MiscUtils.s2ms(media.getDuration()));
        }
        if (image instanceof VideoObject) {
            VideoObject video = (VideoObject) image;
            if (media.getTrimStart() < media.getTrimEnd()) {
                video.setRange(MiscUtils.s2ms(media.getTrimStart()), MiscUtils.s2ms(media.getTrimEnd()));
            }
            video.setSpeed(media.getSpeed(), media.getSpeedHoldPitch());
            video.setMuted(isSnapshot || !withAudio || media.isAudioMute());
        }
        List<ImageObject> images = new ArrayList<>();
        images.add(image);
        MediaHelper.applyFilters(media, showRect.height() > 0 ? showRect.width() / (showRect.height() + 0f) : 1f, images);
        MediaHelper.applyAlphaToImage(media, image);
        image.setEnabled(true);
    }
}
