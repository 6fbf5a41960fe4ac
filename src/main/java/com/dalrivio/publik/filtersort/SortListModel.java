/*
 * Loads category lists, and the items inside one category, from the server, parses the JSON and
 * delivers the result to a SortListCallback. Each public load method runs LocaleUtils.request on
 * ThreadPoolUtils and passes a non-empty reply to the matching parser, which accepts it when code
 * is 0 and data is an array. Parsers post results through the inherited handler unless previewView
 * is null or the model is destroyed. Most empty or rejected replies go to onFailed, while JSON
 * errors are only logged. The sticker and subtitle parsers also merge the reply with locally saved
 * styles so download state carries over, then persist the result.
 */
package com.dalrivio.publik.filtersort;

import android.text.TextUtils;

import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.dalrivio.publik.cache.MusicSource;
import com.dalrivio.publik.cache.StickerManager;
import com.dalrivio.publik.manager.ResourceCache;
import com.dalrivio.publik.manager.StickerStyleManager;
import com.dalrivio.publik.model.EffectData;
import com.dalrivio.publik.model.BackgroundStyleItem;
import com.dalrivio.publik.model.FilterItem;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.model.StickerStyle;
import com.dalrivio.publik.utils.CommonStyleUtils;
import com.dalrivio.publik.utils.LocaleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The callback given to the constructor must implement SortListCallback, because every successful
 * delivery casts previewView to it.
 */
public class SortListModel extends ScrollDataModel {

    private final String TAG = "SortModel";
    /**
     * baseUrl and path are used only by loadSorts to fetch the category list.
     */
    private String baseUrl;
    private String path;
    /**
     * Passed as the first request argument by every per-category loader.
     */
    public String ownerId;

    public SortListModel(DataCallback previewView, String baseUrl, String ownerId, String path) {
        super(previewView);
        this.baseUrl = baseUrl;
        this.ownerId = ownerId;
        this.path = path;
    }

    public interface SortListCallback extends DataCallback {

        void onSortsLoaded(ArrayList<ISortApi> sortList);

        /**
         * The element type of itemsList depends on the loader: FilterItem for filters,
         * StickerStyle for stickers and subtitles, EffectData for special effects and
         * BackgroundStyleItem for scales. sortId tells the receiver which category the items
         * belong to.
         */
        void onItemsLoaded(List itemsList, String sortId);
    }

