/*
 * A lazily created singleton that only stores the application context given to init, so it doesn't
 * hold on to an activity; each init replaces the earlier context.
 */
package com.dalrivio.publik.cache;

import android.content.Context;

/**
 * Holds the application context the cloud music screens download with.
 */
public class MusicDownloader {

    private static MusicDownloader instance;

    public static synchronized MusicDownloader getInstance() {
        if (instance == null) {
            instance = new MusicDownloader();
        }
        return instance;
    }

    private Context mContext;

    private MusicDownloader() {
    }

    public synchronized void init(Context context) {
        mContext = context.getApplicationContext();
    }
}
