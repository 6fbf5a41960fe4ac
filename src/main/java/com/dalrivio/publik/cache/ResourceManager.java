package com.dalrivio.publik.cache;

import android.content.Context;

/**
 * Holds the application context for the AE template screens' resources while a screen that uses them is open.
 */
public class ResourceManager {

    private static ResourceManager instance;

    public static synchronized ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    private Context mContext;

    private ResourceManager() {
    }

    public synchronized void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void release() {
        mContext = null;
    }
}
