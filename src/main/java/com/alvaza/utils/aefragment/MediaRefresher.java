/*
 * Rebuilds the rendering of one media object after a change. For a flipped media in bind mode 1
 * that has no bind group yet, the image is moved out of the render group into a new bind group.
 * The show rect is computed from the image, then bind modes 0 and 1 place the bind group while
 * mode 2 places the single image. Opacity is applied from the build result, dirty flags are
 * cleared, and both groups are marked ready at the end.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.utils.aefragment.model.BindResult;

import java.util.List;

public class MediaRefresher {

    private static String TAG = "MediaRefreshUtils";

    public static void refreshMedia(MediaObject mediaObject, ImageObject damageImage, List<ImageObject> bindImages) {
        MGroup renderGroup = mediaObject.getInternalObj().getRenderGroup();
        MGroup bindGroup = mediaObject.getInternalObj().getBindGroup();
        // A bind group is created only once, when none exists yet and the media has a flip.
        if (bindGroup == null && mediaObject.getFlipType() != FlipType.FLIP_TYPE_NONE) {
            if (mediaObject.getInternalObj().getBindMode() == 1) {
                // Move the image out of the render group into a new bind group
                if (damageImage != null) {
                    renderGroup.removeImage(damageImage);
                    // Before the image joins the bind group, its own flip, show angle and
                    // alignment are reset and its show rect becomes the display rect.
                    damageImage.setFlipMode(0);
                    damageImage.setShowRect(mediaObject.getInternalObj().getDisplayRect());
                    damageImage.setShowAngle(0);
                    damageImage.setAlignment(0);
                    // The render group is marked not ready while its contents change; it is marked
                    // ready again at the end.
                    renderGroup.setReady(false);
                }
                mediaObject.getInternalObj().setGrouped(true);
                bindGroup = new MGroup();
                bindGroup.addImage(damageImage);
                mediaObject.getInternalObj().setBindGroup(bindGroup);
                renderGroup.addGroup(bindGroup);
            } else {
                mediaObject.getInternalObj().getBindMode();
            }
        }
        Rect damageRect = mediaObject.getInternalObj().getDisplayRect();
        RectF showRectF = null;
        // Without an image to update, showRectF stays null.
        if (damageImage != null) {
            showRectF = ClipRectCalculator.computeShowRect(false, mediaObject, damageImage,
                    mediaObject.getInternalObj().isBindRenderBaseGroup(),
                    damageRect,
                    mediaObject.getInternalObj().getImageRect());
        }
        int placementMode = mediaObject.getInternalObj().getPlacementMode();
        // Bind modes 0 and 1 build and place the bind group, mode 2 places the single image, and
        // any other value places nothing.
        int flipType = mediaObject.getInternalObj().getBindMode();
        BindResult imageResult = null;
        if (flipType == 1) {
            if (bindGroup != null) {
                imageResult = ImageObjectBuilder.buildTimeline(mediaObject, bindGroup,
                        mediaObject.getBindedImageObject(),
                        mediaObject.getInternalObj().getDisplayRect(),
                        mediaObject.getInternalObj().getImageRect());
                mediaObject.getInternalObj().setFullScale(imageResult.isFullScale());
                // The final argument is true while the media is not yet prepared.
                MediaPlacer.place(mediaObject, placementMode, bindGroup, new RectF(showRectF), !mediaObject.getInternalObj().isPrepared());
            }
        } else if (flipType == 0) {
            if (bindGroup != null) {
                imageResult = ImageObjectBuilder.buildTimeline(mediaObject, bindGroup,
                        mediaObject.getBindedImageObject(),
                        mediaObject.getInternalObj().getDisplayRect(),
                        mediaObject.getInternalObj().getImageRect());
                mediaObject.getInternalObj().setFullScale(imageResult.isFullScale());
                MediaPlacer.place(mediaObject, placementMode, bindGroup, new RectF(showRectF), !mediaObject.getInternalObj().isPrepared());
            }
        } else if (flipType == 2) {
            if (damageImage != null) {
                MediaPlacer.place(mediaObject, placementMode, damageImage, new RectF(showRectF), !mediaObject.getInternalObj().isPrepared());
            }
        }
        // imageResult is null in mode 2 or without a bind group, so opacity then goes to each
        // image instead of the group.
        applyRefreshResult(imageResult, mediaObject, bindGroup, damageImage, bindImages);
        // Dirty flags are cleared on the single image when there is one, otherwise on each bound
        // image.
        if (damageImage != null) {
            damageImage.setDirty(false);
        } else if (bindImages != null) {
            for (ImageObject image : bindImages) {
                image.setDirty(false);
            }
        }
        if (bindGroup != null) {
            bindGroup.setReady(true);
        }
        if (renderGroup != null) {
            renderGroup.setReady(true);
        }
    }

    /**
     * A full-scale result resets images and the group to opacity 1. A non-full-scale result gives
     * the bind group the media's alpha. With no build result, each image gets it directly.
     */
    private static void applyRefreshResult(BindResult imageResult, MediaObject mediaObject, MGroup bindGroup,
                                           ImageObject damageImage, List<ImageObject> bindImages) {
        if (imageResult != null) {
            if (imageResult.isFullScale()) {
                if (damageImage != null) {
                    MediaHelper.applyOpacity(damageImage, 1.0f);
                } else if (bindImages != null) {
                    for (ImageObject image : bindImages) {
                        MediaHelper.applyOpacity(image, 1.0f);
                    }
                }
                if (bindGroup != null) {
                    MediaHelper.applyOpacity(bindGroup, 1.0f);
                }
            } else if (bindGroup != null) {
                // A result that is not full scale applies alpha only when a bind group exists;
                // images are left untouched.
                MediaHelper.applyAlphaToGroup(mediaObject, bindGroup);
            }
        } else if (damageImage != null) {
            MediaHelper.applyAlphaToImage(mediaObject, damageImage);
        } else if (bindImages != null) {
            for (ImageObject image : bindImages) {
                MediaHelper.applyAlphaToImage(mediaObject, image);
            }
        }
    }
}
