/*
 * Queries the device's media off the main thread and hands the result to the view on the main
 * thread. loadData shows the loading state, runs queryItems on the thread pool, then posts the
 * list back through the main-looper handler. queryItems is static and package-visible, so other
 * presenters can reuse the same filtering without a view.
 */
package com.dalrivio.publik.mvp.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alvaza.base.gallery.IImage;
import com.alvaza.base.gallery.IImageList;
import com.alvaza.base.gallery.ImageManager;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.dalrivio.publik.model.GalleryItem;
import com.dalrivio.publik.mvp.view.GalleryView;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads all videos or all pictures of the device, newest first, off the main thread and hands
 * them to the view on the main thread.
 */
public class GalleryPresenter<V extends GalleryView> extends BasePresenter<V> {
    private Context mContext;
    /**
     * Bound to the main looper, so results always reach the view on the UI thread, whichever pool
     * thread ran the query.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public GalleryPresenter(Context context) {
        // Keeps the application context, which the background query can still use after the screen
        // that built the presenter is gone.
        mContext = context.getApplicationContext();
    }

    public void loadData(final boolean isVideo) {
        if (getView() != null) {
            getView().showLoading();
        }
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                final List<GalleryItem> list = queryItems(mContext, isVideo);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view is checked again here because it may have been detached while
                        // the query ran.
                        if (getView() != null) {
                            getView().onDataLoaded(list);
                        }
                    }
                });
            }
        });
    }

    /**
     * Valid items only; videos must also pass TimeUtils.isValidVideo.
     */
    static List<GalleryItem> queryItems(Context context, boolean isVideo) {
        List<GalleryItem> list = new ArrayList<>();
        ImageManager.ImageListParam param = isVideo ? ImageManager.allVideos(true, true)
                : ImageManager.allPhotos(true);
        IImageList images = ImageManager.makeImageList(context.getContentResolver(), param);
        // The finally block closes the image list even if reading an entry throws. A device with
        // no media gives an empty list, never null.
        try {
            int count = images.getCount();
            for (int i = 0; i < count; i++) {
                IImage image = images.getImageAt(i);
                if (image == null || !image.isValid()) {
                    continue;
                }
                if (isVideo && !TimeUtils.isValidVideo(image)) {
                    continue;
                }
                list.add(new GalleryItem(image));
            }
        } finally {
            images.close();
        }
        return list;
    }
}
