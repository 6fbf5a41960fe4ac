/*
 * Works out where a media object's image sits inside srcRect and which part of the media is
 * clipped. It writes clip rect, show rect and angle onto the image object and returns the show
 * rect in srcRect's pixel space. When the media is placed by a rect, the fit mode, whether a clip
 * rect was set, and the show and rotation angles choose how the show rect and clip rect are
 * derived from each other. Otherwise the media's four show corner points are mapped into srcRect
 * and their bounding box is used. Unless simpleMode is set, the result is also stored on the
 * media's internal object, normalized by srcRect's size.
 */
package com.alvaza.utils.aefragment;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.MediaObject;
import com.alvaza.utils.MiscUtils;

public class ClipRectCalculator {

    /**
     * showRectF starts as the whole srcRect and each branch narrows it; clipRect starts as the
     * media's own clip or its full size.
     */
    public static RectF computeShowRect(boolean simpleMode, MediaObject mediaObject,
                                        ImageObject imageObject, boolean bindRenderBaseGroup,
                                        Rect srcRect, Rect imgRect) {
        RectF originalShowRect = null;
        int srcWidth = srcRect.width();
        int srcHeight = srcRect.height();
        RectF showRectF = new RectF(srcRect);
        Rect clipRect;
        boolean hasClipRect;
        RectF clipRectF = mediaObject.getClipRectF();
        // A null or empty clip counts as no clip and selects the full media size, which makes the
        // show rect, not the clip, drive the result.
        if (clipRectF == null || clipRectF.isEmpty()) {
            hasClipRect = false;
            clipRect = new Rect(0, 0, mediaObject.getWidth(), mediaObject.getHeight());
        } else {
            hasClipRect = true;
            clipRect = EditorHelper.toRect(clipRectF);
        }
        AspectRatioFitMode aspectRatioFitMode = mediaObject.getAspectRatioFitMode();
        if (mediaObject.isShowByRectF()) {
            originalShowRect = new RectF(mediaObject.getShowRectF());
            // Without a clip, the show rect comes first and the clip rect is later cut from the
            // media to match its aspect.
            if (!hasClipRect) {
                boolean applyShowRectFlag = false;
                // Adding 0f forces float division, e.g. 1920 × 1080 gives about 1.778.
                float srcAsp = srcRect.width() / (srcRect.height() + 0f);
                if (aspectRatioFitMode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                    // An empty show rect defaults to the full normalized area 0,0,1,1.
                    if (originalShowRect.isEmpty()) {
                        originalShowRect = new RectF(0, 0, 1, 1);
                    }
                    RectF aspectRect = null;
                    // In the expanding mode the aspect starts from srcRect itself, not from the
                    // media's stored show aspect as in the keep-aspect branch below.
                    float showAsp = srcRect.width() / (srcRect.height() + 0f);
                    // Only 90 and 270 swap sides; any other non-zero show angle takes the
                    // unrotated path below.
                    if (mediaObject.getShowAngle() != 0) {
                        if (mediaObject.getShowAngle() == 90 || mediaObject.getShowAngle() == 270) {
                            aspectRect = new RectF(MediaHelper.buildSize(showAsp, srcRect));
                            showRectF.set(aspectRect);
                            // The larger of the two swapped-side ratios makes the rotated rect
                            // cover srcRect; the keep-aspect branch below uses the smaller one so
                            // it fits inside.
                            float scaleX = Math.max((float) srcRect.height() / showRectF.width(),
                                    (float) srcRect.width() / showRectF.height());
                            showRectF = MiscUtils.zoomRectF(showRectF, scaleX, scaleX);
                        } else {
                            aspectRect = new RectF(MediaHelper.buildSize(showAsp, srcRect));
                            // The built pixel rect is turned into fractions of srcRect before it
                            // is normalized back into showRectF.
                            originalShowRect.set(aspectRect.left / srcRect.width(),
                                    aspectRect.top / srcRect.height(),
                                    aspectRect.right / srcRect.width(),
                                    aspectRect.bottom / srcRect.height());
                            MediaHelper.normalizeRect(originalShowRect, srcRect);
                            showRectF.set(originalShowRect);
                        }
                        // The flag tells the shared step after the branches that showRectF is
                        // already final.
                        applyShowRectFlag = true;
                    } else {
                        if (mediaObject.checkIsLandRotate()
                                || mediaObject.getAngle() == 90
                                || mediaObject.getAngle() == 270) {
                            // A landscape-rotated media or one at 90 or 270 degrees inverts the
                            // aspect, e.g. 16:9 becomes 0.5625.
                            showAsp = 1f / showAsp;
                        }
                        aspectRect = new RectF(MediaHelper.buildSize(showAsp, srcRect));
                        originalShowRect.set(aspectRect.left / srcRect.width(),
                                aspectRect.top / srcRect.height(),
                                aspectRect.right / srcRect.width(),
                                aspectRect.bottom / srcRect.height());
                    }
                } else if (aspectRatioFitMode == AspectRatioFitMode.KEEP_ASPECTRATIO
                        && bindRenderBaseGroup) {
                    if (originalShowRect.isEmpty()) {
                        originalShowRect = new RectF(0, 0, 1, 1);
                    }
                } else if (aspectRatioFitMode == AspectRatioFitMode.KEEP_ASPECTRATIO
                        && originalShowRect.isEmpty()) {
                    RectF aspectRect = null;
                    float showAsp = mediaObject.getShowAsp();
                    if (mediaObject.getShowAngle() != 0) {
                        if (mediaObject.getShowAngle() == 90 || mediaObject.getShowAngle() == 270) {
                            aspectRect = new RectF(MediaHelper.buildSize(mediaObject.getSrcAsp(), new Rect(srcRect)));
                            showRectF.set(aspectRect);
                            float scaleX = Math.min((float) srcRect.height() / showRectF.width(),
                                    (float) srcRect.width() / showRectF.height());
                            showRectF = MiscUtils.zoomRectF(showRectF, scaleX, scaleX);
                        } else {
                            aspectRect = new RectF(MediaHelper.buildSize(showAsp, srcRect));
                            originalShowRect.set(aspectRect.left / srcRect.width(),
                                    aspectRect.top / srcRect.height(),
                                    aspectRect.right / srcRect.width(),
                                    aspectRect.bottom / srcRect.height());
                            MediaHelper.normalizeRect(originalShowRect, srcRect);
                            showRectF.set(originalShowRect);
                        }
                        applyShowRectFlag = true;
                    } else {
                        if (mediaObject.checkIsLandRotate()
                                || mediaObject.getAngle() == 90
                                || mediaObject.getAngle() == 270) {
                            showAsp = 1f / showAsp;
                        }
                        // Snap to the source aspect ratio when they are almost the same
                        if (isNearlyEqual(showAsp, srcAsp)) {
                            showAsp = srcAsp;
                        }
                        aspectRect = new RectF(MediaHelper.buildSize(showAsp, srcRect));
                        originalShowRect.set(aspectRect.left / srcRect.width(),
                                aspectRect.top / srcRect.height(),
                                aspectRect.right / srcRect.width(),
                                aspectRect.bottom / srcRect.height());
                    }
                }
                // Every path that did not set the flag reaches showRectF here, as long as the
                // normalized show rect is not empty.
                if (!originalShowRect.isEmpty() && !applyShowRectFlag) {
                    MediaHelper.normalizeRect(originalShowRect, srcRect);
                    showRectF.set(originalShowRect);
                }
                // The expanding mode cuts a clip from the media with the show rect's aspect,
                // swapping media width and height at 90 or 270 degrees.
                if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                    clipRect = new Rect();
                    float destClipAsp = showRectF.width() / (showRectF.height() + 0f);
                    int mediaObjectWidth = mediaObject.getWidth();
                    int mediaObjectHeight = mediaObject.getHeight();
                    if (mediaObject.getAngle() == 90 || mediaObject.getAngle() == 270) {
                        MiscUtils.fixClipRect(destClipAsp, mediaObjectHeight, mediaObjectWidth, clipRect);
                    } else {
                        MiscUtils.fixClipRect(destClipAsp, mediaObjectWidth, mediaObjectHeight, clipRect);
                    }
                } else if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                    clipRect = new Rect();
                    float destClipAsp = showRectF.width() / (showRectF.height() + 0f);
                    int mediaObjectWidth = mediaObject.getWidth();
                    int mediaObjectHeight = mediaObject.getHeight();
                    // A non-zero show angle keeps the whole media as the clip.
                    if (mediaObject.getShowAngle() != 0) {
                        clipRect = new Rect(0, 0, mediaObjectWidth, mediaObjectHeight);
                    } else if ((mediaObject.getAngle() % 180 == 0)) {
                        // Exact float equality with the source aspect keeps the whole media; any
                        // other aspect is cut to fit.
                        if (destClipAsp == srcAsp) {
                            clipRect.set(0, 0, mediaObjectWidth, mediaObjectHeight);
                        } else {
                            MiscUtils.fixClipRect(destClipAsp, mediaObjectWidth, mediaObjectHeight, clipRect);
                        }
                    } else {
                        MiscUtils.fixClipRect(destClipAsp, mediaObjectHeight, mediaObjectWidth, clipRect);
                    }
                }
            } else {
                // With a clip set, the show rect is fitted to the clip's aspect inside srcRect.
                RectF newRectF = new RectF();
                float clipAsp = clipRect.width() / (clipRect.height() + 0f);
                if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                    // An empty rect or one exactly 1 × 1 (the full normalized area) counts as
                    // unset and is fitted by expanding; anything else is used against showRectF's
                    // bounds truncated to whole pixels.
                    if (originalShowRect.isEmpty() || (originalShowRect.width() == originalShowRect.height() && originalShowRect.height() == 1)) {
                        MiscUtils.fixShowRectByExpanding(clipAsp, srcWidth, srcHeight, newRectF);
                        showRectF.set(showRectF.left + newRectF.left, showRectF.top + newRectF.top,
                                showRectF.left + newRectF.right, showRectF.top + newRectF.bottom);
                    } else {
                        MediaHelper.normalizeRect(originalShowRect, new Rect((int) showRectF.left, (int) showRectF.top, (int) showRectF.right, (int) showRectF.bottom));
                        showRectF.set(originalShowRect);
                    }
                } else if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                    if (originalShowRect.isEmpty() || (originalShowRect.width() == originalShowRect.height() && originalShowRect.height() == 1)) {
                        Rect clipInfo = new Rect();
                        MiscUtils.fixShowRect(clipAsp, srcWidth, srcHeight, clipInfo);
                        // The swapped-side ratio is applied only when the media is
                        // landscape-rotated.
                        float scaleX = Math.min((float) srcRect.height() / clipInfo.width(),
                                (float) srcRect.width() / clipInfo.height());
                        RectF clipRectFNew = new RectF(clipInfo);
                        if (mediaObject.checkIsLandRotate()) {
                            clipRectFNew = MiscUtils.zoomRectF(clipRectFNew, scaleX, scaleX);
                        }
                        newRectF.set(clipRectFNew);
                        // The fitted rect is relative to srcRect, so srcRect's origin is added to
                        // place it.
                        showRectF.set(showRectF.left + newRectF.left, showRectF.top + newRectF.top,
                                showRectF.left + newRectF.right, showRectF.top + newRectF.bottom);
                    } else {
                        MediaHelper.normalizeRect(originalShowRect, new Rect((int) showRectF.left, (int) showRectF.top, (int) showRectF.right, (int) showRectF.bottom));
                        showRectF.set(originalShowRect);
                    }
                } else {
                    // Other fit modes get the fit as fractions, scaled here to pixels, e.g. left
                    // 0.1 on a 1000-wide source becomes 100, then offset by srcRect's origin.
                    MiscUtils.fixShowRectF(clipAsp, srcWidth, srcHeight, newRectF);
                    newRectF.set(newRectF.left * srcWidth, newRectF.top * srcHeight,
                            newRectF.right * srcWidth, newRectF.bottom * srcHeight);
                    showRectF.set(showRectF.left + newRectF.left, showRectF.top + newRectF.top,
                            showRectF.left + newRectF.right, showRectF.top + newRectF.bottom);
                }
            }
        } else {
            // Without a show rect the media's four show corners, possibly rotated, are mapped into
            // srcRect.
            PointF leftTopPointF = new PointF();
            PointF leftBottomPointF = new PointF();
            PointF rightTopPointF = new PointF();
            PointF rightBottomPointF = new PointF();
            mediaObject.getShowPointFs(leftTopPointF, leftBottomPointF, rightTopPointF, rightBottomPointF);
            leftTopPointF = MediaHelper.mapPoint(leftTopPointF, srcRect);
            leftBottomPointF = MediaHelper.mapPoint(leftBottomPointF, srcRect);
            rightTopPointF = MediaHelper.mapPoint(rightTopPointF, srcRect);
            rightBottomPointF = MediaHelper.mapPoint(rightBottomPointF, srcRect);
            // Bounding box of the four mapped corner points
            float left = Math.min(Math.min(leftTopPointF.x, leftBottomPointF.x),
                    Math.min(rightTopPointF.x, rightBottomPointF.x));
            float right = Math.max(Math.max(leftTopPointF.x, leftBottomPointF.x),
                    Math.max(rightTopPointF.x, rightBottomPointF.x));
            float top = Math.min(Math.min(leftTopPointF.y, leftBottomPointF.y),
                    Math.min(rightTopPointF.y, rightBottomPointF.y));
            float bottom = Math.max(Math.max(leftTopPointF.y, leftBottomPointF.y),
                    Math.max(rightTopPointF.y, rightBottomPointF.y));
            showRectF = new RectF(left, top, right, bottom);
        }
        // The image's own show rect is always a copy of imgRect, whatever show rect was computed
        // above.
        imageObject.setShowRect(new Rect(imgRect));
        if (!simpleMode) {
            // Example: srcRect 0,0,1000,500 and showRectF 100,50,900,450 store 0.1,0.1,0.9,0.9.
            mediaObject.getInternalObj().setNormalizedShowRect(new RectF(
                    showRectF.left / srcWidth,
                    showRectF.top / srcHeight,
                    showRectF.right / srcWidth,
                    showRectF.bottom / srcHeight));
        }
        imageObject.setAction(0);
        imageObject.setClipRect(clipRect);
        imageObject.setAngle(mediaObject.getAngleInternal());
        return showRectF;
    }

    /**
     * Strict absolute difference test; a gap exactly at the threshold does not count as equal.
     */
    private static boolean isNearlyEqual(float a, float b) {
        return Math.abs(a - b) < 0.0234375f;
    }
}
