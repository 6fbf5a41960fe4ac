package com.dalrivio.lite.net.loader;

import android.content.Context;
import android.text.TextUtils;

import com.alvaza.base.http.MD5;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.data.loader.TemplateLoader;
import com.dalrivio.publik.filtersort.SortListModel;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.utils.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The music-album templates ("mvae2") of one category at a time, from the catalogue, through the
 * AE template loader; and where a template's zip is kept once downloaded.
 */
public class TemplateLoader2 {
    private static final String TYPE = "mvae2";
    private TemplateLoader mLoader;
    private SortListModel.SortListCallback mCallback;
    private String mDataUrl;

    public interface LoaderCallback<T> {
        /**
         * The loaded list, before onTemplatesLoaded.
         */
        @Deprecated
        void onListLoaded(List<T> list);

        /**
         * A load ended, with or without templates.
         */
        void onLoadComplete();

        void onTemplatesLoaded(String groupId, List<T> templates);
    }

    public TemplateLoader2(Context context, final LoaderCallback<AETemplateInfo> callback) {
        mCallback = new SortListModel.SortListCallback() {
            @Override
            public void onSuccess(List list) {
            }

            @Override
            public void onSortsLoaded(ArrayList<ISortApi> sortList) {
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onItemsLoaded(List itemsList, String sortId) {
                List<AETemplateInfo> templates = (List<AETemplateInfo>) itemsList;
                callback.onListLoaded(templates);
                callback.onTemplatesLoaded(sortId, templates);
                callback.onLoadComplete();
            }

            @Override
            public void onFailed() {
                callback.onLoadComplete();
            }
        };
        mLoader = new TemplateLoader(mCallback, null, null, TYPE);
    }

    /**
     * Loads the templates of one category from the template list at dataUrl (the screen's
     * configured catalogue; the default one when empty).
     */
    public void loadTemplates(String dataUrl, String sortId) {
        if (mLoader != null) {
            if (!TextUtils.equals(mDataUrl, dataUrl)) {
                mLoader.release();
                mLoader = new TemplateLoader(mCallback, null, dataUrl, TYPE);
                mDataUrl = dataUrl;
            }
            mLoader.loadTemplates(sortId);
        }
    }

    /**
     * Where the zip of the template at that url is kept.
     */
    public String getCachePath(String url) {
        return new File(StoragePaths.getAeDir(), MD5.getMD5(url) + ".zip").getAbsolutePath();
    }

    public void release() {
        if (mLoader != null) {
            mLoader.release();
            mLoader = null;
        }
    }
}
