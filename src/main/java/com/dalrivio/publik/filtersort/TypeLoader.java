/*
 * Fetches the sort list of one kind on a pool thread, parses it there, and hands the result to the
 * callback on the main thread. load clears the cancel flag and starts a request. cancel sets the
 * flag and removes deliveries already posted, so a reply that arrives after it is swallowed by the
 * flag check. parse returns null for every failure and a list otherwise, which chooses between
 * onFailed and onSuccess.
 */
package com.dalrivio.publik.filtersort;

import android.os.Handler;
import android.os.Looper;

import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.dalrivio.publik.model.bean.TypeBean;
import com.dalrivio.publik.utils.LocaleUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Loads the sort list of one kind of resource. An empty reply, a non-zero code or an unreadable
 * reply is reported to onFailed. After cancel nothing is reported.
 */
public class TypeLoader {

    private final DataCallback<TypeBean> mCallback;
    /**
     * Bound to the main looper, so the callback runs on the UI thread whichever pool thread
     * finished the request.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by load and cancel and read in the posted runnable; volatile makes a write on one
     * thread visible on another.
     */
    private volatile boolean mCancelled;

    public TypeLoader(DataCallback<TypeBean> callback) {
        mCallback = callback;
    }

    public void load(final String url, final String type) {
        // The flag is shared by every request still in flight, so after a new load an older reply
        // is reported too.
        mCancelled = false;
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Both the network request and the parsing run off the main thread.
                final List<TypeBean> list = parse(LocaleUtils.request(url, type));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the result is delivered rather than when it was fetched, so
                        // a cancel between post and run still silences it.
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
     * An example: {"code":1,"data":[]} gives null, and so does a reply without "code" or "data";
     * {"code":0,"data":[]} gives an empty list, which is reported as success.
     */
    static List<TypeBean> parse(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            if (object.getInt("code") != 0) {
                return null;
            }
            return new Gson().fromJson(object.getJSONArray("data").toString(),
                    new TypeToken<List<TypeBean>>() {
                    }.getType());
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void cancel() {
        mCancelled = true;
        // Together with the flag, this covers both results already posted and results posted after
        // this call.
        mHandler.removeCallbacksAndMessages(null);
    }
}
