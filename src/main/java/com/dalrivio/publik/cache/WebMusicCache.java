/*
 * Lazily creates one shared instance under the class lock. init stores the application context
 * taken from whatever context it is given.
 */
package com.dalrivio.publik.cache;

import android.content.Context;

/**
 * Holds the application context of the cloud music screens' cache.
 */
public class WebMusicCache {

    private static WebMusicCache instance;

    public static synchronized WebMusicCache getInstance() {
        if (instance == null) {
            instance = new WebMusicCache();
        }
        return instance;
    }

    private Context mContext;

    private WebMusicCache() {
    }

    public synchronized void init(Context context) {
        // Calling init again replaces the stored context.
        mContext = context.getApplicationContext();
    }
}
