package com.alvaza.utils.aefragment;

import android.graphics.Rect;

import com.alvaza.graphics.Canvas;
import com.alvaza.graphics.Paint;
import com.alvaza.models.CustomDrawObject;
import com.alvaza.models.internal.FragTimeLineInfo;
import com.alvaza.models.internal.FragmentDrawable;
import com.alvaza.models.internal.FragmentRenderable;

/**
 * Draws custom draw objects and AE fragments onto the engine's canvas. Times are in seconds.
 */
public class CanvasDrawer {

    /**
     * The object draws through a pooled canvas wrapper, bound to it only while it draws.
     */
    public static void draw(Canvas canvas, EditorDrawController drawController, CustomDrawObject obj,
                            float time, Rect dirty, Paint paint) {
        if (dirty != null && dirty.isEmpty()) {
            return;
        }
        CanvasWrapper wrapper = CanvasWrapper.obtain(canvas);
        int count = canvas.save();
        try {
            obj.bindCanvasObjectInternal(wrapper, drawController);
            obj.draw(wrapper, time);
        } finally {
            obj.bindCanvasObjectInternal(null, null);
            canvas.restoreToCount(count);
            wrapper.recycle();
        }
    }

    /**
     * The fragment is drawn into a layer over dirty with paint, at its progress: the fraction of
     * its length that time has passed (e.g. 3 s into a fragment at 2..6 s gives 0.25).
     */
    public static void draw(Canvas canvas, FragmentRenderable frag, float time, Rect dirty, Paint paint) {
        if (dirty != null && dirty.isEmpty()) {
            return;
        }
        float duration = frag.getDuration();
        float progress = duration > 0 ? (time - frag.getStartTime()) / duration : 0;
        progress = Math.max(0, Math.min(1, progress));
        int count;
        if (dirty != null) {
            count = canvas.saveLayer(dirty.left, dirty.top, dirty.right, dirty.bottom, paint);
        } else {
            count = canvas.save();
        }
        try {
            scaleToCanvas(canvas, frag);
            frag.render(canvas, progress);
        } finally {
            canvas.restoreToCount(count);
        }
    }

    /**
     * Readies the canvas for a fragment drawn in its own composition size.
     */
    public static void prepare(Canvas canvas, FragmentDrawable frag) {
        scaleToCanvas(canvas, frag);
    }

    /**
     * Scales the composition size of a placed fragment to the canvas size.
     */
    private static void scaleToCanvas(Canvas canvas, Object frag) {
        if (!(frag instanceof FragTimeLineInfo)) {
            return;
        }
        FragTimeLineInfo info = (FragTimeLineInfo) frag;
        int width = info.getFragment().getWidth();
        int height = info.getFragment().getHeight();
        if (width > 0 && height > 0) {
            canvas.scale(canvas.getWidth() / (float) width, canvas.getHeight() / (float) height);
        }
    }
}
