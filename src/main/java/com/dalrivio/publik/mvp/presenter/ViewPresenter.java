package com.dalrivio.publik.mvp.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.dalrivio.publik.model.GalleryItem;
import com.dalrivio.publik.model.ImageFolder;
import com.dalrivio.publik.mvp.view.MediaView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the device's videos or pictures and groups them by the folder that holds them. The view
 * is the screen itself, so it also gives the context for the query.
 */
public class ViewPresenter<V extends MediaView> extends BasePresenter<V> {
    private Context mContext;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public ViewPresenter(V view) {
        attachView(view);
        mContext = ((Context) view).getApplicationContext();
    }

    /**
     * Folders keep the order of their newest item; an empty device gives an empty list.
     */
    public void loadMedia(final boolean isVideo) {
        if (getView() != null) {
            getView().showLoading();
        }
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                List<GalleryItem> items = GalleryPresenter.queryItems(mContext, isVideo);
                Map<String, ImageFolder> folders = new LinkedHashMap<>();
                for (GalleryItem item : items) {
                    File dir = new File(item.media.getDataPath()).getParentFile();
                    String key = dir != null ? dir.getAbsolutePath() : "";
                    ImageFolder folder = folders.get(key);
                    if (folder == null) {
                        folder = new ImageFolder(dir != null ? dir.getName() : "");
                        folders.put(key, folder);
                    }
                    folder.getItems().add(item);
                }
                final List<ImageFolder> list = new ArrayList<>(folders.values());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) {
                            getView().showMediaList(list);
                        }
                    }
                });
            }
        });
    }
}
