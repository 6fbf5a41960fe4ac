package com.dalrivio.publik.cache;

import android.content.Context;

/**
 * Holds the application context for the transition panel's configuration while the panel is open.
 */
public class ConfigManager {

    private static ConfigManager instance;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    private Context mContext;

    private ConfigManager() {
    }

    public synchronized void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void release() {
        mContext = null;
    }
}
