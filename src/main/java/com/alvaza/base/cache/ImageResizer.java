/*
 * Loads pictures into image views with the decoding done on a pool thread, scaled down by a
 * power-of-two sample size, through an optional ImageCache. loadImage answers at once from the
 * memory cache; otherwise it shows the loading bitmap and queues a task. The task waits while work
 * is paused, then tries the disk cache and then processBitmap, stores any result, and posts it to
 * the main thread. setPauseWork and setExitTasksEarly gate pending tasks through mPauseWorkLock.
 * mViewKeys lets each step drop a result for a view that has since been given other data.
 * addImageCache must run before loads for any caching to happen.
 */
package com.alvaza.base.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.alvaza.base.lib.utils.ThreadPoolUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads pictures into ImageViews off the main thread, scaled down to about the requested size,
 * through an optional {@link ImageCache}. Data may be a file path, an http(s) URL or a drawable
 * resource id.
 */
public class ImageResizer {

    protected final Context mContext;
    protected final Resources mResources;
    protected int mImageWidth;
    protected int mImageHeight;
    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    /**
     * Read on pool threads and in posted runnables outside the lock, so volatile makes a write
     * from the main thread visible to them.
     */
    private volatile boolean mExitTasksEarly = false;
    /**
     * Read and written only while holding mPauseWorkLock.
     */
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The data each view was last asked to show, so a late result for a reused view is dropped.
     */
    private final Map<ImageView, String> mViewKeys = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        // Only the application context is stored, while the resources come from the context passed
        // in.
        mContext = context.getApplicationContext();
        mResources = context.getResources();
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public void addImageCache(Context context, ImageCache.ImageCacheParams params) {
        // Each call builds a fresh cache, so memory entries held by an earlier one are no longer
        // consulted.
        mImageCache = new ImageCache(params);
    }

    /**
     * The picture shown while the real one loads.
     */
    public void setLoadingImage(int resId) {
        // Decoded at full size with no sampling; if decoding gives null, loadImage shows no
        // placeholder.
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    /**
     * While paused (e.g. during a fling) loads wait; they go on when unpaused.
     */
    public void setPauseWork(boolean pause) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pause;
            if (!pause) {
                // Wakes every task blocked in the wait inside loadImage so it can re-check both
                // flags.
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * While set, pending loads end without decoding (e.g. while the screen is paused).
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Unpausing wakes tasks waiting on the lock so they see the exit flag and return, instead
        // of staying blocked.
        setPauseWork(false);
    }

    public void cleanUpCache() {
        if (mImageCache != null) {
            mImageCache.clearMemory();
        }
    }

    /**
     * Shows the picture for data in the view: at once from the memory cache, else the loading
     * image until it is ready. A view reused for other data meanwhile is left alone.
     */
    public void loadImage(final Object data, final ImageView imageView) {
        // With null input the view keeps whatever it already shows.
        if (data == null || imageView == null) {
            return;
        }
        // The key includes the target size, so data 42 in a 100x100 resizer gives "42_100x100",
        // and another size gets its own entry.
        final String key = getKey(data);
        Bitmap cached = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
        // Recorded before the memory-hit return, so an older pending task for this view sees a
        // different key and drops its result.
        mViewKeys.put(imageView, key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (mLoadingBitmap != null) {
            imageView.setImageBitmap(mLoadingBitmap);
        }
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                synchronized (mPauseWorkLock) {
                    // The condition is checked again after each wake, because notifyAll wakes
                    // every waiter and pausing may have been turned back on.
                    while (mPauseWork && !mExitTasksEarly) {
                        try {
                            mPauseWorkLock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the task without loading, and the view keeps the
                            // loading image.
                            return;
                        }
                    }
                }
                // The view may have been rebound during the pause, so the task skips all decoding
                // when its key is no longer the view's current one.
                if (mExitTasksEarly || !key.equals(mViewKeys.get(imageView))) {
                    return;
                }
                Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromDiskCache(key) : null;
                if (bitmap == null) {
                    // Protected, so a subclass can change how data becomes a bitmap; a null result
                    // is not cached.
                    bitmap = processBitmap(data);
                    if (bitmap != null && mImageCache != null) {
                        mImageCache.addBitmapToCache(key, bitmap);
                    }
                }
                final Bitmap result = bitmap;
                // The view is only touched on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the view may have been rebound while decoding ran;
                        // a null result leaves the loading image in place.
                        if (result != null && !mExitTasksEarly && key.equals(mViewKeys.get(imageView))) {
                            imageView.setImageDrawable(new BitmapDrawable(mResources, result));
                        }
                    }
                });
            }
        });
    }

    /**
     * The cache key of data.
     */
    protected String getKey(Object data) {
        return String.valueOf(data) + "_" + mImageWidth + "x" + mImageHeight;
    }

    /**
     * Decodes data on a pool thread; null when it cannot.
     */
    protected Bitmap processBitmap(Object data) {
        // An Integer is taken as a drawable resource id.
        if (data instanceof Integer) {
            return decodeSampledBitmapFromResource(mResources, (Integer) data, mImageWidth, mImageHeight);
        }
        String path = String.valueOf(data);
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            byte[] bytes = download(path);
            return bytes != null ? decodeSampledBitmapFromBytes(bytes, mImageWidth, mImageHeight) : null;
        }
        return decodeSampledBitmapFromFile(path, mImageWidth, mImageHeight);
    }

    protected static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the dimensions into options without allocating pixels; the
        // second pass decodes with the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static Bitmap decodeSampledBitmapFromBytes(byte[] bytes, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * The largest power of two that keeps both sides at least the requested size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A non-positive requested size means no scaling.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // The halves are tested so the result never drops below the request. For a 4000x3000
        // picture and a 500x500 request, the halves are 2000 and 1500. Both pass at 1 and at 2,
        // giving 4; at 4 they become 500 and 375, and 375 < 500 stops the loop. The result 4
        // decodes to 1000x750. A picture smaller than the request gets 1.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private static byte[] download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15 seconds each for connecting and for reading.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Only 200 is accepted; any other status, even another 2xx, gives null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // The whole body is held in memory before it is decoded.
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Any I/O failure gives null, so processBitmap returns null.
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early return for a non-200 status.
                conn.disconnect();
            }
        }
    }
}
