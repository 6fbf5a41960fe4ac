/*
 * Keeps one lazily created, process-wide map from style id to StickerStyle. Every method locks
 * that single instance, so styles stored on one thread are seen by readers on another.
 */
package com.dalrivio.publik.manager;

import android.util.SparseArray;

import com.dalrivio.publik.model.StickerStyle;

/**
 * The sticker styles loaded from the catalogue, by id, for the stickers on the timeline.
 */
public class StickerStyleManager {

    private static StickerStyleManager instance;

    public static synchronized StickerStyleManager getInstance() {
        if (instance == null) {
            instance = new StickerStyleManager();
        }
        return instance;
    }

    private final SparseArray<StickerStyle> mStyles = new SparseArray<>();

    private StickerStyleManager() {
    }

    public synchronized void addStyle(StickerStyle style) {
        if (style != null) {
            // A second style with the same id replaces the first, and null styles are skipped by
            // the check above.
            mStyles.put(style.id, style);
        }
    }

    public synchronized StickerStyle getStyle(int id) {
        return mStyles.get(id);
    }

    public synchronized void clear() {
        mStyles.clear();
    }

    public synchronized void recycle() {
        mStyles.clear();
    }
}
