package com.dalrivio.publik.utils;

import android.content.Context;
import android.graphics.RectF;

import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;

/**
 * Fits a scene's media into the player.
 */
public class SceneUtils {

    /**
     * Each media of the scene is shown whole and centred in a player of width x height px: its
     * show rect (0-1 of the player) keeps the media's aspect, turned by its show angle.
     */
    public static void applySize(Context context, Scene scene, int width, int height) {
        if (scene == null || width <= 0 || height <= 0 || scene.getAllMedia() == null) {
            return;
        }
        float playerAsp = width / (float) height;
        for (MediaObject media : scene.getAllMedia()) {
            int w = media.getWidth();
            int h = media.getHeight();
            if (w <= 0 || h <= 0) {
                continue;
            }
            if (media.getShowAngle() % 180 != 0) {
                int t = w;
                w = h;
                h = t;
            }
            float mediaAsp = w / (float) h;
            RectF rect;
            if (mediaAsp > playerAsp) {
                float rh = playerAsp / mediaAsp;
                rect = new RectF(0, (1 - rh) / 2, 1, (1 + rh) / 2);
            } else {
                float rw = mediaAsp / playerAsp;
                rect = new RectF((1 - rw) / 2, 0, (1 + rw) / 2, 1);
            }
            media.setShowRectF(rect);
        }
    }
}
