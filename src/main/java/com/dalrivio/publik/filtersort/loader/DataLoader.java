/*
 * Fetches the items of one sort on a pool thread and delivers the parsed list on the main thread.
 * Each normal request bumps a generation counter and remembers it, so only the newest request
 * reports; an older reply that lands later is dropped without touching loading. Preload requests
 * fetch the reply and stop there: they never post and never change loading. cancel clears loading,
 * sets the cancel flag and removes posted deliveries.
 */
package com.dalrivio.publik.filtersort.loader;

import android.os.Handler;
import android.os.Looper;

import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.dalrivio.publik.filtersort.DataCallback;
import com.dalrivio.publik.model.bean.DataBean;
import com.dalrivio.publik.utils.LocaleUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Loads the items (AE templates and the like) of one sort. loading is true while a request runs.
 * An empty reply, a non-zero code or an unreadable reply goes to onFailed; after cancel nothing is
 * reported.
 */
public class DataLoader {

    /**
     * Set by each normal request and cleared when the newest request's result reaches the main
     * thread, or by cancel.
     */
    public boolean loading;

    private final DataCallback<DataBean> mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mCancelled;
    /**
     * Counts normal requests; the posted runnable compares its captured value against it.
     */
    private int mGeneration;

    public DataLoader(DataCallback<DataBean> callback) {
        mCallback = callback;
    }

    /**
     * With preload the reply is only fetched (the server's cache warms up); nothing is reported.
     */
    public void request(final String url, final String type, final String sortId, final boolean preload) {
        mCancelled = false;
        // A preload keeps the current value without bumping it, but it never posts, so only normal
        // requests ever compare it.
        final int generation = preload ? mGeneration : ++mGeneration;
        if (!preload) {
            loading = true;
        }
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The request runs even for a preload, whose reply is thrown away right after.
                String json = LocaleUtils.request(url, type, sortId);
                if (preload) {
                    return;
                }
                final List<DataBean> list = parse(json);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An example: request A captures 1 and request B captures 2. If A's reply
                        // posts after B started, 1 != 2, so it is dropped and loading stays true
                        // until B lands.
                        if (generation != mGeneration) {
                            return;
                        }
                        // Cleared before the cancel check, so a cancelled newest request still
                        // ends loading.
                        loading = false;
                        if (mCancelled || mCallback == null) {
                            return;
                        }
                        if (list == null) {
                            mCallback.onFailed();
                        } else {
                            mCallback.onSuccess(list);
                        }
                    }
                });
            }
        });
    }

    /**
     * Null for a null or empty reply, a code other than 0, a missing field or data Gson cannot
     * map. An empty data array is a success.
     */
    private static List<DataBean> parse(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            if (object.getInt("code") != 0) {
                return null;
            }
            return new Gson().fromJson(object.getJSONArray("data").toString(),
                    new TypeToken<List<DataBean>>() {
                    }.getType());
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void cancel() {
        mCancelled = true;
        loading = false;
        // Drops deliveries already queued; later ones are stopped by mCancelled.
        mHandler.removeCallbacksAndMessages(null);
    }
}
