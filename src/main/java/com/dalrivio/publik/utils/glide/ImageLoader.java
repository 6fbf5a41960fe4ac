/*
 * Loads a picture from a path into an ImageView without blocking the caller. Every path-based
 * entry point funnels into the seven-argument loadImage. That method sets the scale type, stores
 * the path as the view's tag, shows the placeholder, fixes the target size and queues a task on a
 * two-thread pool. The task calls decode, which tries BitmapFactory through decodeStream and
 * otherwise takes a video frame. The result is posted to the main thread, and setBitmap applies it
 * only while the view's tag still equals the path. loadResource clears the tag, so a later
 * resource load on a view drops any path result still pending for it.
 */
package com.dalrivio.publik.utils.glide;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures into image views. Decoding (BitmapFactory, or a frame for a video) runs on a
 * background thread; the bitmap is set on the main thread only if the view still waits for the
 * same path. Paths may be files, file/content uris, or asset:// (or file:///android_asset/) paths.
 * Radius is in dp.
 */
public class ImageLoader {
    /**
     * Target size in px used when neither the argument nor the view gives one, for example when
     * the view has not been laid out yet and getWidth() returns 0.
     */
    private static final int DEFAULT_SIZE = 512;
    /**
     * At most two decodes run at once; further loads wait in the pool's queue in the order they
     * were submitted.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);
    /**
     * Bitmaps must be set on the UI thread, so results are posted through this handler bound to
     * the main looper.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void display(ImageView view, String path) {
        loadImage(view, path, true, 0, 0, 0, 0);
    }

    /**
     * Unlike display, this leaves the scale type alone, so the view keeps whatever scale type it
     * already had.
     */
    public static void load(ImageView view, String path) {
        loadImage(view, path, false, 0, 0, 0, 0);
    }

    /**
     * The radius is in dp; setBitmap converts it to px.
     */
    public static void load(ImageView view, String path, int radius) {
        loadImage(view, path, true, 0, 0, radius, 0);
    }

    public static void load(ImageView view, int resId) {
        loadResource(view, resId);
    }

    public static void loadIcon(ImageView view, String path) {
        loadImage(view, path, false, 0, 0, 0, 0);
    }

    public static void loadImage(ImageView view, String path) {
        loadImage(view, path, true, 0, 0, 0, 0);
    }

    public static void loadRounded(ImageView view, String path, int radius) {
        loadImage(view, path, true, 0, 0, radius, 0);
    }

    public static void loadRoundImage(ImageView view, String path, int radius) {
        loadImage(view, path, true, 0, 0, radius, 0);
    }

    public static void loadImageWithMode(ImageView view, String path, boolean centerCrop, int width, int height, int radius) {
        loadImage(view, path, centerCrop, width, height, radius, 0);
    }

    public static void loadImage(ImageView view, String path, boolean centerCrop, int width, int height, int radius) {
        loadImage(view, path, centerCrop, width, height, radius, 0);
    }

    public static void loadWithOptions(ImageView view, String path, boolean centerCrop, int width, int height, int radius, int placeholder) {
        loadImage(view, path, centerCrop, width, height, radius, placeholder);
    }

    public static void loadResource(ImageView view, int resId) {
        loadResource(view, resId, 0);
    }

