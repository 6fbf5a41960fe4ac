package com.dalrivio.publik.cache;

import android.content.Context;

/**
 * Holds the application context of the "more music" picker, opened from the editing screens.
 */
public class MoreMusicPicker {

    private static MoreMusicPicker instance;

    public static synchronized MoreMusicPicker getInstance() {
        if (instance == null) {
            instance = new MoreMusicPicker();
        }
        return instance;
    }

    private Context mContext;

    private MoreMusicPicker() {
    }

    public synchronized void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void clear() {
        mContext = null;
    }
}
