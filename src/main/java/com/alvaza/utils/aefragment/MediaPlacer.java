package com.alvaza.utils.aefragment;

import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;

/**
 * Places a media's image or group on the canvas: show rect, angle, flip and blending. Flip modes
 * follow the FlipType order (0 none, 1 horizontal, 2 vertical, 3 both).
 */
class MediaPlacer {
    /**
     * The show rect is used as given.
     */
    static final int PLACE_FILL = 0;
    /**
     * The media's clip is fitted inside the show rect, keeping its aspect ratio.
     */
    static final int PLACE_FIT = 1;
    /**
     * The media's clip covers the show rect, keeping its aspect ratio.
     */
    static final int PLACE_COVER = 2;

    /**
     * An image of a fragment layer takes the media's flip and blending; its rect and rotation
     * are set by the caller.
     */
    static void place(ImageObject imageObj, MediaObject mediaObject) {
        applyFlip(imageObj, mediaObject.getFlipType());
        MediaHelper.applyAlphaToImage(mediaObject, imageObj);
    }

    static void place(MediaObject mediaObject, int placementMode, MGroup group, RectF showRect, boolean firstTime) {
        group.setShowRect(toRect(placeRect(mediaObject, placementMode, showRect)));
        if (firstTime) {
            group.setAngle(mediaObject.getShowAngle());
            applyFlip(group, mediaObject.getFlipType());
        }
        MediaHelper.applyAlphaToGroup(mediaObject, group);
    }

    static void place(MediaObject mediaObject, int placementMode, ImageObject image, RectF showRect, boolean firstTime) {
        image.setShowRect(toRect(placeRect(mediaObject, placementMode, showRect)));
        if (firstTime) {
            image.setShowAngle(mediaObject.getShowAngle());
            applyFlip(image, mediaObject.getFlipType());
        }
        MediaHelper.applyAlphaToImage(mediaObject, image);
    }

    static void applyFlip(VisualM visual, FlipType flipType) {
        visual.setFlipMode(flipType != null ? flipType.ordinal() : 0);
    }

    /**
     * For fit and cover the rect keeps its centre and takes the aspect ratio of the media's clip
     * (or of the whole media when it has none).
     */
    private static RectF placeRect(MediaObject mediaObject, int placementMode, RectF showRect) {
        if (showRect == null || showRect.isEmpty() || placementMode == PLACE_FILL) {
            return showRect;
        }
        RectF clip = mediaObject.getClipRectF();
        float mediaRatio;
        if (clip != null && !clip.isEmpty()) {
            mediaRatio = clip.width() / clip.height();
        } else if (mediaObject.getHeight() > 0) {
            mediaRatio = mediaObject.getWidth() / (float) mediaObject.getHeight();
        } else {
            return showRect;
        }
        float rectRatio = showRect.width() / showRect.height();
        float width = showRect.width();
        float height = showRect.height();
        boolean wider = mediaRatio > rectRatio;
        if ((placementMode == PLACE_FIT) == wider) {
            height = width / mediaRatio;
        } else {
            width = height * mediaRatio;
        }
        float cx = showRect.centerX();
        float cy = showRect.centerY();
        return new RectF(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
    }

    private static Rect toRect(RectF rectF) {
        if (rectF == null) {
            return null;
        }
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right),
                Math.round(rectF.bottom));
    }
}