    /**
     * Linear scan returning the first entry with the same file string and the same type. It
     * returns null if either argument is null or nothing matches; TextUtils.equals treats two null
     * files as equal.
     */
    private StickerStyle findMatchingItem(ArrayList<StickerStyle> list, StickerStyle target) {
        if (list != null && target != null) {
            StickerStyle result;
            int i = 0;
            for (int size = list.size(); i < size; ++i) {
                result = list.get(i);
                if (result != null && TextUtils.equals(result.file, target.file)
                        && result.getType() == target.getType()) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Turns each data entry into an EffectData tagged with sortIdx. A code of 0 with an empty
     * array ends with no callback, neither items nor failure.
     */
    private void parseSpecialEffects(String json, String sortId, final String sortIdx) {
        // The category whose id is the string "71" sets isMosaic, which forces each effect's scale
        // to 1.
        final boolean isMosaic = Integer.toString(71).equals(sortId);
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            if (code == 0) {
                JSONArray array = jsonObject.getJSONArray("data");
                if (array != null) {
                    int len = array.length();
                    if (len > 0) {
                        final ArrayList<EffectData> effectList = new ArrayList<>();
                        String name;
                        String imgUrl;
                        String videoUrl;
                        long updateTime;
                        EffectData effectData;
                        for (int i = 0; i < len; i++) {
                            JSONObject object = array.getJSONObject(i);
                            name = object.getString("name");
                            videoUrl = object.getString("file");
                            imgUrl = object.getString("cover");
                            updateTime = object.getLong("updatetime");
                            effectData = new EffectData(name, videoUrl, imgUrl, updateTime, sortIdx);
                            if (isMosaic) effectData.setScale(1f);
                            effectList.add(effectData);
                        }
                        // This check runs on the worker thread before posting; the posted task
                        // does not check again.
                        if (previewView == null || isDestroyed)
                            return;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((SortListCallback) previewView).onItemsLoaded(effectList, sortId);
                            }
                        });
                    }
                }
            } else {
                // On a non-zero code only previewView is checked before posting onFailed;
                // isDestroyed is not consulted on this path.
                if (previewView != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            previewView.onFailed();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds FilterItems whose titles are a prefix derived from sortName plus a 1-based index.
     */
    private void parseTitledItems(String json, String sortId, final String sortName) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            if (code == 0) {
                JSONArray array = jsonObject.getJSONArray("data");
                if (array != null) {
                    int len = array.length();
                    if (len > 0) {
                        // Names of at most 3 characters are used whole, and longer ones shrink to
                        // their first character: "Art" gives Art1, Art2, while "Vintage" gives V1,
                        // V2.
                        final String name = TextUtils.isEmpty(sortName) || sortName.length() <= 3 ?
                                sortName : sortName.substring(0, 1);
                        final ArrayList<FilterItem> filterList = new ArrayList<>();

                        FilterItem filterOb;
                        String file;
                        String cover;
                        for (int i = 0; i < len; i++) {
                            JSONObject object = array.getJSONObject(i);
                            file = object.getString("file");
                            cover = object.getString("cover");
                            long updatetime = object.getLong("updatetime");
                            filterOb = new FilterItem(file, cover, name + (i + 1), "", updatetime);
                            filterList.add(filterOb);
                        }

                        if (previewView == null || isDestroyed)
                            return;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((SortListCallback) previewView).onItemsLoaded(filterList, sortId);
                            }
                        });
                    }
                }
            } else {
                if (previewView != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            previewView.onFailed();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * name and name_en are optional and trimmed, defaulting to an empty string. Every other field
     * is read with getString, so one missing field raises a JSONException, which is only logged,
     * and no callback is made.
     */
    private void parseSortList(String json) {
        final ArrayList<ISortApi> sortList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            if (code == 0) {
                JSONArray array = jsonObject.getJSONArray("data");
                if (array != null) {
                    int len = array.length();
                    if (len > 0) {
                        JSONObject object;
                        String name;
                        String temp;
                        for (int i = 0; i < len; i++) {
                            object = array.getJSONObject(i);
                            ISortApi sortApi = new ISortApi();
                            sortApi.setId(object.getString("id"));
                            temp = object.optString("name", "");
                            name = TextUtils.isEmpty(temp) ? "" : temp.trim();
                            sortApi.setName(name);
                            temp = object.optString("name_en", "");
                            name = TextUtils.isEmpty(temp) ? "" : temp.trim();
                            sortApi.setNameEn(name);
                            sortApi.setAppkey(object.getString("appkey"));
                            sortApi.setType(object.getString("type"));
                            sortApi.setIcon(object.getString("icon"));
                            sortApi.setIconChecked(object.getString("icon_checked"));
                            sortApi.setIconUnchecked(object.getString("icon_unchecked"));
                            sortApi.setUpdatetime(object.getString("updatetime"));
                            sortList.add(sortApi);
                        }
                    }
                }
            }

            // Reached after the code check, so a non-zero code or an empty data array still calls
            // onSortsLoaded with an empty list instead of onFailed.
            if (previewView == null || isDestroyed) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((SortListCallback) previewView).onSortsLoaded(sortList);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses stickers for one category and reuses download state from the styles StickerManager
     * has stored locally. Each sticker is registered with StickerStyleManager and the whole batch
     * is saved with StickerManager before posting. An empty array gives no save and no callback.
     */
    private void parseStickers(String json, final String sortId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            if (code == 0) {
                JSONArray array = jsonObject.getJSONArray("data");
                if (array != null) {
                    int len = array.length();
                    if (len > 0) {

                        //从本地增加下载过的文件
                        final ArrayList<StickerStyle> fileList = StickerManager.getInstance().loadStyles(true);

                        //从网络加载
                        final ArrayList<StickerStyle> stickers = new ArrayList<>();
                        JSONObject object;
                        StickerStyle sticker;
                        for (int i = 0; i < len; i++) {
                            object = array.getJSONObject(i);
                            sticker = new StickerStyle(true, false);
                            sticker.name = object.getString("name");
                            sticker.file = object.getString("file");
                            sticker.cover = object.getString("cover");
                            // key comes from the name and id from the file, unlike
                            // parseSubTitleList, where key comes from the file and id from the
                            // cover.
                            sticker.key = sticker.name.hashCode();
                            sticker.updateTime = object.optLong("updatetime");
                            sticker.styleType = CommonStyleUtils.STYPE.special; //特效
                            sticker.id = sticker.file.hashCode();
                            sticker.sortId = sortId;
                            // A local entry with the same file and type is the only source of
                            // prior download state.
                            final StickerStyle matchResult = findMatchingItem(fileList, sticker);
                            if (matchResult != null) {
                                // When updateStyle returns true the sticker is marked not
                                // downloaded. Otherwise it takes the local entry's downloaded flag
                                // and, if set, its localPath, which is also passed to
                                // resolveLocalPath as a File.
                                if (StickerManager.getInstance().updateStyle(sticker, matchResult)) {
                                    sticker.downloaded = false;
                                } else {
                                    sticker.downloaded = matchResult.downloaded;
                                    if (sticker.downloaded) {
                                        sticker.localPath = matchResult.localPath;
                                        CommonStyleUtils.resolveLocalPath(new File(sticker.localPath), sticker);
                                    }
                                }
                            }

                            // Every parsed sticker is kept, matched or not; unmatched ones keep
                            // whatever download state the constructor gave them.
                            stickers.add(sticker);

                            //保存sticker
                            StickerStyleManager.getInstance().addStyle(sticker);
                        }

                        //保存
                        StickerManager.getInstance().saveStyles(stickers);

                        // The local list is only needed for matching, so it is emptied before the
                        // callback.
                        if (fileList != null) {
                            fileList.clear();
                        }

                        if (previewView == null || isDestroyed) {
                            return;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((SortListCallback) previewView).onItemsLoaded(stickers, sortId);
                            }
                        });
                    }
                }

            } else {
                if (previewView != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            previewView.onFailed();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses subtitle styles, built with both StickerStyle flags true and matched against
     * MusicSource's stored styles rather than StickerManager's. An empty array gives no save and
     * no callback.
     */
    private void parseSubTitleList(String json, final String sortId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            if (code == 0) {
                JSONArray array = jsonObject.getJSONArray("data");
                if (array != null) {
                    int len = array.length();
                    if (len > 0) {

                        //从本地增加下载过的文件
                        final ArrayList<StickerStyle> fileList = MusicSource.getInstance().loadStyles(true);

                        //从网络加载
                        final ArrayList<StickerStyle> styles = new ArrayList<>();
                        JSONObject object;
                        StickerStyle sticker;
                        for (int i = 0; i < len; i++) {
                            object = array.getJSONObject(i);
                            sticker = new StickerStyle(true, true);
                            sticker.name = object.getString("name");
                            sticker.file = object.getString("file");
                            sticker.cover = object.getString("cover");
                            sticker.key = sticker.file.hashCode();
                            sticker.id = sticker.cover.hashCode();
                            sticker.updateTime = object.optLong("updatetime");
                            // An entry named text_sample is attached to the ResourceCache path and
                            // saved there directly, as long as that path exists. It skips the
                            // local match and the addStyle call below.
                            if ("text_sample".equals(sticker.name)
                                    && FileUtils.isExist(ResourceCache.getInstance().getCachePath())) {
                                ResourceCache.getInstance().attachFile(sticker,
                                        ResourceCache.getInstance().getCachePath());
                                ResourceCache.getInstance().saveStyle(sticker);
                            } else {
                                // Same merge as in parseStickers: updateStyle returning true
                                // clears downloaded; otherwise the local entry's flag and path are
                                // copied.
                                final StickerStyle matchResult = findMatchingItem(fileList, sticker);
                                if (matchResult != null) {
                                    if (MusicSource.getInstance().updateStyle(sticker, matchResult)) {
                                        sticker.downloaded = false;
                                    } else {
                                        sticker.downloaded = matchResult.downloaded;
                                        if (sticker.downloaded) {
                                            sticker.localPath = matchResult.localPath;
                                            CommonStyleUtils.resolveLocalPath(new File(sticker.localPath), sticker);
                                        }
                                    }
                                }
                                // Only entries that went through local matching are added to
                                // ResourceCache here.
                                ResourceCache.getInstance().addStyle(sticker);
                            }

                            // text_sample is still included in the list handed to the callback.
                            styles.add(sticker);
                        }

                        if (fileList != null) {
                            fileList.clear();
                        }

                        // Saves everything ResourceCache holds into MusicSource, not just the
                        // styles from this reply.
                        MusicSource.getInstance().saveStyles(ResourceCache.getInstance().getStyles());

                        if (previewView == null || isDestroyed) {
                            return;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((SortListCallback) previewView).onItemsLoaded(styles, sortId);
                            }
                        });
                    }
                }

            } else {
                if (previewView != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            previewView.onFailed();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are read with optString, so a missing cover, file or name becomes an empty string
     * instead of aborting the parse.
     */
    private void parseScaleList(String json, final String sortId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            if (code == 0) {
                JSONArray array = jsonObject.getJSONArray("data");
                int len = array.length();
                if (len > 0) {
                    ArrayList<BackgroundStyleItem> styleList = new ArrayList<>();
                    JSONObject object;
                    for (int i = 0; i < len; i++) {
                        object = array.getJSONObject(i);
                        styleList.add(new BackgroundStyleItem(object.optString("cover"), object.optString("file"), object.optString("name")));
                    }

                    if (previewView == null || isDestroyed)
                        return;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((SortListCallback) previewView).onItemsLoaded(styleList, sortId);
                        }
                    });
                }
            } else {
                if (previewView != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            previewView.onFailed();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Filter titles are derived from sortName by parseTitledItems. An empty reply posts onFailed
     * whenever previewView is set.
     */
    public void loadFilters(final String sortId, final String sortName) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                String json = LocaleUtils.request(ownerId, "filter2", sortId);
                if (!TextUtils.isEmpty(json)) {
                    parseTitledItems(json, sortId, sortName);
                } else {
                    if (previewView != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                previewView.onFailed();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * An empty reply is reported only while the model is not destroyed, unlike the filter, effect,
     * subtitle and scale loaders.
     */
    public void loadStickers(final String sortId) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                String json = LocaleUtils.request(ownerId, "stickers", sortId);
                if (!TextUtils.isEmpty(json)) {
                    parseStickers(json, sortId);
                } else {
                    if (previewView == null || isDestroyed)
                        return;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            previewView.onFailed();
                        }
                    });
                }
            }
        });
    }

