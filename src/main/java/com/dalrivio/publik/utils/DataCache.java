package com.dalrivio.publik.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects too large for an Intent (scene lists) from one screen to the next, by key.
 */
public class DataCache {
    private static DataCache sInstance;
    private final Map<String, Object> mData = new HashMap<>();

    public static synchronized DataCache getInstance() {
        if (sInstance == null) {
            sInstance = new DataCache();
        }
        return sInstance;
    }

    public synchronized void put(String key, Object value) {
        mData.put(key, value);
    }

    public void putData(String key, Object value) {
        put(key, value);
    }

    /**
     * @return the object put under key, or null
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        return (T) mData.get(key);
    }

    public <T> T getData(String key) {
        return get(key);
    }

    public synchronized void clear() {
        mData.clear();
    }
}
