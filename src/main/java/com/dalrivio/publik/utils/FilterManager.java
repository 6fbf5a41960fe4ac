package com.dalrivio.publik.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alvaza.models.Transition;
import com.alvaza.models.TransitionType;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.publik.model.AssetInfo;
import com.dalrivio.publik.model.TransitionTagInfo;

import java.io.File;
import java.util.HashMap;

/**
 * The transitions registered for the player: each one (a built-in "asset://transition/..." one or
 * a downloaded one) gets a filter id, kept by its url; -1 is none.
 */
public class FilterManager {

    private static FilterManager instance;

    public static synchronized FilterManager getInstance() {
        if (instance == null) {
            instance = new FilterManager();
        }
        return instance;
    }

    private final HashMap<String, Integer> mIds = new HashMap<>();
    private int mNextId = 1;

    private FilterManager() {
    }

    public synchronized int getFilterId(String url) {
        Integer id = url == null ? null : mIds.get(url);
        return id == null ? -1 : id;
    }

    /**
     * Gives the transition its filter id (the one it has, or a new one). False when it is neither
     * built in nor downloaded.
     */
    public synchronized boolean registerAsset(AssetInfo info, Runnable onDone) {
        String url = info.getUrl();
        boolean available = !TextUtils.isEmpty(url) && (url.startsWith("asset")
                || !TextUtils.isEmpty(info.getLocalPath()) && new File(info.getLocalPath()).exists()
                || new File(info.getDownloadPath()).exists());
        if (available) {
            Integer id = mIds.get(url);
            if (id == null) {
                id = mNextId++;
                mIds.put(url, id);
            }
            info.setFilterId(id);
        }
        if (onDone != null) {
            onDone.run();
        }
        return available;
    }

    /**
     * Registers the transition and returns it with its filter id (-1 when it could not be).
     */
    public AssetInfo loadTransition(Context context, AssetInfo info) {
        if (!registerAsset(info, null)) {
            info.setFilterId(-1);
        }
        return info;
    }

    /**
     * The transition chosen in the panel (sort and item position kept in its tag).
     */
    public Transition createTransition(Context context, AssetInfo info, int sortIndex, int itemIndex, ExportConfiguration config) {
        Transition transition = newTransition(context, info, config);
        TransitionTagInfo tag = new TransitionTagInfo();
        tag.setSortPosition(sortIndex);
        tag.setItemPosition(itemIndex);
        tag.setName(info.getTitle());
        tag.setPath(info.getUrl());
        tag.setFilterId(transition.getFilterId());
        transition.setTag(tag);
        return transition;
    }

    /**
     * A transition of the item; a "none" transition when it can't be registered.
     */
    public Transition newTransition(Context context, AssetInfo info, ExportConfiguration config) {
        if (info == null || !registerAsset(info, null)) {
            return new Transition(TransitionType.TRANSITION_NULL);
        }
        Transition transition = new Transition(info.getFilterId());
        transition.setTitle(info.getTitle());
        return transition;
    }
}
