package com.dalrivio.lite.data.loader;

import android.text.TextUtils;

import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.publik.filtersort.SortListModel;
import com.dalrivio.publik.utils.LocaleUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue of AE templates: its categories (onSortsLoaded) and the templates of one
 * category (onItemsLoaded). Without URLs from the configuration the default catalogue is used.
 */
public class TemplateLoader extends SortListModel {
    private final String dataUrl;
    private final String type;

    /**
     * @param typeUrl the category list, or null for the default
     * @param dataUrl the template lists, or null for the default
     * @param type    kind of resource, e.g. "recorderAE"
     */
    public TemplateLoader(SortListCallback callback, String typeUrl, String dataUrl, String type) {
        super(callback, TextUtils.isEmpty(typeUrl) ? LocaleUtils.RES_TYPE_URL : typeUrl,
                TextUtils.isEmpty(dataUrl) ? LocaleUtils.AE_URL : dataUrl, type);
        this.dataUrl = TextUtils.isEmpty(dataUrl) ? LocaleUtils.AE_URL : dataUrl;
        this.type = type;
    }

    /**
     * Loads the categories.
     */
    public void load() {
        loadSorts();
    }

    /**
     * Loads the templates of one category. A failed request or a reply with a code other than
     * 0 reports onFailed.
     */
    public void loadTemplates(final String sortId) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                final List<AETemplateInfo> list = parseTemplates(LocaleUtils.request(dataUrl, type, sortId), sortId);
                if (previewView == null || isDestroyed)
                    return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (list == null) {
                            previewView.onFailed();
                        } else {
                            ((SortListCallback) previewView).onItemsLoaded(list, sortId);
                        }
                    }
                });
            }
        });
    }

    /**
     * Entries: {id, name, file (the zip), cover, video, width, height, duration,
     * picture_need, text_need, video_need, category, updatetime}.
     */
    private static List<AETemplateInfo> parseTemplates(String json, String sortId) {
        if (TextUtils.isEmpty(json))
            return null;
        try {
            JSONObject object = new JSONObject(json);
            if (object.optInt("code", -1) != 0)
                return null;
            JSONArray array = object.optJSONArray("data");
            List<AETemplateInfo> list = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AETemplateInfo info = new AETemplateInfo();
                info.setId(item.getString("id"));
                info.setName(item.optString("name"));
                info.setFile(item.getString("file"));
                info.setCover(item.optString("cover"));
                info.setIconUrl(item.optString("cover"));
                info.setVideoUrl(item.optString("video"));
                int width = item.optInt("width");
                int height = item.optInt("height");
                info.setSize(height > 0 ? width / (float) height : 0, width, height);
                info.setMediaNeeds(item.optInt("picture_need"), item.optInt("text_need"), item.optInt("video_need"));
                info.setCategoryId(item.optString("category", sortId));
                info.setGroupId(sortId);
                info.setUpdateTime(item.optString("updatetime"));
                list.add(info);
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }
}
