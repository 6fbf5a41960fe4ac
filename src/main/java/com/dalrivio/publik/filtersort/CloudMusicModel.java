/*
 * Fetches cloud music lists on a worker pool, parses the JSON replies into IMusicApi lists and
 * hands them to a CloudMusicCallback. loadMusicList and loadSearchResult run LocaleUtils.request
 * off the caller's thread. The private parsers then build the lists and post the callback through
 * the inherited handler, skipping it when previewView is null or isDestroyed is set. The callback
 * passed to the constructor must implement CloudMusicCallback, since every delivery casts
 * previewView to it.
 */
package com.dalrivio.publik.filtersort;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alvaza.base.http.NameValuePair;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.base.net.HttpClient;
import com.dalrivio.publik.model.IMusicApi;
import com.dalrivio.publik.utils.LocaleUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudMusicModel extends ScrollDataModel {

    public CloudMusicModel(@NonNull DataCallback previewView) {
        super(previewView);
    }

    /**
     * Requests with the fixed key "cloud_music_type" and parses even an empty reply. An empty
     * string fails JSON parsing, the JSONException is only logged, and onMusicLoaded still
     * receives an empty list.
     */
    public void loadMusicList(final String url) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                String jsonStr = LocaleUtils.request(url, "cloud_music_type");
                parseMusicList(jsonStr);
            }
        });
    }

    /**
     * The search key is passed as the request key. An empty reply ends the task with no callback
     * at all, unlike loadMusicList.
     */
    public void loadSearchResult(final String url, final String key) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                String jsonStr = LocaleUtils.request(url, key);
                if (!TextUtils.isEmpty(jsonStr)) {
                    parseMusicListWithIds(jsonStr);
                }
            }
        });
    }

    @Deprecated
    public void loadBackgroundMusic(final String cloudMusicUrl) {
        // Uses the two-phase ThreadPoolUtils runnable: onBackground fills musicList from a POST
        // with type=android, and onEnd reads that same list, so the list is the state shared
        // between the phases. The reply must have state true and a result object with a bgmusic
        // array; anything else leaves the list empty.
        ThreadPoolUtils.execute(new ThreadPoolUtils.ThreadPoolRunnable() {
            final ArrayList<IMusicApi> musicList = new ArrayList<>();

            @Override
            public void onBackground() {
                String jsonStr = HttpClient.PostJson(cloudMusicUrl, new NameValuePair[]{new NameValuePair("type", "android")});
                if (!TextUtils.isEmpty(jsonStr)) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        boolean state = jsonObject.optBoolean("state", false);
                        if (state) {
                            JSONObject result = jsonObject.optJSONObject("result");
                            JSONArray array = result.optJSONArray("bgmusic");
                            if (array != null) {
                                int len = array.length();
                                if (len > 0) {
                                    for (int i = 0; i < len; i++) {
                                        musicList.add(new IMusicApi(array.getJSONObject(i)));
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onEnd() {
                // The base onEnd runs first, even when the callback is then skipped.
                super.onEnd();
                if (previewView == null || isDestroyed)
                    return;
                ((CloudMusicCallback) previewView).onMusicLoaded(musicList);
            }
        });
    }

    public interface CloudMusicCallback extends DataCallback {
        void onMusicLoaded(ArrayList<IMusicApi> musicList);

        void onMusicWithIdsLoaded(ArrayList<String> idList, ArrayList<IMusicApi> musicList);
    }

    /**
     * A reply is accepted only when code is 0 and data is an array of objects, each turned into
     * one IMusicApi. A JSON error in the middle of the array is logged and the items parsed so far
     * are still delivered; for example, a bad third element yields a list of two.
     */
    private void parseMusicList(String jsonStr) {
        final ArrayList<IMusicApi> musicList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            int code = jsonObject.getInt("code");
            if (code == 0) {
                JSONArray array = jsonObject.getJSONArray("data");
                if (array != null) {
                    int len = array.length();
                    if (len > 0) {
                        for (int i = 0; i < len; i++) {
                            musicList.add(new IMusicApi(array.getJSONObject(i)));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The null and destroyed check happens on the worker thread before posting and is not
        // repeated inside the posted task.
        if (previewView == null || isDestroyed)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((CloudMusicCallback) previewView).onMusicLoaded(musicList);
            }
        });
    }

    /**
     * Builds two parallel lists in which idList[i] is the id of the entry named in musicList[i].
     * The id is read first, but both adds happen only after the name is read, so a missing name
     * stops parsing with the two lists still of equal length.
     */
    private void parseMusicListWithIds(String jsonStr) {
        final ArrayList<String> idList = new ArrayList<>();
        final ArrayList<IMusicApi> musicList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            int code = jsonObject.getInt("code");
            if (code == 0) {
                JSONArray array = jsonObject.getJSONArray("data");
                if (array != null) {
                    int len = array.length();
                    if (len > 0) {
                        JSONObject object;
                        for (int i = 0; i < len; i++) {
                            object = array.getJSONObject(i);
                            String id = object.getString("id");
                            musicList.add(new IMusicApi(object.getString("name")));
                            idList.add(id);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (previewView == null || isDestroyed)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((CloudMusicCallback) previewView).onMusicWithIdsLoaded(idList, musicList);
            }
        });
    }
}