    /**
     * Runs synchronously on the calling thread. Clearing the tag makes any queued path load for
     * this view fail its tag check, so its bitmap is dropped instead of overwriting this resource.
     */
    public static void loadResource(ImageView view, int resId, int radius) {
        if (view == null) {
            return;
        }
        view.setTag(null);
        if (radius <= 0) {
            view.setImageResource(resId);
            return;
        }
        // The full-size bitmap is decoded without sampling, because rounding needs a Bitmap.
        // BitmapFactory returns null for non-bitmap resources such as vectors; in that case the
        // resource is set unrounded.
        Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), resId);
        if (bitmap == null) {
            view.setImageResource(resId);
        } else {
            setBitmap(view, bitmap, radius);
        }
    }

    /**
     * The placeholder (0 for none) shows until the picture is decoded, and stays when decoding
     * fails. A width or height of 0 uses the view's size, else 512.
     */
    public static void loadImage(final ImageView view, final String path, boolean centerCrop,
                                 int width, int height, final int radius, int placeholder) {
        if (view == null) {
            return;
        }
        // A false value does not reset the scale type, so a view that was once center-cropped
        // stays center-cropped.
        if (centerCrop) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // The tag is the cancellation token. A newer load on the same view, such as a recycled
        // list row, replaces it, and the older result is then discarded in the main-thread check.
        // Any other use of this view's tag is overwritten.
        view.setTag(path);
        if (placeholder != 0) {
            view.setImageResource(placeholder);
        } else {
            // Without a placeholder the old image is cleared, so a reused view does not show its
            // previous picture while the new one decodes.
            view.setImageDrawable(null);
        }
        // A null or empty path leaves the placeholder or empty view, and no task is queued.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The size is read now, before the task. Example: width 0 with a view 300 px wide gives
        // 300; a view not yet laid out gives 512.
        final int reqWidth = width > 0 ? width : (view.getWidth() > 0 ? view.getWidth() : DEFAULT_SIZE);
        final int reqHeight = height > 0 ? height : (view.getHeight() > 0 ? view.getHeight() : DEFAULT_SIZE);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(view, path, reqWidth, reqHeight);
                if (bitmap == null) {
                    // On failure nothing is posted, so the placeholder stays.
                    return;
                }
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The tag is compared on the main thread, after any later load on this
                        // view has replaced it.
                        if (TextUtils.equals(path, (String) view.getTag())) {
                            setBitmap(view, bitmap, radius);
                        }
                    }
                });
            }
        });
    }

    private static void setBitmap(ImageView view, Bitmap bitmap, int radius) {
        if (radius > 0) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
            // The corner radius is converted from dp using the system display density. Example:
            // radius 8 at density 2.75 gives a 22 px corner.
            drawable.setCornerRadius(radius * Resources.getSystem().getDisplayMetrics().density);
            view.setImageDrawable(drawable);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * Two passes are made because a stream is consumed once: the first reads only the bounds, and
     * the second decodes with a sample size. Each decodeStream call therefore reopens the source.
     */
    private static Bitmap decode(ImageView view, String path, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decodeStream(view, path, options);
            // If no size was found (the source is not an image, or no stream was opened), decoding
            // skips to the video fallback.
            if (options.outWidth > 0 && options.outHeight > 0) {
                // Example: a 4000x3000 image with a 512x512 target gets sample 4 and decodes to
                // 1000x750.
                options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                Bitmap bitmap = decodeStream(view, path, options);
                if (bitmap != null) {
                    return bitmap;
                }
            }
        } catch (Exception e) {
            // Any exception while opening or decoding falls through to the video path instead of
            // failing the load.
            e.printStackTrace();
        }
        // Not a picture: a frame of a video, if it is one
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("content://")) {
                retriever.setDataSource(view.getContext(), Uri.parse(path));
            } else {
                retriever.setDataSource(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
            }
            Bitmap frame = retriever.getFrameAtTime();
            // A frame is scaled only when it exceeds twice the target in either dimension.
            // Example: 1920x1080 against 512x512 gives sample 2 and 960x540. A 1280x300 frame
            // triggers the check but gets sample 1, because sampleSize needs both sides to stay at
            // or above the target.
            if (frame != null && (frame.getWidth() > reqWidth * 2 || frame.getHeight() > reqHeight * 2)) {
                int sample = sampleSize(frame.getWidth(), frame.getHeight(), reqWidth, reqHeight);
                return Bitmap.createScaledBitmap(frame, frame.getWidth() / sample, frame.getHeight() / sample, true);
            }
            return frame;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // Release errors are swallowed so they cannot replace the frame already chosen as
                // the return value.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static Bitmap decodeStream(ImageView view, String path, BitmapFactory.Options options) throws Exception {
        if (path.startsWith("file:///android_asset/")) {
            path = "asset://" + path.substring("file:///android_asset/".length());
        }
        if (path.startsWith("asset://")) {
            InputStream in = view.getContext().getAssets().open(path.substring("asset://".length()));
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        }
        // ContentResolver.openInputStream serves both the content and file schemes, so one branch
        // covers both.
        if (path.startsWith("content://") || path.startsWith("file://")) {
            InputStream in = view.getContext().getContentResolver().openInputStream(Uri.parse(path));
            // If no stream is opened, null is returned and the bounds stay unset, so decode moves
            // on to the video fallback.
            if (in == null) {
                return null;
            }
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        }
        // Any other string is treated as a file-system path; decodeFile returns null rather than
        // throwing when it cannot decode.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns the largest power of two for which both halved sides stay at or above the target.
     * Example: 4000x3000 against 512x512 tries 2 (2000x1500), then 4 (1000x750), stops at 8 (500 <
     * 512), and returns 4. The result is at least 1, and the loop ends because the callers always
     * pass positive targets.
     */
    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }
}
