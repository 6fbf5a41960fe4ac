package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.alvaza.VirtualVideo;

/**
 * A row of frames of a video across the view's width, under a trim bar. Each frame is as high as
 * the view and as wide as the video's width:height ratio makes it. setStartThumb takes the frames
 * off the video on a worker thread (evenly spread over its duration) and draws each as it comes.
 */
public class VideoThumbNailAlterView extends View {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mDst = new Rect();
    private VirtualVideo mVideo;
    private float mRatio = 1f;
    private boolean mLoadThumb = true;
    private Bitmap[] mThumbs;
    private Thread mLoader;
    private volatile boolean mStopped;

    public VideoThumbNailAlterView(Context context) {
        this(context, null);
    }

    public VideoThumbNailAlterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Whether setStartThumb takes frames at all.
     */
    public void setLoadThumb(boolean loadThumb) {
        mLoadThumb = loadThumb;
    }

    public void setLoading(boolean loading) {
        setLoadThumb(loading);
    }

    /**
     * The video and its width:height ratio.
     */
    public void setVirtualVideo(float ratio, VirtualVideo video) {
        mRatio = ratio > 0 ? ratio : 1f;
        mVideo = video;
    }

    public void init(float ratio, VirtualVideo video) {
        setVirtualVideo(ratio, video);
    }

    public void initThumbnails(float ratio, VirtualVideo video) {
        setVirtualVideo(ratio, video);
    }

    public void loadThumbnails(float ratio, VirtualVideo video) {
        setVirtualVideo(ratio, video);
    }

    /**
     * Starts taking the frames, once the view has a size.
     */
    public void setStartThumb() {
        if (getWidth() == 0 || getHeight() == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (getWidth() > 0 && getHeight() > 0) {
                        setStartThumb();
                    }
                }
            });
            return;
        }
        if (!mLoadThumb || mVideo == null) {
            return;
        }
        stopLoader();
        final int thumbHeight = getHeight();
        final int thumbWidth = Math.max(1, (int) (thumbHeight * mRatio));
        final int count = (int) Math.ceil(getWidth() / (float) thumbWidth);
        final Bitmap[] thumbs = new Bitmap[count];
        final VirtualVideo video = mVideo;
        final float duration = video.getDuration();
        mThumbs = thumbs;
        mStopped = false;
        mLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count && !mStopped && mThumbs == thumbs; i++) {
                    Bitmap bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
                    // The frame at the middle of each slot.
                    float time = duration * (i + 0.5f) / count;
                    if (video.getSnapshot(getContext(), time, bitmap) && !mStopped && mThumbs == thumbs) {
                        thumbs[i] = bitmap;
                        postInvalidate();
                    } else {
                        bitmap.recycle();
                    }
                }
            }
        }, "VideoThumbNailAlterView");
        mLoader.start();
    }

    private void stopLoader() {
        mStopped = true;
        if (mLoader != null) {
            try {
                mLoader.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mLoader = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap[] thumbs = mThumbs;
        if (thumbs == null) {
            return;
        }
        int thumbWidth = Math.max(1, (int) (getHeight() * mRatio));
        for (int i = 0; i < thumbs.length; i++) {
            Bitmap bitmap = thumbs[i];
            if (bitmap != null && !bitmap.isRecycled()) {
                mDst.set(i * thumbWidth, 0, (i + 1) * thumbWidth, getHeight());
                canvas.drawBitmap(bitmap, null, mDst, mPaint);
            }
        }
    }

    /**
     * Stops taking frames and frees them.
     */
    public void recycle() {
        stopLoader();
        Bitmap[] thumbs = mThumbs;
        mThumbs = null;
        if (thumbs != null) {
            for (Bitmap bitmap : thumbs) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        invalidate();
    }

    /**
     * Frees the frames and lets go of the video.
     */
    public void release() {
        recycle();
        mVideo = null;
    }
}
