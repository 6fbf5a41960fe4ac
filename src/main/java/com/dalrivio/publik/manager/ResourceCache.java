package com.dalrivio.publik.manager;

import android.content.Context;
import android.graphics.Color;

import com.dalrivio.publik.cache.MusicSource;
import com.dalrivio.publik.model.StickerStyle;
import com.dalrivio.publik.utils.CommonStyleUtils;
import com.dalrivio.publik.utils.StoragePaths;

import java.io.File;
import java.util.ArrayList;

/**
 * The subtitle styles in use: the default style ("text_sample"), then the styles saved or loaded
 * from the catalogue, in order, looked up by id.
 */
public class ResourceCache {

    public static final int DEFAULT_STYLE_ID = "text_sample".hashCode();

    private static ResourceCache instance;

    public static synchronized ResourceCache getInstance() {
        if (instance == null) {
            instance = new ResourceCache();
        }
        return instance;
    }

    private final ArrayList<StickerStyle> mStyles = new ArrayList<>();
    private StickerStyle mDefaultStyle;

    private ResourceCache() {
    }

    public void init(Context context) {
        MusicSource.getInstance().init(context);
    }

    /**
     * Adds the styles saved on the device to those in use.
     */
    public void loadLocalStyles() {
        for (StickerStyle style : MusicSource.getInstance().loadStyles(false)) {
            addStyle(style);
        }
    }

    /**
     * The built-in style: plain white text on one line or more.
     */
    public synchronized StickerStyle getDefaultStyle() {
        if (mDefaultStyle == null) {
            mDefaultStyle = new StickerStyle(false, true);
            mDefaultStyle.id = DEFAULT_STYLE_ID;
            mDefaultStyle.key = DEFAULT_STYLE_ID;
            mDefaultStyle.name = "text_sample";
            mDefaultStyle.textColor = Color.WHITE;
            mDefaultStyle.downloaded = true;
        }
        return mDefaultStyle;
    }

    /**
     * The style with this id (the default style for DEFAULT_STYLE_ID), or null.
     */
    public synchronized StickerStyle getStyle(int id) {
        if (id == DEFAULT_STYLE_ID) {
            return getDefaultStyle();
        }
        for (StickerStyle style : mStyles) {
            if (style.id == id) {
                return style;
            }
        }
        return null;
    }

    /**
     * Id of the style at this position (0 is the default style); 0 past the end.
     */
    public synchronized int getStyleIdAt(int index) {
        if (index == 0) {
            return DEFAULT_STYLE_ID;
        }
        return index - 1 < mStyles.size() ? mStyles.get(index - 1).id : 0;
    }

    /**
     * Folder of the default style's files.
     */
    public String getCachePath() {
        return new File(StoragePaths.getSubsDir(), "text_sample").getPath();
    }

    /**
     * The style's files are in path: it is downloaded, and takes its settings from there.
     */
    public void attachFile(StickerStyle style, String path) {
        style.localPath = path;
        style.downloaded = true;
        CommonStyleUtils.resolveLocalPath(new File(path), style);
    }

    /**
     * Keeps the style, in place of one with the same id.
     */
    public synchronized void saveStyle(StickerStyle style) {
        for (int i = 0; i < mStyles.size(); i++) {
            if (mStyles.get(i).id == style.id) {
                mStyles.set(i, style);
                return;
            }
        }
        mStyles.add(style);
    }

    /**
     * Keeps the style unless one with its id is kept already.
     */
    public synchronized void addStyle(StickerStyle style) {
        for (StickerStyle kept : mStyles) {
            if (kept.id == style.id) {
                return;
            }
        }
        mStyles.add(style);
    }

    public synchronized ArrayList<StickerStyle> getStyles() {
        return new ArrayList<>(mStyles);
    }

    public synchronized void clear() {
        mStyles.clear();
    }

    /**
     * Drops the cache and its styles.
     */
    public static synchronized void recycle() {
        if (instance != null) {
            instance.clear();
            instance = null;
        }
    }
}
