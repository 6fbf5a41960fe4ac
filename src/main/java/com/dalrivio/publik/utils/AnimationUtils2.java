package com.dalrivio.publik.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.alvaza.models.AnimationObject;
import com.alvaza.models.MediaObject;

/**
 * Placement of a media (and of its animation frames) in a preview of viewWidth x viewHeight px.
 * Rects are in 0-1 of the preview.
 */
public class AnimationUtils2 {

    /**
     * The rect the media is shown in: its show rect when set, else the media fitted whole and
     * centred. Empty when the media's size is unknown.
     */
    public static RectF getRealRectF(MediaObject media, int viewWidth, int viewHeight) {
        RectF show = media.getShowRectF();
        if (show != null && !show.isEmpty()) {
            return new RectF(show);
        }
        int w = media.getWidth();
        int h = media.getHeight();
        if (w <= 0 || h <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return new RectF();
        }
        if (media.getShowAngle() % 180 != 0) {
            int t = w;
            w = h;
            h = t;
        }
        float mediaAsp = w / (float) h;
        float viewAsp = viewWidth / (float) viewHeight;
        if (mediaAsp > viewAsp) {
            float rh = viewAsp / mediaAsp;
            return new RectF(0, (1 - rh) / 2, 1, (1 + rh) / 2);
        }
        float rw = mediaAsp / viewAsp;
        return new RectF((1 - rw) / 2, 0, (1 + rw) / 2, 1);
    }

    /**
     * Moves one animation frame by (dx, dy) px, scales it about its centre and turns it by
     * degree. Returns the frame's new angle (its angle plus degree).
     */
    public static float transformFrame(int index, AnimationObject frame, float dx, float dy, int viewWidth,
                                       int viewHeight, float degree, float angle, float scale) {
        RectF rect = frame.getRectPosition();
        if (rect != null && viewWidth > 0 && viewHeight > 0) {
            RectF px = new RectF(rect.left * viewWidth, rect.top * viewHeight,
                    rect.right * viewWidth, rect.bottom * viewHeight);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale, px.centerX(), px.centerY());
            matrix.postTranslate(dx, dy);
            matrix.mapRect(px);
            frame.setRectPosition(new RectF(px.left / viewWidth, px.top / viewHeight,
                    px.right / viewWidth, px.bottom / viewHeight));
        }
        float newAngle = angle + degree;
        frame.setRotate((int) newAngle);
        return newAngle;
    }
}
