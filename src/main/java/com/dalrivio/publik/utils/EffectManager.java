package com.dalrivio.publik.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alvaza.VirtualVideoView;
import com.dalrivio.publik.cache.EffectRepository;
import com.dalrivio.publik.model.EffectData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The special effects registered for the player: each downloaded effect gets a filter id (from
 * 1; 0 is none), by which the effects on the timeline name it. Ids are also kept by url or path.
 */
public class EffectManager {

    private static EffectManager instance;

    public static synchronized EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }

    private final SparseArray<EffectData> mById = new SparseArray<>();
    private final HashMap<String, Integer> mIds = new HashMap<>();
    private final List<EffectData> mEffects = new ArrayList<>();
    private int mNextId = 1;

    private EffectManager() {
    }

    /**
     * Registers a downloaded effect: it gets its filter id and is kept in the repository of
     * downloaded effects. False when its files are not there. onDone (may be null) runs after.
     */
    public synchronized boolean registerEffect(Context context, EffectData data, VirtualVideoView player, Runnable onDone) {
        boolean ok = register(data);
        if (ok) {
            EffectRepository.getInstance().add(data);
        }
        if (onDone != null) {
            onDone.run();
        }
        return ok;
    }

    /**
     * Registers an effect of a draft being reopened (for the media at mediaPath).
     */
    public synchronized boolean loadEffect(Context context, EffectData data, Runnable onDone, String mediaPath) {
        boolean ok = register(data);
        if (onDone != null) {
            onDone.run();
        }
        return ok;
    }

    private boolean register(EffectData data) {
        if (data == null || TextUtils.isEmpty(data.getLocalPath()) || !new File(data.getLocalPath()).exists()) {
            return false;
        }
        Integer id = mIds.get(data.getUrl());
        if (id == null) {
            id = mNextId++;
            mIds.put(data.getUrl(), id);
        }
        data.setFilterId(id);
        mById.put(id, data);
        return true;
    }

    public synchronized EffectData getEffectData(int filterId) {
        return mById.get(filterId);
    }

    /**
     * The filter id kept for this url or path; 0 when none.
     */
    public synchronized int getFilterId(String key) {
        Integer id = key == null ? null : mIds.get(key);
        return id == null ? 0 : id;
    }

    public synchronized void putFilterId(String key, int filterId) {
        if (key != null && filterId != 0) {
            mIds.put(key, filterId);
        }
    }

    /**
     * The effects the panel lists now.
     */
    public synchronized void setEffectList(List<EffectData> list) {
        mEffects.clear();
        if (list != null) {
            mEffects.addAll(list);
        }
    }
}
