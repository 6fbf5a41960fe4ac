/*
 * Produces gallery thumbnails by choosing a route for each item given to the ImageResizer
 * pipeline. Video items, and path strings with a common video extension, are decoded into a frame
 * near the one-second mark and scaled down to cover the requested size. Image items are handed to
 * the parent as their path, and any other data goes to the parent unchanged. IVideo is tested
 * before IImage, so an item that is both is treated as a video.
 */
package com.alvaza.base.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.alvaza.base.gallery.IImage;
import com.alvaza.base.gallery.IVideo;

/**
 * Thumbnails for the gallery: pictures scaled down from their files, and for videos a frame from
 * their first second. Takes {@link IImage} items as well as file paths.
 */
public class GalleryImageFetcher extends ImageResizer {

    public GalleryImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        if (data instanceof IVideo) {
            return videoFrame(((IVideo) data).getDataPath());
        }
        if (data instanceof IImage) {
            return super.processBitmap(((IImage) data).getDataPath());
        }
        if (data instanceof String && isVideoPath((String) data)) {
            return videoFrame((String) data);
        }
        return super.processBitmap(data);
    }

    private static boolean isVideoPath(String path) {
        // The extension match ignores case, so .MP4 counts; strings with other endings go to the
        // parent resizer.
        String lower = path.toLowerCase();
        return lower.endsWith(".mp4") || lower.endsWith(".3gp") || lower.endsWith(".mov")
                || lower.endsWith(".mkv") || lower.endsWith(".webm") || lower.endsWith(".m4v");
    }

    private Bitmap videoFrame(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The time is in microseconds (1,000,000 is one second). The closest-sync option takes
            // the nearest sync frame rather than the exact one.
            Bitmap frame = retriever.getFrameAtTime(1000 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null || mImageWidth <= 0 || mImageHeight <= 0) {
                return frame;
            }
            // Scaled to cover the requested size.
            float scale = Math.max(mImageWidth / (float) frame.getWidth(), mImageHeight / (float) frame.getHeight());
            // Frames are never enlarged; a frame smaller than the target is returned as it is.
            if (scale >= 1f) {
                return frame;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                    Math.max(1, Math.round(frame.getHeight() * scale)), true);
            // createScaledBitmap can return its input, so the original is recycled only when a new
            // bitmap was made.
            if (scaled != frame) {
                frame.recycle();
            }
            return scaled;
        } catch (RuntimeException e) {
            // A file that cannot be read or decoded gives no thumbnail.
            return null;
        } finally {
            try {
                // Runs on every path, and errors from release are ignored so the result still
                // returns.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
