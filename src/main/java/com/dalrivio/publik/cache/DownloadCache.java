/*
 * A lazily created singleton that stores each filter as a JSON string keyed by its url. save
 * writes a record, find rebuilds a FilterItem from it, markUsed restamps its usedTime and delete
 * removes it. Every call is synchronized and does nothing, or returns null, until init has opened
 * the preferences.
 */
package com.dalrivio.publik.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrivio.publik.model.FilterItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records of the downloaded filters, by url: where the files are, their update time and when
 * they were last used. Kept in preferences ("download_cache").
 */
public class DownloadCache {

    private static DownloadCache instance;

    public static synchronized DownloadCache getInstance() {
        if (instance == null) {
            instance = new DownloadCache();
        }
        return instance;
    }

    private SharedPreferences mPrefs;

    private DownloadCache() {
    }

    public synchronized void init(Context context) {
        // Only the first init opens the preferences; later calls keep them.
        if (mPrefs == null) {
            mPrefs = context.getApplicationContext().getSharedPreferences("download_cache", Context.MODE_PRIVATE);
        }
    }

    public synchronized void save(FilterItem item) {
        // The url is the key, so an item without one is not saved.
        if (mPrefs == null || item == null || item.getUrl() == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("cover", item.getCover());
            json.put("name", item.getName());
            json.put("localPath", item.getLocalPath());
            json.put("updateTime", item.getUpdateTime());
            // usedTime is always the time of the save, not a value taken from the item.
            json.put("usedTime", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        mPrefs.edit().putString(item.getUrl(), json.toString()).apply();
    }

    /**
     * The downloaded filter with this url, or null.
     */
    public synchronized FilterItem find(String url) {
        JSONObject json = read(url);
        if (json == null) {
            return null;
        }
        // Missing keys come back as "" for strings and 0 for updateTime.
        return new FilterItem(url, json.optString("cover"), json.optString("name"),
                json.optString("localPath"), json.optLong("updateTime"));
    }

    public synchronized void markUsed(String url) {
        // Only an existing, readable record is restamped; an unknown url is ignored.
        JSONObject json = read(url);
        if (json != null) {
            try {
                json.put("usedTime", System.currentTimeMillis());
                mPrefs.edit().putString(url, json.toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void delete(String url) {
        if (mPrefs != null && url != null) {
            mPrefs.edit().remove(url).apply();
        }
    }

    private JSONObject read(String url) {
        if (mPrefs == null || url == null) {
            return null;
        }
        String text = mPrefs.getString(url, null);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // An unreadable record is treated as absent, so find returns null for it.
            return null;
        }
    }

    /**
     * Lets go of the preferences; the records stay saved.
     */
    public synchronized void clear() {
        mPrefs = null;
    }

    /**
     * Like clear and release, this only drops the preferences; later calls do nothing until init
     * runs again.
     */
    public synchronized void recycle() {
        mPrefs = null;
    }

    public synchronized void release() {
        mPrefs = null;
    }
}