    /**
     * sortIdx is carried through to every EffectData built from the reply.
     */
    public void loadSpecialEffects(final String sortId, final String sortIdx) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                String json = LocaleUtils.request(ownerId, "specialeffects", sortId);
                if (!TextUtils.isEmpty(json)) {
                    parseSpecialEffects(json, sortId, sortIdx);
                } else {
                    if (previewView != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                previewView.onFailed();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Fires the same specialeffects request on executeEx and discards the reply, so it never
     * parses or calls back.
     */
    public void preloadSpecialEffects(final String sortId, final String sortIdx) {
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                LocaleUtils.request(ownerId, "specialeffects", sortId);
            }
        });
    }

    /**
     * Fetches the category list from baseUrl and path instead of ownerId. An empty reply reports
     * failure only if the model is not destroyed.
     */
    public void loadSorts() {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                String json = LocaleUtils.request(baseUrl, path);
                if (!TextUtils.isEmpty(json)) {
                    parseSortList(json);
                } else {
                    if (previewView == null || isDestroyed)
                        return;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            previewView.onFailed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests the sub_title list, which parseSubTitleList merges with MusicSource's stored
     * styles.
     */
    public void loadSubTitles(final String sortId) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                String json = LocaleUtils.request(ownerId, "sub_title", sortId);
                if (!TextUtils.isEmpty(json)) {
                    parseSubTitleList(json, sortId);
                } else {
                    if (previewView != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                previewView.onFailed();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Requests the scale list, parsed into BackgroundStyleItem entries. An empty reply posts
     * onFailed whenever previewView is set.
     */
    public void loadScales(final String sortId) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                String json = LocaleUtils.request(ownerId, "scale", sortId);
                if (!TextUtils.isEmpty(json)) {
                    parseScaleList(json, sortId);
                } else {
                    if (previewView != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                previewView.onFailed();
                            }
                        });
                    }
                }
            }
        });
    }
}
