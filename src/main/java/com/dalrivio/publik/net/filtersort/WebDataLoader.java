package com.dalrivio.publik.net.filtersort;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alvaza.base.http.NameValuePair;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.base.net.HttpClient;
import com.dalrivio.publik.model.WebMusicInfo;
import com.dalrivio.publik.utils.LocaleUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the online music of the catalogue page by page (a data url, a media type and a sort).
 * Results go to the callback on the main thread; after cancel nothing is reported.
 */
public class WebDataLoader {

    public interface Callback<T> {
        void onFailed();

        void onResult(List list);

        /**
         * One page, with the page number and the page count the server reports.
         */
        void onPageResult(List<T> list, int currentPage, int totalPages);
    }

    private final Callback<WebMusicInfo> mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mCancelled;

    public WebDataLoader(Context context, Callback<WebMusicInfo> callback) {
        mCallback = callback;
    }

    /**
     * One page of a sort: url is the catalogue's data url (the picker passes it as its category),
     * mediaType the kind of resource, sortId the sort's id.
     */
    public void loadPage(final String url, final String mediaType, final String sortId, final int page) {
        mCancelled = false;
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                String json = HttpClient.get(TextUtils.isEmpty(url) ? LocaleUtils.AE_URL : url,
                        new NameValuePair("type", mediaType), new NameValuePair("category", sortId),
                        new NameValuePair("page", String.valueOf(page)));
                parse(json, page);
            }
        });
    }

    private void parse(String json, int page) {
        final List<WebMusicInfo> list = new ArrayList<>();
        int current = page;
        int total = page;
        boolean ok = false;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                if (object.getInt("code") == 0) {
                    JSONArray array = object.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        list.add(new WebMusicInfo(item.optString("id"), item.optString("name"),
                                item.optString("file"), (long) (item.optDouble("duration", 0) * 1000)));
                    }
                    current = object.optInt("page", page);
                    total = object.optInt("total_pages", current);
                    ok = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final boolean success = ok;
        final int currentPage = current;
        final int totalPages = total;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled || mCallback == null) {
                    return;
                }
                if (success) {
                    mCallback.onPageResult(list, currentPage, totalPages);
                } else {
                    mCallback.onFailed();
                }
            }
        });
    }

    public void cancel() {
        mCancelled = true;
        mHandler.removeCallbacksAndMessages(null);
    }
}
