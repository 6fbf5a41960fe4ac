package com.alvaza.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;

/**
 * Time conversions and the rectangle fitting the engine uses for clip (crop) and show (placement)
 * rectangles. An aspect is width / height.
 */
public class MiscUtils {

    /**
     * Seconds to milliseconds, rounded.
     */
    public static int s2ms(float seconds) {
        return Math.round(seconds * 1000);
    }

    public static float ms2s(long ms) {
        return ms / 1000f;
    }

    /**
     * value rounded down to a multiple of base, but not below base.
     */
    public static int alignValue(int value, int base) {
        if (base <= 1) {
            return value;
        }
        return Math.max(base, value - value % base);
    }

    /**
     * The largest rect of the aspect centred in r.
     */
    public static Rect buildSize(float aspectRatio, Rect r) {
        Rect out = new Rect();
        fitInside(aspectRatio, r.width(), r.height(), out);
        out.offset(r.left, r.top);
        return out;
    }

    /**
     * The part of a width x height media to crop for the aspect: the largest rect of that aspect
     * centred in the media. A non-positive aspect keeps the whole media.
     */
    public static void fixClipRect(float aspect, int width, int height, Rect out) {
        fitInside(aspect, width, height, out);
    }

    /**
     * As above; with align (a hardware encoder's output) the size is rounded down to even pixels
     * and stays centred.
     */
    public static void fixClipRect(float aspect, int width, int height, Rect out, boolean align) {
        fitInside(aspect, width, height, out);
        if (align) {
            int w = alignValue(out.width(), 2);
            int h = alignValue(out.height(), 2);
            int left = (width - w) / 2;
            int top = (height - h) / 2;
            out.set(left, top, left + w, top + h);
        }
    }

    /**
     * As above, with the aspect of showRect; a null or empty showRect keeps the whole media.
     */
    public static void fixClipRect(RectF showRect, int width, int height, Rect out) {
        if (showRect == null || showRect.isEmpty()) {
            out.set(0, 0, width, height);
        } else {
            fitInside(showRect.width() / showRect.height(), width, height, out);
        }
    }

    /**
     * Where to show content of the aspect in a width x height area: the largest rect of that
     * aspect centred in it, in pixels.
     */
    public static void fixShowRect(float aspect, int width, int height, Rect out) {
        fitInside(aspect, width, height, out);
    }

    /**
     * As fixShowRect, given as fractions (0..1) of the area.
     */
    public static void fixShowRectF(float aspect, int width, int height, RectF out) {
        Rect r = new Rect();
        fitInside(aspect, width, height, r);
        if (width <= 0 || height <= 0) {
            out.set(0, 0, 1, 1);
            return;
        }
        out.set(r.left / (float) width, r.top / (float) height,
                r.right / (float) width, r.bottom / (float) height);
    }

    /**
     * The smallest rect of the aspect that covers the whole width x height area, centred on it,
     * in pixels; its edges may lie outside the area.
     */
    public static void fixShowRectByExpanding(float aspect, int width, int height, RectF out) {
        if (aspect <= 0 || width <= 0 || height <= 0) {
            out.set(0, 0, width, height);
            return;
        }
        float w = width;
        float h = width / aspect;
        if (h < height) {
            h = height;
            w = height * aspect;
        }
        float left = (width - w) / 2f;
        float top = (height - h) / 2f;
        out.set(left, top, left + w, top + h);
    }

    /**
     * The size to draw a width x height media at so that its longer side is at most target,
     * keeping the aspect, as (0, 0, w, h) with even sides. A media without size gets target x
     * target.
     */
    public static void fixZoomTarget(int width, int height, Rect out, int target) {
        if (width <= 0 || height <= 0) {
            out.set(0, 0, target, target);
            return;
        }
        float scale = Math.min(1f, target / (float) Math.max(width, height));
        out.set(0, 0, alignValue(Math.round(width * scale), 2), alignValue(Math.round(height * scale), 2));
    }

    /**
     * A new rect scaled about the centre of r.
     */
    public static RectF zoomRectF(RectF r, float scaleX, float scaleY) {
        float cx = r.centerX();
        float cy = r.centerY();
        float halfW = r.width() * scaleX / 2f;
        float halfH = r.height() * scaleY / 2f;
        return new RectF(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
    }

    /**
     * PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for this process.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * True for a URI with a scheme (content://, file://, ...), false for a plain file path.
     */
    public static boolean isUri(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("/")) {
            return false;
        }
        return !TextUtils.isEmpty(Uri.parse(path).getScheme());
    }

    /**
     * The largest rect of the aspect centred in a width x height area.
     */
    private static void fitInside(float aspect, int width, int height, Rect out) {
        if (aspect <= 0 || width <= 0 || height <= 0) {
            out.set(0, 0, Math.max(0, width), Math.max(0, height));
            return;
        }
        int w = width;
        int h = Math.round(width / aspect);
        if (h > height) {
            h = height;
            w = Math.round(height * aspect);
        }
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        out.set(left, top, left + w, top + h);
    }
}
