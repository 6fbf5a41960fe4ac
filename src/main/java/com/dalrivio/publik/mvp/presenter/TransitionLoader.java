/*
 * Builds the transition panel's data from two levels of catalogue requests, one for the sorts and
 * one per sort for its items. It also downloads and unpacks a chosen item. mCancelled is shared by
 * the worker loop, the posted result and cancelAll. mDownloads holds the running downloads so
 * cancelAll can stop them. A loadData started after cancelAll works again, because it clears the
 * flag first.
 */
package com.dalrivio.publik.mvp.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownListener;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.dalrivio.publik.R;
import com.dalrivio.publik.model.AssetInfo;
import com.dalrivio.publik.model.TransitionGroup;
import com.dalrivio.publik.model.bean.TypeBean;
import com.dalrivio.publik.mvp.view.TransitionView;
import com.dalrivio.publik.utils.FileUtils2;
import com.dalrivio.publik.utils.LocaleUtils;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the transitions of the catalogue for the transition panel: the sorts from typeUrl,
 * then the items of each sort from dataUrl; and downloads an item when it is chosen. Results go to
 * the attached view on the main thread.
 */
public class TransitionLoader<V extends TransitionView<TransitionGroup<AssetInfo>>> extends BasePresenter<V> {

    /**
     * Sent as the resource type with both the sort request and each item request.
     */
    private static final String TYPE = "transition";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Every access locks the list itself, because it is changed by download, by the download
     * callbacks and by cancelAll.
     */
    private final List<DownLoadUtils> mDownloads = new ArrayList<>();
    /**
     * Volatile, so the worker loop in load sees a cancel set on another thread without any lock.
     */
    private volatile boolean mCancelled;

    public TransitionLoader(Context context) {
        mContext = context.getApplicationContext();
    }

    public void loadData(final String typeUrl, final String dataUrl) {
        mCancelled = false;
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                final List<TransitionGroup<AssetInfo>> groups = load(typeUrl, dataUrl);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        V view = getView();
                        // A result that arrives after cancelAll or after the view detached is
                        // dropped here.
                        if (view == null || mCancelled) {
                            return;
                        }
                        if (groups == null) {
                            view.onError(0, R.string.load_http_failed);
                        } else {
                            view.onDataLoaded(groups);
                        }
                    }
                });
            }
        });
    }

    /**
     * Null when the sort list can't be had; a sort whose items fail is left out.
     */
    private List<TransitionGroup<AssetInfo>> load(String typeUrl, String dataUrl) {
        // An empty typeUrl falls back to the default sort address; dataUrl does the same with its
        // own default below.
        String json = LocaleUtils.request(TextUtils.isEmpty(typeUrl) ? LocaleUtils.RES_TYPE_URL : typeUrl, TYPE);
        JSONArray sorts = data(json);
        if (sorts == null) {
            return null;
        }
        Gson gson = new Gson();
        List<TransitionGroup<AssetInfo>> groups = new ArrayList<>();
        // The loop stops at the next sort once a cancel is seen. The part built so far is
        // returned, but it is then dropped at the check in the posted result.
        for (int i = 0; i < sorts.length() && !mCancelled; i++) {
            JSONObject sort = sorts.optJSONObject(i);
            if (sort == null) {
                continue;
            }
            // Gson fills the TypeBean's id and name from the sort's JSON object. The id is then
            // used to request that sort's items.
            TypeBean type = gson.fromJson(sort.toString(), TypeBean.class);
            JSONArray items = data(LocaleUtils.request(TextUtils.isEmpty(dataUrl) ? LocaleUtils.AE_URL : dataUrl,
                    TYPE, type.getId()));
            if (items == null) {
                continue;
            }
            List<AssetInfo> list = new ArrayList<>();
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                // Items without a file address are skipped, since there would be nothing to
                // download.
                if (item == null || TextUtils.isEmpty(item.optString("file"))) {
                    continue;
                }
                AssetInfo info = new AssetInfo("zip", item.optString("name"), type.getId(),
                        item.optString("file"), item.optLong("updatetime"));
                info.setIconPath(item.optString("cover"));
                // Items already on disk get their local path at once, so the panel can apply them
                // without a download.
                if (info.isDownloaded(mContext)) {
                    info.setLocalPath(info.getDownloadPath());
                }
                list.add(info);
            }
            // A sort whose item request succeeded still gets a group even if none of its items
            // qualified, giving an empty list.
            TransitionGroup<AssetInfo> group = new TransitionGroup<>(type);
            group.setList(list);
            groups.add(group);
        }
        return groups;
    }

    /**
     * Returns the "data" array only when "code" is 0. For example, {"code":0,"data":[...]} gives
     * the array. An empty string, a non-zero code, a missing key or malformed JSON all give null.
     */
    private static JSONArray data(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            return object.getInt("code") == 0 ? object.getJSONArray("data") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Downloads the item's zip and unpacks it into its download folder.
     */
    public void download(Context context, final int id, final AssetInfo item) {
        final String folder = item.getDownloadPath();
        // The archive sits next to its target folder. A folder ".../t1" downloads to ".../t1.zip".
        final String zip = folder + ".zip";
        final DownLoadUtils download = new DownLoadUtils(context, id, item.getUrl(), zip);
        // The download is registered before it starts, so a cancelAll issued right away can still
        // stop it.
        synchronized (mDownloads) {
            mDownloads.add(download);
        }
        download.DownFile(new IDownListener() {
            @Override
            public void onProgress(long downloadId, int progress) {
            }

            @Override
            public void Finished(long downloadId, String path) {
                // Unregistered first, so a cancelAll during the unzip does not try to cancel a
                // finished download.
                done(download);
                try {
                    // The archive is deleted only after a successful unzip. On an IOException the
                    // half-written folder is removed instead, so isDownloaded does not find a
                    // partial item.
                    FileUtils2.unzip(path, folder);
                    FileUtils2.deleteAll(path);
                    item.setLocalPath(folder);
                    if (getView() != null) {
                        getView().onItemSelected(id, item);
                    }
                } catch (IOException e) {
                    FileUtils2.deleteAll(new File(folder));
                    if (getView() != null) {
                        // Type 1 marks a download failure, as opposed to the type 0 a failed
                        // catalogue load reports.
                        getView().onError(1, R.string.load_http_failed);
                    }
                }
            }

            @Override
            public void Canceled(long downloadId) {
                done(download);
            }

            @Override
            public void onFailed(long downloadId, int code) {
                done(download);
                if (getView() != null) {
                    getView().onError(1, R.string.load_http_failed);
                }
            }
        });
    }

    private void done(DownLoadUtils download) {
        synchronized (mDownloads) {
            mDownloads.remove(download);
        }
    }

    /**
     * Drops the loads and downloads under way.
     */
    public void cancelAll() {
        // Set before the handler is cleared, so a result posted in between still finds the flag
        // and is dropped.
        mCancelled = true;
        synchronized (mDownloads) {
            for (DownLoadUtils download : mDownloads) {
                download.setCancel();
            }
            mDownloads.clear();
        }
        // This removes only results loadData has posted and not yet run. The download callbacks
        // above call the view directly, not through this handler.
        mHandler.removeCallbacksAndMessages(null);
    }
}
