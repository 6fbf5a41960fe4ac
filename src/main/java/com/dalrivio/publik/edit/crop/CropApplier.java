package com.dalrivio.publik.edit.crop;

import android.graphics.RectF;

import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.publik.model.RCInfo;

import java.util.List;

/**
 * Puts one rotation, flip and crop (from the crop screen's "apply to all") on every media of the
 * scenes.
 */
public class CropApplier {

    /**
     * The crop of info is a part (0..1) of the frame, so it fits media of any size.
     */
    public void applyToAll(RCInfo info, List<Scene> scenes) {
        RectF part = info.getClipRectF();
        for (Scene scene : scenes) {
            for (MediaObject media : scene.getAllMedia()) {
                media.setShowAngle(info.getAngle());
                media.setFlipType(info.getFlipType());
                if (part == null || part.isEmpty()) {
                    media.setClipRect(null);
                } else {
                    media.setClipRectF(new RectF(part.left * media.getWidth(), part.top * media.getHeight(),
                            part.right * media.getWidth(), part.bottom * media.getHeight()));
                }
            }
        }
    }
}
