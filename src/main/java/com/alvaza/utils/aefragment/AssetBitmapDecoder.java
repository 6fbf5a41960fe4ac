/*
 * Turns an image file, or a media object's image or video frame, into a BitmapEx whose longer side
 * fits sizeLimit. The path route reads the bounds first, decodes with a power-of-two sample size,
 * then passes no crop on. The media route decodes at full size: an image from its file, or a video
 * frame grabbed at the trim start into a bitmap of the media's size. Both routes end in
 * toBitmapEx, which may crop, scales to the limit by drawing onto a new BitmapEx, and recycles the
 * decoded Android bitmap so only the copy is returned.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;

import com.anim.core.PermissionChecker;
import com.alvaza.graphics.BitmapEx;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.utils.MiscUtils;

/**
 * Decodes the picture for an image asset of a fragment from a file or a media object. The longer
 * side is kept within sizeLimit (no limit when it is 0 or less); null when nothing decodes.
 */
class AssetBitmapDecoder {

    static BitmapEx decode(String path, PermissionChecker asset, int sizeLimit) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions, so a large file is never loaded at full size
        // just to measure it.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing or unreadable file leaves non-positive dimensions, so it stops here without a
        // second decode.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        // Sampling can only halve the picture; the exact fit to sizeLimit is done later by
        // toBitmapEx.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, sizeLimit);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return toBitmapEx(bitmap, null, sizeLimit);
    }

    /**
     * Images are read from their file; video gives the frame at its trim start. The media's clip
     * rect, when set, crops the picture.
     */
    static BitmapEx decode(MediaObject mediaObject, PermissionChecker asset, int sizeLimit) {
        if (mediaObject == null) {
            return null;
        }
        Bitmap bitmap = null;
        if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            int width = mediaObject.getWidth();
            int height = mediaObject.getHeight();
            // A media without a known size gets no frame, and null is returned.
            if (width > 0 && height > 0) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // The snapshot fills the bitmap allocated above; on failure that bitmap is
                // recycled and null goes on to toBitmapEx.
                if (!EnhanceVideoEditor.getSnapshot(mediaObject.getMediaPath(), bitmap,
                        MiscUtils.s2ms(mediaObject.getTrimStart()), false)) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        } else {
            bitmap = BitmapFactory.decodeFile(mediaObject.getMediaPath());
        }
        return toBitmapEx(bitmap, mediaObject.getClipRect(), sizeLimit);
    }

    private static int sampleSize(int width, int height, int sizeLimit) {
        int sample = 1;
        if (sizeLimit > 0) {
            // Doubles the sample while the sampled longer side stays at or above the limit, e.g.
            // 4000x3000 with a limit of 1000: 2000 passes, 1000 passes, 500 stops, giving 4 and a
            // 1000x750 decode.
            while (Math.max(width, height) / (sample * 2) >= sizeLimit) {
                sample *= 2;
            }
        }
        return sample;
    }

    private static BitmapEx toBitmapEx(Bitmap bitmap, Rect clip, int sizeLimit) {
        if (bitmap == null) {
            return null;
        }
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // A clip is used only when it lies wholly inside the bitmap; otherwise the whole picture
        // is kept.
        if (clip != null && !clip.isEmpty() && src.contains(clip)) {
            src.set(clip);
        }
        float scale = 1f;
        int longer = Math.max(src.width(), src.height());
        if (sizeLimit > 0 && longer > sizeLimit) {
            // For example, a 1000x500 source with a limit of 800 gives a scale of 0.8 and an
            // 800x400 result.
            scale = sizeLimit / (float) longer;
        }
        // At least one pixel per side, so a tiny crop scaled down never makes an empty bitmap.
        int width = Math.max(1, Math.round(src.width() * scale));
        int height = Math.max(1, Math.round(src.height() * scale));
        BitmapEx result = BitmapEx.createBitmap(width, height, BitmapEx.Config.ARGB_8888);
        com.alvaza.graphics.Canvas canvas = new com.alvaza.graphics.Canvas(result);
        canvas.drawBitmap(bitmap, src, new RectF(0, 0, width, height), null);
        // The decoded bitmap is freed once copied, so only the scaled BitmapEx stays in memory.
        bitmap.recycle();
        return result;
    }
}
